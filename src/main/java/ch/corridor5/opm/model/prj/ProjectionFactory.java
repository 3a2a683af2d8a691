package ch.corridor5.opm.model.prj;

import java.util.Arrays;

/**
 * Builds a Projection from PROJ.4 parameters. Supported is "+init=epsg:3006" (SWEREF 99 TM:
 * transverse Mercator on 15°E, k0 0.9996, false easting 500000 m).
 */
public class ProjectionFactory
	{
	public static Projection fromPROJ4Specification(String[] params)
	{
		for (String param : params) {
			if ("+init=epsg:3006".equalsIgnoreCase(param.trim())) {
				return new TransverseMercatorProjection(15);
			}
		}
		throw new IllegalArgumentException("Unsupported projection " + Arrays.toString(params));
	}
}

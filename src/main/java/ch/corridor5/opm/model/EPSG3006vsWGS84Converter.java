/*
 * Converts points between WGS84 longitude/latitude and EPSG:3006 coordinates through one static
 * projection built from a PROJ.4 init specification when the class loads. The forward method calls
 * transform and the reverse calls inverseTransform on that same instance. Both return x, y and the
 * third value unchanged.
 */
package ch.corridor5.opm.model;

import ch.corridor5.opm.model.prj.Projection;
import ch.corridor5.opm.model.prj.ProjectionFactory;
import ch.corridor5.opm.model.prj.units.PointD;

public class EPSG3006vsWGS84Converter {

    private static Projection proj = ProjectionFactory.fromPROJ4Specification(new String[]{"+init=epsg:3006"});

    public static double[] getEPSG3006forWGS84(double longitude, double latitude, double altitude) {

        // Output point filled in place by transform; its x and y become the first two result
        // entries.
        PointD pt2 = new PointD();
        proj.transform(new PointD(longitude, latitude), pt2);

        double[] result = new double[] { pt2.x, pt2.y, altitude };
        return result;
    }

    public static double[] getWGS84forEPSG3006(double x, double y, double h) {

        PointD pt2 = new PointD();
        proj.inverseTransform(new PointD(x, y), pt2);

        double[] result = new double[] { pt2.x, pt2.y, h };
        return result;
    }
}

package ch.corridor5.opm.utilities.astronomy;

/**
 * Position of the moon in its cycle at one instant.
 */
public class PositionSet {

	/** Phase angle in radians, 0 to 2π: 0 new moon, π/2 first quarter, π full moon. */
	public double moonAge = Double.NaN;
}

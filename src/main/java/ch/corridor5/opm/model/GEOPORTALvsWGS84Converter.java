/*
 * Converts WGS84 degrees to and from a flat grid by scaling radians with fixed factors:
 * 4390419.7883516 for longitude and 6378137 for latitude, with the reverse dividing them back out.
 */
package ch.corridor5.opm.model;

public class GEOPORTALvsWGS84Converter
{
    public static double[] getGEOPORTALforWGS84(double longitude, double latitude, double altitude)
    {
        // The forward results are floored to whole units, so a round trip can lose up to one unit:
        // longitude 1 gives 76627.28, floored to 76627, which maps back to about 0.999996 degrees.
        double[] result = new double[] {Math.floor(4390419.7883516*(longitude * Math.PI / 180)),
                        Math.floor(6378137*(latitude * Math.PI / 180)),
                        altitude };

        return result;
    }

    public static double[] getWGS84forGEOPORTAL(double x, double y, double h)
    {
        double[] result = new double[] {x / 4390419.7883516 / Math.PI * 180,
                        y / 6378137 / Math.PI * 180,
                        h };

        return result;
    }

    private double getMillerFromLatitude(double latitude)
    {
        return 6378137 * Math.log(Math.tan((Math.PI / 4) + (0.4 * (Math.PI * latitude / 180)))) * 1.25;
    }

    private double getMillerFromLongitude(double longitude)
    {
        return (Math.PI * longitude / 180) * 6378137;
    }
}

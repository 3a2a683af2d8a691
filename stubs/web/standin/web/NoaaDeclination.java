/*
 * Stand-in for NOAA's magnetic field calculator, www.ngdc.noaa.gov/geomag-web/calculators/calculateDeclination, as
 * DeclinationRetriever calls it (form lat1, lat1Hemisphere, lon1, lon1Hemisphere, startYear, startMonth, startDay,
 * resultFormat=xml): the declination at that place and date from the main field to degree 3 of IGRF-13 (2020.0 with its
 * secular variation), in the calculator's XML.
 */
package standin.web;

import java.io.IOException;
import java.time.LocalDate;

public final class NoaaDeclination implements WebStandIns.Service {

	/** Schmidt semi-normalised coefficients (nT) g[n][m], h[n][m] at 2020.0 and their change a year. */
	private static final double[][] G = { {}, { -29404.8, -1450.9 }, { -2499.6, 2982.0, 1677.0 }, { 1363.2, -2381.2, 1236.2, 525.7 } };
	private static final double[][] H = { {}, { 0, 4652.5 }, { 0, -2991.6, -734.6 }, { 0, -82.1, 241.9, -543.4 } };
	private static final double[][] DG = { {}, { 5.7, 7.4 }, { -11.0, -7.0, -2.1 }, { 2.2, -5.9, 3.1, -12.0 } };
	private static final double[][] DH = { {}, { 0, -25.9 }, { 0, -30.2, -22.4 }, { 0, 6.0, -1.1, 0.5 } };

	@Override
	public boolean handle(WebStandIns.Request request) throws IOException {
		if (!request.host.equals("www.ngdc.noaa.gov") || !request.path.equals("/geomag-web/calculators/calculateDeclination"))
			return false;
		double lat, lon, year;
		try {
			lat = Double.parseDouble(request.params.get("lat1")) * ("S".equals(request.params.get("lat1Hemisphere")) ? -1 : 1);
			lon = Double.parseDouble(request.params.get("lon1")) * ("W".equals(request.params.get("lon1Hemisphere")) ? -1 : 1);
			LocalDate today = LocalDate.now();
			LocalDate date = LocalDate.of(Integer.parseInt(request.params.getOrDefault("startYear", "" + today.getYear())),
					Integer.parseInt(request.params.getOrDefault("startMonth", "" + today.getMonthValue())),
					Integer.parseInt(request.params.getOrDefault("startDay", "" + today.getDayOfMonth())));
			year = date.getYear() + (date.getDayOfYear() - 1) / (double) date.lengthOfYear();
		} catch (RuntimeException e) {
			request.respond(400, "text/plain", "lat1, lon1 and the date must be numbers");
			return true;
		}
		request.respond(200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<maggridresult>\n <result>\n  <date>"
				+ GeoData.number(year, 5) + "</date>\n  <latitude units=\"Deg\">" + lat + "</latitude>\n  <longitude units=\"Deg\">" + lon
				+ "</longitude>\n  <declination units=\"Deg\">" + GeoData.number(declination(lat, lon, year), 5)
				+ "</declination>\n </result>\n <model>WMM</model>\n</maggridresult>\n");
		return true;
	}

	/** Declination in degrees, east positive: the direction of the field's horizontal part on the sphere (r = a). */
	private static double declination(double lat, double lon, double year) {
		double theta = Math.toRadians(90 - lat), phi = Math.toRadians(lon), e = 1e-6;
		double north = (potential(theta + e, phi, year) - potential(theta - e, phi, year)) / (2 * e);
		double east = -(potential(theta, phi + e, year) - potential(theta, phi - e, year)) / (2 * e) / Math.sin(theta);
		return Math.toDegrees(Math.atan2(east, north));
	}

	/** The scalar potential V/a at the reference radius. */
	private static double potential(double theta, double phi, double year) {
		double t = year - 2020, v = 0;
		for (int n = 1; n < G.length; n++)
			for (int m = 0; m <= n; m++)
				v += ((G[n][m] + DG[n][m] * t) * Math.cos(m * phi) + (H[n][m] + DH[n][m] * t) * Math.sin(m * phi)) * legendre(n, m, theta);
		return v;
	}

	/** Schmidt semi-normalised associated Legendre functions P(n,m) of cos(theta), n up to 3. */
	private static double legendre(int n, int m, double theta) {
		double x = Math.cos(theta), s = Math.sin(theta);
		switch (n * 10 + m) {
		case 10: return x;
		case 11: return s;
		case 20: return (3 * x * x - 1) / 2;
		case 21: return Math.sqrt(3) * x * s;
		case 22: return Math.sqrt(3) / 2 * s * s;
		case 30: return (5 * x * x * x - 3 * x) / 2;
		case 31: return Math.sqrt(6) / 4 * (5 * x * x - 1) * s;
		case 32: return Math.sqrt(15) / 2 * x * s * s;
		default: return Math.sqrt(10) / 4 * s * s * s;
		}
	}
}

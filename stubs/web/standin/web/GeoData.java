/*
 * Stand-in data for the search, geo data, content and routing stand-ins: the tables of stubs/web/data, the places of
 * places.csv with a terrain model made from their heights, and the great-circle sums on a spherical earth they share.
 */
package standin.web;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class GeoData {

	static final double EARTH_RADIUS = 6371008.8;

	/** A town or summit of places.csv. */
	static final class Place {
		final String name, kind, region, country, countryCode, summary;
		final double lat, lon, elevation;

		Place(String[] fields) {
			name = fields[0];
			kind = fields[1];
			region = fields[2];
			country = fields[3];
			countryCode = fields[4];
			lat = Double.parseDouble(fields[5]);
			lon = Double.parseDouble(fields[6]);
			elevation = Double.parseDouble(fields[7]);
			summary = fields[8];
		}

		boolean isTown() {
			return "town".equals(kind);
		}
	}

	static final List<Place> PLACES = new ArrayList<Place>();
	static {
		for (String[] fields : table("places.csv"))
			PLACES.add(new Place(fields));
	}

	private GeoData() {
	}

	/** The rows of a ';'-separated table of stubs/web/data, without blank and '#' lines. */
	static List<String[]> table(String name) {
		List<String[]> rows = new ArrayList<String[]>();
		try {
			for (String line : Files.readAllLines(new File("stubs/web/data", name).toPath(), StandardCharsets.UTF_8))
				if (!line.trim().isEmpty() && !line.startsWith("#"))
					rows.add(line.split(";", -1));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return rows;
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** Initial bearing from the first point to the second, degrees clockwise from north, 0..360. */
	static double bearing(double lat1, double lon1, double lat2, double lon2) {
		double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dl) * Math.cos(f2);
		double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/**
	 * The points along the great circle from the first point to the second, both ends included, about every
	 * step metres (at most 500 intervals), each {lat, lon}.
	 */
	static List<double[]> greatCircle(double lat1, double lon1, double lat2, double lon2, double step) {
		double d = distance(lat1, lon1, lat2, lon2);
		int n = (int) Math.max(1, Math.min(500, Math.ceil(d / step)));
		double delta = d / EARTH_RADIUS;
		double f1 = Math.toRadians(lat1), l1 = Math.toRadians(lon1), f2 = Math.toRadians(lat2), l2 = Math.toRadians(lon2);
		List<double[]> points = new ArrayList<double[]>();
		for (int i = 0; i <= n; i++) {
			double f = (double) i / n;
			if (i == 0 || i == n) {
				points.add(i == 0 ? new double[] { lat1, lon1 } : new double[] { lat2, lon2 });
				continue;
			}
			double a = Math.sin((1 - f) * delta) / Math.sin(delta), b = Math.sin(f * delta) / Math.sin(delta);
			double x = a * Math.cos(f1) * Math.cos(l1) + b * Math.cos(f2) * Math.cos(l2);
			double y = a * Math.cos(f1) * Math.sin(l1) + b * Math.cos(f2) * Math.sin(l2);
			double z = a * Math.sin(f1) + b * Math.sin(f2);
			points.add(new double[] { Math.toDegrees(Math.atan2(z, Math.hypot(x, y))), Math.toDegrees(Math.atan2(y, x)) });
		}
		return points;
	}

	/**
	 * The route through the stops ({lat, lon} each) along great circles, a point about every 100 m; legStarts gets
	 * the index of the point where each leg starts.
	 */
	static List<double[]> route(List<double[]> stops, List<Integer> legStarts) {
		List<double[]> points = new ArrayList<double[]>();
		points.add(stops.get(0));
		for (int i = 1; i < stops.size(); i++) {
			legStarts.add(points.size() - 1);
			List<double[]> leg = greatCircle(stops.get(i - 1)[0], stops.get(i - 1)[1], stops.get(i)[0], stops.get(i)[1], 100);
			points.addAll(leg.subList(1, leg.size()));
		}
		return points;
	}

	/**
	 * Terrain height in metres: the heights of the places weighted by the inverse square of their distance (softened
	 * within about 50 m), a smooth surface through the towns and summits.
	 */
	static double elevation(double lat, double lon) {
		double sum = 0, weights = 0;
		for (Place place : PLACES) {
			double d = distance(lat, lon, place.lat, place.lon);
			double w = 1 / (d * d + 2500);
			sum += w * place.elevation;
			weights += w;
		}
		return sum / weights;
	}

	/** The place nearest to the point. */
	static Place nearest(double lat, double lon) {
		Place nearest = null;
		for (Place place : PLACES)
			if (nearest == null || distance(lat, lon, place.lat, place.lon) < distance(lat, lon, nearest.lat, nearest.lon))
				nearest = place;
		return nearest;
	}

	/** Lower case words without accents, e.g. "Zürich, CH" gives [zurich, ch]. */
	static List<String> words(String text) {
		String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
		List<String> words = new ArrayList<String>();
		for (String word : plain.split("[^\\p{L}\\p{N}]+"))
			if (!word.isEmpty())
				words.add(word);
		return words;
	}

	static String number(double value, int decimals) {
		return String.format(Locale.ROOT, "%." + decimals + "f", value);
	}

	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String json(String text) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\')
				quoted.append('\\').append(c);
			else if (c < 0x20)
				quoted.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
			else
				quoted.append(c);
		}
		return quoted.append('"').toString();
	}
}

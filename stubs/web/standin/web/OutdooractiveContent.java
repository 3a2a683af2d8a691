/*
 * Stand-in for the Outdooractive content API on www.outdooractive.com, as the tours layer (OutdoorActiveToursLayer)
 * and the tour search (OutdoorActiveTourRetrieverTask) call it, from the tours of
 * stubs/web/data/outdooractive-tours.csv: /api/nearby/tour/search?bbox=w,s,e,n the tours starting inside the box,
 * /api/search/tour?q= the tours whose title matches (% a wildcard), /api/oois/{id,id…} the details of the tours asked
 * (with ?display=minimal only id, title, category and the starting point as geometry); length, ascent and descent are
 * worked out from the geometry and the terrain model. The site's other paths (the track portal) are not this service's.
 */
package standin.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Every answer is built from the fixed tour table, so the content never changes while it runs.
 * Length, ascent and descent are worked out from the geometry and the terrain model rather than
 * taken from the site's stored figures.
 */
public final class OutdooractiveContent implements WebStandIns.Service {

	@Override
	public boolean handle(WebStandIns.Request request) throws IOException {
		if (!request.host.equals("www.outdooractive.com"))
			return false;
		if (request.path.equals("/api/nearby/tour/search"))
			nearby(request);
		else if (request.path.equals("/api/search/tour"))
			search(request);
		else if (request.path.startsWith("/api/oois/"))
			details(request);
		else
			return false;
		return true;
	}

	private static void nearby(WebStandIns.Request request) throws IOException {
		String[] box = request.params.getOrDefault("bbox", "").split(",");
		if (box.length != 4) {
			request.respond(200, "application/json; charset=UTF-8", "{\"status\":\"ERROR\",\"result\":[]}");
			return;
		}
		double west = Double.parseDouble(box[0]), south = Double.parseDouble(box[1]);
		double east = Double.parseDouble(box[2]), north = Double.parseDouble(box[3]);
		int limit = Integer.parseInt(request.params.getOrDefault("limit", "200"));
		List<String> ids = new ArrayList<String>();
		for (String[] tour : GeoData.table("outdooractive-tours.csv")) {
			double[] start = points(tour).get(0);
			if (ids.size() < limit && start[0] >= south && start[0] <= north && start[1] >= west && start[1] <= east)
				ids.add("{\"id\":\"" + tour[0] + "\",\"type\":\"tour\"}");
		}
		request.respond(200, "application/json; charset=UTF-8", "{\"status\":\"OK\",\"result\":[" + String.join(",", ids) + "]}");
	}

	private static void search(WebStandIns.Request request) throws IOException {
		String q = request.params.getOrDefault("q", "");
		int limit = Integer.parseInt(request.params.getOrDefault("limit", "50"));
		StringBuilder pattern = new StringBuilder();
		for (String part : q.split("%", -1))
			pattern.append(pattern.length() > 0 ? ".*" : "").append(Pattern.quote(part));
		Pattern match = Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		List<String> ids = new ArrayList<String>();
		for (String[] tour : GeoData.table("outdooractive-tours.csv"))
			if (ids.size() < limit && !q.replace("%", "").trim().isEmpty() && match.matcher(tour[2]).find())
				ids.add("{\"id\":\"" + tour[0] + "\"}");
		request.respond(200, "application/json; charset=UTF-8", "{\"data\":[" + String.join(",", ids) + "]}");
	}

	private static void details(WebStandIns.Request request) throws IOException {
		List<String> ids = Arrays.asList(request.path.substring("/api/oois/".length()).split(","));
		boolean minimal = "minimal".equals(request.params.get("display"));
		List<String> tours = new ArrayList<String>();
		for (String[] tour : GeoData.table("outdooractive-tours.csv")) {
			if (!ids.contains(tour[0]))
				continue;
			List<double[]> points = points(tour);
			StringBuilder json = new StringBuilder("{\"id\":\"").append(tour[0]).append("\",\"title\":").append(GeoData.json(tour[2]))
					.append(",\"category\":{\"id\":").append(tour[1]).append("},\"geometry\":\"")
					.append(minimal ? tour[9].trim().split("\\s+")[0] : tour[9]).append('"');
			if (!minimal) {
				double length = 0, ascent = 0, descent = 0;
				for (int i = 1; i < points.size(); i++) {
					double[] a = points.get(i - 1), b = points.get(i);
					length += GeoData.distance(a[0], a[1], b[0], b[1]);
					List<double[]> path = GeoData.greatCircle(a[0], a[1], b[0], b[1], 50);
					for (int j = 1; j < path.size(); j++) {
						double climb = GeoData.elevation(path.get(j)[0], path.get(j)[1])
								- GeoData.elevation(path.get(j - 1)[0], path.get(j - 1)[1]);
						ascent += Math.max(0, climb);
						descent += Math.max(0, -climb);
					}
				}
				json.append(",\"frontendtype\":\"tour\",\"ranking\":").append(tour[3]).append(",\"shortText\":")
						.append(GeoData.json(tour[8])).append(",\"length\":").append(GeoData.number(length, 1))
						.append(",\"time\":{\"min\":").append(tour[5]).append("},\"rating\":{\"difficulty\":").append(tour[4])
						.append("},\"elevation\":{\"ascent\":").append(Math.round(ascent)).append(",\"descent\":")
						.append(Math.round(descent)).append("},\"startingPoint\":{\"lon\":").append(points.get(0)[1])
						.append(",\"lat\":").append(points.get(0)[0]).append("},\"meta\":{\"author\":").append(GeoData.json(tour[6]))
						.append("},\"source\":{\"name\":").append(GeoData.json(tour[7])).append('}');
			}
			tours.add(json.append('}').toString());
		}
		request.respond(200, "application/json; charset=UTF-8", "{\"tour\":[" + String.join(",", tours) + "]}");
	}

	/** The tour's geometry, each point {lat, lon}. */
	private static List<double[]> points(String[] tour) {
		List<double[]> points = new ArrayList<double[]>();
		for (String pair : tour[9].trim().split("\\s+")) {
			String[] lonLat = pair.split(",");
			points.add(new double[] { Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0]) });
		}
		return points;
	}
}

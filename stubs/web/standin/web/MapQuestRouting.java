/*
 * Stand-in for MapQuest's open directions service, open.mapquestapi.com/directions/v1/route, as
 * MapQuestNavigationManager calls it: the route from=lat,lon to to=lat,lon along the great circle, its shape points
 * (lat, lon, …) and manoeuvres (start with its heading and distance, arrival) with their shape indexes, distances in
 * the unit asked (k: km, m: miles), wrapped in the JSONP callback asked.
 */
package standin.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answers the directions request with a great-circle route carrying only a start and an arrival
 * manoeuvre, while MapQuest's service follows the road network and gives a manoeuvre for each
 * turn.
 */
public final class MapQuestRouting implements WebStandIns.Service {

	private static final String[] HEADINGS = { "north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest" };

	@Override
	public boolean handle(WebStandIns.Request request) throws IOException {
		if (!request.host.equals("open.mapquestapi.com") || !request.path.equals("/directions/v1/route"))
			return false;
		String json;
		try {
			List<double[]> stops = Arrays.asList(point(request.params.get("from")), point(request.params.get("to")));
			// When unit is missing, distances come out in kilometres here, while MapQuest's
			// service uses miles by default.
			double unit = "m".equalsIgnoreCase(request.params.get("unit")) ? 1609.344 : 1000;
			List<Integer> legStarts = new ArrayList<Integer>();
			List<double[]> points = GeoData.route(stops, legStarts);
			StringBuilder shape = new StringBuilder(), maneuvers = new StringBuilder(), indexes = new StringBuilder();
			for (double[] point : points)
				shape.append(shape.length() > 0 ? "," : "").append(GeoData.number(point[0], 6)).append(',').append(GeoData.number(point[1], 6));
			double total = 0;
			for (int leg = 0; leg < legStarts.size(); leg++) {
				double[] from = stops.get(leg), to = stops.get(leg + 1);
				double distance = GeoData.distance(from[0], from[1], to[0], to[1]) / unit;
				total += distance;
				String heading = HEADINGS[(int) Math.round(GeoData.bearing(from[0], from[1], to[0], to[1]) / 45) % 8];
				maneuver(maneuvers, indexes, legStarts.get(leg), "Start out going " + heading + ".", distance, from);
			}
			maneuver(maneuvers, indexes, points.size() - 1, "Welcome to your destination.", 0, stops.get(stops.size() - 1));
			json = "{\"route\":{\"distance\":" + GeoData.number(total, 3) + ",\"shape\":{\"shapePoints\":[" + shape
					+ "],\"maneuverIndexes\":[" + indexes + "]},\"legs\":[{\"distance\":" + GeoData.number(total, 3)
					+ ",\"maneuvers\":[" + maneuvers + "]}]},\"info\":{\"statuscode\":0,\"messages\":[]}}";
		} catch (RuntimeException e) {
			json = "{\"route\":{},\"info\":{\"statuscode\":400,\"messages\":[\"from and to must be lat,lng\"]}}";
		}
		String callback = request.params.get("callback");
		request.respond(200, "application/javascript; charset=UTF-8", callback == null || callback.isEmpty() ? json : callback + "(" + json + ");");
		return true;
	}

	private static double[] point(String latLng) {
		String[] parts = latLng.split(",");
		return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
	}

	private static void maneuver(StringBuilder maneuvers, StringBuilder indexes, int index, String narrative, double distance,
			double[] start) {
		maneuvers.append(maneuvers.length() > 0 ? "," : "").append("{\"index\":").append(index).append(",\"narrative\":")
				.append(GeoData.json(narrative)).append(",\"distance\":").append(GeoData.number(distance, 3))
				.append(",\"startPoint\":{\"lat\":").append(GeoData.number(start[0], 6)).append(",\"lng\":")
				.append(GeoData.number(start[1], 6)).append("}}");
		indexes.append(indexes.length() > 0 ? "," : "").append(index);
	}
}

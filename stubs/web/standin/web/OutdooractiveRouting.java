/*
 * Stand-in for the Outdooractive routing engine, routing.outdooractive.com/routingengine/getroute, as
 * OutdoorActiveNavigationManager calls it: the route through the points of q=from:lat,lon to:lat,lon (further via:/to:
 * points go between) along great circles, as one step whose geom is "lon,lat,alt,m …" (height from the terrain model,
 * m the distance along the route) with its distance in metres, wrapped in the JSONP callback asked.
 */
package standin.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OutdooractiveRouting implements WebStandIns.Service {

	private static final Pattern STOP = Pattern.compile("(from|via|to):\\s*(-?[\\d.]+(?:[eE]-?\\d+)?),(-?[\\d.]+(?:[eE]-?\\d+)?)");

	@Override
	public boolean handle(WebStandIns.Request request) throws IOException {
		if (!request.host.equals("routing.outdooractive.com") || !request.path.equals("/routingengine/getroute"))
			return false;
		List<double[]> stops = new ArrayList<double[]>();
		Matcher stop = STOP.matcher(request.params.getOrDefault("q", ""));
		while (stop.find())
			stops.add(new double[] { Double.parseDouble(stop.group(2)), Double.parseDouble(stop.group(3)) });
		String json;
		if (stops.size() < 2) {
			json = "{\"routes\":[],\"message\":\"q needs from: and to:\"}";
		} else {
			List<double[]> points = GeoData.route(stops, new ArrayList<Integer>());
			StringBuilder geom = new StringBuilder();
			double along = 0;
			for (int i = 0; i < points.size(); i++) {
				double[] point = points.get(i);
				if (i > 0)
					along += GeoData.distance(points.get(i - 1)[0], points.get(i - 1)[1], point[0], point[1]);
				geom.append(i > 0 ? " " : "").append(GeoData.number(point[1], 6)).append(',').append(GeoData.number(point[0], 6))
						.append(',').append(GeoData.number(GeoData.elevation(point[0], point[1]), 1)).append(',')
						.append(GeoData.number(along, 1));
			}
			String distance = "{\"value\":" + GeoData.number(along, 1) + "}";
			json = "{\"routes\":[{\"distance\":" + distance + ",\"legs\":[{\"distance\":" + distance + ",\"steps\":[{\"geom\":\"" + geom
					+ "\",\"distance\":" + distance + "}]}]}]}";
		}
		String callback = request.params.get("callback");
		request.respond(200, "application/javascript; charset=UTF-8",
				callback == null || callback.isEmpty() ? json : callback + " && " + callback + "(" + json + ")");
		return true;
	}
}

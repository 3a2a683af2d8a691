/*
 * Stand-in for Google's elevation service, maps.google.com/maps/api/elevation/xml, as the "add altitude data"
 * action (ElevationDataRetrieverTask) calls it: for each point of locations=lat,lng|lat,lng… one result with the
 * point and its height from the terrain model of stubs/web/data/places.csv (GeoData.elevation), in Google's XML.
 */
package standin.web;

import java.io.IOException;

public final class GoogleElevation implements WebStandIns.Service {

	@Override
	public boolean handle(WebStandIns.Request request) throws IOException {
		if (!request.host.equals("maps.google.com") || !request.path.equals("/maps/api/elevation/xml"))
			return false;
		String locations = request.params.get("locations");
		StringBuilder results = new StringBuilder();
		String status = "OK";
		for (String location : locations == null ? new String[0] : locations.split("\\|")) {
			String[] point = location.split(",");
			double lat, lon;
			try {
				lat = Double.parseDouble(point[0].trim());
				lon = Double.parseDouble(point[1].trim());
			} catch (RuntimeException e) {
				status = "INVALID_REQUEST";
				results.setLength(0);
				break;
			}
			results.append(" <result>\n  <location>\n   <lat>").append(GeoData.number(lat, 7)).append("</lat>\n   <lng>")
					.append(GeoData.number(lon, 7)).append("</lng>\n  </location>\n  <elevation>")
					.append(GeoData.number(GeoData.elevation(lat, lon), 7)).append("</elevation>\n </result>\n");
		}
		if (locations == null)
			status = "INVALID_REQUEST";
		request.respond(200, "application/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ElevationResponse>\n <status>"
				+ status + "</status>\n" + results + "</ElevationResponse>\n");
		return true;
	}
}

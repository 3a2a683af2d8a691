/*
 * Stand-in for the GeoNames Wikipedia service, api.geonames.org/wikipediaBoundingBox, as the Wikipedia layer
 * (WikipediaLayer) calls it: the places of stubs/web/data/places.csv inside the box north/south/east/west asked (at
 * most maxRows, 10 unless asked), each an <entry> with its article on {lang}.wikipedia.org, in GeoNames' XML.
 */
package standin.web;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import standin.web.GeoData.Place;

public final class GeoNamesWikipedia implements WebStandIns.Service {

	@Override
	public boolean handle(WebStandIns.Request request) throws IOException {
		// Unlike GeoNames, whose web services require a registered username and answer an error
		// status without one, this stub never reads the username parameter.
		if (!request.host.equals("api.geonames.org") || !request.path.equals("/wikipediaBoundingBox"))
			return false;
		double north, south, east, west;
		int maxRows;
		try {
			north = Double.parseDouble(request.params.get("north"));
			south = Double.parseDouble(request.params.get("south"));
			east = Double.parseDouble(request.params.get("east"));
			west = Double.parseDouble(request.params.get("west"));
			maxRows = request.params.containsKey("maxRows") ? Integer.parseInt(request.params.get("maxRows")) : 10;
		} catch (RuntimeException e) {
			request.respond(200, "text/xml; charset=UTF-8",
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geonames>\n<status message=\"invalid bounding box\" value=\"14\"/>\n</geonames>\n");
			return true;
		}
		String lang = request.params.containsKey("lang") && !request.params.get("lang").isEmpty() ? request.params.get("lang") : "en";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geonames>\n");
		int rows = 0;
		for (Place place : GeoData.PLACES) {
			if (rows == maxRows)
				break;
			if (place.lat < south || place.lat > north || place.lon < west || place.lon > east)
				continue;
			rows++;
			xml.append("<entry>\n<lang>").append(GeoData.xml(lang)).append("</lang>\n<title>").append(GeoData.xml(place.name))
					.append("</title>\n<summary>").append(GeoData.xml(place.summary)).append("</summary>\n<feature>")
					.append(place.isTown() ? "city" : "mountain").append("</feature>\n<countryCode>").append(place.countryCode)
					.append("</countryCode>\n<elevation>").append(Math.round(place.elevation)).append("</elevation>\n<lat>")
					.append(GeoData.number(place.lat, 4)).append("</lat>\n<lng>").append(GeoData.number(place.lon, 4))
					.append("</lng>\n<wikipediaUrl>http://").append(GeoData.xml(lang)).append(".wikipedia.org/wiki/")
					.append(URLEncoder.encode(place.name.replace(' ', '_'), StandardCharsets.UTF_8)).append("</wikipediaUrl>\n</entry>\n");
		}
		request.respond(200, "text/xml; charset=UTF-8", xml.append("</geonames>\n").toString());
		return true;
	}
}

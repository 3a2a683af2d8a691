/*
 * Stand-in for Google's geocoding service, maps.google.com/maps/api/geocode/xml, as the address search
 * (GeocodeRetrieverTask) and the waypoint details (ReverseGeocodeRetrieverTask) call it: for address= the places
 * of stubs/web/data/places.csv whose name matches the address; for latlng= the place nearest to the point, its
 * region and its country; both in Google's geocode XML.
 */
package standin.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.web.GeoData.Place;

public final class GoogleGeocoding implements WebStandIns.Service {

	@Override
	public boolean handle(WebStandIns.Request request) throws IOException {
		if (!request.host.equals("maps.google.com") || !request.path.equals("/maps/api/geocode/xml"))
			return false;
		String address = request.params.get("address");
		String latlng = request.params.get("latlng");
		StringBuilder results = new StringBuilder();
		String status;
		if (address != null && !address.trim().isEmpty()) {
			for (Place place : GeoData.PLACES)
				if (matches(place, GeoData.words(address)))
					placeResult(results, place);
			status = results.length() > 0 ? "OK" : "ZERO_RESULTS";
		} else if (latlng != null && latlng.matches("\\s*-?[\\d.]+\\s*,\\s*-?[\\d.]+\\s*")) {
			String[] point = latlng.split(",");
			Place place = GeoData.nearest(Double.parseDouble(point[0].trim()), Double.parseDouble(point[1].trim()));
			placeResult(results, place);
			List<Place> region = new ArrayList<Place>(), country = new ArrayList<Place>();
			for (Place other : GeoData.PLACES) {
				if (other.country.equals(place.country))
					country.add(other);
				if (other.country.equals(place.country) && other.region.equals(place.region))
					region.add(other);
			}
			areaResult(results, region, place.region + ", " + place.country, place, 1, "administrative_area_level_1", "political");
			areaResult(results, country, place.country, place, 2, "country", "political");
			status = "OK";
		} else {
			status = "INVALID_REQUEST";
		}
		request.respond(200, "application/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>\n <status>"
				+ status + "</status>\n" + results + "</GeocodeResponse>\n");
		return true;
	}

	/** Every word of the address starts a word of the place's name, region or country, and one its name. */
	private static boolean matches(Place place, List<String> query) {
		List<String> name = GeoData.words(place.name);
		List<String> all = GeoData.words(place.name + " " + place.region + " " + place.country + " " + place.countryCode);
		boolean inName = false;
		for (String word : query) {
			if (!startsOne(all, word))
				return false;
			inName |= startsOne(name, word);
		}
		return inName;
	}

	private static boolean startsOne(List<String> words, String prefix) {
		for (String word : words)
			if (word.startsWith(prefix))
				return true;
		return false;
	}

	/** A town (a locality) or summit (a natural feature), with a viewport of 10 or 4 km about it. */
	private static void placeResult(StringBuilder xml, Place place) {
		double half = place.isTown() ? 5000 : 2000;
		double dLat = Math.toDegrees(half / GeoData.EARTH_RADIUS);
		double dLon = dLat / Math.cos(Math.toRadians(place.lat));
		String[] types = place.isTown() ? new String[] { "locality", "political" } : new String[] { "natural_feature" };
		result(xml, place.name + ", " + place.country, types, place, 0, place.lat, place.lon, place.lat - dLat,
				place.lon - dLon, place.lat + dLat, place.lon + dLon);
	}

	/** A region or country: centred on the mean of its places, its viewport their bounding box. */
	private static void areaResult(StringBuilder xml, List<Place> places, String name, Place place, int level, String... types) {
		double lat = 0, lon = 0, south = 90, west = 180, north = -90, east = -180;
		for (Place member : places) {
			lat += member.lat / places.size();
			lon += member.lon / places.size();
			south = Math.min(south, member.lat - 0.05);
			west = Math.min(west, member.lon - 0.05);
			north = Math.max(north, member.lat + 0.05);
			east = Math.max(east, member.lon + 0.05);
		}
		result(xml, name, types, place, level, lat, lon, south, west, north, east);
	}

	/** One result; its address components are the place (level 0), its region (up to 1) and its country. */
	private static void result(StringBuilder xml, String address, String[] types, Place place, int level, double lat,
			double lon, double south, double west, double north, double east) {
		xml.append(" <result>\n");
		for (String type : types)
			xml.append("  <type>").append(type).append("</type>\n");
		xml.append("  <formatted_address>").append(GeoData.xml(address)).append("</formatted_address>\n");
		if (level == 0)
			component(xml, place.name, place.name, place.isTown() ? "locality" : "natural_feature", place.isTown() ? "political" : null);
		if (level <= 1)
			component(xml, place.region, place.region, "administrative_area_level_1", "political");
		component(xml, place.country, place.countryCode, "country", "political");
		xml.append("  <geometry>\n   <location>\n");
		latLng(xml, "    ", lat, lon);
		xml.append("   </location>\n   <location_type>APPROXIMATE</location_type>\n   <viewport>\n    <southwest>\n");
		latLng(xml, "     ", south, west);
		xml.append("    </southwest>\n    <northeast>\n");
		latLng(xml, "     ", north, east);
		xml.append("    </northeast>\n   </viewport>\n  </geometry>\n </result>\n");
	}

	private static void component(StringBuilder xml, String longName, String shortName, String... types) {
		xml.append("  <address_component>\n   <long_name>").append(GeoData.xml(longName)).append("</long_name>\n   <short_name>")
				.append(GeoData.xml(shortName)).append("</short_name>\n");
		for (String type : types)
			if (type != null)
				xml.append("   <type>").append(type).append("</type>\n");
		xml.append("  </address_component>\n");
	}

	private static void latLng(StringBuilder xml, String indent, double lat, double lon) {
		xml.append(indent).append("<lat>").append(GeoData.number(lat, 7)).append("</lat>\n").append(indent).append("<lng>")
				.append(GeoData.number(lon, 7)).append("</lng>\n");
	}
}

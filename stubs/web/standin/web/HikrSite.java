/*
 * Stand-in for www.hikr.org as the hikr layer (HikrLayer) and its detail view (HikrDetailRetriever) call it:
 * tile.php?d=1&t[]=x,y,z… answers the peaks of stubs/web/data/hikr-peaks.csv inside the XYZ tiles asked as a
 * <pizlist>; setlang.php?lang=..&next=.. keeps the language in a cookie and redirects to next; infowindow.php?piz_id=..
 * answers the info window's tabs (reports and photos of stubs/web/data/hikr-reports.csv for that peak).
 */
package standin.web;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HikrSite implements WebStandIns.Service {

	/** Tab titles of the info window: reports, photos; by language, English for the others. */
	private static final Map<String, String[]> TABS = new LinkedHashMap<String, String[]>();
	static {
		TABS.put("en", new String[] { "Reports", "Photos" });
		TABS.put("de", new String[] { "Berichte", "Fotos" });
		TABS.put("fr", new String[] { "Rapports", "Photos" });
		TABS.put("it", new String[] { "Relazioni", "Foto" });
	}

	@Override
	public boolean handle(WebStandIns.Request request) throws IOException {
		if (!request.host.equals("www.hikr.org"))
			return false;
		switch (request.path) {
		case "/tile.php":
			tiles(request);
			return true;
		case "/setlang.php":
			String lang = request.params.getOrDefault("lang", "en");
			String next = request.params.getOrDefault("next", "http://www.hikr.org/");
			request.respond(302, "text/html", new byte[0], "Location", next, "Set-Cookie", "lang=" + lang + "; path=/");
			return true;
		case "/infowindow.php":
			infoWindow(request);
			return true;
		default:
			return false;
		}
	}

	private static void tiles(WebStandIns.Request request) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pizlist>\n");
		String query = request.exchange.getRequestURI().getRawQuery();
		StringBuilder found = new StringBuilder(",");
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length < 2 || !URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8).equals("t[]"))
				continue;
			String[] tile = URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8).split(",");
			double x = Double.parseDouble(tile[0]), y = Double.parseDouble(tile[1]), n = Math.pow(2, Double.parseDouble(tile[2]));
			double west = x / n * 360 - 180, east = (x + 1) / n * 360 - 180;
			double north = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
			double south = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 1) / n))));
			for (String[] peak : GeoData.table("hikr-peaks.csv")) {
				double lat = Double.parseDouble(peak[2]), lon = Double.parseDouble(peak[3]);
				if (lat < south || lat >= north || lon < west || lon >= east || found.indexOf("," + peak[0] + ",") >= 0)
					continue;
				found.append(peak[0]).append(',');
				xml.append("<piz id=\"").append(peak[0]).append("\" lon=\"").append(GeoData.number(lon, 5)).append("\" lat=\"")
						.append(GeoData.number(lat, 5)).append("\" height=\"").append(peak[4]).append("\" name=\"")
						.append(GeoData.xml(peak[1])).append("\" type=\"").append(GeoData.xml(peak[5])).append("\"/>\n");
			}
		}
		request.respond(200, "text/xml; charset=UTF-8", xml.append("</pizlist>\n").toString());
	}

	private static void infoWindow(WebStandIns.Request request) throws IOException {
		String peakId = request.params.get("piz_id");
		String[] peak = null;
		for (String[] row : GeoData.table("hikr-peaks.csv"))
			if (row[0].equals(peakId))
				peak = row;
		if (peak == null) {
			request.respond(404, "text/plain", "no such peak");
			return;
		}
		String lang = "en";
		String cookie = request.header("Cookie");
		if (cookie != null && cookie.matches(".*\\blang=\\w+.*"))
			lang = cookie.replaceAll(".*\\blang=(\\w+).*", "$1");
		String[] titles = TABS.getOrDefault(lang, TABS.get("en"));
		StringBuilder reports = new StringBuilder(), photos = new StringBuilder();
		int reportCount = 0, photoCount = 0;
		for (String[] report : GeoData.table("hikr-reports.csv")) {
			if (!report[1].equals(peakId))
				continue;
			reportCount++;
			reports.append("<li><a href=\"http://www.hikr.org/tour/post").append(report[0]).append(".html\">").append(GeoData.xml(report[3]))
					.append("</a> ").append(report[2]).append(", ").append(GeoData.xml(report[4])).append(", ").append(report[5]).append("</li>");
			int count = Integer.parseInt(report[6]);
			photoCount += count;
			photos.append("<li><a href=\"http://www.hikr.org/gallery/post").append(report[0]).append(".html\">").append(GeoData.xml(report[3]))
					.append("</a> (").append(count).append(")</li>");
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<infowindow piz_id=\"").append(peakId)
				.append("\" name=\"").append(GeoData.xml(peak[1])).append("\">\n");
		if (reportCount > 0)
			xml.append("<tab title=\"").append(titles[0]).append(" (").append(reportCount).append(")\">")
					.append(GeoData.xml("<ul>" + reports + "</ul>")).append("</tab>\n");
		if (photoCount > 0)
			xml.append("<tab title=\"").append(titles[1]).append(" (").append(photoCount).append(")\">")
					.append(GeoData.xml("<ul>" + photos + "</ul>")).append("</tab>\n");
		request.respond(200, "text/xml; charset=UTF-8", xml.append("</infowindow>\n").toString());
	}
}

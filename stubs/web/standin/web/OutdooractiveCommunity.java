/*
 * Stand-in for the Outdooractive community (https://www.outdooractive.com) and its tour GPX download
 * (http://alpregio.outdooractive.com/ar-oa-api) as the app's track synchronisation
 * (synchronizer/OutdooractiveTrackSynchronizer) uses them: log-in, the user's tour list, GPX download, last-change
 * lookup, delete, and the upload (GPX conversion, upload token, new tour). The tours are held in memory (PORTAL)
 * while the stand-in runs. Answers only these paths on www.outdooractive.com.
 */
package standin.web;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Handles each request by host, path and method: log-in, the tour list, lookup, delete, GPX
 * upload, token and new tour, plus the GPX download on the second host. All of these read or
 * change PORTAL and the two maps below, and other paths return false. Accounts come from the
 * accounts file rather than the community's members. Sessions, user ids, tokens and tours live
 * only in memory and are gone when the process ends.
 */
public final class OutdooractiveCommunity implements WebStandIns.Service {

	public static final String HOST = "www.outdooractive.com", DOWNLOAD_HOST = "alpregio.outdooractive.com";

	private static final AtomicLong TOUR_IDS = new AtomicLong(12000000), USER_IDS = new AtomicLong(1000000);

	/** The community's accounts, sessions and tours (title as name); tests read and add tours here. */
	public static final Portal PORTAL = new Portal(HOST, "oasession", () -> Long.toString(TOUR_IDS.incrementAndGet()));

	/** e-mail -> community user id, given at the first log-in */
	private static final Map<String, String> USER_ID = new ConcurrentHashMap<String, String>();
	/** upload token -> e-mail */
	private static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();

	private static final Pattern LOOKUP = Pattern.compile("/api/lookup/(\\d+)"),
			DELETE = Pattern.compile("/de/[^/]+/[^/]+/[^/]+/(\\d+)/loeschen\\.html");

	@Override
	public boolean handle(WebStandIns.Request request) throws IOException {
		try {
			if (request.host.equals(DOWNLOAD_HOST))
				return download(request);
			if (!request.host.equals(HOST))
				return false;
			String user = PORTAL.user(request);
			Matcher lookup = LOOKUP.matcher(request.path), delete = DELETE.matcher(request.path);
			if (request.path.equals("/de/community.login.ctrl") && request.method.equals("POST")) {
				String email = request.params.get("email");
				String session = PORTAL.logIn(email, request.params.get("pass"));
				if (session == null) {
					request.respond(200, "text/html; charset=utf-8", "<html><body><form action=\"/de/community.login.ctrl\" method=\"post\">\n"
							+ "<p class=\"oax-error\">E-Mail oder Passwort ist falsch.</p>\n</form></body></html>\n");
				} else {
					// The user id is handed out at an e-mail's first successful log-in, counting
					// up from 1000001. It can therefore differ between runs, while a community
					// account keeps one fixed id.
					USER_ID.putIfAbsent(email, Long.toString(USER_IDS.incrementAndGet()));
					request.respond(200, "text/html; charset=utf-8", "<html><body>\n<input type=\"hidden\" id=\"oax-login-userid\" value=\""
							+ USER_ID.get(email) + "\">\n</body></html>\n", "Set-Cookie", PORTAL.setCookie(session));
				}
			} else if (request.path.equals("/de/snippetList.json") && "myTours".equals(request.params.get("type"))) {
				if (user == null || !USER_ID.get(user).equals(request.params.get("id"))) {
					request.respond(403, "text/plain", "not logged in as user " + request.params.get("id"));
					return true;
				}
				// newest change first, as sortBy=lastmodified,desc asks
				List<Portal.Track> tours = new ArrayList<Portal.Track>(PORTAL.tracks(user));
				Collections.reverse(tours);
				JSONArray list = new JSONArray();
				for (Portal.Track tour : tours)
					list.put(new JSONObject().put("id", tour.id).put("title", tour.name));
				request.respond(200, "application/json; charset=utf-8", list.toString());
			} else if (lookup.matches() && PORTAL.track(lookup.group(1)) != null) {
				Portal.Track tour = PORTAL.track(lookup.group(1));
				// the server writes its local time (Europe/Berlin) with a Z; the app shifts it back
				SimpleDateFormat berlin = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				berlin.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
				request.respond(200, "application/json; charset=utf-8", new JSONObject().put("data", new JSONArray().put(new JSONObject()
						.put("id", tour.id).put("title", tour.name).put("lastModified", berlin.format(new Date(tour.modified))))).toString());
			} else if (delete.matches()) {
				Portal.Track tour = PORTAL.track(delete.group(1));
				if (tour == null) {
					request.respond(404, "text/plain", "no tour " + delete.group(1));
				} else if (!tour.user.equals(user)) {
					request.respond(403, "text/plain", "not your tour");
				} else {
					PORTAL.remove(tour.id);
					request.respond(200, "text/html; charset=utf-8", "<html><body><p>Die Tour wurde gel\u00f6scht.</p></body></html>\n");
				}
			} else if (request.path.equals("/upload.gpx.ctrl") && request.method.equals("POST")) {
				String gpx = Portal.multipart(request).get("alp-tpwiz-gpx-file");
				if (gpx == null) {
					request.respond(400, "text/plain", "alp-tpwiz-gpx-file missing");
					return true;
				}
				JSONArray legs = legs(gpx);
				if (legs == null) {
					request.respond(400, "text/plain", "not GPX");
					return true;
				}
				// answered into the planner's upload frame: <textarea>{JSON}</textarea>
				JSONObject converted = new JSONObject().put("coordinates", legs).put("gpx", gpx);
				request.respond(200, "text/html; charset=utf-8", "<textarea>" + converted + "</textarea>");
			} else if (request.path.equals("/community.token.ctrl")) {
				String token = "";
				if (user != null)
					TOKENS.put(token = Portal.randomId("0123456789abcdef", 24), user);
				request.respond(200, "application/json; charset=utf-8",
						new JSONObject().put("token", token).put("status", user == null ? "notLoggedIn" : "ok").toString());
			} else if (request.path.equals("/api/tour/") && request.method.equals("PUT")) {
				String owner = request.params.get("token") == null ? null : TOKENS.get(request.params.get("token"));
				if (owner == null) {
					request.respond(403, "text/plain", "invalid token");
					return true;
				}
				JSONObject tour = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
				JSONObject original = new JSONObject(tour.getString("geoJson")).optJSONObject("original");
				if (original == null || !original.has("gpx")) {
					request.respond(400, "text/plain", "geoJson without original gpx");
					return true;
				}
				Portal.Track stored = PORTAL.add(owner, tour.optString("title"), original.getString("gpx"));
				request.respond(200, "application/json; charset=utf-8", new JSONObject().put("tour", new JSONArray().put(new JSONObject()
						.put("id", stored.id).put("title", stored.name).put("category", tour.optJSONObject("category")))).toString());
			} else {
				return false;
			}
			return true;
		} catch (JSONException e) {
			request.respond(400, "text/plain", e.toString());
			return true;
		}
	}

	/** The tour's GPX by id, as sent with it. */
	private static boolean download(WebStandIns.Request request) throws IOException {
		if (!request.path.equals("/ar-oa-api/de/download.tour.gpx"))
			return false;
		Portal.Track tour = request.params.get("i") == null ? null : PORTAL.track(request.params.get("i"));
		if (tour == null)
			request.respond(404, "text/plain", "no tour " + request.params.get("i"));
		else
			request.respond(200, "application/gpx+xml; charset=utf-8", tour.gpx, "Content-Disposition", "attachment; filename=\"" + tour.id + ".gpx\"");
		return true;
	}

	/** The legs between the GPX's successive track or route points: [[[lon,lat(,ele)],[lon,lat(,ele)]], ...]; null if not XML. */
	private static JSONArray legs(String gpx) throws JSONException {
		NodeList elements;
		try {
			elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("*");
		} catch (Exception e) {
			return null;
		}
		JSONArray legs = new JSONArray();
		JSONArray previous = null;
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			String tag = element.getTagName().replaceAll(".*:", "");
			if (!tag.equals("trkpt") && !tag.equals("rtept"))
				continue;
			JSONArray point = new JSONArray().put(Double.parseDouble(element.getAttribute("lon"))).put(Double.parseDouble(element.getAttribute("lat")));
			NodeList ele = element.getElementsByTagName("ele");
			if (ele.getLength() > 0)
				point.put(Double.parseDouble(ele.item(0).getTextContent().trim()));
			if (previous != null)
				legs.put(new JSONArray().put(previous).put(point));
			previous = point;
		}
		return legs;
	}
}

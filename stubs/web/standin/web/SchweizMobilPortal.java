/*
 * Stand-in for the SchweizMobil map portal (https://map.schweizmobil.ch) as the app's track synchronisation
 * (synchronizer/SchweizMobilTrackSynchronizer) uses it: log-in, the user's track list, GPX export, delete and
 * GPX import. The tracks are held in memory (PORTAL) while the stand-in runs.
 */
package standin.web;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SchweizMobilPortal implements WebStandIns.Service {

	public static final String HOST = "map.schweizmobil.ch";

	/** The portal's accounts, sessions and tracks; tests read and add tracks here. */
	public static final Portal PORTAL = new Portal(HOST, "sessionid", () -> Portal.randomId("0123456789abcdefghijklmnopqrstuvwxyz", 9));

	private static final Pattern TRACK = Pattern.compile("/track/([0-9a-z]+)/(export_gps|delete)");

	@Override
	public boolean handle(WebStandIns.Request request) throws IOException {
		if (!request.host.equals(HOST))
			return false;
		String user = PORTAL.user(request);
		Matcher track = TRACK.matcher(request.path);
		if (request.path.equals("/login") && request.method.equals("POST")) {
			String session = PORTAL.logIn(request.params.get("username"), request.params.get("password"));
			if (session == null)
				request.respond(200, "text/html; charset=utf-8", "<html><body><form action=\"/login\" method=\"post\">\n"
						+ "<div id=\"errglobalmsg\" class=\"loginErrMsg\" style=\"display:block;\">Benutzername oder Passwort falsch</div>\n"
						+ "</form></body></html>\n");
			else
				request.respond(200, "text/html; charset=utf-8", "<html><body>\n<div id=\"errglobalmsg\" class=\"loginErrMsg\" style=\"display:none;\"></div>\n"
						+ "<p>Angemeldet als " + Portal.html(request.params.get("username")) + "</p>\n</body></html>\n", "Set-Cookie", PORTAL.setCookie(session));
		} else if (user == null && (request.path.equals("/track") || request.path.equals("/import_track") || track.matches())) {
			request.respond(403, "text/plain", "not logged in");
		} else if (request.path.equals("/track") && request.method.equals("GET")) {
			// [[id, name], ...]
			JSONArray list = new JSONArray();
			for (Portal.Track each : PORTAL.tracks(user))
				list.put(new JSONArray().put(each.id).put(each.name));
			request.respond(200, "application/json; charset=utf-8", list.toString());
		} else if (track.matches() && PORTAL.track(track.group(1)) == null) {
			request.respond(404, "text/plain", "no track " + track.group(1));
		} else if (track.matches() && !PORTAL.track(track.group(1)).user.equals(user)) {
			request.respond(403, "text/plain", "not your track");
		} else if (track.matches() && track.group(2).equals("export_gps") && request.method.equals("GET")) {
			request.respond(200, "application/gpx+xml; charset=utf-8", PORTAL.track(track.group(1)).gpx);
		} else if (track.matches() && track.group(2).equals("delete") && request.method.equals("DELETE")) {
			PORTAL.remove(track.group(1));
			request.respond(200, "application/json; charset=utf-8", "{\"success\":true}");
		} else if (request.path.equals("/import_track") && request.method.equals("POST")) {
			Map<String, String> form = Portal.multipart(request);
			String name = form.get("trackname"), gpx = form.get("trackfile");
			try {
				JSONObject answer = new JSONObject();
				if (name == null || gpx == null) {
					answer.put("success", false).put("msg", "trackname und trackfile fehlen");
				} else {
					Portal.Track stored = PORTAL.add(user, name, gpx);
					// the id is not quoted: [7fc3fgeps,"name","owner"]
					answer.put("success", true).put("trackinfo", "[" + stored.id + "," + JSONObject.quote(name) + "," + JSONObject.quote(user) + "]");
				}
				request.respond(200, "application/json; charset=utf-8", answer.toString());
			} catch (JSONException e) {
				throw new IOException(e);
			}
		} else {
			return false;
		}
		return true;
	}
}

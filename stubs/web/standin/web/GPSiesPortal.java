/*
 * Stand-in for the GPSies track portal (https://www.gpsies.com) as the app's track synchronisation
 * (synchronizer/GPSiesTrackSynchronizer) uses it: log-in, the user's track page, GPX download, delete and upload.
 * The tracks are held in memory (PORTAL) while the stand-in runs. Live tracking on the same host is
 * GPSiesLiveTracking.
 */
package standin.web;

import java.io.IOException;
import java.util.Map;

/**
 * Answers only requests for HOST and returns false for any unmatched path, so another service can
 * take it. Each request first gets its logged-in user from PORTAL, and a successful log-in sets
 * the session cookie. Listing, download, delete and upload act only for that user, and another
 * user's track is refused with 403.
 */
public final class GPSiesPortal implements WebStandIns.Service {

	public static final String HOST = "www.gpsies.com";

	/** The portal's accounts, sessions and tracks; tests read and add tracks here. */
	public static final Portal PORTAL = new Portal(HOST, "JSESSIONID", () -> Portal.randomId("abcdefghijklmnopqrstuvwxyz", 16));

	@Override
	public boolean handle(WebStandIns.Request request) throws IOException {
		if (!request.host.equals(HOST))
			return false;
		String user = PORTAL.user(request);
		if (request.path.equals("/login.do") && request.method.equals("POST")) {
			String session = PORTAL.logIn(request.params.get("username"), request.params.get("password"));
			if (session == null)
				request.respond(200, "text/html; charset=utf-8", "<html><body><form action=\"login.do\" method=\"post\">\n"
						+ "<p class=\"error\">Benutzername oder Passwort ist falsch.</p>\n</form></body></html>\n");
			else
				request.respond(200, "text/html; charset=utf-8", "<html><body>\n<div id=\"fs_userProfile1\"><a href=\"mapUser.do?username="
						+ Portal.html(request.params.get("username")) + "\">" + Portal.html(request.params.get("username")) + "</a></div>\n</body></html>\n",
						"Set-Cookie", PORTAL.setCookie(session));
		} else if (request.path.equals("/mapUser.do") && request.params.get("username") != null) {
			// the tracks are uploaded with status 3 (private): only their owner sees them
			String owner = request.params.get("username");
			StringBuilder page = new StringBuilder("<html><body>\n<h1>" + Portal.html(owner) + "</h1>\n<ul>\n");
			if (owner.equals(user))
				for (Portal.Track track : PORTAL.tracks(owner))
					page.append("<li><a href=\"map.do?fileId=").append(track.id).append("\">").append(Portal.html(track.name)).append("</a></li>\n");
			request.respond(200, "text/html; charset=utf-8", page.append("</ul>\n</body></html>\n").toString());
		} else if (request.path.equals("/download.do") && request.method.equals("POST") && request.params.get("fileId") != null) {
			Portal.Track track = PORTAL.track(request.params.get("fileId"));
			if (track == null) {
				request.respond(404, "text/plain", "no track " + request.params.get("fileId"));
			} else if (!track.user.equals(user)) {
				request.respond(403, "text/plain", "not your track");
			} else if ("true".equals(request.params.get("deleteMultipleTracks"))) {
				PORTAL.remove(track.id);
				request.respond(200, "text/html; charset=utf-8", "<html><body><p>Der Track wurde gel\u00f6scht.</p></body></html>\n");
			} else {
				request.respond(200, "application/gpx+xml; charset=utf-8", track.gpx, "Content-Disposition", "attachment; filename=\"" + track.id + ".gpx\"");
			}
		} else if (request.path.equals("/upload.do") && request.method.equals("POST")) {
			Map<String, String> form = Portal.multipart(request);
			if (user == null) {
				request.respond(403, "text/plain", "not logged in");
			} else if (form.get("formFile") == null || form.get("filename") == null) {
				request.respond(400, "text/plain", "formFile and filename missing");
			} else {
				Portal.Track track = PORTAL.add(user, form.get("filename"), form.get("formFile"));
				request.respond(200, "text/html; charset=utf-8", "<html><body>\n<p>Der Track " + Portal.html(track.name)
						+ " wurde gespeichert.</p>\n<a href=\"renderMap.do?fileId=" + track.id + "\">Karte</a>\n</body></html>\n");
			}
		} else {
			return false;
		}
		return true;
	}
}

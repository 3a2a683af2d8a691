/*
 * Stand-in for GPSies live tracking (https://www.gpsies.com/liveTracking.do) as the app's live tracking
 * (tracker/LiveTrackingService) uses it: takes a position when the user's live-tracking pin (stubs/web/accounts) is
 * right and keeps the positions of each user in memory while the stand-in runs.
 */
package standin.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class GPSiesLiveTracking implements WebStandIns.Service {

	/** A position as received: degrees, the sender's UTC time in seconds, and accuracy (m) and elevation (m) if sent. */
	public static final class Position {
		public final double latitude, longitude;
		public final long timestamp;
		public final Double accuracy, elevation;

		Position(double latitude, double longitude, long timestamp, Double accuracy, Double elevation) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.timestamp = timestamp;
			this.accuracy = accuracy;
			this.elevation = elevation;
		}
	}

	private static final Map<String, List<Position>> POSITIONS = new ConcurrentHashMap<String, List<Position>>();

	/** The positions received for the user, oldest first. */
	public static List<Position> positions(String user) {
		List<Position> list = POSITIONS.get(user);
		return list == null ? new ArrayList<Position>() : new ArrayList<Position>(list);
	}

	@Override
	public boolean handle(WebStandIns.Request request) throws IOException {
		if (!request.host.equals(GPSiesPortal.HOST) || !request.path.equals("/liveTracking.do"))
			return false;
		Map<String, String> params = request.params;
		String user = params.get("username");
		String[] account = user == null ? null : Portal.account(GPSiesPortal.HOST, user);
		String message = null;
		Position position = null;
		if (account == null || account.length < 3 || !account[2].equals(params.get("pin"))) {
			message = "wrong username or pin";
		} else {
			try {
				position = new Position(Double.parseDouble(params.get("latitude")), Double.parseDouble(params.get("longitude")),
						Long.parseLong(params.get("requestTimestamp")), number(params.get("accuracy")), number(params.get("ele")));
			} catch (RuntimeException e) {
				message = "latitude, longitude and requestTimestamp needed";
			}
		}
		if (position != null)
			POSITIONS.computeIfAbsent(user, key -> new CopyOnWriteArrayList<Position>()).add(position);
		try {
			JSONObject answer = new JSONObject().put("success", position != null);
			if (message != null)
				answer.put("message", message);
			request.respond(200, "application/json; charset=utf-8", answer.toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return true;
	}

	private static Double number(String text) {
		return text == null ? null : Double.valueOf(text);
	}
}

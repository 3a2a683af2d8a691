/*
 * What the stand-ins for the track portals (SchweizMobil, the Outdooractive community, GPSies) share: the accounts
 * of stubs/web/accounts, log-in sessions kept in a cookie, and each user's GPX tracks, held in memory while the
 * stand-in runs. Also reads the multipart forms the app posts to them.
 */
package standin.web;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Portal {

	/** A track on a portal: its id there, its owner, its name, the GPX as it was sent and when it was stored. */
	public static final class Track {
		public final String id, user, name, gpx;
		public final long modified = System.currentTimeMillis();

		Track(String id, String user, String name, String gpx) {
			this.id = id;
			this.user = user;
			this.name = name;
			this.gpx = gpx;
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	private final String host, cookie;
	private final Supplier<String> newId;
	/** session id -> user */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final Map<String, Track> tracks = new LinkedHashMap<String, Track>();

	/** The portal on host, whose session cookie is named cookie and whose track ids newId makes. */
	Portal(String host, String cookie, Supplier<String> newId) {
		this.host = host;
		this.cookie = cookie;
		this.newId = newId;
	}

	/**
	 * The fields (user, password, and on GPSies the live-tracking pin) of the account of stubs/web/accounts on host
	 * with that user name, or of its first account there if user is null; null if there is none.
	 */
	public static String[] account(String host, String user) {
		try {
			for (String line : Files.readAllLines(new File("stubs/web/accounts").toPath())) {
				String[] fields = line.trim().split("\\s+");
				if (!line.startsWith("#") && fields.length >= 3 && fields[0].equals(host) && (user == null || fields[1].equals(user)))
					return Arrays.copyOfRange(fields, 1, fields.length);
			}
		} catch (IOException e) {
			throw new IllegalStateException("stubs/web/accounts", e);
		}
		return null;
	}

	/** A new session for the user if the password is the account's, else null. */
	String logIn(String user, String password) {
		String[] account = user == null ? null : account(host, user);
		if (account == null || !account[1].equals(password))
			return null;
		String session = randomId("0123456789ABCDEF", 32);
		sessions.put(session, user);
		return session;
	}

	/** The Set-Cookie header value that hands the session to the client. */
	String setCookie(String session) {
		return cookie + "=" + session + "; Path=/";
	}

	/** The user whose session the request's cookie names, or null. */
	String user(WebStandIns.Request request) {
		String header = request.header("Cookie");
		if (header != null)
			for (String pair : header.split(";\\s*"))
				if (pair.startsWith(cookie + "=")) {
					String user = sessions.get(pair.substring(cookie.length() + 1));
					if (user != null)
						return user;
				}
		return null;
	}

	/** Stores a track for the user under a new id (tests may use it to put a track on the portal before a sync). */
	public synchronized Track add(String user, String name, String gpx) {
		Track track = new Track(newId.get(), user, name, gpx);
		tracks.put(track.id, track);
		return track;
	}

	/** The user's tracks in the order they were stored, all tracks if user is null. */
	public synchronized List<Track> tracks(String user) {
		List<Track> list = new ArrayList<Track>();
		for (Track track : tracks.values())
			if (user == null || track.user.equals(user))
				list.add(track);
		return list;
	}

	public synchronized Track track(String id) {
		return tracks.get(id);
	}

	synchronized void remove(String id) {
		tracks.remove(id);
	}

	static String randomId(String alphabet, int length) {
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < length; i++)
			id.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
		return id.toString();
	}

	/**
	 * The fields of a multipart/form-data request: text fields decoded in the charset their part names, files (parts
	 * with a filename, here GPX, which declares UTF-8) as UTF-8.
	 */
	static Map<String, String> multipart(WebStandIns.Request request) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String type = request.header("Content-Type");
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (!boundary.find())
			return fields;
		String body = new String(request.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
			int headEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
			if (headEnd < 0 || !name.find() || name.start() > headEnd)
				continue;
			String head = part.substring(0, headEnd);
			String content = part.substring(headEnd + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			Matcher charset = Pattern.compile("charset=([\\w-]+)").matcher(head);
			Charset decoding = !head.contains("filename=") && charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8;
			fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), decoding));
		}
		return fields;
	}

	static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

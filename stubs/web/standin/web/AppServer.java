/*
 * Stand-in for the app maker's own servers: the licence server (installation check on appserver.vendor.example,
 * order registration on appserver.example), the IGN Géoportail token service and the overview of a device's
 * purchased swisstopo tiles (appserver.example). This licence server knows no device and no order: it registers
 * nothing, issues no access key, sells no Géoportail subscription (so gives no token) and no swisstopo tile, and
 * answers as the real servers do for a device or an order they don't know.
 */
package standin.web;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public final class AppServer implements WebStandIns.Service {

	/** swisstopo scales by tile folder: tile size, width and height of the map (from 420000/30000) in LV03 metres. */
	private static final String[] SWISSTOPO_FOLDERS = { "22", "21", "20", "19", "18", "17" };
	private static final int[][] SWISSTOPO_SCALES = { { 1000, 428000, 272000 }, { 2000, 445000, 272000 }, { 4000, 417000, 272000 },
			{ 8000, 427000, 286000 }, { 20000, 445000, 292000 }, { 40000, 445000, 300000 } };

	@Override
	public boolean handle(WebStandIns.Request request) throws IOException {
		String service = request.host + request.path;
		switch (service) {
		case "appserver.vendor.example/outdoor-atlas/checkinstallation":
			// the device is unknown: not registered, so no X-NewAccessKey (nor credits)
			if (isEncodedPost(request))
				request.respond(403, "text/plain", "device not registered");
			return true;
		case "appserver.example/outdoor-atlas/registeroption":
			// no order is known to this server: the order is rejected
			if (isEncodedPost(request))
				request.respond(403, "text/plain", "order not known");
			return true;
		case "appserver.example/outdoor-atlas/geoportail":
			// no device here has a subscription: no token
			request.respond(403, "text/plain", "no subscription");
			return true;
		case "appserver.example/outdoor-atlas/overview":
			return "true".equals(request.params.get("raw")) && overview(request);
		default:
			return false;
		}
	}

	/** The app posts its fields encoded by SecurityEncoder: hex digits. Anything else is a bad request. */
	private static boolean isEncodedPost(WebStandIns.Request request) throws IOException {
		String body = new String(request.body, StandardCharsets.ISO_8859_1);
		if (request.method.equals("POST") && body.length() > 0 && body.length() % 2 == 0 && body.matches("[0-9a-f]+"))
			return true;
		request.respond(400, "text/plain", "bad request");
		return false;
	}

	/**
	 * The purchased swisstopo tiles of one scale (mapId: its tile folder) as a mask, one pixel a tile, row 0 at the
	 * map's southern edge: black for a tile not bought, white for one the device may load. Nothing is bought here.
	 */
	private static boolean overview(WebStandIns.Request request) throws IOException {
		String mapId = request.params.get("mapId");
		int scale = -1;
		for (int i = 0; i < SWISSTOPO_FOLDERS.length; i++)
			if (SWISSTOPO_FOLDERS[i].equals(mapId))
				scale = i;
		if (scale < 0)
			return false;
		int[] size = SWISSTOPO_SCALES[scale];
		BufferedImage mask = new BufferedImage((size[1] + size[0] - 1) / size[0], (size[2] + size[0] - 1) / size[0],
				BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(mask, "png", out);
		request.respond(200, "image/png", out.toByteArray());
		return true;
	}
}

/*
 * Stand-in for the map tile servers: the vendor's tile host (OpenStreetMap, swisstopo and Ordnance Survey tiles on
 * tilehost.example) and the Outdooractive maps and trail overlays (s{0,1,2}.outdooractive.com). No map is rendered:
 * each tile is a plain image made for the requested tile (a light background colour per map, a line at the tile
 * border, the map and the tile's numbers as text), of the size and format the app's configurator decodes; overlays
 * are transparent PNGs. swisstopo tiles and trail data cost credits that only a registered device buys, so
 * every one answers 403, as the vendor's server does for an access key it has not issued (this stand-in issues none).
 * IGN's WMTS is not here: the app asks it for tiles only with a Géoportail token, which AppServer never gives.
 */
package standin.web;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class TileServer implements WebStandIns.Service {

	/** Ordnance Survey scales by tile folder: tile size in metres, over the grid's 700 x 1300 km */
	private static final String[] OS_FOLDERS = { "10", "25", "50", "100", "250", "500", "1000", "5000" };
	private static final int[] OS_TILE_METRES = { 400, 1000, 2000, 4000, 10000, 20000, 40000, 200000 };

	private static final Pattern OSM = Pattern.compile("/outdoor-atlas/openstreetmap/(\\d+)/(\\d+)/(\\d+)\\.png");
	private static final Pattern GRID = Pattern.compile("/outdoor-atlas/(swisstopo|swissroutesdata|GB)/(\\d+)/(\\d+)/(\\d+)");
	private static final Pattern OUTDOORACTIVE = Pattern.compile(
			"/(portal/map|austria/map|map/AlpsteinCHESummer|it/map|es/map|portal/wanderwege|portal/radwege|portal/transalp)/(\\d+)/(\\d+)/(\\d+)\\.png");

	@Override
	public boolean handle(WebStandIns.Request request) throws IOException {
		String host = request.host;
		Matcher m;
		if (host.equals("tilehost.example")) {
			if ((m = OSM.matcher(request.path)).matches()) {
				// the app always sends its access key, empty if it has none; OpenStreetMap tiles are free
				if (!request.params.containsKey("key"))
					request.respond(403, "text/plain", "access key missing");
				else
					xyzTile(request, "OpenStreetMap", m, "png", false);
				return true;
			}
			if ((m = GRID.matcher(request.path)).matches()) {
				gridTile(request, m.group(1), m.group(2), Long.parseLong(m.group(3)), Long.parseLong(m.group(4)));
				return true;
			}
		}
		else if (host.matches("s[012]\\.outdooractive\\.com") && (m = OUTDOORACTIVE.matcher(request.path)).matches()) {
			// the base maps' paths hold "map"; the trail overlays' don't
			xyzTile(request, "Outdooractive " + m.group(1), m, "png", !m.group(1).contains("map"));
			return true;
		}
		return false;
	}

	/** A z/x/y tile of the web mercator tiling: the last three groups of the match. */
	private static void xyzTile(WebStandIns.Request request, String map, Matcher m, String format, boolean overlay) throws IOException {
		int count = m.groupCount();
		int z = Integer.parseInt(m.group(count - 2));
		long x = Long.parseLong(m.group(count - 1)), y = Long.parseLong(m.group(count));
		if (z > 20 || x >= 1L << z || y >= 1L << z) {
			request.respond(404, "text/plain", "no tile " + z + "/" + x + "/" + y);
			return;
		}
		request.respond(200, "image/" + format, image(256, 256, map, z + "/" + x + "/" + y, format, overlay));
	}

	/** A tile of the Ordnance Survey (OSGrid) maps: folder/column/row, 400 pixels; swisstopo's (LV03) are refused. */
	private static void gridTile(WebStandIns.Request request, String map, String folder, long column, long row) throws IOException {
		if (map.equals("GB")) {
			int scale = indexOf(OS_FOLDERS, folder);
			if (scale < 0 || column * OS_TILE_METRES[scale] >= 700000 || row * OS_TILE_METRES[scale] >= 1300000)
				request.respond(404, "text/plain", "no tile " + folder + "/" + column + "/" + row);
			else
				request.respond(200, "image/png", image(400, 400, "Ordnance Survey", folder + " " + column + "/" + row, "png", false));
			return;
		}
		// credits and trail data need a registered access key
		request.respond(403, "text/plain", "access key not known");
	}

	private static int indexOf(String[] values, String value) {
		for (int i = 0; i < values.length; i++)
			if (values[i].equals(value))
				return i;
		return -1;
	}

	/**
	 * A plain image: a light background colour that depends on the name (none for an overlay, which gets a
	 * coloured band instead), a line at the border and the name and label as text; PNG or JPEG.
	 */
	static byte[] image(int width, int height, String name, String label, String format, boolean overlay) throws IOException {
		BufferedImage image = new BufferedImage(width, height, overlay ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		float hue = (name.hashCode() & 0xffff) / 65536f;
		if (overlay) {
			g.setColor(Color.getHSBColor(hue, 0.9f, 0.8f));
			g.setStroke(new BasicStroke(Math.max(3, width / 40)));
			g.drawLine(0, height, width, 0);
		}
		else {
			g.setColor(Color.getHSBColor(hue, 0.2f, 0.97f));
			g.fillRect(0, 0, width, height);
			g.setColor(Color.GRAY);
		}
		g.setStroke(new BasicStroke(1));
		g.drawRect(0, 0, width - 1, height - 1);
		g.setColor(Color.DARK_GRAY);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(10, Math.min(width, height) / 16)));
		int line = g.getFontMetrics().getHeight();
		g.drawString(name, 6, 4 + line);
		g.drawString(label, 6, 4 + 2 * line);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}
}

/*
 * Stand-in for the in-app shop's web server (www.shop.example): the product list inappproductsv3.xml, built from
 * stubs/web/shop-products.txt, and the icons and product images it names; and for swisstopo's sheet previews
 * (dav0.bgdi.admin.ch), shown for the sheet product. Icons and images are plain pictures made for the file asked
 * for (a colour per file, its name as text). Prices and purchases are Google Play's, not this server's.
 */
package standin.web;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class ShopServer implements WebStandIns.Service {

	private static final String SHOP = "https://www.shop.example/shop/";

	private static final String[] ATTRIBUTES = { "id", "category", "name", "description", "icon", "productImage", "payload" };

	@Override
	public boolean handle(WebStandIns.Request request) throws IOException {
		if (request.host.equals("dav0.bgdi.admin.ch")) {
			// the sheets of the national map 1:25'000 are numbered 1000 + 20 * row + column
			if (!request.path.matches("/swisstopoproducts/overview/1[0-3]\\d\\d\\.jpg"))
				return false;
			String sheet = request.path.replaceAll(".*/(\\d+)\\.jpg", "$1");
			request.respond(200, "image/jpeg", TileServer.image(300, 210, "swisstopo", "sheet " + sheet, "jpeg", false));
			return true;
		}
		if (!request.host.equals("www.shop.example") || !request.path.startsWith("/shop/"))
			return false;
		String file = request.path.substring("/shop/".length());
		List<String[]> products = products();
		if (file.equals("inappproductsv3.xml")) {
			request.respond(200, "application/xml", productList(products));
			return true;
		}
		// in the format their names say
		String format = file.endsWith(".jpg") ? "jpeg" : "png";
		for (String[] product : products) {
			if (file.equals(product[4])) {
				request.respond(200, "image/" + format, TileServer.image(48, 48, file, "", format, false));
				return true;
			}
			if ((SHOP + file).equals(product[5])) {
				request.respond(200, "image/" + format, TileServer.image(320, 200, product[2], file, format, false));
				return true;
			}
		}
		return false;
	}

	/** The lines of shop-products.txt, split into their fields. */
	private static List<String[]> products() throws IOException {
		List<String[]> products = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File("stubs/web/shop-products.txt").toPath(), StandardCharsets.UTF_8))
			if (!line.startsWith("#") && !line.trim().isEmpty())
				products.add(line.split("\\|", -1));
		return products;
	}

	/** The product list as InAppShopActivity reads it: a product element a product, its fields as attributes. */
	private static String productList(List<String[]> products) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<products>\n");
		for (String[] product : products) {
			xml.append("  <product");
			for (int i = 0; i < ATTRIBUTES.length; i++)
				xml.append(' ').append(ATTRIBUTES[i]).append("=\"").append(escape(product[i])).append('"');
			xml.append(" lang=\"en\"");
			List<String> flags = List.of(product[7].split(","));
			for (String flag : new String[] { "managed", "isFree" })
				xml.append(' ').append(flag).append("=\"").append(flags.contains(flag)).append('"');
			xml.append(" infolink=\"").append(escape(product[8])).append('"');
			xml.append("/>\n");
		}
		return xml.append("</products>\n").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}

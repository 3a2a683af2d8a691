package ch.corridor5.opm.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.corridor5.opm.AppHost;
import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.billing.LicenseDbFactory;
import ch.corridor5.opm.billing.LicenseManager;
import ch.corridor5.opm.utilities.HttpConnectionPool;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The in-app shop from the drawer: the product list from the shop's server with Play's prices, a bought product
 * (test-set), a buy that ends not bought, Play's purchase answer through the app's verification, and the list
 * shipped with the app when the shop can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppShopJobTest {

	private static final String ADFREE = "ch.corridor5.opm.inapp.adfree";
	private static final String PRO = "ch.corridor5.opm.inapp.pro.1year.1";

	@Test
	public void shopListBuyPurchaseAnswerAndFallbackList() throws Exception {
		SwissOnAndroid main = AppHost.start().get();
		AppHost.buy(ADFREE);

		InAppShopActivity shop = openShopFromDrawer(main);
		List<String> fromShop = rows(shop);
		assertTrue(fromShop.toString(), fromShop.contains(ADFREE + "|Ad-free version|Purchased"));
		assertTrue(fromShop.contains(PRO + "|Pro version, one year|Available"));
		assertTrue("the shop's categories first", fromShop.get(0).equals("at|Austria|"));
		assertTrue(price(shop, PRO).startsWith("CHF "));

		// buy pro: this installation has no access key from the licence server, so nothing is bought
		int pro = row(shop, PRO);
		ListView list = shop.getListView();
		list.performItemClick(null, pro, pro);
		list.getAdapter().getView(pro, null, list).findViewById(R.id.prod_button_buy).performClick();
		assertEquals(shop.getString(R.string.inapp_noaccesskey), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
		assertFalse(LicenseManager.getInstance().isProVersionActive());
		// its Info button (the handler its layout names) opens the product's page on the shop's site
		shop.onInfoButtonClicked(null);
		assertEquals("https://www.shop.example/shop/info/" + PRO + ".html", shadowOf(shop).getNextStartedActivity().getDataString());

		// Play answers a purchase of pro: the licence server doesn't know the order, so the app drops it and says so
		String order = "{\"orderId\":\"GPA.1234-5678\",\"packageName\":\"ch.corridor5.opm\",\"productId\":\"" + PRO
				+ "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"token\"}";
		shadowOf(shop).callOnActivityResult(15031971, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", order).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
		Intent shown = nextStarted(shop);
		assertEquals(ItemPurchasedActivity.class.getName(), shown.getComponent().getClassName());
		Robolectric.buildActivity(ItemPurchasedActivity.class, shown).setup();
		assertEquals(shop.getString(R.string.inapp_purchase_nok_check),
				((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		assertNull(LicenseDbFactory.getInstance().getPurchaseOrder("GPA.1234-5678"));
		assertFalse(LicenseManager.getInstance().isProVersionActive());

		// what the app shows after a verified purchase, here for the test-set one, which the refresh left as it was
		assertTrue(LicenseManager.getInstance().isProductPurchased(ADFREE));
		ItemPurchasedActivity.prepareAndStart4SingleOrder(shop, LicenseDbFactory.getInstance().getPurchaseOrderByProductId(ADFREE), 0);
		Robolectric.buildActivity(ItemPurchasedActivity.class, nextStarted(shop)).setup();
		assertEquals(shop.getString(R.string.inapp_adfreecompleted),
				((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());

		// the shop can't be reached (and its list is not cached): the list shipped with the app, the same products
		new File(shop.getCacheDir(), InAppShopActivity.PRODUCTLIST_FILE).delete();
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
		HttpConnectionPool.getInstance().shutdown();
		try {
			InAppShopActivity offline = openShopFromDrawer(main);
			assertEquals(fromShop, rows(offline));
			offline.getListView().performItemClick(null, row(offline, PRO), row(offline, PRO));
			offline.onInfoButtonClicked(null);
			assertEquals("https://www.shop.example/shop/info/" + PRO + ".html", shadowOf(offline).getNextStartedActivity().getDataString());
			assertFalse(new File(offline.getCacheDir(), InAppShopActivity.PRODUCTLIST_FILE).exists());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			HttpConnectionPool.getInstance().shutdown();
		}
	}

	private static InAppShopActivity openShopFromDrawer(SwissOnAndroid main) throws Exception {
		ListView drawer = (ListView) main.findViewById(R.id.drawerlist);
		int entry = -1;
		for (int i = 0; i < drawer.getCount(); i++)
			if (main.getString(R.string.MENU_INAPPSHOP).equals(((Map<?, ?>) drawer.getItemAtPosition(i)).get("drawertitle")))
				entry = i;
		drawer.performItemClick(null, entry, entry);
		InAppShopActivity shop = Robolectric.buildActivity(InAppShopActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// the list is read in a thread of its own, then shown
		for (int wait = 0; wait < 200 && (shop.getListAdapter() == null || !shop.getListView().isEnabled()); wait++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shop;
	}

	/** A row a product: id, name and state. */
	private static List<String> rows(InAppShopActivity shop) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = shop.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
			rows.add(row.get(InAppShopActivity.ITEM_PRODUCT_ID) + "|" + row.get(InAppShopActivity.ITEM_PRODUCT_NAME) + "|"
					+ row.get(InAppShopActivity.ITEM_PRODUCT_STATE));
		}
		return rows;
	}

	private static int row(InAppShopActivity shop, String productId) {
		for (int i = 0; i < shop.getListAdapter().getCount(); i++)
			if (productId.equals(((Map<?, ?>) shop.getListAdapter().getItem(i)).get(InAppShopActivity.ITEM_PRODUCT_ID)))
				return i;
		return -1;
	}

	private static String price(InAppShopActivity shop, String productId) {
		return (String) ((Map<?, ?>) shop.getListAdapter().getItem(row(shop, productId))).get(InAppShopActivity.ITEM_PRODUCT_PRICE);
	}

	/** The next activity started, after the app's background work has ended. */
	private static Intent nextStarted(Activity activity) throws Exception {
		Intent started = null;
		for (int wait = 0; wait < 200 && started == null; wait++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull(started);
		return started;
	}
}

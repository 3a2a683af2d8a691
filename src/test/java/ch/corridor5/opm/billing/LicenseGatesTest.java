package ch.corridor5.opm.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.billing.LicenseManager.PurchaseState;
import ch.corridor5.opm.shop.ItemPurchasedActivity;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Settings;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The licence gates with nothing bought, after a purchase and with an active pro order.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseGatesTest {

	private static final String REGION_PRODUCT = "ch.corridor5.opm.inapp.germany";
	private static final String PRO_PRODUCT = "ch.corridor5.opm.inapp.pro.1year.2015";

	@Before
	public void setUp() throws Exception {
		// No request leaves this machine: the app's HTTP client goes through a proxy on a closed
		// loopback port, so every server is unreachable.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int closedPort = socket.getLocalPort();
		socket.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(closedPort));
		HttpConnectionPool.getInstance().shutdown();

		// AsyncTasks run at once, their results when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// LicenseDbFactory builds its schema once per process, but each test has new files.
		LicenseDbFactory db = LicenseDbFactory.getInstance();
		if (!db.isInstalled()) {
			Method createDatabase = LicenseDbFactory.class.getDeclaredMethod("createDatabase");
			createDatabase.setAccessible(true);
			createDatabase.invoke(db);
		}
		db.deleteAllPurchaseOrders();
	}

	@After
	public void tearDown() {
		LicenseManager.getInstance().close();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static String playPurchaseJson(String orderId, String productId, long purchaseTime) {
		return "{\"orderId\":\"" + orderId + "\",\"packageName\":\"ch.corridor5.opm\",\"productId\":\"" + productId
				+ "\",\"purchaseTime\":" + purchaseTime + ",\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"token-"
				+ orderId + "\"}";
	}

	@Test
	public void unpaidEveryGateRefuses() {
		LicenseManager licenseManager = LicenseManager.getInstance();
		String greatBritain = OutdoorAtlasApp.getContext().getString(R.string.greatbritain_mapname);

		// the sun/moon page, live tracking and track sync need pro
		assertFalse(licenseManager.isProVersionActive());
		assertFalse(Settings.isProVersionEnabled);
		// bulk download needs ad-free or pro; Great Britain never
		assertFalse(licenseManager.isBulkDownloadAllowed("swisstopo"));
		assertFalse(licenseManager.isBulkDownloadAllowed(greatBritain));
		// the Outdooractive region maps
		assertFalse(licenseManager.isProductPurchased(REGION_PRODUCT));
		// no registration, so no key
		assertEquals("", licenseManager.getAccessKey());
		assertEquals(0L, licenseManager.getGeoportailSubscriptionExp());
	}

	@Test
	public void purchaseResponseIsStoredForCheck() throws Exception {
		String json = playPurchaseJson("GPA.1111-2222", REGION_PRODUCT, System.currentTimeMillis());
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		LicenseManager.getInstance().processPurchaseResponse(activity, data);
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		// The product server can't be reached, so the order waits in CHECK and counts for nothing yet.
		PurchaseOrder stored = LicenseDbFactory.getInstance().getPurchaseOrder("GPA.1111-2222");
		assertNotNull(stored);
		assertEquals(PurchaseState.CHECK, stored.getPurchaseState());
		assertEquals(REGION_PRODUCT, stored.getProductId());
		assertEquals("c2lnbmF0dXJl", stored.getSignature());
		assertEquals(json, stored.getRawData());
		assertFalse(LicenseManager.getInstance().isProductPurchased(REGION_PRODUCT));

		Intent shown = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(ItemPurchasedActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(activity.getString(R.string.inapp_purchase_nok_check), shown.getStringExtra(ItemPurchasedActivity.EXTRA_MESSAGE));
	}

	@Test
	public void activeProOrderUnlocksPro() throws Exception {
		PurchaseOrder proOrder = new PurchaseOrder(playPurchaseJson("GPA.3333-4444", PRO_PRODUCT, System.currentTimeMillis()));
		proOrder.setPurchaseState(PurchaseState.ACTIVE);
		LicenseDbFactory.getInstance().addPurchaseOrder(proOrder);

		LicenseManager licenseManager = LicenseManager.getInstance();
		assertTrue(licenseManager.isProVersionActive());
		assertTrue(Settings.isProVersionEnabled);
		assertTrue(licenseManager.isBulkDownloadAllowed("swisstopo"));
		assertFalse(licenseManager.isBulkDownloadAllowed(OutdoorAtlasApp.getContext().getString(R.string.greatbritain_mapname)));
		assertFalse(licenseManager.isProductPurchased(REGION_PRODUCT));
	}
}

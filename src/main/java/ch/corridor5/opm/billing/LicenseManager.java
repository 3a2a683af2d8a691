package ch.corridor5.opm.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.shop.Category;
import ch.corridor5.opm.shop.InAppShopActivity;
import ch.corridor5.opm.shop.ItemPurchasedActivity;
import ch.corridor5.opm.shop.Product;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.SecurityEncoder;
import ch.corridor5.opm.utilities.Settings;

import com.android.vending.billing.IInAppBillingService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Licences of this installation: the access key and credits the Outdoor-Atlas server hands out,
 * the purchased in-app products (kept in the Purchased table of {@link LicenseDbFactory}) and the
 * binding to Google Play's In-App Billing service (version 3).
 */
public class LicenseManager {

	/**
	 * State of a purchase order. The names are stored in the Purchased table, so they must not
	 * change.
	 */
	public enum PurchaseState {
		NONE, PURCHASED, CANCELED, REFUNDED, CHECK, IMPORTED, ACTIVE;

		/**
		 * Returns the purchaseState Google Play uses for the given state: 0 purchased, 1 canceled,
		 * 2 refunded. Orders being checked or already active were purchased at Google Play. NONE
		 * has no Google Play state and gives -1.
		 */
		public static int getGooglePlayState(PurchaseState purchaseState) {
			switch (purchaseState) {
				case PURCHASED:
				case CHECK:
				case IMPORTED:
				case ACTIVE:
					return 0;
				case CANCELED:
					return 1;
				case REFUNDED:
					return 2;
				default:
					return -1;
			}
		}
	}

	private static final String BILLINGSERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String BILLINGSERVICE_PACKAGE = "com.android.vending";
	private static final int BILLING_API_VERSION = 3;
	/**
	 * Must equal InAppShopActivity.RC_REQUEST: the shop only processes results with this code.
	 */
	private static final int RC_REQUEST = 15031971;
	/**
	 * Google Play answers getSkuDetails for at most 20 products per call.
	 */
	private static final int SKUDETAILS_MAXITEMS = 20;
	private static final long BILLINGSERVICE_TIMEOUT = 1000 * 30;

	private static final String CHECKINSTALLATION_URL = Settings.PRODUCT_SERVER + "outdoor-atlas/checkinstallation?";
	private static final long INSTALLATIONCHECK_INTERVAL = 1000 * 60 * 60 * 24; // 24 hours
	/**
	 * The pro version (ch.corridor5.opm.inapp.pro.1year.*) is active for one year from its
	 * purchase.
	 */
	private static final long PROVERSION_PERIOD = 1000L * 60 * 60 * 24 * 365;

	private final Object billingServiceLock = new Object();
	private IInAppBillingService billingService = null;
	private boolean isBillingServiceBound = false;
	private boolean isBillingSupported = false;
	private boolean isCheckRunning = false;

	private final ServiceConnection billingServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			IInAppBillingService connectedService = IInAppBillingService.Stub.asInterface(service);
			boolean supported = false;
			try {
				supported = connectedService != null
						&& connectedService.isBillingSupported(BILLING_API_VERSION, Settings.PACKAGE, "inapp") == 0;
			}
			catch (Exception e) {
				Log.w(LicenseManager.this, "Could not check billing support:", e);
			}
			synchronized (billingServiceLock) {
				billingService = connectedService;
				isBillingSupported = supported;
				billingServiceLock.notifyAll();
			}
			Log.d(LicenseManager.this, "Billing service connected, billing supported=" + supported);
			refreshPurchases();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (billingServiceLock) {
				billingService = null;
				isBillingSupported = false;
			}
			Log.d(LicenseManager.this, "Billing service disconnected.");
		}
	};

	public static LicenseManager getInstance() {
		return SingletonHolder.instance;
	}

	private LicenseManager() {
	}

	/**
	 * Binds Google Play's billing service (the purchases are refreshed once it is connected) and
	 * checks the installation with the Outdoor-Atlas server.
	 */
	public void init() {
		boolean isBound;
		synchronized (billingServiceLock) {
			if (!isBillingServiceBound) {
				isBillingServiceBound = bindBillingService();
			}
			isBound = isBillingServiceBound;
		}
		if (!isBound) {
			// Without billing the refresher ends with NOBILLING and checks the purchases.
			refreshPurchases();
		}
		// Settings.isProVersionEnabled follows the stored pro order.
		isProVersionActive();
		checkInstallation(false);
	}

	public void close() {
		synchronized (billingServiceLock) {
			if (isBillingServiceBound) {
				try {
					OutdoorAtlasApp.getContext().unbindService(billingServiceConnection);
				}
				catch (Exception e) {
					Log.w(this, "Could not unbind billing service:", e);
				}
			}
			isBillingServiceBound = false;
			billingService = null;
			isBillingSupported = false;
		}
	}

	private boolean bindBillingService() {
		try {
			Intent serviceIntent = new Intent(BILLINGSERVICE_ACTION);
			serviceIntent.setPackage(BILLINGSERVICE_PACKAGE);
			return OutdoorAtlasApp.getContext().bindService(serviceIntent, billingServiceConnection, Context.BIND_AUTO_CREATE);
		}
		catch (Exception e) {
			Log.w(this, "Could not bind billing service:", e);
			return false;
		}
	}

	private void refreshPurchases() {
		if (!PurchasedItemsRefresher.isRunning() && !PurchasesVerifier.isRunning()) {
			new PurchasedItemsRefresher().execute();
		}
	}

	/**
	 * @return true when the billing service is connected and supports in-app billing.
	 */
	public boolean isBillingEnabled() {
		synchronized (billingServiceLock) {
			return isBillingServiceBound && billingService != null && isBillingSupported;
		}
	}

	/**
	 * Binds the billing service again if it is not bound.
	 *
	 * @return false if Google Play's billing service can not be bound at all.
	 */
	public boolean checkBillingService() {
		synchronized (billingServiceLock) {
			if (!isBillingServiceBound) {
				isBillingServiceBound = bindBillingService();
			}
			return isBillingServiceBound;
		}
	}

	/**
	 * Waits until the billing service is connected, at most BILLINGSERVICE_TIMEOUT. Must not be
	 * called on the main thread, which delivers the connection.
	 *
	 * @throws Exception if the service is not connected in time.
	 */
	public void waitForBillingServiceAvailable() throws Exception {
		synchronized (billingServiceLock) {
			long timeout = System.currentTimeMillis() + BILLINGSERVICE_TIMEOUT;
			while (billingService == null && isBillingServiceBound && System.currentTimeMillis() < timeout) {
				billingServiceLock.wait(Math.max(1, timeout - System.currentTimeMillis()));
			}
			if (billingService == null) {
				throw new Exception("In-app billing service not available.");
			}
		}
	}

	/**
	 * @return the connected billing service, or null.
	 */
	public IInAppBillingService getBillingService() {
		synchronized (billingServiceLock) {
			return billingService;
		}
	}

	/**
	 * Starts Google Play's purchase flow for the product. Its result comes back to the activity's
	 * onActivityResult with request code RC_REQUEST.
	 *
	 * @throws Exception if the purchase can not be started.
	 */
	public void purchaseProduct(Activity activity, Product product, String payload) throws Exception {
		String itemType = product.isSubscription() ? "subs" : "inapp";
		Bundle buyIntentBundle = getBillingService().getBuyIntent(BILLING_API_VERSION, Settings.PACKAGE, product.getId(), itemType, payload);
		int response = buyIntentBundle.getInt("RESPONSE_CODE");
		if (response != 0) {
			throw new Exception("Error during getBuyIntent for " + product.getId() + ", RESPONSE_CODE = " + response);
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		activity.startIntentSenderForResult(pendingIntent.getIntentSender(), RC_REQUEST, new Intent(), 0, 0, 0);
	}

	/**
	 * Stores the order Google Play returned after a purchase, in state CHECK, and has it verified
	 * by the product server. The user is told the outcome.
	 *
	 * @throws Exception if the purchase data can not be read.
	 */
	public void processPurchaseResponse(Activity activity, Intent data) throws Exception {
		PurchaseOrder purchaseOrder = new PurchaseOrder(data.getStringExtra("INAPP_PURCHASE_DATA"));
		purchaseOrder.setSignature(data.getStringExtra("INAPP_DATA_SIGNATURE"));

		if (purchaseOrder.getPurchaseState() != PurchaseState.PURCHASED) {
			ItemPurchasedActivity.prepareAndStart4SingleOrder(activity, purchaseOrder, 1);
			return;
		}

		purchaseOrder.setPurchaseState(PurchaseState.CHECK);
		LicenseDbFactory.getInstance().addPurchaseOrder(purchaseOrder);
		((OutdoorAtlasApp) activity.getApplication()).getTracker().purchase(purchaseOrder);

		new PurchaseVerificationTask(activity, purchaseOrder).execute();
	}

	/**
	 * Fills in the prices of the in-app products (not the subscriptions) from Google Play.
	 */
	public void getProductPrices(List<Product> productList) throws Exception {
		getPrices(productList, false);
	}

	/**
	 * Fills in the prices of the subscriptions from Google Play.
	 */
	public void getSubscriptionPrices(List<Product> productList) throws Exception {
		getPrices(productList, true);
	}

	private void getPrices(List<Product> productList, boolean isSubscription) throws Exception {
		String itemType = isSubscription ? "subs" : "inapp";

		// Categories, plugins (separate apps) and free products are not sold through in-app billing.
		ArrayList<String> skuList = new ArrayList<String>();
		for (Product product : productList) {
			if (!(product instanceof Category) && !product.getId().startsWith("ch.corridor5.opm.plugins")
					&& !product.isFree() && product.isSubscription() == isSubscription
					&& !skuList.contains(product.getId())) {
				skuList.add(product.getId());
			}
		}

		for (int start = 0; start < skuList.size(); start += SKUDETAILS_MAXITEMS) {
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skuList.subList(start, Math.min(start + SKUDETAILS_MAXITEMS, skuList.size()))));
			Bundle skuDetails = getBillingService().getSkuDetails(BILLING_API_VERSION, Settings.PACKAGE, itemType, querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response != 0) {
				throw new Exception("Error during getSkuDetails, RESPONSE_CODE = " + response);
			}
			for (String details : skuDetails.getStringArrayList("DETAILS_LIST")) {
				JSONObject detailsJson = new JSONObject(details);
				String sku = detailsJson.getString("productId");
				String price = detailsJson.getString("price");
				for (Product product : productList) {
					if (sku.equals(product.getId())) {
						product.setPrice(price);
					}
				}
			}
		}
	}

	/**
	 * @return true if the product has an ACTIVE (verified) order.
	 */
	public boolean isProductPurchased(String productId) {
		PurchaseOrder purchaseOrder = LicenseDbFactory.getInstance().getPurchaseOrderByProductId(productId);
		return purchaseOrder != null && purchaseOrder.getPurchaseState() == PurchaseState.ACTIVE;
	}

	/**
	 * The pro version is active for one year after the purchase of a
	 * ch.corridor5.opm.inapp.pro.1year.* product whose order is ACTIVE. Sets
	 * Settings.isProVersionEnabled accordingly.
	 */
	public boolean isProVersionActive() {
		PurchaseOrder purchaseOrder = LicenseDbFactory.getInstance().getPurchaseOrderByBaseProductId(InAppShopActivity.PRODUCT_ID_PRO_1YEAR_BASE);
		boolean isActive = purchaseOrder != null && purchaseOrder.getPurchaseState() == PurchaseState.ACTIVE
				&& System.currentTimeMillis() - purchaseOrder.getPurchaseDate() < PROVERSION_PERIOD;
		Settings.isProVersionEnabled = isActive;
		return isActive;
	}

	/**
	 * Bulk download needs the ad-free or the pro version. Great Britain's maps may never be bulk
	 * downloaded.
	 */
	public boolean isBulkDownloadAllowed(String mapName) {
		if (OutdoorAtlasApp.getContext().getString(R.string.greatbritain_mapname).equals(mapName)) {
			return false;
		}
		return isProductPurchased(InAppShopActivity.PRODUCT_ID_ADFREE) || isProVersionActive();
	}

	/**
	 * @return the access key of this installation, "" if it has none.
	 */
	public String getAccessKey() {
		String accessKey = LicenseDbFactory.getInstance().getAttributeValue(LicenseDbFactory.ATTRIBUTE_ACCESSKEY);
		return accessKey == null ? "" : accessKey;
	}

	public void setAccessKey(String accessKey) {
		LicenseDbFactory.getInstance().setAttributeValue(LicenseDbFactory.ATTRIBUTE_ACCESSKEY, accessKey);
	}

	public long getSwisstopoTileCredits() {
		return getLongAttribute(LicenseDbFactory.ATTRIBUTE_SWISSTOPOCREDITS);
	}

	public void setSwisstopoTileCredits(long credits) {
		LicenseDbFactory.getInstance().setAttributeValue(LicenseDbFactory.ATTRIBUTE_SWISSTOPOCREDITS, Long.toString(credits));
	}

	/**
	 * @return the time (ms) before which cached swisstopo tiles are outdated, 0 if none.
	 */
	public long getRebirth() {
		return getLongAttribute(LicenseDbFactory.ATTRIBUTE_REBIRTHDATE);
	}

	/**
	 * @return the end (ms) of the IGN Géoportail subscription, 0 if there is none.
	 */
	public long getGeoportailSubscriptionExp() {
		return getLongAttribute(LicenseDbFactory.ATTRIBUTE_GEOPORTAILSUBEND);
	}

	public void setGeoportalSubscriptionExp(long subscriptionExp) {
		LicenseDbFactory.getInstance().setAttributeValue(LicenseDbFactory.ATTRIBUTE_GEOPORTAILSUBEND, Long.toString(subscriptionExp));
	}

	private long getLongAttribute(String name) {
		try {
			return Long.parseLong(LicenseDbFactory.getInstance().getAttributeValue(name));
		}
		catch (Exception e) {
			// missing or not a number
			return 0L;
		}
	}

	/**
	 * Registers this installation with the Outdoor-Atlas server, in a thread of its own. Unless
	 * forced, this is done at most once per INSTALLATIONCHECK_INTERVAL after the server's last
	 * answer.
	 * <p>
	 * The request is a POST to CHECKINSTALLATION_URL whose body is
	 * deviceId=..&macAddress=..&phoneNumber=..&deviceType=..&packageName=..&nonce=.., encoded with
	 * SecurityEncoder. Only a 200 answer with an X-NewAccessKey header registers the installation:
	 * the key is stored, and so are X-TileCredits and X-Rebirth if present. Any other answer leaves
	 * the key as it is.
	 */
	public void checkInstallation(boolean force) {
		synchronized (this) {
			if (isCheckRunning) {
				return;
			}
			if (!force && System.currentTimeMillis() - LicenseDbFactory.getInstance().getLatestInstallationCheck() < INSTALLATIONCHECK_INTERVAL) {
				return;
			}
			isCheckRunning = true;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					registerInstallation();
				}
				finally {
					synchronized (LicenseManager.this) {
						isCheckRunning = false;
					}
				}
			}
		}, "CheckInstallation Thread").start();
	}

	private void registerInstallation() {
		try {
			if (!HttpConnectionPool.getInstance().isOnline()) {
				return;
			}

			StringBuffer params = new StringBuffer();
			params.append("deviceId=");
			params.append(HelperFunctions.getEncodedDeviceId());
			params.append("&macAddress=");
			params.append(HelperFunctions.getEncodedMacAddress());
			params.append("&phoneNumber=");
			params.append(HelperFunctions.getEncodedPhoneNumber());
			params.append("&deviceType=");
			params.append(URLEncoder.encode(HelperFunctions.getDeviceType(), "UTF-8"));
			params.append("&packageName=");
			params.append(Settings.PACKAGE);
			params.append("&nonce=");
			params.append(SecurityEncoder.generateNonce());

			HttpPost httpRequest = new HttpPost(CHECKINSTALLATION_URL);
			httpRequest.setEntity(new StringEntity(SecurityEncoder.encode(params.toString(), SecurityEncoder.REQUEST_PASSWORD)));

			HttpResponse httpResponse = HttpConnectionPool.getInstance().getHttpClient().execute(httpRequest);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (httpResponse.getEntity() != null) {
				httpResponse.getEntity().consumeContent();
			}

			String newKey = getHeaderValue(httpResponse, "X-NewAccessKey");
			if (statusCode == HttpStatus.SC_OK && newKey != null && newKey.length() > 0) {
				setAccessKey(newKey);

				String credits = getHeaderValue(httpResponse, "X-TileCredits");
				if (credits != null) {
					setSwisstopoTileCredits(Long.parseLong(credits));
				}
				String rebirth = getHeaderValue(httpResponse, "X-Rebirth");
				if (rebirth != null) {
					LicenseDbFactory.getInstance().setAttributeValue(LicenseDbFactory.ATTRIBUTE_REBIRTHDATE, Long.toString(Long.parseLong(rebirth)));
				}
				Log.d(this, "Installation registered.");
			}
			else {
				Log.w(this, "Installation not registered, status=" + statusCode);
			}
			// The server answered: the next check is due after INSTALLATIONCHECK_INTERVAL.
			LicenseDbFactory.getInstance().setLatestInstallationCheck(System.currentTimeMillis());
		}
		catch (Exception e) {
			Log.i(this, "Could not check installation:", e);
		}
	}

	private static String getHeaderValue(HttpResponse httpResponse, String name) {
		Header header = httpResponse.getFirstHeader(name);
		return header == null ? null : header.getValue();
	}

	/**
	 * Verifies a new purchase with the product server and then tells the user the outcome:
	 * mode 0 accepted, a negative mode rejected or not verified yet.
	 */
	private static class PurchaseVerificationTask extends AsyncTask<Void, Void, Integer> {
		private final Activity activity;
		private final PurchaseOrder purchaseOrder;

		public PurchaseVerificationTask(Activity activity, PurchaseOrder purchaseOrder) {
			this.activity = activity;
			this.purchaseOrder = purchaseOrder;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Thread.currentThread().setName(this.getClass().getSimpleName());
			try {
				return PurchasesVerifier.verifyPurchase(purchaseOrder);
			}
			catch (Exception e) {
				Log.w(this, "Could not verify purchase " + purchaseOrder.getOrderId() + ":", e);
				return PurchasesVerifier.RESULTCODE_FAILED;
			}
		}

		@Override
		protected void onPostExecute(Integer resultCode) {
			ItemPurchasedActivity.prepareAndStart4SingleOrder(activity, purchaseOrder, resultCode);
		}
	}

	/**
	 * Singleton Holder Pattern avoiding synchronization as it is thread safe.
	 */
	private static class SingletonHolder {
		private static final LicenseManager instance = new LicenseManager();
	}
}

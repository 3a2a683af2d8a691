package ch.corridor5.opm;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.HashMap;
import java.util.Map;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;

import ch.corridor5.opm.billing.LicenseDbFactory;
import ch.corridor5.opm.billing.LicenseManager.PurchaseState;
import ch.corridor5.opm.billing.PurchaseOrder;

import com.android.vending.billing.BillingServiceStandIn;

import standin.web.WebStandIns;

/**
 * The device around the app, as Robolectric hosts it: the installed package's signing certificate, free storage,
 * the app's services created when bound (as Android does for BIND_AUTO_CREATE) and the Play billing
 * stand-in of stubs/ that the app binds, and the web stand-ins (stubs/web) for the servers the app calls. Nothing of
 * the app's own is set up.
 */
public final class AppHost {

	private AppHost() {
	}

	public static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

	public static void prepare() throws Exception {
		WebStandIns.start();
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] { new Signature("3082010a0282010100c0ffee") };
		// the phone's storage has room: 2 GiB free of 4 GiB on every volume (StatFs reports none until given)
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		services.clear();
		for (ServiceInfo serviceInfo : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(serviceInfo.name);
			Intent intent = new Intent(app, serviceClass);
			Service service = Robolectric.buildService(serviceClass, intent).create().get();
			services.put(serviceClass, service);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		}
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()),
				Robolectric.setupService(BillingServiceStandIn.class).onBind(billing));
	}

	/**
	 * For tests only: the product as bought and verified (an ACTIVE order), which the billing stand-in never gives.
	 */
	public static void buy(String productId) throws Exception {
		PurchaseOrder order = new PurchaseOrder("{\"orderId\":\"GPA.test-" + productId + "\",\"productId\":\"" + productId
				+ "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"token\"}");
		order.setPurchaseState(PurchaseState.ACTIVE);
		LicenseDbFactory.getInstance().addPurchaseOrder(order);
	}

	/** The launcher activity through create, start and resume, as Android starts it. */
	public static ActivityController<SwissOnAndroid> start() throws Exception {
		prepare();
		ActivityController<SwissOnAndroid> controller = Robolectric.buildActivity(SwissOnAndroid.class).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}
}

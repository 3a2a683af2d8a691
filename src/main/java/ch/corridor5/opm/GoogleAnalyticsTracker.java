/*
 * Reports app usage and purchases to Google Analytics through one configured Tracker. The
 * constructor sets up the tracker, and event() and purchase() then send hits through it. Every
 * method catches its own exceptions and only logs them, so analytics problems never reach callers;
 * if setup failed, the field stays null and later sends fail inside their catch.
 */
package ch.corridor5.opm;

import ch.corridor5.opm.billing.PurchaseOrder;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class GoogleAnalyticsTracker {
	public enum Category {
		UI_ACTION, BKG_TASK,
	}

	public enum Action {
		SWITCH_MAP, BULK_DL, ADD_LAYER, SYNC, FOLLOW, GOTO, RECORD, LIVETRACK, STORAGE,
	}

	private Tracker mTracker = null;

	public GoogleAnalyticsTracker(OutdoorAtlasApp application) {
		try {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
			if (Settings.isDebugBuild) {
				// Dry-run mode keeps hits from being sent, so debug builds add no data.
				analytics.setDryRun(true);
			}
			mTracker = analytics.newTracker("UA-XXXXXXXX-X");
			// sampling to 50 %
			mTracker.setSampleRate(50);

			mTracker.enableAutoActivityTracking(true);
			mTracker.enableAdvertisingIdCollection(true);

		} catch (Exception e) {
			Log.i(this, "Could not initialize analytics:", e);
		}
	}

	/**
	 * The enum constant names become the category and action strings, so renaming a constant
	 * changes the reported value.
	 */
	public void event(Category cat, Action action, String argument) {
		try {
			mTracker.send((new HitBuilders.EventBuilder()).setCategory(cat.name()).setAction(action.name())
					.setLabel(argument).build());
		} catch (Exception e) {
			Log.i(this, "Could not report event data:", e);
		}
	}

	/**
	 * Sends a transaction hit and then one item hit, linked by the order id, with the product id
	 * as both item name and SKU and a fixed quantity of one.
	 */
	public void purchase(PurchaseOrder purchaseOrder) {
		try {
			Map<String, String> txParams = (new HitBuilders.TransactionBuilder()).setTransactionId(
					purchaseOrder.getOrderId()).setAffiliation("Google Play").build();
			mTracker.send(txParams);
			Map<String, String> itemParams = (new HitBuilders.ItemBuilder())
					.setTransactionId(purchaseOrder.getOrderId()).setName(purchaseOrder.getProductId())
					.setSku(purchaseOrder.getProductId()).setQuantity(1L).build();

			mTracker.send(itemParams);
		} catch (Exception e) {
			Log.i(this, "Could not report purchase data:", e);
		}
	}
}

package ch.corridor5.opm.billing;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ch.corridor5.opm.shop.InAppShopActivity;

import com.google.android.gms.ads.AdView;

/**
 * Shows an ad banner at the bottom of the root layout unless the ad-free or the pro version is
 * active. The banner is destroyed with the other views when the activity unbinds its views.
 */
public class AdsManager {

	public AdsManager(Activity activity, ViewGroup rootLayout) {
		if (LicenseManager.getInstance().isProductPurchased(InAppShopActivity.PRODUCT_ID_ADFREE)
				|| LicenseManager.getInstance().isProVersionActive()) {
			return;
		}

		AdView adView = new AdView(activity);

		// The root is a DrawerLayout, which sizes each content child to the full screen, so the
		// banner sits at the bottom of a full-size frame that passes all other touches through.
		FrameLayout adFrame = new FrameLayout(activity);
		adFrame.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		rootLayout.addView(adFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}

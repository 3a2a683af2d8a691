/*
 * A preference whose summary shows when the Geoportail subscription from LicenseManager expires,
 * in the device's medium date format, or the no-subscription text if there is none.
 */
package ch.corridor5.opm.subactivities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import ch.corridor5.opm.R;
import ch.corridor5.opm.billing.LicenseManager;

import java.text.DateFormat;
import java.util.Date;

public class IGNSubscriptionPreference extends Preference {
	public IGNSubscriptionPreference(Context context) {
		this(context, null);
	}

	public IGNSubscriptionPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public IGNSubscriptionPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		String value = context.getString(R.string.france_nosubscription);
		long subscriptionExpiration = LicenseManager.getInstance().getGeoportailSubscriptionExp();
		// An expiry of 0 means no subscription, and any other value is read as epoch milliseconds.
		// The summary is set once here and is never refreshed.
		if(subscriptionExpiration != 0) {
			DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
			value = formatter.format(new Date(subscriptionExpiration));
		}

		setSummary(value);
	}
}

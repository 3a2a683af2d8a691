package ch.corridor5.opm.subactivities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import ch.corridor5.opm.utilities.HelperFunctions;

/**
 * Preference for device key value.
 * 
 */
public class DeviceKeyPreference extends Preference {
	/**
	 * @param context Pointer to context
	 * @param attrs Attributes from the preference layout
	 * @param defStyle Default style passed on to the super class
	 */
	public DeviceKeyPreference(Context context, AttributeSet attrs, int defStyle) {
		// The summary is set once at construction and is not refreshed later.
		super(context, attrs, defStyle);
		
		// Determine device key
		String deviceKey = "n/a";
		try {
			// Any exception here leaves "n/a" as the shown summary.
			deviceKey = HelperFunctions.getDeviceId();
		}
		catch(Exception ncex) {
			// Keep default string in that case
		}
		
		setSummary(deviceKey);
	}

	public DeviceKeyPreference(Context context, AttributeSet attrs) {
		// dialogPreferenceStyle is used as the default style.
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public DeviceKeyPreference(Context context) {
		this(context, null);
	}

	
}

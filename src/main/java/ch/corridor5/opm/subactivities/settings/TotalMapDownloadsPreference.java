/*
 * Shows the stored total of downloaded map bytes as a preference summary, converted to whole
 * megabytes.
 */
package ch.corridor5.opm.subactivities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import ch.corridor5.opm.R;
import ch.corridor5.opm.utilities.Settings;

public class TotalMapDownloadsPreference extends Preference {

	public TotalMapDownloadsPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Set only here, so the summary shows the total as it was when the preference was created.
		setSummary(formatCacheSize(Settings.totalMapDownloads));
		
	}

	public TotalMapDownloadsPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public TotalMapDownloadsPreference(Context context) {
		this(context, null);
	}

	public String formatCacheSize(float bytes) {
		String m = getContext().getString(R.string.megabyteshort);
		// Divides twice by 1024, rounds to no decimals, zero-pads to four digits with grouping;
		// e.g. 5242880 bytes gives "0005" plus the short megabyte label.
		return String.format("%,04.0f %s", bytes / 1024 / 1024, m);
	}
	
}

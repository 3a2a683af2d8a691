/*
 * A preference whose summary is the tilecredits_desc text formatted with the Swisstopo tile
 * credits value from LicenseManager.
 */
package ch.corridor5.opm.subactivities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import ch.corridor5.opm.R;
import ch.corridor5.opm.billing.LicenseManager;

public class TileCreditsPreference extends Preference {
	public TileCreditsPreference(Context context) {
		this(context, null);
	}

	public TileCreditsPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public TileCreditsPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Computed once at construction, so the summary does not change while the screen stays
		// open.
		String value = String.format(context.getString(R.string.tilecredits_desc), LicenseManager.getInstance().getSwisstopoTileCredits());
		setSummary(value);
	}
}

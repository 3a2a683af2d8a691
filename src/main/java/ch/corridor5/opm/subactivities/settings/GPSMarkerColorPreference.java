/*
 * Opens a color picker when this settings entry is tapped, starting from the current GPS position
 * indicator color; the picker calls colorChanged with the pick, which writes it to the shared
 * Settings field and persists it as an int.
 */
package ch.corridor5.opm.subactivities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.ColorPickerDialog;

/**
 * Preference for selecting the color of the GPS position indicator.
 * 
 */
public class GPSMarkerColorPreference extends Preference implements
		ColorPickerDialog.OnColorChangedListener {
	public static final int VIEWUPDATE_SHOW = 1;
	public static final int VIEWUPDATE_HIDE = 2;
	
	/**************************************************************************
	 * Implementing constructor 
	 **************************************************************************/
	public GPSMarkerColorPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public GPSMarkerColorPreference(Context context, AttributeSet attrs) {
		// Uses the dialog preference style attribute as the default style, although this class is
		// a plain Preference.
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public GPSMarkerColorPreference(Context context) {
		this(context, null);
	}

	/**************************************************************************
	 * Perform the real work 
	 **************************************************************************/
	@Override
	public void onClick() {
        // Passing this as the listener routes the chosen color back into colorChanged.
        ColorPickerDialog cpDlg = new ColorPickerDialog(getContext(), 
        		this, Settings.colorGPSPositionIndicator);
        cpDlg.show();
	}
	
	@Override
	public void colorChanged(int color) {
		// Updating the static field as well as persisting lets code reading Settings see the new
		// color directly.
		Settings.colorGPSPositionIndicator = color;
		persistInt(color);
	}

}

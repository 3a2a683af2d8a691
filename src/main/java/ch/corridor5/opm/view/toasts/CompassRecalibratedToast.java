/*
 * Shows a long toast with the compass-recalibrated text, but only while compass alerts are
 * switched on in Settings.
 */
package ch.corridor5.opm.view.toasts;

import android.os.Handler;
import android.widget.Toast;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.utilities.Settings;

/** 
 * Handles viewing of a toast when compass has been recalibrated
 */
public class CompassRecalibratedToast {
	/**
	 * A no-argument Handler is bound to the looper of the thread that constructs this object, so
	 * the toast always runs there, whichever thread calls show().
	 */
	private Handler handler=new Handler();

	public CompassRecalibratedToast() {
	}
	
    private Runnable showGUI=new Runnable() {
    	public void run() {
    		Toast.makeText(OutdoorAtlasApp.getContext(), 
    				OutdoorAtlasApp.getContext().getText(R.string.compassrecalibrated_toast), 
    				Toast.LENGTH_LONG).show();
    	}
    };
	
	/**
	 * Show toast
	 */
	public void show() {
	    	if (Settings.isShowCompassAlerts) handler.post(showGUI);
	}
}

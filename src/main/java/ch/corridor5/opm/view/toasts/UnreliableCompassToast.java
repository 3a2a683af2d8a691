package ch.corridor5.opm.view.toasts;

import android.os.Handler;
import android.widget.Toast;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.utilities.Settings;

/** 
 * Handles viewing of a toast when compass cannot be trusted and needs to be calibrated.
 */
public class UnreliableCompassToast {
	/**
	 * The Handler is bound to the looper of the constructing thread, which must have one.
	 */
	private Handler handler=new Handler();

	public UnreliableCompassToast() {
	}
	
    private Runnable showGUI=new Runnable() {
    	public void run() {
    		Toast.makeText(OutdoorAtlasApp.getContext(), 
    				OutdoorAtlasApp.getContext().getText(R.string.compasscalibrate_alert), 
    				Toast.LENGTH_LONG).show();
    	}
    };
	
	/**
	 * Show toast
	 */
	public void show() {
    	// Nothing is posted while compass alerts are switched off in the settings.
    	if (Settings.isShowCompassAlerts) handler.post(showGUI);
	}
}

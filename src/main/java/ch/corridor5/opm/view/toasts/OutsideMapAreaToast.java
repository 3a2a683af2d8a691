package ch.corridor5.opm.view.toasts;

import android.os.Handler;
import android.widget.Toast;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;

/** 
 * Handles viewing of a toast when outside current map area.
 * This can happen when switching between networks and maps 
 */
public class OutsideMapAreaToast {
	/**
	 * The Handler is bound to the looper of the constructing thread. show() can be called from any
	 * thread, but the toast appears there.
	 */
	private Handler handler=new Handler();

	public OutsideMapAreaToast() {
	}
	
    private Runnable showGUI=new Runnable() {
    	public void run() {
    		Toast.makeText(OutdoorAtlasApp.getContext(), 
    				OutdoorAtlasApp.getContext().getText(R.string.outsidemaparea), 
    				Toast.LENGTH_LONG).show();
    	}
    };
	
	/**
	 * Show toast
	 */
	public void show() {
		// Unlike the other toasts, this one has no settings switch and no rate limit.
		handler.post(showGUI);
	}
}

/*
 * Shows a long toast with a caller-supplied message, posted through a Handler, and throttles it so
 * that at most one toast from this class appears per minute.
 */
package ch.corridor5.opm.view.toasts;

import android.os.Handler;
import android.widget.Toast;

import ch.corridor5.opm.OutdoorAtlasApp;

/** 
 * Handles viewing of a toast when downloading of map fail
 */
public class MapDownloadFailedToast {
	public static final long MIN_INTERVAL = 60*1000;
	/**
	 * Static, so the one-minute throttle is shared by every instance, not kept per message. It
	 * starts at 0, so the first call always passes.
	 */
	private static long lastVisible=0;
	private String message="";
	private Handler handler = new Handler();

	public MapDownloadFailedToast(String msg) {
		this.message = msg;
	}

	private Runnable showGUI = new Runnable() {
        @Override
		public void run() {
			Toast.makeText(OutdoorAtlasApp.getContext(), message,
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Show toast
	 */
	public void show() {
		// Example: a toast at t = 0 ms blocks calls until t = 60 000 ms. A call at 30 000 ms is
		// dropped and one at 61 000 ms is shown. Calls that are dropped are not queued.
		if (System.currentTimeMillis()-lastVisible>MIN_INTERVAL) {
		    lastVisible=System.currentTimeMillis();
		    handler.post(showGUI);
		}
	}

}

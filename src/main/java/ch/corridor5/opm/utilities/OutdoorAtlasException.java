/*
 * Checked exception for the app that can also show itself to the user as a long toast.
 */
package ch.corridor5.opm.utilities;

import android.content.Context;
import android.widget.Toast;

import ch.corridor5.opm.OutdoorAtlasApp;

public class OutdoorAtlasException extends Exception {
	private static final long serialVersionUID = -4574807838110049276L;

	public OutdoorAtlasException() {
		super();
	}

	public OutdoorAtlasException(String message) {
		super(message);
	}

	public OutdoorAtlasException(Throwable cause) {
		super(cause);
	}

	public OutdoorAtlasException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Does nothing when no main activity is registered. Otherwise the toast is posted to the UI
	 * thread, and its text is the given message, a colon, then this exception's message: "Load
	 * failed" with cause text "timeout" shows "Load failed:timeout". A null in either part appears
	 * as "null".
	 */
	public void showToast(final Context context, final String message) {
		if (OutdoorAtlasApp.getMainActivity() != null) {
			OutdoorAtlasApp.getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					Toast toast = Toast.makeText(context, new StringBuilder(String.valueOf(message)).append(":").append(OutdoorAtlasException.this.getMessage()).toString(),
							Toast.LENGTH_LONG);
					toast.show();
				}
			});
		}
	}
}

/*
 * A preference that opens a URL with an ACTION_VIEW intent when clicked. The URL comes from the
 * first attribute of the OpenURLPreference styleable in XML, or from setUrl.
 */
package ch.corridor5.opm.subactivities.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import ch.corridor5.opm.R;
import ch.corridor5.opm.utilities.Log;

public class OpenURLPreference extends Preference {
	private TypedArray typedArray = null;
	private String url = null;

	public OpenURLPreference(Context context) {
		this(context, null);
	}

	public OpenURLPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public OpenURLPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		try {
			typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.OpenURLPreference);
			url = typedArray.getString(0);
		} catch(Exception e) {
			// On failure the URL stays null unless setUrl sets it later.
			Log.i(this, "Initializiation failed:", e);
		} finally {
			// The array is recycled in finally so the styled attributes are released on both
			// paths.
			if (typedArray != null) {
				typedArray.recycle();
			}
		}
	}

	public void setUrl(String aUrl) {
		url = aUrl;
	}

	@Override
	public void onClick() {
		try {
			// Any exception, for example when no activity can handle the intent, is swallowed and
			// the click does nothing.
			Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
	        getContext().startActivity(viewIntent);
		} catch(Exception e) {
			/* Ignore exceptions */
		}
	}
}

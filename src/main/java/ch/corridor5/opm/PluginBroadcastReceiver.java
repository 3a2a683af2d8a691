/*
 * Opens the PluginActivity of a newly broadcast package whose name starts with the plugin prefix,
 * provided the main activity exists.
 */
package ch.corridor5.opm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ch.corridor5.opm.utilities.Log;

/**
 * Broadcast receiver to be registered for plugin updates to enable the user to
 * open plugin more easily.
 */
public class PluginBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;

		Uri pkgUri = intent.getData();
		if (pkgUri == null)
			return;

		try {
			// For a package URI, the scheme-specific part is the package name, which serves both
			// as the filter and as the target package.
			if (pkgUri.getSchemeSpecificPart().startsWith("ch.corridor5.opm.plugins")
					&& OutdoorAtlasApp.getMainActivity() != null) {
				Intent newIntent = new Intent();
				// NEW_TASK is required because a receiver's context is not an activity.
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				newIntent.setClassName(pkgUri.getSchemeSpecificPart(), "ch.corridor5.opm.plugins.PluginActivity");
				newIntent.setAction(Intent.ACTION_MAIN);
				context.startActivity(newIntent);
			}
		} catch (Exception e) {
			Log.w(this, "Could not initiate plugin start:", e);
		}
	}

}

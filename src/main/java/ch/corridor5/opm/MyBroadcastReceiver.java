/*
 * Turns a received broadcast into a toggle of the GPS lock, but only while the main activity
 * exists and the app's process is in the foreground.
 */
package ch.corridor5.opm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.corridor5.opm.menu.LockGPSMenuAction;

import java.util.List;

public class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Otherwise the broadcast is left untouched for other receivers.
		if (OutdoorAtlasApp.getMainActivity() != null && isAppOnForeground(OutdoorAtlasApp.getContext())) {
			// Do not pass the button press to other receivers
			abortBroadcast();
			LockGPSMenuAction.toggleGPSLock();
		}
	}

	/**
	 * Scans the running processes for one whose name equals the package name and whose importance
	 * is foreground; a null process list or no match gives false.
	 */
	private boolean isAppOnForeground(Context context) {
		boolean isForeground = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return isForeground;
		}
		final String packageName = context.getPackageName();
		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& appProcess.processName.equals(packageName)) {
				isForeground = true;
				break;
			}
		}
		return isForeground;
	}
}

/*
 * Alerts the user with a notification when a goto target is reached. It adds an optional tone and
 * vibration from Settings and the default lights, and plays on the alarm stream after raising that
 * stream to its maximum volume. previousAlarmVolume holds the volume from before the first raise,
 * with -1 meaning nothing is saved. dismissNotification cancels the notification and restores that
 * volume once.
 */
package ch.corridor5.opm.view.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.utilities.Settings;

public class NotifyWaypointApproximation {
	
	private static final int NOTIFY_WAYPOINTAPPROX_ID = NotifyWaypointApproximation.class.getName().hashCode();
	private static Notification notification = null;
	/**
	 * -1 means no volume is saved; 0 or more is the alarm volume to restore.
	 */
	private static int previousAlarmVolume = -1;
	
	public static void createNotification(Service context) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence contentTitle = context.getString(R.string.app_name);
		CharSequence tickerText = context.getString(R.string.goto_reached_title);
		CharSequence contentText = context.getString(R.string.goto_reached_desc);
		
		notification = new Notification(R.drawable.waypointalert, tickerText, System.currentTimeMillis());
		Intent notificationIntent = new Intent(context, SwissOnAndroid.class);
		// Flags 0; tapping opens SwissOnAndroid.
		PendingIntent contentIntent = PendingIntent.getActivity (context, 0, notificationIntent, 0);
		if(Settings.useToneForAlerting) {
			notification.sound = Settings.alertTone;
		}
	    if(Settings.isVibrateOn) {
	    	notification.defaults |= Notification.DEFAULT_VIBRATE;
	    	// The pattern in milliseconds: wait 0, vibrate 50, pause 150, vibrate 250. It is set
	    	// only when isVibrateOn is true.
	    	notification.vibrate = new long[]{0,50,150,250};
	    }
	    
	    notification.defaults |= Notification.DEFAULT_LIGHTS;
				
		// maximize the volume!
		notification.audioStreamType = AudioManager.STREAM_ALARM;
		AudioManager theAudioManager = (AudioManager) context.getSystemService(Service.AUDIO_SERVICE);
		// Saved only on the first alert; a second alert before dismissal would otherwise save the
		// already raised maximum as the original.
		if(previousAlarmVolume < 0) {
			previousAlarmVolume = theAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		}
		// Raises the alarm stream to its maximum volume. Flags 0 shows no volume UI, and the
		// previous volume is restored in dismissNotification.
		theAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, theAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		nm.notify(NOTIFY_WAYPOINTAPPROX_ID, notification);
	}
	
	public static void dismissNotification(Context context) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFY_WAYPOINTAPPROX_ID);
		notification = null;
		// Restores only when a volume was saved, then resets to -1 so the next alert saves again.
		if(previousAlarmVolume >= 0) {
			AudioManager theAudioManager = (AudioManager) context.getSystemService(Service.AUDIO_SERVICE);
			theAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, previousAlarmVolume, 0);
			previousAlarmVolume = -1;
		}
	}
}

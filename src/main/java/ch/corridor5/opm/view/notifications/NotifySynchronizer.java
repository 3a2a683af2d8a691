/*
 * Shows a notification while a synchronisation runs and replaces it with a completion notification
 * afterwards. createNotification builds an ongoing notification whose tap launches SwissOnAndroid,
 * stores it in the static field and returns it without posting it. dismissNotification acts only
 * while that field is set: it leaves the foreground state, builds a clearable notification and
 * posts it under its own ID, then clears the field. On versions before Honeycomb both methods use
 * the deprecated constructor with setLatestEventInfo; later versions go through
 * NotificationCompat.Builder.
 */
package ch.corridor5.opm.view.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;

public class NotifySynchronizer {
	
	private static final int NOTIFY_SYNCRUNNING_ID = NotifySynchronizer.class.getName().hashCode();
	/**
	 * One above the class-name hash, so the completion notification gets its own slot apart from
	 * the hash-based ID.
	 */
	private static final int NOTIFY_SYNCCOMPLETED_ID = NotifySynchronizer.class.getName().hashCode()+1;
	
	private static Notification notification = null;
	
	@SuppressWarnings("deprecation")
	public static Notification createNotification(Service context, String title, String message) {
		// The content title is always the app name; the title argument only becomes the ticker
		// text.
		CharSequence contentTitle = context.getString(R.string.app_name);
		CharSequence contentText = message;
		
		// start SwissOnAndroid when notification is touched
		Intent notificationIntent = new Intent(context, SwissOnAndroid.class);
		// Main action plus launcher category give the same form of intent the launcher uses to
		// start the activity.
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// FLAG_UPDATE_CURRENT lets a matching existing PendingIntent be reused with its data
		// replaced.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			notification = new Notification(R.drawable.sync, title, System.currentTimeMillis());
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			notification = builder
									   .setContentIntent(contentIntent)
					                   .setSmallIcon(R.drawable.sync)
					                   .setTicker(title)
					                   .setWhen(System.currentTimeMillis())
					                   .setOngoing(true)
					                   .setContentTitle(contentTitle)
					                   .setContentText(contentText)
					                   .build();
		}
		
		return notification;
	}
	
	@SuppressWarnings("deprecation")
	public static void dismissNotification(Service context, String caption, String text, String title) {
		if (notification != null) {
			// Leaves the foreground state first and removes its notification, so only the
			// completion notification posted below remains.
			context.stopForeground(true);
			CharSequence contentTitle = context.getString(R.string.app_name);
			CharSequence contentText = text;
	
			Intent notificationIntent = new Intent(context, SwissOnAndroid.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// In this branch the title argument is ignored and caption becomes the ticker.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				notification = new Notification(R.drawable.sync, caption, System.currentTimeMillis());
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			} else {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				// A null title means no subtext line; otherwise it is shown as subtext below the
				// content.
				if (title == null) {
					notification = builder
							                   .setContentIntent(contentIntent)
							                   .setSmallIcon(R.drawable.sync)
							                   .setTicker(caption)
							                   .setWhen(System.currentTimeMillis())
							                   .setOngoing(false)
							                   .setContentTitle(contentTitle)
							                   .setContentText(contentText)
							                   .build();
				} else {
					notification = builder
			                   .setContentIntent(contentIntent)
			                   .setSmallIcon(R.drawable.sync)
			                   .setTicker(caption)
			                   .setWhen(System.currentTimeMillis())
			                   .setOngoing(false)
			                   .setContentTitle(contentTitle)
			                   .setSubText(title)
			                   .setContentText(contentText)
			                   .build();
				}
			}
	    
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(NOTIFY_SYNCCOMPLETED_ID, notification);
			// Cleared so a later dismissNotification without a new createNotification does
			// nothing.
			NotifySynchronizer.notification = null;
		}
	}
}

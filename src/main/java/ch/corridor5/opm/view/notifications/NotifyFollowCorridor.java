/*
 * Manages the ongoing notification for follow-corridor mode. Three static strings hold the title,
 * distance and distance to go. Their setters format or store a value and call update, which
 * redraws the custom layout only while a notification exists. createNotification builds the
 * notification once (ongoing, not clearable, with lights, opening the launcher activity) and posts
 * it. dismissNotification posts a final stop message, cancels it, leaves foreground mode and
 * clears the cached instance. The text fields are not reset on dismiss, so a later session starts
 * with the last values until a setter runs.
 */
package ch.corridor5.opm.view.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.utilities.HelperFunctions;

/**
 * Notification for follow-me mode at the Notification Bar
 */
public class NotifyFollowCorridor {

	public static final int NOTIFY_FOLLOWMODE_ID = NotifyFollowCorridor.class.getName().hashCode();

	/**
	 * "?" is shown only until the first setter call; these fields outlive dismissal.
	 */
	private static String distanceToGo = "?";
	private static String title = "?";
	private static String distance = "?";
	private static Notification notification = null;
	
	/**
	 * Lazily builds and caches the notification; later calls return the stored instance unchanged.
	 */
	private static Notification getNotification (Service context){
		if (notification == null) {
			Notification notification = new Notification();
			notification.tickerText = context.getString(R.string.followmode_start);
			notification.icon = R.drawable.greenbullet;
			notification.flags=Notification.FLAG_ONGOING_EVENT;
			
			// create the view
			RemoteViews contentView = new RemoteViews(context.getPackageName(),
					R.layout.followserviceview);
			notification.contentView = contentView;

			// Start main activity
			Intent intent = new Intent(context, SwissOnAndroid.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			notification.contentIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			notification.ledARGB = 0xFF00FF00;
			// The LED blinks 300 ms on and 1000 ms off, and it only takes effect because
			// FLAG_SHOW_LIGHTS is set below.
			notification.ledOnMS = 300;
			notification.ledOffMS = 1000;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			
			NotifyFollowCorridor.notification = notification;
		}
		return notification; 
	}

		
	

	/**
	 * Posts the notification under the class's fixed id. The custom layout has no texts until the
	 * next update call, because getNotification sets none.
	 */
	public static Notification createNotification(Service context) {
		Notification notification = getNotification(context);
		
		//show the notification
		NotificationManager ns = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		ns.notify(NOTIFY_FOLLOWMODE_ID, notification);

		return notification;
	}

	

	/**
	 * Dismiss notification
	 */
	public static void dismissNotification(Service context) {
		// Nothing happens if no notification is cached, so a repeated dismiss is a no-op.
		if(NotifyFollowCorridor.notification!=null) {
			Notification notification = getNotification(context);
			CharSequence contentTitle = context.getString(R.string.app_name);
			CharSequence contentText = context.getString(R.string.followmode_stop);
			Intent notifyIntent = new Intent(context, SwissOnAndroid.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);

			// getNotification set both bits, so subtracting them clears them here; the
			// notification is then posted as only-alert-once with the stop text before being
			// cancelled.
			notification.flags-=Notification.FLAG_ONGOING_EVENT;
			notification.flags-=Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			
			notification.tickerText = contentText;
			notification.setLatestEventInfo(context, contentTitle, "", contentIntent);
			
			NotificationManager ns = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			ns.notify(NOTIFY_FOLLOWMODE_ID, notification);
			ns.cancel(NOTIFY_FOLLOWMODE_ID);

			context.stopForeground(true);			
			// From here on update calls do nothing until createNotification runs again.
			NotifyFollowCorridor.notification = null;
		}
	}


	/**
	 * Set title of notification
	 * 
	 * @param titleText
	 */
	public static void setTitleText(Service context, String titleText) {
		NotifyFollowCorridor.title = titleText;
		update(context);
	}


	/**
	 * Set distance
	 * 
	 * @param distance
	 */
	public static void setDistance(Service context, double distance) {
		// The sign is dropped, so negative input displays as a positive distance. When the
		// large-unit value of distance/1000 is below 1, the small unit is used on the raw value
		// instead. "%,1.1f" gives grouping and one decimal in the default locale, for example
		// 1234.56 becomes "1,234.6".
		distance=Math.abs(distance);
		StringBuilder b = new StringBuilder();
		if (HelperFunctions.getDistance(distance/1000)<1.0d) {
			b.append(String.format("%,1.1f %s", HelperFunctions.getDistanceSmall(distance),
					HelperFunctions.getDistanceSmallUnit()));
		} else {
			b.append(String.format("%,1.1f %s", HelperFunctions.getDistance(distance/1000),
					HelperFunctions.getDistanceUnit()));
		}
		NotifyFollowCorridor.distance = b.toString();
		update(context);
	}


	/**
	 * Set distance to go
	 * 
	 * @param distance
	 */
	public static void setDistanceToGo(Service context, double distance) {
		// Same formatting as setDistance, but the result is stored in the distance-to-go text.
		distance=Math.abs(distance);
		StringBuilder b = new StringBuilder();
		if (HelperFunctions.getDistance(distance/1000)<1.0d) {
			b.append(String.format("%,1.1f %s", HelperFunctions.getDistanceSmall(distance),
					HelperFunctions.getDistanceSmallUnit()));
		} else {
			b.append(String.format("%,1.1f %s", HelperFunctions.getDistance(distance/1000),
					HelperFunctions.getDistanceUnit()));
		}
		NotifyFollowCorridor.distanceToGo = b.toString();
		update(context);
	}


	 /**
	  * Rebuilds the view from scratch with all three stored texts on each call, so one setter call
	  * also redraws the other two values.
	  */
	 public static void update(Service context) {
		if (notification!=null) {
			Notification notification = getNotification(context);

			// created new view
			RemoteViews contentView = new RemoteViews(context.getPackageName(),
					R.layout.followserviceview);
			notification.contentView = contentView;

			notification.contentView.setTextViewText(R.id.togodata, distanceToGo);
			notification.contentView.setTextViewText(R.id.tracklog_title, title);
			notification.contentView.setTextViewText(R.id.distancedata, distance);

			NotificationManager ns = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			ns.notify(NOTIFY_FOLLOWMODE_ID, notification);
		}
	}

}

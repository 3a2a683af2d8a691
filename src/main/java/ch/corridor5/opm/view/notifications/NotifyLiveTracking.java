package ch.corridor5.opm.view.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.intents.bundles.ActionBundle;
import ch.corridor5.opm.intents.bundles.StopLiveTrackingActionBundle;
import ch.corridor5.opm.tracker.LiveTrackingService;

import java.text.DateFormat;
import java.util.Date;

/**
 * 
 * This class is used to handle the notification area icon for the 
 * background service.
 * 
 * Use the NotificationManager (obtained from Context) to use 
 * the notification service.
 *
 */
public class NotifyLiveTracking{

	// Lets build a unique id for our notification
	public static final int NOTIFY_LIVETRACKING_ID = NotifyLiveTracking.class.getName().hashCode();

	/**
	 * These are empty until set and are kept across dismiss.
	 */
	private static String title = "";
	private static String comment = "";	

	private static Notification notification = null;
	// the stop button's intent, set again on each new view in update
	private static PendingIntent mPendingStopIntent = null;

	private static Notification getNotification(Service context){

		if(notification == null){

			Notification newNotification = new Notification();
			newNotification.tickerText = context.getString(R.string.livetracking_start);
			newNotification.icon = R.drawable.yellowbullet;

			newNotification.flags = Notification.FLAG_ONGOING_EVENT;

			//create a remote view...
			RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.livetrackingserviceview);
			newNotification.contentView = contentView;

			Intent intent = new Intent(context, SwissOnAndroid.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
			newNotification.contentIntent = contentIntent;

			// stop action
			ActionBundle stopActionBundle = new ActionBundle();
			stopActionBundle.addActionToBundle(new StopLiveTrackingActionBundle());

			// create intent from ActionBundle
			Intent stopIntent = stopActionBundle.createIntent(context, LiveTrackingService.class);

			// Besides the action bundle, the stop intent carries "intentaction" = "stop" for
			// LiveTrackingService.
			stopIntent.putExtra("intentaction", "stop");

			// The request code R.id.actionstop keeps this PendingIntent apart from others for
			// LiveTrackingService, since intent matching ignores extras.
			mPendingStopIntent = PendingIntent.getService(
					context, 
					R.id.actionstop,
					stopIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);

			contentView.setOnClickPendingIntent(R.id.actionstop, mPendingStopIntent);

			// turn on the notification LED
			newNotification.ledARGB = Color.WHITE;
			newNotification.ledOnMS = 300;
			newNotification.ledOffMS = 1000;
			newNotification.flags |= Notification.FLAG_ONGOING_EVENT; 

			newNotification.flags |= Notification.FLAG_NO_CLEAR; 

			newNotification.flags |= Notification.FLAG_SHOW_LIGHTS; 

			notification = newNotification;

		}

		return notification;
	}

	/**
	 * Create a Notification and present it to the user.
	 */
	public static Notification createNotification(LiveTrackingService context){

		// Only builds or returns the cached instance and posts nothing. The first setter call
		// after this posts it through update.
		Notification notification = getNotification(context);
		
		return notification;
	}

	/**
	 * Destroy the Notification for the user.
	 * @param context
	 */
	public static void dismissNotification(LiveTrackingService context){

		if(notification != null){
			Notification notificationObj = getNotification(context);

			CharSequence contentTitle = context.getString(R.string.app_name);
			CharSequence tickerText = context.getString(R.string.livetracking_stop);

			CharSequence contentText = context.getString(R.string.stop_recording_desc);

			Intent notificationIntent = new Intent(context, SwissOnAndroid.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			// Subtracting clears these bits only because getNotification always sets both and the
			// object is discarded right after. So this runs once per instance.
			notificationObj.flags -= Notification.FLAG_ONGOING_EVENT;
			notificationObj.flags -= Notification.FLAG_NO_CLEAR;
			notificationObj.flags |= Notification.FLAG_ONLY_ALERT_ONCE; 
			notificationObj.tickerText = tickerText;
			notificationObj.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(NOTIFY_LIVETRACKING_ID, notificationObj);

			// The notification is shown once with the stop ticker and text, then cancelled under
			// the same id.
			nm.cancel(NOTIFY_LIVETRACKING_ID);

			context.stopForeground(true);

			// This is reset so setters stop posting and the next call builds a new notification.
			notification = null;
		}
	}

	/**
	 * This method is used to set the text of the title value field
	 * 
	 * @param context
	 * @param title
	 */
	public static void setTitleText(LiveTrackingService context, String title){
		NotifyLiveTracking.title = title;

		update(context);
	}

	/**
	 * This method is used to set the text of the comment value field
	 * 
	 * @param context
	 * @param sentUpdates
	 * @param lastSent
	 */
	public static void setComment(LiveTrackingService context, long sentUpdates, long lastSent){	

		// This follows the device's 12- or 24-hour setting.
		DateFormat df = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());

		String dfLastSent = "";

		// A lastSent of -1 marks a failed send and shows the error text, ignoring sentUpdates. Any
		// other value up to 0 shows the count without a time.
		if(lastSent == -1){
			NotifyLiveTracking.comment = context.getString(R.string.livetracking_error);
		} else {

			if(lastSent>0){
				// For example, 5 updates with a positive lastSent give the format arguments 5 and
				// ", " plus the local time of lastSent.
				dfLastSent = ", "+df.format(new Date(lastSent));
			}

			NotifyLiveTracking.comment = String.format(context.getString(R.string.livetracking_info),sentUpdates,dfLastSent);
		}
		
		update(context);
	}

	/**
	 * Updates the view.
	 * @param context
	 */
	private static void update(LiveTrackingService context){

		
		// This is a no-op until createNotification has run. Texts set before that appear on the
		// next update after it.
		if(notification != null){
		
		
		Notification notificationObj  = getNotification(context);
		
		RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.livetrackingserviceview);
		notificationObj.contentView = contentView;
		contentView.setOnClickPendingIntent(R.id.actionstop, mPendingStopIntent);

		notificationObj.contentView.setTextViewText(R.id.livetracking_title, title);

		notificationObj.contentView.setTextViewText(R.id.livetracking_comment, comment);

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFY_LIVETRACKING_ID, notificationObj);
		}

	}
}

/*
 * Manages the ongoing notification for track recording, with a custom layout that shows a title, a
 * waypoint count, and pause and stop buttons that send actions to the recording service. The
 * Notification, its two button PendingIntents and the display strings are static and so shared
 * process-wide. createNotification builds it lazily and returns it without posting. The setters
 * store text and call update, which redraws and posts only while the cached notification exists.
 * dismissNotification posts a stop message, cancels the entry, ends the service's foreground state
 * and clears the cache.
 */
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
import ch.corridor5.opm.intents.bundles.StopTrackingActionBundle;
import ch.corridor5.opm.intents.bundles.TogglePauseTrackingActionBundle;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.TrackLogService;

/**
 * 
 * This class is used to handle the notification area icon for the 
 * background service.
 * 
 * Use the NotificationManager (obtained from Context) to use 
 * the notification service.
 *
 */
public class NotifyRecordingTrack{

	// Lets build a unique id for our notification
	public static final int NOTIFY_RECORDING_ID = NotifyRecordingTrack.class.getName().hashCode();

	/**
	 * Both strings start empty and are not reset on dismissal, so a new notification shows the
	 * previous text at its first update.
	 */
	private static String title = "";
	private static String waypoints = "";	

	private static Notification notification = null;
	// the buttons' intents, set again on each new view in update
	private static PendingIntent mPendingPauseIntent = null;
	private static PendingIntent mPendingStopIntent = null;
	
	/**
	 * Returns the cached notification, building it only when the cache is null.
	 */
	private static Notification getNotification(Service context){
		
		if(notification == null){

		Notification newNotification = new Notification();
		newNotification.tickerText = context.getString(R.string.start_recording_title);
		newNotification.icon = R.drawable.redbullet;

		newNotification.flags = Notification.FLAG_ONGOING_EVENT;

		RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.tracklogserviceview);
		newNotification.contentView = contentView;

		Intent intent = new Intent(context, SwissOnAndroid.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		newNotification.contentIntent = contentIntent;

		// pause action
		ActionBundle pauseActionBundle = new ActionBundle();
		pauseActionBundle.addActionToBundle(new TogglePauseTrackingActionBundle());

		// create intent from ActionBundle
		Intent pauseIntent = pauseActionBundle.createIntent(context, TrackLogService.class);

		// Request codes taken from the two button ids keep the pause and stop PendingIntents to
		// the same service apart, since extras alone do not distinguish PendingIntents;
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
		mPendingPauseIntent = PendingIntent.getService(
				context, 
				R.id.actionpause,
				pauseIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT);

		contentView.setOnClickPendingIntent(R.id.actionpause, mPendingPauseIntent);


		// stop action
		ActionBundle stopActionBundle = new ActionBundle();
		stopActionBundle.addActionToBundle(new StopTrackingActionBundle());

		// create intent from ActionBundle
		Intent stopIntent = stopActionBundle.createIntent(context, TrackLogService.class);

		mPendingStopIntent = PendingIntent.getService(
				context, 
				R.id.actionstop,
				stopIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT);

		contentView.setOnClickPendingIntent(R.id.actionstop, mPendingStopIntent);

	
		// turn on the notification LED
		newNotification.ledARGB = Color.RED;
		// With FLAG_SHOW_LIGHTS set below, the red LED blinks 300 ms on and 1000 ms off.
		newNotification.ledOnMS = 300;
		newNotification.ledOffMS = 1000;
		newNotification.flags |= Notification.FLAG_ONGOING_EVENT; 

		// NO_CLEAR together with ONGOING keeps the user from clearing it, leaving
		// dismissNotification to remove it.
		newNotification.flags |= Notification.FLAG_NO_CLEAR; 

		newNotification.flags |= Notification.FLAG_SHOW_LIGHTS; 

		notification = newNotification;

			}

		return notification;
	}

	/**
	 * Create a Notification and present it to the user.
	 */
	public static Notification createNotification(Service context){

		Notification notification = getNotification(context);
		
		// Returned without being posted to the NotificationManager here; update posts it on the
		// next setter call.
		return notification;
	}

	/**
	 * Destroy the Notification for the user.
	 * @param context
	 */
	public static void dismissNotification(Service context){

		if(notification != null){
			Notification notificationObj = getNotification(context);

			CharSequence contentTitle = context.getString(R.string.app_name);
			CharSequence tickerText = context.getString(R.string.stop_recording_title);

			CharSequence contentText = context.getString(R.string.stop_recording_desc);

			Intent notificationIntent = new Intent(context, SwissOnAndroid.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			// Subtraction clears the bits only because getNotification set both, and the cache is
			// nulled below, so this runs once per built notification.
			notificationObj.flags -= Notification.FLAG_ONGOING_EVENT;
			notificationObj.flags -= Notification.FLAG_NO_CLEAR;
			notificationObj.flags |= Notification.FLAG_ONLY_ALERT_ONCE; 
			notificationObj.tickerText = tickerText;
			notificationObj.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(NOTIFY_RECORDING_ID, notificationObj);

			// Posting the stop message and cancelling right after leaves only a brief ticker
			// visible.
			nm.cancel(NOTIFY_RECORDING_ID);

			// Takes the passed service out of the foreground state and removes the notification
			// bound to it, if any.
			context.stopForeground(true);

			// Nulling the cache makes update a no-op until createNotification builds a new one.
			notification = null;
		}
	}

	/**
	 * This method is used to set the text of the title value field
	 * 
	 * @param context
	 * @param title
	 */
	public static void setTitleText(TrackLogService context, String title){
		NotifyRecordingTrack.title = title;

		update(context);
	}

	/**
	 * This method is used to set the text of the comment value field
	 * 
	 * @param context
	 * @param followedTrack
	 */
	public static void setComment(TrackLogService context,DbObject followedTrack){

		try{

			// Counts the points returned by getAllAsTrackLogPoints, e.g. 42 points give "42 "
			// followed by the waypoints text.
			int nmbrs = followedTrack.getAllAsTrackLogPoints().size();

			NotifyRecordingTrack.waypoints = String.format("%d %s",nmbrs,context.getString(R.string.waypoints_txt));
		} catch(DbObjectException ex){

			// A DbObjectException shows "?" in place of the count; other exceptions are not caught
			// here.
			NotifyRecordingTrack.waypoints = String.format("? %s",context.getString(R.string.waypoints_txt));
		}
		

		update(context);
	}
	
	/**
	 * Updates the view.
	 * @param context
	 */
	private static void update(TrackLogService context){

		
		if(notification != null){
		
		
		Notification notificationObj  = getNotification(context);
		
		// A fresh RemoteViews avoids stacking new text actions onto the old view, but it starts
		// with no click handlers, so both button intents are reattached.
		RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.tracklogserviceview);
		notificationObj.contentView = contentView;
		contentView.setOnClickPendingIntent(R.id.actionpause, mPendingPauseIntent);
		contentView.setOnClickPendingIntent(R.id.actionstop, mPendingStopIntent);

		notificationObj.contentView.setTextViewText(R.id.tracklog_title, title);

		notificationObj.contentView.setTextViewText(R.id.comment, waypoints);

		// The pause button shows the play icon while recording is paused and the pause icon
		// otherwise, so it shows what the toggle will do next.
		if(context.isPaused()){
			contentView.setImageViewResource(R.id.actionpause, R.drawable.play);
		} else {
			contentView.setImageViewResource(R.id.actionpause, R.drawable.pause);
		}

		// Posting under the same id redraws the existing entry in place.
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFY_RECORDING_ID, notificationObj);
		}

	}
}

/*
 * Keeps one ongoing status-bar notification for the go-to-waypoint service, with a custom layout
 * that shows a title, distance, bearing, heading and course, plus a stop button. All state is
 * static and so shared process-wide: the display strings, the lazily built Notification and the
 * stop PendingIntent. createNotification builds and posts it. The setters store their formatted
 * text and call update, which redraws only while a notification exists. dismissNotification posts
 * a final stop ticker, cancels the entry and clears the cache.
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
import ch.corridor5.opm.intents.bundles.StopGotoActionBundle;
import ch.corridor5.opm.tracker.GotoWaypointService;
import ch.corridor5.opm.utilities.HelperFunctions;

/**
 * 
 * This class is used to handle the notification area icon for the 
 * background service.
 * 
 * Use the NotificationManager (obtained from Context) to use 
 * the notification service.
 *
 */
public class NotifyGotoWaypoint{

	// Lets build a unique id for our notification
	public static final int NOTIFY_GOTOWPT_ID = NotifyGotoWaypoint.class.getName().hashCode();

	/**
	 * Each display string starts as "?", so a field with no data yet shows a placeholder; the
	 * strings are not reset on dismissal and carry over to the next notification.
	 */
	private static String title = "?";
	private static String distance = "?";
	private static String bearing = "?";
	private static String heading = "?";
	private static String course = "?";
	
	/**
	 * Cached notification; null means none is built, which makes update and dismissNotification do
	 * nothing.
	 */
	private static Notification notification = null;
	// the stop button's intent, set again on each new view in update
	private static PendingIntent mPendingStopIntent = null;
	
	/**
	 * Builds the notification only on the first call after start or dismissal and otherwise
	 * returns the same object, so callers' changes stick to the cached instance.
	 */
	private static Notification getNotification(Service context){

		if(notification == null){

			Notification newNotification = new Notification();
			newNotification.tickerText = context.getString(R.string.gotowpt_start);
			newNotification.icon = R.drawable.bluebullet;

			newNotification.flags = Notification.FLAG_ONGOING_EVENT;
			
			// This first view has no text set; the fields appear only when a setter triggers
			// update, which replaces this view.
			RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.gotowptserviceview);
			newNotification.contentView = contentView;

			Intent intent = new Intent(context, SwissOnAndroid.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
			newNotification.contentIntent = contentIntent;

			// stop action
			ActionBundle stopActionBundle = new ActionBundle();
			stopActionBundle.addActionToBundle(new StopGotoActionBundle());

			// create intent from ActionBundle
			Intent stopIntent = stopActionBundle.createIntent(context, GotoWaypointService.class);

			// Using the button id as request code keeps the stop PendingIntent apart from the
			// content intent with code 0; FLAG_UPDATE_CURRENT refreshes the extras of an existing
			// match.
			mPendingStopIntent = PendingIntent.getService(
					context, 
					R.id.actionstop,
					stopIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);

			contentView.setOnClickPendingIntent(R.id.actionstop, mPendingStopIntent);

			// turn on the notification LED
			newNotification.ledARGB = Color.BLUE;
			// With FLAG_SHOW_LIGHTS set below, the blue LED blinks 300 ms on and 1000 ms off.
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
	public static Notification createNotification(Service context){

		// Posting under the fixed class-name hash id means repeated calls replace the same entry
		// rather than adding new ones.
		Notification notification = getNotification(context);
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFY_GOTOWPT_ID, notification);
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
			CharSequence tickerText = context.getString(R.string.gotowpt_stop);

			Intent notificationIntent = new Intent(context, SwissOnAndroid.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			// Subtraction clears the bits only because getNotification set both, and the cache is
			// nulled below, so this runs once per built notification.
			notificationObj.flags -= Notification.FLAG_ONGOING_EVENT;
			notificationObj.flags -= Notification.FLAG_NO_CLEAR;
			notificationObj.flags |= Notification.FLAG_ONLY_ALERT_ONCE; 
			notificationObj.tickerText = tickerText;
			notificationObj.setLatestEventInfo(context, contentTitle, "", contentIntent);

			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(NOTIFY_GOTOWPT_ID, notificationObj);
			// The stop message is posted and cancelled at once, so it appears only as a brief
			// ticker before the entry goes away.
			nm.cancel(NOTIFY_GOTOWPT_ID);

			context.stopForeground(true);

			// Clearing the cache lets the next createNotification build a fresh object with the
			// ongoing flags set again.
			notification = null;
		}
	}

	public static void setTitleText(Service context, String title){
		NotifyGotoWaypoint.title = title;
		update(context);
	}

	public static void setDirections(Service context, double headingAngle, double bearingAngle, double courseAngle){

		// Each degree value is converted to radians for getBearing and printed with no decimals in
		// a 4-wide field, e.g. 45.3 gives "  45" plus the bearing unit. The course field is built
		// from headingAngle, and the heading field two lines down from courseAngle.
		NotifyGotoWaypoint.course = String.format("%,4.0f%s", HelperFunctions.getBearing(Math.toRadians(headingAngle)), HelperFunctions.getBearingUnit());
		NotifyGotoWaypoint.bearing = String.format("%,4.0f%s / %s", HelperFunctions.getBearing(Math.toRadians(bearingAngle)), HelperFunctions.getBearingUnit(), HelperFunctions.getHeadingAsString((float)bearingAngle));
		NotifyGotoWaypoint.heading = String.format("%,4.0f%s / %s", HelperFunctions.getBearing(Math.toRadians(courseAngle)), HelperFunctions.getBearingUnit(), HelperFunctions.getHeadingAsString((float)courseAngle));

		update(context);
	}

	/**
	 * This method is used to set the text of the distance value field
	 * 
	 * @param context
	 * @param distance
	 */
	public static void setDistance(Service context, double distance){

		// distance
		StringBuilder distanceString = new StringBuilder();
		// Chooses the small unit when the converted value of distance/1000 is under 1 and the
		// large unit otherwise; both print one decimal, e.g. 12.345 shows as "12.3".
		if(HelperFunctions.getDistance(distance/1000)<1){
			distanceString.append(String.format("%,1.1f %s",HelperFunctions.getDistanceSmall(distance),HelperFunctions.getDistanceSmallUnit()));
		} else {
			distanceString.append(String.format("%,1.1f %s",HelperFunctions.getDistance(distance/1000),HelperFunctions.getDistanceUnit()));
		}
		NotifyGotoWaypoint.distance = distanceString.toString();

		update(context);
	}

	/**
	 * Updates the view.
	 * @param context
	 */
	public static void update(Service context){

		// Setters called before createNotification only store their text, which shows once a later
		// setter runs.
		if(notification != null){

			Notification notificationObj  = getNotification(context);

			// A fresh RemoteViews keeps the recorded actions to this one set instead of stacking
			// them onto the old view, but it starts with no click handler, so the stop intent is
			// reattached.
			RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.gotowptserviceview);
			notificationObj.contentView = contentView;
			contentView.setOnClickPendingIntent(R.id.actionstop, mPendingStopIntent);

			notificationObj.contentView.setTextViewText(R.id.distancedata, distance);
			notificationObj.contentView.setTextViewText(R.id.tracklog_title, title);

			notificationObj.contentView.setTextViewText(R.id.headingdata, heading);
			notificationObj.contentView.setTextViewText(R.id.coursedata, course);
			notificationObj.contentView.setTextViewText(R.id.bearingdata, bearing);

			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(NOTIFY_GOTOWPT_ID, notificationObj);
		}
	}
}

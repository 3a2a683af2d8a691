/*
 * Builds, updates and ends a single progress notification for a Service, kept in one static field
 * that all three public methods share. createNotification builds it lazily (icon, ongoing flag,
 * custom layout with a progress bar at 0, and a tap that opens SwissOnAndroid), sets the caption
 * and returns it without posting it. update and dismissNotification do nothing until that field is
 * set, so createNotification must run first. dismissNotification shows the bar full, posts and
 * cancels the notification, leaves the foreground state and clears the field.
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

/**
 * Custom notification to show some progress.
 */
public class NotifyStorageService {
	
	/**
	 * Derived from the class-name hash so update and dismissNotification address the same
	 * notification slot on every call.
	 */
	public static final int NOTIFY_STORAGESRVC_ID = NotifyStorageService.class.getName().hashCode();
	
	private static Notification notification = null;

	private static Notification getNotification(Service context) {
		// Built only once; later calls return the same object, so createNotification only changes
		// its caption.
		if (notification == null) {
			notification = new Notification();
			notification.icon = R.drawable.ic_relocate;
			notification.flags = Notification.FLAG_ONGOING_EVENT;
    		notification.contentView = new RemoteViews(context.getPackageName(), R.layout.stgserviceview);
    		Intent startIntent = new Intent(context, SwissOnAndroid.class);
    		PendingIntent startPendingIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		notification.contentIntent = startPendingIntent;
    		// Maximum 100 so the value reads as a percentage; starts at 0 and is determinate (the
    		// false argument).
    		notification.contentView.setProgressBar(R.id.mapdl_progressbar, 100, 0, false);
		}
	
		return notification;
	}
	
	public static Notification createNotification(Service context, String caption) {
		Notification notification = getNotification(context);
		notification.tickerText = caption;
		notification.contentView.setTextViewText(R.id.mapdl_title, caption);
		return notification;
	}
	
	@SuppressWarnings("deprecation")
	public static void dismissNotification(Service context, String caption) {
		// Without a prior createNotification there is nothing to finish, so the call is a no-op.
		if (notification != null) {
			Notification notification = getNotification(context);
			Intent emptyIntent = new Intent();
			PendingIntent emptyPendingIntent = PendingIntent.getActivity(context, 0, emptyIntent, 0);
			// Replaces the ongoing flag, so the final state is no longer pinned.
			notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
			notification.tickerText = caption;
			notification.setLatestEventInfo(context, caption, caption, emptyPendingIntent);		
			notification.contentView.setProgressBar(R.id.mapdl_progressbar, 100, 100, false);
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(NOTIFY_STORAGESRVC_ID, notification);
			// Cancelled right after being posted, so the finished notification is taken off the
			// status bar.
			nm.cancel(NOTIFY_STORAGESRVC_ID);
			context.stopForeground(true);
			// Cleared so the next createNotification builds a fresh object instead of reusing this
			// finished one.
			NotifyStorageService.notification = null;
		}
	}

	public static void update(Service context, String caption, int percentageComplete) {
		if (notification != null) {
			Notification notification = getNotification(context);
			// A new RemoteViews per update, so the title must be set again here; for caption
			// "Copying" and 42 the title becomes "Copying (42%)".
			notification.contentView = new RemoteViews(context.getPackageName(), R.layout.stgserviceview);
    		notification.tickerText = caption;
    		notification.contentView.setProgressBar(R.id.mapdl_progressbar, 100, percentageComplete, false);
    		notification.contentView.setTextViewText(R.id.mapdl_title, caption + " ("+percentageComplete+"%)");
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(NOTIFY_STORAGESRVC_ID, notification);
		}
	}
}

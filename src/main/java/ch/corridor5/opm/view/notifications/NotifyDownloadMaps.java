/*
 * Keeps one shared notification for a running map download in a static field. getNotification
 * builds it on first use with an ongoing flag, a custom progress layout at 0% and a tap intent for
 * MapDownloadActivity. createNotification only returns it, without posting it. update and
 * dismissNotification do nothing until it exists. dismissNotification clears the field, so the
 * next createNotification builds a new one.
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
import ch.corridor5.opm.mapdloader.MapDownloadActivity;

/**
 * Notification for dloading maps at the Notification Bar
 */
public class NotifyDownloadMaps {

	/**
	 * Derived from the class name, so the id stays the same on every call and every method
	 * addresses the same notification slot.
	 */
	public static final int NOTIFY_DLOADMAPS_ID = NotifyDownloadMaps.class.getName().hashCode();

	private static Notification notification = null;
	
	
	
	/**
	 * Lazily builds the cached notification; later calls return the stored instance unchanged.
	 */
	private static Notification getNotification (Service context){
		if (notification == null) {
			Notification notification = new Notification();
			notification.tickerText = context.getString(R.string.start_dloadmaps_title);
			notification.icon = R.drawable.miniicon;
			notification.flags=Notification.FLAG_ONGOING_EVENT;
			
			// create the view
			RemoteViews contentView = new RemoteViews(context.getPackageName(),
					R.layout.mapdlserviceview);
			notification.contentView = contentView;

			// tell the notification what content to show if the user selects
			// it, by sending an intent to the application
			Intent intent = new Intent(context, MapDownloadActivity.class);
			notification.contentIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			notification.contentView.setProgressBar(R.id.mapdl_progressbar, 100, 0, false);
			notification.contentView.setTextViewText(R.id.mapdl_title,
					context.getString(R.string.dloadmaps_inprogress));
			
			NotifyDownloadMaps.notification = notification;
		}
		return notification; 
	}

	


	public static Notification createNotification(Service context) {
		Notification notification = getNotification(context);

		return notification;
	}

	

	/**
	 * Dismiss notification
	 */
	public static void dismissNotification(Service context, String title) {
		// Posts a final state with the ongoing flag replaced by only-alert-once and the given
		// title, cancels it at once, and leaves foreground mode with the notification removed.
		if(NotifyDownloadMaps.notification!=null) {
			Notification notification = getNotification(context);

			//first set notification to cancel
			
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(),
					0);
			notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
			notification.tickerText = title;
			notification.setLatestEventInfo(context, title, title, contentIntent);
			notification.contentView.setProgressBar(R.id.mapdl_progressbar, 100, 100, false);
			
			NotificationManager ns = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			ns.notify(NOTIFY_DLOADMAPS_ID, notification);
			
			//now cancel
			ns.cancel(NOTIFY_DLOADMAPS_ID);
		
			context.stopForeground(true);
			// Clearing the cache makes later update calls no-ops until createNotification runs
			// again.
			NotifyDownloadMaps.notification = null;
			
		}
	}


	/**
	 * Does nothing when no notification exists. Each call installs a fresh RemoteViews, so actions
	 * do not accumulate on one object, and shows the title with the percentage, for example "Maps"
	 * and 42 give "Maps (42%)".
	 */
	public static void update(Service context, String title, int progress) {
		if(notification!=null) {
			Notification notification = getNotification(context);
			
			// created new view
			RemoteViews contentView = new RemoteViews(context.getPackageName(),
					R.layout.mapdlserviceview);
			notification.contentView = contentView;

			notification.tickerText = title;
			notification.contentView.setProgressBar(R.id.mapdl_progressbar, 
					100, 
					progress, 
					false);
			notification.contentView.setTextViewText(R.id.mapdl_title, 
					title+" ("+progress+"%)");

			NotificationManager ns = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			ns.notify(NOTIFY_DLOADMAPS_ID, notification);
		}
	}

}

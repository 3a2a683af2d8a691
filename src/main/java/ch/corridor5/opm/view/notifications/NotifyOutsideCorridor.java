/*
 * Raises and refreshes an insistent alert when the user is away from the track that the corridor
 * service follows, showing the distance and direction back to it. createNotification finds the
 * nearest track point, distance and bearing, then posts a new notification with sound, vibration
 * and lights. It also turns the alarm stream up to maximum after saving the previous level.
 * updateNotification refreshes the text of the cached notification only while one exists.
 * dismissNotification cancels it and restores the saved volume; both the cache and the saved level
 * are static and shared.
 */
package ch.corridor5.opm.view.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;

import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectHelper;
import ch.corridor5.opm.tracker.FollowCorridorService;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

public class NotifyOutsideCorridor{

	// Lets build a unique id for our notification
	private static final int NOTIFY_OUTSIDECORRIDOR_ID = NotifyOutsideCorridor.class.getName().hashCode();

	private static Notification notification = null;

	/**
	 * -1 means no level is saved; any value at or above zero is the alarm volume that
	 * dismissNotification restores.
	 */
	private static int previousAlarmVolume = -1;

	public static void createNotification(FollowCorridorService context, Location myLocation){

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// get track to follow
		DbObject followedTrack;
		// Any exception below is logged as a warning; a failure while reading the track happens
		// before anything is posted or the volume is touched.
		try{
			followedTrack = context.getFollowedTrack();

			MapPosition myPosition = new MapPosition(myLocation);

			MapPosition nearestPosition = DbObjectHelper.getNearestPositionOnTrack(followedTrack.getAllAsPoints(), myPosition);
			// Distance from the current fix to the nearest point among the followed track's
			// points.
			double distanceToCorridor = MapPosition.distance(nearestPosition, myPosition);

			// The result of getBearingToTrack is converted to degrees, e.g. π/2 becomes 90, and
			// feeds both the compass text and the numeric value in the message.
			double bearingToTrack = Math.toDegrees(DbObjectHelper.getBearingToTrack(followedTrack.getAllAsPoints(), myPosition));

			CharSequence contentTitle = context.getString(R.string.app_name);
			CharSequence tickerText = context.getString(R.string.outsidecorridor_title);

			CharSequence contentText = String.format(context.getString(R.string.outsidecorridor_desc),HelperFunctions.getDistanceSmall(distanceToCorridor), HelperFunctions.getDistanceSmallUnit(), HelperFunctions.getHeadingAsString((float)bearingToTrack), bearingToTrack);

			// Every call makes a new object, replacing whatever updateNotification had been
			// changing.
			notification = new Notification(R.drawable.greenbullet, tickerText, System.currentTimeMillis());

			Intent notificationIntent = new Intent(context, SwissOnAndroid.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);  

			if(Settings.useToneForAlerting){
				notification.sound = Settings.alertTone;
			}

			if(Settings.isVibrateOn){
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				// Pattern: start at once, vibrate 100 ms, pause 200 ms, then vibrate 300 ms.
				notification.vibrate = new long[] {0,100,200,300};
			}
			// always light
			notification.defaults |= Notification.DEFAULT_LIGHTS;

			// Every alert raises the alarm stream to its maximum with no volume UI (flags 0). The
			// previous level is restored when the notification is dismissed.
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Saving only while the sentinel is negative keeps repeated alerts from recording the
			// already-raised maximum as the level to restore.
			if(previousAlarmVolume < 0){
				previousAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
			}
			// Playing on the alarm stream ties the tone to the volume raised just below.
			notification.audioStreamType = AudioManager.STREAM_ALARM;

			// show it with max volume
			audioManager.setStreamVolume(
					AudioManager.STREAM_ALARM,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
					0);

			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

			// FLAG_INSISTENT repeats the sound until the notification is cancelled or the
			// notification window is opened.
			notification.flags |= Notification.FLAG_INSISTENT;

			nm.notify(NOTIFY_OUTSIDECORRIDOR_ID, notification);

		} catch(Exception ex){
			Log.w(NotifyOutsideCorridor.class,"Could not read followed track.",ex);
		}

	}

	public static void updateNotification(FollowCorridorService context, Location myLocation){

		// Does nothing until createNotification has stored a notification, and again after
		// dismissal.
		if(notification != null){

			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			// get track to follow
			DbObject followedTrack;
			try{
				followedTrack = context.getFollowedTrack();

				MapPosition myPosition = new MapPosition(myLocation);

				MapPosition nearestPosition = DbObjectHelper.getNearestPositionOnTrack(followedTrack.getAllAsPoints(), myPosition);
				double distanceToCorridor = MapPosition.distance(nearestPosition, myPosition);

				double bearingToTrack = Math.toDegrees(DbObjectHelper.getBearingToTrack(followedTrack.getAllAsPoints(), myPosition));

				CharSequence contentTitle = context.getString(R.string.app_name);

				// The ticker stays as it was; only the message text, sound, vibration and light
				// settings are refreshed, and the alarm volume is not touched.
				CharSequence contentText = String.format(context.getString(R.string.outsidecorridor_desc),HelperFunctions.getDistanceSmall(distanceToCorridor), HelperFunctions.getDistanceSmallUnit(), HelperFunctions.getHeadingAsString((float)bearingToTrack), bearingToTrack);

				if(Settings.useToneForAlerting){
					notification.sound = Settings.alertTone;
				}

				if(Settings.isVibrateOn){
					notification.defaults |= Notification.DEFAULT_VIBRATE;
					notification.vibrate = new long[] {0,100,200,300};
				}
				// always light
				notification.defaults |= Notification.DEFAULT_LIGHTS;

				notification.flags |= Notification.FLAG_INSISTENT;

				Intent notificationIntent = new Intent(context, SwissOnAndroid.class);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);  

				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

				// Same id as createNotification, so this redraws the existing alert in place.
				nm.notify(NOTIFY_OUTSIDECORRIDOR_ID, notification);

			} catch(Exception ex){

				// Failures here are logged at error level and leave the previous alert showing.
				Log.e(NotifyOutsideCorridor.class,"Could not read followed track.",ex);

			}
		}
	}

	public static void dismissNotification(Context context){
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Also fine when no alert is showing; the volume branch below runs only if a level was
		// saved.
		nm.cancel(NOTIFY_OUTSIDECORRIDOR_ID);       
		notification = null;
		if(previousAlarmVolume >= 0){
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, previousAlarmVolume, 0);
			// Resetting the sentinel makes the next alert save the then-current volume afresh.
			previousAlarmVolume = -1;
		}
	}

}

/*
 * Checks that the live-tracking menu item starts LiveTrackingService only once the pro purchase
 * exists and a tracking ID and pin are configured, and that a GPS fix then reaches the GPSies
 * live-tracking endpoint. Each refusal shows as a message box read through shownMessage; the
 * accepted start passes a confirmation dialog and a hand-delivered start intent, and ends with the
 * notification's stop button and ServiceLife.destroy.
 */
package ch.corridor5.opm.tracker;

import static ch.corridor5.opm.DeviceFeed.await;
import static ch.corridor5.opm.DeviceFeed.clickMenu;
import static ch.corridor5.opm.DeviceFeed.deliverStartedService;
import static ch.corridor5.opm.DeviceFeed.fix;
import static ch.corridor5.opm.DeviceFeed.idle;
import static ch.corridor5.opm.DeviceFeed.notification;
import static ch.corridor5.opm.DeviceFeed.notificationView;
import static ch.corridor5.opm.DeviceFeed.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import ch.corridor5.opm.AppHost;
import ch.corridor5.opm.DeviceFeed;
import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.utilities.AppConfiguration;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.notifications.NotifyLiveTracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.web.GPSiesLiveTracking;

/** Live tracking from the menu: refused without pro, then (pro bought, ID and pin set) positions reach GPSies. */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackingJobTest {

	@Test
	public void sendsPositionsOnlyWithPro() throws Exception {
		SwissOnAndroid activity = DeviceFeed.start().get();

		clickMenu(activity, R.string.MENU_LIVETRACKING);
		assertEquals(activity.getString(R.string.proversion_only), shownMessage());
		// The refusal must not start any service, not even a queued one.
		assertTrue(shadowOf(activity.getApplication()).getAllStartedServices().isEmpty());

		// With pro bought, the refusal changes to the one about missing configuration.
		AppHost.buy("ch.corridor5.opm.inapp.pro.1year.1");
		clickMenu(activity, R.string.MENU_LIVETRACKING);
		assertEquals(activity.getString(R.string.livetracking_not_configured), shownMessage());

		// the settings screen stores the GPSies user and live-tracking pin
		AppConfiguration.getInstance().setLiveTrackingId("hiker");
		AppConfiguration.getInstance().setLiveTrackingPwd("4711");
		// Reloads the stored configuration so the menu action sees the new ID and pin.
		Settings.loadSettings();
		clickMenu(activity, R.string.MENU_LIVETRACKING);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		deliverStartedService(LiveTrackingService.class);
		LiveTrackingService service = (LiveTrackingService) AppHost.services.get(LiveTrackingService.class);
		assertTrue(service.isActive());

		fix(47.3769, 8.5417, 408, 8);
		// The position reaches the endpoint asynchronously, so the test polls until exactly one
		// position is recorded for that user.
		await("position received", () -> GPSiesLiveTracking.positions("hiker").size() == 1);
		GPSiesLiveTracking.Position position = GPSiesLiveTracking.positions("hiker").get(0);
		assertEquals(47.3769, position.latitude, 1e-6);
		assertEquals(8.5417, position.longitude, 1e-6);
		assertEquals(408, position.elevation, 1e-6);
		// The notification's counter changes only after the send, so it is polled as well.
		await("notification counts it", () -> text(notificationView(NotifyLiveTracking.NOTIFY_LIVETRACKING_ID), R.id.livetracking_comment)
				.startsWith("1 updates sent"));

		// the notification's stop button
		notificationView(NotifyLiveTracking.NOTIFY_LIVETRACKING_ID).findViewById(R.id.actionstop).performClick();
		// The stop button only queues an intent; delivering it returns the start id that the
		// service must have passed to stopSelf.
		int stopId = deliverStartedService(LiveTrackingService.class);
		assertEquals(stopId, shadowOf(service).getStopSelfId());
		ServiceLife.destroy(LiveTrackingService.class, activity.getLiveTrackingServiceClient());
		// After destroy no live-tracking notification is left and the client reports inactive.
		assertNull(notification(NotifyLiveTracking.NOTIFY_LIVETRACKING_ID));
		assertFalse(activity.getLiveTrackingServiceClient().isActive());
	}

	/** The text of the message box shown last. */
	private static String shownMessage() {
		// Reads the dialog's view as a TextView; a message box without such a view would make this
		// cast fail.
		return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
	}
}

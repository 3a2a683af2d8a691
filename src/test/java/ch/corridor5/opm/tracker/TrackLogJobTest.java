/*
 * Exercises TrackLogService through the menu, the name dialog and the recording notification, then
 * checks what reaches the database. The first test records five points across a pause and resume,
 * stops from the notification and reads the saved track back, then stops a second recording from
 * the menu after confirmation. The second test checks only the database path: an end date set on a
 * reloaded track log must survive saveAll and another reload.
 */
package ch.corridor5.opm.tracker;

import static ch.corridor5.opm.DeviceFeed.await;
import static ch.corridor5.opm.DeviceFeed.clickMenu;
import static ch.corridor5.opm.DeviceFeed.deliverStartedService;
import static ch.corridor5.opm.DeviceFeed.expectStop;
import static ch.corridor5.opm.DeviceFeed.fix;
import static ch.corridor5.opm.DeviceFeed.idle;
import static ch.corridor5.opm.DeviceFeed.notificationView;
import static ch.corridor5.opm.DeviceFeed.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.widget.EditText;

import ch.corridor5.opm.AppHost;
import ch.corridor5.opm.DeviceFeed;
import ch.corridor5.opm.R;
import ch.corridor5.opm.ShapesJobs;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.view.notifications.NotifyRecordingTrack;
import ch.corridor5.opm.view.shapes.ShapeController;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A named track log from the Navigation menu, fed by GPS fixes, paused, resumed and stopped. */
@RunWith(RobolectricTestRunner.class)
public class TrackLogJobTest {

	@Test
	public void recordsNamedTrackPausesResumesAndStops() throws Exception {
		SwissOnAndroid activity = DeviceFeed.start().get();
		TrackLogService service = (TrackLogService) AppHost.services.get(TrackLogService.class);
		ShapeController shapes = activity.getPanelController().getPanel().getShapeController();

		// The returned object is the service's own track log, so its id ties the map shape and the
		// stored row to this recording.
		DbObject track = startRecording(activity, "Uetliberg");
		fix(47.3500, 8.4900, 800, 10);
		fix(47.3510, 8.4920, 810, 10);
		fix(47.3505, 8.4940, 820, 10);
		View view = notificationView(NotifyRecordingTrack.NOTIFY_RECORDING_ID);
		assertEquals(activity.getString(R.string.recordtracklog_good), text(view, R.id.tracklog_title));
		assertEquals("3 " + activity.getString(R.string.waypoints_txt), text(view, R.id.comment));
		// The recording track may appear on the map later; it is matched by the database id as a
		// string.
		await("recording track on the map", () -> shapes.getRecordingTrackLog() != null
				&& shapes.getRecordingTrackLog().getId().equals(Long.toString(track.getId())));

		// the notification's pause button: a fix while paused is not recorded; the same button resumes, which
		// records the position known then
		view.findViewById(R.id.actionpause).performClick();
		// The pause button queues a start intent that must be delivered before the service changes
		// state.
		deliverStartedService(TrackLogService.class);
		assertTrue(service.isPaused());
		fix(47.3520, 8.4960, 830, 10);
		view = notificationView(NotifyRecordingTrack.NOTIFY_RECORDING_ID);
		// Still three: the fix at 47.3520 was not recorded while paused.
		assertEquals("3 " + activity.getString(R.string.waypoints_txt), text(view, R.id.comment));
		view.findViewById(R.id.actionpause).performClick();
		deliverStartedService(TrackLogService.class);
		assertFalse(service.isPaused());
		// Resuming alone raised the count to four, without a new fix.
		assertEquals("4 " + activity.getString(R.string.waypoints_txt), text(notificationView(NotifyRecordingTrack.NOTIFY_RECORDING_ID), R.id.comment));
		fix(47.3530, 8.4980, 840, 10);

		// the notification's stop button
		notificationView(NotifyRecordingTrack.NOTIFY_RECORDING_ID).findViewById(R.id.actionstop).performClick();
		deliverStartedService(TrackLogService.class);
		expectStop(TrackLogService.class);
		ServiceLife.destroy(TrackLogService.class, activity.getTrackLogServiceClient());
		assertFalse(activity.getTrackLogServiceClient().isActive());
		// Waiting for zero pending updates ensures the stored row holds the final points and end
		// date before it is read.
		await("track saved", () -> DbObjectFactory.getInstance().getPendingUpdatesCount() == 0);
		DbObject stored = DbObjectFactory.getInstance().getDbObject(track.getId());
		assertEquals("Uetliberg", stored.getName());
		assertNotNull(stored.getAttributeValue(DbObject.Attribute.EndDate, null));
		List<Location> points = stored.getAllAsTrackLogPoints();
		// Five points: three before the pause, one on resume, one after; the first is the 47.35
		// fix and the last the 840 m one.
		assertEquals(5, points.size());
		assertEquals(47.35, points.get(0).getLatitude(), 1e-9);
		assertEquals(840, points.get(4).getAltitude(), 1e-9);

		// a second track, stopped from the menu after confirming
		DbObject second = startRecording(activity, "Albis");
		clickMenu(activity, R.string.MENU_STOPRECORDTRK);
		// The menu stop asks for confirmation; only the positive button stops the recording.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		expectStop(TrackLogService.class);
		ServiceLife.destroy(TrackLogService.class, activity.getTrackLogServiceClient());
		assertFalse(activity.getTrackLogServiceClient().isActive());
		// The end date is checked on the object startRecording returned, the one the service held.
		assertNotNull(second.getAttributeValue(DbObject.Attribute.EndDate, null));
	}

	/** An end date set on a track log loaded from the database and saved with saveAll is what the next load reads. */
	@Test
	public void endDateSavedOnLoadedTrackIsLoadedAgain() throws Exception {
		ShapesJobs.database();
		AppHost.start();
		DbObjectFactory factory = DbObjectFactory.getInstance();
		DbObject track = new DbObject(DbObject.ObjectType.TrackLog);
		track.setName("Uto");
		track.saveAll();
		String[] id = { Long.toString(track.getId()) };
		// Querying the table directly ends the wait only once the row exists, not merely once the
		// cache holds the object.
		await("track stored", () -> factory.getDbObjects("id = ?", id, null, -1, -1).size() == 1);
		// Evicting the cached object makes getDbObject build a fresh instance from the stored row.
		factory.deleteFromCache(track.getId());
		DbObject loaded = factory.getDbObject(track.getId());
		loaded.setAttribute(DbObject.Attribute.EndDate, 1400000000000L);
		loaded.saveAll();

		// Each poll evicts the cache again, so the value compared comes from the database rather
		// than from the object just edited.
		await("end date loaded again", () -> {
			factory.deleteFromCache(track.getId());
			return "1400000000000".equals(factory.getDbObject(track.getId()).getAttributeValue(DbObject.Attribute.EndDate, null));
		});
	}

	/**
	 * Opens the name dialog from the menu, enters the name, confirms and delivers the start
	 * intent; fails unless the service is active and recording under that name.
	 */
	private static DbObject startRecording(SwissOnAndroid activity, String name) throws Exception {
		clickMenu(activity, R.string.MENU_RECORDTRK);
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) nameDialog.findViewById(R.id.enteredtext)).setText(name);
		nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		deliverStartedService(TrackLogService.class);
		TrackLogService service = (TrackLogService) AppHost.services.get(TrackLogService.class);
		assertTrue(service.isActive());
		assertEquals(name, service.getTrackLog().getName());
		return service.getTrackLog();
	}
}

package ch.corridor5.opm.view.shapes;

import android.app.Activity;
import android.graphics.Canvas;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.menu.DeleteDbObjectMenuAction;
import ch.corridor5.opm.menu.HideTrackMenuAction;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.menu.ShowTrackDetailsMenuAction;
import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.subactivities.WebDataRetriever;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectChangeListener;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.tracker.DbObjectHelper;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import com.actionbarsherlock.view.ActionMode;

import java.util.ArrayList;
import java.util.List;

/**
 * A tracklog is drawn as one shape per segment; hit tests, visibility, drawing and the point list
 * are all delegated to those segments.
 */
public class ShapeTrackLog extends ShapeTrack implements DescribableShape,
		DbObjectChangeListener {

	private List<ShapeSegment> shapeSegments = new ArrayList<ShapeSegment>();
	private boolean isRecording = false;

	/**
	 * Create a track shape objkect for the given tracklog obejct.
	 *
	 * @param tracklog
	 *            Tracklog to be displayed.
	 * @throws DbObjectException
	 *             if the tracklog data cannot be fetched from the database.
	 */
	public ShapeTrackLog(DbObject tracklog) throws DbObjectException {
		super(tracklog);
		// Segments must be loaded before the recording check, since from then on change events may
		// replace them.
		refreshPoints();

		setRecording(OutdoorAtlasApp.getMainActivity()
				.getTrackLogServiceClient()
				.isRecordingThisTrackLog(((DbObject) getAttachedObject()).getId()));

		// Tracklogs use layer 400, waypoints 570 and triangles 350.
		setLayer(400);
	}

	/**
	 * Tell this tracklog whether it is being recorded.
	 *
	 * This will also register or unregister this tracklog as a change listener
	 * to track changes to the segments of this tracklog.
	 */
	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;

		if (isRecording) {
			// The tracklog listens for changes only while it is recorded, which is the only time
			// OnChange reloads the segments.
			DbObjectFactory.getInstance().registerListener(this);
		} else {
			DbObjectFactory.getInstance().unregisterListener(this);
		}
	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * Propagate the "selected" value to all our segments.
	 */
	@Override
	public void setSelected(boolean isSelected) {
		super.setSelected(isSelected);

		for (ShapeSegment segment : shapeSegments) {
			segment.setSelected(isSelected);
		}
	}

	/**
	 * Check if the user touched one of the tracklog segments.
	 */
	@Override
	public boolean isOverShape(SimpleMapPanel map, MapPosition pt) {
		// The first segment in list order that reports a hit wins; later segments are not tested.
		for (ShapeSegment segment : shapeSegments) {
			if (segment.isOverShape(map, pt)) {
				// the segment knows where on the track the touch point is
				// closest so we centralize that knowledge here in the parent
				// shape
				setTappedPosition(segment.getTappedPosition());
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if at least one of our segments are visible in the given map area.
	 */
	@Override
	protected boolean isShapeVisible(SimpleMapPanel map, MapArea mapArea) {
		for (ShapeSegment segment : shapeSegments) {
			if (segment.isShapeVisible(map, mapArea)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Map changed, we have to notify our segments.
	 */
	public void onMapChanged(SimpleMapPanel panel) {
		// Only the segments are notified; the cached scale reset in ShapeTrack is not run from
		// here.
		for (ShapeSegment segment : shapeSegments) {
			segment.onMapChanged(panel);
		}
	}

	/** Return all points of all segments in this tracklog */
	public List<MapPosition> getPointList() {
		// A fresh list is built on every call, concatenating the segments in order; it is empty
		// when there are no segments.
		List<MapPosition> result = new ArrayList<MapPosition>();

		for (ShapeSegment segment : shapeSegments) {
			result.addAll(segment.getPointList());
		}

		return result;
	}

	/** Tells all our segments to draw themselves onto the canvas. */
	@Override
	protected void drawShape(SimpleMapPanel map, Canvas canvas) {
		// Only the segments draw here; the inherited follow arrows and corridor drawing of
		// ShapeTrack is not called.
		for (ShapeSegment segment : shapeSegments) {
			segment.drawShape(map, canvas);
		}
	}

	/**
	 * Get all segments for this tracklog from the database and refresh our
	 * segment-shape-objects.
	 *
	 * @throws DbObjectException
	 */
	private void refreshPoints() throws DbObjectException {
		// Built into a new list and swapped in at the end, so a failing load leaves the previous
		// segments in place and readers never see a half-filled list.
		List<ShapeSegment> segments = new ArrayList<ShapeSegment>();
		for (DbObject segment : ((DbObject) getAttachedObject()).getSegments()) {
			segments.add(new ShapeSegment((DbObject) getAttachedObject(), segment));
		}
		shapeSegments = segments;
	}

	@Override
	public void prepareActionMode(ActionMode actionMode) {
		// Stays empty if reading length or duration fails, so only the title is shown then.
		String actionModeSubtitle = "";

		DbObject tracklog = (DbObject) getAttachedObject();

		try {
			actionMode.setTitle(getDetailTitle(null));

			// length and maybe duration
			actionModeSubtitle = String.format("%s %,1.3f %s  ",
					/* Length: */
					OutdoorAtlasApp.getContext().getString(R.string.length_txt),
					HelperFunctions.getDistance(DbObjectHelper.getLength(tracklog) / 1000d),
					HelperFunctions.getDistanceUnit());

			long durationMillis = DbObjectHelper.getDuration(tracklog);
			// A zero or negative duration is left out of the subtitle.
			if (durationMillis > 0) {
				// Integer division splits whole seconds, e.g. 3,725,000 ms gives 1 h, 2 min and 5
				// s; the seconds never carry a fraction.
				long hours = durationMillis / 1000 / 60 / 60;
				long minutes = durationMillis / 1000 / 60 - hours * 60;
				float seconds = durationMillis / 1000 - 60 * minutes - 3600
						* hours;

				actionModeSubtitle += String
						.format(OutdoorAtlasApp.getContext().getString(
								R.string.durationfmt_txt),
						/* Duration: */
								hours, minutes, seconds);
			}
		} catch (Exception e) {
			Log.d(this, "Could not prepare action mode:", e);
		}

		// Set again after the try so the title is present even when the block above throws before
		// reaching it.
		actionMode.setTitle(getDetailTitle(null));
		actionMode.setSubtitle(actionModeSubtitle);
	}

	public void registerMenuActions(List<MenuAction> actions) {
		SwissOnAndroid mainActivity = OutdoorAtlasApp.getMainActivity();

		actions.add(new HideTrackMenuAction(mainActivity,
				mainActivity.getFollowCorridorServiceClient(),
				mainActivity.getTrackLogServiceClient(),
				mainActivity.getGotoWaypointServiceClient(),
				(DbObject) getAttachedObject()));
		actions.add(new ShowTrackDetailsMenuAction(mainActivity,
				(DbObject) getAttachedObject()));
		actions.add(new DeleteDbObjectMenuAction(mainActivity,
				mainActivity.getFollowCorridorServiceClient(),
				mainActivity.getTrackLogServiceClient(),
				mainActivity.getGotoWaypointServiceClient(),
				(DbObject) getAttachedObject()));
	}

	public String getDetailTitle(Activity activity) {
		// A null or empty name falls back to the localized nameless-tracklog text.
		return (getName() == null || getName().length() == 0) ? OutdoorAtlasApp
				.getContext().getString(R.string.namelesstrklog) : getName();
	}

	public String getDetailURL(Activity activity) {
		return "file://dummy/";
	}

	public WebDataRetriever getDetailRetriever(Activity activity) {
		return null;
	}

	public void OnChange(final DbObject changedDbObject) {
		if (isRecording) {
			long tracklogId = ((DbObject) getAttachedObject()).getId();
			// Events for other objects are ignored; only a change to this tracklog's own id
			// triggers a reload.
			if (tracklogId == changedDbObject.getId()) {
				try {
					refreshPoints();
					// postInvalidate works from any thread, so the redraw can be requested from
					// the listener callback.
					OutdoorAtlasApp.getMainActivity().getPanelController()
							.getPanel().postInvalidate();
				} catch (Exception e) {
					Log.i(this, "Could not refresh my tracklog points:", e);
				}
			}
		}
	}

	public void OnDelete(final DbObject deletedDbObject) {
		/* ignore */
	}

	public void OnCreate(final DbObject createdDbObject) {
		/* ignore */
	}

	public void OnPostCreation(final DbObject createdDbObject) {
		/* ignore */
	}

	public void OnPostChange(final DbObject createdDbObject) {
		/* ignore */
	}
}

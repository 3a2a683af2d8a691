/*
 * Shows a waypoint from the database as an icon, with a title, a distance and bearing subtitle,
 * and menu actions for the selected waypoint. When the goto-waypoint service client says this
 * waypoint is the current goal and a GPS position is known, drawing adds a straight line from the
 * GPS point to the waypoint's first stored point. The paint for that line is built on first use
 * and then reused. Titles, subtitles and menu actions draw on the main activity and the
 * application context.
 */
package ch.corridor5.opm.view.shapes;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.menu.DeleteDbObjectMenuAction;
import ch.corridor5.opm.menu.GotoPositionMenuAction;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.menu.ShowWaypointDetailsMenuAction;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.subactivities.WebDataRetriever;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import com.actionbarsherlock.view.ActionMode;

import java.util.List;

public class ShapeWaypoint extends ShapeIcon implements DescribableShape {

	/**
	 * Set and returned only through its accessors; drawing asks the goto-waypoint service client
	 * instead of reading this flag.
	 */
	private boolean isGotoThisWaypoint = false;
	/**
	 * Created lazily on the first goto draw, so its colour and opacity reflect the settings at
	 * that moment.
	 */
	private Paint gotoWaypointLine = null;

	public ShapeWaypoint(DbObject waypoint) throws DbObjectException {
		super(waypoint);

		setLayer(570);
		setLayerId(2300);
	}

	public void setGotoThisWaypoint(boolean isGotoThisWaypoint) {
		this.isGotoThisWaypoint = isGotoThisWaypoint;
	}

	public boolean isGotoThisWaypoint() {
		return isGotoThisWaypoint;
	}

	@Override
	public void prepareActionMode(ActionMode actionMode) {
		String actionModeSubtitle = "";

		actionMode.setTitle(getDetailTitle(null));

		MapPosition gpsPos = OutdoorAtlasApp.getMainActivity()
				.getPanelController().getCurrentGPSPosition();

		// Without a GPS fix there is nothing to measure from, so the subtitle is cleared.
		if (gpsPos != null) {
			double distance = MapPosition.distance(gpsPos, getPosition());
			double bearing = MapPosition.bearing(gpsPos, getPosition());

			// distance and bearing
			actionModeSubtitle = String
					.format("%s %,1.3f %s %s %,3.0f%s %s",

							/* Distance: */
							OutdoorAtlasApp.getContext().getString(
									R.string.wpdistance),
							HelperFunctions.getDistance(distance / 1000d),
							HelperFunctions.getDistanceUnit(),

							/* Bearing: */
							OutdoorAtlasApp.getContext().getString(
									R.string.wpbearing),
							HelperFunctions.getBearing(bearing),
							HelperFunctions.getBearingUnit(),
							HelperFunctions.getHeadingAsString((float) Math
									.toDegrees(bearing)));

			actionMode.setSubtitle(actionModeSubtitle);
		} else {
			actionMode.setSubtitle("");
		}
	}

	public void registerMenuActions(List<MenuAction> actions) {
		SwissOnAndroid main = OutdoorAtlasApp.getMainActivity();

		// Actions are appended in this order: goto, details, delete.
		actions.add(new GotoPositionMenuAction(main, main
				.getGotoWaypointServiceClient(), (DbObject) getAttachedObject()));
		actions.add(new ShowWaypointDetailsMenuAction(main,
				(DbObject) getAttachedObject()));
		actions.add(new DeleteDbObjectMenuAction(main, main
				.getFollowCorridorServiceClient(), main
				.getTrackLogServiceClient(), main
				.getGotoWaypointServiceClient(), (DbObject) getAttachedObject()));
	}

	public String getDetailTitle(Activity activity) {
		// A null or empty name falls back to the resource string for a nameless waypoint; the
		// activity argument is not used.
		return (getName() == null || getName().length() == 0) ? OutdoorAtlasApp
				.getContext().getString(R.string.namelesswp) : getName();
	}

	public String getDetailURL(Activity activity) {
		return "file://dummy/";
	}

	public WebDataRetriever getDetailRetriever(Activity activity) {
		return null;
	}

	@Override
	protected void drawShape(SimpleMapPanel map, Canvas canvas) {

		// The icon is drawn first, so the goto line is painted over it.
		super.drawShape(map, canvas);

		try {
			DbObject waypoint = (DbObject) getAttachedObject();
			if (OutdoorAtlasApp.getMainActivity().getGotoWaypointServiceClient()
					.isGotoThisWaypoint(waypoint)
					&& map.getMapController().getCurrentGPSPosition() != null) {

				// The goal point is the first stored point of the waypoint object, not the icon's
				// position field.
				Point screenPositionGoal = map
						.getBackBufferPointForCoordinates(waypoint.getPoints()
								.get(0));
				Point screenPositionGPS = map
						.getBackBufferPointForCoordinates(map.getMapController()
								.getCurrentGPSPosition());

				if (gotoWaypointLine == null) {
					gotoWaypointLine = new Paint();
					gotoWaypointLine.setAntiAlias(true);
					// & binds tighter than |, so the setting's own alpha is dropped before the
					// opacity goes into the top byte; an opacity of 0x80 gives a half-transparent
					// line.
					gotoWaypointLine.setColor(Settings.colorGotoWaypoint
							& 0xFFFFFF | (Settings.gpsMarkerOpacity << 24));
					gotoWaypointLine.setStrokeWidth(4);
					gotoWaypointLine.setStyle(Paint.Style.STROKE);
				}

				canvas.drawLine(screenPositionGPS.x, screenPositionGPS.y,
						screenPositionGoal.x, screenPositionGoal.y,
						gotoWaypointLine);
			}
		} catch (Exception e) {
			// Any failure while drawing the line is logged and swallowed, so the icon already
			// drawn stays on screen.
			Log.d(this, "Could not draw goto-line for waypoint:", e);
		}
	}

}

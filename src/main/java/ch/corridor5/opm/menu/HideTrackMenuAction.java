package ch.corridor5.opm.menu;

import android.app.Activity;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.FollowCorridorServiceClient;
import ch.corridor5.opm.tracker.GotoWaypointServiceClient;
import ch.corridor5.opm.tracker.TrackLogServiceClient;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.view.shapes.MyShapeLayer;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
* This class implements a menu action for hiding a given tracklog or route so that it is not visible
* on the map.
*/
public class HideTrackMenuAction implements MenuAction {

	// ====================== Private Fields ===========================================

	private DbObject dbObject = null;													// The tracklog or route to hide
	private Activity activity = null;
	private FollowCorridorServiceClient followCorridorServiceClient = null;
	private TrackLogServiceClient trackLogServiceClient = null;
	private GotoWaypointServiceClient gotoWaypointServiceClient = null;

	// ====================== Constructor ==============================================

	public HideTrackMenuAction(Activity activity, FollowCorridorServiceClient followCorridorServiceClient, TrackLogServiceClient trackLogServiceClient, GotoWaypointServiceClient gotoWaypointServiceClient, DbObject dbObject) {
		this.dbObject = dbObject;
		this.activity = activity;
		this.followCorridorServiceClient = followCorridorServiceClient;
		this.gotoWaypointServiceClient = gotoWaypointServiceClient;
		this.trackLogServiceClient = trackLogServiceClient;
	}

	// ====================== Public Methods ===========================================

	@Override
	public void open() {
	}


	@Override
	public void close() {
	}


	/**
	 * Generates a menu for hiding a tracklog/route that is visible on the map.
	 */
	@Override
	public void OnPrepareMenu(Menu menu) {
		// Group id 24 must match the check in OnMenuClick.
		MenuItem myMenu = menu.add(24, Menu.NONE, Menu.NONE, R.string.CONTEXT_ROUTEHIDE);
		myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		myMenu.setIcon(R.drawable.visibility);

		// Only allow hiding if the given tracklog/route is not used for navigation
		if (!gotoWaypointServiceClient.isGotoThisWaypoint(dbObject) && !followCorridorServiceClient.isFollowingThisPath(dbObject.getId()) && !trackLogServiceClient.isRecordingThisTrackLog(dbObject.getId())) {		// If not used
			// The item is shown only when the object is not the goto target, the followed path, or
			// the tracklog being recorded. An object in active use stays on the map.
			myMenu.setVisible(true);
		} else {
			myMenu.setVisible(false);														// Make menu invisible
		}
	}


	/**
	 * Hides the tracklog or route and redraws the map.
	 */
	@Override
	public boolean OnMenuClick(MenuItem item) {
		// The click is reported as handled only for group 24.
		boolean handled = false;
		if (item.getGroupId() == 24) {		// If this is the hide item
			try {
				// The attribute is set first and then saved. A failure in either step skips the
				// redraw.
				dbObject.setAttribute(DbObject.Attribute.IsVisible, false);
				dbObject.saveAttributes();
				// The forced redraw removes the hidden shape from the map at once.
				MyShapeLayer.forceRedraw(OutdoorAtlasApp.getMainActivity().getPanelController().getPanel());
			} catch (DbObjectException e) {
				Log.e(this, "Could not update db object.", e);
				// On failure the object keeps its previous visibility on screen, and the user sees
				// a toast.
				e.showToast(activity, activity.getString(R.string.clearaccesskey_desc3));
			}
			// This is reached on failure too, so the click counts as handled either way.
			handled = true;
		}
		return handled;
	}


}

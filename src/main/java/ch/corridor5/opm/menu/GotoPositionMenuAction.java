package ch.corridor5.opm.menu;

import android.app.Activity;

import ch.corridor5.opm.R;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.GotoWaypointServiceClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * This class implements a menu action for going to a given waypoint. 
 * The function launches navigation to a waypoint.
 */
public class GotoPositionMenuAction implements MenuAction {

	// ====================== Private Fields ===========================================

	private DbObject waypoint = null;									// The waypoint to navigate to
	private Activity activity = null;									// The activity from which this function is called
	private GotoWaypointServiceClient gotoWaypointServiceClient = null;

	// ====================== Constructor ==============================================

	public GotoPositionMenuAction(Activity activity, GotoWaypointServiceClient gotoWaypointServiceClient, DbObject waypoint) {
		this.waypoint = waypoint;
		this.activity = activity;
		this.gotoWaypointServiceClient = gotoWaypointServiceClient;
	}

	// ====================== Public Methods ===========================================

	@Override
	public void open() {
	}


	@Override
	public void close() {
	}


	/**
	 * Generates a menu for navigating to the given waypoint.
	 */
	@Override
	public void OnPrepareMenu(Menu menu) {
		// Group id 19 must match the check in OnMenuClick.
		MenuItem myMenu = menu.add(19, Menu.NONE, Menu.NONE, R.string.MENU_GOTO_WAYPOINT);
		myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		myMenu.setIcon(R.drawable.locationdirections);
		// The item is hidden only for the waypoint already being navigated to. Navigating to a
		// different waypoint still shows it.
		if (gotoWaypointServiceClient.isGotoThisWaypoint(waypoint)) {				// If currently navigating to this waypoint
			myMenu.setVisible(false);												// Make menu point invisible
		} else {
			myMenu.setVisible(true);
		}
	}


	/**
	* This method starts navigating to the given waypoint, stopping any running navigation first.
	 * @param item The menu item that was clicked
	 */
	@Override
	public boolean OnMenuClick(MenuItem item) {
		boolean handled = false;
		if (item.getGroupId() == 19) {		// If this is the item
			// A running goto, whatever its target, is stopped first so that only one waypoint
			// navigation is active.
			if (gotoWaypointServiceClient.isActive()) {
				gotoWaypointServiceClient.stop(activity);
			}
			gotoWaypointServiceClient.start(activity, waypoint);
			// The item is hidden at once so the same start is not offered again.
			item.setVisible(false);															// Update menu
			handled = true;
		}
		return handled;
	}

}

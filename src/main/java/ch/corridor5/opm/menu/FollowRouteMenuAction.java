package ch.corridor5.opm.menu;

import android.app.Activity;

import ch.corridor5.opm.R;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.FollowCorridorServiceClient;
import ch.corridor5.opm.tracker.TrackLogServiceClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
* This class implements a menu action for following a given route.
*/
public class FollowRouteMenuAction implements MenuAction {

	// ====================== Private Fields ===========================================

	private DbObject dbObject = null;														// The corridor to follow
	private Activity activity = null;
	private FollowCorridorServiceClient followCorridorServiceClient = null;
	private TrackLogServiceClient trackLogServiceClient = null;

	// ====================== Constructor ==============================================

	public FollowRouteMenuAction(Activity activity, FollowCorridorServiceClient followCorridorServiceClient, TrackLogServiceClient trackLogServiceClient, DbObject dbObject) {
		this.dbObject = dbObject;
		this.activity = activity;
		this.followCorridorServiceClient = followCorridorServiceClient;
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
	 * Generates a menu for following a tracklog/route that is visible on the map.
	 */
	@Override
	public void OnPrepareMenu(Menu menu) {
		// Group id 23 must match the check in OnMenuClick.
		MenuItem myMenu = menu.add(23, Menu.NONE, Menu.NONE, R.string.CONTEXT_TRKFOLLOW);
		myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		myMenu.setIcon(R.drawable.locationdirections);

		// Only allow navigation if the tracklog is not used for navigation
		if (!followCorridorServiceClient.isFollowingThisPath(dbObject.getId()) && !trackLogServiceClient.isRecordingThisTrackLog(dbObject.getId())) {	// If not used
			// The item is hidden while this path is already being followed or recorded, so
			// following cannot start twice on the same object.
			myMenu.setVisible(true);
		} else {
			myMenu.setVisible(false);														// Make menu invisible
		}
	}


	/**
	 * Starts following the tracklog or route that is visible on the map.
	 */
	@Override
	public boolean OnMenuClick(MenuItem item) {
		boolean handled = true;
		if (item.getGroupId() == 23) {		// If this is the follow item
			// Start following the tracklog/route for this tracklog/route
			followCorridorServiceClient.start(activity, dbObject, true);
			// The item is hidden at once, so it is not offered again before the menu is next
			// prepared.
			item.setVisible(false);															// Update menu

		} else {
			handled = false;
		}
		return handled;
	}


}

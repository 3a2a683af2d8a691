package ch.corridor5.opm.menu;

import android.app.Activity;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.fragmentdlg.YesNoDlg;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.FollowCorridorServiceClient;
import ch.corridor5.opm.tracker.GotoWaypointServiceClient;
import ch.corridor5.opm.tracker.TrackLogServiceClient;
import ch.corridor5.opm.utilities.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
* This class implements a menu action for deleting a given tracklog, route or waypoint. Depending
* on whether a waypoint, a route or a tracklog is passed, the text in the confirmation dialog is adapted accordingly.
*/
public class DeleteDbObjectMenuAction implements MenuAction, YesNoDlg.YesNoDlgListener {

	// ====================== Private Fields ===========================================

	private DbObject dbObject = null;														// The object which to delete
	private Activity activity = null;
	private FollowCorridorServiceClient followCorridorServiceClient = null;
	private TrackLogServiceClient trackLogServiceClient = null;
	private GotoWaypointServiceClient gotoWaypointServiceClient = null;

	// ====================== Constructor ==============================================

	public DeleteDbObjectMenuAction(Activity activity, FollowCorridorServiceClient followCorridorServiceClient, TrackLogServiceClient trackLogServiceClient, GotoWaypointServiceClient gotoWaypointServiceClient, DbObject dbObject) {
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
	 * Generates the menu for deleting the current tracklog, route or waypoint.
	 */
	@Override
	public void OnPrepareMenu(Menu menu) {
		// Group id 21 is the key OnMenuClick matches on, so both literals must stay equal.
		MenuItem myMenu = menu.add(21, Menu.NONE, Menu.NONE, R.string.CONTEXT_WPDELETE);
		myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		myMenu.setIcon(R.drawable.contentdiscard);

		// Only allow deletion if the given tracklog/waypoint is not used for navigation
		if (!gotoWaypointServiceClient.isGotoThisWaypoint(dbObject) && !followCorridorServiceClient.isFollowingThisPath(dbObject.getId()) && !trackLogServiceClient.isRecordingThisTrackLog(dbObject.getId())) {		// If not used
			// The item is shown only when the object is neither the goto target, nor the followed
			// path, nor the tracklog being recorded. Deleting it then would pull it from under a
			// running service.
			myMenu.setVisible(true);
		} else {
			myMenu.setVisible(false);														// Make menu invisible
		}
	}


	/**
	 * Asks for confirmation before deleting a tracklog, a route or a waypoint.
	 */
	@Override
	public boolean OnMenuClick(MenuItem item) {
		// This starts true and is cleared only for a foreign group or an object type without a
		// dialog.
		boolean handled = true;
		if (item.getGroupId() == 21) {		// If this is the delete item

			// Nothing is deleted here. Deletion waits for onYesClicked, because this object is
			// passed as the dialog listener.
			switch (dbObject.getType()) {
				// ================= Ask if tracklog should be deleted ===== 
				case TrackLog:
					YesNoDlg.getAsDialog(activity, 
										activity.getString(R.string.deleteitemdlg_title), 
										activity.getString(R.string.deletetracklogdlg_txt),
										this).show();
					break;

				// ================= Ask if route should be deleted ======
				case Route:
					YesNoDlg.getAsDialog(activity, 
										activity.getString(R.string.deleteitemdlg_title), 
										activity.getString(R.string.deleteroutedlg_txt),
										this).show();
					break;

				// ================= Ask if waypoint should be deleted ===== 
				case Waypoint:
					// Show dialog to get the confirmation
					YesNoDlg.getAsDialog(activity, 
										activity.getString(R.string.deleteitemdlg_title), 
										activity.getString(R.string.deletewptdlg_txt),
										this).show();
					break;

				// Any other object type gets no dialog and reports the click as unhandled.
				default:
					handled = false;
					break;
			}
		} else {
			handled = false;
		}
		return handled;
	}


	/**
	 * Deletes the object after the user confirmed the deletion.
	 * @param dlgActivity The activity of the dialog
	 */
	@Override
	public void onYesClicked(Activity dlgActivity) {
		try {
			// The action mode is finished only after a successful delete. If the delete fails, the
			// panel stays in its current state and a toast is shown instead.
			dbObject.delete();
			// Finish the action mode of the current panel
			OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getActionMode().finish();
		} catch (DbObjectException e) {
			Log.e(this, "Could not delete db object.", e);
			e.showToast(activity, activity.getString(R.string.clearaccesskey_desc3));
		}
	}

	@Override
	public void onNoClicked(Activity dlgActivity) {
		// Nothing to do
	}


}

package ch.corridor5.opm.menu;

import android.support.v4.app.Fragment;

import ch.corridor5.opm.R;
import ch.corridor5.opm.fragmentdlg.DeleteOverlaysDlg;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
* The class DeleteOverlaysMenuAction implements a menu action for deleting all overlays.
*/
public class DeleteOverlaysMenuAction implements MenuAction {


	// ====================== Private Fields ===========================================

	private Fragment fragment = null;


	// ====================== Constructor ==============================================

	/**
	 * Creates a new delete overlays menu action.
	 * @param fragment The fragment from which this menu action is called
	 */
	public DeleteOverlaysMenuAction(Fragment fragment) {
		this.fragment = fragment;
	}

	// ====================== Public methods ===========================================


	@Override
	public void open() {
		// Nothing to do here
	}

	@Override
	public void close() {
		// Nothing to do here
	}

	/**
	 * Generates the menu for deleting all overlays.
	 */
	@Override
	public void OnPrepareMenu(Menu menu) {
		// Group id 16 must match the check in OnMenuClick. The item never appears in the action
		// bar, only in the overflow menu.
		MenuItem myMenu = menu.add(16, Menu.NONE, 5, R.string.MENU_CLEARPTH);
		myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}

	/**
	 * Shows the dialog for deleting all overlays.
	 */
	@Override
	public boolean OnMenuClick(MenuItem item) {
		boolean handled = false;
		if (item.getGroupId() == 16) {			// If overlay related action was clicked
			final DeleteOverlaysDlg f = new DeleteOverlaysDlg();
			// Setting the target fragment lets the dialog report back to the fragment that owns
			// this menu. The request code is 0.
			f.setTargetFragment(fragment, 0);
			// The dialog is registered under the tag "DeleteOverlaysDlg" in the activity's
			// fragment manager.
			f.show(fragment.getActivity().getSupportFragmentManager(), "DeleteOverlaysDlg");
			handled = true;
		}
		return handled;
	}

}

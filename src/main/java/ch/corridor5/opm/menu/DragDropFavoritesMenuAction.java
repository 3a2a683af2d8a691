package ch.corridor5.opm.menu;

import ch.corridor5.opm.R;
import ch.corridor5.opm.favorites.DragNDropListView;
import ch.corridor5.opm.favorites.FavoritesActivity;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * This menu action allows to reorder the Favorites
 * in the list by drag and drop.
 */
public class DragDropFavoritesMenuAction implements MenuAction {

	// ======================== Private Fields =============================

	private FavoritesActivity activity = null;
	private ActionMode actionMode = null;


	// ==========================  Constructor ============================

	public DragDropFavoritesMenuAction(FavoritesActivity activity) {
		this.activity = activity;
	}


	// ====================== Public Methods ===========================================


	@Override
	public void open() {
		// Nothing to do here
	}


	@Override
	public void close() {
		// Nothing to do here
	}


	/**
	 * Generates a menu for reordering the favorites.
	 */
	@Override
	public void OnPrepareMenu(Menu menu) {
		MenuItem myMenu = menu.add(7, Menu.NONE, Menu.NONE, R.string.reorder_fav);
		myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		myMenu.setIcon(R.drawable.reorder);

		// Update the action mode
		DragNDropListView listView = (DragNDropListView)activity.getListView();
		// Each time the menu is prepared, the action mode is brought in line with the list's
		// current drag mode.
		updateMenuItem(myMenu, listView);
	}


	/**
	 * Toggles the drag and drop mode of the list.
	 */
	@Override
	public boolean OnMenuClick(MenuItem item) {
		if (item.getGroupId() == 7) {
			// Change mode
			DragNDropListView listView = (DragNDropListView)activity.getListView();
			// Each click flips the mode, so two clicks restore the starting state.
			listView.setDragMode(!listView.isDragMode());

			// Update the action mode
			updateMenuItem(item, listView);
		}
		// This returns false even for this action's own group, so the click is never reported as
		// consumed.
		return false;
	}


	// ===================== Private methods ===========================================

	/**
	 * Starts or finishes the action mode according to the drag'n'drop mode of the list view.
	 * @param item The menu item
	 * @param listView The listview with the current drag and drop mode
	 */
	private void updateMenuItem(MenuItem item, DragNDropListView listView) {
		if (listView.isDragMode()) {
			actionMode = activity.startActionMode(new DragDropFavoritesActionMode(activity));
		} else {
			if (actionMode != null) {
				actionMode.finish();
			}
			// The reference is cleared so a later call does not finish the same action mode again.
			actionMode = null;
		}
	}

}

package ch.corridor5.opm.menu;

import ch.corridor5.opm.R;
import ch.corridor5.opm.favorites.DragNDropListView;
import ch.corridor5.opm.favorites.FavoritesActivity;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Contextual action bar shown while the favorites list is in drag and drop mode. Closing it
 * ("done") switches the drag mode off.
 */
public class DragDropFavoritesActionMode implements ActionMode.Callback {

	private FavoritesActivity activity = null;

	public DragDropFavoritesActionMode(FavoritesActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.setTitle(R.string.reorder_fav);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Also reached when DragDropFavoritesMenuAction finishes the mode after switching the drag
		// mode off itself, so this only sets what is already set then. The list is not reloaded:
		// the new order lives in the adapter until FavoritesActivity.onPause stores it.
		DragNDropListView listView = (DragNDropListView) activity.getListView();
		listView.setDragMode(false);
		listView.invalidateViews();
	}
}

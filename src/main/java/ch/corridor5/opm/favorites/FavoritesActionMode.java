/*
 * Runs the contextual action mode of a FavoritesActivity list: it switches the list to multiple
 * choice, titles the mode with the tapped favorite's name, and offers rename and delete. Rename is
 * hidden while more than one row is checked. Each action opens a dialog that calls back into this
 * object, which renames or deletes every checked favorite and then finishes the mode through the
 * activity. Ending the mode unchecks the rows and reloads the list from storage.
 */
package ch.corridor5.opm.favorites;

import android.app.Activity;
import android.widget.ListView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.fragmentdlg.EnterTextDlg;
import ch.corridor5.opm.fragmentdlg.YesNoDlg;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.utilities.HelperFunctions;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class FavoritesActionMode implements ActionMode.Callback, EnterTextDlg.EnterTextDlgListener,
		YesNoDlg.YesNoDlgListener {
	private FavoritesActivity activity = null;

	private int selectedPosition = 0;

	/**
	 * Each menu item uses the same value as group id and item id, so onActionItemClicked can
	 * switch on the group id.
	 */
	public static final int ACTIONMODE_RENAME = 1;
	public static final int ACTIONMODE_DELETE = 2;

	public FavoritesActionMode(FavoritesActivity mainActivity, int selectedPosition) {
		this.activity = mainActivity;
		this.selectedPosition = selectedPosition;
		// Invalidating first lets rows drawn before the mode started pick up the new choice mode.
		activity.getListView().invalidateViews();
		activity.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// on create set the title to the currently clicked name
		DbObject selectedFavorite = (DbObject) activity.getListView().getItemAtPosition(selectedPosition);
		mode.setTitle(selectedFavorite.getAttributeValue(DbObject.Attribute.FavoriteName, ""));

		// add the menu items
		menu.add(ACTIONMODE_RENAME, ACTIONMODE_RENAME, 0, R.string.rename_fav)
				.setIcon(R.drawable.collectionsviewaslist).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(ACTIONMODE_DELETE, ACTIONMODE_DELETE, 0, R.string.deletebutton)
				.setIcon(R.drawable.contentdiscard).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// only allow rename when one item selected
		if (HelperFunctions.getCheckedItemCount(activity.getListView()) > 1) {
			menu.findItem(ACTIONMODE_RENAME).setVisible(false);
		}
		else {
			menu.findItem(ACTIONMODE_RENAME).setVisible(true);
		}
		
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getGroupId()) {
		case ACTIONMODE_RENAME:
			// rename is only offered when one item is selected
			long[] positionIds = activity.getListView().getCheckedItemIds();
			// Checked ids serve directly as positions because DragNDropAdapter.getItemId returns
			// the row position.
			DbObject selectedFav = (DbObject) activity.getListView().getItemAtPosition((int) positionIds[0]);

			// create a new dialog to get a new name
			EnterTextDlg.getAsDialog(activity, activity.getString(R.string.change_fav_title),
					activity.getString(R.string.change_fav_desc),
					selectedFav.getAttributeValue(DbObject.Attribute.FavoriteName, ""), this).show();

			return true;
		case ACTIONMODE_DELETE:
			// create dialog to delete items
			YesNoDlg.getAsDialog(activity, activity.getString(R.string.deleteitemdlg_title),
					activity.getString(R.string.deletefavdlg_txt), this).show();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		activity.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		if (HelperFunctions.getCheckedItemCount(activity.getListView()) > 0) {
			// Every row is unchecked one by one so that no stale selection survives into the next
			// action mode.
			for (int position = 0; position < activity.getListView().getCount(); position++) {
				activity.getListView().setItemChecked(position, false);
			}
			// Passing false only drops the activity's reference, since the mode is already being
			// destroyed here.
			activity.endActionMode(false);
		}

		// refreshList builds a new adapter from storage, so renamed or deleted favorites show
		// their saved state.
		activity.refreshList();
		activity.getListView().invalidateViews();
	}

	@Override
	public void onYesClicked(Activity dlgActivity, String enteredText) {
		// All checked favorites receive the same entered name; a failed save shows a toast and the
		// loop goes on with the next one.
		for (long itemId : activity.getListView().getCheckedItemIds()) {
			try {
				DbObject favorite2Update = (DbObject) activity.getListView().getItemAtPosition((int) itemId);
				favorite2Update.setAttribute(DbObject.Attribute.FavoriteName, enteredText);
				favorite2Update.saveAttributes();
			}
			catch (DbObjectException e) {
				ch.corridor5.opm.utilities.Log.w(this, "Could not update favorite.", e);
				e.showToast(activity, activity.getString(R.string.clearaccesskey_desc3));
			}
		}

		activity.getListView().clearChoices();
		// Finishing the mode leads to onDestroyActionMode, which reloads the list.
		activity.endActionMode(true);
		activity.getListView().invalidateViews();
	}

	@Override
	public void onNoClicked(Activity dlgActivity) {
		// dialog cancelled, nothing to do
	}

	@Override
	public void onYesClicked(Activity activity) {
		// The cast holds because the dialog was created with this object's FavoritesActivity.
		FavoritesActivity myActivity = (FavoritesActivity) activity;
		for (long itemId : myActivity.getListView().getCheckedItemIds()) {
			try {
				DbObject favorite2Delete = (DbObject) myActivity.getListView().getItemAtPosition((int) itemId);
				favorite2Delete.delete();
			}
			catch (DbObjectException e) {
				ch.corridor5.opm.utilities.Log.w(this, "Could not delete favorite.", e);
				e.showToast(activity, activity.getString(R.string.clearaccesskey_desc3));
			}
		}

		myActivity.getListView().clearChoices();
		myActivity.endActionMode(true);
	}
}

package ch.corridor5.opm.favorites;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.intents.bundles.ActionBundle;
import ch.corridor5.opm.intents.bundles.InvalidateMenuActionBundle;
import ch.corridor5.opm.menu.DragDropFavoritesMenuAction;
import ch.corridor5.opm.menu.ManageFavoritesMenuAction;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to show the favorites list. The favorites list can be changed:
 * <ul>
 * <li>Delete favorites</li>
 * <li>Re-order favorites</li>
 * <li>Rename favorites</li>
 * </ul>
 * 
 */
public class FavoritesActivity extends SherlockListActivity implements AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Non-null while the contextual action bar is shown. onItemClick starts it or updates it, and
	 * endActionMode clears it.
	 */
	private ActionMode actionMode = null;

	/** List with menu actions in this activity. */
	private List<MenuAction> menuActionList = new ArrayList<MenuAction>();

	/**
	 * Only a DragNDropAdapter is updated. Any other adapter leaves a drop without effect.
	 */
	private DropListener mDropListener = new DropListener() {
		@Override
		public void onDrop(int from, int to) {
			ListAdapter adapter = getListAdapter();
			if (adapter instanceof DragNDropAdapter) {
				((DragNDropAdapter) adapter).onDrop(from, to);
				getListView().invalidateViews();
			}
		}
	};

	private RemoveListener mRemoveListener = new RemoveListener() {
		@Override
		public void onRemove(int which) {
			ListAdapter adapter = getListAdapter();
			if (adapter instanceof DragNDropAdapter) {
				((DragNDropAdapter) adapter).onRemove(which);
				getListView().invalidateViews();
			}
		}
	};

	private DragListener mDragListener = new DragListener() {

		int backgroundColor = 0xe0103010;
		int defaultBackgroundColor;

		@Override
		public void onStartDrag(View itemView) {
			itemView.setVisibility(View.INVISIBLE);
			// The color is kept in a single field, so only one drag at a time can be restored
			// correctly.
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);
		}

		@Override
		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
		}

		@Override
		public void onDrag(int x, int y, ListView listView) {
			// not used
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the view resource file
		setContentView(R.layout.dragndroplistview);

		// fill list with favorites
		refreshList();

		// set the listeners on the list
		DragNDropListView listView = (DragNDropListView) this.getListView();
		listView.setDropListener(mDropListener);
		listView.setRemoveListener(mRemoveListener);
		listView.setDragListener(mDragListener);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		// Multiple choice makes clicks toggle check marks, and onItemClick counts those marks.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// use home as up
		getSupportActionBar().setTitle(R.string.manage_fav);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// when pausing this Activity, save all favorite orders
		int counter = 0;
		// The list position becomes the stored order, so a drag-and-drop result is persisted here.
		List<DbObject> favoritesList = ((DragNDropAdapter) getListAdapter()).getContent();

		for (DbObject favorite : favoritesList) {
			try {
				// only update when order is different
				if (Integer.parseInt(favorite.getAttributeValue(DbObject.Attribute.FavoriteOrder,
						Integer.valueOf(99999))) != counter) {
					// A missing order reads as 99999 and is therefore rewritten. For stored orders
					// 0, 2, 1 at positions 0, 1, 2, only the second and third favorites are saved,
					// as 1 and 2.
					favorite.setAttribute(DbObject.Attribute.FavoriteOrder, counter);
					favorite.saveAttributes();
				}
			}
			catch (DbObjectException e) {
				Log.e(this, "Could not update favorite order.", e);
				e.showToast(this, getString(R.string.clearaccesskey_desc3));
			}
			// The counter advances for every favorite, also after a failed save, so each
			// favorite keeps its list position as order.
			counter++;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// relase resources from previous menu actions
		// and create the menu actions for this activity

		List<MenuAction> newMenuActionList = new ArrayList<MenuAction>();
		newMenuActionList.add(new DragDropFavoritesMenuAction(this));

		for (MenuAction menuAction : newMenuActionList) {
			// The new actions are opened before the previous ones are closed.
			menuAction.open();
		}
		for (MenuAction menuAction : menuActionList) {
			menuAction.close();
		}
		menuActionList = newMenuActionList;

		return true;
	}

	@Override
	public void onBackPressed() {
		// create a bundle to pass the information to the map activity
		ActionBundle actionBundle = new ActionBundle();
		// The result asks the calling activity to invalidate its menu.
		actionBundle.addActionToBundle(new InvalidateMenuActionBundle());
		this.setResult(RESULT_OK, actionBundle.createIntent(this));
		// finish this activity (not going back to the previous menu)
		this.finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// prepare all menu actions
		menu.clear();
		for (MenuAction menuAction : menuActionList) {
			menuAction.OnPrepareMenu(menu);
		}

		return true;
	}

	/**
	 * Update the list view with the current favorites order.
	 */
	public void refreshList() {
		try {
			// get the favorites from the database
			// sort the favorites order
			List<DbObject> favoritesList = DbObjectFactory.getInstance().getDbObjects(DbObject.ObjectType.Favorite);
			// Each refresh builds a new adapter with one layout at index 0, which replaces the
			// previous list and its order.
			favoritesList = ManageFavoritesMenuAction.sortFavoritesByOrder(favoritesList);

			// add the favorites to the Adapter - this will update the list component
			setListAdapter(new DragNDropAdapter(this, new int[] { R.layout.dragitemselected }, new int[] { R.id.favname },
					favoritesList, 0));
		}
		catch (DbObjectException e) {
			Log.e(this, "Could not read favorites.", e);
			e.showToast(this, getString(R.string.clearaccesskey_desc3));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			result = true;
			break;
		default:
			for (MenuAction menuAction : menuActionList) {
				if (menuAction.OnMenuClick(item)) {
					result = true;
					break;
				}
			}
			break;
		}

		return result;
	}

	/**
	 * Finishes the actionMode.
	 * 
	 * @param doFinish
	 *            If 'true' the actionMode will really be finished, if 'false' only the reference is dropped.
	 */
	public void endActionMode(boolean doFinish) {
		// Passing false only drops the reference. This is used when the mode is already ending.
		if ((actionMode != null) && (doFinish)) {
			actionMode.finish();
		}
		actionMode = null;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true marks the long click as consumed.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// get the number of checked items
		int checkedItems = HelperFunctions.getCheckedItemCount(getListView());
		// In multiple-choice mode the check state has already been toggled when this runs, so the
		// count includes this click.
		if (checkedItems > 0) {
			if (actionMode == null) {
				// start the action mode
				actionMode = startActionMode(new FavoritesActionMode(this, position));
			}
			else {
				// invalidate to update if button need changes
				actionMode.invalidate();
			}
			// set the title according to checked elements
			if (checkedItems > 1) {
				actionMode.setTitle(String.format(getString(R.string.selected_entries), checkedItems));
			}
			// for one element display the name
			else if (checkedItems == 1) {
				// The checked id is used as a position, since the adapter returns the position as
				// the id.
				DbObject dbObject = (DbObject) ((DragNDropListView) getListView()).getAdapter().getItem(
						(int) getListView().getCheckedItemIds()[0]);
				if (dbObject != null) {
					actionMode.setTitle(dbObject.getAttributeValue(DbObject.Attribute.FavoriteName, ""));
				}
			}
		}
		// when no item is checked any more, end the action mode
		else {
			// Finishing the mode triggers onDestroyActionMode, which reloads the list.
			endActionMode(true);
		}
	}
}

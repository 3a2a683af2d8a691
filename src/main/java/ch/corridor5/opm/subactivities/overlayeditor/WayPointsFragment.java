package ch.corridor5.opm.subactivities.overlayeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.IconFactory;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;
import java.util.Map;

public class WayPointsFragment extends OverlayEditorFragment {

	private static final int MENU_ADD = 31;

	private static final String ITEM_WPT_ICON = "item_wpt_icon";
	private static final String ITEM_WPT_COORDS = "item_wpt_coords";


	@Override
	protected SimpleAdapter createAdapter(List<Map<String, Object>> newDbObjectMapList) {
		SimpleAdapter simpleAdapter = new SimpleAdapter(getSherlockActivity(), newDbObjectMapList, R.layout.waypointlistitem, new String[] { "item_name",
				ITEM_WPT_COORDS, ITEM_WPT_ICON }, new int[] { R.id.name, R.id.coordinates, R.id.icon });
		// SimpleAdapter cannot bind a Bitmap to an ImageView by itself, so the icon column needs
		// this binder.
		simpleAdapter.setViewBinder(new WaypointIconViewBinder());
		return simpleAdapter;
	}


	@Override
	protected String getListHeader() {
		// %,d groups digits by locale, so 1234 rows give "#1,234" in English formatting.
		return String.format("#%,d %s", getListAdapter().getCount(), getString(R.string.nmbrwpts_txt));
	}


	/**
	 * Prepare the Screen's standard options menu to be displayed.
	 * <p>
	 * This is called right before the menu is shown, every time it is shown. You
	 * can use this method to efficiently enable/disable items or otherwise
	 * dynamically modify the contents.
	 * 
	 * @param menu
	 *            The options menu as last shown or first initialized by onCreateOptionsMenu().
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		menu.add(Menu.NONE, MENU_ADD, 2, R.string.CONTEXT_TRKPTADD).setIcon(android.R.drawable.ic_menu_add);
	}


	/**
	 * This hook is called whenever an item in your options menu is selected.
	 * 
	 * @param item
	 *            The menu item that was selected.
	 * @return boolean Return false to allow normal menu processing to proceed,
	 *         true to consume it here.
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean retVal;

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		retVal = false;
		switch (item.getItemId()) {
			case MENU_ADD:
				// create new
				try {
					DbObject dbObject = new DbObject(getObjectType());
					// The default name is numbered by the current row count. For example, 5 rows
					// give the format argument 5.
					dbObject.setName(String.format(getString(R.string.defaultwptname), getListAdapter().getCount()));
					// Every new waypoint gets one point, so readers of getPoints().get(0) find a
					// position.
					dbObject.addPoint(new MapPosition());
					// Saving comes first so getId below yields the stored id passed to the detail
					// activity.
					dbObject.saveAll();

					// edit item in item details activity
					Intent wpDetailsIntent = new Intent(getSherlockActivity(), WayPointDetailActivity.class);
					wpDetailsIntent.setAction(SwissOnAndroid.INTENT_EDITWPDETAILS);
					wpDetailsIntent.putExtra("trackid", Long.toString(dbObject.getId()));
					startActivity(wpDetailsIntent);
					retVal = true;
				}
				catch (DbObjectException e) {
					Log.e(this, "Could not add waypoint.", e);
					retVal = true;
				}
				break;
		}
		return retVal;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ListView updates check states before onItemClick, so this count already includes the
		// click.
		int checkedItemCount = HelperFunctions.getCheckedItemCount(getListView());
		@SuppressWarnings("unchecked")
		Map<String, Object> mapItem = (Map<String, Object>) getListAdapter().getItem(position);
		// Rows without item_dbobject are never left checked by a click. In the action mode, a
		// checked row of that kind signals an inverted selection.
		if (mapItem.get("item_dbobject") != null) {
			if (checkedItemCount > 0) {
				// selection mode
				if (this.actionMode == null) {
					// start action mode
					this.actionMode = getSherlockActivity().startActionMode(new WayPointsActionMode(this));

				}
				else {
					this.actionMode.invalidate();
				}
				WayPointsActionMode.refreshActionBar(WayPointsFragment.this);
			}

			else {
				// leave action mode
				endActionMode(true);
			}
		}
		else {
			// unselect inverted selection item
			getListView().setItemChecked(position, false);
		}
	}


	@Override
	protected DbObject.ObjectType getObjectType() {
		return DbObject.ObjectType.Waypoint;
	}


	@Override
	protected void fillItem(DbObject dbObject, Map<String, Object> mapItem) throws DbObjectException {
		mapItem.put("item_name", dbObject.getName());
		mapItem.put("item_dbobject", dbObject);

		Bitmap bmp;

		// Falls back to the "waypoint" icon when no IconId attribute is set.
		if (dbObject.getAttributeValue(DbObject.Attribute.IconId, null) != null) {
			bmp = IconFactory.getInstance().getIconForName(dbObject.getAttributeValue(DbObject.Attribute.IconId, null));
		}
		else {
			bmp = IconFactory.getInstance().getIconForName("waypoint");
		}

		// bmp is immutable, therefore we need to create a new mutable bitmap an copy the image data
		Bitmap waypointBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
		Canvas canvas = new Canvas(waypointBmp);
		canvas.drawBitmap(bmp, 0, 0, null);
		waypointBmp.setDensity(254);

		// With no points, no coordinates entry is stored and that row's coordinates view gets no
		// value.
		if (dbObject.getPoints().size() > 0) {
			String formattedCoords = ((MapPosition) dbObject.getPoints().get(0)).toString(Settings.defaultCoordDisplay);
			mapItem.put(ITEM_WPT_COORDS, formattedCoords);
		}
		mapItem.put(ITEM_WPT_ICON, waypointBmp);
	}
}

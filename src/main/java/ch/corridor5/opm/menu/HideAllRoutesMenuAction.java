package ch.corridor5.opm.menu;

import ch.corridor5.opm.R;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This menu action hides all visible routes.
 */
public class HideAllRoutesMenuAction implements MenuAction {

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
	 * Generates a menu for hiding all routes.
	 */
	@Override
	public void OnPrepareMenu(Menu menu) {
		try {
			// The query runs before the item is added. If it throws, no hide-all entry appears in
			// the menu at all.
			List<DbObject> routeList = DbObjectFactory.getInstance().getDbObjects(DbObject.ObjectType.Route);
			MenuItem myMenu = menu.add(15, Menu.NONE, 5, R.string.MENU_HIDEALL);
			myMenu.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			// Enable the menu if there are any routes
			if (routeList != null && !routeList.isEmpty()) {
				// The item is enabled whenever any route exists, even if every route is already
				// hidden.
				myMenu.setEnabled(true);
			} else {
				myMenu.setEnabled(false);
			}
		} catch (DbObjectException e) {
			Log.w(this,  "Could not read route list.", e);
		}
	}


	/**
	 * Makes all visible routes invisible.
	 */
	@Override
	public boolean OnMenuClick(MenuItem item) {
		// The click counts as handled even when reading or updating the routes fails.
		boolean handled = true;
		if (item.getGroupId() == 15) {		// If the hide all extra action was clicked
			try {
				List<DbObject> routeList = DbObjectFactory.getInstance().getDbObjects(DbObject.ObjectType.Route);
				List<Long> routeIdList = new ArrayList<Long>();
				for (DbObject dbObject : routeList) {
					// Routes without an IsVisible attribute count as visible and are hidden too.
					if (Boolean.parseBoolean(dbObject.getAttributeValue(DbObject.Attribute.IsVisible, Boolean.valueOf(true)))) {
						routeIdList.add(Long.valueOf(dbObject.getId()));
					}
				}
				Map<DbObject.Attribute, Object> attributeMap = new HashMap<DbObject.Attribute, Object>();
				attributeMap.put(DbObject.Attribute.IsVisible, false);
				// Only routes that are currently visible are updated.
				DbObjectFactory.getInstance().bulkUpdateAttributes(routeIdList, false, null, attributeMap);
			} catch (DbObjectException e) {
				Log.w(this,  "Could not read route list.", e);
			}
		} else {
			handled = false;
		}
		return handled;
	}


}

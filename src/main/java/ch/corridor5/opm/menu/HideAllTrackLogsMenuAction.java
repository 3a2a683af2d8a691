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
 * This menu action hides all visible tracklogs.
 */
public class HideAllTrackLogsMenuAction implements MenuAction {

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
	 * Generates a menu for hiding all tracklogs.
	 */
	@Override
	public void OnPrepareMenu(Menu menu) {
		try {
			// The query runs before the item is added. If it throws, no hide-all entry appears in
			// the menu.
			List<DbObject> trackLogList = DbObjectFactory.getInstance().getDbObjects(DbObject.ObjectType.TrackLog);
			MenuItem myMenu = menu.add(18, Menu.NONE, 5, R.string.MENU_HIDEALL);
			myMenu.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			// Enable the menu if there are any tracklogs
			if (trackLogList != null && !trackLogList.isEmpty()) {
				// The item is enabled whenever any tracklog exists, even if all are already
				// hidden.
				myMenu.setEnabled(true);
			} else {
				myMenu.setEnabled(false);
			}
		} catch (DbObjectException e) {
			Log.w(this,  "Could not read tracklog list.", e);
		}
	}


	/**
	 * Makes all visible tracklogs invisible.
	 */
	@Override
	public boolean OnMenuClick(MenuItem item) {
		// The click counts as handled even when reading or updating the tracklogs fails.
		boolean handled = true;
		if (item.getGroupId() == 18) {		// If the hide all extra action was clicked
			try {
				List<DbObject> trackLogList = DbObjectFactory.getInstance().getDbObjects(DbObject.ObjectType.TrackLog);
				List<Long> trackLogIdList = new ArrayList<Long>(); 
				for (DbObject dbObject : trackLogList) {
					// Tracklogs without an IsVisible attribute count as visible and are hidden
					// too.
					if (Boolean.parseBoolean(dbObject.getAttributeValue(DbObject.Attribute.IsVisible, Boolean.valueOf(true)))) {
						trackLogIdList.add(Long.valueOf(dbObject.getId()));				// Add it to the list of objects to make invisible
					}
				}
				Map<DbObject.Attribute, Object> attributeMap = new HashMap<DbObject.Attribute, Object>();
				attributeMap.put(DbObject.Attribute.IsVisible, false);
				// Only the collected visible tracklogs are updated.
				DbObjectFactory.getInstance().bulkUpdateAttributes(trackLogIdList, false, null, attributeMap);
			} catch (DbObjectException e) {
				Log.w(this,  "Could not read tracklog list.", e);
			}
		} else {
			handled = false;
		}
		return handled;
	}


}

/*
 * Offers a "show all" entry for routes (group 14) that is enabled only while at least one route is
 * stored, and on a tap makes every hidden route visible in one bulk update. Both methods read the
 * full route list from the database object factory each time. A failure to read it is logged as a
 * warning and otherwise ignored.
 */
package ch.corridor5.opm.menu;

import ch.corridor5.opm.R;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObject.Attribute;
import ch.corridor5.opm.tracker.DbObject.ObjectType;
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
 * This class is a menu action to show all routes.
 * 
 */
public class ShowAllRoutesMenuAction implements MenuAction
{

    @Override
    public void open()
    {
    }

    @Override
    public void close()
    {
    }

    @Override
    public void OnPrepareMenu(Menu menu)
    {
        // The item is added inside the try, so if reading the routes throws, no entry appears in
        // the menu at all.
        try {

            List<DbObject> routeList = DbObjectFactory.getInstance()
                    .getDbObjects(
                            ObjectType.Route);

            MenuItem myMenu = menu
                    .add(
                            14,
                            0,
                            5,
                            R.string.MENU_SHOWALL);

            myMenu.setIcon(android.R.drawable.ic_menu_view);
            myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            // A null or empty route list disables the entry, so there is nothing to request when
            // no route exists.
            if (routeList != null && !routeList.isEmpty())
                myMenu.setEnabled(true);
            else
                myMenu.setEnabled(false);


        } catch (DbObjectException e) {
            Log.w(this, "Could not read route list.", e);
        }

    }

    @Override
    public boolean OnMenuClick(MenuItem item)
    {
        boolean handled = false;

        if (item.getGroupId() == 14)
        {
            // Set before the database work, so the click counts as handled even when reading or
            // updating fails.
            handled = true;

            try {

                List<DbObject> routeList = DbObjectFactory.getInstance()
                        .getDbObjects(
                                ObjectType.Route);

                List<Long> routeIdList = new ArrayList<Long>();

                for (DbObject path : routeList) {

                    boolean isVisible = Boolean.parseBoolean(path.getAttributeValue(Attribute.IsVisible,
                            false));

                    // Boolean.parseBoolean yields true only for the text "true" in any letter
                    // case, so a null or any other value counts as hidden and that route's id is
                    // collected.
                    if (isVisible != true)
                        routeIdList.add(path.getId());
                }

                Map<Attribute, Object> params = new HashMap<Attribute, Object>();

                params.put(Attribute.IsVisible, true);

                // One bulk call sets IsVisible to true for all collected ids; routes already
                // visible are left out of the list, so they are not written again.
                DbObjectFactory.getInstance()
                        .bulkUpdateAttributes(
                                routeIdList,
                                false,
                                null,
                                params);

            } catch (DbObjectException e) {
                Log.w(this, "Could not read route list.", e);
            }
        }

        return handled;
    }

}

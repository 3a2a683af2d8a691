/*
 * Builds a submenu in group 3 that lists every map name the map configurator factory reports, with
 * one checkable item per map, and switches maps when one of those items is tapped. OnPrepareMenu
 * reads the current map name from the main activity's panel controller and checks the entry that
 * matches it. OnMenuClick passes the tapped title to the main activity and then invalidates the
 * options menu, which runs OnPrepareMenu again so the check mark follows the new map.
 */
package ch.corridor5.opm.menu;

import android.util.DisplayMetrics;
import android.view.Display;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.menu.drawer.MyDrawerHandler;
import ch.corridor5.opm.model.MapConfiguratorFactory;
import ch.corridor5.opm.utilities.Settings;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * This class adds a menu with all available maps to the menubar.
 * 
 */
public class SelectMapMenuAction implements MenuAction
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
        // Item ids start at 1 so that OnMenuClick can tell map entries (id > 0) apart from the
        // submenu header, which is added with id 0 in the same group 3.
        int counter = 1;
        MapPanelController panelController = OutdoorAtlasApp.getMainActivity()
                .getPanelController();

        SubMenu myMenu = menu.addSubMenu(
                3,
                0,
                0,
                R.string.MENU_MAPS);

        DisplayMetrics metrics = new DisplayMetrics();
        // Width threshold in pixels for putting the submenu in the action bar, scaled by the
        // screen density correction; with a correction of 1.5 the limit is 1050 pixels.
        double limitSize = 700.0f * Settings.screenDpiCorrection;

        Display display = OutdoorAtlasApp.getMainActivity()
                .getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        // On a split action bar, or on a screen at least as wide as the limit, the submenu goes
        // into the bar when there is room; otherwise flag 0 clears every show-as-action flag and
        // it stays in the overflow.
        if (MyDrawerHandler.isActionBarSplitted()
                || metrics.widthPixels >= limitSize)
        {
            myMenu.getItem()
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        else
        {
            myMenu.getItem()
                    .setShowAsAction(0);
        }

        myMenu.setIcon(R.drawable.locationmap);

        // set default checked map

        String currentMapName = panelController.getPanel()
                .getMapConfig()
                .getCurrentMap()
                .getMapName();

        for (String mapName : MapConfiguratorFactory.getInstance()
                .getMapNames()) {
            MenuItem menuItem = myMenu
                    .add(3,
                            counter,
                            counter,
                            mapName)
                    .setCheckable(true);

            // specify specific details like an icon
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT
                    | MenuItem.SHOW_AS_ACTION_ALWAYS);

            menuItem.setIcon(MapConfiguratorFactory.getInstance()
                    .getIconForMapName(mapName));

            String[] scaleNames = MapConfiguratorFactory
                    .getInstance()
                    .getMapScaleNamesForMapName(mapName);

            // An entry is checked when any of its map's scale names equals the current map name,
            // and the loop stops at the first match; an empty scale list never calls setChecked
            // for that entry.
            for (String mapScaleName : scaleNames) {
                
                if (mapScaleName.equals(currentMapName)) {
                    menuItem.setChecked(true);
                    break;
                }
                else
                    menuItem.setChecked(false);
            }

            counter++;
        }


    }

    @Override
    public boolean OnMenuClick(MenuItem item)
    {
        boolean handled = false;

        if ((item.getGroupId() == 3) &&
                (item.getItemId() > 0))
        {
            // switch the map to the selected one
            String newMapName = item.getTitle()
                    .toString();

            // The title is used directly as the map name, so entry titles must stay exactly the
            // names the factory returned.
            if (newMapName != null) {
                OutdoorAtlasApp.getMainActivity()
                        .switchMaps(newMapName);
                OutdoorAtlasApp.getMainActivity()
                        .invalidateOptionsMenu();
            }

            handled = true;
        }

        return handled;
    }

}

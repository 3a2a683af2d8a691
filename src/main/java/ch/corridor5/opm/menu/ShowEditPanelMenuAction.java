/*
 * Adds a track and way point editor entry (group 6) that opens an edit panel over the main
 * activity's root layout, and greys the entry out while any sub panel is shown. After the panel is
 * installed the options menu is invalidated. The next OnPrepareMenu then sees the sub panel and
 * disables the entry.
 */
package ch.corridor5.opm.menu;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.view.subpanels.EditPanel;
import ch.corridor5.opm.view.subpanels.SubPanel;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * This class is a menu action to show the track/way point editor panel.
 * 
 */
public class ShowEditPanelMenuAction implements MenuAction
{

    public ShowEditPanelMenuAction()
    {
    }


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
        MenuItem myMenu;

        myMenu = menu.add(
                6,
                0,
                5,
                R.string.menu_trackeditor);

        myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        SubPanel lastSubPanel = OutdoorAtlasApp.getMainActivity()
                .getSubPanel();

        // Any open sub panel disables the entry, so this menu never opens the editor on top of
        // another panel.
        if (lastSubPanel != null) {
            myMenu.setEnabled(false);
        }
        else {
            myMenu.setEnabled(true);
        }
    }

    @Override
    public boolean OnMenuClick(MenuItem item)
    {
        if (item.getGroupId() == 6) {
            MapPanelController mpc = OutdoorAtlasApp.getMainActivity()
                    .getPanelController();

            // The panel is given the root layout to attach to and the panel controller it works
            // with.
            SubPanel panel = new EditPanel(
                    OutdoorAtlasApp.getMainActivity()
                            .getRootLayout(),
                    mpc);

            OutdoorAtlasApp.getMainActivity()
                    .setSubPanel(panel);

            OutdoorAtlasApp.getMainActivity()
                    .invalidateOptionsMenu();
        }

        return false;
    }

}

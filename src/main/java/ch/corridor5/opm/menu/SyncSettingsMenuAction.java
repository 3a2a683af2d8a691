/*
 * Adds a sync setup entry (group 29) to the overflow menu that opens the sync settings screen. The
 * entry is disabled while a track synchronization is running.
 */
package ch.corridor5.opm.menu;

import android.app.Activity;
import android.content.Intent;

import ch.corridor5.opm.R;
import ch.corridor5.opm.subactivities.settings.SyncSettingsDlg;
import ch.corridor5.opm.synchronizer.AbstractTrackSynchronizer;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class SyncSettingsMenuAction implements MenuAction
{

    private Activity activity = null;


    public SyncSettingsMenuAction(Activity activity)
    {
        this.activity = activity;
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
        MenuItem myMenu = menu.add(
                29,
                0,
                5,
                R.string.sync_setup);

        myMenu.setIcon(R.drawable.settings);
        myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // The running flag is read only when the menu is prepared, so the entry changes state only
        // once the menu is rebuilt.
        if (AbstractTrackSynchronizer.isRunning)
        {
            myMenu.setEnabled(false);
        }
        else
        {
            myMenu.setEnabled(true);
        }
    }

    @Override
    public boolean OnMenuClick(MenuItem item)
    {
        boolean handled = false;

        if (item.getGroupId() == 29) {

            Intent syncIntent = new Intent(activity, SyncSettingsDlg.class);
            // Request code 0 identifies this screen's reply to the calling activity's
            // onActivityResult.
            activity.startActivityForResult(syncIntent, 0);
            handled = true;
        }

        return handled;
    }

}

/*
 * Adds an always-visible sync entry (group 9) that starts track synchronization after a series of
 * checks and a confirmation. A tap works through the checks in a fixed order: a sync already
 * running, sync not set up, then the pro version flag. Each failed check shows a message instead.
 * Only when all pass does a yes/no dialog appear, and its yes callback starts the sync service
 * client.
 */
package ch.corridor5.opm.menu;

import android.app.Activity;

import ch.corridor5.opm.R;
import ch.corridor5.opm.fragmentdlg.MessageDlg;
import ch.corridor5.opm.fragmentdlg.YesNoDlg;
import ch.corridor5.opm.synchronizer.TrackSynchronizerServiceClient;
import ch.corridor5.opm.utilities.Settings;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class SyncTracksMenuAction implements MenuAction, YesNoDlg.YesNoDlgListener
{

    private TrackSynchronizerServiceClient trackSynchronizerServiceClient = null;
    private Activity activity = null;

    public SyncTracksMenuAction(Activity activity, TrackSynchronizerServiceClient trackSynchronizerServiceClient)
    {
        this.activity = activity;
        this.trackSynchronizerServiceClient = trackSynchronizerServiceClient;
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
                9,
                0,
                5,
                R.string.sync_start);

        myMenu.setIcon(R.drawable.sync);
        myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean OnMenuClick(MenuItem item)
    {
        boolean handled = false;

        if (item.getGroupId() == 9) {

            // Set first because every branch shows some dialog, so each tap in group 9 is
            // consumed.
            handled = true;

            // The running check comes first, so a user with sync set up and the pro version still
            // gets the "is running" message and no second start.
            if (trackSynchronizerServiceClient.isActive())
            {
                MessageDlg.getAsDialog(activity, activity.getString(R.string.mapdloadinfo_title), activity.getString(R.string.sync_dlg_isrunning_sum), null).show();
            }
            else
            if (Settings.syncIsActive == false)
            {
                MessageDlg.getAsDialog(activity, activity.getString(R.string.mapdloadinfo_title), activity.getString(R.string.sync_dlg_notsetup_sum), null).show();
            }
            else
            if (Settings.isProVersionEnabled)
            {
                // This object is the dialog's listener, so the answer arrives in onYesClicked or
                // onNoClicked.
                YesNoDlg.getAsDialog(activity, activity.getString(R.string.movedatastoragetitle), activity.getString(R.string.sync_dlg_startnow_sum), this).show();
            }
            else
            {
                MessageDlg.getAsDialog(activity, activity.getString(R.string.mapdloadinfo_title), activity.getString(R.string.proversion_only), null).show();
            }
        }

        return handled;
    }

    @Override
    public void onYesClicked(Activity dlgActivity)
    {
        // Starts the sync with the activity given to the constructor, not with the dialog's
        // activity argument.
        trackSynchronizerServiceClient.start(activity);
    }

    /**
     * Declining changes nothing, and no sync is started.
     */
    @Override
    public void onNoClicked(Activity dlgActivity)
    {
    }
}

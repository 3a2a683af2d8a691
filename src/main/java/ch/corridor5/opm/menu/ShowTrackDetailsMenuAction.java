/*
 * Adds an always-visible details entry (group 22) for one track and opens the path editor activity
 * for it. The track id travels as a decimal string under the extra key "trackid". The activity is
 * started for result with request code 8199, so the caller's onActivityResult can tell this reply
 * from others.
 */
package ch.corridor5.opm.menu;

import android.app.Activity;
import android.content.Intent;

import ch.corridor5.opm.R;
import ch.corridor5.opm.subactivities.overlayeditor.PathEditorActivity;
import ch.corridor5.opm.tracker.DbObject;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * This class is a menu action to show the track details activity.
 *
 */
public class ShowTrackDetailsMenuAction implements MenuAction
{


    /**
     * The track whose id is sent; it must be non-null by the time the entry is tapped.
     */
    private DbObject           track    = null;
    private Activity           activity = null;


    public ShowTrackDetailsMenuAction (Activity activity, DbObject track)
    {
        this.track = track;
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
        MenuItem myMenu = menu
                .add(22,
                        0,
                        0,
                        R.string.CONTEXT_TRKDETAILS);

        myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        myMenu.setIcon(R.drawable.collectionsviewaslist);
    }


    @Override
    public boolean OnMenuClick(MenuItem item)
    {
        boolean handled = false;

        if (item.getGroupId() == 22) {
            Intent intent = new Intent(activity,
                    PathEditorActivity.class);
            // The id is turned into text, so id 42 travels as "42".
            intent.putExtra("trackid", Long.toString(track.getId()));
            activity.startActivityForResult(intent, 8199);
            handled = true;
        }

        return handled;
    }

}

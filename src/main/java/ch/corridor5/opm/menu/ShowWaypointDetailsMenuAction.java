/*
 * Adds an always-visible details entry (group 20) for one way point and opens the way point detail
 * activity with the edit-details intent action. The activity is started for result so the calling
 * activity receives its reply.
 */
package ch.corridor5.opm.menu;

import android.app.Activity;
import android.content.Intent;

import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.subactivities.overlayeditor.WayPointDetailActivity;
import ch.corridor5.opm.tracker.DbObject;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * This class is a menu action to show the way point details activity.
 *
 */
public class ShowWaypointDetailsMenuAction implements MenuAction
{


    /**
     * The way point whose id is sent; it must be non-null by the time the entry is tapped.
     */
    private DbObject           waypoint    = null;
    private Activity           activity = null;


    public ShowWaypointDetailsMenuAction (Activity activity, DbObject waypoint)
    {
        this.waypoint = waypoint;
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
                .add(20,
                        0,
                        0,
                        R.string.CONTEXT_WPDETAILS);

        myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        myMenu.setIcon(R.drawable.collectionsviewaslist);
    }


    @Override
    public boolean OnMenuClick(MenuItem item)
    {
        boolean handled = false;

        if (item.getGroupId() == 20) {
            Intent intent = new Intent(activity,
                    WayPointDetailActivity.class);
            intent.setAction(SwissOnAndroid.INTENT_EDITWPDETAILS);
            // The way point id goes under the key "trackid" as a decimal string, so id 42 becomes
            // "42".
            intent.putExtra("trackid", Long.toString(waypoint.getId()));
            // Request code 8200 lets the starting activity's onActivityResult tell this reply from
            // the track details reply, which uses 8199.
            activity.startActivityForResult(intent, 8200);
            handled = true;
        }

        return handled;
    }

}

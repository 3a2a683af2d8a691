package ch.corridor5.opm.menu;

import android.app.Activity;
import android.content.Intent;

import ch.corridor5.opm.R;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * This class is a menu action to start a new activity
 *
 */
public class StartActivityMenuAction implements MenuAction
{

    private Activity    activity = null;
    private Intent      intent      = null;
    /**
     * Default group used by the single-item constructor.
     */
    private int         groupId     = 27;
    private int         itemId      = 0;


    /**
     * Use this constructor in case of only one menu item that calls an activity
     */
    public StartActivityMenuAction(Activity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * Use this constructor in case of many menu items to call an activity
     */
    public StartActivityMenuAction(Activity activity, Intent intent, int groupId, int itemId)
    {
        this.activity = activity;
        this.intent = intent;
        this.groupId = groupId;
        this.itemId = itemId;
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
        // Every instance uses the same shape details title, whatever the intent starts.
        MenuItem myMenu = menu
                .add(groupId,
                        itemId,
                        5,
                        R.string.CONTEXT_SHAPEDETAILS);

        myMenu.setIcon(R.drawable.collectionsviewaslist);
        myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }


    @Override
    public boolean OnMenuClick(MenuItem item)
    {
        boolean handled = false;

        if (item.getGroupId() == groupId && item.getItemId() == itemId) {
            activity.startActivity(intent);
            handled = true;
        }

        return handled;
    }

}

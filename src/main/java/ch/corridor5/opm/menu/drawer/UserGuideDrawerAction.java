/*
 * Drawer entry for the user guide. On click it opens the manual URL from string resources with an
 * ACTION_VIEW intent, so any app that can view that URL handles it.
 */
package ch.corridor5.opm.menu.drawer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import ch.corridor5.opm.R;

public class UserGuideDrawerAction implements DrawerAction
{
    private Activity activity = null;


    public UserGuideDrawerAction(Activity activity)
    {
        this.activity = activity;
    }


    @Override
    public String getTitle()
    {
        return activity.getString(R.string.manual_txt);
    }


    @Override
    public Drawable getIcon()
    {
        return activity.getResources().getDrawable(R.drawable.actionhelp);
    }


    @Override
    public void onClick()
    {
        //Show user guide
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.manual_url)));
        // startActivity throws ActivityNotFoundException when no installed app can handle the URL,
        // and nothing here catches it.
        activity.startActivity(browserIntent);
    }

}

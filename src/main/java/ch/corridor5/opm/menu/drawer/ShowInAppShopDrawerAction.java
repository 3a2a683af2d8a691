/*
 * Drawer entry for the in-app shop. Its title and icon come from the given activity's resources,
 * and a click starts InAppShopActivity.
 */
package ch.corridor5.opm.menu.drawer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import ch.corridor5.opm.R;
import ch.corridor5.opm.shop.InAppShopActivity;

public class ShowInAppShopDrawerAction implements DrawerAction
{
    private Activity activity = null;


    public ShowInAppShopDrawerAction(Activity activity)
    {
        this.activity = activity;
    }


    @Override
    public String getTitle()
    {
        return activity.getString(R.string.MENU_INAPPSHOP);
    }


    @Override
    public Drawable getIcon()
    {
        return activity.getResources().getDrawable(R.drawable.plugins);
    }


    @Override
    public void onClick()
    {
        Intent shopIntent = new Intent(activity, InAppShopActivity.class);
        // Started with plain startActivity, so unlike the favorites and settings entries no result
        // comes back.
        activity.startActivity(shopIntent);
    }

}

/*
 * Drawer entry for managing favorites. Its title and icon come from the given activity, and a
 * click opens FavoritesActivity for a result.
 */
package ch.corridor5.opm.menu.drawer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import ch.corridor5.opm.R;
import ch.corridor5.opm.favorites.FavoritesActivity;

public class OrganizeFavoritesDrawerAction implements DrawerAction
{
    private Activity activity = null;


    public OrganizeFavoritesDrawerAction(Activity activity)
    {
        this.activity = activity;
    }


    @Override
    public String getTitle()
    {
        return activity.getString(R.string.manage_fav);
    }


    @Override
    public Drawable getIcon()
    {
        return activity.getResources().getDrawable(R.drawable.ratingimportant);
    }


    @Override
    public void onClick()
    {
        Intent dialogIntent = new Intent(activity, FavoritesActivity.class);
        // The launching activity tells this result apart from others by request code 8201 in
        // onActivityResult.
        activity.startActivityForResult(dialogIntent, 8201);
    }

}

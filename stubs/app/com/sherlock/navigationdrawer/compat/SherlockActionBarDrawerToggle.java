/*
 * Stand-in for com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle, a small drawer-toggle
 * library for ActionBarSherlock (not served by any registry). Written from the project's callers
 * (menu/drawer/MyDrawerHandler, SwissOnAndroid): the home button opens and closes the drawer, and
 * syncState() shows the drawer image on the home button with the open/close description.
 */
package com.sherlock.navigationdrawer.compat;

import android.app.Activity;
import android.os.Build;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class SherlockActionBarDrawerToggle implements DrawerLayout.DrawerListener
{
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int drawerImageRes;
    private final int openDescRes;
    private final int closeDescRes;

    public SherlockActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDescRes, int closeDescRes)
    {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.drawerImageRes = drawerImageRes;
        this.openDescRes = openDescRes;
        this.closeDescRes = closeDescRes;
    }

    /** Brings the home button in line with the drawer's current open/closed state. */
    public void syncState()
    {
        updateIndicator(drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    /** Opens or closes the drawer when the home button is tapped; other items are not handled. */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item != null && item.getItemId() == android.R.id.home)
        {
            if (drawerLayout.isDrawerVisible(GravityCompat.START))
                drawerLayout.closeDrawer(GravityCompat.START);
            else
                drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return false;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset)
    {
    }

    @Override
    public void onDrawerOpened(View drawerView)
    {
        updateIndicator(true);
    }

    @Override
    public void onDrawerClosed(View drawerView)
    {
        updateIndicator(false);
    }

    @Override
    public void onDrawerStateChanged(int newState)
    {
    }

    private void updateIndicator(boolean isOpen)
    {
        // A tap on home does the opposite of the current state, so the description names that action.
        int descRes = isOpen ? closeDescRes : openDescRes;
        ActionBar actionBar = (activity instanceof SherlockFragmentActivity) ? ((SherlockFragmentActivity) activity).getSupportActionBar() : null;
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        android.app.ActionBar nativeBar = (Build.VERSION.SDK_INT >= 18) ? activity.getActionBar() : null;
        if (nativeBar != null)
        {
            nativeBar.setHomeAsUpIndicator(drawerImageRes);
            nativeBar.setHomeActionContentDescription(descRes);
        }
        else if (actionBar != null)
        {
            actionBar.setIcon(drawerImageRes);
        }
    }
}

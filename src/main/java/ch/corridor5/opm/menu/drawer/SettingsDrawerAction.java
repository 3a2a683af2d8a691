/*
 * Drawer entry for the settings screen. On click it saves the current settings, then opens
 * SettingsDlg for a result from the given activity.
 */
package ch.corridor5.opm.menu.drawer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import ch.corridor5.opm.R;
import ch.corridor5.opm.subactivities.settings.SettingsDlg;
import ch.corridor5.opm.utilities.Settings;

public class SettingsDrawerAction implements DrawerAction
{
    private Activity activity = null;


    public SettingsDrawerAction(Activity activity)
    {
        this.activity = activity;
    }


    @Override
    public String getTitle()
    {
        return activity.getString(R.string.MENU_SETTINGS);
    }


    @Override
    public Drawable getIcon()
    {
        return activity.getResources().getDrawable(R.drawable.actionsettings);
    }


    @Override
    public void onClick()
    {
        // The save runs before the dialog is launched.
        Settings.saveSettings();

        Intent dialogIntent = new Intent(activity, SettingsDlg.class);
        // The launching activity tells this result apart by request code 8195 in onActivityResult.
        activity.startActivityForResult(dialogIntent, 8195);
    }

}

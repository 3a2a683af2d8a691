/*
 * Drawer entry for the overlay editor. Its title and icon come from the given activity's
 * resources, and a click starts OverlayEditorActivity from that activity.
 */
package ch.corridor5.opm.menu.drawer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import ch.corridor5.opm.R;
import ch.corridor5.opm.subactivities.overlayeditor.OverlayEditorActivity;

public class MyShapesManagerDrawerAction implements DrawerAction
{
    private Activity activity = null;


    public MyShapesManagerDrawerAction(Activity mainActivity)
    {
        this.activity = mainActivity;
    }


    @Override
    public String getTitle()
    {
        return activity.getString(R.string.MENU_OVERLAYEDITOR);
    }


    @Override
    public Drawable getIcon()
    {
        return activity.getResources().getDrawable(R.drawable.data);
    }


    @Override
    public void onClick()
    {
        Intent dialogIntent = new Intent(activity, OverlayEditorActivity.class);
        // The result comes back to the launching activity's onActivityResult with request code 0.
        activity.startActivityForResult(dialogIntent,0);
    }

}

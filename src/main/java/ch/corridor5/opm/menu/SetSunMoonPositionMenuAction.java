/*
 * Adds a menu entry that lets the user type a position by hand for the sun and moon calendar
 * fragment passed to the constructor. A tap on the entry (group 31) opens a position dialog with
 * this object as its listener. The dialog's result arrives later in onSelectPosition, which hands
 * the location on to the fragment.
 */
package ch.corridor5.opm.menu;

import android.app.AlertDialog;

import ch.corridor5.opm.R;
import ch.corridor5.opm.fragmentdlg.OnSelectPositionListener;
import ch.corridor5.opm.fragmentdlg.SetPositionDlg;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.astronomy.SunMoonCalendarFragment;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class SetSunMoonPositionMenuAction implements MenuAction, OnSelectPositionListener
{

    /**
     * Must be set before OnMenuClick runs, since its activity is used to build the dialog and its
     * title.
     */
    private SunMoonCalendarFragment fragment = null;



    public SetSunMoonPositionMenuAction (SunMoonCalendarFragment sunMoonCalendar)
    {
        fragment = sunMoonCalendar;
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
                .add(31,
                        0,
                        5,
                        R.string.setsunmoonpos);

        myMenu.setIcon(R.drawable.settings);
        myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        myMenu.setEnabled(true);
    }

    @Override
    public boolean OnMenuClick(MenuItem item)
    {
        boolean handled = false;

        if (item.getGroupId() == 31)
        {
            // The dialog shows without blocking; the chosen position comes back through
            // onSelectPosition, not as a return value here.
            AlertDialog dlg = SetPositionDlg.getAsDialog(
                    fragment.getActivity(),
                    fragment.getActivity().getString(R.string.setsunmoonpos),
                    this);

            dlg.show();
            handled = true;
        }

        return handled;
    }


    @Override
    public void onSelectPosition(MapPosition mapPosition)
    {
        // Overrides the fragment's location with the position chosen by hand. A null position
        // (no valid input) keeps the location as it was.
        if (mapPosition != null)
        {
            fragment.setManualLocation(MapPosition.getLocation(mapPosition));
        }
    }
}

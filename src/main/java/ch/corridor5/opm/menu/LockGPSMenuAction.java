/*
 * Provides the action bar button that locks the map view to the current GPS position. While the
 * action is open it listens to the GPS singleton and invalidates the options menu on every
 * location or provider event. OnPrepareMenu then redraws the button: the found icon when locked,
 * the searching icon when a fix exists, and a disabled off icon when there is none. Clicks go
 * through the static toggleGPSLock, which reads and changes the lock state on the main activity's
 * panel controller. open and close have to be called in pairs so the listener is removed again.
 */
package ch.corridor5.opm.menu;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.devices.GPS;
import ch.corridor5.opm.view.toasts.OutsideMapAreaToast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class LockGPSMenuAction implements MenuAction, LocationListener {

    @Override
    public void open() {
        // Registers this instance as a listener, and close removes the same instance.
        GPS.getInstance().addListener(this);
    }

    @Override
    public void close() {
        GPS.getInstance().removeListener(this);
    }

    @Override
    public void OnPrepareMenu(Menu menu) {
        MenuItem myMenu;
        myMenu = menu.add(MENUACTION_LOCKPOSITION, 0, 3, R.string.CONTEXT_SHOWPOSITION);
        myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MapPanelController panelController = OutdoorAtlasApp.getMainActivity().getPanelController();
        // There are three states: locked; unlocked with a known position, where the button is
        // enabled so the user can lock; and unlocked with no position, where it is disabled.
        if (panelController.isLockGPSPosition()) {
            myMenu.setIcon(R.drawable.deviceaccesslocationfound);
        } else {
            if (panelController.getCurrentGPSPosition() != null) {
                myMenu.setEnabled(true);
                myMenu.setIcon(R.drawable.deviceaccesslocationsearching);
            } else {
                myMenu.setEnabled(false);
                myMenu.setIcon(R.drawable.deviceaccesslocationoff);
            }
        }            
    }

    @Override
    public boolean OnMenuClick(MenuItem item) {
        boolean processed = true;

        // Both the group and item id 0 have to match, which is the id OnPrepareMenu gives its
        // single item.
        if ((item.getGroupId() == MENUACTION_LOCKPOSITION) && (item.getItemId() == 0)) {
            toggleGPSLock();
        } else {
            processed = false;
        }

        return processed;
    }

    public static void toggleGPSLock() {
        MapPanelController panelController = OutdoorAtlasApp.getMainActivity().getPanelController();
        // Unlocking needs no position. Locking needs a known position inside the current map's
        // area, otherwise a toast is shown and the lock stays off. With no position at all, the
        // click changes nothing.
        if (panelController.isLockGPSPosition()) {
            panelController.setLockGPSPosition(false);
        } else {
            if (panelController.getCurrentGPSPosition() != null) {
                if (panelController.getPanel().getMapConfig().getCurrentMap().isInside(panelController.getCurrentGPSPosition())) {
                    // The map is centred on the position before the lock is set, so the view jumps
                    // to the user's location.
                    panelController.getPanel().updateCenterPosition(panelController.getCurrentGPSPosition());
                    panelController.setLockGPSPosition(true);
                } else {
                    new OutsideMapAreaToast().show();
                }
            }
        }
        // The menu is rebuilt in every branch so the icon matches the new state.
        OutdoorAtlasApp.getMainActivity().invalidateOptionsMenu();        
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every GPS event rebuilds the menu so the button's enabled state and icon follow the fix
        // as it appears or is lost.
        OutdoorAtlasApp.getMainActivity().invalidateOptionsMenu();        
    }

    @Override
    public void onProviderDisabled(String provider) {
        OutdoorAtlasApp.getMainActivity().invalidateOptionsMenu();        
    }

    @Override
    public void onProviderEnabled(String provider) {
        OutdoorAtlasApp.getMainActivity().invalidateOptionsMenu();        
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        OutdoorAtlasApp.getMainActivity().invalidateOptionsMenu();        
    }
}

/*
 * Offers a menu command that saves the current GPS position as a waypoint. open and close add and
 * remove this object as a GPS listener. Every location or provider callback then invalidates the
 * options menu, so OnPrepareMenu runs again and enables the item only while the controller holds a
 * GPS position. A click reads that position again and hands it to the shape controller with a
 * generated title.
 */
package ch.corridor5.opm.menu;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.devices.GPS;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.view.shapes.ShapeController;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.DateFormat;
import java.util.Date;

/**
 * Implementation of adding the GPS position as waypoint.
 * 
 */
public class AddGPSAsWaypointMenuAction implements MenuAction, LocationListener
{
  private Activity activity = null;

  public AddGPSAsWaypointMenuAction(Activity mainActivity)
  {
    this.activity = mainActivity;
  }

  /**
   * Must be paired with close, or this action stays registered and keeps invalidating the menu
   * after it is no longer used.
   */
  public void open()
  {
    // Register for GPS
    GPS.getInstance().addListener(this);
  }
  
  public void close()
  {
    // Unregister from GPS
    GPS.getInstance().removeListener(this);
  }

  /**
   * Registered as a platform menu action.
   * 
   * @param menu   The menu to add the item to.
   */
  public void OnPrepareMenu(Menu menu)
  {
    MapPanelController controller = OutdoorAtlasApp.getMainActivity().getPanelController();
    // Both branches add the same item in group 2 at order 52, so it never disappears. Without a
    // fix it is only disabled.
    if (controller.getCurrentGPSPosition() != null)
    {
      MenuItem myMenu = menu.add(2, 0, 52, R.string.CONTEXT_ADDGPSWAYPOINT);
      myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);  // not always
    } else
    {
      MenuItem myMenu = menu.add(2, 0, 52, R.string.CONTEXT_ADDGPSWAYPOINT);
      myMenu.setEnabled(false);
      myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);  // not always
    }
  }

  /**
   * Registered as a platform menu action.
   * 
   * @param item   The menu to handle
   */
  public boolean OnMenuClick(MenuItem item)
  {
    // The item id is checked too, because the other menu actions also use item id 0 and differ
    // only by group.
    if (item.getGroupId() == 2 && item.getItemId() == 0)
    {
      ShapeController shapeController = OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getShapeController();
      MapPosition position = new MapPosition(OutdoorAtlasApp.getMainActivity().getPanelController().getCurrentGPSPosition());
      // The title is "#" plus the current waypoint count plus the formatted date and time, with no
      // separator. With 3 waypoints it starts "#3" and is followed directly by the date.
      String title = "#" + shapeController.getWaypointCount();
      title += DateFormat.getDateTimeInstance().format(new Date());
      shapeController.addWaypoint(position, title);
      return true;
    }
    return false;
  }

  public void onLocationChanged(Location location)
  {
    // Each GPS event triggers a menu rebuild, so the enabled state follows the fix.
    OutdoorAtlasApp.getMainActivity().invalidateOptionsMenu();
  }

  public void onProviderDisabled(String provider)
  {
    OutdoorAtlasApp.getMainActivity().invalidateOptionsMenu();
  }

  public void onProviderEnabled(String provider)
  {
    OutdoorAtlasApp.getMainActivity().invalidateOptionsMenu();
  }

  public void onStatusChanged(String provider, int status, Bundle extras)
  {
    OutdoorAtlasApp.getMainActivity().invalidateOptionsMenu();
  }
}

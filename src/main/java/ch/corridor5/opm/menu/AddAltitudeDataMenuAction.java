package ch.corridor5.opm.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.location.Location;

import ch.corridor5.opm.R;
import ch.corridor5.opm.fragmentdlg.YesNoDlg;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.FollowCorridorServiceClient;
import ch.corridor5.opm.tracker.TrackLogServiceClient;
import ch.corridor5.opm.utilities.ElevationDataRetrieverTask;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.poisearch.OnRetrieverListener;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

/**
 * Implementation of adding elevation data to a route or track log as a menu action.
 * 
 */
public class AddAltitudeDataMenuAction implements MenuAction, YesNoDlg.YesNoDlgListener
{
  private DbObject dbObject = null;
  private Activity activity = null;
  private FollowCorridorServiceClient followCorridorServiceClient = null;
  private TrackLogServiceClient trackLogServiceClient = null;

  public AddAltitudeDataMenuAction(Activity mainActivity, FollowCorridorServiceClient followCorridorServiceClient, 
                                   TrackLogServiceClient trackLogServiceClient, DbObject dbObject)
  {
    this.dbObject = dbObject;
    this.activity = mainActivity;
    this.followCorridorServiceClient = followCorridorServiceClient;
    this.trackLogServiceClient = trackLogServiceClient;
  }

  public void open()
  {
    // Not registered for events
  }
  
  public void close()
  {
    // Not registered for events
  }
  
  /**
   * Registered as a platform menu action.
   * 
   * @param menu   The menu to add the item to.
   */
  public void OnPrepareMenu(Menu menu)
  {
    // Add elevation menu item, hidden while the object is followed or recorded
    MenuItem myMenu = menu.add(28, 0, 0, R.string.MENU_ADDELEVATION);
    // The item is always added and only its visibility changes, so it is re-evaluated on every
    // menu preparation.
    myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    myMenu.setIcon(android.R.drawable.ic_menu_gallery);
    if (!followCorridorServiceClient.isFollowingThisPath(dbObject.getId())
        && !trackLogServiceClient.isRecordingThisTrackLog(dbObject.getId()))
    {
      myMenu.setVisible(true);
    } else
    {
      myMenu.setVisible(false);
    }
  }

  /**
   * Registered as a platform menu action.
   * 
   * @param item   The menu to handle
   */
  public boolean OnMenuClick(MenuItem item)
  {
    // Only the group is checked, so any item in group 28 opens this dialog. Group ids must stay
    // distinct across menu actions.
    if (item.getGroupId() == 28)
    {
      // Ask if user is sure
      YesNoDlg.getAsDialog(activity, activity.getString(R.string.deleteitemdlg_title), activity.getString(R.string.addelevationdlg_txt), this).show();
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Retrieves the elevation data and stores it in the points when confirmed.
   * 
   * @param dlgActivity The activity running when the dialog was confirmed.
   */
  public void onYesClicked(Activity dlgActivity)
  {
    // Show progress dialog
    final ProgressDialog progressDlg = new ProgressDialog(activity);
    progressDlg.setIndeterminate(true);
    progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    // The dialog is not cancelable while points are written. It is dismissed in the finally block,
    // or on a null result.
    progressDlg.setCancelable(false);
    progressDlg.setTitle(R.string.retrievingeledata_title);
    progressDlg.setMessage(activity.getString(R.string.retrievingeledata_txt));
    progressDlg.show();
    
    // Retrieve elevation data
    ElevationDataRetrieverTask task = new ElevationDataRetrieverTask(new OnRetrieverListener()
    {
      public void onRetrieve(Object result)
      {
        // Save altitudes
        if (result != null)
        {
          try
          {
            // Expected shape: data[0] holds the objects and data[1] holds one location list per
            // object, in the same order. A different shape throws ClassCastException, which the
            // DbObjectException handler does not catch, though finally still dismisses the dialog.
            Object[] data = (Object[]) result;
            List<List<Location>> collectedElevationData = (List<List<Location>>) data[1];
            List<DbObject> elevationDataConsumers = (List<DbObject>) data[0];
            int i = 0;
            for (DbObject dbObject : elevationDataConsumers)
            {
              // j is the next point to receive an altitude and advances only on a match. Locations
              // must therefore come in point order. With points P0, P1 and locations L0, Lx, L1,
              // P0 and P1 get altitudes and Lx is skipped.
              int j = 0;
              List<Location> elevationData = collectedElevationData.get(i);
              // The tolerance of 1E-4 degrees is about 11 m in latitude.
              for (Location location : elevationData)
              {
                // Check coordinates to map altitudes
                if (Math.abs(dbObject.getPoints().get(j).getWGS84Latitude() - location.getLatitude()) < 1E-4 && 
                    Math.abs(dbObject.getPoints().get(j).getWGS84Longitude() - location.getLongitude()) < 1E-4)
                {
                  // Matching always reads coordinates from getPoints. Routes store the altitude
                  // there, while other types store it in their track log points.
                  if (dbObject.getType() == DbObject.ObjectType.Route)
                  {
                    dbObject.getPoints().get(j++).setAltitude(MapPosition.CoordinateSystem.WGS84, location.getAltitude());
                  } else
                  {
                    dbObject.getTrackLogPoints().get(j++).setAltitude(location.getAltitude());
                  }
                }
              }
              // Each object is saved once, after all of its altitudes are set.
              dbObject.savePoints();
              i++;
            }
          } catch (DbObjectException ex)
          {
            Log.e(this, "Could not update route points.", ex);
            ex.showToast(activity, activity.getString(R.string.clearaccesskey_desc3));
          } finally
          {
            // Retrieval finished
            try
            {
              // A failed dismiss is ignored so it cannot hide the outcome of the save.
              progressDlg.dismiss();
            } catch (Exception ex)
            {
              // not fatal!
            }
          }
        } else
        {
          // Retrieval finished
          progressDlg.dismiss();
          // Show error
          AlertDialog.Builder errDialog = new AlertDialog.Builder(activity);
          errDialog.setCancelable(false);
          errDialog.setTitle(R.string.nodataaccesstitle);
          errDialog.setMessage(R.string.retrievingeledata_err);
          errDialog.setNeutralButton(R.string.okbutton_label, null);
          errDialog.show();
        }
      }
    });
    
    // Start retrieval
    DbObject[] elevationDataConsumers = new DbObject[1];
    // Only one object is passed, though the task and its result handle lists.
    elevationDataConsumers[0] = dbObject;
    task.execute(elevationDataConsumers);
  }

  public void onNoClicked(Activity dlgActivity)
  {
    // No action required
  }
}

/*
 * Saves a given list of positions as a new route from a menu command. Name, description, comment,
 * link and source are fixed at construction. OnPrepareMenu adds an always-shown item in group 26.
 * A click on it builds a visible Route DbObject with those attributes and points, saves it, and
 * confirms with an info dialog. A DbObjectException is logged and shown as a toast instead.
 */
package ch.corridor5.opm.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import ch.corridor5.opm.R;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.utilities.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

/**
 * Implementation of adding a route as a menu action. 
 * 
 */
public class AddRouteMenuAction implements MenuAction
{
  /**
   * The list reference is kept as passed. Changes the caller makes before the click are included
   * in the saved route.
   */
  private List<MapPosition> positions = null;
  private String name = null;
  private String description = null;
  private String comment = null;
  private String url = null;
  private String source = null;
  private Activity activity = null;

  public AddRouteMenuAction(Activity mainActivity, List<MapPosition> positions, String name, String description, String comment, String url, String source)
  {
    this.positions = positions;
    this.name = name;
    this.description = description;
    this.comment = comment;
    this.url = url;
    this.source = source;
    this.activity = mainActivity;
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
    MenuItem myMenu = menu.add(26, 0, 0, R.string.CONTEXT_ADDASROUTE);
    myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    myMenu.setIcon(R.drawable.contentnew);
  }

  /**
   * Registered as a platform menu action.
   * 
   * @param item   The menu to handle
   */
  public boolean OnMenuClick(MenuItem item)
  {
    // Any item in group 26 is handled whatever its item id. It returns true even when saving
    // failed, so the click still counts as consumed.
    if (item.getGroupId() == 26)
    {
      try
      {
        DbObject dbObject = new DbObject(DbObject.ObjectType.Route);
        dbObject.setName(name);
        dbObject.setAttribute(DbObject.Attribute.IsVisible, true);
        dbObject.setAttribute(DbObject.Attribute.Description, description);
        dbObject.setAttribute(DbObject.Attribute.Comment, comment);
        dbObject.setAttribute(DbObject.Attribute.Link, url);
        dbObject.setAttribute(DbObject.Attribute.Source, source);
        dbObject.addPoints(positions);
        // Saving comes after every attribute and point is set. The info dialog below is reached
        // only when the save throws nothing.
        dbObject.saveAll();
        
        // Display info dialog
        AlertDialog.Builder bldr = new AlertDialog.Builder(activity);
        bldr.setTitle(activity.getString(R.string.pluginsinstalled_title));
        bldr.setMessage(activity.getString(R.string.trackimport_info));
        bldr.setPositiveButton(activity.getString(R.string.okbutton_label), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton)
            {
              // Close the dialog
              try
              {
                // A failing dismiss is ignored, because the dialog is closing anyway.
                dialog.dismiss();
              } catch (Exception ex)
              {
                // not fatal
              }
            }
          });
        bldr.show();
      } catch (DbObjectException ex)
      {
        Log.e(this, "Could not create route.", ex);
        // The user sees the error as a toast with the given message resource. No dialog is shown.
        ex.showToast(activity, activity.getString(R.string.clearaccesskey_desc3));
      }
      return true;
    } else
    {
      return false;
    }
  }
}

/*
 * Saves one position as a new waypoint from a menu command. The position, name, comment, link,
 * source and optional icon id are captured at construction. OnPrepareMenu adds an always-shown
 * item in group 25. A click on it builds a Waypoint DbObject with those values and saves it. A
 * DbObjectException is logged and shown as a toast.
 */
package ch.corridor5.opm.menu;

import android.app.Activity;

import ch.corridor5.opm.R;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.utilities.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Implementation of adding a waypoint as a menu action.
 * 
 */
public class AddWaypointMenuAction implements MenuAction
{
  private MapPosition position = null;
  private String name = null;
  private String comment = null;
  private String url = null;
  private String source = null;
  private String iconId = null;
  private Activity activity = null;
  
  public AddWaypointMenuAction(Activity mainActivity, MapPosition position, String name, String comment, String url, String source, String iconId)
  {
    // A new MapPosition is built from the argument rather than keeping the caller's reference.
    this.position = new MapPosition(position);
    this.name = name;
    this.comment = comment;
    this.url = url;
    this.source = source;
    this.activity = mainActivity;
    this.iconId = iconId;
  }

  /**
   * Passes a null icon id, which the click handler replaces with "waypoint".
   */
  public AddWaypointMenuAction(Activity mainActivity, MapPosition position, String name, String comment, String url, String source)
  {
    this(mainActivity, position, name, comment, url, source, null);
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
    MenuItem myMenu = menu.add(25, 0, 0, R.string.CONTEXT_WPADD);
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
    // Any item in group 25 is handled whatever its item id.
    if (item.getGroupId() == 25)
    {
      try
      {
        // Create the new waypoint
        DbObject dbObject = new DbObject(DbObject.ObjectType.Waypoint);
        dbObject.addPoint(position);
        dbObject.setName(name);
        // A null or empty icon id falls back to "waypoint". For example, "" and null both store
        // "waypoint".
        if (iconId != null && iconId.length() > 0)
        {
          dbObject.setAttribute(DbObject.Attribute.IconId, iconId);
        } else
        {
          dbObject.setAttribute(DbObject.Attribute.IconId, "waypoint");
        }
        dbObject.setAttribute(DbObject.Attribute.Comment, comment);
        dbObject.setAttribute(DbObject.Attribute.Link, url);
        // Every waypoint created here is marked for a transparent icon background, whichever icon
        // is used.
        dbObject.setAttribute(DbObject.Attribute.IconIsTranparentBG, true);
        dbObject.setAttribute(DbObject.Attribute.Source, source);
        dbObject.saveAll();
      } catch (DbObjectException ex)
      {
        Log.e(this, "Could not create waypoint.", ex);
        ex.showToast(activity, activity.getString(R.string.clearaccesskey_desc3));
      }
      // Returns true even when saving failed, so no other action receives this click.
      return true;
    } else
    {
      return false;
    }
  }
}

/*
 * Shows the details of one track record: editable text fields for its name, comment, description,
 * source and link, figures computed from its data, and the live distance and bearing from the
 * current GPS fix to the track. onCreate loads the record from the "trackid" argument and
 * registers for record-change callbacks. onResume subscribes to GPS and fills the view. onPause
 * unsubscribes, copies the edited text back into the record and saves it. fillContent is the
 * shared refresh step; it runs from onResume, after a handled menu action, and when the track or a
 * record whose parent is the track changes.
 */
package ch.corridor5.opm.subactivities.overlayeditor;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.devices.GPS;
import ch.corridor5.opm.menu.AddAltitudeDataMenuAction;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObject.Attribute;
import ch.corridor5.opm.tracker.DbObjectChangeListener;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.tracker.DbObjectHelper;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PathDetailFragment
    extends SherlockFragment
    implements LocationListener, DbObjectChangeListener {
  /**
   * Loaded once in onCreate; stays null when the lookup throws, because that exception is only
   * logged.
   */
  private DbObject trackDbObject = null;
  /**
   * Menu actions currently in use. onCreateOptionsMenu replaces the whole list, and both the
   * prepare and click handlers walk it.
   */
  private List<MenuAction> menuActionList = new ArrayList<MenuAction>();

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // Without this flag the framework never calls this fragment's options-menu callbacks.
    setHasOptionsMenu(true);

    // get argument: track db object's id
    try {
      // The id comes as a string and is parsed to a long; a missing or non-numeric value lands in
      // the catch below.
      String trackDbObjectId = getArguments().getString("trackid");
      this.trackDbObject =
          DbObjectFactory.getInstance().getDbObject(Long.parseLong(trackDbObjectId));
      // Paired with the unregister call in onDestroy, so callbacks can arrive while no view
      // exists, which OnChange checks for.
      DbObjectFactory.getInstance().registerListener(this);
    } catch (Exception e) {
      Log.e(this, "Exception during activity's onCreate:", e);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment machinery attaches the returned view itself.
    View rootView = inflater.inflate(R.layout.pathdetailtab, root, false);
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Added here and removed in onPause, so location updates reach the view only while the
    // fragment is resumed.
    GPS.getInstance().addListener(this);

    // path name gets editable on first touch
    EditText etPath = (EditText) getView().findViewById(R.id.pathname);
    // With TYPE_NULL no keyboard opens until the first touch switches the field to text input.
    etPath.setInputType(InputType.TYPE_NULL);
    etPath.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View view, MotionEvent event) {
        // Switches the input type, then forwards the event so this same touch still takes effect;
        // returning true keeps the default handling from running a second time.
        EditText etPath = (EditText) view;
        etPath.setInputType(InputType.TYPE_CLASS_TEXT);
        etPath.onTouchEvent(event);
        return true;
      }
    });

    try {
      fillContent();
    } catch (DbObjectException e) {
      Log.e(this, "Could not read data.", e);
      e.showToast(getSherlockActivity(), getString(R.string.clearaccesskey_desc3));
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Any exception in the writes below is logged at info level and skips the remaining setters
    // and saveAll.
    GPS.getInstance().removeListener(this);

    try {
      trackDbObject.setName(((EditText) getView().findViewById(R.id.pathname)).getText()
          .toString());
      trackDbObject.setAttribute(Attribute.Comment,
          ((EditText) getView().findViewById(R.id.pathcomment)).getText().toString());
      trackDbObject.setAttribute(Attribute.Description,
          ((EditText) getView().findViewById(R.id.pathdesc)).getText().toString());
      trackDbObject.setAttribute(Attribute.Source,
          ((EditText) getView().findViewById(R.id.pathsource)).getText().toString());
      trackDbObject.setAttribute(Attribute.Link,
          ((EditText) getView().findViewById(R.id.pathlink)).getText().toString());
      // saveAll runs once, after every field has been copied into the record.
      trackDbObject.saveAll();
    } catch (Exception e) {
      Log.i(this, "Error onPause: ", e);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    DbObjectFactory.getInstance().unregisterListener(this);
  }

  @Override
  public void onCreateOptionsMenu(Menu mainMenu, MenuInflater inflater) {
    // refresh activity menu entries
    List<MenuAction> newMenuActionList = new ArrayList<MenuAction>();
    // The casts require the host activity to be a PathEditorActivity, which supplies the two
    // service clients.
    newMenuActionList.add(new AddAltitudeDataMenuAction(getActivity(),
        ((PathEditorActivity) getActivity()).getFollowCorridorServiceClient(),
        ((PathEditorActivity) getActivity()).getTrackLogServiceClient(), trackDbObject));
    // Every new action is opened before each action from the previous list is closed, so actions
    // from an earlier menu build are released once replaced.
    for (MenuAction menu : newMenuActionList) {
      menu.open();
    }
    for (MenuAction menu : menuActionList) {
      menu.close();
    }
    menuActionList = newMenuActionList;
  }

  @Override
  public void onPrepareOptionsMenu(Menu mainMenu) {
    // Clearing first means the menu holds only what the current actions put in on this call.
    mainMenu.clear();

    for (MenuAction action : menuActionList) {
      action.OnPrepareMenu(mainMenu);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    for (MenuAction action : menuActionList) {
      // The first action that reports the click as handled ends the loop; the view is then
      // refilled so it shows the record's current state.
      if (action.OnMenuClick(item)) {
        try {
          fillContent();
        } catch (DbObjectException e) {
          Log.e(this, "Could not read data.", e);
          e.showToast(getSherlockActivity(), getString(R.string.clearaccesskey_desc3));
        }
        return true;
      }
    }
    // Returning false lets other handlers process the item.
    return false;
  }

  private void fillContent()
      throws DbObjectException {
    // path info
    if (trackDbObject.getName() != null) {
      ((EditText) getView().findViewById(R.id.pathname)).setText(this.trackDbObject.getName());
    }
    ((EditText) getView().findViewById(R.id.pathdesc)).setText(this.trackDbObject.getAttributeValue(
        Attribute.Description, ""));
    ((EditText) getView().findViewById(R.id.pathcomment)).setText(this.trackDbObject.getAttributeValue(
        Attribute.Comment, ""));
    ((EditText) getView().findViewById(R.id.pathlink)).setText(this.trackDbObject.getAttributeValue(
        Attribute.Link, ""));
    ((EditText) getView().findViewById(R.id.pathsource)).setText(this.trackDbObject.getAttributeValue(
        Attribute.Source, ""));

    // geo info
    getView().findViewById(R.id.rowtitlegeoinfo).setVisibility(View.GONE);
    // Both geo rows are hidden on every fill; onLocationChanged shows them again once a fix
    // arrives and the track has points.
    getView().findViewById(R.id.rowgeoinfo).setVisibility(View.GONE);

    // length, point count and altitude info
    ((TextView) getView().findViewById(R.id.pathinfo_left2)).setText(String.format("%,1.3f %s",
        HelperFunctions.getDistance(DbObjectHelper.getLength(trackDbObject) / 1000.),
        HelperFunctions.getDistanceUnit()));
    ((TextView) getView().findViewById(R.id.pathinfo_right2)).setText(String.format("%,d",
        trackDbObject.getAllAsTrackLogPoints().size()));
    // Cleared when neither ascent nor descent is positive; the hourly climb rates further down
    // need this flag.
    boolean altAvailable = true;
    if ((DbObjectHelper.getAscent(trackDbObject) > 0.)
        || (DbObjectHelper.getDescent(trackDbObject) > 0.)) {
      ((TextView) getView().findViewById(R.id.pathinfo_left4)).setText(String.format(
          "+%,1.0f %s/-%,1.0f %s",
          HelperFunctions.getAltitude(DbObjectHelper.getAscent(trackDbObject)),
          HelperFunctions.getAltitudeUnit(),
          HelperFunctions.getAltitude(DbObjectHelper.getDescent(trackDbObject)),
          HelperFunctions.getAltitudeUnit()));
    } else {
      altAvailable = false;
      ((TextView) getView().findViewById(R.id.pathinfo_left4)).setText(getString(R.string.wpnotapplicable));
    }
    boolean timeAvailable = true;

    // Start and end dates are stored as strings and parsed as epoch milliseconds; a non-numeric
    // value throws NumberFormatException, which is not caught here.
    long dateStart = Long.parseLong(trackDbObject.getAttributeValue(Attribute.StartDate, 0));
    long dateStop = Long.parseLong(trackDbObject.getAttributeValue(Attribute.EndDate, 0));
    long durationMillis = DbObjectHelper.getDuration(trackDbObject);
    // A zero or negative duration marks every time-based field "not applicable". Otherwise average
    // speed is the length divided by the milliseconds, times 3,600,000, divided by 1000; for
    // example 10,000 over 3,600,000 ms gives 10.
    if (durationMillis > 0) {
      // Integer division drops the sub-second rest first. For example, 3,725,000 ms is 3725 s,
      // giving 1 hour, 62 - 60 = 2 minutes and 3725 - 120 - 3600 = 5 seconds.
      long durationHours = (durationMillis / 1000) / 60 / 60;
      long durationMinutes = (durationMillis / 1000) / 60 - 60 * durationHours;
      float durationSeconds =
          (durationMillis / 1000) - 60 * durationMinutes - 60 * 60 * durationHours;
      ((TextView) getView().findViewById(R.id.pathinfo_right6)).setText(String.format(
          getString(R.string.durationfmt_txt),
          durationHours, durationMinutes, durationSeconds));
    } else {
      timeAvailable = false;
      ((TextView) getView().findViewById(R.id.pathinfo_right6)).setText(getString(R.string.wpnotapplicable));
    }

    // time dependent info
    if (timeAvailable) {
      // average speed by calculating distance / time
      double avgSpeed =
          DbObjectHelper.getLength(trackDbObject) / durationMillis / 1000. * 1000 * 60 * 60;
      ((TextView) getView().findViewById(R.id.pathinfo_left6)).setText(String.format("%,2.2f %s",
          HelperFunctions.getSpeed(avgSpeed),
          HelperFunctions.getSpeedUnit()));
      // The stamps use the default locale format and come from the stored date attributes, not
      // from the duration computed above.
      String stamp = DateFormat.getDateTimeInstance().format(new Date(dateStart));
      ((TextView) getView().findViewById(R.id.pathinfo_left8)).setText(stamp);
      stamp = DateFormat.getDateTimeInstance().format(new Date(dateStop));
      ((TextView) getView().findViewById(R.id.pathinfo_right8)).setText(stamp);

      // Hourly rates need both altitude data and a positive duration.
      if (altAvailable) {
        // average ascent / descent by calculating altitude / time
        double avgAscent =
            DbObjectHelper.getAscent(trackDbObject) / durationMillis * 1000. * 60 * 60;
        // Scaling by 3,600,000 turns a per-millisecond value into a per-hour one; for example, an
        // ascent of 300 over 5,400,000 ms gives 200 per hour.
        double avgDescent =
            DbObjectHelper.getDescent(trackDbObject) / durationMillis * 1000. * 60 * 60;
        ((TextView) getView().findViewById(R.id.pathinfo_right4)).setText(String.format(
            "+%,1.0f %s/%s /-%,1.0f %s/%s",
            HelperFunctions.getAltitude(avgAscent), HelperFunctions.getAltitudeUnit(),
            getString(R.string.hour_txt),
            HelperFunctions.getAltitude(avgDescent), HelperFunctions.getAltitudeUnit(),
            getString(R.string.hour_txt)));

      } else {
        ((TextView) getView().findViewById(R.id.pathinfo_right4)).setText(getString(R.string.wpnotapplicable));
      }
    } else {
      ((TextView) getView().findViewById(R.id.pathinfo_left6)).setText(getString(R.string.wpnotapplicable));
      ((TextView) getView().findViewById(R.id.pathinfo_right4)).setText(getString(R.string.wpnotapplicable));
      ((TextView) getView().findViewById(R.id.pathinfo_left8)).setText(getString(R.string.wpnotapplicable));
      ((TextView) getView().findViewById(R.id.pathinfo_right8)).setText(getString(R.string.wpnotapplicable));
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    // A DbObjectException while reading the track is swallowed, so the geo rows keep their
    // previous state.
    try {
      // A fix and at least one track point are both needed; otherwise the geo rows are hidden.
      if (location != null && !this.trackDbObject.getAllAsTrackLogPoints().isEmpty()) {
        // distance to the nearest position on the track
        MapPosition calculatedPos =
            DbObjectHelper.getNearestPositionOnTrack(trackDbObject, new MapPosition(location));
        // This distance is measured to the nearest position on the track, not to the track's start
        // or end.
        double distance = MapPosition.distance(new MapPosition(location), calculatedPos);

        // calculate target bearing
        double bearing =
            DbObjectHelper.getBearingToTrack(trackDbObject, new MapPosition(location));

        ((TextView) getView().findViewById(R.id.geoinfo_left2)).setText(String.format("%,1.3f %s",
            HelperFunctions.getDistance(distance / 1000.),
            HelperFunctions.getDistanceUnit()));
        ((TextView) getView().findViewById(R.id.geoinfo_right2)).setText(String.format(
            "%,3.0f%s %s",
            HelperFunctions.getBearing(bearing),
            HelperFunctions.getBearingUnit(),
            HelperFunctions.getHeadingAsString((float) Math.toDegrees(bearing))));

        // The rows become visible only after both labels have been filled.
        getView().findViewById(R.id.rowtitlegeoinfo).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.rowgeoinfo).setVisibility(View.VISIBLE);
      } else {
        getView().findViewById(R.id.rowtitlegeoinfo).setVisibility(View.GONE);
        getView().findViewById(R.id.rowgeoinfo).setVisibility(View.GONE);
      }
    } catch (DbObjectException e) {
      // ignored
    }
  }

  /**
   * Status and provider callbacks are required by LocationListener but do nothing here; only
   * location changes update the view.
   */
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  @Override
  public void onProviderEnabled(String provider) {

  }

  @Override
  public void onProviderDisabled(String provider) {

  }

  /**
   * Refreshes when the changed record is the track itself or a record whose parent is the track.
   * Changes to other records are ignored.
   */
  @Override
  public void OnChange(DbObject changedDbObject) {
    // Without a view there is nothing to refresh; onResume fills the content again.
    if (getView() == null) {
      return;
    }
    // The ids are compared with ==.
    if (changedDbObject.getId() == trackDbObject.getId()) {
      try {
        fillContent();
      } catch (DbObjectException e) {
        Log.e(this, "Could not read data.", e);
        e.showToast(getSherlockActivity(), getString(R.string.clearaccesskey_desc3));
      }
    } else if (changedDbObject.getParentId() == trackDbObject.getId()) {
      // A change to a record whose parent is the track refreshes the view the same way as a change
      // to the track itself.
      try {
        fillContent();
      } catch (DbObjectException e) {
        Log.e(this, "Could not read data.", e);
        e.showToast(getSherlockActivity(), getString(R.string.clearaccesskey_desc3));
      }
    }
  }

  /**
   * Create, delete and post-event notifications have no effect on this view.
   */
  @Override
  public void OnCreate(DbObject parent) {
  }

  @Override
  public void OnDelete(DbObject deletedDbObject) {
  }

  @Override
  public void OnPostCreation(DbObject parent) {
  }

  @Override
  public void OnPostChange(DbObject parent) {
  }
}

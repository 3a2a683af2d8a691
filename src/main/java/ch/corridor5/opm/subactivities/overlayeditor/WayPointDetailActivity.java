/*
 * Shows and edits one stored waypoint whose id arrives as the intent's "trackid" extra. onCreate
 * loads the DbObject and builds the views. Each onResume optionally starts a reverse-geocode
 * lookup and fills the form; onRetrieve later sorts the lookup results into four text areas. Back,
 * or the action-bar home arrow, writes the edited fields and any changed coordinates into the
 * DbObject, saves it and finishes. GPS fixes are stored in currentPosition but only shown, as
 * distance and bearing, when fillWaypointData next runs from onResume.
 */
package ch.corridor5.opm.subactivities.overlayeditor;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.devices.GPS;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObject.Attribute;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.utilities.poisearch.OnRetrieverListener;
import ch.corridor5.opm.utilities.poisearch.ReverseGeocodeRetrieverTask;
import ch.corridor5.opm.view.controls.CoordinatesInputView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;
import java.util.Map;

/**
 * Acts as the callback target both for the reverse-geocode task and for the GPS singleton, which
 * is registered in onCreate and unregistered in onDestroy.
 */
public class WayPointDetailActivity extends SherlockActivity implements OnRetrieverListener, LocationListener
{
    /**
     * Waypoint being edited; its first point is the position shown and compared against. Set to
     * null in onDestroy.
     */
    private DbObject waypointDbObject = null;
    /**
     * Latest GPS fix; stays null until the first onLocationChanged, and while null the
     * distance/bearing rows are hidden.
     */
    private MapPosition currentPosition = null;
    private CoordinatesInputView coordinatesInputView = null;
    /**
     * Guards the one-time copy of stored values into the text fields.
     */
    private boolean fieldsFilled = false;


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);  //this add the "Back" arrow feature

        try {
            // A missing or non-numeric extra makes Long.parseLong throw, which the catch below
            // only logs.
            String trackid = getIntent().getStringExtra("trackid");
            waypointDbObject = DbObjectFactory.getInstance().getDbObject(Long.parseLong(trackid));

            setContentView(R.layout.waypointdetails);
            this.setTitle(R.string.wpuser);

            // The input view starts from the stored first point; onBackPressed later compares the
            // entered position with that same point.
            coordinatesInputView = new CoordinatesInputView(findViewById(R.id.rootlayout), waypointDbObject.getPoints().get(0));

            ImageView imageView = (ImageView)findViewById(R.id.wpimageview);
            imageView.setImageResource(R.drawable.waypoint_blue);

            // keep the keyboard hidden until the name field is touched
            EditText nameinputview = (EditText)findViewById(R.id.waypointname);
            // TYPE_NULL keeps the soft keyboard from opening when the field gets focus; the touch
            // listener switches to plain text input and forwards the event so the cursor lands
            // where touched, then returns true to mark the touch as consumed.
            nameinputview.setInputType(InputType.TYPE_NULL);
            nameinputview.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    EditText view = (EditText)v;
                    view.setInputType(InputType.TYPE_CLASS_TEXT);
                    view.onTouchEvent(event);
                    return true;
                }
            });

            // Must be paired with removeListener in onDestroy, or the GPS singleton keeps calling
            // a finished activity.
            GPS.getInstance().addListener(this);
        } catch (Exception ex) {
            Log.e(this, "Exception during activity's onCreate:", ex);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try {
            // The lookup runs on every resume; its placeholder text is replaced when onRetrieve
            // receives the result.
            if (Settings.isRetrieveGeocodes) {
                TextView textView = (TextView) findViewById(R.id.geocoding_left1);
                textView.setText(getString(R.string.retrievinggeocodes));
                new ReverseGeocodeRetrieverTask(this).execute(waypointDbObject.getPoints().get(0));
            } else {
                // With geocoding off, both the title row and the content row are hidden.
                findViewById(R.id.rowgeocoding).setVisibility(View.GONE);
                findViewById(R.id.rowtitlegeocoding).setVisibility(View.GONE);
            }
        } catch (DbObjectException e) {
            Log.e(this, "Could not get waypoint position.", e);
        }

        // Runs regardless of whether the geocode branch threw.
        fillWaypointData();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        GPS.getInstance().removeListener(this);

        // With the reference cleared, fillWaypointData skips all work if it is ever called
        // afterwards.
        waypointDbObject = null;
    }


    private void fillWaypointData()
    {
        try {
            if (waypointDbObject != null) {
                // The text fields are filled only once, so edits survive a pause and resume.
                if (!fieldsFilled) {
                    EditText editTextView = (EditText)findViewById(R.id.wpdescription);
                    editTextView.setText(waypointDbObject.getAttributeValue(Attribute.Description, ""));

                    editTextView = (EditText)findViewById(R.id.wplink);
                    editTextView.setText(waypointDbObject.getAttributeValue(Attribute.Link, ""));

                    editTextView = (EditText)findViewById(R.id.wpcomment);
                    editTextView.setText(waypointDbObject.getAttributeValue(Attribute.Comment, ""));

                    editTextView = (EditText)findViewById(R.id.waypointname);
                    editTextView.setText(waypointDbObject.getName());

                    editTextView = (EditText)findViewById(R.id.wpsource);
                    editTextView.setText(waypointDbObject.getAttributeValue(Attribute.Source, ""));
                    fieldsFilled = true;
                }

                // Distance and bearing need a GPS fix, so both rows are hidden until one has
                // arrived and the activity is resumed again.
                if (currentPosition == null) {
                    findViewById(R.id.rowtitlegeoinfo).setVisibility(View.GONE);
                    findViewById(R.id.rowgeoinfo).setVisibility(View.GONE);
                } else {
                    double distance = MapPosition.distance(currentPosition, waypointDbObject.getPoints().get(0));
                    double bearing = MapPosition.bearing(currentPosition, waypointDbObject.getPoints().get(0));
                    TextView geoInfoView = (TextView)findViewById(R.id.geoinfo_left2);
                    // The distance is divided by 1000 before getDistance converts it; a converted
                    // value of 2.5 prints as "2.500", and the "," flag adds grouping separators
                    // from 1,000 upward.
                    geoInfoView.setText(String.format("%,1.3f %s", HelperFunctions.getDistance(distance / 1000.), HelperFunctions.getDistanceUnit()));
                    geoInfoView = (TextView)findViewById(R.id.geoinfo_right2);
                    // The bearing is treated as radians: getBearing formats it for display, while
                    // the heading text gets it converted to degrees. "%,3.0f" rounds to a whole
                    // number padded to three characters, e.g. 45.4 prints as " 45".
                    geoInfoView.setText(String.format("%,3.0f%s %s", HelperFunctions.getBearing(bearing), HelperFunctions.getBearingUnit(), HelperFunctions.getHeadingAsString((float)Math.toDegrees(bearing))));
                }
            }
        } catch (DbObjectException e) {
            Log.e(this, "Could not get waypoint position.", e);
        }
    }


    @Override
    public void onBackPressed()
    {
        try {
            // Every text field is written back even if unchanged, and the transparent-icon flag is
            // set to true on each save.
            waypointDbObject.setAttribute(Attribute.Comment, ((EditText)findViewById(R.id.wpcomment)).getText().toString());
            waypointDbObject.setAttribute(Attribute.Description, ((EditText)findViewById(R.id.wpdescription)).getText().toString());
            waypointDbObject.setName(((EditText)findViewById(R.id.waypointname)).getText().toString());
            waypointDbObject.setAttribute(Attribute.Source, ((EditText)findViewById(R.id.wpsource)).getText().toString());
            waypointDbObject.setAttribute(Attribute.Link, ((EditText)findViewById(R.id.wplink)).getText().toString());
            waypointDbObject.setAttribute(Attribute.IconIsTranparentBG, true);

            MapPosition newPosition = coordinatesInputView.getEnteredPosition();
            // The position is replaced only when one was entered and it differs from the stored
            // point. It is converted to the map coordinate system first, and clearing before
            // adding leaves the waypoint with exactly one point.
            if (newPosition != null && !newPosition.equals(waypointDbObject.getPoints().get(0))) {
                newPosition.switchToCartesianSystem(Settings.mapCoordSystem);
                waypointDbObject.clearPoints();
                waypointDbObject.addPoint(newPosition);
            }

            // If any step above throws, the exception is logged and the activity still returns
            // RESULT_OK and finishes.
            waypointDbObject.saveAll();
        } catch (DbObjectException e) {
            Log.e(this, "Could not save waypoint.", e);
        }
        setResult(RESULT_OK);
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar arrow reuses the back logic, so leaving that way also saves.
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    @Override
    public void onRetrieve(Object result)
    {
        // The result is expected to be a list of maps keyed by address type strings; the cast is
        // unchecked, so another shape only fails when the entries are used.
        List<Map<String, Object>> results = (List<Map<String, Object>>)result;

        // Pt1 holds the street address, Pt2 the district and town, Pt3 the community and Pt4 the
        // canton and country; each goes into its own text view below.
        StringBuilder addressPt1 = new StringBuilder();
        StringBuilder addressPt2District = new StringBuilder();
        StringBuilder addressPt2Town = new StringBuilder();
        StringBuilder addressPt3 = new StringBuilder();
        StringBuilder addressPt4 = new StringBuilder();

        TextView textView = (TextView)findViewById(R.id.geocoding_left1);
        // Clears the "retrieving" placeholder set in onResume.
        textView.setText("");

        if (results != null) {
            for (Map<String, Object> map : results) {
                for (String type : map.keySet()) {
                    Object val = map.get(type);
                    // In each value ", " becomes a line break, so "A, B" is shown as two lines.
                    // Blocks end with a blank line to separate sections.
                    if ("administrative_area_level_1/political".equals(type)) {
                        addressPt4.append(getString(R.string.wpcanton)).append("\n").append(val.toString().replace(", ", "\n")).append("\n\n");
                    }
                    if ("administrative_area_level_2/political".equals(type)) {
                        addressPt3.append(getString(R.string.wpcommunity)).append("\n").append(val.toString().replace(", ", "\n")).append("\n\n");
                    }
                    if ("country/political".equals(type)) {
                        addressPt4.append(getString(R.string.wpcountry)).append("\n").append(val.toString().replace(", ", "\n")).append("\n\n");
                    }
                    if ("street_address".equals(type)) {
                        addressPt1.append(getString(R.string.wpaddress)).append("\n").append(val.toString().replace(", ", "\n")).append("\n\n");
                    }
                    if ("locality/political".equals(type)) {
                        // The town heading is added only before the first locality; further
                        // localities follow on single lines under it.
                        if (addressPt2Town.length() == 0) {
                            addressPt2Town.append(getString(R.string.wptown)).append("\n");
                        }
                        addressPt2Town.append(val.toString().replace(", ", "\n")).append("\n");
                    }
                    if ("sublocality/political".equals(type)) {
                        // Likewise a single district heading, but each district ends with a blank
                        // line.
                        if (addressPt2District.length() == 0) {
                            addressPt2District.append(getString(R.string.wpdistrict)).append("\n");
                        }
                        addressPt2District.append(val.toString().replace(", ", "\n")).append("\n\n");
                    }
                }
            }
        } else {
            // A null result is treated as a failed lookup and shown where the street address would
            // go.
            addressPt1.append(getString(R.string.errorgeocode));
        }
        if (addressPt1.length() == 0) // if we didn't get the street address, inform the user about it
        {
            addressPt1.append(getString(R.string.wpaddress)).append("\n").append(getString(R.string.wpnotapplicable)).append("\n\n");
        }
        if (addressPt3.length() == 0) // if we didn't get the community, inform the user about it
        {
            addressPt3.append(getString(R.string.wpcommunity)).append("\n").append(getString(R.string.wpnotapplicable)).append("\n\n");
        }
        ((TextView) findViewById(R.id.geocoding_left1)).setText(addressPt1.toString());
        ((TextView) findViewById(R.id.geocoding_left2)).setText(addressPt2District.toString() + addressPt2Town.toString());
        ((TextView) findViewById(R.id.geocoding_right1)).setText(addressPt3.toString());
        ((TextView) findViewById(R.id.geocoding_right2)).setText(addressPt4.toString());
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Only stores the fix; the displayed distance and bearing are refreshed when onResume next
        // calls fillWaypointData.
        currentPosition = new MapPosition(location);
    }

    /**
     * Provider status callbacks are required by LocationListener but need no handling here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }
}

/*
 * Lets the user pick one icon for a set of waypoints. onCreate reads the waypoint ids from the
 * intent, loads the icon bitmaps from IconFactory and fills a grid through IconsAdapter; a tap
 * writes the icon name at the tapped position as the IconId attribute of those waypoints in one
 * bulk update and then closes the activity. The grid position is the only link between a bitmap
 * and its name, so IconFactory's icon list and name list must stay in the same order. The action
 * bar's up button acts like back.
 */
package ch.corridor5.opm.subactivities.overlayeditor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.IconFactory;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Show all available map icons for adding to a waypoint.
 */
public class SelectIconActivity extends SherlockActivity {

    /******************************************************************************
     *
     * Public Constants
     */

    /** dbObjectId-extra for activity is used for intent argument passing. */
    public static final String ACTIVITYARG_DBOBJECTID = "dbobjectid";
    
    /** isexclusionlist-extra for activity is used for intent argument passing. */
    public static final String ACTIVITYARG_ISEXLUSIONLIST = "isexclusionlist";


    /******************************************************************************
     *
     * Member Variables
     */

    /** List of Bitmap objects of icons for waypoints. */
    private List<Bitmap> iconList = null;

    /** List of waypoint dbobject ids to set icon for. */
    private String[] waypointDbObjectIds = null;


    /******************************************************************************
     *
     * Activity Events
     */

    /* (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the up arrow; its clicks arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A failure while building the screen, such as missing intent extras, is logged by the
        // catch at the end and leaves the activity open with whatever was set up before it.
        try {
            setContentView(R.layout.selecticon);
            setTitle(R.string.CONTEXT_SELECTICON);
            
            // The ids arrive as strings and are parsed to long only when an icon is tapped.
            waypointDbObjectIds = getIntent().getExtras().getStringArray(ACTIVITYARG_DBOBJECTID);
            iconList = IconFactory.getInstance().getWaypointIcons();
            
            GridView grid = (GridView)findViewById(R.id.selecticongrid);
            grid.setAdapter(new IconsAdapter());
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int selectedIconId, long id) {
                    try {
                        List<Long> dbObjectIdList = new ArrayList<Long>();
                        // The id list is rebuilt on every tap from the strings kept in onCreate.
                        for (String dbObjectId: waypointDbObjectIds)
                            dbObjectIdList.add(Long.parseLong(dbObjectId));
                        Map<DbObject.Attribute, Object> changedAttrMap = new HashMap<DbObject.Attribute, Object>();
                        // The tapped grid position indexes the name list directly: with ten icons,
                        // position 3 stores the fourth name, matching the bitmap IconsAdapter drew
                        // at 3 % 10 = 3.
                        changedAttrMap.put(DbObject.Attribute.IconId, IconFactory.getInstance().getWaypointIconNames().get(selectedIconId));
                        // The exclusion flag from the intent is forwarded unchanged together with
                        // a filter on the waypoint type code; how the id list and flag combine is
                        // decided inside bulkUpdateAttributes.
                        DbObjectFactory.getInstance().bulkUpdateAttributes(dbObjectIdList, 
                                getIntent().getExtras().getBoolean(ACTIVITYARG_ISEXLUSIONLIST), 
                                "type = " + DbObject.ObjectType.Waypoint.getCode(), 
                                changedAttrMap);
                    } catch (DbObjectException e) {
                        // A failed update is only logged; the user sees no message.
                        Log.e(this, "Could not set icon id for waypoint.", e);
                    }
                    // Reached after a successful update and after a DbObjectException alike, so
                    // the activity closes in both cases.
                    finish();
                }
            });
        } catch (Exception e) {
            Log.e(this, "Exception during activity's onCreate:", e);
        }
    }

    
    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
    }


    /* (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is routed to onBackPressed, so it behaves the same as the back key.
                onBackPressed();
                returnValue = true;
                break;
            default:
                // Other items go to the superclass, and its result is returned unchanged.
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }


    /******************************************************************************
     *
     * Auxilliary Methods
     */
    
    /**
     * An adapter for a set of waypoint icons
     */
    public class IconsAdapter extends BaseAdapter {

        /** Construct a new IconsAdapter. */
        public IconsAdapter() {
        }


        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cell size is 48 scaled by Settings.screenDpiCorrection and truncated: a
            // correction of 1.5 gives 72-pixel square cells.
            int imageSize = (int)(48 * Settings.screenDpiCorrection);

            // Each call builds a new ImageView sized to imageSize, with the bitmap scaled to fit
            // the cell.
            ImageView imageView = new ImageView(SelectIconActivity.this);
            // The modulo keeps the index inside the list; for positions below getCount it leaves
            // the position unchanged.
            Bitmap bitmap = iconList.get(position%iconList.size());
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(new AbsListView.LayoutParams(imageSize, imageSize));
            return imageView;
        }


        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public final int getCount() {
            // The grid shows one cell per loaded icon.
            return iconList.size();
        }


        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public final Object getItem(int i) {
            return iconList.get(i%iconList.size());
        }


        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public final long getItemId(int i) {
            // The row id is the position itself.
            return i;
        }
    }

}

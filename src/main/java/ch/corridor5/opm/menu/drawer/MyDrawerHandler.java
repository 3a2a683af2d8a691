/*
 * Builds and runs the app's navigation drawer. The constructor registers itself as the drawer
 * listener and places the list below the action bar. It then fills a fixed, ordered list of drawer
 * actions and calls setupDrawer, which turns each action's title and icon into one adapter row.
 * Because rows follow the list order, a clicked position indexes straight back into
 * drawerActionList. While the drawer slides, the action bar is shown and zoom controls hidden past
 * a quarter open; below that the bar is hidden again and zoom restored, unless the bar was already
 * showing when the slide began.
 */
package ch.corridor5.opm.menu.drawer;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.view.subpanels.SubPanel;

import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyDrawerHandler extends SherlockActionBarDrawerToggle implements AdapterView.OnItemClickListener
{
    /**
     * Row map keys, also used as the adapter's from-columns; a row value is bound only if its key
     * matches an entry there.
     */
    public static final String ID_TITLE = "drawertitle";
    public static final String ID_ICON = "drawericon";
    private ListView drawerList = null;
    private DrawerLayout drawerLayout = null;
    /**
     * True means the next slide event starts a new gesture and must record the action bar state;
     * onDrawerClosed sets it back to true.
     */
    private boolean isSlideStarted = true;
    /**
     * Whether the action bar was showing when the current slide gesture began.
     */
    private boolean wasActionBarVisible = false;
    /**
     * The order here is both the display order and the index onItemClick uses.
     */
    private List<DrawerAction> drawerActionList = new ArrayList<DrawerAction>();


    public MyDrawerHandler(Activity activity, DrawerLayout drawerLayout, int resDrawer, int resOpen, int resClose)
    {
        super(activity, drawerLayout, resDrawer, resOpen, resClose);
        this.drawerLayout = drawerLayout;
        drawerList = (ListView) drawerLayout.findViewById(R.id.drawerlist);
        // Registering this object is what makes the onDrawerSlide and onDrawerClosed callbacks
        // below run.
        drawerLayout.setDrawerListener(this);

        if(isActionBarSplitted())
        {
            // split action bar: keep the list clear of both the top and the bottom bar
            @SuppressWarnings("deprecation")
            DrawerLayout.LayoutParams mListLayoutParams = (DrawerLayout.LayoutParams)drawerList.getLayoutParams();
            mListLayoutParams.setMargins(0,getActionBarHeight(), 0, getActionBarHeight());
        }
        else
        {
            @SuppressWarnings("deprecation")
            DrawerLayout.LayoutParams mListLayoutParams = (DrawerLayout.LayoutParams)drawerList.getLayoutParams();
            // Without a split bar only the top margin is set, so the list reaches the bottom of
            // the screen.
            mListLayoutParams.setMargins(0,getActionBarHeight(), 0, 0);
        }

        // All actions are built with the main activity, not the activity passed to this
        // constructor.
        drawerActionList.add(new OrganizeFavoritesDrawerAction(OutdoorAtlasApp.getMainActivity()));
        drawerActionList.add(new MyShapesManagerDrawerAction(OutdoorAtlasApp.getMainActivity()));
        drawerActionList.add(new BulkDownloadDrawerAction(OutdoorAtlasApp.getMainActivity()));
        drawerActionList.add(new SettingsDrawerAction(OutdoorAtlasApp.getMainActivity()));
        drawerActionList.add(new UserGuideDrawerAction(OutdoorAtlasApp.getMainActivity()));
        drawerActionList.add(new ShowInAppShopDrawerAction(OutdoorAtlasApp.getMainActivity()));

        // Must come after the list is filled, because the adapter rows are a snapshot of
        // drawerActionList at this point. Actions added later through getDrawerActionList only
        // appear after setupDrawer runs again.
        setupDrawer();
    }


    /**
     * Returns the live list, not a copy.
     */
    public List<DrawerAction> getDrawerActionList()
    {
        return drawerActionList;
    }


    @SuppressWarnings("deprecation")
    public void close()
    {
        // Closes every drawer in the layout, while onItemClick closes only the one holding the
        // list.
        drawerLayout.closeDrawers();
    }


    @SuppressWarnings("deprecation")
    public void show()
    {
        drawerLayout.openDrawer(Gravity.LEFT);
    }


    @Override
    public void onDrawerClosed(View view)
    {
        isSlideStarted = true;
    }


    @Override
    public void onDrawerOpened(View drawerView)
    {
    }


    @Override
    public void onDrawerSlide(View drawerView, float slideOffset)
    {
        if(isSlideStarted)
        {
            wasActionBarVisible = OutdoorAtlasApp.getMainActivity().getSupportActionBar().isShowing();
            isSlideStarted = false;
        }

        // slideOffset runs from 0 (closed) to 1 (open). At 0.3 the bar shows, zoom controls hide
        // and any open sub panel closes. At 0.2 the bar hides again and zoom returns, unless the
        // bar was already visible when the gesture began.
        if(slideOffset > 0.25)
        {
            OutdoorAtlasApp.getMainActivity().getSupportActionBar().show();
            OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().hideZoomControls();

            SubPanel subPanel = OutdoorAtlasApp.getMainActivity().getSubPanel();
            if (subPanel != null) {
                subPanel.close();
            }
        }
        else
        {
            if(wasActionBarVisible)
            {
                // if actionbar was visible before, then don't hide it again as it was not our action to hide it
                return;
            }

            // This runs on every slide event at or below 0.25, so these calls repeat as the drawer
            // moves.
            OutdoorAtlasApp.getMainActivity().getSupportActionBar().hide();
            OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().showZoomControls();
        }
    }


    public void setupDrawer()
    {
        // Create SimpleAdapter list
        List<Map<String, Object>> itemMap = new ArrayList<Map<String, Object>>();

        for (DrawerAction drawerAction : drawerActionList)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            // Each row map holds the action's title string and its Drawable icon.
            map.put(ID_TITLE, drawerAction.getTitle());
            map.put(ID_ICON, drawerAction.getIcon());
            itemMap.add(map);
        }


        // The from-keys and to-view ids pair up by position: the title goes into itemtitle and the
        // icon into itemicon.
        SimpleAdapter adapter = new SimpleAdapter(
                OutdoorAtlasApp.getContext(),
                itemMap,
                R.layout.drawerlist_item,
                new String[]{ID_TITLE, ID_ICON},
                new int[]{R.id.itemtitle, R.id.itemicon}
        );

        // SimpleAdapter's default image binding takes only a resource id or a string, so the
        // binder sets the Drawable icons itself.
        adapter.setViewBinder(new MyViewBinder());

        // Configure list and bind item click event
        drawerList.setCacheColorHint(0);
        drawerList.setScrollingCacheEnabled(false);
        drawerList.setScrollContainer(false);
        drawerList.setFastScrollEnabled(true);
        drawerList.setSmoothScrollbarEnabled(true);

        drawerList.setOnItemClickListener(this);

        drawerList.setAdapter(adapter);

    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The action runs first, and only then does the drawer close.
        drawerActionList.get(position).onClick();
        drawerLayout.closeDrawer(drawerList);
    }


    public static boolean isActionBarSplitted()
    {
        // The library resource depends on the device configuration, so the result can differ
        // between screen sizes or orientations.
        return OutdoorAtlasApp.getMainActivity().getResources().getBoolean(R.bool.abs__split_action_bar_is_narrow);
    }


    /**
     * Action bar height in pixels. It is 0 when neither attribute resolves.
     * Example: 56dp at density 3.0 gives 168 px.
     */
    public static int getActionBarHeight()
    {
        TypedValue tv = new TypedValue();

        // If the API is below Honeycomb, or the platform attribute does not resolve, the else
        // branch tries the app's own actionBarSize attribute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && OutdoorAtlasApp.getMainActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            return TypedValue.complexToDimensionPixelSize(tv.data, OutdoorAtlasApp.getMainActivity().getResources().getDisplayMetrics());
        }
        else
        {
            if (OutdoorAtlasApp.getMainActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
            {
                return TypedValue.complexToDimensionPixelSize(tv.data, OutdoorAtlasApp.getMainActivity().getResources().getDisplayMetrics());
            }
        }

        return 0;
    }


    /**
     * Handles only an ImageView paired with a Drawable. It returns false in every other case, so
     * SimpleAdapter falls back to its default binding, for example for the title text.
     */
    class MyViewBinder implements SimpleAdapter.ViewBinder
    {
        @Override
        public boolean setViewValue(View view, Object data,String textRepresentation) {
            boolean b=false;
            if ( (view instanceof ImageView) & (data instanceof Drawable) ) {
                ImageView iv=(ImageView)view;
                Drawable drawable=(Drawable)data;
                iv.setImageDrawable(drawable);
                b=true;
            }
            return b;
        }

    }
}

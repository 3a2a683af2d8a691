/*
 * Puts a search view in the action bar and sends its text to every POI search registered with
 * POISearchManager, showing the merged results as suggestions. Each text change cancels the
 * running searches, empties the suggestions and starts a fresh set. Each search reports back
 * through onRetrieve, which appends its list of maps to the adapter. Picking a suggestion sends an
 * intent that moves the map to the POI and shows an indicator there. A submitted query also sets
 * goForFirstEntry, so the first retrieved entry whose name equals the query, ignoring case, is
 * picked automatically.
 */
package ch.corridor5.opm.menu;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.intents.bundles.ActionBundle;
import ch.corridor5.opm.intents.bundles.MoveMapActionBundle;
import ch.corridor5.opm.intents.bundles.ShowIndicatorActionBundle;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.utilities.poisearch.OnRetrieverListener;
import ch.corridor5.opm.utilities.poisearch.POISearchManager;
import ch.corridor5.opm.utilities.poisearch.POISearchable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SearchPOIMenuAction implements MenuAction, 
                                       SearchView.OnQueryTextListener, 
                                       SearchView.OnSuggestionListener,
                                       OnRetrieverListener {

  /**
   * Extra cursor column names besides _id and the suggestion text; bindView reads them by name.
   */
  private static final String   LOC_TYPE        = "type";
  private static final String   LOC_GEMEINDE    = "gemeinde";
  private static final String   LOC_INFO        = "info";
  private static final String   LOC_POSITIONTXT = "positiontxt";
  private static final String   LOC_KANTON      = "kanton";
  private static final String   LOC_POSITIONOBJ = "positionobj";

  /**
   * The order of these columns must match the row array built in fillCursor.
   */
  private static final String[]   COLUMNS    = { 
    BaseColumns._ID, 
    SearchManager.SUGGEST_COLUMN_TEXT_1,
    LOC_TYPE,
    LOC_GEMEINDE,
    LOC_INFO,
    LOC_POSITIONTXT,
    LOC_KANTON,
    LOC_POSITIONOBJ
    };

  /**
   * Searches started for the current text, kept so the next change can cancel them.
   */
  private List<POISearchable> searchList = new ArrayList<POISearchable>(); 

  private SuggestionsAdapter  mSuggestionsAdapter;
  private Activity              activity    = null;
  private SearchView            searchView  = null;
  private MenuItem              myMenu      = null;
  /**
   * Loaded in open. typeValues and typeNames are parallel: typeNames[i] is the display name for
   * typeValues[i].
   */
  private String[]              typeNameGroups = null;
  private String[]              typeValueGroups = null;
  private String[]              typeNames = null;
  private String[]              typeValues = null;
  /**
   * Set by a submitted query and cleared only when onRetrieve finds an exact name match. If no
   * result matches, it stays set through later retrievals and later queries.
   */
  private boolean               goForFirstEntry = false;
  
  public SearchPOIMenuAction(Activity activity) {
    this.activity = activity;
  }
  
  /**
   * Must run before the first query, since onQueryTextChange reads typeNameGroups.length and
   * getNameForType walks typeValues.
   */
  @Override
  public void open() {
    typeNameGroups = activity.getResources().getStringArray(R.array.loc_type_groupnames);
    typeValueGroups = activity.getResources().getStringArray(R.array.loc_type_groupvalues);
    typeValues = activity.getResources().getStringArray(R.array.loc_type_values);
    typeNames = activity.getResources().getStringArray(R.array.loc_type_names);
  }

  @Override
  public void close() {
    // Only drops the references to the current searches; the adapter data is left as it is.
    searchList.clear();
  }
  
  /**
   * adds the search view to the action bar menu
   */
  @Override
  public void OnPrepareMenu(Menu menu) {
    // A new adapter and search view are made on every prepare, so suggestions shown earlier are
    // gone once the menu is rebuilt.
    ActionBar actionBar = OutdoorAtlasApp.getMainActivity().getSupportActionBar();
    mSuggestionsAdapter = new SuggestionsAdapter(actionBar.getThemedContext());
    searchView = new SearchView(actionBar.getThemedContext());
    searchView.setOnQueryTextListener(this);

    searchView.setOnSuggestionListener(this);
    searchView.setSuggestionsAdapter(mSuggestionsAdapter);

    searchView.setQueryHint(activity.getString(R.string.poisearch_title));
    myMenu = menu.add(13, 0, 0, R.string.MENU_SEARCHPOI);
    myMenu.setIcon(R.drawable.search);
    myMenu.setActionView(searchView);
    myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  /**
   * runs on user menu-item click event
   * 
   * @return returns TRUE if the event was handled by this handler, otherwise FALSE
   */
  @Override
  public boolean OnMenuClick(MenuItem item) {
    // The search is driven by the SearchView callbacks rather than by menu clicks, so group 13
    // clicks are left to other handlers.
    return false;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // The flag is set before delegating so the results of this search trigger the automatic pick
    // in onRetrieve.
    goForFirstEntry = true;
    return onQueryTextChange(query);
  }

  @Override
  public boolean onQueryTextChange(String newText) {

    // Nothing needs clearing on the very first query. After that, earlier searches are cancelled
    // and the adapter is emptied so the list for the new text starts empty.
    if (!searchList.isEmpty()) {
      for (POISearchable search : searchList) {
        search.cancel(true);
      }
      mSuggestionsAdapter.clearData();
    }
      
    // Every type group is enabled, so all values in typeValueGroups are searched; with three
    // groups the flags are {true, true, true}.
    boolean[] typeFlagGroups = new boolean[typeNameGroups.length]; 
    Arrays.fill(typeFlagGroups, true);
    
    // Searches are created anew for each text, one per registered search, each with this object as
    // its listener.
    this.searchList = createPOISearchable();
    for (POISearchable search : searchList) {
      search.setSearchWordPart(false);
      search.setTypeFlagGroups(typeFlagGroups);
      search.setTypeValueGroups(typeValueGroups);
      search.setStringFilter(newText);
      search.execute();
    }

    // Returning true tells the SearchView the text was handled here, so it takes no default action
    // on submit.
    return true;
  }

  @Override
  public boolean onSuggestionSelect(int position) {
    // Selecting a suggestion, for example with keys, acts the same as clicking it.
    return onSuggestionClick(position);
  }

  @Override
  public boolean onSuggestionClick(int position) {
      // fillCursor adds one row per map in list order, so the suggestion position indexes dataList
      // directly.
      Map<String,Object> entry = mSuggestionsAdapter.getData(position); 
      MapPosition mapPosition = (MapPosition) entry.get("loc_position");
      String name = entry.get("loc_name").toString();

      // Without a position no intent is sent, but the search view still collapses.
      if (mapPosition != null) {
        ActionBundle actionBundle = new ActionBundle();
        actionBundle.addActionToBundle(new MoveMapActionBundle(mapPosition));
        actionBundle.addActionToBundle(new ShowIndicatorActionBundle(mapPosition, name, 10));
        Intent intent = actionBundle.createIntent(activity);
        activity.startActivity(intent);
      }

      // Collapsing closes the search field and its suggestion list.
      searchView.onActionViewCollapsed();
      return true;
  }

  @Override
  public synchronized void onRetrieve(Object retrievedData) {
    mSuggestionsAdapter.updateData(retrievedData);
    
    // Entries are scanned in list order and the name is compared with the current query ignoring
    // case. A query "bern" matches "Bern" but not "Bern Bahnhof". idx advances for entries without
    // a name too, so it stays equal to the suggestion position.
    if (goForFirstEntry) {
      int idx = 0;
      Object item = null;
      for (Map<String,Object> entry : mSuggestionsAdapter.getData() ) {
        item = entry.get("loc_name");
        if (item != null) {
          if (item.toString().equalsIgnoreCase(searchView.getQuery().toString())) {
            goForFirstEntry = false;
            onSuggestionClick(idx);
            searchView.setQuery("", false);
            break;
          }
        }
        ++idx;
      }
    }    
  }

  /**
   * Builds one search per name the manager lists. Names for which no search is created are
   * skipped, so the list can be shorter than the names, or empty, in which case a query starts
   * nothing.
   */
  private List<POISearchable> createPOISearchable() {
    List<POISearchable> searchList = new ArrayList<POISearchable>();
    for (String searchName : POISearchManager.getInstance().getPOISearches()) {
      POISearchable poiSearchable = POISearchManager.getInstance().createPOISearch(
                                                                     this, 
                                                                     searchName);
      if (poiSearchable != null) {
        searchList.add(poiSearchable);
      }
    }
    
    return searchList;
  }
  
  /**
   * returns a resource id (drawable) for a canton short cut
   * 
   * @param kanton
   * @return the drawable id, or 0 if the canton is unknown
   */
  public static int getIconForKanton(String kanton) {
    int icon = 0;
    
    if (kanton != null) {
      kanton = kanton.toLowerCase();
      if ("ag".equals(kanton)) { icon = R.drawable.ag; }
      else if ("ai".equals(kanton)) { icon = R.drawable.ai; }
      else if ("ar".equals(kanton)) { icon = R.drawable.ar; }
      else if ("be".equals(kanton)) { icon = R.drawable.be; }
      else if ("bl".equals(kanton)) { icon = R.drawable.bl; }
      else if ("bs".equals(kanton)) { icon = R.drawable.bs; }
      else if ("ag".equals(kanton)) { icon = R.drawable.ag; }
      else if ("ch".equals(kanton)) { icon = R.drawable.ch; }
      else if ("fr".equals(kanton)) { icon = R.drawable.fr; }
      else if ("ge".equals(kanton)) { icon = R.drawable.ge; }
      else if ("gl".equals(kanton)) { icon = R.drawable.gl; }
      else if ("gr".equals(kanton)) { icon = R.drawable.gr; }
      else if ("ju".equals(kanton)) { icon = R.drawable.ju; }
      else if ("lu".equals(kanton)) { icon = R.drawable.lu; }
      else if ("ne".equals(kanton)) { icon = R.drawable.ne; }
      else if ("nw".equals(kanton)) { icon = R.drawable.nw; }
      else if ("ow".equals(kanton)) { icon = R.drawable.ow; }
      else if ("sg".equals(kanton)) { icon = R.drawable.sg; }
      else if ("sh".equals(kanton)) { icon = R.drawable.sh; }
      else if ("so".equals(kanton)) { icon = R.drawable.so; }
      else if ("sz".equals(kanton)) { icon = R.drawable.sz; }
      else if ("tg".equals(kanton)) { icon = R.drawable.tg; }
      else if ("ti".equals(kanton)) { icon = R.drawable.ti; }
      else if ("ur".equals(kanton)) { icon = R.drawable.ur; }
      else if ("vd".equals(kanton)) { icon = R.drawable.vd; }
      else if ("vs".equals(kanton)) { icon = R.drawable.vs; }
      else if ("zg".equals(kanton)) { icon = R.drawable.zg; }
      else if ("zh".equals(kanton)) { icon = R.drawable.zh; }
    }

    return icon;
  }
  
  /**
   * Returns the name of a (POIs) type
   * 
   * @param type the value of the type 
   * @return the string representation from the string-array loc_type_names, or an empty string
   */
  public String getNameForType(int type) {
    // Compares the type's decimal text with each entry of typeValues; type 12 looks for "12" and
    // returns typeNames at the same index. typeNames must be at least as long as typeValues.
    String   name = "";
    String   typeString = Integer.toString(type);
    int       idx = 0;
    
    for (String typeVal : typeValues) {
      if (typeVal.equals(typeString)) {
        name = typeNames[idx];
        break;
      }
      ++idx;
    }

    return name;
  }

  /**
   * class that implements a cursor adapter for the POI search suggestions
   */
  private class SuggestionsAdapter extends CursorAdapter {
    /**
     * Holds the retrieved maps in row order; row i of the cursor, whose _id is i + 1, comes from
     * dataList index i.
     */
    private List<Map<String,Object>> dataList = new ArrayList<Map<String,Object>>();

    public SuggestionsAdapter(Context context) {
        // Starts with an empty cursor holding all columns; flags 0 means no automatic requery and
        // no content observer.
        super(context, new MatrixCursor(COLUMNS), 0);
    }

    public void clearData() {
      MatrixCursor c = new MatrixCursor(COLUMNS);
      swapCursor(c);
      dataList.clear();
    }

    /**
     * Appends rather than replaces, so results from several searches add up; the cursor is rebuilt
     * from the whole list, keeping ids 1 to n. Null input is ignored.
     */
    private void updateData(Object retrievedData) {
      if (retrievedData != null) {
        MatrixCursor c = new MatrixCursor(COLUMNS);
        dataList.addAll((List<Map<String, Object>>) retrievedData);
        fillCursor(dataList, c);
        swapCursor(c);
      }
    }

    public Map<String,Object> getData(int position) {
      return dataList.get(position);
    }

    public List<Map<String,Object>> getData() {
      return dataList;
    }

    /**
     * fill an cursor from a POI-List
     * 
     * @param poiList
     * @param resultCursor the cursor to fill with POIs
     */
    private void fillCursor(List<Map<String,Object>> poiList, MatrixCursor resultCursor) {

      // Missing keys become empty strings, so every column but the last holds text.
      for (Map<String,Object> poi : poiList) {
        String   name = "";
        Object   c = poi.get("loc_name");
        if (c != null) { name = c.toString(); }

        String   gemeinde = "";
        c = poi.get("loc_gemeinde");
        if (c != null) { gemeinde = c.toString(); }
        
        String   kanton = "";
        c = poi.get("loc_kanton");
        if (c != null) { 
          kanton = c.toString(); 
        }

        String   posText = "";
        c = poi.get("loc_position");
        if (c != null) { 
          MapPosition pos = (MapPosition) c; 
          // The position text uses the coordinate format chosen in Settings.defaultCoordDisplay.
          posText = pos.toString(Settings.defaultCoordDisplay);
        }

        String   type = "";
        c = poi.get("loc_type");
        if (c != null) { type = c.toString(); }

        // The count is read before the row is added, so a fresh cursor gets ids "1", "2", "3" and
        // so on; bindView relies on this to find the matching dataList entry.
        resultCursor.addRow(new Object[]{ Integer.toString(resultCursor.getCount() + 1), // _id
                                          name,                       // item-name
                                          type,                       // item-type
                                          gemeinde,                   // LOC_GEMEINDE,
                                          "",                         // LOC_INFO,
                                          posText,                     // LOC_POSITIONTXT
                                          kanton,                     // LOC_KANTON
                                          poi.get("loc_position")      // LOC_POSITIONOBJ
        });
      }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      // Inflated against the parent for layout params but not attached; the adapter adds the view
      // itself.
      return LayoutInflater.from(context)
                           .inflate(R.layout.searchnameslist, parent, false);
    }

    /**
     * Fills a suggestion row view with name, position, municipality, canton icon and type
     * from the current cursor row.
     *  
     * @param view
     * @param context
     * @param cursor
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      Bitmap          bitmap  = null;

      TextView        name_text = (TextView)view.findViewById(R.id.loc_name);
      // Columns are looked up by name, so their position in COLUMNS does not matter here.
      int             colnr = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
      name_text.setText( cursor.getString(colnr));

      TextView        info_text = (TextView)view.findViewById(R.id.loc_info);
      colnr = cursor.getColumnIndex(LOC_POSITIONTXT);
      info_text.setText( cursor.getString(colnr));

      TextView         ort_text = (TextView)view.findViewById(R.id.loc_gemeinde);
      colnr = cursor.getColumnIndex(LOC_GEMEINDE);
      ort_text.setText( cursor.getString(colnr));

      ImageView       kticon_image = (ImageView)view.findViewById(R.id.loc_kticon);
      colnr = cursor.getColumnIndex(LOC_KANTON);
      
      // unknown cantons: the entry may carry its own icon as a bitmap
      int icon = getIconForKanton(cursor.getString(colnr));
      if (icon > 0) {
        kticon_image.setImageResource(icon);
      } else {
        // If _id cannot be parsed, the index is out of range or the value is not a Bitmap, the
        // image view is cleared.
        try {
          // icon is reused for the row id: a row with _id "3" reads dataList.get(2).
          colnr = cursor.getColumnIndex(BaseColumns._ID);
          icon = Integer.parseInt(cursor.getString(colnr));
          // _id is 1-based, the data list is 0-based
          bitmap = (Bitmap) dataList.get(icon - 1).get("loc_kanton");
          if (bitmap != null) {
            kticon_image.setImageBitmap(bitmap);
          } else {
            kticon_image.setImageBitmap(null);
          }
        } catch (Exception ex) {
          kticon_image.setImageBitmap(null);
        }
      }

      TextView         type_text = (TextView)view.findViewById(R.id.loc_type);
      try {
        colnr = cursor.getColumnIndex(LOC_TYPE);
        // The type column holds text; an entry without a type has "", which fails to parse and
        // leaves the label blank.
        int type = Integer.parseInt(cursor.getString(colnr));
        type_text.setText(getNameForType(type));
      } catch (Exception ex) {
        type_text.setText("");
      }
    }
  }
}

/*
 * Common contract of POI search back ends: set filters, start with execute, optionally cancel, and
 * offer a context menu for a result; results are maps keyed by the RESULT constants.
 */
package ch.corridor5.opm.utilities.poisearch;

import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;

import java.util.Map;

public interface POISearchable {

    public static final String RESULT_NAME = "loc_name";
    public static final String RESULT_POSITION = "loc_position";
    public static final String RESULT_AREA = "loc_area";
    public static final String RESULT_GEMEINDE = "loc_gemeinde";
    public static final String RESULT_KANTON = "loc_kanton";
    public static final String RESULT_TYPE = "loc_type";

    void setSearchWordPart(boolean selected);
    void setStringFilter(String filter);
    void setTypeFlagGroups(boolean[] typeSelectArray);
    void setTypeValueGroups(String[] typeSelected);
    boolean implementsSearchWordPart();
    boolean implementsTypeGroups();

    void execute();
    /**
     * Matches AsyncTask.cancel, so AsyncTask subclasses meet it without extra code.
     */
    boolean cancel(boolean retVal);

    void onCreateContextMenu(ContextMenu contextMenu, Map<String, Object> poiItem);
    boolean onContextItemSelected(Context context, MenuItem item);
}

/*
 * Lets the user search a point-of-interest database by name and returns the chosen hit to the
 * calling activity as a result intent. Typed text, or the search button for remote databases, goes
 * to search(), which replaces the current POISearchable with a newly configured one and runs it.
 * The searchable reports back through onRetrieve, which turns each row into the keys the list
 * adapter expects and hands them to fillInResults, which stores them in resultList. List clicks
 * and context-menu entries read resultList by position and finish with an ActionBundle intent that
 * moves the map and then shows an indicator, selects a new waypoint or starts navigation. The
 * options menu and dialogs change the shared filter state (typeFlagGroups, searchWordPart) and
 * Settings.poiDefaultDatabase, then search again.
 */
package ch.corridor5.opm.subactivities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.intents.bundles.ActionBundle;
import ch.corridor5.opm.intents.bundles.GotoActionBundle;
import ch.corridor5.opm.intents.bundles.MoveMapActionBundle;
import ch.corridor5.opm.intents.bundles.SelectShapeActionBundle;
import ch.corridor5.opm.intents.bundles.ShowIndicatorActionBundle;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.subactivities.overlayeditor.WaypointIconViewBinder;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.GotoWaypointServiceClient;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.utilities.poisearch.OnRetrieverListener;
import ch.corridor5.opm.utilities.poisearch.POISearchManager;
import ch.corridor5.opm.utilities.poisearch.POISearchable;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements TextWatcher so edits to the search field can start a search, and OnRetrieverListener
 * so the running searchable delivers its rows to onRetrieve.
 */
public class SearchNamesDlg extends SherlockListActivity implements TextWatcher, OnRetrieverListener {

    /**
     * Options menu item ids, matched in onOptionsItemSelected and looked up with findItem in
     * onPrepareOptionsMenu.
     */
    private static final int MENU_ADDFILTER = 4;
    private static final int MENU_REMOVEFILTER = 5;
    private static final int MENU_SEARCHWORDPART = 6;
    private static final int MENU_SELECTDATABASE = 7;
    private EditText searchPhraseView = null;
    private TextView infoText = null;
    /**
     * Rows currently shown, in the same order as the list adapter, so positions from clicks and
     * context menus index straight into it; search() clears it and fillInResults replaces the
     * reference.
     */
    private List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();

    /**
     * Keys of each result row map; LOC_TYPE, LOC_NAME, LOC_GEMEINDE, LOC_INFO and LOC_KTICON are
     * the adapter keys bound to row views, and LOC_POSITION holds the MapPosition that the close
     * actions use. LOC_KANTON is the key written into result rows, while onRetrieve reads the
     * canton from the incoming key "loc_kanton".
     */
    private static final String LOC_NAME = "loc_name";
    private static final String LOC_TYPE = "loc_type";
    private static final String LOC_GEMEINDE = "loc_gemeinde";
    private static final String LOC_INFO = "loc_info";
    private static final String LOC_KTICON = "loc_kticon";
    private static final String LOC_POSITION = "loc_position";
    private static final String LOC_KANTON = "kanton";
    /**
     * Context menu item ids, handled in onContextItemSelected; any other id is passed to the
     * searchable.
     */
    private static final int CONTEXT_SHOWONMAP = 1;
    private static final int CONTEXT_GOTO = 2;
    private static final int CONTEXT_ADDWAYPOINT = 3;
    /**
     * Ids for showDialog, built in onCreateDialog.
     */
    private static final int DLG_ADDFILTER = 1;
    private static final int DLG_SELECTDB = 2;
    private static final int DLG_DATAERROR = 3;

    /**
     * Searchable for the selected database; each time it is replaced, the previous one is
     * cancelled first.
     */
    private POISearchable currentSearch = null;
    /**
     * typeValues and typeNames are parallel arrays that getNameForType uses; typeNameGroups and
     * typeFlagGroups are parallel too, since the filter dialog shows the names and toggles the
     * flags at the same index.
     */
    private String[] typeValues = null;
    private String[] typeNames = null;
    private String[] typeValueGroups = null;
    private String[] typeNameGroups = null;
    private boolean[] typeFlagGroups = null;
    /**
     * Toggled by the menu, reset by the remove-filter entry and copied into each new searchable.
     */
    private boolean searchWordPart = false;
    /**
     * Created in onCreate and closed in onDestroy; closeWithGotoWaypoint passes it to
     * GotoActionBundle.
     */
    private GotoWaypointServiceClient gotoWaypointServiceClient = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.searchnamesdlg);

        gotoWaypointServiceClient = new GotoWaypointServiceClient(this);

        typeValues = getResources().getStringArray(R.array.loc_type_values);
        typeNames = getResources().getStringArray(R.array.loc_type_names);
        typeValueGroups = getResources().getStringArray(R.array.loc_type_groupvalues);
        typeNameGroups = getResources().getStringArray(R.array.loc_type_groupnames);
        // One flag per group name, all set to true, so the first search includes every group.
        typeFlagGroups = new boolean[typeNameGroups.length];
        Arrays.fill(typeFlagGroups, true);

        final ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setClickable(true);
        // Long-pressing a row then calls onCreateContextMenu with an AdapterContextMenuInfo that
        // carries the row position.
        registerForContextMenu(lv);

        infoText = (TextView) findViewById(R.id.info_txt);
        searchPhraseView = (EditText) findViewById(R.id.searchphrase);
        searchPhraseView.addTextChangedListener(this);
        // The field stays disabled until onResume enables it.
        searchPhraseView.setEnabled(false);

        // Created here so onPrepareOptionsMenu can query its capabilities before any search runs;
        // this also sets the title and may replace an unknown Settings.poiDefaultDatabase with the
        // first available search.
        currentSearch = createPOISearchable();
        final Button curButton = (Button) findViewById(R.id.searchbutton);
        curButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                search(searchPhraseView.getText().toString());
            }
        });
        // A remote database searches only when the button is pressed; a local one hides the
        // button, and afterTextChanged then searches on every edit.
        if (POISearchManager.getInstance().isRemoteSearch(Settings.poiDefaultDatabase)) {
            findViewById(R.id.searchbutton).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.searchbutton).setVisibility(View.GONE);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the service client created in onCreate.
        gotoWaypointServiceClient.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        searchPhraseView.setEnabled(true);
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Any '%' is stripped from the input. Each delete changes the Editable, which calls this
        // watcher again, so the nested call that sees text without '%' is the one that may search;
        // for example, typing "ab%c" is reduced to "abc" and that text is searched.
        final String st = s.toString();
        if (st.contains("%")) {
            int pos = 0;
            do {
                pos = s.toString().indexOf("%");
                if (pos > -1) {
                    s.delete(pos, pos + 1);
                }
            } while (pos > -1);

        } else {
            // isShown is false while the button is GONE, so only local databases search on every
            // keystroke.
            if (!findViewById(R.id.searchbutton).isShown()) {
                search(searchPhraseView.getText().toString());
            }
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // do nothing
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // A plain tap on a row takes the same path as the show-on-map context entry.
        if (position > -1) {
            closeWithShowOnMap(position);
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        // The row position comes from the menu info that the framework attaches to a list
        // registered for context menus.
        final AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int position = mi.position;
        if (position > -1) {
            final Map<String, Object> item = resultList.get(position);
            if (item != null) {
                // Three standard entries, in the order show on map, add waypoint, go to.
                menu.setHeaderTitle(item.get(LOC_NAME).toString());
                menu.add(1, CONTEXT_SHOWONMAP, 1, R.string.showonmap);
                menu.add(1, CONTEXT_ADDWAYPOINT, 2, R.string.addwaypoint);
                menu.add(1, CONTEXT_GOTO, 3, R.string.gotolocation);
            }

            // The searchable may add entries of its own; anything it throws is ignored so the menu
            // still opens.
            try {
                currentSearch.onCreateContextMenu(menu, item);
            } catch (final Throwable e) {
                // silent
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = mi.position;
        if (position > -1) {
            // Standard ids finish the activity with a result; any other id came from the
            // searchable and is passed on, and its return value is used unless it throws, in which
            // case this returns true.
            switch (item.getItemId()) {
                case CONTEXT_SHOWONMAP:
                    closeWithShowOnMap(position);
                    break;
                case CONTEXT_GOTO:
                    closeWithGotoWaypoint(position);
                    break;
                case CONTEXT_ADDWAYPOINT:
                    closeWithAddWaypoint(position);
                    break;
                default:
                    try {
                        return currentSearch.onContextItemSelected(this, item);
                    } catch (final Throwable e) {
                        Log.w(this, "Exception during search context selection:", e);
                        // no chance to react
                    }
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Entries in order: add filter, word-part toggle, remove filter, select database.
        menu.add(0, MENU_ADDFILTER, 1, R.string.addfilter).setIcon(
                R.drawable.filteradd);
        menu.add(0, MENU_SEARCHWORDPART, 2, R.string.wordstartsearch).setIcon(
                R.drawable.searchstart);
        menu.add(0, MENU_REMOVEFILTER, 3, R.string.deletefilter).setIcon(
                R.drawable.deletefilter);
        final com.actionbarsherlock.view.MenuItem mi = menu.add(0, MENU_SELECTDATABASE, 4,
                R.string.selectdatabase);
        mi.setIcon(R.drawable.select);
        // Database selection is enabled only when the manager lists at least one searchable.
        if (POISearchManager.getInstance().getPOISearches().length > 0) {
            mi.setEnabled(true);
        } else {
            mi.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Evaluated again each time the menu is prepared, so the enabled states follow the current
        // searchable after a database change.
        if (currentSearch.implementsSearchWordPart()) {
            menu.findItem(MENU_SEARCHWORDPART).setEnabled(true);
        } else {
            menu.findItem(MENU_SEARCHWORDPART).setEnabled(false);
        }
        if (currentSearch.implementsTypeGroups()) {
            menu.findItem(MENU_ADDFILTER).setEnabled(true);
            menu.findItem(MENU_REMOVEFILTER).setEnabled(true);
        } else {
            menu.findItem(MENU_ADDFILTER).setEnabled(false);
            menu.findItem(MENU_REMOVEFILTER).setEnabled(false);
        }

        // Title and icon follow searchWordPart, so they update after each toggle in
        // onOptionsItemSelected.
        if (searchWordPart) {
            menu.findItem(MENU_SEARCHWORDPART).setTitle(
                    R.string.wordstartsearch);
            menu.findItem(MENU_SEARCHWORDPART).setIcon(R.drawable.searchstart);
        } else {
            menu.findItem(MENU_SEARCHWORDPART).setTitle(R.string.wordpartsearch);
            menu.findItem(MENU_SEARCHWORDPART).setIcon(R.drawable.searchpart);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case MENU_ADDFILTER:
                showDialog(DLG_ADDFILTER);
                break;
            case MENU_REMOVEFILTER:
                // Removing the filter resets both word-part mode and every group flag, then
                // searches again with the current text.
                searchWordPart = false;
                Arrays.fill(typeFlagGroups, true);
                search(searchPhraseView.getText().toString());
                break;
            case MENU_SEARCHWORDPART:
                // Flips the mode and searches again at once so the list matches the new mode.
                searchWordPart = !searchWordPart;
                search(searchPhraseView.getText().toString());
                break;
            case MENU_SELECTDATABASE:
                showDialog(DLG_SELECTDB);
                break;
            case android.R.id.home:
                // Finishes without setting a result.
                finish();
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialogs shown through showDialog are cached per id, so each is built once, from the
        // state at its first use.
        Dialog ret = null;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case DLG_ADDFILTER:
                builder.setIcon(R.drawable.filteradd);
                builder.setTitle(R.string.addfilter);
                // The dialog writes each checked state straight into typeFlagGroups, so the
                // listener needs no code; OK searches again with the new flags, and Cancel only
                // closes the dialog, so toggles already made stay in the array for the next
                // search.
                builder.setMultiChoiceItems(typeNameGroups, typeFlagGroups,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int whichButton, final boolean isChecked) {
                            }
                        });
                builder.setPositiveButton(R.string.okbutton_label,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int whichButton) {
                                search(searchPhraseView.getText().toString());
                            }
                        });
                builder.setNegativeButton(R.string.cancelbutton_label, null);
                ret = builder.create();
                break;
            case DLG_SELECTDB:
                builder.setIcon(R.drawable.select);
                builder.setTitle(R.string.selectdatabase);
                // Cannot be dismissed with back; the neutral OK button closes it.
                builder.setCancelable(false);
                // Index of Settings.poiDefaultDatabase in the list, used for the initial check
                // mark, or 0 if it is not found. cnt starts at -1 so the first name gets index 0;
                // with searches [A, B, C] and default B, databaseID ends as 1.
                int databaseID = 0;
                final ArrayList<String> itemList = new ArrayList<String>();
                int cnt = -1;
                for (final String searchableName : POISearchManager.getInstance().getPOISearches()) {
                    itemList.add(searchableName);
                    cnt++;
                    if (searchableName.equals(Settings.poiDefaultDatabase)) {
                        databaseID = cnt;
                    }

                }
                final String[] poisearches = itemList.toArray(new String[itemList.size()]);

                builder.setSingleChoiceItems(poisearches, databaseID,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // A tap takes effect at once: it stores the choice in Settings,
                                // updates the button visibility, cancels the running searchable
                                // and creates one for the new database, which also updates the
                                // title; the list is refreshed only when OK is pressed.
                                Settings.poiDefaultDatabase = itemList.get(which);
                                if (POISearchManager.getInstance()
                                        .isRemoteSearch(Settings.poiDefaultDatabase)) {
                                    findViewById(R.id.searchbutton).setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.searchbutton).setVisibility(View.GONE);
                                }
                                if (currentSearch != null) {
                                    currentSearch.cancel(true);
                                }
                                currentSearch = createPOISearchable();
                            }
                        });
                builder.setNeutralButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Searches again with the current text against the database now selected.
                        search(searchPhraseView.getText().toString());
                    }
                });
                ret = builder.create();
                break;
            case DLG_DATAERROR:
                // Shown by onRetrieve when the searchable delivers null.
                builder.setCancelable(false);
                builder.setTitle(R.string.noconnectionerror_title);
                builder.setMessage(R.string.noconnectionerror_txt);
                builder.setNeutralButton(R.string.okbutton_label, null);
                ret = builder.create();
                break;
        }
        return ret;
    }

    /**
     * Shows the position of the selected entry on the map
     */
    private void closeWithShowOnMap(final int position) {
        // Only rows with a position close the activity; without one nothing happens and the list
        // stays open.
        final MapPosition mp = (MapPosition) resultList.get(position).get(LOC_POSITION);
        final String name = resultList.get(position).get(LOC_NAME).toString();
        if (mp != null) {
            // The returned intent carries two actions: move the map to the position, then show an
            // indicator there labelled with the row name.
            final ActionBundle actions = new ActionBundle();
            actions.addActionToBundle(new MoveMapActionBundle(mp));
            actions.addActionToBundle(new ShowIndicatorActionBundle(mp, name, 30));
            final Intent data = actions.createIntent(this);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Adds a new waypoint into the database and shows it on the map
     */
    private void closeWithAddWaypoint(final int position) {

        // Without a position no waypoint is made and the activity stays open.
        final MapPosition mp = (MapPosition) resultList.get(position).get(LOC_POSITION);
        if (mp == null) {
            return;
        }
        // The description is built from the type, LOC_GEMEINDE and canton fields, each after a
        // label string; the canton label is followed by a line break before its value. Rows built
        // by onRetrieve always hold LOC_KANTON, possibly "", so that part is always added for
        // them.
        final StringBuilder buffer = new StringBuilder();
        if (resultList.get(position).get(LOC_TYPE) != null) {
            buffer.append(getString(R.string.object));
            buffer.append(resultList.get(position).get(LOC_TYPE).toString());
            buffer.append("\n");
        }
        if (resultList.get(position).get(LOC_GEMEINDE) != null) {
            buffer.append(getString(R.string.community));
            buffer.append(resultList.get(position).get(LOC_GEMEINDE).toString());
            buffer.append("\n");
        }
        if (resultList.get(position).get(LOC_KANTON) != null) {
            buffer.append(getString(R.string.canton));
            buffer.append("\n");
            buffer.append(resultList.get(position).get(LOC_KANTON).toString());
        }

        // Hides the keyboard before finishing so it does not stay over the activity that receives
        // the result.
        closeSoftKeyboard();

        // Stays null if the waypoint cannot be created, so the activity still finishes with
        // RESULT_OK and a null intent.
        Intent data = null;
        try {
            final DbObject wpt = new DbObject(DbObject.ObjectType.Waypoint);
            wpt.setName(resultList.get(position).get(LOC_NAME).toString());
            wpt.setAttribute(DbObject.Attribute.Comment, mp.toString());
            wpt.setAttribute(DbObject.Attribute.Source, "Outdoor Atlas");
            wpt.setAttribute(DbObject.Attribute.Description, buffer.toString());
            wpt.setAttribute(DbObject.Attribute.IconIsTranparentBG, true);
            wpt.addPoint(mp);

            wpt.saveAll(); // this ensures that wpt.getId() is valid!

            // The result moves the map to the new waypoint and selects it by its database id as a
            // string.
            final ActionBundle actions = new ActionBundle();
            actions.addActionToBundle(new MoveMapActionBundle(mp));
            actions.addActionToBundle(new SelectShapeActionBundle(Long.toString(wpt.getId())));
            data = actions.createIntent(this);

        } catch (final DbObjectException e) {
            // Logs the error and shows a toast built from the exception and a string resource.
            Log.e(this, "Could not create waypoint.", e);
            e.showToast(this, getString(R.string.clearaccesskey_desc3));
        }

        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Adds a new waypoint into the database and navigates to that position.
     */
    private void closeWithGotoWaypoint(final int position) {

        // Builds and saves the waypoint the same way as closeWithAddWaypoint; the difference is
        // the added goto action.
        final MapPosition mp = (MapPosition) resultList.get(position).get(LOC_POSITION);
        if (mp == null) {
            return;
        }
        // Same description layout as in closeWithAddWaypoint: type, LOC_GEMEINDE, then the canton
        // label and value.
        final StringBuilder buffer = new StringBuilder();
        if (resultList.get(position).get(LOC_TYPE) != null) {
            buffer.append(getString(R.string.object));
            buffer.append(resultList.get(position).get(LOC_TYPE).toString());
            buffer.append("\n");
        }
        if (resultList.get(position).get(LOC_GEMEINDE) != null) {
            buffer.append(getString(R.string.community));
            buffer.append(resultList.get(position).get(LOC_GEMEINDE).toString());
            buffer.append("\n");
        }
        if (resultList.get(position).get(LOC_KANTON) != null) {
            buffer.append(getString(R.string.canton));
            buffer.append("\n");
            buffer.append(resultList.get(position).get(LOC_KANTON).toString());
        }

        closeSoftKeyboard();

        // Null after a failed save, and the activity still finishes with RESULT_OK.
        Intent data = null;
        try {
            final DbObject wpt = new DbObject(DbObject.ObjectType.Waypoint);
            wpt.setName(resultList.get(position).get(LOC_NAME).toString());
            wpt.setAttribute(DbObject.Attribute.Comment, mp.toString());
            wpt.setAttribute(DbObject.Attribute.Source, "Outdoor Atlas");
            wpt.setAttribute(DbObject.Attribute.Description, buffer.toString());
            wpt.setAttribute(DbObject.Attribute.IconIsTranparentBG, true);
            wpt.addPoint(mp);

            wpt.saveAll(); // this ensures that wpt.getId() is valid!

            final ActionBundle actions = new ActionBundle();
            actions.addActionToBundle(new MoveMapActionBundle(mp));
            actions.addActionToBundle(new SelectShapeActionBundle(Long.toString(wpt.getId())));
            // The goto action needs the saved id, so it comes after saveAll, and it uses the
            // client bound in onCreate.
            actions.addActionToBundle(new GotoActionBundle(gotoWaypointServiceClient, wpt.getId()));
            data = actions.createIntent(this);

        } catch (final DbObjectException e) {
            Log.e(this, "Could not create waypoint.", e);
            e.showToast(this, getString(R.string.clearaccesskey_desc3));
        }

        setResult(RESULT_OK, data);
        finish();
    }

    private void search(final String filter) {
        // The old rows and adapter are dropped first so no stale row can be tapped while the new
        // search runs.
        resultList.clear();
        setListAdapter(null);
        // At least three characters are needed: "ab" only shows the enter3chars hint, while "abc"
        // starts a search.
        if (filter.length() > 2) { // 3 chars or more
            infoText.setText(getString(R.string.searching));
            if (currentSearch != null) {
                // The previous searchable is cancelled before a new one is made so its results do
                // not mix with the new search.
                currentSearch.cancel(true);
                currentSearch = null;
            }
            // A new searchable for each search, given the current word-part mode, group flags,
            // group values and text before execute() starts it.
            currentSearch = createPOISearchable();
            currentSearch.setSearchWordPart(searchWordPart);
            currentSearch.setTypeFlagGroups(typeFlagGroups);
            currentSearch.setTypeValueGroups(typeValueGroups);
            currentSearch.setStringFilter(filter);
            currentSearch.execute();
        } else {
            // Short input cancels any running search but keeps the reference, so
            // onPrepareOptionsMenu can still query it.
            if (currentSearch != null) {
                currentSearch.cancel(true);
            }
            infoText.setText(getString(R.string.enter3chars));
        }

    }

    /**
     * Looks for the decimal string of type in typeValues and returns typeNames at the same index,
     * or "" when there is no match; for type 7 it finds the entry "7" at index i and returns
     * typeNames[i].
     */
    public String getNameForType(final int type) {
        String ret = "";
        final String s = Integer.toString(type);
        int cnt = 0;
        for (final String val : typeValues) {
            if (val.equals(s)) {
                ret = typeNames[cnt];
                break;
            }
            cnt++;
        }
        return ret;
    }

    private void closeSoftKeyboard() {
        // Uses the search field's window token, since that field holds the input focus for typing.
        final InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(searchPhraseView.getWindowToken(), 0);
    }

    private POISearchable createPOISearchable() {
        // If the manager cannot create a search for the stored name, the first listed search is
        // used instead and saved back into Settings; the title then shows the database actually
        // used.
        POISearchable ret = POISearchManager.getInstance().createPOISearch(this, Settings.poiDefaultDatabase);
        if (ret == null) {
            Settings.poiDefaultDatabase = POISearchManager.getInstance().getPOISearches()[0];
            ret = POISearchManager.getInstance().createPOISearch(this, Settings.poiDefaultDatabase);
        }
        setTitle(getString(R.string.poisearch_title) + " - " + Settings.poiDefaultDatabase);
        return ret;
    }

    /**
     * Compares the lower-cased abbreviation, so "ZH" and "zh" both give R.drawable.zh; returns 0
     * for null or an unknown value, and 0 is never a valid resource id, so callers test for a
     * value above 0.
     */
    public static int getIconForKanton(final String kanton) {
        int icon = 0;
        if (kanton != null) {
            final String lowerKt = kanton.toLowerCase();
            if ("ag".equals(lowerKt)) {
                icon = R.drawable.ag;
            } else if ("ai".equals(lowerKt)) {
                icon = R.drawable.ai;
            } else if ("ar".equals(lowerKt)) {
                icon = R.drawable.ar;
            } else if ("be".equals(lowerKt)) {
                icon = R.drawable.be;
            } else if ("bl".equals(lowerKt)) {
                icon = R.drawable.bl;
            } else if ("bs".equals(lowerKt)) {
                icon = R.drawable.bs;
            } else if ("ag".equals(lowerKt)) {
                icon = R.drawable.ag;
            } else if ("ch".equals(lowerKt)) {
                icon = R.drawable.ch;
            } else if ("fr".equals(lowerKt)) {
                icon = R.drawable.fr;
            } else if ("ge".equals(lowerKt)) {
                icon = R.drawable.ge;
            } else if ("gl".equals(lowerKt)) {
                icon = R.drawable.gl;
            } else if ("gr".equals(lowerKt)) {
                icon = R.drawable.gr;
            } else if ("ju".equals(lowerKt)) {
                icon = R.drawable.ju;
            } else if ("lu".equals(lowerKt)) {
                icon = R.drawable.lu;
            } else if ("ne".equals(lowerKt)) {
                icon = R.drawable.ne;
            } else if ("nw".equals(lowerKt)) {
                icon = R.drawable.nw;
            } else if ("ow".equals(lowerKt)) {
                icon = R.drawable.ow;
            } else if ("sg".equals(lowerKt)) {
                icon = R.drawable.sg;
            } else if ("sh".equals(lowerKt)) {
                icon = R.drawable.sh;
            } else if ("so".equals(lowerKt)) {
                icon = R.drawable.so;
            } else if ("sz".equals(lowerKt)) {
                icon = R.drawable.sz;
            } else if ("tg".equals(lowerKt)) {
                icon = R.drawable.tg;
            } else if ("ti".equals(lowerKt)) {
                icon = R.drawable.ti;
            } else if ("ur".equals(lowerKt)) {
                icon = R.drawable.ur;
            } else if ("vd".equals(lowerKt)) {
                icon = R.drawable.vd;
            } else if ("vs".equals(lowerKt)) {
                icon = R.drawable.vs;
            } else if ("zg".equals(lowerKt)) {
                icon = R.drawable.zg;
            } else if ("zh".equals(lowerKt)) {
                icon = R.drawable.zh;
            }

        }
        return icon;
    }

    private void fillInResults(final List<Map<String, Object>> list) {

        // Binds the five row keys to the five views of the row layout in matching order; the view
        // binder handles the icon column.
        final SimpleAdapter arrayAdapter = new SimpleAdapter(this, list,
                R.layout.searchnameslist, new String[]{LOC_TYPE, LOC_NAME, LOC_GEMEINDE,
                LOC_INFO, LOC_KTICON}, new int[]{R.id.loc_type, R.id.loc_name,
                R.id.loc_gemeinde, R.id.loc_info, R.id.loc_kticon});
        arrayAdapter.setViewBinder(new WaypointIconViewBinder());

        setListAdapter(arrayAdapter);

        // The field is replaced only after the adapter is set, so list positions and resultList
        // keep the same order.
        resultList = list;
        // Empty gives foundnothing; fewer rows than Settings.maxSearchResults shows the count;
        // reaching the limit shows foundtoomuch, so with a limit of 100, 99 rows show "99" and 100
        // rows show the limit message.
        if (resultList.isEmpty()) {
            infoText.setText(getString(R.string.foundnothing));
        } else if (resultList.size() < Settings.maxSearchResults) {
            infoText.setText(String.format(getString(R.string.foundentries), list.size()));
        } else {
            infoText.setText(String.format(getString(R.string.foundtoomuch),
                    Settings.maxSearchResults));
        }
    }

    @Override
    public void onRetrieve(final Object retrievedData) {
        // Null data means the search failed: the error dialog is shown and the list stays empty.
        if (retrievedData != null) {
            // This local list shadows the field; fillInResults assigns it to the field afterwards.
            final List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
            // noinspection unchecked
            for (final Map<String, Object> row : (List<Map<String, Object>>) retrievedData) {
                // Each row is copied into a new map with display-ready values, and keys whose
                // source value is missing are left out.
                final Map<String, Object> result = new HashMap<String, Object>();
                Object tmp = row.get(LOC_GEMEINDE);
                if (tmp != null) {
                    result.put(LOC_GEMEINDE, tmp.toString());
                }

                // LOC_KANTON is always set, to "" when the source value is missing or not a
                // String, so closeWithAddWaypoint never reads null for it.
                tmp = row.get("loc_kanton");
                if (tmp != null && tmp instanceof String) {
                    result.put(LOC_KANTON, tmp.toString());
                } else {
                    result.put(LOC_KANTON, ""); // default: no abbrv for canton
                }
                tmp = row.get(LOC_POSITION);
                if (tmp != null) {
                    result.put(LOC_POSITION, tmp);
                }
                tmp = row.get(LOC_NAME);
                if (tmp != null) {
                    result.put(LOC_NAME, tmp.toString());
                }

                tmp = row.get("loc_kanton");
                if (tmp != null) {
                    // A known canton abbreviation becomes a drawable id. Any other value is stored
                    // as is, and SimpleAdapter's own binding handles it, since WaypointIconViewBinder only
                    // takes Bitmaps.
                    final int img = getIconForKanton(tmp.toString());
                    if (img > 0) {
                        result.put(LOC_KTICON, img);
                    } else {
                        result.put(LOC_KTICON, tmp);
                    }
                }
                tmp = row.get(LOC_TYPE); // integer types are mapped to their names
                if (tmp != null && tmp instanceof Integer) {
                    // A missing type name gives "()".
                    result.put(LOC_TYPE, "(" + getNameForType(((Integer) tmp).intValue()) + ")");
                } else if (tmp != null) {
                    result.put(LOC_TYPE, tmp.toString());
                }

                tmp = row.get(LOC_POSITION); // no info when no map position given
                if (tmp != null) {
                    // Formats the position in the coordinate style set in Settings.
                    result.put(LOC_INFO, ((MapPosition) tmp).toString(Settings.defaultCoordDisplay));
                }

                resultList.add(result);
            }

            // Swaps the shown list for the new rows and updates the info text.
            fillInResults(resultList);
        } else {
            showDialog(DLG_DATAERROR);
            infoText.setText(getString(R.string.foundnothing));
        }
    }
}

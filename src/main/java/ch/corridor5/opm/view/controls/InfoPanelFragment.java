/*
 * Provides an abstract fragment that adds an action-bar search view to a subclass layout and runs
 * point-of-interest searches as the user types. Each query change cancels the running search
 * tasks, clears the suggestions, and starts one task per search type registered with
 * POISearchManager; results come back through onRetrieve and are appended to the
 * SuggestionsAdapter's list and cursor. Picking a suggestion, or submitting a query that exactly
 * matches a retrieved name, starts an intent that moves the map to that position and shows an
 * indicator there. onCreate must run before any query, because it loads the type arrays used for
 * filtering and for naming types.
 */
package ch.corridor5.opm.view.controls;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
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

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.widget.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** 
 * Abstract base fragment providing a POI search view
 * 
 */
public abstract class InfoPanelFragment extends SherlockFragment implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, OnRetrieverListener
{
	protected abstract String getName();

	/**
	 * Column keys of the suggestion cursor; bindView looks columns up by these names, while
	 * retrieved entries use separate "loc_" keys that fillCursor maps across.
	 */
	private static final String LOC_NAME = "suggest_text_1";
	private static final String LOC_TYPE = "type";
	private static final String LOC_GEMEINDE = "gemeinde";
	private static final String LOC_KANTON = "kanton";
	private static final String LOC_POSITIONTXT = "positiontxt";
	private static final String LOC_INFO = "info";
	private static final String LOC_POSITIONOBJ = "positionobj";		// MapPosition object

	/**
	 * "_id" comes first because CursorAdapter needs an _id column; fillCursor always writes an
	 * empty string into the info column.
	 */
	private static final String[] COLUMNS = new String[] 
	{
		"_id", LOC_NAME, LOC_TYPE, LOC_GEMEINDE, LOC_INFO, LOC_POSITIONTXT, LOC_KANTON, LOC_POSITIONOBJ
	};

	private SuggestionsAdapter mSuggestionsAdapter = null;
	/**
	 * Holds the tasks of the latest query so that the next query change can cancel them before
	 * starting new ones.
	 */
	private List<POISearchable> searchList = new ArrayList<POISearchable>();
	private SearchView searchView = null;
	protected abstract boolean OnCollapseSearchView();
	protected abstract void OnExpandSearchView();
	private String[] typeNameGroups = null;		// type Names for Groups
	private String[] typeValueGroups = null;	// type Values for Groups
	private String[] typeNames = null;			// type Names for each POI
	private String[] typeValues = null;			// type Values for each POI
	
	/**
	 * Set only by onQueryTextSubmit and cleared in onRetrieve once an exactly matching entry has
	 * been opened.
	 */
	private boolean goForFirstEntry = false;	// If set to true, go to the matching entry as soon as data are available
	private boolean isExpanded = false;			// Flag indicating whether the search view is expanded

	/**
	 * Lower-cases the code before matching, so "ZH" and "zh" both give R.drawable.zh; null or an
	 * unknown code such as "xx" returns 0, which bindView reads as no drawable.
	 */
	public static int getIconForKanton(String kanton)
	{
		int kantonId = 0;
		if (null != kanton)
		{
			kanton = kanton.toLowerCase();
			if ("ag".equals(kanton)) kantonId = R.drawable.ag;
			else if ("ai".equals(kanton)) kantonId = R.drawable.ai;
			else if ("ar".equals(kanton)) kantonId = R.drawable.ar;
			else if ("be".equals(kanton)) kantonId = R.drawable.be;
			else if ("bl".equals(kanton)) kantonId = R.drawable.bl;
			else if ("bs".equals(kanton)) kantonId = R.drawable.bs;
			else if ("ag".equals(kanton)) kantonId = R.drawable.ag;
			else if ("ch".equals(kanton)) kantonId = R.drawable.ch;
			else if ("fr".equals(kanton)) kantonId = R.drawable.fr;
			else if ("ge".equals(kanton)) kantonId = R.drawable.ge;
			else if ("gl".equals(kanton)) kantonId = R.drawable.gl;
			else if ("gr".equals(kanton)) kantonId = R.drawable.gr;
			else if ("ju".equals(kanton)) kantonId = R.drawable.ju;
			else if ("lu".equals(kanton)) kantonId = R.drawable.lu;
			else if ("ne".equals(kanton)) kantonId = R.drawable.ne;
			else if ("nw".equals(kanton)) kantonId = R.drawable.nw;
			else if ("ow".equals(kanton)) kantonId = R.drawable.ow;
			else if ("sg".equals(kanton)) kantonId = R.drawable.sg;
			else if ("sh".equals(kanton)) kantonId = R.drawable.sh;
			else if ("so".equals(kanton)) kantonId = R.drawable.so;
			else if ("sz".equals(kanton)) kantonId = R.drawable.sz;
			else if ("tg".equals(kanton)) kantonId = R.drawable.tg;
			else if ("ti".equals(kanton)) kantonId = R.drawable.ti;
			else if ("ur".equals(kanton)) kantonId = R.drawable.ur;
			else if ("vd".equals(kanton)) kantonId = R.drawable.vd;
			else if ("vs".equals(kanton)) kantonId = R.drawable.vs;
			else if ("zg".equals(kanton)) kantonId = R.drawable.zg;
			else if ("zh".equals(kanton)) kantonId = R.drawable.zh;
		}

		return kantonId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// typeValues and typeNames are parallel arrays: getNameForType takes the name at the same
		// index as the matching value, so both resources must keep the same order and length.
		typeNameGroups = this.getResources().getStringArray(R.array.loc_type_groupnames);
		typeValueGroups = this.getResources().getStringArray(R.array.loc_type_groupvalues);
		typeValues = this.getResources().getStringArray(R.array.loc_type_values);
		typeNames = this.getResources().getStringArray(R.array.loc_type_names);
	}

	/**
	 * Does nothing if the layout has no searchframe; the subclass calls it after its own view
	 * exists. Adapter and search view share the themed context of the main activity's action bar.
	 */
	protected void addSearchView(View parentView)
	{
		ViewGroup searchFrame = (ViewGroup) parentView.findViewById(R.id.searchframe);
		if(searchFrame != null)
		{
	
			mSuggestionsAdapter = new SuggestionsAdapter(OutdoorAtlasApp.getMainActivity().getSupportActionBar().getThemedContext());
			searchView = new SearchView(OutdoorAtlasApp.getMainActivity().getSupportActionBar().getThemedContext());
			searchView.setOnQueryTextListener(this);
			searchView.setOnSuggestionListener(this);
			// The open and close listeners keep isExpanded in step with the view and forward to
			// the subclass hooks; the close listener returns the subclass result, which SearchView
			// uses to decide whether the close was handled.
			searchView.setOnSearchClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					isExpanded = true;
					OnExpandSearchView();
				}	
			});
			searchView.setOnCloseListener(new SearchView.OnCloseListener()
			{
				@Override
				public boolean onClose()
				{
					isExpanded = false;
					return OnCollapseSearchView();
				}
				
			});
			searchView.setSuggestionsAdapter(mSuggestionsAdapter);
			searchView.setQueryHint(getActivity().getString(R.string.poisearch_title));

			// Text size follows rotation: 90 or 270 degrees gives 16, any other rotation keeps 18.
			Display display = ((WindowManager)parentView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int rotation = display.getRotation();
			float textSize = 18;
			AutoCompleteTextView searchTextView = (AutoCompleteTextView)searchView.findViewById(R.id.abs__search_src_text);

			if((rotation == Surface.ROTATION_90)||(rotation == Surface.ROTATION_270))
				textSize = 16;		// Landscape!

			searchTextView.setTextSize(textSize);

			searchFrame.addView(searchView);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) 
	{
		// Sets the flag before reusing the change path, so the results of this same search may
		// open an exact match automatically.
		goForFirstEntry = true;
		return onQueryTextChange(query);
	}

	@Override
	public boolean onQueryTextChange(String newText) 
	{
		// Earlier tasks are cancelled and old rows cleared only when tasks exist; on the first
		// query the list is empty and the adapter is left as is.
		if(!searchList.isEmpty())
		{
			for(POISearchable pois: searchList)
				pois.cancel(true);
			mSuggestionsAdapter.clearData();
		}
		// A fresh array with every group enabled is built per query and shared by all tasks of
		// that query.
		boolean[] typeFlagGroups = new boolean[typeNameGroups.length];
		Arrays.fill(typeFlagGroups, true);

		// A new set of tasks is created and started for every query change, each given the query
		// text, all groups and setSearchWordPart(false).
		searchList = createPOISearchable();
		for(POISearchable pois: searchList)
		{
			pois.setSearchWordPart(false);
			pois.setTypeFlagGroups(typeFlagGroups);
			pois.setTypeValueGroups(typeValueGroups);
			pois.setStringFilter(newText);
			pois.execute();
		}
		return true;
	}

	/**
	 * Selecting a suggestion by keyboard is handled exactly like clicking it.
	 */
	@Override
	public boolean onSuggestionSelect(int position) 
	{
		return onSuggestionClick(position);
	}

	@Override
	public boolean onSuggestionClick(int position) 
	{
		// The position indexes dataList directly, which matches the cursor row because fillCursor
		// writes rows in list order.
		Map<String, Object> entry = mSuggestionsAdapter.getData(position);
		return onSuggestionClick(entry);
	}

	public boolean onSuggestionClick(Map<String, Object> entry) 
	{
		// An entry without "loc_position" starts no intent; the search view is still collapsed
		// below.
		MapPosition mapPosition = (MapPosition)entry.get("loc_position");
		String highlightTitle = entry.get("loc_name").toString();

		if(mapPosition != null)
		{
			// The bundle holds two actions in order: move the map to the position, then show an
			// indicator there titled with the entry name.
			ActionBundle bundle = new ActionBundle();
			bundle.addActionToBundle(new MoveMapActionBundle(mapPosition));
			bundle.addActionToBundle(new ShowIndicatorActionBundle(mapPosition, highlightTitle, 10));
			isExpanded = false;
			OnCollapseSearchView();
			Intent actionIntent = bundle.createIntent(getActivity());
			getActivity().startActivity(actionIntent);
		}

		// Runs for every entry, with or without a position, so the search view always closes after
		// a choice.
		searchView.onActionViewCollapsed();
		return true;
	}

	@Override
	public void onRetrieve(final Object retrievedData) 
	{
		// Results are appended, not replaced, because each search type delivers its own batch for
		// the same query; the list is emptied only by the next query change.
		mSuggestionsAdapter.updateData(retrievedData);
		// Matching is exact but ignores case: query "lake" opens an entry named "Lake" but not
		// "Lake Shore". If this batch has no match the flag stays set, so a later task's batch can
		// still trigger it.
		if (goForFirstEntry && (retrievedData != null))			// Go to the first entry whose name matches the query
		{
			String queryText = searchView.getQuery().toString();
			Iterator<?> retrievedIterator = ((List<?>)retrievedData).iterator();
			while (retrievedIterator.hasNext())
			{
				Object entry = retrievedIterator.next();
				Object locName = ((Map<?, ?>)entry).get("loc_name");
				if ((locName != null) && (queryText != null))
				{
					if (locName.toString().equalsIgnoreCase(queryText))
					{
						goForFirstEntry = false;
						onSuggestionClick((Map<String, Object>)entry);
						searchView.setQuery("", false);
						break;
					}
				}
			}
		}
	}

	/**
	 * One task per registered search name; names for which the manager returns null are skipped,
	 * and with none registered the list is empty and nothing runs.
	 */
	private List <POISearchable> createPOISearchable() 
	{
		List <POISearchable> searchList = new ArrayList<POISearchable>();

		// Create a search task for each available poi search type
		for(String searchName : POISearchManager.getInstance().getPOISearches())
		{
			POISearchable pois = POISearchManager.getInstance().createPOISearch(this, searchName);
			if(pois != null)
				searchList.add(pois);
		}

		return searchList;
	}

	/** CursorAdapter for handling retrieved Data */
	private class SuggestionsAdapter extends CursorAdapter 
	{
		/**
		 * Accumulates every retrieved entry of the current query; row i of the cursor and index i
		 * of this list describe the same entry.
		 */
		private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

		public SuggestionsAdapter(Context context) 
		{
			super(context, new MatrixCursor(COLUMNS), 0);
		}

		public void clearData()
		{
			MatrixCursor cursor = new MatrixCursor(COLUMNS);
			swapCursor(cursor);
			dataList.clear();
		}

		/**
		 * Rebuilds the whole cursor from the full list on each batch: a batch of 3 and then one of
		 * 2 give a 5-row cursor with _id values 1 to 5.
		 */
		private synchronized void updateData(Object retrievedData) 
		{
			if(retrievedData != null)
			{
				MatrixCursor cursor = new MatrixCursor(COLUMNS);
				dataList.addAll((List<Map<String, Object>>)retrievedData);
				
				fillCursor(dataList, cursor);
				swapCursor(cursor);
			}
		}

		public Map<String, Object> getData(int position)
		{
			return dataList.get(position);
		}

		public List<Map<String, Object>> getData()
		{
			return dataList;
		}
		
		/**
		 * Missing values become empty strings; the position is shown as text in
		 * Settings.defaultCoordDisplay format, while the raw position object goes into the last
		 * column. The _id is the row count plus one, so ids start at 1.
		 */
		private void fillCursor(List<Map<String, Object>> dataList, MatrixCursor newCursor)
		{
			// Add all entries
			for(Map<String, Object> entry : dataList)
			{
				String name = "";
				Object nameObject = entry.get("loc_name");
				if(nameObject != null) name = nameObject.toString();
				String gemeinde = "";
				Object gemeindeObject = entry.get("loc_gemeinde");
				if(gemeindeObject != null) gemeinde = gemeindeObject.toString();
				String kanton = "";
				Object kantonObject = entry.get("loc_kanton");
				if(kantonObject != null) kanton = kantonObject.toString();
				String mapPosition = "";
				Object posObject = entry.get("loc_position");
				if(posObject != null)
					mapPosition = ((MapPosition)posObject).toString(Settings.defaultCoordDisplay);
				String type = "";
				Object typeObject = entry.get("loc_type");
				if(typeObject != null) type = typeObject.toString();
				newCursor.addRow(new Object[] {Integer.toString(newCursor.getCount()+1), name, type, gemeinde, "", mapPosition, kanton, entry.get("loc_position")});
			}
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
			// Inflated against the parent without attaching; the adapter's list view attaches the
			// row itself.
			LayoutInflater inflater = LayoutInflater.from(context);	// Use passed context
			View item = (View)inflater.inflate(R.layout.searchnameslist, parent, false);

			return item;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) 
		{
			TextView textView = (TextView)view.findViewById(R.id.loc_name);
			int column = cursor.getColumnIndex(LOC_NAME);
			textView.setText(cursor.getString(column));

			textView = (TextView)view.findViewById(R.id.loc_info);
			column = cursor.getColumnIndex(LOC_POSITIONTXT);
			textView.setText(cursor.getString(column));

			textView = (TextView)view.findViewById(R.id.loc_gemeinde);
			column = cursor.getColumnIndex(LOC_GEMEINDE);
			textView.setText(cursor.getString(column));

			ImageView imageView = (ImageView)view.findViewById(R.id.loc_kticon);
			column = cursor.getColumnIndex(LOC_KANTON);
			int kantonId = getIconForKanton(cursor.getString(column));
			// With no canton drawable, the entry's "loc_kanton" may hold a Bitmap. A non-bitmap
			// value or a bad _id throws, and the exception is caught and the icon is
			// cleared.
			if(kantonId <= 0)
			{
				try 
				{
					// The _id written by fillCursor is 1-based, so index-1 selects the matching
					// dataList entry.
					column = cursor.getColumnIndex("_id");
					int index = Integer.parseInt(cursor.getString(column));
					Bitmap bitmap = (Bitmap) dataList.get(index-1).get("loc_kanton");
					if(bitmap != null) 
						imageView.setImageBitmap(bitmap);
					else
						imageView.setImageBitmap(null);
			        }
			        catch (Exception e) { imageView.setImageBitmap(null); }
			}
			else
				imageView.setImageResource(kantonId);

			textView = (TextView)view.findViewById(R.id.loc_type);
			column = cursor.getColumnIndex(LOC_TYPE);
			// A numeric type is shown by its resource name, e.g. "12" gives the name whose value
			// is "12", or an empty string if none matches; text that fails to parse, such as
			// "Hut", is shown as it is.
			try
			{
				int type = Integer.parseInt(cursor.getString(column));
				textView.setText(getNameForType(type));
			}
			catch (Exception e) 
			{
				textView.setText(cursor.getString(column));
			}
		}
	}
	
	/**
	 * Linear search comparing the type's decimal string to each value; returns an empty string
	 * when nothing matches.
	 */
	public String getNameForType(int type)
	{
		String name = "";
		String typeString = Integer.toString(type);
		int cnt = 0;
		for (String typeValue: typeValues)
		{
			if (typeValue.equals(typeString))
			{
				name = typeNames[cnt];
				break;
			}
			cnt += 1;
		}
		return name;
	}
}

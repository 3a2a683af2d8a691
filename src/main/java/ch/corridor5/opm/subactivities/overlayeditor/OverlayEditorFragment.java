package ch.corridor5.opm.subactivities.overlayeditor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.menu.DeleteOverlaysMenuAction;
import ch.corridor5.opm.menu.ExportFileMenuAction;
import ch.corridor5.opm.menu.ImportFileMenuAction;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.menu.SyncSettingsMenuAction;
import ch.corridor5.opm.menu.SyncTracksMenuAction;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectChangeListener;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.Log;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract list of every stored DbObject of one type, sorted by name. Each row is a map; rows
 * start as "loading" placeholders and are filled a page at a time as the user scrolls. Subclasses
 * supply the type, the adapter, the header and how a row is filled.
 */
public abstract class OverlayEditorFragment extends SherlockListFragment
		implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener,
		DbObjectChangeListener, AbsListView.OnScrollListener {

	/**
	 * Key of the row's DbObject; placeholder rows have no value under it.
	 */
	public static final String ITEM_DBOJECT = "item_dbobject";

	public static final String ITEM_NAME = "item_name";

	private static final String ITEM_ISLOADING = "item_isloading";

	/**
	 * Number of rows read from the database per query.
	 */
	public static final int PAGEING_MINSIZE = 20;

	protected int firstRowPosition = 0;

	protected int childCount = 20;

	protected String nameFilter = null;

	protected ActionMode actionMode = null;

	protected List<Map<String, Object>> dbObjectMapList = null;

	protected List<MenuAction> menuActionList = new ArrayList<MenuAction>();

	/**
	 * Asynchronous task that loads the data
	 * for this view in background
	 */
	protected AsyncTask<Void, Integer, SimpleAdapter> initTask = null;

	protected OverlayEditorSearch overlayEditorSearch = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across configuration changes, so initTask and the row list survive and onResume
		// does not reload them.
		this.setRetainInstance(true);
		this.setHasOptionsMenu(true);
		// create search view
		overlayEditorSearch = new OverlayEditorSearch((OverlayEditorActivity) getActivity(), this);
		// in order to get notified when a dbobject has been changed or created
		DbObjectFactory.getInstance().registerListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstance) {
		return inflater.inflate(R.layout.overlayeditortab, viewGroup, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// init list
		if (initTask == null) {
			// initTask is created only by executeFilter, so the first load is started through the
			// search view's query callbacks.
			overlayEditorSearch.createView(nameFilter);
			overlayEditorSearch.initQuery(nameFilter, true);
		}
		// set listener
		this.getListView().setOnCreateContextMenuListener(this);
		this.getListView().setOnItemClickListener(this);
		this.getListView().setOnScrollListener(this);
		this.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		this.getListView().invalidate();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// remove listener
		DbObjectFactory.getInstance().unregisterListener(this);
	}

	@Override
	public void onActivityResult(int activityRequestCode, int resultCode, Intent intentFromActivityResult) {
		super.onActivityResult(activityRequestCode, resultCode, intentFromActivityResult);
		try {
			// process intent data
			if (intentFromActivityResult != null && actionMode == null) {
				if (ImportFileMenuAction.INTENT_LOADFILE.equals(intentFromActivityResult.getAction())) {
					ImportFileMenuAction.processResult(this, intentFromActivityResult);
				} else //
				if (ExportFileMenuAction.INTENT_SAVEFILE.equals(intentFromActivityResult.getAction())) {
					ExportFileMenuAction.processResult(this, intentFromActivityResult);
				}
			}
			// export only the selected items while in action mode
			if (intentFromActivityResult != null && actionMode != null //
					&& ExportFileMenuAction.INTENT_SAVEFILE.equals(intentFromActivityResult.getAction())) {
				List<Long> dbObjectIdList = getListOfSelectedItems();
				ExportFileMenuAction.processResult(this, intentFromActivityResult, dbObjectIdList);
			}
		} catch (Exception e) {
			Log.e(this, "Activity Result was invalid: ", e);
		}

		// Runs even when processing threw, because the exception is caught and logged above.
		getActivity().finishActivity(activityRequestCode);
	}

	public void onPageSelected() {
		if (initTask != null) {
			// Only after the first load has finished: the search view is rebuilt and the filter
			// text is restored without starting a new query.
			if (initTask.getStatus() == AsyncTask.Status.FINISHED) {
				overlayEditorSearch.createView(nameFilter);
				overlayEditorSearch.initQuery(nameFilter, false);
				RefreshObjectsTask.updateView(this);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu mainMenu, MenuInflater inflater) {
		// create menuaction list
		List<MenuAction> newMenuActionList = new ArrayList<MenuAction>();

		newMenuActionList.add(new DeleteOverlaysMenuAction(this));
		newMenuActionList.add(new ImportFileMenuAction(this));
		newMenuActionList.add(new ExportFileMenuAction(this));
		newMenuActionList.add(new SyncTracksMenuAction(this.getSherlockActivity(), //
				((OverlayEditorActivity) getActivity()).getTrackSynchronizerServiceClient()));
		newMenuActionList.add(new SyncSettingsMenuAction(this.getSherlockActivity()));
		// open new list
		for (MenuAction menuAction : newMenuActionList) {
			menuAction.open();
		}
		// close old list
		for (MenuAction menuAction : menuActionList) {
			menuAction.close();
		}
		// assign new list
		menuActionList = newMenuActionList;
	}

	@Override
	public void onPrepareOptionsMenu(Menu mainMenu) {
		// Cleared first so that repeated prepares do not add the same items twice.
		mainMenu.clear();
		for (MenuAction menuAction : menuActionList) {
			menuAction.OnPrepareMenu(mainMenu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		for (MenuAction menuAction : menuActionList) {
			// The first action that claims the item wins; the others are not asked.
			if (menuAction.OnMenuClick(menuItem))
				return true;
		}
		return false;
	}

	@Override
	public void OnChange(DbObject changedDbObject) {
		// don't care
	}

	@Override
	public void OnPostChange(final DbObject changedDbObject) {
		// if a dbobject has been changed check if it is of this fragment's type
		if (changedDbObject.getType() == getObjectType()) {
			// Listener callbacks may arrive off the UI thread, while the adapter and views must be
			// touched on it.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Null until the first load has delivered an adapter.
						if (getListAdapter() != null) {
							// Only the page starting at firstRowPosition is reloaded, so rows
							// changed outside it keep their old values until they are scrolled
							// into view.
							RefreshObjectsTask.fillListAdapter(OverlayEditorFragment.this, //
									getListAdapter(), nameFilter, firstRowPosition);
							RefreshObjectsTask.updateView(OverlayEditorFragment.this);
						}
					} catch (DbObjectException e) {
						// don't care. If data can't be refreshed the user at least can see
						// the previous values
					}
				}
			});
		}
	}

	@Override
	public void OnDelete(final DbObject deletedDbObject) {
		// if a dbobject has been deleted check if it is of this fragment's type
		if (deletedDbObject.getType() == getObjectType()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Keeps the row count equal to the database count by removing exactly one row.
					// The loop stops at the deleted object's own row, or at the first loaded row
					// whose name sorts at or after the deleted name.
					if (deletedDbObject.getType() == getObjectType()) {
						// search for the item in already loaded data and remove it
						int lastUnusedEntry = -1;
						for (int idx = 0; idx < getListAdapter().getCount(); idx++) {
							@SuppressWarnings("unchecked")
							Map<String, Object> itemMap = (Map<String, Object>) getListAdapter().getItem(idx);
							// item has been found: remove it and displace following entries
							if (deletedDbObject == itemMap.get(ITEM_DBOJECT)) {
								// Indexes the adapter and dbObjectMapList interchangeably, so the
								// adapter must be backed by that list.
								dbObjectMapList.remove(idx);
								lastUnusedEntry = -1;
								break;
							}
							// detect last loaded entry
							if (itemMap.get(ITEM_DBOJECT) != null) {
								String objName = (String) itemMap.get(ITEM_NAME);
								if (deletedDbObject.getName().compareTo(objName) <= 0) {
									break;
								}
							}
							if (itemMap.get(ITEM_DBOJECT) == null) {
								lastUnusedEntry = idx;
							}
						}
						// item was not found: remove last unused entry
						if (lastUnusedEntry > -1) {
							// The object was not loaded: the last row before its sort position
							// whose ITEM_DBOJECT is unset is dropped instead.
							dbObjectMapList.remove(lastUnusedEntry);
						}
						RefreshObjectsTask.updateView(OverlayEditorFragment.this);
					}
				}
			});
		}
	}

	@Override
	public void OnCreate(DbObject createdDbObject) {
		// don't care
	}

	@Override
	public void OnPostCreation(DbObject createdDbObject) {
		// if a dbobject has been created check if it is of this fragment's type
		if (createdDbObject.getType() == getObjectType()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// reload vibile area
						if (getListAdapter() != null) {
							RefreshObjectsTask.fillListAdapter(OverlayEditorFragment.this, //
									getListAdapter(), nameFilter, firstRowPosition);
							RefreshObjectsTask.updateView(OverlayEditorFragment.this);
						}
					} catch (DbObjectException e) {
						// don't care. If data can't be refreshed the user at least can see
						// the previous values
					}
				}
			});
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// don't care
	}

	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		switch (scrollState) {
		// Flings are skipped; a refresh starts only once the list is idle or dragged by touch.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			firstRowPosition = listView.getFirstVisiblePosition();
			childCount = listView.getChildCount();
			// Loads PAGEING_MINSIZE rows from the first visible one, e.g. first visible 45 fills
			// rows 45 to 64.
			RefreshObjectsTask refreshTask = new RefreshObjectsTask(this, nameFilter, firstRowPosition);
			refreshTask.execute();
			break;
		default:
			break;
		}
	}

	public void executeFilter(String nameFilter) {
		// set object membervariable
		this.nameFilter = nameFilter;
		// cancel running task
		if (initTask != null) {
			// true interrupts a running load, so its result does not overwrite the new filter's
			// list.
			initTask.cancel(true);
		}
		// reset members that control the current view
		firstRowPosition = 0;
		// false shows the action bar spinner instead of a blocking dialog.
		initTask = new InitDbObjectListTask(this, nameFilter, false);
		initTask.execute();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// when visible and it is already inited
		if (isVisible() && isVisibleToUser && initTask != null) {
			overlayEditorSearch.initQuery(nameFilter, false);
		}
		// when invisible: remove action mode
		if (isVisible() && isVisibleToUser == false) {
			// A hidden tab must not keep its selection mode open.
			endActionMode(true);
		}
	}

	/**
	 * Pass false when the mode is already finished; then only the reference is cleared.
	 */
	public void endActionMode(boolean finish) {
		// finish action mode
		if (actionMode != null && finish) {
			actionMode.finish();
		}
		// actionmode is not visible anymore set to null
		actionMode = null;
	}

	/**
	 * @return the actionMode
	 */
	public ActionMode getActionMode() {
		return actionMode;
	}

	public List<Long> getListOfSelectedItems() {
		List<Long> dbObjectIdList = new ArrayList<Long>();
		// Holds unchecked positions too, with value false; keys are adapter positions.
		SparseBooleanArray checkedItems = this.getListView().getCheckedItemPositions();
		if (checkedItems != null) {
			for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
				if (checkedItems.valueAt(itemId)) {
					// get dbobject
					@SuppressWarnings("unchecked")
					Map<String, Object> itemMap = (Map<String, Object>) getListAdapter()
							.getItem(checkedItems.keyAt(itemId));
					// A checked row must be loaded: placeholder rows carry no DbObject.
					DbObject dbObject = (DbObject) itemMap.get(ITEM_DBOJECT);
					// add id to list
					dbObjectIdList.add(dbObject.getId());
				}
			}
			return dbObjectIdList;
		}
		return dbObjectIdList;
	}

	static class InitDbObjectListTask extends AsyncTask<Void, Integer, SimpleAdapter> {

		private String nameFilter = null;

		private ProgressDialog progressDlg = null;

		private boolean isShowProgressDlg = false;

		private List<Map<String, Object>> loadedMapList = null;

		private OverlayEditorFragment fragment = null;

		public InitDbObjectListTask(OverlayEditorFragment fragment, //
				String nameFilter, //
				boolean isShowProgressDlg) {
			this.fragment = fragment;
			this.nameFilter = nameFilter;
			this.isShowProgressDlg = isShowProgressDlg;
		}

		@Override
		protected void onPreExecute() {
			if (isShowProgressDlg) {
				progressDlg = new ProgressDialog(fragment.getActivity());
				progressDlg.setMessage(fragment.getText(R.string.pleasewait_txt));
				progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDlg.setProgress(0);
				progressDlg.setCancelable(false);
				progressDlg.setIndeterminate(false);
				progressDlg.show();
			} else {
				// Always paired with the call in onPostExecute that hides the spinner again.
				fragment.getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
			}
		}

		@Override
		protected SimpleAdapter doInBackground(Void... voidParam) {
			try {
				StringBuilder whereClause = new StringBuilder("type = ").append(fragment.getObjectType().getCode());
				if (nameFilter != null && nameFilter.length() > 0) {
					// escape quotes so the filter stays inside the string literal
					whereClause.append(" AND name LIKE '").append(nameFilter.replace("'", "''")).append("%'");
				}
				int objectCount = DbObjectFactory.getInstance().getDbObjectsCount(whereClause.toString(), new String[0]);
				// inititalize dialog values
				if (progressDlg != null) {
					progressDlg.setMax(objectCount);
				}
				// create new list
				List<Map<String, Object>> dbObjectMapList = new ArrayList<Map<String, Object>>(objectCount);
				// init any adapter
				SimpleAdapter dbObjectListAdapter = fragment.createAdapter(dbObjectMapList);
				// fill adapter
				int progressValue = 0;
				for (int idx = 0; idx < objectCount; idx++) {
					Map<String, Object> dbObjectMap = new HashMap<String, Object>();
					dbObjectMap.put(ITEM_NAME, fragment.getString(R.string.loading));
					dbObjectMapList.add(dbObjectMap);
					// Progress is published every 10 rows, e.g. 25 rows publish 10 and 20;
					// onPostExecute sets the maximum.
					if ((++progressValue % 10) == 0) {
						publishProgress(progressValue);
					}
				}
				// fill the view
				RefreshObjectsTask.fillListAdapter(fragment, dbObjectListAdapter, nameFilter, fragment.firstRowPosition);
				// keep list; it is assigned to the object member variable on the main thread
				loadedMapList = dbObjectMapList;
				// return the adapter
				return dbObjectListAdapter;
			} catch (DbObjectException e) {
				Log.e(this, "Could not initialize listadapter", e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// update dialog
			if (progressDlg != null) {
				progressDlg.setProgress(progress[0]);
			}
		}

		@Override
		protected void onPostExecute(SimpleAdapter dbObjectListAdapter) {
			// set item in view and notify
			try {
				if (loadedMapList != null) {
					fragment.dbObjectMapList = loadedMapList;
				}
				fragment.setListAdapter(dbObjectListAdapter);
				((TextView) fragment.getView().findViewById(R.id.headerinfo_txt)).setText(fragment.getListHeader());
				if (dbObjectListAdapter != null) {
					((SimpleAdapter) fragment.getListAdapter()).notifyDataSetChanged();
				}
				fragment.getListView().setSelection(fragment.firstRowPosition);
				if (progressDlg != null) {
					progressDlg.setProgress(progressDlg.getMax());
					progressDlg.dismiss();
				} else {
					fragment.getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
				}
			} catch (Exception e) {
				// view could have been deleted
			}
		}
	}

	static class RefreshObjectsTask extends AsyncTask<Void, Void, List<Map<String, Object>>> {

		private int offset = 0;

		private String nameFilter = null;

		private OverlayEditorFragment fragment = null;

		public RefreshObjectsTask(OverlayEditorFragment fragment, String nameFilter, int offset) {
			this.offset = offset;
			this.fragment = fragment;
			this.nameFilter = nameFilter;
		}

		@Override
		protected List<Map<String, Object>> doInBackground(Void... voidParams) {
			try {
				// The rows are made in a list of their own; onPostExecute puts them into the
				// adapter's data on the main thread.
				return loadRows(fragment, nameFilter, offset);
			} catch (DbObjectException e) {
				Log.e(this, "Could not load data for listadapter", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> rows) {
			if (rows != null) {
				addRows(fragment, fragment.getListAdapter(), rows, offset);
			}
			updateView(fragment);
		}

		/**
		 * Fills up to PAGEING_MINSIZE rows starting at offset, in name order. Rows beyond the
		 * current count are appended to dbObjectMapList, so the list grows when the database holds
		 * more rows than were counted.
		 */
		public static void fillListAdapter(OverlayEditorFragment fragment, //
				ListAdapter dbObjectListAdapter, String nameFilter, int offset) throws DbObjectException {
			addRows(fragment, dbObjectListAdapter, loadRows(fragment, nameFilter, offset), offset);
		}

		/** Up to PAGEING_MINSIZE rows from offset on, in name order, each filled in a map of its own. */
		static List<Map<String, Object>> loadRows(OverlayEditorFragment fragment, String nameFilter, int offset) throws DbObjectException {
			StringBuilder whereClause = new StringBuilder("type = ").append(fragment.getObjectType().getCode());
			if (nameFilter != null && nameFilter.length() > 0) {
				// escape quotes so the filter stays inside the string literal
				whereClause.append(" AND name LIKE '").append(nameFilter.replace("'", "''")).append("%'");
			}
			List<DbObject> dbObjectList = //
					DbObjectFactory.getInstance().getDbObjects( //
							whereClause.toString(), //
							new String[0], "name ASC", offset, PAGEING_MINSIZE);
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (DbObject dbObject : dbObjectList) {
				// fill data into map
				Map<String, Object> dbObjectMap = new HashMap<String, Object>();
				fragment.fillItem(dbObject, dbObjectMap);
				rows.add(dbObjectMap);
			}
			return rows;
		}

		/** Puts the rows into the rows from offset on, and appends those beyond the current count. */
		static void addRows(OverlayEditorFragment fragment, ListAdapter dbObjectListAdapter, List<Map<String, Object>> rows, int offset) {
			int idx = offset;
			for (Map<String, Object> row : rows) {
				if (idx < dbObjectListAdapter.getCount()) {
					@SuppressWarnings("unchecked")
					Map<String, Object> dbObjectMap = (Map<String, Object>) dbObjectListAdapter.getItem(idx);
					dbObjectMap.putAll(row);
				} else {
					fragment.dbObjectMapList.add(row);
				}
				idx++;
			}
		}

		public static void updateView(OverlayEditorFragment fragment) {
			((SimpleAdapter) fragment.getListAdapter()).notifyDataSetChanged();
			if (fragment.getView() != null) {
				((TextView) fragment.getView().findViewById(R.id.headerinfo_txt)).setText(fragment.getListHeader());
			}
		}
	}

	protected abstract void fillItem(DbObject dbObject, Map<String, Object> dbObjectMap) throws DbObjectException;

	protected abstract String getListHeader();

	protected abstract SimpleAdapter createAdapter(List<Map<String, Object>> dbObjectList);

	protected abstract DbObject.ObjectType getObjectType();
}

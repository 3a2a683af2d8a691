/*
 * Puts a search box into the action bar and turns its text into name filters on the fragment.
 * createView inflates a panel, sets it as the action bar's custom view and places a SearchView in
 * its frame; typed or submitted text goes to fragment.executeFilter. initQuery writes a query back
 * into the box, and the isInitQuery flag stops that text from starting a new load. createView must
 * run before initQuery, or searchView is null and initQuery does nothing.
 */
package ch.corridor5.opm.subactivities.overlayeditor;

import android.view.View;
import android.view.ViewGroup;

import ch.corridor5.opm.R;

import com.actionbarsherlock.widget.SearchView;

public class OverlayEditorSearch implements SearchView.OnQueryTextListener {

	private boolean isExpanded = false;

	private boolean isInitQuery = false;

	private SearchView searchView = null;

	private OverlayEditorActivity activity = null;

	private OverlayEditorFragment fragment = null;

	public OverlayEditorSearch(OverlayEditorActivity activity, OverlayEditorFragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
		// Custom view display must be on for the panel set in createView to show.
		activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
	}

	public void createView(String nameFilter) {
		// inflate a searchbox as customview
		View view = View.inflate(this.activity, R.layout.searchpanel, null);
		// set this customview to actionbar
		activity.getSupportActionBar().setCustomView(view);
		// setup sherlock's searchview into its placeholder
		addSearchView(view);
	}

	protected void addSearchView(View view) {
		ViewGroup frame = (ViewGroup) view.findViewById(R.id.searchframe);
		if (frame != null) {
			searchView = new SearchView(activity);
			searchView.setOnQueryTextListener(this);
			searchView.setOnSearchClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isExpanded = true;
				}
			});
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					isExpanded = false;
					searchView.onActionViewCollapsed();
					return false;
				}
			});
			searchView.setQueryHint(activity.getString(R.string.shapesearch_title));
			frame.addView(searchView);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		fragment.executeFilter(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		if (isInitQuery == false)
			fragment.executeFilter(query);
		return true;
	}

	public void initQuery(String query, boolean submit) {
		// With submit false, e.g. initQuery("ab", false), setQuery fills the box while
		// onQueryTextChange skips executeFilter.
		isInitQuery = !submit;
		if (searchView != null) {
			if (query != null && query.length() > 0) {
				searchView.setIconified(false);
				searchView.onActionViewExpanded();
			}
			searchView.setQuery(query, submit);
		}
		// Cleared so later typing filters again.
		isInitQuery = false;
	}
}

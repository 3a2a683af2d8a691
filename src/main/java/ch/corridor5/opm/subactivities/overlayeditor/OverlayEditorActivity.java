package ch.corridor5.opm.subactivities.overlayeditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import ch.corridor5.opm.R;
import ch.corridor5.opm.synchronizer.TrackSynchronizerServiceClient;
import ch.corridor5.opm.tracker.FollowCorridorServiceClient;
import ch.corridor5.opm.tracker.GotoWaypointServiceClient;
import ch.corridor5.opm.tracker.TrackLogServiceClient;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * The "My shapes" manager: one page each for the waypoints, the routes and the track logs. The
 * pages and their action modes ask this activity for the service clients, to show which object
 * is recorded, followed or the goto target, and to keep those from being deleted.
 */
public class OverlayEditorActivity extends SherlockFragmentActivity {

	private static final int PAGE_WAYPOINTS = 0;
	private static final int PAGE_ROUTES = 1;
	private static final int PAGE_TRACKLOGS = 2;
	private static final int PAGE_COUNT = 3;

	private TrackLogServiceClient trackLogServiceClient = null;
	private GotoWaypointServiceClient gotoWaypointServiceClient = null;
	private FollowCorridorServiceClient followCorridorServiceClient = null;
	private TrackSynchronizerServiceClient trackSynchronizerServiceClient = null;

	private ViewPager viewPager = null;

	/**
	 * The page fragments by position, also those the fragment manager kept over a restart.
	 */
	private final OverlayEditorFragment[] fragments = new OverlayEditorFragment[PAGE_COUNT];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set. The pages show this
		// spinner while they load their lists.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		// The clients are created before the pages, which use them when they fill their lists.
		trackLogServiceClient = new TrackLogServiceClient(this);
		gotoWaypointServiceClient = new GotoWaypointServiceClient(this);
		followCorridorServiceClient = new FollowCorridorServiceClient(this);
		trackSynchronizerServiceClient = new TrackSynchronizerServiceClient(this);

		viewPager = new ViewPager(this);
		// The pager adapter adds the pages to the container with this id.
		viewPager.setId(R.id.pager);

		// Tabs with the page names above the pages.
		ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutParams.gravity = Gravity.TOP;
		viewPager.addView(new PagerTabStrip(this), layoutParams);

		viewPager.setAdapter(new OverlayEditorPagerAdapter(getSupportFragmentManager()));
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (fragments[position] != null) {
					fragments[position].onPageSelected();
				}
			}
		});

		setContentView(viewPager);

		getSupportActionBar().setTitle(R.string.MENU_OVERLAYEDITOR);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		trackLogServiceClient.close();
		gotoWaypointServiceClient.close();
		followCorridorServiceClient.close();
		trackSynchronizerServiceClient.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	public TrackLogServiceClient getTrackLogServiceClient() {
		return trackLogServiceClient;
	}

	public GotoWaypointServiceClient getGotoWaypointServiceClient() {
		return gotoWaypointServiceClient;
	}

	public FollowCorridorServiceClient getFollowCorridorServiceClient() {
		return followCorridorServiceClient;
	}

	public TrackSynchronizerServiceClient getTrackSynchronizerServiceClient() {
		return trackSynchronizerServiceClient;
	}

	/**
	 * Every page puts its own search view into the action bar when it is first resumed, and the
	 * page next to the current one is resumed after it. So once the first pages are in place, the
	 * current page's search view is put back, with its filter text and without a new query.
	 */
	private void showSearchOfCurrentPage() {
		OverlayEditorFragment fragment = fragments[viewPager.getCurrentItem()];
		if (fragment != null && fragment.overlayEditorSearch != null) {
			fragment.overlayEditorSearch.createView(fragment.nameFilter);
			fragment.overlayEditorSearch.initQuery(fragment.nameFilter, false);
		}
	}

	private class OverlayEditorPagerAdapter extends FragmentPagerAdapter {

		private boolean isFirstUpdate = true;

		public OverlayEditorPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case PAGE_WAYPOINTS:
				return new WayPointsFragment();
			case PAGE_ROUTES:
				return new RoutesFragment();
			default:
				return new TrackLogsFragment();
			}
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case PAGE_WAYPOINTS:
				return getString(R.string.waypoints_txt);
			case PAGE_ROUTES:
				return getString(R.string.routes_txt);
			case PAGE_TRACKLOGS:
				return getString(R.string.tracks_txt);
			default:
				return null;
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Returns the new fragment from getItem, or the one the fragment manager kept.
			Object fragment = super.instantiateItem(container, position);
			fragments[position] = (OverlayEditorFragment) fragment;
			return fragment;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			// Adds and resumes the pages instantiated since the last update.
			super.finishUpdate(container);

			if (isFirstUpdate) {
				isFirstUpdate = false;
				showSearchOfCurrentPage();
			}
		}
	}
}

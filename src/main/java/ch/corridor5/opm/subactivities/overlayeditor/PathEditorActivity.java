package ch.corridor5.opm.subactivities.overlayeditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.ViewGroup;

import ch.corridor5.opm.R;
import ch.corridor5.opm.tracker.FollowCorridorServiceClient;
import ch.corridor5.opm.tracker.TrackLogServiceClient;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Details and charts of one route or track log, on two pages. The id of the route or track log
 * comes as the string extra "trackid" and is passed on to both pages as their argument "trackid".
 */
public class PathEditorActivity extends SherlockFragmentActivity {

	private static final String ARG_TRACKID = "trackid";

	private static final int PAGE_DETAILS = 0;
	private static final int PAGE_COUNT = 2;

	private FollowCorridorServiceClient followCorridorServiceClient = null;
	private TrackLogServiceClient trackLogServiceClient = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The clients are created before the pages, whose menus use them.
		followCorridorServiceClient = new FollowCorridorServiceClient(this);
		trackLogServiceClient = new TrackLogServiceClient(this);

		ViewPager viewPager = new ViewPager(this);
		// The pager adapter adds the pages to the container with this id.
		viewPager.setId(R.id.pager);

		// Tabs with the page names above the pages.
		ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutParams.gravity = Gravity.TOP;
		viewPager.addView(new PagerTabStrip(this), layoutParams);

		viewPager.setAdapter(new PathEditorPagerAdapter(getSupportFragmentManager(),
				getIntent().getStringExtra(ARG_TRACKID)));

		setContentView(viewPager);

		getSupportActionBar().setTitle(R.string.CONTEXT_TRKDETAILS);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		followCorridorServiceClient.close();
		trackLogServiceClient.close();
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

	public FollowCorridorServiceClient getFollowCorridorServiceClient() {
		return followCorridorServiceClient;
	}

	public TrackLogServiceClient getTrackLogServiceClient() {
		return trackLogServiceClient;
	}

	private class PathEditorPagerAdapter extends FragmentPagerAdapter {

		private String trackId = null;

		public PathEditorPagerAdapter(FragmentManager fragmentManager, String trackId) {
			super(fragmentManager);
			this.trackId = trackId;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			if (position == PAGE_DETAILS) {
				fragment = new PathDetailFragment();
			} else {
				fragment = new PathReportFragment();
			}

			Bundle arguments = new Bundle();
			arguments.putString(ARG_TRACKID, trackId);
			fragment.setArguments(arguments);
			return fragment;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == PAGE_DETAILS) {
				return getString(R.string.pathdetail_tab);
			}
			return getString(R.string.pathreport_tab);
		}
	}
}

package ch.corridor5.opm.utilities.astronomy;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.ViewGroup;

import ch.corridor5.opm.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Sun and moon calendar: one SunMoonCalendarFragment page per month, from a year back to a year
 * ahead, opening on the current month. The pages share the location kept here.
 */
public class SunMoonActivity extends SherlockFragmentActivity {

	private static final int CURRENT_MONTH_POSITION = 12;
	private static final int PAGE_COUNT = 2 * CURRENT_MONTH_POSITION + 1;

	/** Location of the calendar, from GPS or set by hand. Null until the first fix. */
	public Location location = null;

	/** Set when the location was chosen by hand. GPS fixes then no longer replace it. */
	public boolean isManualLocation = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewPager viewPager = new ViewPager(this);
		// The pager adapter adds the pages to the container with this id.
		viewPager.setId(R.id.pager);

		// Shows the month names above the pages.
		ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutParams.gravity = Gravity.TOP;
		viewPager.addView(new PagerTitleStrip(this), layoutParams);

		viewPager.setAdapter(new CalendarPagerAdapter(getSupportFragmentManager()));
		viewPager.setCurrentItem(CURRENT_MONTH_POSITION);

		setContentView(viewPager);

		// use home as up
		getSupportActionBar().setTitle(R.string.calendar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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


	/**
	 * First date of the page at the given position: now for the current month's page, otherwise
	 * the 1st of that month at noon. Noon keeps the date when that month has another daylight
	 * saving offset than today, whose offset the calculations use.
	 */
	public static Date getDateFromPosition(int position) {
		final Calendar calendar = Calendar.getInstance();

		if (position != CURRENT_MONTH_POSITION) {
			calendar.add(Calendar.MONTH, position - CURRENT_MONTH_POSITION);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 12);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		}

		return calendar.getTime();
	}


	private static class CalendarPagerAdapter extends FragmentStatePagerAdapter {

		private final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");

		public CalendarPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			Bundle arguments = new Bundle();
			arguments.putInt(SunMoonCalendarFragment.ARG_CALENDAR_POSITION, position);

			Fragment fragment = new SunMoonCalendarFragment();
			fragment.setArguments(arguments);
			return fragment;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return monthFormat.format(getDateFromPosition(position));
		}
	}
}

/*
 * Shows one month of daily sun and moon times as a list, one row per day. onCreate turns the page
 * position argument into a start date. computeData runs whenever the page becomes visible, the GPS
 * reports a move of more than 1000 m, or a manual location is set. It walks day by day from that
 * date to the end of its month, asks SunCalc and MoonCalc for rise, set, twilight and moon age,
 * and feeds the rows to a SimpleAdapter using SunMoonListItemViewBinder. The location and the
 * manual-location flag live on the hosting SunMoonActivity, and options-menu items come from a
 * list of MenuAction objects that are opened, prepared and asked to handle clicks in turn.
 */
package ch.corridor5.opm.utilities.astronomy;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.devices.GPS;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.menu.SetSunMoonPositionMenuAction;
import ch.corridor5.opm.view.controls.SunMoonInfoPanelFragment;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Must be hosted by a SunMoonActivity, because several methods cast getActivity() to it to read
 * and write the shared location.
 */
public class SunMoonCalendarFragment extends SherlockListFragment implements LocationListener {

	/**
	 * Argument key for the int page position that onCreate converts into the date this page
	 * covers.
	 */
	public static final String ARG_CALENDAR_POSITION = "cal_position";

	/**
	 * Keys of each day's row map; computeData fills them, and the adapter's from and to arrays
	 * pair each key with a view by index.
	 */
	public static final String ITEM_DATE = "item_date";
	public static final String ITEM_SUN_IMG = "item_sun_img";
	public static final String ITEM_SUN_RISE = "item_sun_rise";
	public static final String ITEM_SUN_SET = "item_sun_set";
	public static final String ITEM_SUN_ASTRO_DAWN = "item_sun_astro_dawn";
	public static final String ITEM_SUN_NAUTIC_DAWN = "item_sun_nautic_dawn";
	public static final String ITEM_SUN_CIVIL_DAWN = "item_sun_civil_dawn";
	public static final String ITEM_SUN_ASTRO_DUSK = "item_sun_astro_dusk";
	public static final String ITEM_SUN_NAUTIC_DUSK = "item_sun_nautic_dusk";
	public static final String ITEM_SUN_CIVIL_DUSK = "item_sun_civil_dusk";
	public static final String ITEM_MOON_IMG = "item_moon_img";
	public static final String ITEM_MOON_RISE = "item_moon_rise";
	public static final String ITEM_MOON_SET = "item_moon_set";
	
	
	/**
	 * Date this page covers; computeData starts its day loop from it and stops when the month
	 * changes.
	 */
	private Calendar calendar = Calendar.getInstance();
	
	/**
	 * Device time format, set in onCreate; formatTime depends on it, so computeData must not run
	 * before onCreate.
	 */
	private DateFormat timeFormat = null;
	
	/**
	 * Actions currently backing the options menu; onCreateOptionsMenu replaces the list as a
	 * whole.
	 */
	private List<MenuAction> menuActionList = new ArrayList<MenuAction>();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity()
				.getApplicationContext());
		
		int position = getArguments().getInt(ARG_CALENDAR_POSITION);
		
		calendar.setTime(SunMoonActivity.getDateFromPosition(position));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Location updates arrive only while the fragment is resumed, because onPause removes the
		// same listener.
		GPS.getInstance().addListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		GPS.getInstance().removeListener(this);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// Recomputes from the activity's current location each time this page is shown; with a
		// null location computeData does nothing.
		if (isVisibleToUser) {
			computeData(((SunMoonActivity) getActivity()).location);
		}
	}
	
	@Override
	public void onActivityResult(int activityRequestCode, int resultCode,
			Intent intentFromActivityResult) {
		super.onActivityResult(activityRequestCode, resultCode,
				intentFromActivityResult);

		// Closes the activity that was started with this request code once its result arrives.
		getActivity().finishActivity(activityRequestCode);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {

		View view = inflater
				.inflate(R.layout.sunmooncalendartab, viewGroup, false);

		((TextView) view.findViewById(R.id.headerinfo_txt1)).setText(R.string.astrotwilight);
		((TextView) view.findViewById(R.id.headerinfo_txt2)).setText(R.string.nautictwilight);
		((TextView) view.findViewById(R.id.headerinfo_txt3)).setText(R.string.civiltwilight);
		
		return view;
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu mainMenu, MenuInflater inflater) {
		// 1. prepare menu actions
		List<MenuAction> newMenuActionList = new ArrayList<MenuAction>();

		newMenuActionList.add(new SetSunMoonPositionMenuAction(this));
		
		// 2. call open() on all open MenuAction
		for (MenuAction menuAction : newMenuActionList) {
			// New actions are opened before the old ones are closed, and only then does the field
			// switch lists, so it always points at opened actions.
			menuAction.open();
		}

		// 3. call close() on all obsolete MenuAction
		for (MenuAction menuAction : menuActionList) {
			menuAction.close();
		}

		// 4. replace old menu action list
		menuActionList = newMenuActionList;

	}
	
	@Override
	public void onPrepareOptionsMenu(Menu mainMenu) {
		
		// Cleared first so items from an earlier call are not added twice; each action then adds
		// its own items.
		mainMenu.clear();
		
		for(MenuAction menuAction : menuActionList) {
			menuAction.OnPrepareMenu(mainMenu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false; 
		
		// The first action that claims the item stops the search; returning false lets the host
		// handle it.
		for(MenuAction menuAction : menuActionList) {
			if (menuAction.OnMenuClick(menuItem)) {
				handled = true;
				break;
			}
		}
		
		return handled;
	}
	
	
	protected void computeData(Location location) {
	
		// Without a location nothing is computed and the list keeps its previous adapter.
		if (location != null) {
			final Calendar calcDate = Calendar.getInstance();
			
			// A copy lets the day loop advance without moving the page's own date.
			calcDate.setTime(calendar.getTime());
			
			final int startMonth = calcDate.get(Calendar.MONTH); 
			
			final SunCalc sunCalc = new SunCalc();
			final MoonCalc moonCalc = new MoonCalc();
	
			List<Map<String, Object>> sunMoonListItemMapList = new ArrayList<Map<String, Object>>();
		
			// Runs from the start date to the last day of that month; a start of 1 March gives 31
			// rows, a start of 15 March gives 17.
			while (calcDate.get(Calendar.MONTH) == startMonth) {
				Map<String, Object> sunMoonListItemMap = new HashMap<String, Object>();
				// The day's own UTC offset in hours, daylight saving included.
				final double timeZoneOffset = calcDate.getTimeZone().getOffset(calcDate.getTimeInMillis()) / 3600000.0d;
						
				// Rise, set and twilight values are decimal hours or NaN, which formatTime turns
				// into clock text.
				final RiseSet sunRiseSet = sunCalc.calcRiseSet(calcDate.getTime(), 
					timeZoneOffset, location.getLatitude(), location.getLongitude());
						
				final RiseSet moonRiseSet = moonCalc.calcRiseSet(calcDate.getTime(), 
					timeZoneOffset, location.getLatitude(), location.getLongitude());

				final PositionSet moonPosition = moonCalc.calcPosition(calcDate.getTime(), 
					timeZoneOffset,
					location.getLatitude(), location.getLongitude(), location.getAltitude());
				
				sunMoonListItemMap.put(ITEM_DATE, calcDate.getTime());
			
				sunMoonListItemMap.put(ITEM_SUN_IMG, R.drawable.sun);
				
				// NaN means no rise that day; the row then shows the arrow with a --:--
				// placeholder instead of a time.
				if (Double.isNaN(sunRiseSet.rise)) {
					sunMoonListItemMap.put(ITEM_SUN_RISE, "\u2191 --:--");
				} else {
					sunMoonListItemMap.put(ITEM_SUN_RISE, "\u2191 "+formatTime(sunRiseSet.rise));
				}
				
				if (Double.isNaN(sunRiseSet.set)) {
					sunMoonListItemMap.put(ITEM_SUN_SET, "\u2193 --:--");
				} else {
					sunMoonListItemMap.put(ITEM_SUN_SET, "\u2193 "+formatTime(sunRiseSet.set));
				}
				
				// Twilight times that are NaN go into the map as null.
				sunMoonListItemMap.put(ITEM_SUN_ASTRO_DAWN, formatTime(sunRiseSet.astronomicalTwilightMorning));
				sunMoonListItemMap.put(ITEM_SUN_NAUTIC_DAWN, formatTime(sunRiseSet.nauticalTwilightMorning));
				sunMoonListItemMap.put(ITEM_SUN_CIVIL_DAWN, formatTime(sunRiseSet.cicilTwilightMorning));
				sunMoonListItemMap.put(ITEM_SUN_ASTRO_DUSK, formatTime(sunRiseSet.astronomicalTwilightEvening));
				sunMoonListItemMap.put(ITEM_SUN_NAUTIC_DUSK, formatTime(sunRiseSet.nauticalTwilightEvening));
				sunMoonListItemMap.put(ITEM_SUN_CIVIL_DUSK, formatTime(sunRiseSet.cicilTwilightEvening));
				
				
				// When the moon sets before it rises on this day, the two columns swap so they
				// stay in time order, and the first column shows the set with a down arrow. A NaN
				// in either value makes the comparison false and keeps the normal order, and a
				// null time leaves its key out of the map.
				if (moonRiseSet.rise > moonRiseSet.set) {
					String set = formatTime(moonRiseSet.set);
					if (set != null) {
						sunMoonListItemMap.put(ITEM_MOON_RISE, "\u2193 "+set);
					}
					
					String rise = formatTime(moonRiseSet.rise);
					if (rise != null) {
						sunMoonListItemMap.put(ITEM_MOON_SET, "\u2191 "+rise);
					}
				} else {
					String rise = formatTime(moonRiseSet.rise);
					if (rise != null) {
						sunMoonListItemMap.put(ITEM_MOON_RISE, "\u2191 "+rise);
					}
					
					String set = formatTime(moonRiseSet.set);
					if (set != null) {
						sunMoonListItemMap.put(ITEM_MOON_SET, "\u2193 "+set);
					}
				}
				
				
				// The moon age, converted from radians to degrees, picks the phase image.
				sunMoonListItemMap.put(ITEM_MOON_IMG, SunMoonInfoPanelFragment.getIdForMoonAge(Math.toDegrees(moonPosition.moonAge)));
				
				
				sunMoonListItemMapList.add(sunMoonListItemMap);
				// After the month's last day this moves into the next month, which ends the loop.
				calcDate.add(Calendar.DAY_OF_YEAR, 1);
			}
			
			// from and to are paired by index: dawn columns sun3 to sun5 run astronomical,
			// nautical, civil, and dusk columns sun6 to sun8 run civil, nautical, astronomical, so
			// each row reads in time order.
			final SimpleAdapter simpleAdapter = new SimpleAdapter(getSherlockActivity(),
					sunMoonListItemMapList, 
			R.layout.sunmoonlistitem, 
			new String[] {  ITEM_SUN_IMG, ITEM_SUN_RISE, ITEM_SUN_SET, ITEM_SUN_ASTRO_DAWN, ITEM_SUN_NAUTIC_DAWN, ITEM_SUN_CIVIL_DAWN,
							ITEM_SUN_CIVIL_DUSK, ITEM_SUN_NAUTIC_DUSK, ITEM_SUN_ASTRO_DUSK, ITEM_DATE, ITEM_MOON_RISE, 
							ITEM_MOON_SET, ITEM_MOON_IMG}, 
			new int[] {  R.id.sunimg, R.id.sun1, R.id.sun2, R.id.sun3, R.id.sun4, R.id.sun5, 
						R.id.sun6, R.id.sun7, R.id.sun8, R.id.dayofmonth, R.id.moon1,
						R.id.moon2, R.id.moonimg});

			// The binder handles the date column and Paint values; everything else falls back to
			// the adapter's own binding.
			simpleAdapter.setViewBinder(new SunMoonListItemViewBinder());
		
        	setListAdapter(simpleAdapter);
		}
	}
	
	
	@Override
	public void onLocationChanged(Location location) {
		// location values are not updated if manual location is active.
		if (!((SunMoonActivity)getActivity()).isManualLocation) {
			// Only a first fix or a move of more than 1000 metres triggers a recompute; a 400 m
			// drift keeps the current rows.
			if (((SunMoonActivity)getActivity()).location == null || 
				((SunMoonActivity)getActivity()).location.distanceTo(location) > 1000) {
			
				((SunMoonActivity)getActivity()).location = location;
			
				computeData(((SunMoonActivity)getActivity()).location);
			}
		}
	}

	/**
	 * Switches the shared activity state to manual mode, after which onLocationChanged ignores GPS
	 * fixes; nothing in this class clears the flag.
	 */
	public void setManualLocation(Location location) {
		
		((SunMoonActivity)getActivity()).isManualLocation = true;
		
		((SunMoonActivity)getActivity()).location = location;
		
		computeData(((SunMoonActivity)getActivity()).location);
	}

	
	/**
	 * Provider changes need no reaction; only new fixes matter.
	 */
	@Override
	public void onProviderDisabled(String provider) {}
	
	@Override
	public void onProviderEnabled(String provider) {}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	
	/**
	 * Turns decimal hours into clock text, or null for NaN. Only hour and minute are set on
	 * today's calendar: 6.75 gives hour 6 and minute round(0.75*60)=45. A fraction close to 1,
	 * such as 6.995, rounds to minute 60, which the lenient Calendar carries over to 7:00.
	 */
	private String formatTime(double time) {
		
	    String formattedTime = null;
	    
		if (!Double.isNaN(time)) {
			final Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, (int) time);
			c.set(Calendar.MINUTE, (int) Math.round((time - (int) time) * 60));

			formattedTime = timeFormat.format(c.getTime());
		}
		
		return formattedTime;
	}
	
}

/*
 * Shows today's sun and moon rise and set times and a moon phase image for the device's current
 * position. onStart shows a progress view, and onResume registers the fragment with the GPS
 * singleton. onPause unregisters it. Each location fix runs the sun and moon calculators for the
 * current time, local UTC offset and coordinates, stores the results in fields, then calls
 * updateRiseSet, which writes them into the views and swaps the progress view for the result
 * layout. A popup menu with a single entry opens the sun/moon calendar activity.
 */
package ch.corridor5.opm.view.controls;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.devices.GPS;
import ch.corridor5.opm.utilities.astronomy.MoonCalc;
import ch.corridor5.opm.utilities.astronomy.PositionSet;
import ch.corridor5.opm.utilities.astronomy.RiseSet;
import ch.corridor5.opm.utilities.astronomy.SunCalc;
import ch.corridor5.opm.utilities.astronomy.SunMoonActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Info panel with today's sun and moon rise/set times and a moon phase image for the current GPS
 * position. It listens to GPS from onResume until onPause, and each fix recomputes everything.
 */
public class SunMoonInfoPanelFragment extends InfoPanelFragment implements
		LocationListener,
		OnClickListener,
		OnMenuItemClickListener {
	
	public  static final String INFOPANEL_NAME = "SunAndMoon Info";
	
	/**
	 * Item id of the popup's only entry; onMenuItemClick matches on it.
	 */
	public final static int POPUP_SUNMOONCALENDAR = Menu.FIRST;

	private PopupMenu popupMenu = null;


	
	/**
	 * The calculators are created once and reused for every fix; only the three result fields
	 * below change per fix.
	 */
	private SunCalc sunCalc = new SunCalc();
	private MoonCalc moonCalc = new MoonCalc();
	/**
	 * The three result fields stay null until the first non-null location arrives, and
	 * updateRiseSet shows "??:??" or no image for a null result.
	 */
	private RiseSet moonRiseSet = null;
	private RiseSet sunRiseSet = null;
	private PositionSet moonPosition = null;
	
	/**
	 * Created in onCreate; formats only hours and minutes, following the device's 12/24-hour
	 * setting.
	 */
	private java.text.DateFormat dateFormat = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dateFormat = android.text.format.DateFormat.getTimeFormat(getActivity().getApplicationContext());
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		    Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sunmooninfo_panel,
			    container, false);

		addSearchView(view);

		// The popupmenu view serves as both the popup's anchor and its click target, and onClick
		// simply shows the popup.
		View v = view.findViewById(R.id.popupmenu); 
        popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.getMenu().add(0, POPUP_SUNMOONCALENDAR, 0, R.string.calendar);
        v.setOnClickListener(this);
        popupMenu.setOnMenuItemClickListener(this);
		
		return view;
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs after onCreateView, so getView() is non-null here; the progress view stays up until
		// the first fix reaches updateRiseSet.
		setInProgress(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// From here on every fix from the GPS singleton calls onLocationChanged on this fragment.
		GPS.getInstance().addListener(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops recalculation while the panel is paused. The listener is registered again in
		// onResume.
		GPS.getInstance().removeListener(this);		
	}

	@Override
	protected void OnExpandSearchView() {
		// Hides the six sun/moon views and the popup anchor while the search view is expanded;
		// OnCollapseSearchView makes the same seven views visible again.
		View v = getView().findViewById(R.id.sunimg); 
		v.setVisibility(View.GONE);

		getView().findViewById(R.id.moonimg).setVisibility(View.GONE);
		getView().findViewById(R.id.sun1).setVisibility(View.GONE);
		getView().findViewById(R.id.sun2).setVisibility(View.GONE);
		getView().findViewById(R.id.moon1).setVisibility(View.GONE);
		getView().findViewById(R.id.moon2).setVisibility(View.GONE);
		getView().findViewById(R.id.popupmenu).setVisibility(View.GONE);
	}


	@Override
	protected boolean OnCollapseSearchView() {
		View v = getView().findViewById(R.id.sunimg); 
		v.setVisibility(View.VISIBLE);

		getView().findViewById(R.id.moonimg).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.sun1).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.sun2).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.moon1).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.moon2).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.popupmenu).setVisibility(View.VISIBLE);

		return false;
	}

	@Override
	public String getName() {
		return INFOPANEL_NAME;
	}
	
	@Override
	public void onClick(View v) {
		popupMenu.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case POPUP_SUNMOONCALENDAR: {
			//show activity with calendar
			Intent intent = new Intent(getActivity(), SunMoonActivity.class);
			// Started through the host activity, so the result arrives in the activity's
			// onActivityResult, not in this fragment.
			getActivity().startActivityForResult(intent, 8208);
			handled = true;
		}
			break;

		default:
			break;
		}
		return handled;
	}

	

	/**
	 * Toggles between the inprogress view and sunmoonlayout so that exactly one of the two is
	 * visible.
	 */
	private void setInProgress(boolean isInProgress) {
		if(isInProgress) {
			View v = getView().findViewById(R.id.sunmoonlayout);
			v.setVisibility(View.GONE);
			
			v = getView().findViewById(R.id.inprogress);
			v.setVisibility(View.VISIBLE);
		}
		else {
			View v = getView().findViewById(R.id.inprogress);
			v.setVisibility(View.GONE);

			v = getView().findViewById(R.id.sunmoonlayout);
			v.setVisibility(View.VISIBLE);			
		}
		
	}
	
	
	private void updateRiseSet() {
		if(sunRiseSet!=null) {
			TextView sunrisetxt = (TextView)getView().findViewById(R.id.sun1);
			// A NaN time from SunCalc means no such event today and shows "--:--", while a null
			// sunRiseSet (no fix yet) shows "??:??".
			if(Double.isNaN(sunRiseSet.rise)) {
				sunrisetxt.setText("\u2191 --:--");
			}
			else {
				// Converts fractional hours to a clock time on today's Calendar, for example 6.75
				// gives hour 6 and minute round(0.75*60)=45, so 6:45. A fraction that rounds to 60
				// minutes rolls over into the next hour because Calendar is lenient by default.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, (int)sunRiseSet.rise);
				cal.set(Calendar.MINUTE, (int)Math.round((sunRiseSet.rise-(int)sunRiseSet.rise)*60.0d) );	
				sunrisetxt.setText("\u2191 "+dateFormat.format(cal.getTime()));
			}
			
			sunrisetxt = (TextView)getView().findViewById(R.id.sun2);
			if(Double.isNaN(sunRiseSet.set)) {
				sunrisetxt.setText("\u2193 --:--");
			}
			else {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, (int)sunRiseSet.set);
				cal.set(Calendar.MINUTE, (int)Math.round((sunRiseSet.set-(int)sunRiseSet.set)*60.0d) );	
				sunrisetxt.setText("\u2193 "+dateFormat.format(cal.getTime()));
			}
		}
		else {
			TextView sunrisetxt = (TextView)getView().findViewById(R.id.sun1);
			sunrisetxt.setText("\u2191 ??:??");

			sunrisetxt = (TextView)getView().findViewById(R.id.sun2);
			sunrisetxt.setText("\u2193 ??:??");
		}
		
		
		
		// The moon lines are ordered so that the earlier event comes first; each line keeps its
		// own arrow.
		if(moonRiseSet == null) {
			((TextView)getView().findViewById(R.id.moon1)).setText("\u2191 ??:??");
			((TextView)getView().findViewById(R.id.moon2)).setText("\u2193 ??:??");
		}
		else if(moonRiseSet.rise < moonRiseSet.set) {
			// formatTime returns null for NaN, and that line is then left empty.
			String rise = formatTime(moonRiseSet.rise); 
			String set = formatTime(moonRiseSet.set);

			TextView moonrisetxt = (TextView)getView().findViewById(R.id.moon1);
			TextView moonsettxt = (TextView)getView().findViewById(R.id.moon2);
			
			if(rise != null) {
				moonrisetxt.setText("\u2191 "+rise);
			}
			else {
				moonrisetxt.setText("");
			}
			
			if(set != null) {
				moonsettxt.setText("\u2193 "+set);  
			}
			else {
				moonsettxt.setText("");
			}
		}
		else {
			// Here set comes before rise, or one value is NaN, since any comparison with NaN is
			// false. For example rise 22.5 and set 10.25 show "↓ 10:15" on the first line and "↑
			// 22:30" on the second.
			String rise = formatTime(moonRiseSet.set); 
			String set = formatTime(moonRiseSet.rise);

			TextView moonrisetxt = (TextView)getView().findViewById(R.id.moon1);
			TextView moonsettxt = (TextView)getView().findViewById(R.id.moon2);
			
			if(rise != null) {
				moonrisetxt.setText("\u2193 "+rise);
			}
			else {
				moonrisetxt.setText("");
			}
			
			if(set != null) {
				moonsettxt.setText("\u2191 "+set);  
			}
			else {
				moonsettxt.setText("");
			}
		}

		
		ImageView moonimg = (ImageView)getView().findViewById(R.id.moonimg);
		if(moonPosition!=null) {
			// Math.toDegrees means moonAge is taken to be in radians; the picker below works in
			// degrees.
			int imgid  = getIdForMoonAge(Math.toDegrees(moonPosition.moonAge)); 
			moonimg.setImageResource(imgid);
		}
		else {
			// Resource id 0 clears the image.
			moonimg.setImageResource(0);
		}
		
		// Runs on every update, including when location was null, so the progress view disappears
		// after the first callback either way.
		setInProgress(false);
	}
	
	private String formatTime(double min) {
		// Same hour/minute split as the sun times above, but a NaN input yields null so the caller
		// can blank the line.
		if(Double.isNaN(min)) return null;
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, (int)min);
		cal.set(Calendar.MINUTE, (int)Math.round((min-(int)min)*60.0d) );

		return dateFormat.format(cal.getTime());
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// A null location keeps the previous results and still refreshes the views.
		if(location != null) {
				Calendar rightNow = Calendar.getInstance();
				// All three calculations use the same instant and an offset read at call time, so
				// a daylight-saving change takes effect on the next fix.
				sunRiseSet = sunCalc.calcRiseSet(rightNow.getTime(), 
						getTimeZoneOffset(),
						location.getLatitude(), 
						location.getLongitude());
				
				moonRiseSet = moonCalc.calcRiseSet(rightNow.getTime(),
						getTimeZoneOffset(), 
						location.getLatitude(), 
						location.getLongitude());
				
				moonPosition = moonCalc.calcPosition(rightNow.getTime(), 
						getTimeZoneOffset(), 
						location.getLatitude(), 
						location.getLongitude(), 
						location.getAltitude());
				
		}
		
		// Redraws from the stored fields, whether or not they were just recomputed.
		updateRiseSet();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	
	/**
	 * Maps an angle in degrees to one of 24 phase images in 15-degree steps: [15,30) gives moon01,
	 * and each later step gives the next image up to [345,360), which gives moon23. Values below
	 * 15, at or above 360, and NaN (every comparison fails) all give moon24. For example 100 lies
	 * in [90,105) and gives moon06.
	 */
	public static int getIdForMoonAge(double age) {
		int id;
		    if (age < 15) id = R.drawable.moon24;
		    else
		        if (age < 30) id = R.drawable.moon01;
		        else
		            if (age < 45) id = R.drawable.moon02;
		            else
		                if (age < 60) id = R.drawable.moon03;
		                else
		                    if (age < 75) id = R.drawable.moon04;
		                    else
		                        if (age < 90) id = R.drawable.moon05;
		                        else
		                            if (age < 105) id = R.drawable.moon06;
		                            else
		                                if (age < 120) id = R.drawable.moon07;
		                                else
		                                    if (age < 135) id = R.drawable.moon08;
		                                    else
		                                        if (age < 150) id = R.drawable.moon09;
		                                        else
		                                            if (age < 165) id = R.drawable.moon10;
		                                            else
		                                                if (age < 180) id = R.drawable.moon11;
		                                                else
		                                                    if (age < 195) id = R.drawable.moon12;
		                                                    else
		                                                        if (age < 210) id = R.drawable.moon13;
		                                                        else
		                                                            if (age < 225) id = R.drawable.moon14;
		                                                            else
		                                                                if (age < 240) id = R.drawable.moon15;
		                                                                else
		                                                                    if (age < 255) id = R.drawable.moon16;
		                                                                    else
		                                                                        if (age < 270) id = R.drawable.moon17;
		                                                                        else
		                                                                            if (age < 285) id = R.drawable.moon18;
		                                                                            else
		                                                                                if (age < 300) id = R.drawable.moon19;
		                                                                                else
		                                                                                    if (age < 315) id = R.drawable.moon20;
		                                                                                    else
		                                                                                        if (age < 330) id = R.drawable.moon21;
		                                                                                        else
		                                                                                            if (age < 345) id = R.drawable.moon22;
		                                                                                            else
		                                                                                                if (age < 360) id = R.drawable.moon23;
		                                                                                                else
		                                                                                                    id = R.drawable.moon24;
		    return id;
	}


	public static double getTimeZoneOffset() {
		TimeZone tz = TimeZone.getDefault();
		Date now = new Date();
		// The offset includes daylight saving at the current instant; for example 7,200,000 ms
		// divided by 1000, 60 and 60 gives 2.0, and 19,800,000 ms gives 5.5.
		double offsetFromUtc = tz.getOffset(now.getTime()) / 1000.0d / 60.0d / 60.0d; // Offset in hours
		return offsetFromUtc;
	}

}

/*
 * Shows altitude and speed in an info panel, taking altitude either from GPS fixes or from
 * barometer sensor events, as chosen by the showBarometer flag. The flag starts from a setting and
 * is switched through a popup menu, which can also open a barometer calibration dialog; onClick
 * picks which menu items are visible before each showing. Listeners are added in onResume and both
 * removed in onPause. In barometer mode GPS stays registered but its fixes are ignored, so only
 * sensor events update the altitude text and the speed text is left untouched. Expanding the
 * search view hides the readouts, and collapsing restores them and resets them to the placeholder.
 */
package ch.corridor5.opm.view.controls;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.devices.Barometer;
import ch.corridor5.opm.devices.GPS;
import ch.corridor5.opm.fragmentdlg.BarometerCalibrationDlg;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Settings;

public class AltitudeInfoPanelFragment extends InfoPanelFragment 
	implements LocationListener, SensorEventListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener
{
	public static final String INFOPANEL_NAME = "Altitude Info";

	/**
	 * Menu item ids, used both when the items are added and as the cases in onMenuItemClick and
	 * onClick.
	 */
	public static final int POPUP_CALIBRATEBAROMETER = 1;
	public static final int POPUP_SHOWBAROMETER = 2;
	public static final int POPUP_SHOWGPS = 3;

	/**
	 * Copied from Settings when the fragment instance is created; afterwards only onMenuItemClick
	 * changes it, for this instance alone.
	 */
	private boolean showBarometer = Settings.useBarometerInsteadGPS;
	private PopupMenu popupMenu = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.altitudeinfo_panel, container, false);

		super.addSearchView(view);
		
		View popupView = view.findViewById(R.id.popupmenu);
    	popupMenu = new PopupMenu(getActivity(), popupView);
    	popupMenu.getMenu().add(Menu.NONE, POPUP_CALIBRATEBAROMETER, Menu.NONE, R.string.barometer_calibrate);
    	// Menu.NONE is 0, so the order values run 0, 1, 2 and keep the items as calibrate,
    	// barometer, then GPS.
    	popupMenu.getMenu().add(Menu.NONE, POPUP_SHOWBAROMETER, Menu.NONE+1, R.string.altitude_showbarometer);
    	popupMenu.getMenu().add(Menu.NONE, POPUP_SHOWGPS, Menu.NONE+2, R.string.altitude_showgps);
    	
		popupView.setOnClickListener(this);
		popupMenu.setOnMenuItemClickListener(this);
		
		return view;
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		
		// onStart runs after onCreateView, so getView() is non-null here; both fields show the
		// placeholder until the first reading arrives.
		updatePosition(getString(R.string.wpnotapplicable));
		updateSpeed(getString(R.string.wpnotapplicable));
		
		// Without a barometer the whole menu button is hidden, so the mode cannot be switched from
		// this panel.
		if (!Barometer.getInstance().isAvailable())
			getView().findViewById(R.id.popupmenu).setVisibility(View.GONE);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		// GPS is registered in both modes, so the POPUP_SHOWGPS case can switch back without
		// adding a listener.
		if (showBarometer)
		{
			Barometer.getInstance().addListener(this); 
			GPS.getInstance().addListener(this); 
		}
		else 
			GPS.getInstance().addListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		// Both listeners are removed whatever the mode, because the popup menu may have added or
		// dropped the barometer since onResume.
		Barometer.getInstance().removeListener(this); 
		GPS.getInstance().removeListener(this); 
	}
	
	@Override
	public void onLocationChanged(Location location) 
	{
		// Null fixes and every fix in barometer mode are dropped; otherwise the label is set back
		// to the GPS caption on each fix.
		if (location != null && !showBarometer)
		{
			TextView label = (TextView)getView().findViewById(R.id.altlabel);
			label.setText(R.string.ip_positioninfo1);

			if (location.hasAltitude())
			{
				MapPosition mapPos = new MapPosition(location);
				// Only the Z part of the position is formatted, so the altitude text carries just
				// the height.
				updatePosition(mapPos.toString(Settings.defaultCoordDisplay, MapPosition.CoordinatePart.Z));
			}
			else 
				updatePosition(getString(R.string.wpnotapplicable));

			if (location.hasSpeed())
			{
				// Location speed is in metres per second; multiplying by 3.6 gives km/h before
				// HelperFunctions converts it, e.g. 2.5 m/s becomes 9.0. The format shows one
				// decimal with grouping separators.
				updateSpeed(String.format("%,1.1f %s",
					HelperFunctions.getSpeed(location.getSpeed()*3.6), 
					HelperFunctions.getSpeedUnit()));
			}
			else
				updateSpeed(getString(R.string.wpnotapplicable));
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		// A status change or an enabled provider clears both readouts to the placeholder until the
		// next fix fills them.
		refreshDisplay();
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
		refreshDisplay();
	}

	@Override
	public void onProviderDisabled(String provider) 
	{
		// Only the altitude text is cleared, to null; the speed text keeps its last value.
		updatePosition(null);
	}

	@Override
	protected void OnExpandSearchView()
	{
		View altDisplay = getView().findViewById(R.id.alttext);
		altDisplay.setVisibility(View.GONE);
		getView().findViewById(R.id.altlabel).setVisibility(View.GONE);
	
		getView().findViewById(R.id.speedtext).setVisibility(View.GONE);
		getView().findViewById(R.id.speedlabel).setVisibility(View.GONE);
		
		getView().findViewById(R.id.popupmenu).setVisibility(View.GONE);
	}
	
	@Override
	protected boolean OnCollapseSearchView()
	{
		View altDisplay = getView().findViewById(R.id.alttext);
		altDisplay.setVisibility(View.VISIBLE);
		getView().findViewById(R.id.altlabel).setVisibility(View.VISIBLE);

		getView().findViewById(R.id.speedtext).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.speedlabel).setVisibility(View.VISIBLE);

		// Matches onStart: the menu button comes back only when a barometer exists.
		if (Barometer.getInstance().isAvailable())
			getView().findViewById(R.id.popupmenu).setVisibility(View.VISIBLE);
		
		refreshDisplay();
		return false;
	}		

	@Override
	public String getName()
	{
		return INFOPANEL_NAME;
	}

	public void refreshDisplay()
	{
		// When the main activity has no panel controller, the fields are left as they are.
		if (OutdoorAtlasApp.getMainActivity().getPanelController() != null)
		{
			updatePosition(getString(R.string.wpnotapplicable));
			updateSpeed(getString(R.string.wpnotapplicable));
		}
	}
	
	private void updatePosition(String position)
	{
		TextView text = (TextView)getView().findViewById(R.id.alttext);
		text.setText(position);
	}

	private void updateSpeed(String speed)
	{	
		TextView text = (TextView)getView().findViewById(R.id.speedtext);
		text.setText(speed);
	}
	
    @Override
    public void onSensorChanged(SensorEvent event) 
    {
    	// The caption is switched to the barometer text on every sensor event, which undoes the
    	// GPS caption set by onLocationChanged.
    	TextView label = (TextView)getView().findViewById(R.id.altlabel);
    	label.setText(R.string.usebarometerinsteadgps_txt);
    	
    	// The first event value is taken as pressure and converted to altitude by
    	// HelperFunctions.getAltitude; the format gives no decimals and a minimum width of three.
    	float pressure = event.values[0];

    	String altitudeString = 
    		String.format("%,3.0f %s", 
    				HelperFunctions.getAltitude(pressure),
    				HelperFunctions.getAltitudeUnit());

    	updatePosition(altitudeString);
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	public boolean onMenuItemClick(MenuItem item) 
	{
		boolean dealt = true;
    	TextView label = (TextView)getView().findViewById(R.id.altlabel);
		
		switch (item.getItemId()) 
		{
		    case POPUP_CALIBRATEBAROMETER:
		    	{
		    		BarometerCalibrationDlg dlg = new BarometerCalibrationDlg();
		    		dlg.setTargetFragment(this, 0);
		    		dlg.show(getFragmentManager(), "baroCalibDlg");
		    	}
		    	break;
		    	
		    case POPUP_SHOWBAROMETER:
		    	// GPS is already registered from onResume, so only the barometer needs adding. The
		    	// placeholder stays until the first sensor event.
		    	showBarometer = true;
				Barometer.getInstance().addListener(this);
				updatePosition(getString(R.string.wpnotapplicable));
		    	label.setText(R.string.usebarometerinsteadgps_txt);
		    	break;
		    	
		    case POPUP_SHOWGPS:
		    	// The flag must be cleared before the call below, or onLocationChanged would drop
		    	// the fix. If there is no best location yet, the last barometer altitude stays
		    	// shown until a fix arrives.
		    	showBarometer = false;
				Barometer.getInstance().removeListener(this);
		    	onLocationChanged(GPS.getInstance().getCurrentBestLocation());
		    	label.setText(R.string.ip_positioninfo1);
		    	break;
		    	
		    // Unknown ids return false so the event is not reported as handled.
		    default:
		    	dealt = false;
		}
		return dealt;
	}

	public void onClick(View v) 
	{
		// The menu only offers switching to the other mode; the barometer option and calibration
		// appear only when a barometer is available.
		if (showBarometer)
		{
			popupMenu.getMenu().findItem(POPUP_SHOWGPS).setVisible(true);
			popupMenu.getMenu().findItem(POPUP_SHOWBAROMETER).setVisible(false);
		}
		else
		{
			if (Barometer.getInstance().isAvailable())
				popupMenu.getMenu().findItem(POPUP_SHOWBAROMETER).setVisible(true);
			else 
				popupMenu.getMenu().findItem(POPUP_SHOWBAROMETER).setVisible(false);
			
			popupMenu.getMenu().findItem(POPUP_SHOWGPS).setVisible(false);
		}

		if (Barometer.getInstance().isAvailable())
			popupMenu.getMenu().findItem(POPUP_CALIBRATEBAROMETER).setVisible(true);
		else 
			popupMenu.getMenu().findItem(POPUP_CALIBRATEBAROMETER).setVisible(false);
		
		popupMenu.show();
	}
}

/*
 * A pager panel that shows the current GPS position as two text lines, one per coordinate part,
 * formatted with Settings.defaultCoordDisplay. It listens to GPS only between onResume and
 * onPause. onStart shows a waiting message first. Location updates write the new position, status
 * and provider-enabled events read the panel controller's current GPS position again, and a
 * disabled provider brings back the waiting message. Both lines are hidden while the inherited
 * search view is expanded.
 */
package ch.corridor5.opm.view.controls;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.devices.GPS;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.Settings;

public class PositionInfoPanelFragment extends InfoPanelFragment implements LocationListener  {
	public static final String INFOPANEL_NAME = "Position Info";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.positioninfo_panel, container, false);			

		addSearchView(view);
		
		return view;
	}

	@Override
	public void onStart(){
		super.onStart();
		// No fix is known until the listener is added in onResume, so the panel starts with the
		// waiting text.
		updatePosition(null);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Paired with the removal in onPause, so the fragment only gets updates while it is
		// resumed.
		GPS.getInstance().addListener(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState); 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		GPS.getInstance().removeListener(this);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Wraps the raw Location so it can be formatted per coordinate part.
		this.updatePosition(new MapPosition(location));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		refreshDisplay();
	}

	@Override
	public void onProviderEnabled(String provider) {
		refreshDisplay();
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Losing the provider makes the last shown position stale, so the waiting text returns.
		updatePosition(null);
	}
	
	@Override
	protected void OnExpandSearchView() {
		View outline = getView().findViewById(R.id.pos1text);
		outline.setVisibility(View.GONE);
		outline = getView().findViewById(R.id.pos2text);
		outline.setVisibility(View.GONE);
	}
	
	@Override
	protected boolean OnCollapseSearchView() {
		View outline = getView().findViewById(R.id.pos1text);
		outline.setVisibility(View.VISIBLE);
		outline = getView().findViewById(R.id.pos2text);
		outline.setVisibility(View.VISIBLE);
		// Fills the lines again with the controller's current position as they become visible.
		this.refreshDisplay();
		return false;
	}

	@Override
	public String getName() {
		return INFOPANEL_NAME;
	}
	
	public void refreshDisplay() {
		// With no panel controller yet, the lines keep what they show.
		if(OutdoorAtlasApp.getMainActivity().getPanelController() != null) {
			updatePosition(OutdoorAtlasApp.getMainActivity().getPanelController().getCurrentGPSPosition());
		}
	}
	
	/**
	 * Needs the fragment's view, so it only works after onCreateView; null shows the waiting
	 * string on the first line and clears the second.
	 */
	private void updatePosition(MapPosition mapPos) {
		if(mapPos != null) {
			TextView posText1 = (TextView) getView().findViewById(R.id.pos1text);
			posText1.setText(mapPos.toString(Settings.defaultCoordDisplay, MapPosition.CoordinatePart.X));
			TextView posText2 = (TextView) getView().findViewById(R.id.pos2text);
			posText2.setText(mapPos.toString(Settings.defaultCoordDisplay, MapPosition.CoordinatePart.Y));
		}
		else {
			TextView posText1 = (TextView) getView().findViewById(R.id.pos1text);
			posText1.setText(getString(R.string.recordtracklog_waiting));
			TextView posText2 = (TextView) getView().findViewById(R.id.pos2text);
			posText2.setText("");
		}
	}
}

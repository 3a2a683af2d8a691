/*
 * Shows the compass heading in an info panel. It listens to DigitalCompass between onStart and
 * onStop, and each reading rotates the CompassButton and writes the bearing and direction texts.
 * The popup menu's single item opens SetPositionDlg with this panel as its listener; the chosen
 * position goes to a DeclinationRetriever, which is then executed. Expanding the search view hides
 * the readouts and the menu button, and collapsing shows them again.
 */
package ch.corridor5.opm.view.controls;

import android.hardware.Sensor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.devices.DeclinationRetriever;
import ch.corridor5.opm.devices.DigitalCompass;
import ch.corridor5.opm.fragmentdlg.OnSelectPositionListener;
import ch.corridor5.opm.fragmentdlg.SetPositionDlg;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.HelperFunctions;

public class CompassInfoPanelFragment extends InfoPanelFragment 
	implements DigitalCompass.CompassEventListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener,
		OnSelectPositionListener
{
	public static final String INFOPANEL_NAME = "Compass Info";
	
	/**
	 * Id of the only menu item, checked in onMenuItemClick.
	 */
	public static final int POPUP_SETDECLINATION = 1;

	private PopupMenu popupMenu = null;
	/**
	 * Null until onCreateView runs; onCompassChanged checks for that before touching the view.
	 */
	private CompassButton compassButton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.compassinfo_panel, container, false);
		super.addSearchView(view);

		compassButton = (CompassButton)view.findViewById(R.id.compassbutton);

		View popupView = view.findViewById(R.id.popupmenu);
    	popupMenu = new PopupMenu(getActivity(), popupView);
    	popupMenu.getMenu().add(Menu.NONE, POPUP_SETDECLINATION, Menu.NONE, R.string.declination_update);
		popupView.setOnClickListener(this);
		popupMenu.setOnMenuItemClickListener(this);
		
		return view;
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		// Paired with removal in onStop. Compass events only reach this panel between onStart and
		// onStop.
		DigitalCompass.getInstance().addListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		DigitalCompass.getInstance().removeListener(this);
	}
	
	@Override
	protected void OnExpandSearchView()
	{
		View view = getView().findViewById(R.id.compassbutton);
		view.setVisibility(View.GONE);
		getView().findViewById(R.id.bearing1).setVisibility(View.GONE);
		getView().findViewById(R.id.bearing2).setVisibility(View.GONE);
		getView().findViewById(R.id.popupmenu).setVisibility(View.GONE);
	}
	
	@Override
	protected boolean OnCollapseSearchView()
	{
		View view = getView().findViewById(R.id.compassbutton);
		view.setVisibility(View.VISIBLE);
		getView().findViewById(R.id.bearing1).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.bearing2).setVisibility(View.VISIBLE);
		// Unlike the altitude panel, the menu button is restored with no check for device support.
		getView().findViewById(R.id.popupmenu).setVisibility(View.VISIBLE);
		return false;
	}
	
	@Override
	public String getName()
	{
		return INFOPANEL_NAME;
	}
	
	public void onClick(View v) 
	{
		popupMenu.show();
	}

	public boolean onMenuItemClick(MenuItem item) 
	{
		// Stays false for any id other than POPUP_SETDECLINATION, so other items are reported as
		// not handled.
		boolean dealt = false;
		
		switch (item.getItemId())
		{
			case POPUP_SETDECLINATION:
		    	{
		            SetPositionDlg dlg =
		                new SetPositionDlg(getString(R.string.declination_dlg_title), this);
		            dlg.setTargetFragment(this, 0);
		            dlg.show(getFragmentManager(), "declUpdDlg");
		    	}
		    	dealt = true;
		    	break;
		}

		return dealt;
	}
	
	@Override
    public void onCompassAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onCompassChanged(float azimut, float pitch, float roll) 
    {
		// Readings that arrive before the view is built are ignored.
		if (compassButton != null)
		{
	    	// The azimuth is in radians: setBearing and HelperFunctions.getBearing take it as it
	    	// is, while the heading helpers below get it converted to degrees. The first text
	    	// shows the bearing with no decimals and a minimum width of four, then its unit, a
	    	// slash and the heading string.
	    	compassButton.setBearing(azimut);
	
	    	((TextView)getView().findViewById(R.id.bearing1)).setText(
	    		String.format("%,4.0f%s / %s", 
	    				HelperFunctions.getBearing(azimut),
	    				HelperFunctions.getBearingUnit(),
	    				HelperFunctions.getHeadingAsString((float)Math.toDegrees(azimut))));
	    	
	    	((TextView)getView().findViewById(R.id.bearing2)).setText(HelperFunctions.getHeadingAsDirectionString((float)Math.toDegrees(azimut)));
		}
    }

	public void onSelectPosition(MapPosition mapPos) 
	{
		// Update Declination
		DeclinationRetriever dr = new DeclinationRetriever(mapPos);
		// Starts the retrieval for the chosen position; nothing here waits for or reads its
		// result.
		dr.execute();
	}
}

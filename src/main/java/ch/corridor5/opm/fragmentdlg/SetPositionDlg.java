/*
 * Asks the user for a position from one of three sources (the current GPS fix, a named world city,
 * or typed coordinates) and passes the result to an OnSelectPositionListener. createDialog
 * inflates the view, fills the city spinner with sorted names, and wraps the coordinate fields in
 * a CoordinatesInputView. It also gives each radio button a handler that calls the static onClick,
 * so only the inputs for the chosen source are shown. As a fragment, only the title is saved, and
 * the listener is recovered from the target fragment. On OK the listener receives null when the
 * chosen source yields no position.
 */
package ch.corridor5.opm.fragmentdlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;

import ch.corridor5.opm.R;
import ch.corridor5.opm.devices.GPS;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.view.controls.CoordinatesInputView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SetPositionDlg extends SherlockDialogFragment{
	/**
	 * Not saved across recreation; onCreateDialog fills it from the target fragment when it is
	 * null.
	 */
	private OnSelectPositionListener listener = null;
	private String title = null;
	private int layoutResId = 0;
	
	public SetPositionDlg(String t, OnSelectPositionListener lst) { 
		super();
					
		title = t;
		listener = lst;
		layoutResId = R.layout.setposdlg;
	}
	
	public SetPositionDlg(String t) {
		this(t, null);
	}
	
	/**
	 * Fragment recreation uses this constructor, so title stays null until restored from the
	 * bundle.
	 */
	public SetPositionDlg() {
		this(null, null);
	}
	
	/**
	 * Static, so all state arrives as parameters. All three inputs are hidden first, then only
	 * those for the clicked button are shown. The GPS option is enabled only while a best location
	 * exists, and this is rechecked on every click.
	 */
	private static void onClick(View v, View customDlgView, Dialog dialog) {
		if (GPS.getInstance().getCurrentBestLocation() == null) {
			customDlgView.findViewById(R.id.usegps).setEnabled(false);
		} else {
			customDlgView.findViewById(R.id.usegps).setEnabled(true);
		}
		
		customDlgView.findViewById(R.id.cityspinner).setVisibility(View.GONE);
		customDlgView.findViewById(R.id.coordtypespinner).setVisibility(View.GONE);
		customDlgView.findViewById(R.id.coordsinputrow).setVisibility(View.GONE);
		
		if (v != null) {
			switch(v.getId()) {
			case R.id.usemanual:
				customDlgView.findViewById(R.id.coordtypespinner).setVisibility(View.VISIBLE);
				customDlgView.findViewById(R.id.coordsinputrow).setVisibility(View.VISIBLE);
				// Clearing these window flags lets the soft keyboard open for the coordinate
				// fields, which are hidden when the dialog is created.
				dialog.getWindow().clearFlags(
					      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					      | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

				break;
				
			case R.id.usecity:
				customDlgView.findViewById(R.id.cityspinner).setVisibility(View.VISIBLE);
				
				break;
			}
		}
	}
	
	/**
	 * Copies the map's keys and sorts them alphabetically, so the spinner order does not depend on
	 * the map's iteration order. The OK handler maps the selected name back through the same map.
	 */
	private static void setupCities(Activity activity, View customDlgView) {
		List<String> cityList = new ArrayList<String>();
				
		Map<String, MapPosition> cityMap = HelperFunctions.getWorldCities();

		for (String str : cityMap.keySet())	{
			cityList.add(str);
		}
		String[] cities = cityList.toArray(new String[cityList.size()]);
		Arrays.sort(cities);
		
		Spinner citySpinner = (Spinner)customDlgView.findViewById(R.id.cityspinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, cities);
		citySpinner.setAdapter(adapter);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Only the title is restored; the listener is handled separately below.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
		}
		if (listener == null) {
			// Try to get listener from the target fragment
			try {
				listener = (OnSelectPositionListener)getTargetFragment(); 
			} catch (Exception e){}
		}
		return createDialog(getActivity(), title, listener, layoutResId);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
	}
	
	public static AlertDialog getAsDialog(Activity activity,
			String t,
			final OnSelectPositionListener lst) {
		return createDialog(activity, t, lst, R.layout.setposdlg);
	}
	

	private static AlertDialog createDialog(Activity activity,
			String t, 
			final OnSelectPositionListener listener,
			int layoutResId) {

		AlertDialog.Builder bldr = new AlertDialog.Builder(activity);
		
		// Use the Builder class for convenient dialog construction
		bldr.setIcon(android.R.drawable.arrow_down_float);
		bldr.setTitle(t); 

		// Inflate the custom dialog view
		LayoutInflater inflater = activity.getLayoutInflater();
		// Kept local and final so the anonymous handlers capture it; each dialog built here owns
		// its own view.
		final View customDlgView = inflater.inflate(R.layout.setposdlg, null);
		customDlgView.findViewById(R.id.cityspinner).setVisibility(View.GONE);
		customDlgView.findViewById(R.id.coordtypespinner).setVisibility(View.GONE);
		// The coordinate inputs start from a default MapPosition.
		final CoordinatesInputView cInputV = new CoordinatesInputView(customDlgView, new MapPosition());
		bldr.setView(customDlgView);

		setupCities(activity ,customDlgView);
		
		bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener()
		{			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Stays null if the GPS option is checked but the fix has been lost, or if no
				// option is checked.
				MapPosition startPos = null;
				
				RadioButton rb = (RadioButton)customDlgView.findViewById(R.id.usegps);
				if (rb.isChecked()) {
					if (GPS.getInstance().getCurrentBestLocation() != null) {
						startPos = new MapPosition(GPS.getInstance().getCurrentBestLocation());
					}
				}
				
				rb = (RadioButton)customDlgView.findViewById(R.id.usecity);
				if (rb.isChecked()) {
					Spinner citySpinner = (Spinner)customDlgView.findViewById(R.id.cityspinner);
					String cityName = (String)citySpinner.getSelectedItem();
					
					// A name that is not a key in the map yields null.
					startPos = HelperFunctions.getWorldCities().get(cityName);
				}

				rb = (RadioButton)customDlgView.findViewById(R.id.usemanual);
				if (rb.isChecked()) {
					startPos = cInputV.getEnteredPosition();
				}
				
				// A null listener means the choice is discarded.
				if (listener != null)
					listener.onSelectPosition(startPos);
								
			}
		});
		
		bldr.setNegativeButton(R.string.cancelbutton_label, null);
		
		// The dialog is created before the click handlers are attached, because onClick needs it
		// to change the window flags.
		final AlertDialog dialog = bldr.create();

		RadioButton rb = (RadioButton)customDlgView.findViewById(R.id.usegps);
		rb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SetPositionDlg.onClick(v, customDlgView, dialog);				
			}
		});
		
		rb = (RadioButton)customDlgView.findViewById(R.id.usecity);
		rb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SetPositionDlg.onClick(v, customDlgView, dialog);				
			}
		});
		
		rb = (RadioButton)customDlgView.findViewById(R.id.usemanual);
		rb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SetPositionDlg.onClick(v, customDlgView, dialog);				
			}
		});
		
		
		// The initial call with a null view hides all inputs, including the coordinate row that
		// was not hidden above, and sets the GPS option's enabled state.
		SetPositionDlg.onClick(null, customDlgView, dialog);

		
		return dialog;
	}
}

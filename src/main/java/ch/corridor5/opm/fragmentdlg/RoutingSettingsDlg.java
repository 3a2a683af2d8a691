/*
 * Lets the user pick the routing transport type from four radio buttons. onCreateDialog checks the
 * button that matches Settings.routingMode, and OK writes the checked button's type back to that
 * static field. Cancel leaves it unchanged, and no Settings.saveSettings call is made here.
 */
package ch.corridor5.opm.fragmentdlg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import ch.corridor5.opm.R;
import ch.corridor5.opm.navigation.NavigationManager;
import ch.corridor5.opm.utilities.Settings;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class RoutingSettingsDlg extends SherlockDialogFragment {

	/**
	 * Inflated in onCreateDialog and read by the OK handler to find which button is checked.
	 */
	private View customDlgView = null;
	
	public RoutingSettingsDlg() {
		super();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder bldr = new AlertDialog.Builder(getActivity());
		
		bldr.setIcon(android.R.drawable.arrow_down_float);
		bldr.setTitle(R.string.routing_dlg_title); 

		// Inflate the custom dialog view
		LayoutInflater inflater = getActivity().getLayoutInflater();
		customDlgView = inflater.inflate(R.layout.routesettingsdlg, null);
		bldr.setView(customDlgView);
		
		// If the stored mode matches none of these four cases, no button starts checked.
		switch (Settings.routingMode) {
			case NONE:{
				RadioButton rb = (RadioButton)customDlgView.findViewById(R.id.norouting);
				rb.setChecked(true);
				break;
			}
			
			case BICYCLE: {
				RadioButton rb = (RadioButton)customDlgView.findViewById(R.id.cycling);
				rb.setChecked(true);
				break;
			}
			
			case MOUNTAINBIKE: {
				RadioButton rb = (RadioButton)customDlgView.findViewById(R.id.mtbiking);
				rb.setChecked(true);
				break;
			}
			
			case PEDESTRIAN: {
				RadioButton rb = (RadioButton)customDlgView.findViewById(R.id.hiking);
				rb.setChecked(true);
				break;
			}
		}
		
		bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener()
		{			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Each check overwrites the previous one. If no button is checked, routingMode
				// keeps its old value.
				RadioButton rb = (RadioButton)customDlgView.findViewById(R.id.norouting);
				if (rb.isChecked())
					Settings.routingMode = NavigationManager.TransportType.NONE;

				
				rb = (RadioButton)customDlgView.findViewById(R.id.cycling);
				if (rb.isChecked())
					Settings.routingMode = NavigationManager.TransportType.BICYCLE;
				
				rb = (RadioButton)customDlgView.findViewById(R.id.mtbiking);
				if (rb.isChecked())
					Settings.routingMode = NavigationManager.TransportType.MOUNTAINBIKE;
				
				rb = (RadioButton)customDlgView.findViewById(R.id.hiking);
				if (rb.isChecked())
					Settings.routingMode = NavigationManager.TransportType.PEDESTRIAN;
				
			}
		});
		
		bldr.setNegativeButton(R.string.cancelbutton_label, null);
		
		return bldr.create();
	}
}

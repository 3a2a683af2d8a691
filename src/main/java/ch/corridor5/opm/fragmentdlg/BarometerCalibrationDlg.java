/*
 * Shows a dialog that sets the barometric reference point: on OK it stores an altitude, taken from
 * the GPS or typed by the user, together with the barometer's current pressure in Settings and
 * saves them. onCreateDialog inflates the view into the shared field customDlgView and wires both
 * radio buttons to onClick. onClick keeps the GPS option's enabled state and the manual altitude
 * field's visibility in step with the selection. The fragment is registered as a barometer
 * listener between onStart and onStop, but its sensor callbacks are empty.
 */
package ch.corridor5.opm.fragmentdlg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.devices.Barometer;
import ch.corridor5.opm.devices.GPS;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class BarometerCalibrationDlg extends SherlockDialogFragment implements View.OnClickListener, SensorEventListener{

	/**
	 * Set in onCreateDialog and read by onClick and the OK handler, so it must be inflated before
	 * either of those runs.
	 */
	private View customDlgView = null;
	
	public BarometerCalibrationDlg() {
		super();
	}

	/** The barometer listens while the dialog shows, so the pressure stored is a reading in either mode. */
	@Override
	public void onStart() {
		super.onStart();
		Barometer.getInstance().addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Barometer.getInstance().removeListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder bldr = new AlertDialog.Builder(getActivity());
		
		bldr.setIcon(android.R.drawable.arrow_down_float);
		bldr.setTitle(R.string.barometer_dlg_title); 

		// Inflate the custom dialog view
		LayoutInflater inflater = getActivity().getLayoutInflater();
		customDlgView = inflater.inflate(R.layout.barometercalibdlg, null);
		bldr.setView(customDlgView);
		
		RadioButton rb = (RadioButton)customDlgView.findViewById(R.id.usegps);
		rb.setOnClickListener(this);
		
		rb = (RadioButton)customDlgView.findViewById(R.id.usemanual);
		rb.setOnClickListener(this);

		customDlgView.findViewById(R.id.calibaltitude).setVisibility(View.GONE);

		// A NaN altitude means there is no GPS fix, so the GPS option is disabled. Otherwise its
		// label gains the altitude in the display unit, cast to int; for example, 512.7 shows as "
		// (512 <unit>)".
		if (Double.isNaN(GPS.getInstance().getCurrentGPSAltitude())) {
			customDlgView.findViewById(R.id.usegps).setEnabled(false);
		} else {
			customDlgView.findViewById(R.id.usegps).setEnabled(true);
			rb = (RadioButton)customDlgView.findViewById(R.id.usegps);
			rb.setText(rb.getText().toString() + String.format(" (%d %s)", (int)HelperFunctions.getAltitude(GPS.getInstance().getCurrentGPSAltitude()), HelperFunctions.getAltitudeUnit()));
		}
		

		bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener()
		{			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				RadioButton rb;
				rb = (RadioButton)customDlgView.findViewById(R.id.usegps);
				// The fix is checked again because it can be lost between opening the dialog and
				// pressing OK. The raw GPS altitude is stored truncated to int, with no unit
				// conversion.
				if (rb.isChecked() && !Double.isNaN(GPS.getInstance().getCurrentGPSAltitude())) {
					Settings.calibratedAltitude = (int)GPS.getInstance().getCurrentGPSAltitude();
					Settings.calibratedPressure = Barometer.getInstance().getCurrentPressure();
					Settings.saveSettings();
				}

				rb = (RadioButton)customDlgView.findViewById(R.id.usemanual);
				if (rb.isChecked()) {
					EditText et = (EditText)customDlgView.findViewById(R.id.calibaltitude);
					
					try {
						// The typed value is in the display unit and is converted back with
						// getMeterFromAltitude. Empty or non-integer input such as "12.5" throws,
						// gets logged, and leaves Settings unchanged.
						int alt = (int)HelperFunctions.getMeterFromAltitude(Integer.parseInt(et.getText().toString()));					
						Settings.calibratedAltitude = alt;
						Settings.calibratedPressure = Barometer.getInstance().getCurrentPressure();
						Settings.saveSettings();
					} catch (Exception e) {
						Log.w(this, "Could not parse reference altitude:", e);
					}
					
				}
			}
		});
		
		bldr.setNegativeButton(R.string.cancelbutton_label, null);
		
		TextView tv = (TextView)customDlgView.findViewById(R.id.usemanual);
		// Appends the display unit to the manual option's label so the user knows which unit to
		// type.
		tv.setText(tv.getText() + " (" + HelperFunctions.getAltitudeUnit() + ")");
		
		// With a null view, onClick only sets the GPS option's enabled state. The altitude field
		// stays hidden as set above.
		onClick(null);
			
		return bldr.create();
	}

	@Override
	public void onClick(View v) {
		// This is rechecked on every click, because a fix can appear or vanish while the dialog is
		// open.
		if (Double.isNaN(GPS.getInstance().getCurrentGPSAltitude())) {
			customDlgView.findViewById(R.id.usegps).setEnabled(false);
		} else {
			customDlgView.findViewById(R.id.usegps).setEnabled(true);
		}
		
		// A null view is the initial call from onCreateDialog, which has no selection to react to.
		if (v != null) {
			switch(v.getId()) {
			case R.id.usegps:
				customDlgView.findViewById(R.id.calibaltitude).setVisibility(View.GONE);
	
				break;

			case R.id.usemanual:
				customDlgView.findViewById(R.id.calibaltitude).setVisibility(View.VISIBLE);
	
				break;
			}
		}
	}
	
	
}

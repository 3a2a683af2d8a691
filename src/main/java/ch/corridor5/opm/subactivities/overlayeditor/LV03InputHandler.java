/*
 * Lets the user edit a Swiss LV03 position in two text fields, prefilled by converting an existing
 * position to LV03. getValue accepts only numbers with x in 400000–900000 and y in 60000–310000,
 * both inclusive, and validate relies on it. The class also acts as its own TextWatcher, so it can
 * show inline errors while the user types. Every method except getViewId and close reads the view
 * stored by initializeView, so that call must come first.
 */
package ch.corridor5.opm.subactivities.overlayeditor;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.model.MapPosition;

/**
 * Handles LV03 coordinate input.
 */
public class LV03InputHandler implements CoordinatesInputHandler, TextWatcher {

	/**
	 * Root of the inflated layout; it stays null until initializeView runs.
	 */
	private View view = null;
	
	@Override
	public int getViewId() {
		return R.layout.lv03;
	}

	@Override
	public MapPosition getValue() {
		String xstring = ((EditText) view.findViewById(R.id.coordx)).getText().toString();
		String ystring = ((EditText) view.findViewById(R.id.coordy)).getText().toString();
		double x;
		double y;
		try {
			x = Double.parseDouble(xstring);
			y = Double.parseDouble(ystring);
		} catch (Exception e) {
			return null;
		}
		// For example, x=600000, y=200000 gives a position, while x=399999 or y=310001 gives null,
		// just like unparsable text.
		if (x < 400000 || x > 900000) {
			return null;
		}
		if (y < 60000 || y > 310000) {
			return null;
		}
		return new MapPosition(MapPosition.CoordinateSystem.LV03, x, y);
	}

	@Override
	public void initializeView(View aView, MapPosition trackPoint, boolean enabled) {
		this.view = aView;
		((EditText) view.findViewById(R.id.coordx)).setEnabled(enabled);
		((EditText) view.findViewById(R.id.coordy)).setEnabled(enabled);
		// The button labels are entries 0 and 4 of the compassDirections string array.
		final String northChar = OutdoorAtlasApp.getContext().getResources()
				.getStringArray(R.array.compassDirections)[0];
		((Button) view.findViewById(R.id.northsouth)).setText(northChar);
		final String eastChar = OutdoorAtlasApp.getContext().getResources()
				.getStringArray(R.array.compassDirections)[4];
		((Button) view.findViewById(R.id.westeast)).setText(eastChar);

		MapPosition mapPos = trackPoint;

		if (mapPos != null && mapPos != null) {
			// The conversion runs on a separate instance rather than on the argument.
			MapPosition mapPosCh1903 = new MapPosition(mapPos);
			mapPosCh1903.switchToCartesianSystem(MapPosition.CoordinateSystem.LV03);
			((EditText) view.findViewById(R.id.coordx)).setText(Integer.toString((int) mapPosCh1903
					.getX()));
			((EditText) view.findViewById(R.id.coordy)).setText(Integer.toString((int) mapPosCh1903
					.getY()));
		}

		((EditText) view.findViewById(R.id.coordx)).addTextChangedListener(this);
		((EditText) view.findViewById(R.id.coordy)).addTextChangedListener(this);
	}

	@Override
	public boolean validate() {
		// A panel is valid exactly when both fields parse and fall within the ranges.
		return getValue() != null;
	}

	@Override
	public void close() {
		// nothing to do
	}
	
	// ----- TextWatcher implementation
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Both fields are re-read on any change, so editing one field also rechecks the other. An
		// empty field gets no error, text that does not parse gets the generic number error, and a
		// number out of range gets the axis-specific error.
		String coordx = ((EditText) view.findViewById(R.id.coordx)).getText().toString();
		String coordy = ((EditText) view.findViewById(R.id.coordy)).getText().toString();
		if (coordx != null) {
			try {
				if (coordx.length() > 0) {
					double cx = Double.parseDouble(coordx);
					if (cx < 400000 || cx > 900000) {
						((EditText) view.findViewById(R.id.coordx)).setError(view.getContext().getString(R.string.invalidlv03xnumber_txt));					
					}
				}
			} catch (Exception e) {
				((EditText) view.findViewById(R.id.coordx)).setError(view.getContext().getString(R.string.invalidnumber_txt));
			}
		}
		try {
			if (coordy != null) {
				if (coordy.length() > 0) {
					double cx = Double.parseDouble(coordy);
					// This uses the same y range that getValue enforces.
					if (cx < 60000 || cx > 310000) {
						((EditText) view.findViewById(R.id.coordy)).setError(view.getContext().getString(R.string.invalidlv03ynumber_txt));						
					}
				}
			}
		} catch (Exception e) {
			((EditText) view.findViewById(R.id.coordy)).setError(view.getContext().getString(R.string.invalidnumber_txt));				
		}
	}

}

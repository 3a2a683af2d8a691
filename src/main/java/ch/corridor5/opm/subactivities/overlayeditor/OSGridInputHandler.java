package ch.corridor5.opm.subactivities.overlayeditor;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import ch.corridor5.opm.R;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.model.OSGB36vsWGS84Converter;

/**
 * Handler for OS Grid coordinates input.
 */
public class OSGridInputHandler implements CoordinatesInputHandler, TextWatcher {

	/**
	 * View containing the manual inputs.
	 */
	private View view = null;

	/**
	 * Gets the layout containing the OS grid coordinates input elements.
	 * 
	 * @return Layout containing the OS grid coordinates input elements.
	 */
	public int getViewId() {
		return R.layout.osgrid;
	}

	/**
	 * Validates inputs and calculates the result position.
	 * 
	 * @return Resulting position defined by input, or null if the input is incomplete or out of range.
	 * 
	 * @see ch.corridor5.opm.subactivities.overlayeditor.CoordinatesInputHandler#getValue()
	 */
	public MapPosition getValue() {
		final String coordX = ((EditText) view.findViewById(R.id.coordx)).getText().toString();
		final String coordY = ((EditText) view.findViewById(R.id.coordy)).getText().toString();
		MapPosition result = null;
		double valueX;
		double valueY;
		// Empty or non-numeric text makes parseDouble throw, which yields null.
		try {
			valueX = Double.parseDouble(coordX);
			valueY = Double.parseDouble(coordY);

			// Each offset within the grid square must lie in 0..99999; a value of 100000 or -1
			// gives null.
			if ((valueX < 0) || (valueX > 99999)) {
				return null;
			}

			if ((valueY < 0) || (valueY > 99999)) {
				return null;
			}
		} catch (final Exception e) {
			// This shall happen on invalid or incomplete coordinates.
			return result;
		}

		final Spinner spinner = ((Spinner) view.findViewById(R.id.coord_gridsquare));
		final String osGridRef = spinner.getSelectedItem().toString();

		// The selected grid square name and both offsets go to the converter, and value[0] and
		// value[1] become the OSGrid x and y.
		final double[] value = OSGB36vsWGS84Converter.getOSGB36ForOSGrid(osGridRef, valueX, valueY);
		result = new MapPosition(MapPosition.CoordinateSystem.OSGrid, value[0], value[1]);
		return result;
	}

	/**
	 * Loads the layout and initializes its widgets with the provided position.
	 * 
	 * @see ch.corridor5.opm.subactivities.overlayeditor.CoordinatesInputHandler#initializeView(View, MapPosition,
	 *      boolean).
	 */
	public void initializeView(final View viewParam, final MapPosition trackPoint, final boolean isEnabled) {
		// The view is kept for getValue and afterTextChanged, so this method must run before
		// either of them.
		this.view = viewParam;
		((EditText) view.findViewById(R.id.coordx)).setEnabled(isEnabled);
		((EditText) view.findViewById(R.id.coordy)).setEnabled(isEnabled);
		((Spinner) view.findViewById(R.id.coord_gridsquare)).setEnabled(isEnabled);

		// Without a position the fields are left as they are. They are filled before the text
		// listeners are attached below, so this initial text does not pass through
		// afterTextChanged.
		if (trackPoint != null && trackPoint != null) {
			final MapPosition position = new MapPosition(trackPoint);
			// The system switch is applied to a new MapPosition built from trackPoint, not to
			// trackPoint itself.
			position.switchToCartesianSystem(MapPosition.CoordinateSystem.OSGrid);
			((EditText) view.findViewById(R.id.coordx)).setText(Double.toString(OSGB36vsWGS84Converter.getGridCoordinate(
					position.getX(), 10)));
			((EditText) view.findViewById(R.id.coordy)).setText(Double.toString(OSGB36vsWGS84Converter.getGridCoordinate(
					position.getY(), 10)));

			// Index 0 is selected when no spinner entry equals the computed grid square.
			int selectedIndex = 0;
			final Spinner spinner = ((Spinner) view.findViewById(R.id.coord_gridsquare));
			for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
				final Object obj = spinner.getAdapter().getItem(i);
				if (obj.toString().equals(OSGB36vsWGS84Converter.getGridSquare(position.getX(), position.getY()))) {
					selectedIndex = i;
					break;
				}
			}
			spinner.setSelection(selectedIndex);
		}

		((EditText) view.findViewById(R.id.coordx)).addTextChangedListener(this);
		((EditText) view.findViewById(R.id.coordy)).addTextChangedListener(this);
	}

	/**
	 * No Cleanup required.
	 * 
	 * @see ch.corridor5.opm.subactivities.overlayeditor.CoordinatesInputHandler#close()
	 */
	public void close() {
		// nothing to do
	}

	/**
	 * Tests if the calculated position is valid.
	 * 
	 * @see ch.corridor5.opm.subactivities.overlayeditor.CoordinatesInputHandler#validate()
	 */
	public boolean validate() {
		// Valid exactly when getValue yields a position, which repeats the full parse and
		// conversion.
		return getValue() != null;
	}

	/**
	 * Validate entered values.
	 */
	public void afterTextChanged(final Editable s) {
		// Both fields are checked, whichever one changed.
		final String coordX = ((EditText) view.findViewById(R.id.coordx)).getText().toString();
		final String coordY = ((EditText) view.findViewById(R.id.coordy)).getText().toString();
		try {

			// An empty field is not flagged, so clearing a field shows no error. Out-of-range or
			// unparsable text sets the error message.
			if (coordX != null && coordX.length() > 0) {
				final double value = Double.parseDouble(coordX);
				if ((value < 0) || (value > 99999)) {
					((EditText) view.findViewById(R.id.coordx)).setError(view.getContext().getString(
							R.string.invalidosgridnumber_txt));
				}
			}
		} catch (final Exception e) {
			((EditText) view.findViewById(R.id.coordx)).setError(view.getContext().getString(
					R.string.invalidosgridnumber_txt));
		}

		try {
			if (coordY != null && coordY.length() > 0) {
				final double value = Double.parseDouble(coordY);
				if ((value < 0) || (value > 99999)) {
					((EditText) view.findViewById(R.id.coordy)).setError(view.getContext().getString(
							R.string.invalidosgridnumber_txt));
				}
			}
		} catch (final Exception e) {
			((EditText) view.findViewById(R.id.coordy)).setError(view.getContext().getString(
					R.string.invalidosgridnumber_txt));
		}
	}

	/**
	 * Not used.
	 */
	public void beforeTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {
		// nothing to do here
	}

	/**
	 * Not used.
	 */
	public void onTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {
		// nothing to do here
	}
}

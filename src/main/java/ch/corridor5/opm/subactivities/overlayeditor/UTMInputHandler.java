/*
 * Reads and writes a UTM position through an easting field, a northing field, a zone spinner and a
 * latitude band spinner. initializeView must run first, because it stores the view that getValue,
 * validate and afterTextChanged look their fields up in. When given a position, it also prefills
 * the controls after converting that position to UTM. getValue parses the controls into a
 * MapPosition or returns null, validate only checks for that null, and typing triggers inline
 * error marks.
 */
package ch.corridor5.opm.subactivities.overlayeditor;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import ch.corridor5.opm.R;
import ch.corridor5.opm.model.MapPosition;

public class UTMInputHandler implements CoordinatesInputHandler, TextWatcher {

	private View view = null;

	public int getViewId() {
		return R.layout.utm;
	}

	/**
	 * Returns null if either field fails to parse or if the easting lies outside 100000..900000
	 * inclusive; the northing only has to parse.
	 */
	public MapPosition getValue() {
		String coordx = ((EditText)view.findViewById(R.id.coordx)).getText().toString();
		String coordy = ((EditText)view.findViewById(R.id.coordy)).getText().toString();
		
		MapPosition mapPosition = null;
		
		double valueX;
		double valueY;
		try{
			valueX = Double.parseDouble(coordx);
			valueY = Double.parseDouble(coordy);
			
			if (valueX < 100000 || valueX > 900000)
				return null;
		}catch(Exception ex){
			return null;
		}
			
		Spinner band = (Spinner)view.findViewById(R.id.coordy_band);
		// The band letter becomes its offset from 'A', so a selected "C" gives 2.
		int utmNorthingBand = band.getSelectedItem().toString().charAt(0) - 'A';
		
		Spinner zone = (Spinner)view.findViewById(R.id.coordx_zone);
		int utmEastingZone = Integer.parseInt(zone.getSelectedItem().toString());

		mapPosition = new MapPosition(MapPosition.CoordinateSystem.UTM, valueX, valueY, utmEastingZone, utmNorthingBand);
		
		return mapPosition;
	}

	public void initializeView(View view, MapPosition hmPoint, boolean isEditable) {
		this.view = view;

		((EditText)view.findViewById(R.id.coordx)).setEnabled(isEditable);
		((EditText)view.findViewById(R.id.coordy)).setEnabled(isEditable);
		((Spinner)view.findViewById(R.id.coordy_band)).setEnabled(isEditable);
		((Spinner)view.findViewById(R.id.coordx_zone)).setEnabled(isEditable);
		
		// The prefill runs before the text listeners are attached at the end, so setting the
		// initial values raises no inline errors.
		if (hmPoint != null){
			if (hmPoint != null){
				MapPosition coordinates = new MapPosition(hmPoint);
				coordinates.switchToCartesianSystem(MapPosition.CoordinateSystem.UTM);
				
				((EditText)view.findViewById(R.id.coordx)).setText(Double.toString(coordinates.getX()));
				((EditText)view.findViewById(R.id.coordy)).setText(Double.toString(coordinates.getY()));
				
				// Spinner entries are matched by their text against the band and the zone number;
				// when no entry matches, index 0 is selected.
				int idx = 0;
				Spinner spinner = (Spinner)view.findViewById(R.id.coordy_band);
				for (int i = 0; i < spinner.getAdapter().getCount(); i++){
					if (spinner.getAdapter().getItem(i).toString().equals(coordinates.getUTMBand().toString())){
						idx = i;
						break;
					}
				}
				spinner.setSelection(idx);

				idx = 0;
				spinner = (Spinner)view.findViewById(R.id.coordx_zone);
				for (int i = 0; i < spinner.getAdapter().getCount(); i++){
					if (spinner.getAdapter().getItem(i).toString().equals(Integer.toString(coordinates.getUTMZone()))){
						idx = i;
						break;
					}
				}
				spinner.setSelection(idx);
			}
		}
		
		((EditText)view.findViewById(R.id.coordx)).addTextChangedListener(this);
		((EditText)view.findViewById(R.id.coordy)).addTextChangedListener(this);
	}

	public boolean validate() {
		MapPosition mapPosition = getValue();
		return mapPosition != null;
	}

	public void close() {
	}

	@Override
	public void afterTextChanged(Editable s) {
		//get the string
		String coordx = ((EditText)view.findViewById(R.id.coordx)).getText().toString();
		String coordy = ((EditText)view.findViewById(R.id.coordy)).getText().toString();
		
		//validate on run
		try{
			// Empty fields are skipped, so clearing a field shows no error. A parse failure shows
			// the generic number message, and an easting outside 100000..900000 shows the UTM
			// message.
			if (coordx != null && coordx.length() > 0){
				double valuex = Double.parseDouble(coordx);
				if (valuex < 100000 || valuex > 900000)
					((EditText)view.findViewById(R.id.coordx)).setError(view.getContext().getString(R.string.invalidutmnumber_txt));
			}
		}catch (Exception ex){
			((EditText)view.findViewById(R.id.coordx)).setError(view.getContext().getString(R.string.invalidnumber_txt));
		}
		try{
			if (coordy != null && coordy.length() > 0){
				// The northing is parsed only to detect non-numeric text; its value is not
				// range-checked.
				Double.parseDouble(coordy);
			}
		}catch (Exception ex){
			((EditText)view.findViewById(R.id.coordy)).setError(view.getContext().getString(R.string.invalidnumber_txt));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {		
	}

}

/*
 * Reads and writes a WGS84 position as degrees plus decimal minutes for each axis, with two toggle
 * buttons carrying the hemisphere. initializeView stores the view that every other method looks
 * its fields up in and sets whether the inputs can be edited. When given a position, it splits the
 * absolute longitude and latitude into degrees and minutes and sets each button from the sign.
 * getValue reverses this by adding minutes/60 to the degrees and applying a sign from the button
 * texts; validate is true only when getValue returns a position. Text changes mark out-of-range
 * fields, and clicks flip a button between its two compass labels.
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

public class WGS84DegMinHandler implements CoordinatesInputHandler, TextWatcher, View.OnClickListener {

	private View view = null;

	public int getViewId() {
		return R.layout.wgs84degmin;
	}

	/**
	 * The x degree and minute fields together give the longitude, and the y fields give the
	 * latitude; a degrees field that does not parse returns null.
	 */
	public MapPosition getValue() {
		String coordx = ((EditText)view.findViewById(R.id.coordx_degrees)).getText().toString();
		String coordy = ((EditText)view.findViewById(R.id.coordy_degrees)).getText().toString();
		
		MapPosition mapPosition = null;
		
		double latitudeDegrees;
		double longitudeDegrees;
		try{
			latitudeDegrees = Double.parseDouble(coordx);
			longitudeDegrees = Double.parseDouble(coordy);
		}catch(Exception ex){
			return null;
		}
		
		coordx = ((EditText)view.findViewById(R.id.coordx_minutes)).getText().toString();
		coordy = ((EditText)view.findViewById(R.id.coordy_minutes)).getText().toString();

		double longitude;
		double latititude;
		try{
			// Minutes add as a fraction of a degree, so 8 degrees and 30 minutes give 8.5.
			longitude = latitudeDegrees + Double.parseDouble(coordx)/60.0;
			latititude = longitudeDegrees + Double.parseDouble(coordy)/60.0;
			// The longitude must lie in 0..180 and the latitude in 0..90 before any sign is
			// applied. The fields hold magnitudes only, and the hemisphere comes from the buttons.
			if (longitude < 0 || longitude > 180)
				return null;
			if (latititude < 0 || latititude > 90)
				return null;
		}catch(Exception ex){
			return null;
		}
		
		// Entries 0 and 4 of the compassDirections array are taken as the north and east labels
		// that the buttons show.
		String compassEast = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[4];
		String compassNorth = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[0];
		
		String strNSButton = ((Button)view.findViewById(R.id.westeast)).getText().toString();
		String strWEButton = ((Button)view.findViewById(R.id.northsouth)).getText().toString();
		
		// Any westeast text other than the east label makes the longitude negative; likewise, any
		// northsouth text other than the north label makes the latitude negative.
		if (!compassEast.equals(strNSButton)){
			longitude *= -1.0;
		}
		
		if (!compassNorth.equals(strWEButton)){
			latititude *= -1.0;
		}
		
		mapPosition = new MapPosition(MapPosition.CoordinateSystem.WGS84, longitude, latititude);
		
		return mapPosition;
	}

	public void initializeView(View view, MapPosition hmPoint, boolean isEditable) {
		this.view = view;
		
		((Button)view.findViewById(R.id.northsouth)).setEnabled(isEditable);
		((Button)view.findViewById(R.id.westeast)).setEnabled(isEditable);

		((EditText)view.findViewById(R.id.coordx_degrees)).setEnabled(isEditable);
		((EditText)view.findViewById(R.id.coordx_minutes)).setEnabled(isEditable);
		((EditText)view.findViewById(R.id.coordy_degrees)).setEnabled(isEditable);
		((EditText)view.findViewById(R.id.coordy_minutes)).setEnabled(isEditable);
		
		// Without a position, the fields and buttons keep their layout contents. With one, the
		// prefill runs before the listeners are attached at the end, so setting the initial text
		// raises no inline errors.
		if (hmPoint != null){
			// Index 8 is read as south and index 12 as west, matching the labels that onClick
			// toggles between.
			String compassNorth = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[0];
			String compassSouth = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[8];
			
			if (hmPoint.getWGS84Latitude() < 0)
				((Button)view.findViewById(R.id.northsouth)).setText(compassSouth);
			else
				((Button)view.findViewById(R.id.northsouth)).setText(compassNorth);
			
			String compassEast = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[4];
			String compassWest = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[12];
			
			if (hmPoint.getWGS84Longitude() < 0)
				((Button)view.findViewById(R.id.westeast)).setText(compassWest);
			else
				((Button)view.findViewById(R.id.westeast)).setText(compassEast);

			double longitude = Math.abs(hmPoint.getWGS84Longitude());
			int longitude_degrees = (int)Math.floor(Math.abs(longitude));
			// The minutes are the fractional part times 60, so a longitude of -8.5 becomes
			// magnitude 8.5, then 8 degrees and 30.0 minutes, with the sign carried by the west
			// label instead.
			double longitude_minutes = (longitude * 60.0/60.0 - longitude_degrees) * 60.0;
			
			((EditText)view.findViewById(R.id.coordx_degrees)).setText(Integer.toString(longitude_degrees));
			((EditText)view.findViewById(R.id.coordx_minutes)).setText(Double.toString(longitude_minutes));

			double latititude = Math.abs(hmPoint.getWGS84Latitude());
			int latititude_degrees = (int)Math.floor(Math.abs(latititude));
			double latititude_minutes = (latititude * 60.0/60.0 - latititude_degrees) * 60.0;

			((EditText)view.findViewById(R.id.coordy_degrees)).setText(Integer.toString(latititude_degrees));
			((EditText)view.findViewById(R.id.coordy_minutes)).setText(Double.toString(latititude_minutes));
		}
		
		((EditText)view.findViewById(R.id.coordx_degrees)).addTextChangedListener(this);
		((EditText)view.findViewById(R.id.coordy_degrees)).addTextChangedListener(this);
		((EditText)view.findViewById(R.id.coordx_minutes)).addTextChangedListener(this);
		((EditText)view.findViewById(R.id.coordy_minutes)).addTextChangedListener(this);
		
		((Button)view.findViewById(R.id.northsouth)).setOnClickListener(this);
		((Button)view.findViewById(R.id.westeast)).setOnClickListener(this);
	}

	public boolean validate() {
		MapPosition mapPosition = getValue();
		return mapPosition != null;
	}

	public void close() {
	}

	/**
	 * Each field is checked on its own, and empty fields are skipped. Degrees must parse as whole
	 * numbers within 0..180 on both axes, and minutes as decimals within 0..60. A parse failure
	 * shows the generic number message instead of the range message.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		//get the string
		String coordx = ((EditText)view.findViewById(R.id.coordx_degrees)).getText().toString();
		String coordy = ((EditText)view.findViewById(R.id.coordy_degrees)).getText().toString();
		
		//validate on run
		try{
			if (coordx != null && coordx.length() > 0){
				// Integer.parseInt rejects a decimal such as "8.5", so here such text is flagged
				// as not a number, even though getValue would accept it through parseDouble.
				int valuex = Integer.parseInt(coordx);
				if (valuex < 0 || valuex > 180)
					((EditText)view.findViewById(R.id.coordx_degrees)).setError(view.getContext().getString(R.string.invalid180number_txt));
			}
		}catch (Exception ex){
			((EditText)view.findViewById(R.id.coordx_degrees)).setError(view.getContext().getString(R.string.invalidnumber_txt));
		}
		try{
			if (coordy != null && coordy.length() > 0){
				int valuey = Integer.parseInt(coordy);
				if (valuey < 0 || valuey > 180)
					((EditText)view.findViewById(R.id.coordy_degrees)).setError(view.getContext().getString(R.string.invalid180number_txt));
			}
		}catch (Exception ex){
			((EditText)view.findViewById(R.id.coordy_degrees)).setError(view.getContext().getString(R.string.invalidnumber_txt));
		}

		coordx = ((EditText)view.findViewById(R.id.coordx_minutes)).getText().toString();
		coordy = ((EditText)view.findViewById(R.id.coordy_minutes)).getText().toString();
		
		try{
			if (coordx != null && coordx.length() > 0){
				double valuex = Double.parseDouble(coordx);
				if (valuex < 0 || valuex > 60)
					((EditText)view.findViewById(R.id.coordx_minutes)).setError(view.getContext().getString(R.string.invalid60number_txt));
			}
		}catch (Exception ex){
			((EditText)view.findViewById(R.id.coordx_minutes)).setError(view.getContext().getString(R.string.invalidnumber_txt));
		}
		try{
			if (coordy != null && coordy.length() > 0){
				double valuey = Double.parseDouble(coordy);
				if (valuey < 0 || valuey > 60)
					((EditText)view.findViewById(R.id.coordy_minutes)).setError(view.getContext().getString(R.string.invalid60number_txt));
			}
		}catch (Exception ex){
			((EditText)view.findViewById(R.id.coordy_minutes)).setError(view.getContext().getString(R.string.invalidnumber_txt));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onClick(View v) {
		Button buttonNS = (Button)view.findViewById(R.id.northsouth);
		Button buttonWE = (Button)view.findViewById(R.id.westeast);
		
		// The clicked view is compared by identity with the two buttons looked up in the stored
		// view, so clicks from any other view change nothing.
		if (v == buttonNS){
			String compassNorth = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[0];
			String compassSouth = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[8];
			
			// A label equal to north switches to south, and any other text, south or not, switches
			// to north; the west-east button works the same way with east and west.
			if (buttonNS.getText().equals(compassNorth))
				buttonNS.setText(compassSouth);
			else
				buttonNS.setText(compassNorth);
		}else if (v == buttonWE){
			String compassEast = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[4];
			String compassWest = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[12];
			
			if (buttonWE.getText().equals(compassEast))
				buttonWE.setText(compassWest);
			else
				buttonWE.setText(compassEast);
		}
	}

}

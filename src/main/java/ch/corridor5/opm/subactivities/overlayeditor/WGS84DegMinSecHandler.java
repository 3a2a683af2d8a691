/*
 * Lets a user enter a WGS84 position as degrees, minutes and seconds for longitude and latitude,
 * with two buttons that pick the hemisphere. initializeView stores the view, fills the six fields
 * and both buttons from an optional starting position, then registers this object as text watcher
 * and click listener. As the user types, afterTextChanged marks non-numeric or out-of-range fields
 * with an error. onClick flips a button label to the opposite compass direction, and getValue,
 * which validate also relies on, reads fields and labels back into a signed MapPosition. Every
 * method except getViewId and close reads the view saved by initializeView, so that call must come
 * first.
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
 * One object serves as input handler, as text watcher for all six fields and as click listener for
 * both buttons, so its callbacks look the views up again by id instead of relying on their
 * arguments.
 */
public class WGS84DegMinSecHandler
        implements CoordinatesInputHandler, TextWatcher, View.OnClickListener {

    /**
     * Layout root saved by initializeView; it stays null until then.
     */
    private View view = null;

    @Override
    public int getViewId() {
        // Layout holding the fields coordx_ and coordy_ degrees, minutes and seconds, plus the
        // northsouth and westeast buttons that the other methods look up.
        return R.layout.wgs84degminsec;
    }

    /**
     * Builds a WGS84 position from the six fields and the two buttons. It returns null when any
     * field is empty or not a number, or when the summed longitude falls outside 0 to 180 or the
     * summed latitude outside 0 to 90. An empty
     * minutes or seconds field fails to parse, so all six fields must be filled.
     */
    @Override
    public MapPosition getValue() {
        String coordX = null;
        // If the view is still null this lookup throws and the string stays null; the parse below
        // then throws too and the method returns null.
        try {
            coordX = ((EditText) view.findViewById(R.id.coordx_degrees)).getText().toString();
        }catch(Exception e){}
        String coordY = null;
        try {
            coordY = ((EditText) view.findViewById(R.id.coordy_degrees)).getText().toString();

        }catch(Exception e){}
        MapPosition position = null;
        double valueX;
        double valueY;
        try {
            // The x fields hold longitude and the y fields latitude; a bad degrees field ends the
            // method here, before any minutes are read.
            valueX = Double.parseDouble(coordX);
            valueY = Double.parseDouble(coordY);
        }catch(Exception e){
            return position;
        }
        coordX = ((EditText) view.findViewById(R.id.coordx_minutes)).getText().toString();
        coordY = ((EditText) view.findViewById(R.id.coordy_minutes)).getText().toString();
        try{
            // Worked example: 8 degrees, 15 minutes and 36 seconds sum to 8 + 15/60 + 36/3600 =
            // 8.26. Minutes and seconds get no range check of their own; only the summed total is
            // checked below.
            valueX = valueX + Double.parseDouble(coordX)/60;
            valueY = valueY + Double.parseDouble(coordY)/60;
        }catch(Exception e){
            return position;

        }
        coordX = ((EditText) view.findViewById(R.id.coordx_seconds)).getText().toString();
        coordY = ((EditText) view.findViewById(R.id.coordy_seconds)).getText().toString();
        try{
            valueX = valueX + Double.parseDouble(coordX)/3600;
            valueY = valueY + Double.parseDouble(coordY)/3600;
            // The checks run on the unsigned sum, before the hemisphere sign is applied, so 180
            // degrees 0 minutes 1 second of longitude fails, while 89 degrees 60 minutes of
            // latitude, exactly 90, passes.
            if (valueX < 0 || valueX > 180) return null;
            if (valueY < 0 || valueY > 90) return null;
        }catch(Exception e){
            return position;

        }
        // Entry 0 of compassDirections is taken as north and entry 4 as east; the buttons' current
        // labels are compared with them.
        String north = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[0];
        String east = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[4];
        String buttonX = ((Button) view.findViewById(R.id.westeast)).getText().toString();
        String buttonY = ((Button) view.findViewById(R.id.northsouth)).getText().toString();
        // Any label other than east or north, including one showing neither direction, negates the
        // value, so west and south become negative, e.g. 8.26 with west gives -8.26.
        if (!east.equals(buttonX)) valueX = -valueX;
        if (!north.equals(buttonY)) valueY = -valueY;
        // x (longitude) is passed before y (latitude).
        position = new MapPosition(MapPosition.CoordinateSystem.WGS84, valueX, valueY);
        return position;
    }

    @Override
    public void initializeView(View view, MapPosition trackPoint, boolean isEnabled) {
        // Saved first because every other callback finds its fields through it; isEnabled goes to
        // all eight controls, so a disabled form can still display a position.
        this.view = view;
        ((Button)view.findViewById(R.id.northsouth)).setEnabled(isEnabled);
        ((Button)view.findViewById(R.id.westeast)).setEnabled(isEnabled);
        ((EditText)view.findViewById(R.id.coordx_degrees)).setEnabled(isEnabled);
        ((EditText)view.findViewById(R.id.coordx_minutes)).setEnabled(isEnabled);
        ((EditText)view.findViewById(R.id.coordx_seconds)).setEnabled(isEnabled);
        ((EditText)view.findViewById(R.id.coordy_degrees)).setEnabled(isEnabled);
        ((EditText)view.findViewById(R.id.coordy_minutes)).setEnabled(isEnabled);
        ((EditText)view.findViewById(R.id.coordy_seconds)).setEnabled(isEnabled);

        // With no starting position the fields and buttons keep whatever the layout gives them.
        if (trackPoint != null && trackPoint != null) {
            String north = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[0];
            String south = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[8];
            // A latitude of exactly 0 shows north; entry 8 of compassDirections is taken as south.
            if (trackPoint.getWGS84Latitude() < 0) {
                ((Button)view.findViewById(R.id.northsouth)).setText(south);
            } else {
                ((Button) view.findViewById(R.id.northsouth)).setText(north);
            }
            // Entries 4 and 12 are taken as east and west; a longitude of exactly 0 shows east.
            String east = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[4];
            String west = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[12];
            if (trackPoint.getWGS84Longitude() < 0) {
                ((Button)view.findViewById(R.id.westeast)).setText(west);
            } else {
                ((Button) view.findViewById(R.id.westeast)).setText(east);
            }
            // Splits the absolute longitude into whole degrees, whole minutes and fractional
            // seconds, since the sign lives only on the button. For 8.26: degrees 8, minutes 0.26
            // * 60 = 15.6 truncated to 15, seconds 0.6 * 60 = about 36, which Double.toString may
            // print with a long decimal tail because of double rounding.
            double lng = Math.abs(trackPoint.getWGS84Longitude());
            int hour = (int)(Math.floor(Math.abs(lng)));
            int min = (int)((lng-hour)*60);
            double sec = (((lng-hour)*60)-min)*60;
            ((EditText)view.findViewById(R.id.coordx_degrees)).setText(Integer.toString(hour));
            ((EditText)view.findViewById(R.id.coordx_minutes)).setText(Integer.toString(min));
            ((EditText)view.findViewById(R.id.coordx_seconds)).setText(Double.toString(sec));
            // Same split for latitude, reusing the same locals.
            double lat = Math.abs(trackPoint.getWGS84Latitude());
            hour = (int)(Math.floor(Math.abs(lat)));
            min = (int)((lat-hour)*60);
            sec = (((lat-hour)*60)-min)*60;
            ((EditText)view.findViewById(R.id.coordy_degrees)).setText(Integer.toString(hour));
            ((EditText)view.findViewById(R.id.coordy_minutes)).setText(Integer.toString(min));
            ((EditText)view.findViewById(R.id.coordy_seconds)).setText(Double.toString(sec));
        }
        ((EditText)view.findViewById(R.id.coordx_degrees)).addTextChangedListener(this);
        ((EditText)view.findViewById(R.id.coordy_degrees)).addTextChangedListener(this);
        ((EditText)view.findViewById(R.id.coordx_minutes)).addTextChangedListener(this);
        ((EditText)view.findViewById(R.id.coordy_minutes)).addTextChangedListener(this);
        ((EditText)view.findViewById(R.id.coordx_seconds)).addTextChangedListener(this);
        ((EditText)view.findViewById(R.id.coordy_seconds)).addTextChangedListener(this);
        ((Button)view.findViewById(R.id.northsouth)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.westeast)).setOnClickListener(this);
    }

    @Override
    public boolean validate() {
        // True exactly when getValue can build a position, so each call re-parses all six fields.
        return getValue() == null ? false : true;
    }

    /**
     * Nothing is held that needs releasing.
     */
    @Override
    public void close() {
    }

    /**
     * Only afterTextChanged does any work; this and onTextChanged exist to satisfy TextWatcher.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whichever field changed, all six are rechecked. Empty fields are skipped, so blanks in a
        // partly filled form show no error, and text that fails to parse gets the invalid-number
        // message.
        String coordX = ((EditText) view.findViewById(R.id.coordx_degrees)).getText().toString();
        String coordY = ((EditText) view.findViewById(R.id.coordy_degrees)).getText().toString();
        try {
            if (coordX != null && coordX.length() > 0) {
                double value = Double.parseDouble(coordX);
                if (value < 0 || value > 180) {
                    ((EditText) view.findViewById(R.id.coordx_degrees)).setError(view.getContext().getString(R.string.invalid180number_txt));
                }
            }
        }catch(Exception e){
            ((EditText) view.findViewById(R.id.coordx_degrees)).setError(view.getContext().getString(R.string.invalidnumber_txt));
        }
        try {
            if (coordY != null && coordY.length() > 0) {
                double value = Double.parseDouble(coordY);
                if (value < 0 || value > 180) {
                    ((EditText) view.findViewById(R.id.coordy_degrees)).setError(view.getContext().getString(R.string.invalid180number_txt));
                }
            }
        }catch(Exception e){
            ((EditText) view.findViewById(R.id.coordy_degrees)).setError(view.getContext().getString(R.string.invalidnumber_txt));
        }
        // Minutes accept 0 to 60 inclusive here.
        coordX = ((EditText) view.findViewById(R.id.coordx_minutes)).getText().toString();
        coordY = ((EditText) view.findViewById(R.id.coordy_minutes)).getText().toString();
        try {
            if (coordX != null && coordX.length() > 0) {
                double value = Double.parseDouble(coordX);
                if (value < 0 || value > 60) {
                    ((EditText) view.findViewById(R.id.coordx_minutes)).setError(view.getContext().getString(R.string.invalid60number_txt));
                }
            }
        }catch(Exception e){
            ((EditText) view.findViewById(R.id.coordx_minutes)).setError(view.getContext().getString(R.string.invalidnumber_txt));
        }
        try {
            if (coordY != null && coordY.length() > 0) {
                double value = Double.parseDouble(coordY);
                if (value < 0 || value > 60) {
                    ((EditText) view.findViewById(R.id.coordy_minutes)).setError(view.getContext().getString(R.string.invalid60number_txt));
                }
            }
        }catch(Exception e){
            ((EditText) view.findViewById(R.id.coordy_minutes)).setError(view.getContext().getString(R.string.invalidnumber_txt));
        }
        // Seconds use the same 0 to 60 inclusive range as minutes.
        coordX = ((EditText) view.findViewById(R.id.coordx_seconds)).getText().toString();
        coordY = ((EditText) view.findViewById(R.id.coordy_seconds)).getText().toString();
        try {
            if (coordX != null && coordX.length() > 0) {
                double value = Double.parseDouble(coordX);
                if (value < 0 || value > 60) {
                    ((EditText) view.findViewById(R.id.coordx_seconds)).setError(view.getContext().getString(R.string.invalid60number_txt));
                }
            }
        }catch(Exception e){
            ((EditText) view.findViewById(R.id.coordx_seconds)).setError(view.getContext().getString(R.string.invalidnumber_txt));
        }
        try {
            if (coordY != null && coordY.length() > 0) {
                double value = Double.parseDouble(coordY);
                if (value < 0 || value > 60) {
                    ((EditText) view.findViewById(R.id.coordy_seconds)).setError(view.getContext().getString(R.string.invalid60number_txt));
                }
            }
        }catch(Exception e){
            ((EditText) view.findViewById(R.id.coordy_seconds)).setError(view.getContext().getString(R.string.invalidnumber_txt));
        }

    }

    @Override
    public void onClick(View button) {
        // The buttons are looked up on each click and compared by identity with the clicked view;
        // a click from any other view does nothing.
        Button southNorthButton = (Button)view.findViewById(R.id.northsouth);
        Button westEastButton = (Button)view.findViewById(R.id.westeast);
        if (button == southNorthButton) {
            String north = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[0];
            String south = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[8];
            // North becomes south, and any other label, including one showing neither direction,
            // becomes north; only the label changes, and getValue reads it later to set the sign.
            if (southNorthButton.getText().equals(north)) {
                southNorthButton.setText(south);
            } else {
                southNorthButton.setText(north);
            }
        } else if (button == westEastButton) {
            String east = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[4];
            String west = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[12];
            // Same toggle for longitude: east becomes west, and any other label becomes east.
            if (westEastButton.getText().equals(east)) {
                westEastButton.setText(west);
            } else {
                westEastButton.setText(east);
            }
        }
    }
}

/*
 * Lets a user enter a WGS84 position as two unsigned decimal-degree numbers, with buttons that
 * pick the hemispheres. initializeView stores the view, fills fields and buttons from an optional
 * starting position and registers this object as text watcher and click listener. afterTextChanged
 * flags bad entries as they are typed, and onClick toggles the button labels. getValue, which
 * validate also uses, turns fields and labels into a signed MapPosition. Every method except
 * getViewId and close reads the view saved by initializeView, so it must run first.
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
 * One object serves both fields and both buttons, so its callbacks find the views by id rather
 * than from their arguments.
 */
public class WGS84DegreesDecimalHandler
        implements CoordinatesInputHandler, TextWatcher, View.OnClickListener {

    /**
     * Layout root saved by initializeView; null until then.
     */
    private View view = null;

    @Override
    public int getViewId() {
        // Layout holding the coordx and coordy fields and the northsouth and westeast buttons.
        return R.layout.wgs84degdec;
    }

    /**
     * Returns null when either field is empty, not a number, or outside 0 to 180 for longitude
     * or 0 to 90 for latitude. Otherwise it
     * negates each value whose button does not show east or north. For example, 8.25 with west
     * gives longitude -8.25.
     */
    @Override
    public MapPosition getValue() {
        String coordX = ((EditText) view.findViewById(R.id.coordx)).getText().toString();
        String coordY = ((EditText) view.findViewById(R.id.coordy)).getText().toString();
        MapPosition position = null;
        double valueX;
        double valueY;
        try {
            valueX = Double.parseDouble(coordX);
            valueY = Double.parseDouble(coordY);
            // Range checks run on the unsigned numbers, before any sign is applied; 180 and 90
            // themselves are accepted.
            if (valueX < 0 || valueX > 180) return null;
            if (valueY < 0 || valueY > 90) return null;
        }catch(Exception e){
            return position;
        }
        // Entries 0 and 4 of compassDirections are taken as north and east and compared with the
        // current button labels.
        String north = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[0];
        String east = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[4];
        String buttonX = ((Button) view.findViewById(R.id.westeast)).getText().toString();
        String buttonY = ((Button) view.findViewById(R.id.northsouth)).getText().toString();
        if (!east.equals(buttonX)) valueX = -valueX;
        if (!north.equals(buttonY)) valueY = -valueY;
        position = new MapPosition(MapPosition.CoordinateSystem.WGS84, valueX, valueY);
        return position;
    }

    @Override
    public void initializeView(View view, MapPosition trackPoint, boolean isEnabled) {
        // Saved before anything else because every callback reads it; isEnabled goes to all four
        // controls.
        this.view = view;
        ((Button)view.findViewById(R.id.northsouth)).setEnabled(isEnabled);
        ((Button)view.findViewById(R.id.westeast)).setEnabled(isEnabled);
        ((EditText)view.findViewById(R.id.coordx)).setEnabled(isEnabled);
        ((EditText)view.findViewById(R.id.coordy)).setEnabled(isEnabled);

        // A latitude or longitude of exactly 0 shows north or east; entries 8 and 12 are taken as
        // south and west.
        if (trackPoint != null) {
            String north = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[0];
            String south = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[8];
            if (trackPoint.getWGS84Latitude() < 0) {
                ((Button)view.findViewById(R.id.northsouth)).setText(south);
            } else {
                ((Button)view.findViewById(R.id.northsouth)).setText(north);
            }
            String east = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[4];
            String west = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[12];
            if (trackPoint.getWGS84Longitude() < 0) {
                ((Button)view.findViewById(R.id.westeast)).setText(west);
            } else {
                ((Button)view.findViewById(R.id.westeast)).setText(east);
            }
        }

        // The fields get absolute values because the sign lives on the buttons, e.g. longitude
        // -8.25 shows 8.25 with west. They are filled before the listeners are attached, so this
        // text does not trigger afterTextChanged.
        if (trackPoint != null && trackPoint != null) {
            ((EditText)view.findViewById(R.id.coordx)).setText(Double.toString(Math.abs(trackPoint.getWGS84Longitude())));
            ((EditText)view.findViewById(R.id.coordy)).setText(Double.toString(Math.abs(trackPoint.getWGS84Latitude())));
        }
        ((EditText)view.findViewById(R.id.coordx)).addTextChangedListener(this);
        ((EditText)view.findViewById(R.id.coordy)).addTextChangedListener(this);
        ((Button)view.findViewById(R.id.northsouth)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.westeast)).setOnClickListener(this);
    }

    @Override
    public boolean validate() {
        // True exactly when getValue yields a position, so each call re-parses both fields.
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
        // Both fields are rechecked on any change, whichever one was edited; blank fields are
        // skipped and unparsable text gets the invalid-number message.
        String coordX = ((EditText) view.findViewById(R.id.coordx)).getText().toString();
        String coordY = ((EditText) view.findViewById(R.id.coordy)).getText().toString();
        try {
            if (coordX != null && coordX.length() > 0) {
                double value = Double.parseDouble(coordX);
                if (value < 0 || value > 180) {
                    ((EditText) view.findViewById(R.id.coordx)).setError(view.getContext().getString(R.string.invalid180number_txt));
                }
            }
        }catch(Exception e){
            ((EditText) view.findViewById(R.id.coordx)).setError(view.getContext().getString(R.string.invalidnumber_txt));
        }
        try {
            if (coordY != null && coordY.length() > 0) {
                double value = Double.parseDouble(coordY);
                if (value < 0 || value > 180) {
                    ((EditText) view.findViewById(R.id.coordy)).setError(view.getContext().getString(R.string.invalid180number_txt));
                }
            }
        }catch(Exception e){
            ((EditText) view.findViewById(R.id.coordy)).setError(view.getContext().getString(R.string.invalidnumber_txt));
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
            // North becomes south and any other label becomes north; only the label changes, and
            // getValue reads it later to set the sign.
            if (southNorthButton.getText().equals(north)) {
                southNorthButton.setText(south);
            } else {
                southNorthButton.setText(north);
            }
        } else if (button == westEastButton) {
            String east = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[4];
            String west = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[12];
            // East becomes west and any other label becomes east.
            if (westEastButton.getText().equals(east)) {
                westEastButton.setText(west);
            } else {
                westEastButton.setText(east);
            }
        }
    }
}

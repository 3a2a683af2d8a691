/*
 * Provides the TM35FIN coordinate entry form for the coordinates dialog. initializeView stores the
 * layout, sets the field states and labels, fills in a converted starting position and attaches
 * itself as text watcher; afterTextChanged then flags bad entries while the user types, and
 * getValue, used by validate, parses both fields into a TM35FIN MapPosition or returns null.
 * initializeView must run before any other method, since they all reach the fields through the
 * stored view. The bounds are written out in both getValue and afterTextChanged and must be kept
 * in step.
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

import java.util.Locale;

public class TM35FINInputHandler implements CoordinatesInputHandler, TextWatcher {

    /**
     * Null until initializeView stores the layout; every other method looks up the fields through
     * it.
     */
    private View view = null;

    /* (non-Javadoc)
     * @see ch.corridor5.opm.subactivities.overlayeditor.CoordinatesInputHandler#getViewId()
     */
    @Override
    public int getViewId() {
        return R.layout.tm35fin;
    }


    /* (non-Javadoc)
     * @see ch.corridor5.opm.subactivities.overlayeditor.CoordinatesInputHandler#getValue()
     */
    @Override
    public MapPosition getValue() {
        // The text is read on each call, so validation always sees what is currently typed.
        String x = ((EditText)view.findViewById(R.id.coordx)).getText().toString();
        String y = ((EditText)view.findViewById(R.id.coordy)).getText().toString();

        double xNr;
        double yNr;
        try {
            // A blank or non-numeric field throws here and the method returns null, so validate
            // keeps the dialog open.
            xNr = Double.parseDouble(x);
            yNr = Double.parseDouble(y);
        } catch (Exception e) {
            return null;
        }
        
        // Inclusive bounds: x = 0 and x = 800000 pass, x = -5 fails; likewise y = 6000000 passes
        // and y = 5999999 returns null.
        if (xNr < 0 || xNr > 800000) // Coordinates outside allowed range for this map projection
            return null;
        if (yNr < 6000000  || yNr > 8000000) // Coordinates outside allowed range for this map projection
            return null;
        
        // The parsed numbers are used as TM35FIN values without any conversion.
        return new MapPosition(MapPosition.CoordinateSystem.TM35FIN, xNr, yNr);
    }


    /* (non-Javadoc)
     * @see ch.corridor5.opm.subactivities.overlayeditor.CoordinatesInputHandler#initializeView(android.view.View, ch.corridor5.opm.model.MapPosition, boolean)
     */
    @Override
    public void initializeView(View view, MapPosition initialValue,
            boolean inputEnabled) {
        // Stored so getValue and afterTextChanged can reach the fields after this call returns.
        this.view = view;
        
        ((EditText)view.findViewById(R.id.coordx)).setEnabled(inputEnabled);
        ((EditText)view.findViewById(R.id.coordy)).setEnabled(inputEnabled);

        // Labels are taken from the first and fifth compassDirections entries through the
        // application context.
        String compassDirection = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[0];
        ((Button)view.findViewById(R.id.northsouth)).setText(compassDirection);
        compassDirection = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections)[4];
        ((Button)view.findViewById(R.id.westeast)).setText(compassDirection);

        // Pre-filling happens before the watchers are attached below, so the starting text is not
        // run through afterTextChanged.
        if (initialValue != null) {
            // The conversion is called on this separately constructed position rather than on the
            // caller's initialValue.
            MapPosition position = new MapPosition(initialValue);
            // The (long) casts below truncate, so 3385421.7 is shown as 3385421; Locale.ROOT keeps
            // the formatting independent of the device locale.
            position.switchToCartesianSystem(MapPosition.CoordinateSystem.TM35FIN);
            ((EditText)view.findViewById(R.id.coordx)).setText(String.format(Locale.ROOT, "%d", (long)position.getX()));
            ((EditText)view.findViewById(R.id.coordy)).setText(String.format(Locale.ROOT, "%d", (long)position.getY()));
        }

        ((EditText)view.findViewById(R.id.coordx)).addTextChangedListener(this);
        ((EditText)view.findViewById(R.id.coordy)).addTextChangedListener(this);
    }


    /* (non-Javadoc)
     * @see ch.corridor5.opm.subactivities.overlayeditor.CoordinatesInputHandler#validate()
     */
    @Override
    public boolean validate() {
        // Verify validity of user input. Returning true here will allow this dialog
        // to be closed. Returning false when no valid position can be
        // returned, keeps the dialog open.
        return getValue() != null;
    }


    /* (non-Javadoc)
     * @see ch.corridor5.opm.subactivities.overlayeditor.CoordinatesInputHandler#close()
     */
    @Override
    public void close() {        
    }

    
    /* (non-Javadoc)
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged(Editable text) {
        // Both fields are rechecked whichever one changed, because the watcher serves both and
        // ignores its Editable argument.
        String x = ((EditText)view.findViewById(R.id.coordx)).getText().toString();
        String y = ((EditText)view.findViewById(R.id.coordy)).getText().toString();
        
        // An empty field is left without an error mark, although getValue still returns null for
        // it.
        if (x != null)
            try {
                if (x.length() > 0) {
                    // Input that is not a number, such as 12a, throws here and gets the generic
                    // invalid-number message instead of the range message.
                    double Nr = Double.parseDouble(x);
                    if (Nr < 0 || Nr > 800000) // Coordinates outside allowed range for this map projection
                        ((EditText)view.findViewById(R.id.coordx)).setError(view.getContext().getString(R.string.invalidtm35finxnumber_txt));
                }
            } catch (Exception e) {
                ((EditText)view.findViewById(R.id.coordx)).setError(view.getContext().getString(R.string.invalidnumber_txt));
            }
        
        // The y check sits in its own try block, so an x error does not skip it.
        try {
            if (y != null && y.length() > 0) {
                double Nr = Double.parseDouble(y);
                if (Nr < 6000000  || Nr > 8000000) // Coordinates outside allowed range for this map projection
                    ((EditText)view.findViewById(R.id.coordy)).setError(view.getContext().getString(R.string.invalidtm35finynumber_txt));
            }
        } catch (Exception e) {
            ((EditText)view.findViewById(R.id.coordy)).setError(view.getContext().getString(R.string.invalidnumber_txt));
        }

    }


    /* (non-Javadoc)
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }


    /* (non-Javadoc)
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}

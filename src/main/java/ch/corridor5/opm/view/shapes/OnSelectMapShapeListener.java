package ch.corridor5.opm.view.shapes;

import android.graphics.Canvas;

/**
 * Interface for objects that get informed when a map shape gets selected or disselected.
 */
public interface OnSelectMapShapeListener {
    /**
     * The map shape with its' properties changed or it got selected/disselected.
     */
    public void onSelectChanged(ShapeBase shape);

    /**
     * A hook to draw last things on the map canvas, e.g. an editing Select box around the selected shape.
     * @param canvas The map's canvas to draw on
     */
    public void onDraw(Canvas canvas);
}

package ch.corridor5.opm.view.shapes;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import ch.corridor5.opm.view.controls.SimpleMapPanel;

/**
 * Interface for all shapes oriented in screen pixel space instead of real world geo coordinates.
 * Such shapes stay at the same position on the screen and do not move with the map.
 */
public interface ScreenOrientedShape {
    /**
     * Coordinates are screen pixels of the panel, not map positions.
     */
    public void drawShapes(SimpleMapPanel panel, Canvas canvas);
    public boolean isOverShape(SimpleMapPanel panel, Point point);
    public boolean isInside(SimpleMapPanel panel, Rect rect);
    public void removeShape(SimpleMapPanel panel);
    public String getId();
}

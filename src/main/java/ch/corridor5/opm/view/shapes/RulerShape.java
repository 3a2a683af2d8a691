/*
 * Draws a scale bar fixed to the bottom-left of the map panel, or, for a while, the current map's
 * name in its place. Each drawShapes call first checks whether the map name changed, then either
 * shows the name or measures the ground distance covered by a third of the shorter panel side and
 * labels the bar with it. isOverShape and onMapChanged only switch the name display back on.
 * textBounds is set while drawing and read by the hit test, so a tap is measured against the last
 * drawn box.
 */
package ch.corridor5.opm.view.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.menu.drawer.MyDrawerHandler;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

public class RulerShape extends ShapeBase implements ScreenOrientedShape {

    public static final String SHAPENAME = "rulershape";
    public static final String COLOR1 = "#FFE13A";
    public static final String COLOR2 = "#E1E13A";
    /**
     * Milliseconds the map name stays up, compared against System.currentTimeMillis().
     */
    public static final long MAPNAME_TIMEOUT = 2000L;

    private Paint txtPaint = new Paint();
    private Paint txtBackgroundPaint = new Paint();
    private Paint paint = new Paint();
    private String text = "";
    private String lastMapName = "";
    private boolean showMapName = true;
    /**
     * Zero means the name timer has not started; the next draw stamps the current time.
     */
    private long mapNameShownSince = 0;
    /**
     * After a ruler draw its right edge is widened to the bar width, so the hit test covers the
     * whole bar rather than just the label.
     */
    private Rect textBounds = new Rect();

    public RulerShape() {
        super(SHAPENAME);
        setInternal(true);
        paint.setColor(Color.parseColor(COLOR1));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAlpha(180);
        Paint sPaint = new Paint();
        sPaint.setColor(Color.parseColor(COLOR2));
        sPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        sPaint.setAlpha(180);
        setSelectedPaint(sPaint);
        txtPaint.setColor(Color.BLACK);
        txtPaint.setTypeface(Typeface.create("sans", Typeface.BOLD));
        txtBackgroundPaint.setColor(Color.WHITE);
        txtBackgroundPaint.setTypeface(Typeface.create("sans", Typeface.BOLD));
    }

    @Override
    public void drawShapes(SimpleMapPanel simpleMapPanel, Canvas canvas) {
        // While the action bar is split and showing, nothing is drawn; isOverShape uses the same
        // check, so taps are ignored then too.
        if (MyDrawerHandler.isActionBarSplitted() && OutdoorAtlasApp.getMainActivity().getSupportActionBar().isShowing()) return;
        if (Settings.isShowRuler) {
            int h = simpleMapPanel.getHeight();
            // A third of the shorter panel side, e.g. 1080 by 1920 pixels gives a 360 pixel bar.
            int lineWidth = (int) (Math.min(simpleMapPanel.getWidth(), simpleMapPanel.getHeight()) * 1.0 / 3);
            txtPaint.setTextSize(20 * Settings.screenDpiCorrection);
            txtBackgroundPaint.setTextSize(20 * Settings.screenDpiCorrection);
            // check if map name should be shown
            if (!lastMapName.equals(simpleMapPanel.getMapConfig().getCurrentMap().getMapName())) {
                showMapName = true;
                mapNameShownSince = 0;
            }
            if (showMapName) {
                if (mapNameShownSince == 0) {
                    mapNameShownSince = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - mapNameShownSince > MAPNAME_TIMEOUT ) {
                    // After the timeout the name is hidden only when the map scale is below 5E06;
                    // otherwise this draw returns with nothing on screen and the name stays
                    // pending.
                    if (simpleMapPanel.getMapConfig().getCurrentMap().getMapScale() < 5E06) {
                        showMapName = false;
                        mapNameShownSince = 0;
                    } else return;
                }
                lastMapName = simpleMapPanel.getMapConfig().getCurrentMap().getMapName();
                txtPaint.getTextBounds(lastMapName, 0, lastMapName.length(), textBounds);
                canvas.drawRect(15,h - 22 - textBounds.height(), 15 + textBounds.width() + 10, h - 15, getSelectedPaint());
                // The white copy, offset one pixel right and down, sits under the black text as a
                // shadow.
                canvas.drawText(lastMapName, 26, h - 18, txtBackgroundPaint);
                canvas.drawText(lastMapName, 25, h - 19, txtPaint);
                // Requesting another frame keeps drawShapes running, so the timeout above is
                // rechecked without any user input.
                simpleMapPanel.invalidate();
            } else {
                // draw the ruler line
                float mapDistancing = simpleMapPanel.getScale() / simpleMapPanel.getInScale();
                MapPosition from = simpleMapPanel.getCoordinatesForScreenPoint(new Point(0, 0));
                MapPosition to = simpleMapPanel.getCoordinatesForScreenPoint(new Point(lineWidth, 0));
                // The distance between the panel's left edge and lineWidth pixels along its top
                // row is multiplied by the ratio of the panel's two scales.
                double lineLength = MapPosition.distance(from, to) * mapDistancing;
                double lineLengthLong = HelperFunctions.getDistance(lineLength / 1000);
                // Below one long unit the small unit is shown without decimals; otherwise one
                // decimal with grouping, e.g. 2.35 becomes "2.4".
                if (lineLengthLong < 1.0) {
                    lineLength = HelperFunctions.getDistanceSmall(lineLength);
                    text = String.format("%,1.0f %s", lineLength, HelperFunctions.getDistanceSmallUnit());
                } else {
                    text = String.format("%,1.1f %s", lineLengthLong, HelperFunctions.getDistanceUnit());
                }
                txtPaint.getTextBounds(text, 0, text.length(), textBounds);
                canvas.drawRect(15,h - 22 - textBounds.height(), 15 + lineWidth, h - 15, paint);
                canvas.drawText(text, 26, h - 18, txtBackgroundPaint);
                canvas.drawText(text, 25, h - 19, txtPaint);
                textBounds.right = textBounds.left + lineWidth;
            }
        }
    }

    @Override
    public boolean isOverShape(SimpleMapPanel simpleMapPanel, Point point) {
        if (MyDrawerHandler.isActionBarSplitted() && OutdoorAtlasApp.getMainActivity().getSupportActionBar().isShowing()) return false;
        if (Settings.isShowRuler) {
            int h = simpleMapPanel.getHeight();
            // click in ruler area means display loaded map's name
            if (point.x > 15 && point.x < 15 + textBounds.width() && point.y > h - 22 - textBounds.height() - 15 && point.y < h - 15) {
                showMapName = true;
            }
        }
        // The tap is never claimed as a shape hit; it only brings the map name back.
        return false;
    }

    @Override
    public boolean isInside(SimpleMapPanel simpleMapPanel, Rect rect) {
        return false;
    }

    @Override
    public void removeShape(SimpleMapPanel panel) {
    }

    @Override
    public void onMapChanged(SimpleMapPanel panel) {
        showMapName = true;
    }
}

package ch.corridor5.opm.view.shapes;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

/**
 * Screen shapes represent shapes oriented at a defined position on the main layout containing the map
 * i.e. panel. This is done by a frame layout that is added to the main activity's layout.
 * These shapes are Views which can be fully customised; they do not draw on the map canvas.
 */
public class ScreenShapeView extends ShapeBase implements ScreenOrientedShape {
    private ViewGroup mainLayout = null;
    private FrameLayout frameLayout = null;
    private View customView = null;

    /**
     * Creates a new screen shape with a custom view at position point. Use getView() to get the view to add a listener
     * for instance.
     * @param id The ID of the shape
     * @param myView The custom view to add
     * @param point On Screen position for the top left of the frame layout containing the custom view.
     */
    public ScreenShapeView(String id, View myView, Point point) {
        // The frame is added to the main layout right away; removeShape takes it off again.
        this.frameLayout = createFrameLayout(id, myView, point);
    }

    /**
     * Create the frame layout containing the custom view and add it to the main layout
     */
    protected FrameLayout createFrameLayout(String id, View myView, Point point) {
        mainLayout = OutdoorAtlasApp.getMainActivity().getMainLayout();
        customView = myView;
        frameLayout = new FrameLayout(mainLayout.getContext());
        frameLayout.setId(frameLayout.hashCode());
        this.id = id;
        // The frame fills the main layout with zero margins and top-left gravity, so the custom
        // view is placed only by the translation below.
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frameLayout.addView(myView);
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) frameLayout.getLayoutParams();
        param.leftMargin = 0;
        param.topMargin = 0;
        param.gravity = Gravity.LEFT | Gravity.TOP;
        frameLayout.setLayoutParams(param);
        // Translation moves drawing and touch position without changing layout bounds.
        frameLayout.setTranslationX(point.x);
        frameLayout.setTranslationY(point.y);
        mainLayout.addView(frameLayout);
        return frameLayout;
    }

    @Override
    public void drawShapes(SimpleMapPanel panel, Canvas canvas) {

    }

    @Override
    public boolean isOverShape(SimpleMapPanel panel, Point point) {
        return false;
    }

    @Override
    public boolean isInside(SimpleMapPanel panel, Rect rect) {
        return false;
    }

    @Override
    public void removeShape(SimpleMapPanel panel) {
        // Removal is posted to the calling thread's looper and runs later, not during this call;
        // that thread must have a Looper.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                mainLayout.removeView(frameLayout);
            }
        });
    }

    /**
     * Gets the custom view set in the constructor to add a listener or other things.
     */
    public View getView() {
        return customView;
    }
}

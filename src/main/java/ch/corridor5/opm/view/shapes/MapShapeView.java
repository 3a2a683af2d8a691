/*
 * Places an Android View over the map by wrapping it in a FrameLayout added to the main activity's
 * layout. The layout's margins put the view's top-left corner at the shape's screen point. The
 * wrapper is created on the first drawShape, and each later draw only moves it. removeShape posts
 * the removal to a Handler instead of removing the wrapper at once. The shape never reports hits
 * or area containment.
 */
package ch.corridor5.opm.view.shapes;

import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

/**
 * A MapShape which holds a View and is positioned over the mapView.
 */
public class MapShapeView extends ShapeBase {

	private ViewGroup mainLayout         = null;
	private FrameLayout frameLayout      = null;
	private View customView          	 = null;
	private MapPosition position = null;
	
	public MapShapeView(String id, View myView, MapPosition position) {
		// The constructor copies the given position, whereas setPosition keeps the caller's object
		// itself.
		this.position = new MapPosition(position);
		this.id = id;
		this.customView = myView;
		// Read at construction, so the main activity must already exist when the shape is created.
		this.mainLayout = OutdoorAtlasApp.getMainActivity().getMainLayout();
	}

	protected FrameLayout createFrameLayout(View myView, Point pinpoint) {
		frameLayout = new FrameLayout( mainLayout.getContext() );
		frameLayout.setId(frameLayout.hashCode());
		// Fill the parent so the margins set below move the view's top-left corner to the pin.
		frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		frameLayout.addView(myView);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frameLayout.getLayoutParams();
		params.leftMargin = pinpoint.x;
		params.topMargin = pinpoint.y;
		params.gravity = Gravity.TOP + Gravity.LEFT;
		frameLayout.setLayoutParams(params);
		mainLayout.addView(frameLayout);
		return frameLayout; 
	}

	@Override
	public void drawShape(SimpleMapPanel panel, Canvas canvas) {
		// Screen point with map rotation applied, since the view lies over the screen rather than
		// the back buffer.
		Point pinpoint = panel.getScreenPointForCoordinatesWithRotation(position);
		if(frameLayout == null) {
			frameLayout = createFrameLayout(customView, pinpoint);
		} else {
			updateViewPosition(panel, pinpoint);
		}
	}

	protected void updateViewPosition(SimpleMapPanel panel, Point pinpoint) {
		// Reuses the existing params so only the margins change and the view moves without being
		// re-added.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frameLayout.getLayoutParams();
		params.leftMargin = pinpoint.x;
		params.topMargin = pinpoint.y;
		params.gravity = Gravity.TOP + Gravity.LEFT;
		frameLayout.setLayoutParams(params);
		frameLayout.forceLayout();
		frameLayout.refreshDrawableState();
	}

	@Override
	public boolean isOverShape(SimpleMapPanel panel, MapPosition point) {
		return false;
	}

	@Override
	public boolean isInside(SimpleMapPanel panel, MapArea area) {
		return false;
	}

	/**
	 * Change the position of the view. Applies to the next invocation of drawShape.
	 */
	public void setPosition(MapPosition pos) {
		this.position = pos;
	}
	
	public MapPosition getPosition() {
		return this.position;
	}
	
	@Override
	public void removeShape(SimpleMapPanel panel) {
		// The Handler posts to the calling thread's looper, so the removal runs after the current
		// work there finishes.
		new Handler().post(new Runnable(){
			@Override
			public void run() {		
				mainLayout.removeView(frameLayout);		
			}
		});
	}

	/**
	 * An accessor method for the inner view.
	 */
	public View getView() {
		return customView;
	}
}

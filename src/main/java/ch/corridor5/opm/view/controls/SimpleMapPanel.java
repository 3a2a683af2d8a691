package ch.corridor5.opm.view.controls;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.ZoomControls;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.mapoverlay.MapOverlay;
import ch.corridor5.opm.menu.drawer.MyDrawerHandler;
import ch.corridor5.opm.model.MapConfigurator;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.shapelayers.ShapeLayer;
import ch.corridor5.opm.shapelayers.ShapeLayerManager;
import ch.corridor5.opm.utilities.CachedObject;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.utilities.TileLoader;
import ch.corridor5.opm.utilities.gestures.PinchZoomDetector;
import ch.corridor5.opm.utilities.gestures.PinchZoomListener;
import ch.corridor5.opm.view.shapes.RulerShape;
import ch.corridor5.opm.view.shapes.ShapeBase;
import ch.corridor5.opm.view.shapes.ShapeController;
import ch.corridor5.opm.view.subpanels.SubPanel;

import com.actionbarsherlock.view.ActionMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The main user interface is represented by this class.
 */
public class SimpleMapPanel extends View implements View.OnTouchListener, GestureDetector.OnGestureListener, PinchZoomListener, GestureDetector.OnDoubleTapListener, MapViewable {

	/** Minimum zoom factor */
	public static final double MIN_SCALE = 0.6;
	/** Maximum zoom factor */
	public static final float MAX_SCALE = 5f;
	/** The background color of the temporary map while loading is in progress. */
	public static final int TMP_MAP_FILLCOLOR = Color.WHITE;
	/** Step used to quantize the back buffer scale. */
	public static final int BACKBUFFER_SCALESTEP = 50;
	/** Constant for the waypoint details menu */
	public static final int CONTEXT_WPDETAILS = 1;
	/** Constant for the describable details menu */
	public static final int CONTEXT_DECSRIBABLEDETAILS = 2;
	/** Constant for the waypoint/describable goto menu */
	public static final int CONTEXT_WPGOTO = 3;
	/** Constant for the waypoint/describable "as waypoint" menu */
	public static final int CONTEXT_DESCRIBABLEASWP = 4;
	
	/** Constant for the waypoint delete menu */
	public static final int CONTEXT_WPDELETE = 5; 
	/** Constant for the gps position details menu */
	public static final int CONTEXT_GPSPOSITIONDETAILS = 7;
	/** Constant for the gps track details menu */
	public static final int CONTEXT_TRKDETAILS = 8;
	/** Constant for the gps track delete menu */
	public static final int CONTEXT_TRKDELETE = 9;
	
	/** Constant for the gps track follow menu */
	public static final int CONTEXT_TRKFOLLOW = 10;
	/** Constant for the gps track hide menu */
	public static final int CONTEXT_TRKHIDE = 11;

	/** Constant for the SchweizMobil route details menu */
	public static final int CONTEXT_SCHWEIZMOBIL = 13;


	/** Factor applied to the fling velocity. */
	public static final float VELOCITY_FACTOR = 0.2f;
	
	
	/** The associated control */
	private MapPanelController mapController = null;
	
	/** The associated map configuration */
	private MapConfigurator mapConfig = null;
	
	/** The zoom level indicator */
	private ZoomControls zoomControls = null;
	
	/** Shape handling */
	private ShapeController shapeController = null;

	/** Rotation of the map in degree from 0-360. */
	private float rotation = 0;
	
	/** The top left position of the map panel */
	private MapPosition topLeftPosition = null;
	
	/** The bottom right position of the map panel */
	private MapPosition bottomRightPosition = null;
	
	/** The center position of the map panel */
	private MapPosition centerPosition = null;

	/** The rotation position of the map */
	private MapPosition rotationCenterPosition = null;

	/** Timestamp of the last draw */
	private long lastDraw = 0;
	
	/** List of Map layers */
	private List<MapOverlay> mapOverlays = new CopyOnWriteArrayList<MapOverlay>();
	
	/** The loader for tiles */
	private TileLoader tileLoader = null;
	
	/** Locks the Map when it is currently loading new Tile positions */
	private boolean lockMap = true;
	
	/** The compass bitmap */
	private Bitmap compassBitmap = null;
	
	/** The backbuffer bitmap */
	private Bitmap backBuffer = null;

	/** The graphics object for the back buffer */
	private Canvas backBufferCanvas = null;

	/** The paint object for everything printed on the screen. */
	private Paint screenPaint = null;

	/** The paint object for the background of the screen area. */
	private Paint backgroundPaint = null;

	/** The paint object for drawing the current gps location. Since only one can exist, it is calculated and drawn here seperately. */
	private Paint locationPaint = new Paint();
	
	/** The paint object for drawing the compass image. */
	private Paint compassPaint = null;
	
	/** Storing the dash effect in an object. */
	private PathEffect dashedPath =  new DashPathEffect(new float[] {20,20}, 0);

	/** The current scale value of the panel */
	private float scale = 1;
	
	/** Rectangle used during blitting. */
	private Rect screenDestRect = null;

	/** What is the user currently doing on the screen. */
	private UserAction userAction = UserAction.NONE;
	
	/** Object that handles OnTouch events */
	private GestureDetector gestureDetector = null;
	
	/** Object that handles OnPinchZoom events */
	private PinchZoomDetector pinchZoomDetector = null;
	
	private ActionMode actionMode = null;
		
	//Used to calculate the current scaling for the back buffer.
	private int screenBufferPixelSize = 0;
	private int screenBufferMeterSize = 0;
	private boolean isInScaling = false;
	private float inScaleValue = scale;
	
	private boolean isFlingEnabled = true;

	 /**
	 * Constructor to initialize the class.
	 * 
	 * @param controller The associated controller object.
	 * @param config The associated configuration object.
	 * @param center The center of the location map.
	 * @param mapScale The zoom factor the map is displayed in.
	 */
	public SimpleMapPanel(MapPanelController controller, MapConfigurator config, MapPosition center, float mapScale) {
		super(OutdoorAtlasApp.getContext());
		
		// An id is needed because the zoom controls' layout rules below refer to this view by
		// getId().
		this.setId(10001);
		
		mapConfig = config;
		mapController = controller;
		centerPosition = new MapPosition(center);
		bottomRightPosition = new MapPosition(center);
		topLeftPosition = new MapPosition(center);
		scale = mapScale;
		this.setOnTouchListener(this);
		this.setClickable(false);
		
		gestureDetector = new GestureDetector(getContext(), this);
		gestureDetector.setOnDoubleTapListener(this);
		setHapticFeedbackEnabled(true);
		
		pinchZoomDetector = new PinchZoomDetector(getContext(), this);
				
		shapeController = new ShapeController(this);
		
		this.setWillNotCacheDrawing(true);
		
		// Create the default zoom level controls
		zoomControls = new ZoomControls(OutdoorAtlasApp.getContext());
		
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, 
                RelativeLayout.LayoutParams.WRAP_CONTENT); 
    	lp.addRule(RelativeLayout.ALIGN_BOTTOM, getId());
    	lp.addRule(RelativeLayout.ALIGN_RIGHT, getId());
    	zoomControls.setLayoutParams(lp);

		zoomControls.setOnZoomInClickListener(new OnClickListener() {
			public void onClick(View v) {
				zoomIn();
			}
		});

    	zoomControls.setOnZoomOutClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			zoomOut();
    		}
    	});
        ViewGroup viewGroup = OutdoorAtlasApp.getMainActivity().getMainLayout();
        // The zoom controls go into the main layout, because this View cannot hold children.
        viewGroup.addView(zoomControls);

		// The ruler is a screen shape, drawn in screen coordinates after the map.
		shapeController.addScreenShape(new RulerShape());
	}
	
	/**
	 * Closes the map panel cleanly.
	 */
	public void close() {
		Log.i(this, "Closing SimpleMapPanel");
		
		// Locking first makes onDraw and updateCenterPosition stop before the tile loader and
		// buffer are released.
		lockMap = true;
    	mapController.stopMapMove();
		
		if (tileLoader != null) {
			tileLoader.close();
		}
		
		tileLoader = null;
		backBufferCanvas = null;

		if (backBuffer != null) {
			backBuffer.recycle();
			backBuffer = null;
		}

		// After close, mapConfig is null, so initialize must be given a configuration again before
		// the panel is used.
		mapConfig.destroy();
		mapConfig = null;
	}

	public void destroy() {
		this.setEnabled(false);
		this.setOnCreateContextMenuListener(null);
		this.setOnTouchListener(null);
		gestureDetector.setOnDoubleTapListener(null);
		zoomControls.setOnZoomInClickListener(null);
    	zoomControls.setOnZoomOutClickListener(null);

    	// Afterwards the controller, detectors and zoom controls are null, so the panel must not
    	// be used again.
    	for (MapOverlay mapOverlay : mapOverlays) {
    		mapOverlay.close();
    	}
    	mapOverlays.clear();
    	shapeController.destroy();
    	pinchZoomDetector.destroy();
    	
    	shapeController = null;
		mapController = null;
		zoomControls = null;
		gestureDetector = null;
		pinchZoomDetector = null;
	}
	
	/**
	 * Initializing the map panel with the given properties and parent activity after startup or memory problems.
	 *
	 * @param config The associated configuration object.
	 * @param center The center of the location map.
	 */
	public void initialize(MapConfigurator config, MapPosition center, float newScale) {
		Log.i(this, "Initializing SimpleMapPanel");
		
		//Setting the styles for the GPS position line drawing.
		locationPaint.setAntiAlias(true);
		// Keeps the RGB of the indicator color and puts the opacity (0-255) into the alpha byte;
		// << binds before & and |. Example: color 0xFF0000FF with opacity 128 gives 0x800000FF.
		locationPaint.setColor(Settings.colorGPSPositionIndicator & 0x00FFFFFF | Settings.gpsMarkerOpacity << 24);
		locationPaint.setStrokeWidth(4 * Settings.screenDpiCorrection);
		locationPaint.setStyle(Paint.Style.STROKE);

		
		// The map stays locked while fields are rebuilt, so drawing and moves wait. It is unlocked
		// only at the end.
		lockMap = true;
		
        // INVISIBLE keeps the layout space while the action bar shows; GONE is used when zoom
        // buttons are turned off.
        if (!Settings.isShowZoomButtons) {
        	zoomControls.setVisibility(GONE);
        } else {
        	if (OutdoorAtlasApp.getMainActivity().getSupportActionBar().isShowing()) {
        		zoomControls.setVisibility(INVISIBLE);
        	} else {
        		zoomControls.setVisibility(VISIBLE);
        	}
        }
        
        // Reset current scale, so that proper scaling can begin again when a map is reloaded.
        scale = newScale;
		
		// mapConfig and tileLoader must both be set before rescale, which reads them.
		mapConfig = config;
		
		screenPaint = new Paint();
		screenPaint.setAntiAlias(true);
		screenPaint.setDither(true);
		screenPaint.setFilterBitmap(true);
		
		compassPaint = new Paint();
		compassPaint.setColor(Settings.colorGPSPositionIndicator & 0x00FFFFFF | Settings.compassOpacity << 24);
		
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(TMP_MAP_FILLCOLOR);
		
		centerPosition = new MapPosition(center);
		bottomRightPosition = new MapPosition(center);
		topLeftPosition = new MapPosition(center);

		// The loader is created once and kept across reinitializations.
		if (tileLoader == null) {
			tileLoader = new TileLoader(Settings.numberOfTileLoaderThreads, this);
		}
		
		// Initialize the scale
		rescale(scale);

		// Update the Tileloader (and trigger a load of tiles).
		tileLoader.setCenter(center);

		zoomControls.bringToFront();
		
		// Overlays and shapes are told about the map only after the scale and center are in place.
		for (MapOverlay mapOverlay : mapOverlays) {
			mapOverlay.onMapChanged(this);
		}
		shapeController.triggerOnMapChanged(config);

		lockMap = false;
	}
	
	/**
	 * Scales the user visible Map panel.
	 * 
	 * Note that this is not the map scale presented internally, but the scale
	 * of the virtual window (user view into the map).
	 * 
	 * @param tmpScale The requested scale.
	 * @return The scale actually applied.
	 */
	private float rescale(float tmpScale) {
		Log.i(this, "Rescaling SimpleMapPanel");
		
		// Start with the visible area for the requested scale.
		screenBufferPixelSize = (int) (Math.sqrt(getWidth() * getWidth() + getHeight() * getHeight()) / tmpScale);
		screenBufferMeterSize = (int) (screenBufferPixelSize * mapConfig.getCurrentMap().getMeterPerPixelX());
		
		// The tile loader adjusts the requested scale.
		scale = tileLoader.rescale(tmpScale);
		// Any pinch in progress restarts from the committed scale.
		inScaleValue = scale;
		Log.d(this, "Scale changed to " + scale);

		// Define the new visible area based on the adjusted scale and DPI.
		double scaleStep = Math.floor(scale * Settings.mapDpiCorrection * BACKBUFFER_SCALESTEP) / BACKBUFFER_SCALESTEP;
		// The buffer is a square whose side is the screen diagonal divided by the scale step.
		// After the canvas scaling in onDraw it covers the view at any rotation. Example: 1080 by
		// 1920 has a diagonal of about 2203, which divided by 2.1 gives 1049 pixels.
		screenBufferPixelSize = (int) (Math.sqrt(getWidth() * getWidth() + getHeight() * getHeight()) / scaleStep);
		screenBufferMeterSize = (int) (screenBufferPixelSize * mapConfig.getCurrentMap().getMeterPerPixelX());
		// The side is kept at 10 pixels or more so a bitmap can still be created at very high
		// scales. The meter size is computed before this limit is applied.
		screenBufferPixelSize = Math.max(10, screenBufferPixelSize);
		
		// Centers the square buffer on the view. Example: 1049 pixels on 1080 by 1920 gives left
		// 15 and top 435.
		screenDestRect = new Rect((getWidth() - screenBufferPixelSize)/2 ,(getHeight() - screenBufferPixelSize)/2 ,(getWidth() - screenBufferPixelSize)/2 + screenBufferPixelSize ,(getHeight() - screenBufferPixelSize)/2 + screenBufferPixelSize);
		 
		// The bitmap is reallocated only when its side length changed. The old one is recycled
		// first so both are never held at the same time.
		if (backBuffer == null || screenBufferPixelSize != backBuffer.getWidth()) {
			backBufferCanvas = null;
			if (backBuffer != null) {
				backBuffer.recycle();
				backBuffer = null;
				
				// Request a garbage collection before allocating the new back buffer.
				System.gc();
			}
			
			try {
				backBuffer = Bitmap.createBitmap(screenBufferPixelSize, screenBufferPixelSize, Bitmap.Config.ARGB_8888);
			} catch (java.lang.OutOfMemoryError e) {
				Log.i(this, "OutOfMemoryError occurred");
				backBuffer = null;
				System.gc();
			}
			
			if (backBuffer != null) {
				backBufferCanvas = new Canvas(backBuffer);
				// A new buffer starts in the loading color until tiles are drawn into it.
				backBufferCanvas.drawColor(TMP_MAP_FILLCOLOR);
			}
		}

		// The corners depend on screenBufferMeterSize, so they must be recomputed after every size
		// change; the center itself does not move.
		calculateCorners(getCenter());
		
		invalidate();
		
		// Save map state in the settings.
		Settings.lastScale = getScale();
		Settings.lastMap = getMapConfig().getCurrentMap().getMapName();
		
		return scale;
	}
	
	/**
	 * This method is called whenever the layout of the control is changed, e.g.
	 * screen rotated.
	 */
	@Override
	public void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
	    super.onSizeChanged(xNew, yNew, xOld, yOld);

       	ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) zoomControls.getLayoutParams();
       	layoutParams.setMargins(xNew - zoomControls.getWidth() - 10, yNew - zoomControls.getHeight() - 10, 0, 0);	    	
	    	
	    Log.i(this, "onSizeChanged to (" + getWidth() + "/" + getHeight() + ")");
	    
		// A size change rebuilds the buffer for the new diagonal through initialize, keeping the
		// center and scale.
		initialize(mapConfig, centerPosition, scale);
	}
	
	/**
	 * Loads a map bitmap to fit into the actual screen size at the requested position.
	 * 
	 * @param topLeft The upper left position of the map which should be loaded into the bitmap.
	 * @param bottomRight The bottom right position of the map which should be loaded into the bitmap.
	 */
	private void loadMapFull(MapPosition topLeft, MapPosition bottomRight) {
		// The whole buffer is cleared on each call, so tiles that are not loaded yet show the
		// background color instead of stale content.
		backBufferCanvas.drawColor(backgroundPaint.getColor());

		double tileXStart = mapConfig.getCurrentMap().getClosestMapX(topLeft.getX());
		// Map Y grows northward, so the top edge has the larger Y and the row loop counts down.
		double tileYStart = mapConfig.getCurrentMap().getClosestMapY(topLeft.getY() + mapConfig.getCurrentMap().getMapSizeYInMeters());
		// The one-meter margins on the end values keep a tile that starts exactly at the edge
		// inside the inclusive loops, despite rounding in the stepped doubles.
		double tileXEnd = mapConfig.getCurrentMap().getClosestMapX(bottomRight.getX()) + 1;
		double tileYEnd = mapConfig.getCurrentMap().getClosestMapY(bottomRight.getY() + mapConfig.getCurrentMap().getMapSizeYInMeters()) - 1;

		for (double x = tileXStart; x <= tileXEnd; x+= mapConfig.getCurrentMap().getMapSizeXInMeters()) {
			for (double y = tileYStart; y >= tileYEnd; y -= mapConfig.getCurrentMap().getMapSizeYInMeters()) {
				loadMap(new MapPosition(x, y), topLeft);
			}
		}
	}
	
	/** 
	 * Loads a single tile and draws it into the back buffer.
	 * 
	 * @param tileCoordinates The position of the tile.
	 * @param topLeft The top left position of the back buffer.
	 */
	private void loadMap(MapPosition tileCoordinates, MapPosition topLeft) {
		double currentX = tileCoordinates.getX();
		double currentY = tileCoordinates.getY();

		CachedObject cachedObject = tileLoader.loadTile(new MapPosition(currentX, currentY));
		
		if (cachedObject != null) {
			Bitmap bmp = cachedObject.getObject();
			
			if (bmp != null) {
				// Pixel offset of the tile inside the back buffer. Y is reversed because map Y
				// grows northward while bitmap Y grows downward.
				double dx = (currentX - topLeft.getX()) * mapConfig.getCurrentMap().getPixelPerMeterX();
				double dy = (topLeft.getY() - currentY) * mapConfig.getCurrentMap().getPixelPerMeterY();

				Rect destRect = new Rect(0, 0, screenBufferPixelSize, screenBufferPixelSize);

				// srcRect is where the whole tile would lie in back buffer coordinates. Tiles are
				// copied at 1:1 here; zooming happens only on the screen canvas.
				Rect srcRect = new Rect((int) dx, (int) dy, (int) (mapConfig.getCurrentMap().getMapSizeXInPixels() + dx), (int) (mapConfig.getCurrentMap().getMapSizeYInPixels() + dy));

				Rect copyRect = new Rect();
				// copyRect is the part of the tile that falls inside the buffer. If the tile lies
				// fully outside, it stays empty and nothing is drawn.
				copyRect.setIntersect(srcRect, destRect);

				// This is the matching part inside the tile bitmap; a negative offset skips that
				// many tile pixels. Example: dx -30 and dy 20 with a 256 pixel tile give srcRect
				// (-30,20,226,276), copyRect (0,20,226,276) and sourceRect (30,0,256,256).
				Rect sourceRect = new Rect(Math.max(0, -(int) dx), Math.max(0, -(int) dy), Math.max(0, -(int) dx) + copyRect.width(), Math.max(0, -(int) dy) + copyRect.height());


					// Synchronizing on bmp, so that it is not recycled while it is being drawn.
					synchronized (bmp) {
						// The cache may have recycled the bitmap, and drawing a recycled bitmap
						// throws. Such a tile is skipped and the background stays visible in its
						// place.
						if (!bmp.isRecycled())
							backBufferCanvas.drawBitmap(bmp, sourceRect, copyRect, cachedObject.getPaint(this));
					}

			}
		}
	}

	/**
	 * The user has requested zooming into the map.
	 */
	public void zoomIn() {
		// Two zoom-ins multiply the scale by about 1.988, and one zoom-out multiplies it by 0.5.
		// The tile loader may adjust either value.
		scale = rescale((float) (scale * 1.41));
		
		for (MapOverlay mapOverlay : mapOverlays) {
			mapOverlay.onScaleChanged(this);
		}
	}

	/**
	 * The user has requested zooming out of the map.
	 */
	public void zoomOut() {
		scale = rescale((float) (scale * 0.5));
		
		for (MapOverlay mapOverlay : mapOverlays) {
			mapOverlay.onScaleChanged(this);
		}
	}

	/**
	 * Sets the corner positions of the back buffer around the given center.
	 * 
	 * @param center The center location where to start.
	 * @return A copy of the center position.
	 */
	private MapPosition calculateCorners(MapPosition center) {
		// screenBufferMeterSize is an int, so halving drops an odd meter: 1001 gives 500 on each
		// side. The top has the larger Y.
		topLeftPosition.setPosition(center.getX() - screenBufferMeterSize / 2, center.getY() + screenBufferMeterSize / 2);
		bottomRightPosition.setPosition(center.getX() + screenBufferMeterSize / 2, center.getY() - screenBufferMeterSize / 2);
		centerPosition.setPosition(center);
		
		// Returns a copy so the caller cannot move the panel center through it. centerPosition
		// itself is updated in place, so references obtained from getCenter see the change.
		return new MapPosition(center);
	}
	
	public MapPanelController getMapController() {
		return mapController;
	}
	
	/**
	 * This is called when the user is doing something with the touch screen.
	 * This flag can be reset from the outside.
	 * 
	 * @return true if the user is currently touching the screen.
	 */
	public boolean isUserInteractionOnGoing() {
		return userAction != UserAction.NONE;
	}

	/**
	 * Sets the required user interaction state so that depending functionality can be executed.
	 * 
	 * @param action The current user action.
	 */
	public void setUserInteractionOnGoing(UserAction action) {
		if (action == UserAction.FLINGENDED && userAction == UserAction.SCROLL) {
			// A fling ending during a scroll keeps the scroll state.
		} else if (action == UserAction.UP || action == UserAction.FLINGENDED) {
			// Ending a touch or fling clears the state and turns long press back on, which
			// onScroll and onScaleBegin switch off.
			userAction = UserAction.NONE;
	        gestureDetector.setIsLongpressEnabled(true);
		} else {
			userAction = action;
		}
	}

	/**
	 * Sets a new scale factor which zooms the map. This is the opposite of the
	 * actual scaling which has to be done on the map. During resize no drawing
	 * of the map can be done.
	 * 
	 * @param value The new factor for the map scaling.
	 */
	public void setScale(float value) {
		// Exact float comparison; an equal value skips the costly rescale.
		if (value != scale) {
			rescale(value);
		}
	}
	
	/**
	 * Gets the the amount of meters the backbuffer map holds in the visible area for bitmap drawing. Calculation depends on current map scale and devicedpi.
	 * 
	 * @return Returns the screenbuffer size in meters.
	 */
	public double getScreenBufferMeterSize() {
		return screenBufferMeterSize;
	}
	
	/**
	 * Gets the the amount of pixels the backbuffer map holds in the visible area for bitmap drawing. Calculation depends on current map scale and devicedpi.
	 * 
	 * @return Returns the screenbuffer size in pixel.
	 */
	public int getScreenBufferPixelSize() {
		return screenBufferPixelSize;
	}
	
	/**
	 * Gets the actual scale factor of this control.
	 * 
	 * @return The actual scale factor of this control.
	 */
	public float getScale() {
		return scale;
	}
	
	/**
	 * Gets the intermediate scale factor while scaling is still ongoing.
	 * 
	 * @return The intermediate scale factor while scaling is still ongoing.
	 */
	public float getInScale() {
		return inScaleValue;
	}

	@Override
	public boolean isInScaling() {
		return isInScaling;
	}
	
	/**
	 * Returns a reference to the configuration object which holds the map information.
	 * 
	 * @return The reference to the configuration object which holds the map information.
	 */
	@Override
	public MapConfigurator getMapConfig() {
		return mapConfig;
	}

	/**
	 * Tells the user that more zooming is possible by making the controls visible.
	 */
	public void showZoomControls() {
		if (Settings.isShowZoomButtons && !zoomControls.isShown()) {
			zoomControls.show();
		}
	}

	/**
	 * Hides the buttons which show the zoom possibilities.
	 */
	public void hideZoomControls() {
		// Hides the controls only when the action bar is split.
		if (Settings.isShowZoomButtons && MyDrawerHandler.isActionBarSplitted() && zoomControls.isShown()) {
			zoomControls.hide();
		}
	}
	
	public void toggleActionBarVisiblity() {
		if (OutdoorAtlasApp.getMainActivity().getSupportActionBar().isShowing()) {
			setActionBarVisiblity(false);
		} else {
			setActionBarVisiblity(true);
		}
	}

	public void setActionBarVisiblity(boolean isShow) {
		// Does nothing if the bar is already in the requested state. Hiding the bar shows the zoom
		// buttons, and showing it hides them.
		if (OutdoorAtlasApp.getMainActivity().getSupportActionBar().isShowing() && !isShow) {
			OutdoorAtlasApp.getMainActivity().getSupportActionBar().hide();
			showZoomControls();
		} else if  (!OutdoorAtlasApp.getMainActivity().getSupportActionBar().isShowing() && isShow) {
			// Close an open sub-panel before showing the action bar.
			SubPanel subPanel = OutdoorAtlasApp.getMainActivity().getSubPanel();
			if (subPanel != null) {
				subPanel.close();
			}
			hideZoomControls();
			OutdoorAtlasApp.getMainActivity().getSupportActionBar().show();
		}
	}
	
	public ActionMode getActionMode() {
		return actionMode;
	}
	
	public void startActionMode() {
		actionMode = OutdoorAtlasApp.getMainActivity().startActionMode(new ShapesActionMode(this));
	}

	/**
	 * Gets a reference to the TileLoader.
	 * 
	 * @return The reference to the TileLoader
	 */
	public TileLoader getTileLoader() {
		return tileLoader;
	}
	
	/**
	 * Gets a reference to the ShapeController of the MapPanel.
	 * 
	 * @return Returns a reference to the ShapeController of the MapPanel.
	 */
	public ShapeController getShapeController() {
		return shapeController;
	}
	
	/**
	 * Gets the center position of the visible area.
	 * 
	 * @return The center position of the visible area.
	 */
	public MapPosition getCenter() {
		return centerPosition;
	}

	/**
	 * Gets the rotation center position of the visible area.
	 * 
	 * @return The center position, at which the rotation is done.
	 */
	public MapPosition getRotationCenterPosition() {
		return rotationCenterPosition;
	}

	/**
	 * Sets the rotation center position.
	 * 
	 * @param position MapPosition to use as rotation center.
	 */
	public void setRotationCenterPosition(MapPosition position) {
		rotationCenterPosition = new MapPosition(position);
	}

	/**
	 * Gets the top-left position of the visible area.
	 * 
	 * @return The top-left position of the visible area.
	 */
	public MapPosition getTopLeft() {
		return topLeftPosition;
	}
	
	/**
	 * Gets the bottom-right position of the visible area.
	 * 
	 * @return The bottom-right position of the visible area.
	 */
	public MapPosition getBottomRight() {
		return bottomRightPosition;
	}

	/**
	 * Sets the rotation of the map panel (minus given value for rotation calculation only!).
	 * 
	 * @param degree The rotation in degrees.
	 */
	public void setMapRotation(float degree) {
		// The rotation is stored negated, and getMapRotation returns that negated value.
		rotation = -degree;
	}

	/**
	 * Returns the current rotation value of the map.
	 * 
	 * @return The current rotation in degrees.
	 */
	public float getMapRotation() {
		return rotation;
	}
	
	public void setEnableFling(boolean isFlingEnabled) {
		this.isFlingEnabled = isFlingEnabled;
	}
	
	public boolean isFlingEnabled() {
		return isFlingEnabled;
	}

	/**
	 * Gets the time of the last completed draw. It can be used to determine if the map has been drawn or not.
	 * 
	 * @return The time of the last draw in milliseconds, or 0 if the map has not been drawn yet.
	 */
	public long getLastDraw() {
		return lastDraw;
	}
	
	/**
	 * Checks if the requested map overlay is already added.
	 * 
	 * @param mapOverlayName The requested map overlay.
	 * @return True if the requested map overlay is already added.
	 */
	public boolean hasMapOverlay(String mapOverlayName) {
		boolean result = false;
		
		for (MapOverlay mapOverlay : mapOverlays) {
			if (mapOverlay.getName().equals(mapOverlayName)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Removes the requested map overlay.
	 * 
	 * @param mapOverlayName The requested map overlay.
	 */
	public void removeMapOverlay(String mapOverlayName) {
		MapOverlay removalLayer = null;
		
		for (MapOverlay mapOverlay : mapOverlays) {
			if (mapOverlay.getName().equals(mapOverlayName)) {
				removalLayer = mapOverlay;
				break;
			}
		}
		
		if (removalLayer != null) {
			// Only the first overlay with that name is removed and closed.
			mapOverlays.remove(removalLayer);
			removalLayer.close();
			
			invalidate();
		}
	}
	
	/**
	 * This adds a map overlay to the LocationMap.
	 * 
	 * @param mapOverlay The map overlay to add.
	 */
	public void addMapOverlay(MapOverlay mapOverlay) {
		MapOverlay removalLayer = null;
		
		for (MapOverlay lMapOverlay : mapOverlays) {
			if (lMapOverlay.getName().equals(mapOverlay.getName())) {
				removalLayer = lMapOverlay;
				break;
			}
		}
		
		// An overlay whose name is already present is not added; the existing one stays.
		if (removalLayer == null && mapOverlay != null) {
			mapOverlays.add(mapOverlay);
		}
	}
	
	/**
	 * Returns a list of all map overlays.
	 * 
	 * @return Returns a list of all map overlays.
	 */
	public List<MapOverlay> getMapOverlays() {
		return mapOverlays;
	}
	
	/**
	 * Make sure that the Map coordinates are updated while moving the Map.
	 * 
	 * @param newCenter Center position to change to.
	 * @return The new center position.
	 */
	public MapPosition updateCenterPosition(MapPosition newCenter) {
		// The call is ignored while the map is locked (during initialize and after close), when
		// there is no tile loader, or when the new center lies outside the current map. In those
		// cases the old center is returned.
		if (!lockMap && newCenter != null && tileLoader != null && mapConfig.getCurrentMap().isInside(newCenter)) {
			MapPosition position = calculateCorners(newCenter);
			
			tileLoader.setCenter(position);

			invalidate();
			
			// X is stored as WGS84 longitude and Y as latitude.
			Settings.lastCoordinateX = position.getWGS84Longitude();
			Settings.lastCoordinateY = position.getWGS84Latitude();
		}
		
		return new MapPosition(getCenter());
	}

	/**
	 * Converts a coordinate to a Screen point in the backbuffer (for shape drawings).
	 * 
	 * @param position The map position.
	 * @return The point in the back buffer.
	 */
	public Point getBackBufferPointForCoordinates(MapPosition position) {
		// Pixel offset from the buffer's top-left corner: (x - left) × ppmX and (top - y) × ppmY,
		// rounded.
		double dx = topLeftPosition.getX() - position.getX();
		double dy = position.getY() - topLeftPosition.getY();
		
		dx *= mapConfig.getCurrentMap().getPixelPerMeterX();
		dy *= mapConfig.getCurrentMap().getPixelPerMeterY();

		return new Point((int)Math.round(-dx), (int)Math.round(-dy));
	}
	

	/**
	 * Converts a coordinate to a Screen point, rotated around the center position.
	 * @param position The map position.
	 * @return The point on the screen.
	 */
	private Point getInternalScreenPointForCoordinatesWithRotation(MapPosition position) {
		double dx;
		double dy;

		// Calculate inner map rotation (angle in degrees)
		double rotationRad = rotation;
		double cosPhi = Math.cos(Math.toRadians(rotationRad));
		double sinPhi = Math.sin(Math.toRadians(rotationRad));
		
		dx = position.getX();
		dy = position.getY();

		// Rotates the position around the panel center by the map rotation; the next lines then
		// flip Y for screen use.
		dx = (dx - centerPosition.getX()) * cosPhi + (dy - centerPosition.getY()) * sinPhi + centerPosition.getX();
		dy = (dy - centerPosition.getY()) * cosPhi - (position.getX() - centerPosition.getX()) * sinPhi + centerPosition.getY();
		
		// Apply scaling
		dx -= centerPosition.getX();
		dy = centerPosition.getY() - dy;
		
        // Screen pixel = half the view size + meters × pixels per meter × pinch scale × DPI
        // correction. Example: 100 m east at 0.5 pixels per meter, with inScaleValue 2 and
        // correction 1.5, lands 150 pixels right of center.
        dx = getWidth() / 2d + mapConfig.getCurrentMap().getPixelPerMeterX() * dx * inScaleValue * Settings.mapDpiCorrection;
        dy = getHeight() / 2d + mapConfig.getCurrentMap().getPixelPerMeterY() * dy * inScaleValue * Settings.mapDpiCorrection;

		return new Point((int) dx, (int) dy);
	}
	
	/**
	 * Converts a coordinate to a Screen point
	 * @param position The map position.
	 * @return The point on the screen.
	 */
	public Point getScreenPointForCoordinates(MapPosition position) {
		double dx;
		double dy;

		dx = position.getX();
		dy = position.getY();
		
		// Apply scaling
		dx -= centerPosition.getX();
		dy = centerPosition.getY() - dy;
		
        dx = getWidth() / 2d + mapConfig.getCurrentMap().getPixelPerMeterX() * dx * inScaleValue * Settings.mapDpiCorrection;
        dy = getHeight() / 2d + mapConfig.getCurrentMap().getPixelPerMeterY() * dy * inScaleValue * Settings.mapDpiCorrection;

		return new Point((int) dx, (int) dy);
	}
	
	/**
	 * Converts a coordinate to a Screen point, rotated around the rotation center position.
	 * @param position The map position.
	 * @return The point on the screen.
	 */
	public Point getScreenPointForCoordinatesWithRotation(MapPosition position) {
		double dx;
		double dy;

		// Calculate inner map rotation (angle in degrees)
		double rotationRad = -rotation;
		double cosPhi = Math.cos(Math.toRadians(rotationRad));
		double sinPhi = Math.sin(Math.toRadians(rotationRad));
		
        if (rotationCenterPosition != null) {
			dx = (position.getX() - rotationCenterPosition.getX()) * cosPhi + (position.getY() - rotationCenterPosition.getY()) * sinPhi + rotationCenterPosition.getX();
			dy = (position.getY() - rotationCenterPosition.getY()) * cosPhi - (position.getX() - rotationCenterPosition.getX()) * sinPhi + rotationCenterPosition.getY();
        } else {
        	dx = position.getX();
        	dy = position.getY();
        }
		
		// Apply scaling
		dx -= centerPosition.getX();
		dy = centerPosition.getY() - dy;
		
        dx = getWidth() / 2d + mapConfig.getCurrentMap().getPixelPerMeterX() * dx * inScaleValue * Settings.mapDpiCorrection;
        dy = getHeight() / 2d + mapConfig.getCurrentMap().getPixelPerMeterY() * dy * inScaleValue * Settings.mapDpiCorrection;

		return new Point((int) dx, (int) dy);
	}
	
	/**
	 * Convert screen point to local coordinates.
	 * 
	 * @param point The screen point.
	 * @return The map position.
	 */
	public MapPosition getCoordinatesForScreenPointWithRotation(Point point) {
		double dx;
		double dy;

		// Calculate inner map rotation (angle in degrees)
		double rotationRad = rotation;
		double cosPhi = Math.cos(Math.toRadians(rotationRad));
		double sinPhi = Math.sin(Math.toRadians(rotationRad));
		
		// Get point relative to center.
		dx = point.x - getWidth() / 2;
		dy = point.y - getHeight() / 2;

		// Adjust for rotation.
		double drx = dx * cosPhi + dy * sinPhi;
		double dry = dy * cosPhi - dx * sinPhi;
		
		// Uses the committed scale, not inScaleValue, so during a pinch the result follows the
		// last rescale rather than the live zoom.
		drx = mapConfig.getCurrentMap().getMeterPerPixelX() * drx / scale / Settings.mapDpiCorrection;
		dry = mapConfig.getCurrentMap().getMeterPerPixelY() * dry / scale / Settings.mapDpiCorrection;

		MapPosition position = new MapPosition(getCenter());
		// Y is negated because screen Y grows downward while map Y grows northward.
		position.add(drx, -dry);

		return position;
	}

	/**
	 * Convert a screen point into an absolute position on the map.
	 * 
	 * @param point The point on the real screen.
	 * @return The map position.
	 */
	public MapPosition getCoordinatesForScreenPoint(Point point) {
		double dx;
		double dy;

		// Get point relative to center.
		dx = point.x - getWidth() / 2;
		dy = point.y - getHeight() / 2;

		dx = mapConfig.getCurrentMap().getMeterPerPixelX() * dx / scale / Settings.mapDpiCorrection;
		dy = mapConfig.getCurrentMap().getMeterPerPixelY() * dy / scale / Settings.mapDpiCorrection;

		MapPosition position = new MapPosition(getCenter());
		position.add(dx, -dy);

		return position;
	}
	
	/**
	 * Checks if the map panel is showing the requested position.
	 * 
	 * @param mapPosition The position to check.
	 * @return true if the requested map position is shown on the screen.
	 */
	public boolean isVisible(MapPosition mapPosition) {
		boolean result = false;
		
		int dx = ((int) mapPosition.getX()) - ((int) topLeftPosition.getX());
		dx *= mapConfig.getCurrentMap().getPixelPerMeterX();
		
		if (dx >= 0 && dx <= this.getWidth()) {
			int dy = ((int) topLeftPosition.getY()) - ((int) mapPosition.getY());
			dy *= mapConfig.getCurrentMap().getPixelPerMeterY();
			
			if (dy >= 0 && dy <= this.getHeight()) {
				result = true;
			}
		}
		
		return result;
	}
	
	private void drawCompass(Canvas screenCanvas) {
		// Only show compass bitmap if this is desired by user.
		if (Settings.isShowCompassOverlay && Settings.rotateSource != Settings.RotationSource.NONE && mapController.isLockGPSPosition() && rotationCenterPosition != null) {
			Point point = getScreenPointForCoordinates(rotationCenterPosition);
	
			if (compassBitmap == null) {
				compassBitmap = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.kompass, null);				
			}
			
			// The compass is a square 20 pixels smaller than the shorter canvas side, centered on
			// the rotation center.
			int size = Math.min(screenCanvas.getWidth() - 20, screenCanvas.getHeight() - 20);
			Rect dst = new Rect(point.x - size / 2, point.y - size / 2, point.x + size / 2, point.y + size / 2);

			screenCanvas.drawBitmap(compassBitmap, null, dst, compassPaint);
			
		} else if (compassBitmap != null) {
			// Recycle compass bitmap to clear the bitmap for later use.
			compassBitmap.recycle();
			compassBitmap = null;
		}
		
	}

	private void drawLocation(Canvas screenCanvas) {
		if (mapController.getCurrentGPSPosition() != null) {
			Point point = getInternalScreenPointForCoordinatesWithRotation(mapController.getCurrentGPSPosition());

			//draw horizontal and vertical lines
			locationPaint.setStyle(Paint.Style.STROKE);
			// The paint is shared between frames. A plain PathEffect removes the dash that the
			// outer circle set on the previous frame.
			locationPaint.setPathEffect(new PathEffect());
			// If the position is outside the view, its crosshair line is pinned to the nearest
			// edge so the direction stays visible.
			if(point.y < 0)
				screenCanvas.drawLine(0, 0, getWidth(), 0, locationPaint);
			else if(point.y > getHeight())
				screenCanvas.drawLine(0, getHeight(), getWidth(), getHeight(), locationPaint);
			else screenCanvas.drawLine(0, point.y, getWidth(), point.y, locationPaint);
			
			if(point.x < 0)
				screenCanvas.drawLine(0, 0, 0, getHeight(), locationPaint);
			else if(point.x > getWidth())
				screenCanvas.drawLine(getWidth(), 0, getWidth(), getHeight(), locationPaint);
			else screenCanvas.drawLine(point.x, 0, point.x, getHeight(), locationPaint);
						
			float radius = (float)(HelperFunctions.getCommonLevel0ForBaseDistance() * getMapConfig().getCurrentMap().getPixelPerMeterX(mapController.getCurrentGPSPosition()) * inScaleValue * Settings.mapDpiCorrection);
			// Circles of 10 pixels or less are skipped, and quickReject skips circles whose bounds
			// lie fully off the canvas.
			if (radius > 10 && !screenCanvas.quickReject(point.x - radius, point.y - radius, point.x + radius, point.y + radius, Canvas.EdgeType.BW)) {
				screenCanvas.drawCircle(point.x, point.y, radius, locationPaint);
			}
			
			radius = (float)(HelperFunctions.getCommonLevel1ForBaseDistance() * getMapConfig().getCurrentMap().getPixelPerMeterX(mapController.getCurrentGPSPosition()) * inScaleValue * Settings.mapDpiCorrection);
			if (radius > 10 && !screenCanvas.quickReject(point.x - radius, point.y - radius, point.x + radius, point.y + radius, Canvas.EdgeType.BW)) {
				screenCanvas.drawCircle(point.x, point.y, radius, locationPaint);
			}

			radius = (float)(HelperFunctions.getCommonLevel2ForBaseDistance() * getMapConfig().getCurrentMap().getPixelPerMeterX(mapController.getCurrentGPSPosition()) * inScaleValue * Settings.mapDpiCorrection);
			if (radius > 10 && !screenCanvas.quickReject(point.x - radius, point.y - radius, point.x + radius, point.y + radius, Canvas.EdgeType.BW)) {
				locationPaint.setPathEffect(dashedPath);
				screenCanvas.drawCircle(point.x, point.y, radius, locationPaint);
			}

			if(Settings.isShowHDOPOnMap && mapController.getCurrentGPSRawPosition().hasAccuracy()){
				float dilution = mapController.getCurrentGPSRawPosition().getAccuracy();
				// The accuracy is in meters. It is converted with the map-wide pixels per meter,
				// not the value at the GPS position used for the circles above.
				float hdopradius = (float)(dilution * getMapConfig().getCurrentMap().getPixelPerMeterX() * inScaleValue * Settings.mapDpiCorrection);
				if (hdopradius > 6) {
					locationPaint.setStyle(Paint.Style.FILL);
					screenCanvas.drawCircle(point.x, point.y, hdopradius, locationPaint);
				}
			}

			if (mapController.getCurrentGPSRawPosition().hasBearing()) {
				// Canvas angle 0 points right and grows clockwise, because screen Y points down.
				// Bearing 0 is north, so 90 is subtracted to make north point up. Example: bearing
				// 90 (east) gives 0, a line to the right.
				double degree = 0f;
				double bearingDegree = mapController.getCurrentGPSRawPosition().getBearing();
				
				if (mapController.isLockGPSPosition()) {
					if (Settings.rotateSource == Settings.RotationSource.COMPASS) {
						// Map is locked on position and compass. Therefore the bearing needs to be adjusted by the map rotation.
						degree = rotation+bearingDegree-90;
					} else if (Settings.rotateSource == Settings.RotationSource.NONE) {
						// Map is locked on position with no compass. Therefore the bearing is shown as is.
						degree = bearingDegree-90;
					} else if (Settings.rotateSource == Settings.RotationSource.GPS) {
						// Map is locked on position with movement direction. Show as upwards moving.
						degree = -90;
					}
				} else {
					// Map is not locked, so show the bearing on the map without any respect to the map rotation itself.
					degree = bearingDegree-90;
				}

				degree = HelperFunctions.shortenDegree(degree);
				double lineRadiusMultiplicator = 100;
				// radius still holds the level-2 circle size here. Multiplying it by 100 makes the
				// line run past the view edge.
				double lineRadius = radius * lineRadiusMultiplicator;
				
				degree = Math.toRadians(degree);
				double x = point.x + Math.cos(degree)*lineRadius;
				double y = point.y + Math.sin(degree)*lineRadius;
				
				// Style and path effect are reset because the accuracy fill and the dashed circle
				// may have changed them.
				locationPaint.setStyle(Paint.Style.STROKE);
				locationPaint.setPathEffect(new PathEffect());
				screenCanvas.drawLine(point.x, point.y, (float)x, (float)y, locationPaint);
			}
		}
	}
	
	/**
	 * Draws the map.
	 * 
	 * @param screenCanvas The screen where to draw the map on.
	 */
	@Override
	protected void onDraw(Canvas screenCanvas) {
		try {
			if (mapController.isEnabled() && tileLoader != null && !lockMap) {
				// Clear the screen while scaling or following the GPS position.
				if (isInScaling || mapController.isLockGPSPosition()) {
					screenCanvas.drawColor(TMP_MAP_FILLCOLOR);
				}
				
				// All tiles are redrawn into the back buffer on every frame. Overlays and map
				// shapes are drawn into it afterwards, so they move, scale and rotate together
				// with the map.
				loadMapFull(topLeftPosition, bottomRightPosition);
				
				for (MapOverlay mapOverlay : mapOverlays) {
					mapOverlay.draw(backBufferCanvas);
				}
				
				shapeController.drawBackBuffer(backBufferCanvas);
	
				// Save canvas so that no part of rotation or scaling affects user interface
				screenCanvas.save();
	
				// The map is rotated only when a rotation source is set, the position is followed
				// and a rotation center exists. drawCompass checks the same conditions.
				if (rotationCenterPosition != null && Settings.rotateSource != Settings.RotationSource.NONE && mapController.isLockGPSPosition()) {
					Point centerPoint = new Point(getWidth() >> 1, getHeight() >> 1);
					screenCanvas.rotate(rotation, centerPoint.x, centerPoint.y);
				}
				
				// Scale the canvas so that the Map fits with the current zoom factor 
		        screenCanvas.save();
		
		        // Scales around the view center, so the buffer rectangle centered in rescale grows
		        // over the whole view. With inScaleValue 1.41 and mapDpiCorrection 1.5, the 1049
		        // pixel buffer is drawn about 2219 pixels wide.
		        screenCanvas.scale(inScaleValue*Settings.mapDpiCorrection, inScaleValue*Settings.mapDpiCorrection, getWidth() >> 1, getHeight() >> 1);
	
		        screenCanvas.drawBitmap(backBuffer, null, screenDestRect, screenPaint);
		        screenCanvas.restore();
	
				drawCompass(screenCanvas);
		        
				screenCanvas.restore();
	
		        drawLocation(screenCanvas);
				shapeController.drawScreenBuffer(screenCanvas);
				
				// Set only after a complete frame. A frame skipped by the guard or aborted by an
				// exception leaves it unchanged.
				lastDraw = System.currentTimeMillis();
			}
		} catch (Throwable e) {
			Log.e(this, "Exception in onDraw:", e);
		}
	}

	/**
	 * Is called when the screen is touched.
	 * 
	 * @param view The view hit by the event.
	 * @param event The event object.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setUserInteractionOnGoing(UserAction.DOWN);
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			setUserInteractionOnGoing(UserAction.UP);
			onUp(event);
		}
		
	    // The pinch detector sees the event first. The gesture detector gets it only when the
	    // pinch does not consume it, so scroll and fling do not fire during a pinch.
	    if (pinchZoomDetector == null || !pinchZoomDetector.onTouchEvent(event)) {
	        gestureDetector.onTouchEvent(event);
	    }
	    
		// Always returns true so the view keeps receiving the rest of the gesture.
		return true;
	}

	public void onUp(MotionEvent e) {
		// While the position is followed, lifting the finger moves the map back to it after any
		// scroll.
		if (mapController.isLockGPSPosition()) {
			mapController.moveMapTo(mapController.getCurrentGPSPosition());
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (!mapController.isLockGPSPosition() && isFlingEnabled) {
			// Fling velocity in pixels per second is turned into map meters. Example: 1000 pixels
			// per second at 2 meters per pixel, with scale and correction both 1, moves the center
			// 400 meters. The center moves against the fling direction, and Y is negated because
			// screen Y grows downward.
			float x = (float) mapConfig.getCurrentMap().getMeterPerPixelX() * velocityX * VELOCITY_FACTOR / scale / Settings.mapDpiCorrection;
			float y = (float) -mapConfig.getCurrentMap().getMeterPerPixelY() * velocityY * VELOCITY_FACTOR / scale / Settings.mapDpiCorrection;
			mapController.moveMapTo(new MapPosition(getCenter().getX() - x, getCenter().getY() - y));
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Stops any running map move so it does not fight the drag.
		mapController.stopMapMove();

		setUserInteractionOnGoing(UserAction.SCROLL);

		// A drag of more than 15 pixels in one event turns off long press until the touch ends.
		if (Math.abs(distanceX) > 15 || Math.abs(distanceY) > 15) {
			//When scrolling is long running, we don't want to have longpress events.
			gestureDetector.setIsLongpressEnabled(false);
		}
		
		// distance is the previous position minus the current one, so adding it moves the center
		// opposite to the finger. The result is in map meters.
		float x = (float) mapConfig.getCurrentMap().getMeterPerPixelX() * distanceX / scale / Settings.mapDpiCorrection;
		float y = (float) -mapConfig.getCurrentMap().getMeterPerPixelY() * distanceY / scale / Settings.mapDpiCorrection;

		// The map is rotated only while following the position, so only then is the drag turned by
		// the map rotation.
		if (mapController.isLockGPSPosition()) {
			// Adjust for rotation.
			float rotatedX = (float) Math.cos(Math.toRadians(getMapRotation())) * x - (float)Math.sin(Math.toRadians(getMapRotation())) * y;
			float rotatedY = (float) Math.sin(Math.toRadians(getMapRotation())) * x + (float)Math.cos(Math.toRadians(getMapRotation())) * y;
			
			// A NaN result counts as no movement, so the center never becomes NaN.
			if (Float.isNaN(rotatedX)) {
				rotatedX = 0;
			}
			if (Float.isNaN(rotatedY)) {
				rotatedY = 0;
			}
			
			updateCenterPosition(new MapPosition(getCenter().getX() + rotatedX, getCenter().getY() + rotatedY));
		} else {
			updateCenterPosition(new MapPosition(getCenter().getX() + x, getCenter().getY() + y));
		}
		
		return true;
	}
	
	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}
	
	@Override
	public boolean onScale(PinchZoomDetector detector) {
		// Only the pinch value changes; the buffer is just stretched on screen until onScaleEnd
		// commits it. Example: factors 1.1 and 1.2 from scale 1 give 1.32.
		inScaleValue *= detector.getScaleFactor();
		invalidate();
		
		return true;
	}

	@Override
	public boolean onScaleBegin(PinchZoomDetector detector) {
		gestureDetector.setIsLongpressEnabled(false);
		isInScaling = true;
		
		return true;
	}

	@Override
	public void onScaleEnd(PinchZoomDetector detector, boolean userAction) {
        gestureDetector.setIsLongpressEnabled(true);
		isInScaling = false;

		// The tile loader may adjust the pinch value. Overlays are told only after the committed
		// scale is known.
		scale = rescale(inScaleValue);
		
		for (MapOverlay mapOverlay : mapOverlays) {
			mapOverlay.onScaleChanged(this);
		}
		invalidate();
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		toggleActionBarVisiblity();
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return false;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		mapController.stopMapMove();
		
		final List<ShapeBase> tappedShapes = shapeController.getShapeUnderScreenPosition(new Point((int)event.getX(),(int)event.getY()));
		// One shape toggles directly, several open a chooser, and none clears the selection.
		if(tappedShapes.size() == 1) {
			shapeController.toggleShapeSelection(tappedShapes.get(0));
			
			// The action mode starts only if a shape is now selected and no sub-panel is open.
			if (shapeController.getSelectedMapShape() != null && OutdoorAtlasApp.getMainActivity().getSubPanel() == null){
				startActionMode();
			}
			invalidate();
		} else if (tappedShapes.size() > 1) {
			final List<Map<String, Object>> shapesMap = new ArrayList<Map<String,Object>>();
			for (ShapeBase shape : tappedShapes) {
				Map<String, Object> shapeMap = new HashMap<String, Object>();
				shapeMap.put("title", shape.getName());
				shapeMap.put("details", shape.getComment());
				shapeMap.put("icon", shape.getShapeIconForMenu());
				
				ShapeLayer shapeLayer = shapeController.getShapeLayerForShape(shape);
				if (shapeLayer != null) {
					// Shapes without a layer have no "layer" entry, and that field shows empty.
					shapeMap.put("layer", ShapeLayerManager.getInstance().getRegistrar(shapeLayer.getId()).getLayerName());
				}
				
				shapesMap.add(shapeMap);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(OutdoorAtlasApp.getMainActivity());
			builder.setTitle(R.string.shapesatlocation);
			SimpleAdapter simpleAdapter = new SimpleAdapter(OutdoorAtlasApp.getMainActivity(), shapesMap, R.layout.selectedshapelist, new String[] {"title", "details", "layer", "icon"}, new int[] {R.id.title, R.id.details, R.id.layer, R.id.icon});
			
			// SimpleAdapter cannot bind a Drawable to an ImageView on its own. Returning false
			// lets it bind text as usual.
			simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					boolean result = false;
					
					if ((view instanceof ImageView) & (data instanceof Drawable)) {
						ImageView iv = (ImageView) view;
						Drawable d = (Drawable) data;
						iv.setImageDrawable(d);
					    result = true;
					}
					
					return result;
				}
			});
			builder.setAdapter(simpleAdapter, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        // item indexes both lists, which share the order of tappedShapes.
			        shapeController.toggleShapeSelection(tappedShapes.get(item));
			        
			        if (shapeController.getSelectedMapShape() != null && OutdoorAtlasApp.getMainActivity().getSubPanel() == null){
			        	startActionMode();
					}
					invalidate();
			    }
			});
			
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			shapeController.setSelectedShape(null);
			// A running action mode ends once no shape is selected.
			if (actionMode != null) {
				if (shapeController.getSelectedMapShape() == null) {
					actionMode.finish();
				}
			}
			invalidate();
		}
		
		return true;
	}
	
	/**
	 * This is used to show the current state of user activity and therefore to separate some issues
	 * like long press events on the map. */
	public enum UserAction {
		/** User is not currently doing anything with the touch screen, or in reaction on a touch screen action. */
		NONE,
		/** User has touched the screen. */
		DOWN,
		/** User is scrolling in paralell with the click. */
		SCROLL,
		/** A fling is currently ongoing. */
		FLING,
		/** User lifted a finger and released the screen. */
		UP,
		/** A fling has ended. */
		FLINGENDED		
	}

}

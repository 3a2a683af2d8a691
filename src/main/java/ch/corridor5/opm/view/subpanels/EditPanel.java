/*
 * Shows an editing panel over the map for adding waypoints, creating routes, appending points to
 * or trimming the selected route or track log, and deleting shapes. The constructor makes sure a
 * shape layer 2300 exists, inflates the layout, registers for selection changes, hides the action
 * bar and disables fling; close() undoes these steps in reverse. Selection changes decide which
 * buttons are enabled, and onDraw paints a crosshair, a line from the track's last point to the
 * map center, and a coordinate and distance readout. With routing on and a connection available,
 * points are added by run() on a background thread. That thread shares the progressDialog field
 * with the back-key listener and MyHandler as a token for whether its result still applies.
 */
package ch.corridor5.opm.view.subpanels;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.fragmentdlg.RoutingSettingsDlg;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.navigation.MapQuestNavigationManager;
import ch.corridor5.opm.navigation.NavigatedRoute;
import ch.corridor5.opm.navigation.NavigationManager;
import ch.corridor5.opm.navigation.NavigationManeuver;
import ch.corridor5.opm.navigation.OutdoorActiveNavigationManager;
import ch.corridor5.opm.shapelayers.ShapeLayerManager;
import ch.corridor5.opm.shapelayers.ShapeLayerRegistrator;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectHelper;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.shapes.OnSelectMapShapeListener;
import ch.corridor5.opm.view.shapes.ShapeBase;
import ch.corridor5.opm.view.shapes.ShapeController;
import ch.corridor5.opm.view.shapes.ShapeTrack;
import ch.corridor5.opm.view.shapes.ShapeWaypoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple user interface class for editing objects.
 */
public class EditPanel implements View.OnClickListener, OnSelectMapShapeListener, Runnable, SubPanel {
	
	/**
	 * Crosshair arms run from 60 to 16 pixels off the center, so each arm is 44 pixels long with a
	 * 16 pixel gap around the center dot.
	 */
	public static final int MARKER_LENGTH = 60;
	/**
	 * The panel slides between its resting place and 385 pixels below it, in both the show and
	 * hide animations.
	 */
	public static final int VERTICAL_MOVE = 385;
	
	private View panel = null;
	
	private ViewGroup viewGroup = null;
	private MapPanelController panelController = null;
	private Paint markerPaint = new Paint();
	
	/**
	 * Starts as a default Paint and is replaced in onSelectChanged, so the line to the center
	 * takes the selected path's paint.
	 */
	private Paint newLinePaint = new Paint();
	
	/**
	 * Looked up lazily on the first onDraw rather than in the constructor.
	 */
	private TextView coordsView = null;
	private Button endButton = null;
	private Button settingsButton = null;
	private Button addWptButton = null;
	private Button deleteButton = null;
	
	private Button addPtButton = null;
	private Button newTrkButton = null;
	private Button removeButton = null;	
	
	/**
	 * The current routing dialog, also used as a token: run() captures it at start, and the back
	 * key and MyHandler set it to null.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * Records whether layer 2300 already existed; if not, the constructor creates it from its
	 * registrar.
	 */
	private boolean isMyShapeLayerActive = false;
	/**
	 * Stored so close() shows the action bar again only if it was showing when the panel opened.
	 */
	private boolean wasActionBarVisible = false;
	
	/**
	 * Reused on every draw, with setLength(0), instead of building a new string builder per frame.
	 */
	private StringBuilder buffer = new StringBuilder();
	
	/**
	 * A no-argument Handler binds to the looper of the thread that builds it, so messages posted
	 * from the routing thread are handled there.
	 */
	private final MyHandler viewUpdateHandler = new MyHandler(this);
	
	public EditPanel (ViewGroup vg, MapPanelController controller) {
		viewGroup = vg;
		panelController = controller;
	
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setColor(Color.RED);
		markerPaint.setAntiAlias(true);
		markerPaint.setStrokeWidth(4);
		
		isMyShapeLayerActive = panelController.getPanel().getShapeController().hasShapeLayer(2300);
		
		if (!isMyShapeLayerActive){
			ShapeLayerRegistrator shapeLayerRegistrar = ShapeLayerManager.getInstance().getRegistrar(2300);
			panelController.getPanel().getShapeController().addShapeLayer(
					shapeLayerRegistrar.createLayer(panelController.getPanel()));
		}
		
		// The layout is inflated into the group, and all child views are then found through the
		// group.
		View.inflate(viewGroup.getContext(), R.layout.editpanel, viewGroup);
		panel = viewGroup.findViewById(R.id.editpanel);
		endButton = (Button)viewGroup.findViewById(R.id.endbutton);
		endButton.setOnClickListener(this);
		settingsButton = (Button)viewGroup.findViewById(R.id.settingsbutton);
		settingsButton.setOnClickListener(this);
		addWptButton = (Button)viewGroup.findViewById(R.id.addwptbutton);
		addWptButton.setOnClickListener(this);
		deleteButton = (Button)viewGroup.findViewById(R.id.deletebutton);
		deleteButton.setOnClickListener(this);
		addPtButton = (Button)viewGroup.findViewById(R.id.addptbutton);
		addPtButton.setOnClickListener(this);
		newTrkButton = (Button)viewGroup.findViewById(R.id.newtrkbutton);
		newTrkButton.setOnClickListener(this);
		removeButton = (Button)viewGroup.findViewById(R.id.removebutton);
		removeButton.setOnClickListener(this);
		
		// Sets the initial button states from the current selection before listening for later
		// changes; onSelectChanged posts its work to the UI thread.
		onSelectChanged(panelController.getPanel().getShapeController().getSelectedMapShape());
		
		// Note: register this panel as listener!
		panelController.getPanel().getShapeController().registerOnSelectMapShapeListener(this);
		
		// Read before hide() below, otherwise it would always be false.
		wasActionBarVisible = OutdoorAtlasApp.getMainActivity().getSupportActionBar().isShowing();
		
		OutdoorAtlasApp.getMainActivity().getSupportActionBar().hide();
		OutdoorAtlasApp.getMainActivity().getDrawer().close();
		
		panel.startAnimation(createShowAnimation());
		
		panelController.getPanel().setEnableFling(false);
	}
	
	////////////////////////////////////
	// Interface OnClickListener
	////////////////////////////////////
	
	@Override
	public void onClick (View button) {
		// Buttons are matched by the instances wired in the constructor.
		if (button.equals(endButton)) {
			close();
		}
		else if (button.equals(deleteButton)) {
			// Deletion goes through the shape's attached object, cast to DbObject; a failure is
			// logged and reported with a toast.
			ShapeBase shapeToBeDeleted = panelController.getPanel().getShapeController().getSelectedMapShape();
			if (shapeToBeDeleted != null) {
				try {
					((DbObject)shapeToBeDeleted.getAttachedObject()).delete();
				}
				catch (DbObjectException e) {
					Log.e(this, "Could not delete shape.", e);
					e.showToast(panel.getContext(), panel.getContext().getString(R.string.clearaccesskey_desc3));
				}
			}
		}
		else if (button.equals(addWptButton)) {
			// The waypoint is placed at the map center and named from a localized prefix, a colon
			// and the position text.
			MapPosition position = new MapPosition(panelController.getPanel().getCenter());
			panelController.getPanel().getShapeController().addWaypoint(position, panel.getContext().getString(R.string.namelesswp) + ":" + position.toString());
		}
		else if (button.equals(addPtButton)) {
			// Here we need to differentiate between two cases:
			// either the routing feature is turned on and online, then we have to do routing. Or we assume that
			// normal editing is wanted.
			if ((Settings.routingMode != NavigationManager.TransportType.NONE) && HttpConnectionPool.getInstance().isOnline()) {
				// The last argument makes the dialog indeterminate. It is assigned before the
				// thread starts, so run() captures this dialog as its token.
				progressDialog = ProgressDialog.show(panel.getContext(),	panel.getContext().getString(R.string.trkedit_progress_title), 
						panel.getContext().getString(R.string.trkedit_progress_info), true);
				// Back dismisses and clears the dialog without stopping the routing thread; run()
				// sees that its dialog is no longer the current one and skips the merge.
				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
		            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {                        
		                if (keyCode == KeyEvent.KEYCODE_BACK) {
		                    if (progressDialog != null) {
		                        try  {
		                            progressDialog.dismiss();
		                        }
		                        catch (Exception e) {
		                            // ignore!
		                        }
		                        progressDialog = null;
		                        return true;
		                    }
		                }
		                return false;
		            }
		        });
				new Thread(this, "Routing Thread").start();
			}
			else {
				// Without routing, the map center is appended directly to the selected route or
				// track log, and nothing happens when none is selected.
				MapPosition position = new MapPosition(panelController.getPanel().getCenter());
				ShapeBase selectedTrack = panelController.getPanel().getShapeController().getSelectedRouteOrTrackLog();
				if (selectedTrack != null) {
					panelController.getPanel().getShapeController().addPositionToTrack(position, selectedTrack.getId());
				}
			}
		}
		else if (button.equals(removeButton)) {
			// With more than one point only the last point is removed; with one point left the
			// whole object is deleted. For example, 2 points become 1, and 1 point deletes the
			// track.
			ShapeTrack selectedTrackLogOrRoute = panelController.getPanel().getShapeController().getSelectedRouteOrTrackLog();
			if (selectedTrackLogOrRoute != null) {
				if (selectedTrackLogOrRoute.getPointList().size() > 1) {
					panelController.getPanel().getShapeController().removeLastPointFromTrack(selectedTrackLogOrRoute.getId());
				}
				else {
					try {
						((DbObject)selectedTrackLogOrRoute.getAttachedObject()).delete();
					}
					catch (DbObjectException e) {
						Log.e(this, "Could not delete track.", e);
						e.showToast(panel.getContext(), panel.getContext().getString(R.string.clearaccesskey_desc3));
					}
				}
			}
		}
		else if (button.equals(newTrkButton)) {
			try {
				// The name is formatted with the route count plus one, so with 3 routes the
				// argument is 4. The new route starts at the map center and is then selected,
				// which enables the track buttons through onSelectChanged.
				DbObject dbObject = panelController.getPanel().getShapeController().addRoute(
						String.format(panel.getContext().getString(R.string.defaultroutename), 
								panelController.getPanel().getShapeController().getRouteCount()+1),
						new MapPosition(panelController.getPanel().getCenter()));
				panelController.getPanel().getShapeController().setSelectedDbObject(dbObject);
			}
			catch (Exception e) {
				Log.e(this, "Could not create new route:", e);
			}
		}
		else if (button.equals(settingsButton)) {
			RoutingSettingsDlg routeSettingsDlg = new RoutingSettingsDlg();
			routeSettingsDlg.show(OutdoorAtlasApp.getMainActivity().getSupportFragmentManager(), "rteSettingsDlg");
		}
	}
	
	
	public View getView() {
		return panel;
	}
	
	
	/**
	 * The listener is removed and the action bar restored while panelController is still set; it
	 * is cleared last, after every use in this method.
	 */
	public void close() {
		panelController.getPanel().setEnableFling(true);
		panelController.getPanel().getShapeController().removeOnSelectMapShapeListener(this);
		if (wasActionBarVisible) {
			OutdoorAtlasApp.getMainActivity().getSupportActionBar().show();
		}
		panel.startAnimation(createHideAnimation());
		OutdoorAtlasApp.getMainActivity().removeSubPanel();
		panelController = null;
	}
	
	
	/**
	 * Requests a route from the last point of the selected route or track log
	 * to the map center and appends the found points to it.
	 */
	@Override
	public void run() {
		// Captured before any work, so that later comparisons against the field show whether this
		// request is still the current one.
		final ProgressDialog ownDialog = progressDialog;
		try {
			// 1. Get current track log or route
			ShapeTrack trackShape = panelController.getPanel().getShapeController().getSelectedRouteOrTrackLog();
			DbObject poi = panelController.getPanel().getShapeController().getDbObjectforShape(trackShape); 
			
			// 2. Generate route
			MapPosition pre = (MapPosition) trackShape.getPointList().get(trackShape.getPointList().size()-1);
			MapPosition dest = panelController.getPanel().getCenter();
			
			List<NavigationManager> navigationList = new ArrayList<NavigationManager>();

			// The manager chosen by isOutdooractiveArea for the start point is tried first. The
			// loop stops at the first non-empty result; if both fail, naviRoute keeps the second
			// manager's result, which may be null or empty.
			if (HelperFunctions.isOutdooractiveArea(pre)) {
			    navigationList.add(new OutdoorActiveNavigationManager());
			    navigationList.add(new MapQuestNavigationManager());
			} else {
			    navigationList.add(new MapQuestNavigationManager());
                navigationList.add(new OutdoorActiveNavigationManager());
			}
			
			NavigatedRoute naviRoute = null;
			for (NavigationManager navigationManager : navigationList) {
			    navigationManager.setTransportType(Settings.routingMode);
			    naviRoute = navigationManager.getNavigation(pre, dest);
			    if (naviRoute != null && naviRoute.getPointList().size()>0) {
			        break;
			    }
			}
			
			// 3. Merge routes
			if (naviRoute != null) {
				// The routing result is merged only while this thread's progress dialog is still
				// the current one; pressing back nulls it, so the fetched route is then dropped
				// without touching the track.
				if (ownDialog != null && progressDialog == ownDialog) {
					// i is the index of the point in the route. A point whose index matches a
					// maneuver (the first match wins) is added and saved with that maneuver's Link
					// and the route's Source; other points are only added. For example, maneuvers
					// at 0 and 5 give points 0 and 5 those attributes. saveAll persists the rest.
					int i = 0;
					for (MapPosition pos : naviRoute.getPointList()) {
						Map<DbObject.Attribute, Object> values = null;
						for (NavigationManeuver maneuver : naviRoute.getManeuverList()) {
							if (maneuver.getIndex() == i) {
								values = new HashMap<DbObject.Attribute, Object>();
								values.put(DbObject.Attribute.Link, maneuver.getMapUrl());
								values.put(DbObject.Attribute.Source, naviRoute.getCopyrightText());
								break;
							}
						}
						if (values == null)
							poi.addPoint(pos);
						else
							poi.addPointAndSave(pos, values);
						i++;
					}
					poi.saveAll();
				}
			}
		}
		catch (Exception e) {
			Log.w(this, "Error during merging navigated data into route", e);
		}
		finally {
			// Posted in every case, including errors, so the handler can dismiss this thread's own
			// dialog; if the back key already cleared it, the handler does nothing.
			Message msg = new Message();
			msg.obj = ownDialog;
			viewUpdateHandler.sendMessage(msg);
		}
	}
	
	
	@Override
	public void onDraw (Canvas screenCanvas) {
		// The center is projected once, with map rotation, and reused for both the line and the
		// crosshair.
		Point centerScreen = (panelController.getPanel().getScreenPointForCoordinatesWithRotation(panelController.getPanel().getCenter()));
		
		ShapeTrack track = panelController.getPanel().getShapeController().getSelectedRouteOrTrackLog();
		// The line from the last point to the center is drawn only when the selected route or
		// track log has points.
		if (track != null && track.getPointList().size() > 0) {
			MapPosition last = (MapPosition) track.getPointList().get(track.getPointList().size() - 1);
			Point lastScreenPoint = panelController.getPanel().getScreenPointForCoordinatesWithRotation(last);
			screenCanvas.drawLine(lastScreenPoint.x, lastScreenPoint.y, centerScreen.x, centerScreen.y, newLinePaint);
		}
		
		if (coordsView == null) {
			coordsView = (TextView) getPanel().findViewById(R.id.infotxt);
		}
		
		screenCanvas.drawLine(centerScreen.x - MARKER_LENGTH, centerScreen.y, centerScreen.x - 16, centerScreen.y, markerPaint);
		screenCanvas.drawLine(centerScreen.x + MARKER_LENGTH, centerScreen.y, centerScreen.x + 16, centerScreen.y, markerPaint);
		screenCanvas.drawLine(centerScreen.x, centerScreen.y - MARKER_LENGTH, centerScreen.x, centerScreen.y - 16, markerPaint);
		screenCanvas.drawLine(centerScreen.x, centerScreen.y + MARKER_LENGTH, centerScreen.x, centerScreen.y + 16, markerPaint);
		screenCanvas.drawCircle(centerScreen.x, centerScreen.y, 2, markerPaint);
		
		// The readout is first set to the center position alone and then extended with distances.
		buffer.setLength(0);
		buffer.append(panelController.getPanel().getCenter().toString());
		
		coordsView.setText(buffer.toString());

		// Distances appear only while addPtButton is enabled, which means a non-recording track is
		// selected. Values above 1000 are divided by 1000 and shown in the large unit, so 2500
		// gives getDistance(2.5); 800 gives getDistanceSmall(800).
		if (addPtButton.isEnabled() && track != null) {			
			double l = DbObjectHelper.getLength(track.getPointList());
			if (l > 1000.0)
				buffer.append(String.format(", %,1.1f %s", 
					HelperFunctions.getDistance(l / 1000.0), HelperFunctions.getDistanceUnit()));
			else
				buffer.append(String.format(", %,1.1f %s", 
					HelperFunctions.getDistanceSmall(l), HelperFunctions.getDistanceSmallUnit()));
			
			// The second figure, after a slash, is the gap from the last point to the map center,
			// formatted by the same rule.
			MapPosition last = (MapPosition) track.getPointList().get(track.getPointList().size() - 1);
			double diff = MapPosition.distance(last, panelController.getPanel().getCenter());
			
			if (diff > 1000.0)
				buffer.append(String.format("/ %,1.1f %s", 
					HelperFunctions.getDistance(diff / 1000.0), HelperFunctions.getDistanceUnit()));
			else
				buffer.append(String.format("/ %,1.1f %s", 
					HelperFunctions.getDistanceSmall(diff), HelperFunctions.getDistanceSmallUnit()));
		}
		
		coordsView.setText(buffer.toString());
	}
	

	@Override
	public void onSelectChanged (final ShapeBase selectedShape) {
		// Button states are changed inside a Runnable run on the UI thread, so this listener also
		// works when it is called from another thread.
		Runnable updateUI = new Runnable() {
			
			@Override
			public void run() {
				// Set to defaults!
				endButton.setEnabled(true);
				settingsButton.setEnabled(true);
				addWptButton.setEnabled(true);
				deleteButton.setEnabled(false);
				addPtButton.setEnabled(false);
				newTrkButton.setEnabled(true);
				removeButton.setEnabled(false);
				if (selectedShape != null) {
					if (selectedShape instanceof ShapeTrack && !((ShapeTrack)selectedShape).isRecording()) {
						endButton.setEnabled(true);
						addWptButton.setEnabled(true);
						deleteButton.setEnabled(true);
						addPtButton.setEnabled(true);
						newTrkButton.setEnabled(false);
						removeButton.setEnabled(true);
						// The line to the center takes the paint the shape controller uses for
						// this path.
						newLinePaint = ShapeController.getPaintForPath(panelController.getPanel().getShapeController().getDbObjectforShape(selectedShape));
					}
					else if (selectedShape instanceof ShapeWaypoint) {
						if (!((ShapeWaypoint)selectedShape).isGotoThisWaypoint()) {
							endButton.setEnabled(true);							
							addWptButton.setEnabled(true);
							deleteButton.setEnabled(true);
							addPtButton.setEnabled(false);
							newTrkButton.setEnabled(true);
							removeButton.setEnabled(false);
						}
					}
				}
			}
		};
		
		OutdoorAtlasApp.getMainActivity().runOnUiThread(updateUI);
	}
	
	/**
	 * Returns the same view as getView().
	 */
	public View getPanel() {
		return panel;
	}
	
	/**
	 * Slides the panel up from 385 pixels below into place over 300 ms; fillAfter keeps the final
	 * position.
	 */
	private AnimationSet createShowAnimation() {
		AnimationSet animationSetRoot = new AnimationSet(true);

		animationSetRoot.setInterpolator(new LinearInterpolator());
		animationSetRoot.setRepeatMode(TranslateAnimation.RESTART);

		TranslateAnimation animation = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0.0f, 
				TranslateAnimation.ABSOLUTE, 0.0f, 
				TranslateAnimation.ABSOLUTE, VERTICAL_MOVE, 
				TranslateAnimation.ABSOLUTE, 0.0f);
		animation.setStartOffset(0);
		animation.setDuration(300);
		animation.setFillAfter(true);
		animationSetRoot.addAnimation(animation);
		return animationSetRoot;
	}
	
	/**
	 * The reverse slide, moving the panel 385 pixels down over 300 ms and keeping it there.
	 */
	private AnimationSet createHideAnimation() {
		AnimationSet animationSetRoot = new AnimationSet(true);

		animationSetRoot.setInterpolator(new LinearInterpolator());
		animationSetRoot.setRepeatMode(TranslateAnimation.RESTART);

		TranslateAnimation animation = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0.0f, 
				TranslateAnimation.ABSOLUTE, 0.0f, 
				TranslateAnimation.ABSOLUTE, 0.0f, 
				TranslateAnimation.ABSOLUTE, VERTICAL_MOVE);
		animation.setStartOffset(0);
		animation.setDuration(300);
		animation.setFillAfter(true);
		animationSetRoot.addAnimation(animation);
		return animationSetRoot;
	}
	
	/**
	 * Simple handler class to dismiss the progress dialog from another thread.
	 */
	private static class MyHandler extends Handler {
		/**
		 * Held weakly so that a pending message does not keep the panel alive.
		 */
		private final WeakReference<EditPanel> activity;

		public MyHandler (EditPanel prefActivity) {
			activity = new WeakReference<EditPanel>(prefActivity);
		}
		
		@Override
		public void handleMessage(Message msg) {		
			// The dialog is dismissed only if it is still the one the routing thread captured; a
			// dialog cleared by the back key or replaced by a newer request is left alone. Errors
			// from dismiss are ignored, and the field is still cleared.
			if (activity.get().progressDialog != null && activity.get().progressDialog == msg.obj) {
				try {
					activity.get().progressDialog.dismiss();
				}
				catch (Exception e) {}
				try {
					activity.get().progressDialog = null;
				}
				catch (Exception e) {}
			}
		}
	}

}

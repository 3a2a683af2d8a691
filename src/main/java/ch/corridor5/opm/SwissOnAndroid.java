/*
 * Hosts the main map screen and ties its lifetime to the map panel controller, the drawer, the
 * menu actions and seven service clients. onCreate sets display scale factors, window features and
 * the service clients, then setupContentView builds the layout, checks the data directory and
 * calls setupPanel, which rebuilds the map, position, scale and layers saved in Settings. Results
 * from child activities are held in a field by onActivityResult and run in onResume, next to the
 * launch intent. onDestroy writes the current map, scale and layer ids back to Settings and closes
 * every service client. switchMaps changes map configuration while the controller is disabled.
 */
package ch.corridor5.opm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import ch.corridor5.opm.billing.AdsManager;
import ch.corridor5.opm.billing.LicenseManager;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.devices.DigitalCompass;
import ch.corridor5.opm.devices.GPS;
import ch.corridor5.opm.intents.bundles.ActionBundle;
import ch.corridor5.opm.io.TrackFileFactory;
import ch.corridor5.opm.io.TrackImporter;
import ch.corridor5.opm.mapdloader.MapDownloadServiceClient;
import ch.corridor5.opm.mapoverlay.MapOverlay;
import ch.corridor5.opm.mapoverlay.MapOverlayManager;
import ch.corridor5.opm.mapoverlay.MapOverlayRegistrator;
import ch.corridor5.opm.menu.AddGPSAsWaypointMenuAction;
import ch.corridor5.opm.menu.LiveTrackingMenuAction;
import ch.corridor5.opm.menu.LockGPSMenuAction;
import ch.corridor5.opm.menu.ManageFavoritesMenuAction;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.menu.NavigationMenuAction;
import ch.corridor5.opm.menu.SelectLayerMenuAction;
import ch.corridor5.opm.menu.SelectMapMenuAction;
import ch.corridor5.opm.menu.ShowEditPanelMenuAction;
import ch.corridor5.opm.menu.drawer.MyDrawerHandler;
import ch.corridor5.opm.model.MapConfigurator;
import ch.corridor5.opm.model.MapConfiguratorFactory;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.plugins.PluginManager;
import ch.corridor5.opm.shapelayers.ShapeLayer;
import ch.corridor5.opm.shapelayers.ShapeLayerManager;
import ch.corridor5.opm.shapelayers.ShapeLayerRegistrator;
import ch.corridor5.opm.storage.StorageServiceClient;
import ch.corridor5.opm.synchronizer.TrackSynchronizerServiceClient;
import ch.corridor5.opm.tracker.FollowCorridorServiceClient;
import ch.corridor5.opm.tracker.GotoWaypointServiceClient;
import ch.corridor5.opm.tracker.LiveTrackingServiceClient;
import ch.corridor5.opm.tracker.TrackLogServiceClient;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.InfoPanelPagerAdapter;
import ch.corridor5.opm.view.notifications.NotifyOutsideCorridor;
import ch.corridor5.opm.view.notifications.NotifyWaypointApproximation;
import ch.corridor5.opm.view.shapes.MyShapeLayer;
import ch.corridor5.opm.view.subpanels.SubPanel;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SwissOnAndroid extends SherlockFragmentActivity
{

	/**
	 * Public action names, each built on the Settings.PACKAGE prefix.
	 */
	public static final String 
		INTENT_REFR_SETTINGS = Settings.PACKAGE + ".RefreshSetting",
		INTENT_SELPREFFOLDER = Settings.PACKAGE + ".SelectPreferenceFolder", 
		INTENT_SHOWPOSITION = Settings.PACKAGE + ".ShowPosition", 
		INTENT_EDITWPDETAILS = Settings.PACKAGE + ".EditWaypointDetails", 
		INTENT_EDITLINESTYLE = Settings.PACKAGE + ".EditLineStyle", 
		INTENT_DESCRIBABLE = Settings.PACKAGE + ".DescribableDetail"; 

	/**
	 * Panel that can sit over the root layout; removeSubPanel takes its view out of rootLayout and
	 * clears this field.
	 */
	private SubPanel subPanel = null;
	private DrawerLayout rootLayout = null;
	private AdsManager adsManager = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Intent returned by a child activity with RESULT_OK. onActivityResult stores it and
	 * handleActivityResults, called from onResume, runs it once and then clears it.
	 */
	private Intent intentFromActivityResult = null;
	private MapPanelController panelController = null;
	private MyDrawerHandler mDrawerHandler = null;
	/**
	 * Menu actions now in use. onCreateOptionsMenu replaces the whole list; onPause,
	 * onPrepareOptionsMenu and onOptionsItemSelected go through it.
	 */
	private List <MenuAction> menuActionList = new ArrayList <MenuAction> ();
	private InfoPanelPagerAdapter infoPanelPagerAdapter = null;
	private TrackLogServiceClient trackLogServiceClient = null;
	private FollowCorridorServiceClient followCorridorServiceClient = null;
	private GotoWaypointServiceClient gotoWaypointServiceClient = null;
	private MapDownloadServiceClient mapDownloadServiceClient = null;
	private TrackSynchronizerServiceClient trackSynchronizerServiceClient = null;
	private LiveTrackingServiceClient liveTrackingServiceClient = null;
	private StorageServiceClient storageServiceClient = null;

	/**
	 * The DLG_ ids are passed to showDialog and built in onCreateDialog; the REQCODE_ values are
	 * child-activity request codes.
	 */
	public static final int 
		ID_ADVIEW = 10000, 
		ID_SIMPLEMAPPANEL = 10001, 
		REQCODE_VIEW_SETTINGS = 8195, 
		REQCODE_SELECTFOLDER = 8196, 
		REQCODE_SEARCHNAMES = 8197, 
		REQCODE_GOPATHEDITOR = 8199, 
		REQCODE_GOWPTEDITOR = 8200, 
		REQCODE_FAVORITES = 8201,
		REQCODE_SUNMOONCALENDAR = 8208,
		DLG_CONFIRM_QUIT = 4, 
		DLG_INVALID_CACHE = 5, 
		DLG_DISKFULL = 6, 
		DLG_READONLY_CACHE = 7; 

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(this, "OutdoorAtlas: onCreate()");
		
		// Any exception during setup is only logged, so the activity can go on running with some
		// fields still null.
		try
		{
			Settings.isDebugBuild = HelperFunctions.isDebugBuild(this);
			Settings.screenDpiCorrection = getResources().getDisplayMetrics().density;
			// Scale factor for map drawing, never below 1. At densityDpi 320 it is 320 / 254 ≈
			// 1.26; at 160 it is 0.63, which is raised to 1.
			Settings.mapDpiCorrection = Math.max(1f, (float) getResources().getDisplayMetrics().densityDpi / 254.0f);
			// At densityDpi 320 this gives (int) 211.2 = 211.
			Settings.bmpDpiCorrection = (int) ((float) getResources().getDisplayMetrics().densityDpi * 0.66f);
			((OutdoorAtlasApp) getApplication()).setMainActivity(this);
			
			// Window features have to be requested before content is set, so these calls come
			// before setupContentView, which calls setContentView.
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			requestWindowFeature(Window.FEATURE_PROGRESS);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			trackLogServiceClient = new TrackLogServiceClient(this);
			followCorridorServiceClient = new FollowCorridorServiceClient(this);
			gotoWaypointServiceClient = new GotoWaypointServiceClient(this);
			mapDownloadServiceClient = new MapDownloadServiceClient(this);
			trackSynchronizerServiceClient = new TrackSynchronizerServiceClient(this);
			liveTrackingServiceClient = new LiveTrackingServiceClient(this);
			storageServiceClient = new StorageServiceClient(this);
			
			// Uses reflection to set the private ViewConfiguration flag sHasPermanentMenuKey to
			// false, so the action bar behaves as if the device has no hardware menu key and shows
			// its overflow menu. If the field is missing or access fails, the exception is only
			// logged as a warning.
			try
			{
				ViewConfiguration config = ViewConfiguration.get(this);
				Field menuKeyField = ViewConfiguration.class.getDeclaredField ("sHasPermanentMenuKey");

				if (menuKeyField != null)
				{
					menuKeyField.setAccessible(true);
					menuKeyField.setBoolean(config, false);
				}
			}
			catch (Exception e)
			{
				Log.w(this, "Could not force visiblity overflow menu:", e);
			}
			if (Settings.isFullscreen)
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			((OutdoorAtlasApp) getApplication()).getTracker();
			// Builds the layout, the drawer handler and the map panel. It needs the service
			// clients created above.
			setupContentView();
		} 
		catch (Exception ex)
		{
			Log.e(this, "Exception during activity's onCreate:", ex);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{ 
		Log.i(this, "OutdoorAtlas: onNewIntent()"); 

		// onResume calls this with getIntent() and then calls setIntent(null), so on later resumes
		// the intent is null and nothing is done.
		if (intent == null) 
			return;
		// A VIEW intent with a data URI opens the file at its path. An importer is chosen from the
		// file name, and a file type with no importer is ignored. All other intents go to the
		// action-bundle dispatcher.
		if (Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			if (intent.getData() != null)
			{
				String fileToLoad = intent.getData().getPath();
				TrackImporter trackImporter = TrackFileFactory.getImporterForFilename(fileToLoad);
				
				if (trackImporter != null)
				{
					trackImporter.init(this, panelController);
					trackImporter.startImport(fileToLoad);
				}
			}
		}
		else 
			ActionBundle.executeActionBundle(this, null, intent);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.i(this, "OutdoorAtlas: onStart()");

		try
		{
			// Turns the controller back on, matching the disable in onStop.
			if (panelController != null)
				panelController.setEnabled(true);
		} 
		catch (Exception ex)
		{
			Log.e(this, "Exception during activity's onStart:", ex);
		}
	}
	
	@Override
	protected void onRestart() 
	{
		super.onRestart();
		Log.i(this, "OutdoorAtlas: onRestart()");
		
		try 
		{
			GPS.getInstance().addListener(panelController);
		} 
		catch (Exception ex) 
		{
			Log.e(this, "Exception during activity's onRestart:", ex);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i(this, "OutdoorAtlas: onResume()");
		
		try
		{
			// Runs a pending child-activity result first, then adjusts the wake lock and turns GPS
			// updates back on.
			handleActivityResults();
			// A screen-bright wake lock is held only while keepBacklightOn is set. It is created
			// once and released here if the setting was turned off, and onPause always releases
			// it.
			if (Settings.keepBacklightOn)
			{
				if (wakeLock == null)
				{
					PowerManager powerManager;
	
					Log.i(this, "Backlight Wake lock activated");
					powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
					wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
					wakeLock.acquire();
				}
			}
			else if (wakeLock != null)
			{
				Log.i(this, "Backlight Wake lock cleared");
				wakeLock.release();
				wakeLock = null;
			}
			GPS.getInstance().addListener(panelController);
			// Handles the launch or latest intent once, then clears it so the next resume does not
			// repeat the action.
			onNewIntent(getIntent());
			setIntent(null);
		}
		catch (Exception ex)
		{
			Log.e(this, "Exception during activity's onResume:", ex);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.i(this, "OutdoorAtlas: onPause()");
		
		try
		{
			if (wakeLock != null)
			{
				Log.i(this, "Backlight Wake lock cleared");
				wakeLock.release();
				wakeLock = null;
			}
			// Each current menu action is closed while the activity is not in the foreground.
			// onCreateOptionsMenu builds and opens a fresh set.
			for (MenuAction menuAction : menuActionList)
				menuAction.close();
			GPS.getInstance().removeListener(panelController);
		} 
		catch (Exception ex)
		{
			Log.e(this, "Exception during activity's onPause:", ex);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.i(this, "OutdoorAtlas: onStop()");

		try
		{
			if (panelController != null)
			{
				panelController.setEnabled(false);
				// Empties the tile cache and the map configuration caches so memory is released
				// while the activity is hidden.
				panelController.getPanel().getTileLoader().getTileCache().clear();
				panelController.getPanel().getMapConfig().ClearCaches();
			}
			System.gc();
		} 
		catch (Exception ex)
		{
			Log.i(this, "Exception during activity's onStop:", ex);
		}
	}

	@Override
	protected void onDestroy()
	{
		Log.i(this, "OutdoorAtlas: onDestroy()");

		try
		{
			MessageService.getInstance().dismissMessage();
			LicenseManager.getInstance().close();
			DigitalCompass.getInstance().close();
			// Notifications are dismissed when there is no controller or the controller is still
			// enabled. A controller disabled by onStop leaves them in place.
			if (panelController == null || panelController.isEnabled())
			{
				NotifyOutsideCorridor.dismissNotification(this);
				NotifyWaypointApproximation.dismissNotification(this);
			}
			if (panelController != null)
			{
				// A single isFirst flag covers both loops, so shape layer ids and overlay ids form
				// one comma list. For example, shape ids 3 and 7 and overlay id 12 give "3,7,12",
				// which setupPanel parses again at the next start.
				boolean isFirst = true;
				
				Settings.lastScale = panelController.getPanel().getScale();
				Settings.lastMap = panelController.getPanel().getMapConfig().getCurrentMap().getMapName();
				StringBuffer shapeLayerNames = new StringBuffer();
				for (ShapeLayer shapeLayer : panelController.getPanel().getShapeController().getShapeLayers())
				{
					if (!isFirst)
						shapeLayerNames.append(",");
					else
						isFirst = false;
					shapeLayerNames.append(ShapeLayerManager.getInstance().getRegistrar(shapeLayer.getName()).getLayerId());
				}
				for (MapOverlay mapOverlay : panelController.getPanel().getMapOverlays())
				{
					if (!isFirst)
						shapeLayerNames.append(",");
					else
						isFirst = false;
					shapeLayerNames.append(MapOverlayManager.getInstance().getRegistrar(mapOverlay.getName()).getLayerId());
				}
				Settings.lastShapeLayer = shapeLayerNames.toString();
				panelController.destroy();
			}
		} 
		catch (Exception ex)
		{
			Log.e(this, "Exception during activity's onDestroy:", ex);
		}
		finally
		{
			trackSynchronizerServiceClient.close();
			trackLogServiceClient.close();
			followCorridorServiceClient.close();
			gotoWaypointServiceClient.close();
			mapDownloadServiceClient.close();
			liveTrackingServiceClient.close();
			storageServiceClient.close();
		}
		try 
		{
			// Saves the values written to Settings above, then detaches the view tree before the
			// references are cleared.
			Settings.saveSettings();
			unbindViewGroupReferences(rootLayout);
		} 
		catch (Exception ex)
		{
			Log.e(this, "Exception during activity's onDestroy:", ex);
		}
		finally
		{
			panelController = null;
			subPanel = null;
			rootLayout = null;
			intentFromActivityResult = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.i(this, "OutdoorAtlas: onSaveInstanceState()");

		// Holds null when there is no panel controller. restoreInstanceState accepts that and does
		// nothing.
		Serializable retainedObject = saveInstanceState();
		
		outState.putSerializable("retainedState", retainedObject);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		Log.i(this, "OutdoorAtlas: onRestoreInstanceState()");

		RetainedObjects retainedObject = (RetainedObjects) savedInstanceState.getSerializable("retainedState");

		restoreInstanceState(retainedObject);
	}

	/**
	 * Collects the GPS lock, the selected shape and action bar visibility into a serializable
	 * holder for the state bundle.
	 */
	private Serializable saveInstanceState()
	{
		RetainedObjects retainedObject = null;
		
		Log.i(this, "OutdoorAtlas: saveInstanceState()");
		if (panelController != null)
		{
			retainedObject = new RetainedObjects();
			retainedObject.setIsGPSLocked(panelController.isLockGPSPosition());
			retainedObject.setSelectedShape(panelController.getPanel().getShapeController().getSelectedMapShape());
			retainedObject.setIsActionBarVisible(getSupportActionBar().isShowing());
		}
		
		return retainedObject;
	}

	private void restoreInstanceState(RetainedObjects retainedObject)
	{
		Log.i(this, "OutdoorAtlas: restoreInstanceState()" + retainedObject);

		// Restores nothing when no state was saved or when the controller is missing.
		if (retainedObject != null && panelController != null)
		{
			panelController.setLockGPSPosition(retainedObject.isGPSLocked());
			panelController.getPanel().getShapeController().setSelectedShapeId(retainedObject.getSelectedShapeId()); 
			panelController.getPanel().setActionBarVisiblity(retainedObject.isActionBarVisible());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// The new actions are opened before the old ones are closed, then the new list replaces
		// the field and the drawer is closed.
		List <MenuAction> newMenuActionList = new ArrayList <MenuAction> ();
		
		newMenuActionList.add(new AddGPSAsWaypointMenuAction(this));
		newMenuActionList.add(new LockGPSMenuAction());
		newMenuActionList.add(new SelectMapMenuAction());
		newMenuActionList.add(new SelectLayerMenuAction());
		newMenuActionList.add(new NavigationMenuAction(this,
			followCorridorServiceClient, trackLogServiceClient, gotoWaypointServiceClient));
		newMenuActionList.add(new ManageFavoritesMenuAction(this));
		newMenuActionList.add(new ShowEditPanelMenuAction());
		newMenuActionList.add(new LiveTrackingMenuAction(this, liveTrackingServiceClient));
		for (MenuAction menuAction : newMenuActionList)
			menuAction.open();
		for (MenuAction menuAction : menuActionList)
			menuAction.close();
		menuActionList = newMenuActionList;
		mDrawerHandler.close();

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		try
		{
			if (panelController != null)
			{
				// spanWidth and spanHeight are the distances from the top-left corner to the
				// centre, which is half the visible extent. Each D-pad key moves the centre by
				// 0.75 of that. With the centre x at 1000 and the top-left x at 800, DPAD_RIGHT
				// moves the centre to 1150.
				MapPosition mapCenter = new MapPosition(panelController.getPanel().getCenter());
				MapPosition topLeftPosition = panelController.getPanel().getTopLeft();
				double spanWidth = mapCenter.getX() - topLeftPosition.getX();
				double spanHeight = topLeftPosition.getY() - mapCenter.getY();
				boolean isPosiionChanged = false;
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
				{
					mapCenter.add(0.0d, spanHeight * 0.75d);
					isPosiionChanged = true;
				}
				else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
				{
					mapCenter.add(0.0d, -spanHeight * 0.75d);
					isPosiionChanged = true;
				}
				else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
				{
					mapCenter.add(-spanWidth * 0.75d, 0.0d);
					isPosiionChanged = true;
				}
				else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
				{
					mapCenter.add(spanWidth * 0.75d, 0.0d);
					isPosiionChanged = true;
				}
				else if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					showDialog(DLG_CONFIRM_QUIT);
					return true;
				}
				else if (keyCode == KeyEvent.KEYCODE_SEARCH) 
				{
					// not implemented
				}
				else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				{
					panelController.getPanel().zoomIn();
					return true;
				}
				else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				{
					panelController.getPanel().zoomOut();
					return true;
				}
				// Any map pan first stops a running map movement so the new centre is not replaced
				// by it.
				if (isPosiionChanged) 
				{
					panelController.stopMapMove();
					panelController.getPanel().updateCenterPosition(mapCenter);
					return true;
				}
			}
		} 
		catch (Exception ex) 
		{
			Log.e(this, "Exception during activity's onKeyDown:", ex);
		}
		// Keys not handled above, including search, and every key when there is no controller, go
		// to the default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	public MapPanelController getPanelController()
	{
		return panelController;
	}

	public ViewGroup getMainLayout()
	{
		// Container that holds the map panel added in setupPanel.
		return (ViewGroup) rootLayout.findViewById(R.id.content_frame);
	}

	public ViewGroup getRootLayout()
	{
		return rootLayout;
	}

	public MyDrawerHandler getDrawer()
	{
		return mDrawerHandler;
	}

	public SubPanel getSubPanel()
	{
		return subPanel;
	}
	
	public void setSubPanel(SubPanel subPanel)
	{
		this.subPanel = subPanel;
	}
	
	public FollowCorridorServiceClient getFollowCorridorServiceClient()
	{
		return followCorridorServiceClient;
	}

	public GotoWaypointServiceClient getGotoWaypointServiceClient()
	{
		return gotoWaypointServiceClient;
	}

	public LiveTrackingServiceClient getLiveTrackingServiceClient()
	{
		return liveTrackingServiceClient;
	}

	public TrackLogServiceClient getTrackLogServiceClient()
	{
		return trackLogServiceClient;
	}
	
	public MapDownloadServiceClient getMapDownloadServiceClient()
	{
		return mapDownloadServiceClient;
	}

	public StorageServiceClient getStorageServiceClient()
	{
		return storageServiceClient;
	}

	/**
	 * Expects a sub-panel to be set. The options menu is rebuilt afterwards because menu items can
	 * depend on it.
	 */
	public void removeSubPanel() {
		rootLayout.removeView(subPanel.getView());
		subPanel = null;
		invalidateOptionsMenu();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared, then each action adds its own items again, in list order.
		menu.clear();
		for (MenuAction menuAction : menuActionList)
			menuAction.OnPrepareMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		// The drawer toggle is checked first. After that the first menu action that handles the
		// item stops the search, and false is returned when none does.
		if (mDrawerHandler.onOptionsItemSelected(item))
			return true;
		for (MenuAction menuAction : menuActionList)
		{
			if (menuAction.OnMenuClick(item))
				return true;
		}
		return false;
	}

	@Override 
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
	    
		try
		{
		    // Ids not listed here return null. The three storage dialogs cannot be cancelled and
		    // close with a single OK button.
		    switch (id) 
		    {
    			case DLG_INVALID_CACHE: 
    			{
    				bldr.setCancelable(false);
    				bldr.setTitle(R.string.nodataaccesstitle);
    				bldr.setMessage(R.string.nodataaccessmsg);
    				bldr.setNeutralButton(R.string.okbutton_label, null);
    				dialog = bldr.create();
    			    break;
    			}
    			case DLG_DISKFULL: 
    			{
    				bldr.setCancelable(false);
    				bldr.setTitle(R.string.nospacelefttitle);
    				bldr.setMessage(R.string.nospaceleftmsg);
    				bldr.setNeutralButton(R.string.okbutton_label, null);
    				dialog = bldr.create();
    			    break;
    			}
    			case DLG_READONLY_CACHE: 
    			{
    				bldr.setCancelable(false);
    				bldr.setTitle(R.string.nodataaccesstitle);
    				bldr.setMessage(R.string.readonlyaccessmsg);
    				bldr.setNeutralButton(R.string.okbutton_label, null);
    				dialog = bldr.create();
    			    break;
    			}
    			case DLG_CONFIRM_QUIT:
    			{
    				// No quit dialog is created, and null is returned, when there is no panel
    				// controller.
    				if (panelController != null)
    				{
	    				bldr.setCancelable(false);
	    				bldr.setTitle(R.string.confirmquitdlg_title);
	    				bldr.setMessage(R.string.confirmquitdlg_label);
		    			bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									SwissOnAndroid.this.finish();
								}
							});
	    				bldr.setNegativeButton(R.string.cancelbutton_label, null);
	    				dialog = bldr.create();
    				}
    				break;
    			}
		    }
		}
		catch (Exception ex)
		{
			Log.e(this, "Exception during activity's onCreateDialog:", ex);
		}
	    return dialog;
	}
	
	@Override
	protected void onActivityResult(int activityRequestCode, int resultCode, Intent data)
	{
		super.onActivityResult(activityRequestCode, resultCode, data);
		
		try
		{
			Log.i(this, "OutdoorAtlas: onActivityResult(), resultCode=" + resultCode + ", activityRequestCode=" + activityRequestCode + ", intent=" + data);
			// Only an OK result is kept. Any other result clears a pending intent, so a cancelled
			// child activity causes no action.
			if (resultCode == RESULT_OK)
				intentFromActivityResult = data;
			else
				intentFromActivityResult = null;
		}
		catch (Exception ex)
		{
			Log.e(this, "Exception during activity's onActivityResult:", ex);
		}
		finishActivity(activityRequestCode);
	}

	
	/**
	 * Passes the stored intent, which may be null, to the action-bundle dispatcher. The field is
	 * cleared even if that throws, so a bad result is not run again on the next resume.
	 */
	private void handleActivityResults()
	{
		try
		{
			ActionBundle.executeActionBundle(this, null, intentFromActivityResult);
		}
		catch (Exception ex)
		{
			Log.e(this, "Activity Result was invalid: ", ex);
		}
		intentFromActivityResult = null;
	}

	private void setupPanel()
	{
		MapConfigurator mapConfig;
		MapPosition mapPosition;
		MapPanelController datapanelController;

		Log.i(this, "OutdoorAtlas: setupPanel");
		// Map tables are refreshed before the configuration for the last used map is looked up.
		// The start position comes from the saved WGS84 coordinates and the saved scale.
		MapConfiguratorFactory.getInstance().refreshMapTables();
		mapConfig = MapConfiguratorFactory.getInstance().getMapConfig(this, null, Settings.lastMap, true);
		mapPosition = new MapPosition(MapPosition.CoordinateSystem.WGS84, Settings.lastCoordinateX, Settings.lastCoordinateY);
		datapanelController = new MapPanelController(mapConfig, mapPosition, (float) Settings.lastScale);
		((ViewGroup) rootLayout.findViewById(R.id.content_frame)).addView(datapanelController.getPanel());
		panelController = datapanelController;
		// From here on the controller gets GPS updates.
		GPS.getInstance().addListener(panelController);
		
		// Reads the comma list that onDestroy writes. Each id is tried as a shape layer first. If
		// there is no such registrar, or that layer is already on the panel, the id is then tried
		// as a map overlay, which is added only if it is not present yet.
		StringTokenizer shapeLayers = new StringTokenizer(Settings.lastShapeLayer,",");
		
		while (shapeLayers.hasMoreTokens())
		{
			try
			{
				// A token that is not a number throws here. It is caught below, so only that token
				// is skipped.
				int layerId = Integer.parseInt(shapeLayers.nextToken());
				ShapeLayerRegistrator shapeLayerRegistrator = ShapeLayerManager.getInstance().getRegistrar(layerId);
				
				if (shapeLayerRegistrator != null && panelController.getPanel().getShapeController().hasShapeLayer(shapeLayerRegistrator.getLayerName()) == false)
				{
					panelController.getPanel().getShapeController().addShapeLayer(shapeLayerRegistrator.createLayer(panelController.getPanel()));
				}
				else
				{
					MapOverlayRegistrator mapOverlayRegistrator = MapOverlayManager.getInstance().getRegistrar(layerId);
					
					if (mapOverlayRegistrator != null && panelController.getPanel().hasMapOverlay(mapOverlayRegistrator.getLayerName()) == false)
					{
						panelController.getPanel().addMapOverlay(mapOverlayRegistrator.createLayer(panelController.getPanel()));
					}
				}
			}
			catch (Exception ex)
			{
				Log.w(this,"Exception during shape layer registration:", ex);
			}
		}
		// The configuration lookup may load a different map than the saved name, so in that case
		// switchMaps(String) moves to the saved map.
		if (!panelController.getPanel().getMapConfig().getCurrentMap().getMapName().equals(Settings.lastMap))
		{
			// Loaded map differs from the last used map, so switch to it:
			switchMaps(Settings.lastMap);
		}
	}

	private void setupContentView()
	{
		Log.i(this, "OutdoorAtlas: setupContentView()");

		try
		{
			// Order matters: setOfflineMode creates mDrawerHandler, which the end of this method
			// and the options menu use, and setupPanel needs rootLayout and its content frame.
			MessageService.getInstance();
			LicenseManager.getInstance().init();
			rootLayout = (DrawerLayout) LayoutInflater.from(this).inflate(R.layout.rootlayout, null);
			setOfflineMode(Settings.isNoDownloadMaps);
			infoPanelPagerAdapter = new InfoPanelPagerAdapter(this, getSupportFragmentManager());
			setContentView(rootLayout);
			try
			{
				// Checks that the data directory exists and is readable and writable, then writes
				// and deletes a temporary file named after the current time. A failed create or
				// any exception shows the read-only dialog, and a missing or inaccessible
				// directory shows the invalid-cache dialog.
				File dataDirectory = new File(Settings.dataDirectory);
				
				if (dataDirectory.exists() && dataDirectory.canRead() && dataDirectory.canWrite())
				{
					File tstFile = new File(Settings.dataDirectory, String.valueOf(System.currentTimeMillis()) + ".tmp");

					if (!tstFile.createNewFile())
						showDialog(DLG_READONLY_CACHE);
					else
					{
						PrintWriter writer = new PrintWriter(tstFile,"UTF-8");

						writer.println("Testdummy");
						writer.close();
						tstFile.delete();
					}
				}
				else
					showDialog(DLG_INVALID_CACHE);
			}
			catch (Exception ex)
			{
				Log.e(this, "Datadirectory " + Settings.dataDirectory + " seems not to be writable:", ex);
				showDialog(DLG_READONLY_CACHE);
			}
			// Disk space is checked separately, so the disk-full dialog can appear in addition to
			// a directory warning.
			if (!HelperFunctions.isSpaceLeftOnDevice(Settings.dataDirectory))
				showDialog(DLG_DISKFULL);
			adsManager = new AdsManager(this, rootLayout);
			PluginManager.getInstance().activatePlugins();
			setupPanel();
			MessageService.getInstance().checkForMessages();
			mDrawerHandler.syncState();
			infoPanelPagerAdapter.setItem(0);
		} 
		catch (Exception ex)
		{
			Log.e(this, "Exception during activity's setupView:", ex);
		}
	}

	/**
	 * Opens the configuration named by mapScaleName at the given centre and scale. GPS locking is
	 * turned off, the saved map, scale and WGS84 coordinates are updated, and shapes are redrawn.
	 */
	public void switchMaps(String mapName, String mapScaleName,
		float scale, MapPosition center)
	{
		MapConfigurator newMapConfig;

		try
		{
			panelController.setEnabled(false);
			panelController.setLockGPSPosition(false);
			newMapConfig = MapConfiguratorFactory.getInstance().getMapConfig(this, null, mapScaleName, true);
			panelController.getPanel().close();
			panelController.getPanel().initialize(newMapConfig, center, scale);
			((OutdoorAtlasApp) getApplication()).getTracker().event(GoogleAnalyticsTracker.Category.UI_ACTION, GoogleAnalyticsTracker.Action.SWITCH_MAP, newMapConfig.getMapName());
			Settings.lastMap = panelController.getPanel().getMapConfig().getCurrentMap().getMapName();
			Settings.lastScale = panelController.getPanel().getScale();
			Settings.lastCoordinateX = center.getWGS84Longitude();
			Settings.lastCoordinateY = center.getWGS84Latitude();
			MyShapeLayer.forceRedraw(panelController.getPanel());
		}
		catch (Exception ex)
		{
			Log.e(this, "Exception during activity's switchMaps:", ex);
		}
		finally
		{
			// The controller is enabled again even when the switch failed.
			panelController.setEnabled(true);
		}
	}

	/**
	 * Keeps the same ratio between the map's own scale and the panel scale at the view centre. For
	 * example, a map scale of 25000 at panel scale 2 gives oldMapScale 12500; a new map with scale
	 * 50000 at the centre then gets panel scale 50000 / 12500 = 4.
	 */
	public void switchMaps(String mapName)
	{
		MapConfigurator newMapConfig;
		MapConfigurator oldMapConfig;
		MapPosition center;
		double oldMapScale;

		try
		{
			panelController.setEnabled(false);
			oldMapConfig = panelController.getPanel().getMapConfig();
			center = new MapPosition(panelController.getPanel().getCenter());
			oldMapScale = oldMapConfig.getCurrentMap().getMapScale(center) / panelController.getPanel().getScale();
			newMapConfig = MapConfiguratorFactory.getInstance().getMapConfig(this, oldMapConfig, mapName, true);
			// The centre, the GPS position and the rotation centre are converted to the configured
			// map coordinate system before the new map uses them.
			center.switchToCartesianSystem(Settings.mapCoordSystem);
			if (panelController.getCurrentGPSPosition() != null)
				panelController.getCurrentGPSPosition().switchToCartesianSystem(Settings.mapCoordSystem);
			if (panelController.getPanel().getRotationCenterPosition() != null)
				panelController.getPanel().getRotationCenterPosition().switchToCartesianSystem(Settings.mapCoordSystem);
			// A different configuration object means the panel must be closed and set up again.
			// When the same object is returned, only the scale is adjusted.
			if (newMapConfig != oldMapConfig)
			{
				panelController.getPanel().close();
				panelController.getPanel().getTopLeft().switchToCartesianSystem(Settings.mapCoordSystem);
				panelController.getPanel().getBottomRight().switchToCartesianSystem(Settings.mapCoordSystem);
				// If the new map cannot show the current view rectangle or the centre, the view
				// jumps to the map's warp point when it has one, that point is saved as the last
				// coordinates, and GPS locking is turned off so the view does not jump back.
				if (((newMapConfig.isLocationAvailable(panelController.getPanel().getTopLeft(), 
					 panelController.getPanel().getBottomRight()) == false) ||
				    (newMapConfig.isLocationAvailable(center,center) == false)))
				{
					MapPosition warpPoint = newMapConfig.getWarpPoint();
	
					if (warpPoint != null)
					{
						center = warpPoint;
						center.switchToCartesianSystem(Settings.mapCoordSystem);
						Settings.lastCoordinateX = center.getWGS84Longitude();
						Settings.lastCoordinateY = center.getWGS84Latitude();
					}
					panelController.setLockGPSPosition(false);
				}
				panelController.getPanel().initialize(newMapConfig, center, (float) (newMapConfig.getCurrentMap().getMapScale(center) / oldMapScale));
				// The controller is moved to the same centre the panel was set up with.
				panelController.moveMapTo(center);
			}
			else
				panelController.getPanel().setScale((float) (newMapConfig.getCurrentMap().getMapScale() / oldMapScale));
			((OutdoorAtlasApp) getApplication()).getTracker().event(GoogleAnalyticsTracker.Category.UI_ACTION, GoogleAnalyticsTracker.Action.SWITCH_MAP, newMapConfig.getMapName());
			Settings.lastMap = panelController.getPanel().getMapConfig().getCurrentMap().getMapName();
			Settings.lastScale = panelController.getPanel().getScale();
			MyShapeLayer.forceRedraw(panelController.getPanel());
		}
		catch (Exception ex)
		{
			Log.e(this, "Exception during activity's switchMaps:", ex);
		}
		finally
		{
			panelController.setEnabled(true);
		}
	}
	
	/**
	 * Works depth-first: each child is unbound and, if it is a group, its own children are handled
	 * before this group's views are removed. Any Throwable thrown by the removal is ignored.
	 */
	private static void unbindViewGroupReferences(ViewGroup viewGroup)
	{
		if (viewGroup != null)
	    {
	        int nrOfChildren = viewGroup.getChildCount();
	        
	        for (int i = 0; i < nrOfChildren; i++)
	        {
	            View view = viewGroup.getChildAt(i);
	            
	            HelperFunctions.unbindViewReferences(view);
	            if (view instanceof ViewGroup)
	                unbindViewGroupReferences((ViewGroup) view);
	        }
	        try
	        {
	            viewGroup.removeAllViews();
	        } 
	        catch (Throwable ex)
	        {
	            // ignore exception
	        }
	    }
	}

	public int getStatusBarHeight()
	{ 
	      int result = 0;
	      // Looks up the system status bar height by resource name, and returns 0 when the
	      // platform has no such resource.
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      
	      if (resourceId > 0)
	    	  result = getResources().getDimensionPixelSize(resourceId);
	      return result;
	} 	
	
	public void setOfflineMode(boolean isOfflineMode)
	{
		// setupContentView calls this with the current setting, so hasChanged is false there: no
		// toast is shown and the panel controller, which does not exist yet, is not touched.
		boolean hasChanged = (isOfflineMode != Settings.isNoDownloadMaps);
		
		// The drawer handler is rebuilt in both cases, with a red drawer icon for offline mode and
		// the normal icon otherwise.
		if (isOfflineMode)
		{
			Settings.isNoDownloadMaps = true;
			mDrawerHandler = new MyDrawerHandler(this, rootLayout, R.drawable.ic_drawer_red, R.string.object, R.string.object);
		}
		else if (!isOfflineMode)
		{
			Settings.isNoDownloadMaps = false;
			mDrawerHandler = new MyDrawerHandler(this, rootLayout, R.drawable.ic_drawer, R.string.object, R.string.object);
		}
		if (hasChanged)
		{
			if (Settings.isNoDownloadMaps)
				Toast.makeText(OutdoorAtlasApp.getContext(), 
						OutdoorAtlasApp.getContext().getString(R.string.dloaddisabled),
					Toast.LENGTH_LONG).show();
			else
			{
				Toast.makeText(OutdoorAtlasApp.getContext(), 
					OutdoorAtlasApp.getContext().getString(R.string.dloadenabled),
					Toast.LENGTH_LONG).show();
				// When downloads are turned back on, cached tiles are dropped and the panel is
				// redrawn so that tiles can be loaded again.
				getPanelController().getPanel().getTileLoader().getTileCache().clear();
				getPanelController().getPanel().invalidate();
			}
			mDrawerHandler.syncState();
		}
	}
}

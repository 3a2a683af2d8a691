/*
 * Drives the contextual action bar for the shape selected on a SimpleMapPanel. The constructor
 * registers with the panel's shape controller, the DbObject factory and GPS, and keeps the
 * selected shape; onDestroyActionMode removes all three registrations and closes the menu actions.
 * onPrepareActionMode asks the shape for its MenuAction list and lets each action fill the menu,
 * and a click goes to the first action that handles it. A selection change ends the mode, while
 * GPS updates and post-change events for the shape's own object make the shape prepare the mode
 * again on the UI thread.
 */
package ch.corridor5.opm.view.controls;

import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.devices.GPS;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectChangeListener;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.view.shapes.DescribableShape;
import ch.corridor5.opm.view.shapes.OnSelectMapShapeListener;
import ch.corridor5.opm.view.shapes.ShapeBase;
import ch.corridor5.opm.view.shapes.ShapeController;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The CallBack handler for managing interaction with an item that is being selected.
 *
 */
public class ShapesActionMode  implements ActionMode.Callback, 
OnSelectMapShapeListener, DbObjectChangeListener, LocationListener {
	private ActionMode actionMode = null; 
	private SimpleMapPanel panel = null;
	private ShapeBase selectedShape = null;
	/**
	 * Actions owned by this mode: opened when received, closed when replaced or when the mode is
	 * destroyed.
	 */
	private List<MenuAction> menuActionList = new ArrayList<MenuAction>();
	
	public ShapesActionMode(SimpleMapPanel _panel) {
		panel = _panel;
		panel.getShapeController().registerOnSelectMapShapeListener(this);
		DbObjectFactory.getInstance().registerListener(this);
		GPS.getInstance().addListener(this);
		// Fixed at construction; later handlers look the shape up again by its id to get the
		// instance now on the map.
		selectedShape = panel.getShapeController().getSelectedMapShape();
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		actionMode = mode;
		// Builds the first menu the same way as later refreshes; the stored mode is what the
		// listener callbacks act on.
		onPrepareActionMode(mode, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// A shape that a layer refresh took off the map meanwhile (e.g. just hidden) has lost its
		// object; the previous actions stay, and the mode ends on that deselection.
		if(selectedShape instanceof DescribableShape && panel.getShapeController().getShapeById(selectedShape.getId()) != null) {
			DescribableShape describableShape = (DescribableShape)selectedShape;
			
	        try {
				List<MenuAction> newMenuActionList = new ArrayList<MenuAction>();
				describableShape.registerMenuActions(newMenuActionList);
					
				// open the new actions before closing the previous ones
				for(MenuAction menuAction: newMenuActionList) {
					menuAction.open();
				}
				for(MenuAction menuAction: menuActionList) {
					menuAction.close();
				}
	
				// Reached only if getting and opening the new actions succeeded; if anything
				// throws, the error is logged and the menu is filled below from whatever list is
				// held then.
				menu.clear();
				
				menuActionList = newMenuActionList;
				
				describableShape.prepareActionMode(mode);		
	        } 
	        catch(Throwable ex) {
	        	Log.d(this, "Error during onPrepareActionMode:", ex);
	        }
		}

		for(MenuAction menuAction: menuActionList) {
			menuAction.OnPrepareMenu(menu);
		}

		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean result = false;
		for(MenuAction menuAction: menuActionList) {
			if(menuAction.OnMenuClick(item)) {
				result = true;
				// Invalidating makes the framework call onPrepareActionMode again, so the actions
				// are rebuilt after each handled click.
				if(menuActionList.size() > 0)
					mode.invalidate();
				break;
			}
		}
		return result;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		GPS.getInstance().removeListener(this);
		DbObjectFactory.getInstance().unregisterListener(this);
		ShapeController shapeController = panel.getShapeController();
		if(shapeController != null) {
			shapeController.removeOnSelectMapShapeListener(this);
		}

		for(MenuAction menuAction: menuActionList) {
			menuAction.close();
		}
		menuActionList.clear();
	}

	@Override
	public void onSelectChanged(ShapeBase theShape) {
		// The Thread serves only as a Runnable: its run executes on the UI thread and no thread is
		// started.
		OutdoorAtlasApp.getMainActivity().runOnUiThread(new Thread(new Runnable() {
			@Override
			public void run() {
				if(actionMode != null) {
					// Null until onCreateActionMode has run; finishing leads to
					// onDestroyActionMode, which drops all the registrations.
					actionMode.finish();
				}
			}
		}));
	}

	@Override
	public void OnCreate(DbObject createdDbObject) {
		
	}

	@Override
	public void OnPostCreation(DbObject createdDbObject) {
		
	}

	@Override
	public void OnDelete(DbObject deletedDbObject) {
		
	}

	@Override
	public void OnPostChange(DbObject createdDbObject) {
		if(selectedShape == null) return;
		ShapeBase myShape = panel.getShapeController().getShapeById(selectedShape.getId());
		if(myShape == null) return;
		// Assumes the shape's attached object is a DbObject.
		DbObject actionDbObject = (DbObject)myShape.getAttachedObject();
		if(actionDbObject == null) return;
		// Only a change to this shape's own object counts: an event for object id 12 is ignored
		// unless the shape's object also has id 12.
		if(myShape instanceof DescribableShape && actionDbObject.getId() == createdDbObject.getId()) {
			final DescribableShape describableShape = (DescribableShape) myShape;
			OutdoorAtlasApp.getMainActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					describableShape.prepareActionMode(actionMode);		
				}});
		}
	}

	@Override
	public void OnChange(DbObject changedDbObject) {
		
	}

	@Override
	public void onDraw(Canvas screenCanvas) {
		
	}

	@Override
	public void onLocationChanged(Location location) {
		if(selectedShape == null) return;
		// Looked up by id again, so a shape that has meanwhile left the map gets no refresh.
		ShapeBase myShape = panel.getShapeController().getShapeById(selectedShape.getId());
		if(myShape == null) return;
		if(myShape instanceof DescribableShape) {
			final DescribableShape describableShape = (DescribableShape) myShape;
			OutdoorAtlasApp.getMainActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					describableShape.prepareActionMode(actionMode);		
				}});
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}

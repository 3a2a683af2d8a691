/*
 * Describes one shape layer to the manager: its id, display name, icon and class, how it adds its
 * entry to a submenu, and how it creates the layer for a map panel.
 */
package ch.corridor5.opm.shapelayers;

import android.graphics.drawable.Drawable;

import ch.corridor5.opm.view.controls.SimpleMapPanel;

import com.actionbarsherlock.view.SubMenu;

public interface ShapeLayerRegistrator {
	
	public String getLayerName();
	public int getLayerId();
	
	public Drawable getLayerIcon();
	
	public void getMenu(SimpleMapPanel mapPanel, SubMenu menu, int groupId);

	/** get the class that defines this shapelayer */
	public Class<? extends ShapeLayer> getShapeLayerClass();
	
	public ShapeLayer createLayer(SimpleMapPanel mapPanel);
	
}

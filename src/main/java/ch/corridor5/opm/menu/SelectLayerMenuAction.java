/*
 * Builds a Layers submenu in group 4 that lists shape layers and map overlays together, sorted by
 * layer name, with each registrar adding its own item. A click in group 4 toggles the matching
 * layer on the map panel. The item id is looked up first among shape layer registrars, then among
 * map overlay registrars. Adding a layer is reported as an analytics event, removing one is not.
 * After a matched toggle the options menu is invalidated so the submenu is rebuilt from the new
 * layer state.
 */
package ch.corridor5.opm.menu;

import ch.corridor5.opm.GoogleAnalyticsTracker;
import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.mapoverlay.MapOverlayManager;
import ch.corridor5.opm.mapoverlay.MapOverlayRegistrator;
import ch.corridor5.opm.shapelayers.ShapeLayerManager;
import ch.corridor5.opm.shapelayers.ShapeLayerRegistrator;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectLayerMenuAction implements MenuAction {

  @Override
  public void open() {
  }

  @Override
  public void close() {
  }
  
  /**
   * builds the layer submenu
   */
  @Override
  public void OnPrepareMenu(Menu menu) {
    // Group 4 must match the group handed to the registrars' getMenu and the check in OnMenuClick.
    SubMenu myMenu = menu.addSubMenu(4, 0, 0, R.string.MENU_LAYERS);
    myMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    myMenu.setIcon(R.drawable.tables);

    MapPanelController panelController = OutdoorAtlasApp.getMainActivity().getPanelController();
    ShapeLayerRegistrator shapeLayers[] = ShapeLayerManager.getInstance().getRegistrars();
    MapOverlayRegistrator mapOverlayLayers[] = MapOverlayManager.getInstance().getRegistrars();

    // shape layers and map overlays are listed together, sorted by name
    List<Object> layerList = new ArrayList<Object>();
    layerList.addAll(Arrays.asList(shapeLayers));
    layerList.addAll(Arrays.asList(mapOverlayLayers));
    
    Collections.sort(layerList, new LayerComparator());
    
    // The list mixes both registrar types, so each element is cast back to its own type before it
    // adds its item.
    for (Object layer : layerList) {
      if (layer instanceof ShapeLayerRegistrator) {
        ((ShapeLayerRegistrator) layer).getMenu(panelController.getPanel(), myMenu, 4);
      } else if (layer instanceof MapOverlayRegistrator) {
        ((MapOverlayRegistrator) layer).getMenu(panelController.getPanel(), myMenu, 4);
      }
    }

  }

  /**
   * runs on user menu-item click event
   * 
   * @return returns TRUE if the event was handled by this handler, otherwise FALSE
   */
  @Override
  public boolean OnMenuClick(MenuItem item) {
    boolean processed = false;

    if (item.getGroupId() == 4) {
      // Shape layers are tried first; if both managers knew the same id, the shape layer would be
      // toggled.
      ShapeLayerRegistrator shapeLayerRegistrar = ShapeLayerManager.getInstance().getRegistrar(item.getItemId());
      if (shapeLayerRegistrar != null) {
        MapPanelController panelController = OutdoorAtlasApp.getMainActivity().getPanelController();
        // Toggled by layer name: a present layer is removed, an absent one is created by the
        // registrar for the current panel.
        if (panelController.getPanel().getShapeController().hasShapeLayer(shapeLayerRegistrar.getLayerName()) ) {
          panelController.getPanel().getShapeController().removeShapeLayer(shapeLayerRegistrar.getLayerName());
        } else {
          panelController.getPanel().getShapeController().addShapeLayer(shapeLayerRegistrar.createLayer(panelController.getPanel()));
          ((OutdoorAtlasApp) OutdoorAtlasApp.getMainActivity().getApplication()).getTracker()
            .event(GoogleAnalyticsTracker.Category.UI_ACTION, GoogleAnalyticsTracker.Action.ADD_LAYER, shapeLayerRegistrar.getLayerName());

        }
      } else {
        MapOverlayRegistrator mapOverlayRegistrar = MapOverlayManager.getInstance().getRegistrar(item.getItemId());
        if (mapOverlayRegistrar != null) {
          SimpleMapPanel panel = OutdoorAtlasApp.getMainActivity().getPanelController().getPanel();
          if (panel.hasMapOverlay(mapOverlayRegistrar.getLayerName())) {
            panel.removeMapOverlay(mapOverlayRegistrar.getLayerName());
          } else {
            panel.addMapOverlay(mapOverlayRegistrar.createLayer(panel));
            ((OutdoorAtlasApp) OutdoorAtlasApp.getMainActivity().getApplication()).getTracker()
              .event(GoogleAnalyticsTracker.Category.UI_ACTION, GoogleAnalyticsTracker.Action.ADD_LAYER, mapOverlayRegistrar.getLayerName());
          }
        }
      }
      // recreate the menu
      if (shapeLayerRegistrar != null || MapOverlayManager.getInstance().getRegistrar(item.getItemId()) != null) {
        // The menu is rebuilt only when the id matched a registrar in either manager.
        OutdoorAtlasApp.getMainActivity().invalidateOptionsMenu();
      }
      // Any group 4 click counts as handled, even one that matches no registrar.
      processed = true;
    }
    return processed;
  }
  
   /**
    * helper class to handle compare two MapLayer (ShapeLayers and MapOverlays)
    *
    */
  class LayerComparator implements Comparator<Object> {
    /**
     * SECONDARY strength ignores case but keeps accents, so "Roads" and "roads" compare equal
     * while "é" and "e" do not.
     */
    private Collator collator = null;
     
    public LayerComparator() {
      collator = Collator.getInstance();
      collator.setStrength(Collator.SECONDARY);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
      
      // Objects of any other type fall back to toString.
      String lhsStr = lhs.toString();
      if (lhs instanceof ShapeLayerRegistrator) {
        lhsStr = ((ShapeLayerRegistrator) lhs).getLayerName();
      } else if (lhs instanceof MapOverlayRegistrator) {
        lhsStr = ((MapOverlayRegistrator) lhs).getLayerName();
      }
      
      String rhsStr = rhs.toString();
      if (rhs instanceof ShapeLayerRegistrator) {
        rhsStr = ((ShapeLayerRegistrator) rhs).getLayerName();
      } else if (rhs instanceof MapOverlayRegistrator) {
        rhsStr = ((MapOverlayRegistrator) rhs).getLayerName();
      }

      return collator.compare(lhsStr, rhsStr);
    }
    
    @Override
    public boolean equals(Object object) {
      // Comparator.equals only compares comparators; sorting uses compare alone.
      return false;
    }
  };
}

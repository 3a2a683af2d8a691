/*
 * Manages saved map views called favorites, shown as a submenu. The first item creates a favorite
 * from the current view, and each following item restores one. A favorite is a DbObject that
 * stores the map name, the map scale name, the zoom scale, the WGS84 centre as "lon,lat", an order
 * number and a comma-separated list of shape layer and overlay names. getFavorites loads the
 * favorites once from DbObjectFactory into favoritesList, sorted by order, and this cached order
 * is what links submenu item ids to favorites. Creating a favorite goes through EnterTextDlg,
 * whose onYesClicked checks the name and calls createFavorite; close drops the cache so the next
 * prepare reloads it.
 */
package ch.corridor5.opm.menu;

import android.app.Activity;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.fragmentdlg.EnterTextDlg;
import ch.corridor5.opm.fragmentdlg.MessageDlg;
import ch.corridor5.opm.mapoverlay.MapOverlay;
import ch.corridor5.opm.mapoverlay.MapOverlayManager;
import ch.corridor5.opm.mapoverlay.MapOverlayRegistrator;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.model.MapPosition.CoordinateSystem;
import ch.corridor5.opm.shapelayers.ShapeLayer;
import ch.corridor5.opm.shapelayers.ShapeLayerManager;
import ch.corridor5.opm.shapelayers.ShapeLayerRegistrator;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObject.Attribute;
import ch.corridor5.opm.tracker.DbObject.ObjectType;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ManageFavoritesMenuAction implements MenuAction, EnterTextDlg.EnterTextDlgListener {

    /**
     * Favorites get item ids from 2 upward, so an id minus 2 is the favorite's index in the sorted
     * list.
     */
    public static final int MENUACTION_FAV_ADD = 1;

    /**
     * Null means the favorites have not been loaded or the load failed; close sets it back to
     * null.
     */
    private List<DbObject> favoritesList = null;
    private Activity activity = null;

    /**
     * Constructor.
     * @param activity main activity
     */
    public ManageFavoritesMenuAction(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void open() {
        // nothing to do
    }

    @Override
    public void close() {
        if (favoritesList != null) {
            favoritesList.clear();
        }
        favoritesList = null;
    }

    @Override
    public void OnPrepareMenu(Menu menu) {
        SubMenu subMenu;
        // The submenu and all its items share group MENUACTION_FAVORITES, so OnMenuClick tells
        // them apart by item id alone.
        subMenu = menu.addSubMenu(MENUACTION_FAVORITES, 0, Menu.NONE, R.string.MENU_MAPS);
        subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        subMenu.setIcon(R.drawable.ratingimportant);
        subMenu.add(MENUACTION_FAVORITES, MENUACTION_FAV_ADD, Menu.NONE, R.string.new_fav);

        // For example, three favorites in sorted order get ids 2, 3 and 4, and OnMenuClick maps id
        // 3 back to index 1.
        int counter = MENUACTION_FAV_ADD + 1;
        for (DbObject favorite : this.getFavorites()) {
            // A favorite without a FavoriteName gets an empty title.
            subMenu.add(MENUACTION_FAVORITES, counter++, Menu.NONE,
                    favorite.getAttributeValue(Attribute.FavoriteName, ""));
        }
    }

    @Override
    public boolean OnMenuClick(MenuItem item) {
        boolean processed = false;

        if (item.getGroupId() == MenuAction.MENUACTION_FAVORITES) {
            processed = true;
            // Item id 0 is the submenu entry itself; it counts as handled but matches neither
            // branch.
            if (item.getItemId() == MENUACTION_FAV_ADD) {
                EnterTextDlg.getAsDialog(activity,
                        OutdoorAtlasApp.getContext().getString(R.string.new_fav),
                        OutdoorAtlasApp.getContext().getString(R.string.enter_name_fav), "", this).show();

            } else if (item.getItemId() > 1) {
                // This index depends on the cached list still having the order it had when the
                // submenu was built.
                DbObject clickedFavorite = this.getFavorites().get(item.getItemId() - MENUACTION_FAV_ADD - 1);
                // An empty FavoriteLayers value splits into one empty name, which the add loops
                // further down skip.
                String[] favLayers = clickedFavorite.getAttributeValue(
                        Attribute.FavoriteLayers, "").split(",");

                // remove layers that are not in the favorite
                for (ShapeLayer shapeLayer : OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getShapeController().getShapeLayers()) {
                    boolean remove = true;
                    for (int idx = 0; idx < favLayers.length; idx++) {
                        if (favLayers[idx].equals(shapeLayer.getName())) {
                            // already exists, no need to add it
                            // second part is that we must not delete it
                            // when changing the maps
                            favLayers[idx] = "";
                            remove = false;
                            break;
                        }
                    }
                    if (remove) {
                        OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getShapeController().removeShapeLayer(shapeLayer.getName());
                    }
                }

                // remove map overlays that are not in the favorite
                for (MapOverlay mapOverlay : OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getMapOverlays()) {
                    boolean remove = true;
                    for (int idx = 0; idx < favLayers.length; idx++) {
                        if (favLayers[idx].equals(mapOverlay.getName())) {
                            // already exists, no need to add it
                            // second part is that we must not delete it
                            // when changing the maps
                            favLayers[idx] = "";
                            remove = false;
                            break;
                        }
                    }
                    if (remove) {
                        OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().removeMapOverlay(mapOverlay.getName());
                    }
                 }

                // Missing attributes fall back to empty map names, scale 1.0 and position 0,0.
                // Malformed stored numbers make parseFloat or parseDouble throw
                // NumberFormatException.
                String newMapName = clickedFavorite.getAttributeValue(Attribute.FavoriteMap, "");
                String newMapScaleName = clickedFavorite.getAttributeValue(Attribute.FavoriteMapScale, "");
                float newScale = Float.parseFloat(clickedFavorite.getAttributeValue(Attribute.FavoriteScale, "1.0"));
                // The position is stored as "longitude,latitude", as createFavorite writes it, and
                // passed in that order to the WGS84 MapPosition.
                String[] coords = (clickedFavorite.getAttributeValue(Attribute.FavoritePosition, "0,0")).split(",");
                MapPosition newCenter = new MapPosition(CoordinateSystem.WGS84, Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));

                // The maps are switched before layers are added, so new layers are created for the
                // panel that already shows the favorite's map.
                OutdoorAtlasApp.getMainActivity().switchMaps(newMapName, newMapScaleName, newScale, newCenter);

                // Add new map layers
                for (String lay : favLayers) {
                    if (!"".equals(lay)) {
                        ShapeLayerRegistrator registrator = ShapeLayerManager.getInstance().getRegistrar(lay);
                        if (registrator != null) {
                            ShapeLayer shapeLayer = registrator.createLayer(OutdoorAtlasApp.getMainActivity().getPanelController().getPanel());
                            OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getShapeController().addShapeLayer(shapeLayer);
                        }
                    }
                }

                // Add new map overlays
                for (String lay : favLayers) {
                    if (!"".equals(lay)) {
                        MapOverlayRegistrator registrator = MapOverlayManager.getInstance().getRegistrar(lay);
                        if (registrator != null) {
                            MapOverlay mapOverlay = registrator.createLayer(OutdoorAtlasApp.getMainActivity().getPanelController().getPanel());
                            OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().addMapOverlay(mapOverlay);
                        }
                    }
                }

                OutdoorAtlasApp.getMainActivity().invalidateOptionsMenu();
            }
        }

        return processed;
    }

    /**
     * If loading fails, the error is logged and shown as a toast. A new empty list is returned and
     * not cached, so the next call tries to load again.
     */
    private List<DbObject> getFavorites() {

        if (favoritesList == null) {
            try {
                favoritesList = DbObjectFactory.getInstance().getDbObjects(ObjectType.Favorite);
                favoritesList = ManageFavoritesMenuAction.sortFavoritesByOrder(favoritesList);
            } catch (DbObjectException e) {
                Log.e(this, "Could not read favorites.", e);
                e.showToast(this.activity, this.activity.getString(R.string.clearaccesskey_desc3));
            }
        }

        if (favoritesList == null) {
            return new ArrayList<DbObject>();
        }
        return favoritesList;
    }

    /**
     * Captures the panel's current map, scale, centre and layers, saves them as a new favorite,
     * and adds it to the cached list.
     */
    private void createFavorite(String favoriteName) {

        String mapName = OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getMapConfig().getMapName();
        String mapScaleName = OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getMapConfig().getCurrentMap().getMapName();
        String scale = Float.toString(OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getScale());
        String centerX = Double.toString(OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getCenter().getWGS84Longitude());
        String centerY = Double.toString(OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getCenter().getWGS84Latitude());

        StringBuilder layers = new StringBuilder();
        for (ShapeLayer shapeLayer : OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getShapeController().getShapeLayers()) {
            // A comma is added only after something has been appended, so a shape layer "A" and an
            // overlay "B" give "A,B".
            if (!layers.toString().isEmpty()) {
                layers.append(",");
            }
            layers.append(shapeLayer.getName());
        }
        for (MapOverlay mapOverlay : OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getMapOverlays()) {
            if (!layers.toString().isEmpty()) {
                layers.append(",");
            }
            layers.append(mapOverlay.getName());
        }

        try {
            DbObject dbObject = new DbObject(DbObject.ObjectType.Favorite);
            dbObject.setAttribute(Attribute.FavoriteName, favoriteName);
            dbObject.setAttribute(Attribute.FavoriteLayers, layers.toString());
            dbObject.setAttribute(Attribute.FavoriteScale, scale);
            dbObject.setAttribute(Attribute.FavoritePosition, centerX + "," + centerY);
            dbObject.setAttribute(Attribute.FavoriteMap, mapName);
            dbObject.setAttribute(Attribute.FavoriteMapScale, mapScaleName);
            // always set the order to bottom
            dbObject.setAttribute(Attribute.FavoriteOrder, 99999);
            dbObject.saveAll();

            // update the favorites list
            this.getFavorites().add(dbObject);
            // Sorting again after the append keeps the cache in the order that the submenu ids
            // rely on.
            favoritesList = ManageFavoritesMenuAction.sortFavoritesByOrder(this.getFavorites());

            OutdoorAtlasApp.getMainActivity().invalidateOptionsMenu();


        } catch (DbObjectException e) {
            Log.e(this, "Could not insert new favorite.", e);
            e.showToast(this.activity, this.activity.getString(R.string.clearaccesskey_desc3));
        }
    }

    /**
     * Sorts the list of favorite by the order that is set in the favorite.
     * @param favList list of favorites
     * @return sorted list of favorites
     */
    public static List<DbObject> sortFavoritesByOrder(List<DbObject> favList) {

        // Sorts the given list in place and returns that same list. Order values are compared as
        // integers, and a non-numeric value makes parseInt throw NumberFormatException.
        Collections.sort(favList, new Comparator<DbObject>() {
            @Override
            public int compare(DbObject value1, DbObject value2) {
                Integer order1 = Integer.parseInt(value1.getAttributeValue(
                        Attribute.FavoriteOrder, Integer.valueOf(99999)));
                Integer order2 = Integer.parseInt(value2.getAttributeValue(
                        Attribute.FavoriteOrder, Integer.valueOf(99999)));
                return order1.compareTo(order2);
            }

            @Override
            public boolean equals(Object object) {
                return false;
            }
        });

        return favList;
    }

    /**
     * Sorts the list of favorite by the name of the favorite.
     * @param favList list of favorites
     * @return sorted list of favorites
     */
    public static List<DbObject> sortFavoritesByNames(List<DbObject> favList) {

        // Sorts the names first, then rebuilds the object list by matching each sorted name to the
        // first favorite not yet used that has that name. Because matched favorites are removed
        // from remaining, duplicate names map to distinct favorites. The result is a new list and
        // the input list is left as it was.
        List<String> favoritesNameList = new ArrayList<String>(favList.size());
        for (DbObject favorite : favList) {
            favoritesNameList.add(favorite.getAttributeValue(Attribute.FavoriteName, ""));
        }

        Collections.sort(favoritesNameList, new Comparator<String>() {
            private Collator collator = Collator.getInstance();

            @Override
            public int compare(String value1, String value2) {
                // SECONDARY strength ignores case but not accents, so "berg" and "Berg" compare
                // equal while "Berg" and "Bérg" do not. The collator uses the default locale.
                collator.setStrength(Collator.SECONDARY);
                return collator.compare(value1.toString(), value2.toString());
            }

            @Override
            public boolean equals(Object object) {
                return false;
            }
        });

        List<DbObject> newFavoritesList = new ArrayList<DbObject>(favList.size());
        List<DbObject> remaining = new ArrayList<DbObject>(favList);
        for (String favoritesName : favoritesNameList) {
            for (int idx = 0; idx < remaining.size(); idx++) {
                DbObject favorite = remaining.get(idx);
                String name = favorite.getAttributeValue(Attribute.FavoriteName, "");
                if (name.equals(favoritesName)) {
                    newFavoritesList.add(favorite);
                    remaining.remove(idx);
                    break;
                }
            }
        }

        return newFavoritesList;
    }

    @Override
    public void onYesClicked(Activity dlgActivity, String enteredText) {
        // Names that are null, empty or only whitespace bring up a warning. Any other text is
        // stored as entered, without trimming.
        if ((enteredText == null) || (enteredText.trim().length() <= 0)) {
            MessageDlg.getAsDialog(activity, activity.getString(R.string.warningdlg_title),
                    activity.getString(R.string.warninginvalidnamedlg_label), null).show();

        } else {
            createFavorite(enteredText);
        }
    }

    @Override
    public void onNoClicked(Activity dlgActivity) {
        // Nothing to do
    }
}

/*
 * Keeps one process-wide table of layer registrators keyed by layer id, and hands them out by id,
 * by name or as an array sorted by name. The single instance is built on the first getInstance()
 * call, and its constructor registers the built-in layers. Plugins add more through
 * registerPlugin. A registrator added with an id already in the table replaces the older one.
 * DefaultRegistrator describes a layer by id, name, class and icon, builds its checkable menu
 * entry and creates the layer by reflection, while StringComparator supplies the locale-aware
 * ordering used by getRegistrars.
 */
package ch.corridor5.opm.shapelayers;

import android.graphics.drawable.Drawable;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.hikr.HikrLayer;
import ch.corridor5.opm.outdooractive.shapelayer.OutdoorActiveLayer;
import ch.corridor5.opm.outdooractive.shapelayer.OutdoorActiveToursLayer;
import ch.corridor5.opm.plugins.Plugin;
import ch.corridor5.opm.trails.ch.SchweizMobilLayer;
import ch.corridor5.opm.trails.ch.TrailLayer;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.view.controls.SimpleMapPanel;
import ch.corridor5.opm.view.shapes.MyShapeLayer;
import ch.corridor5.opm.wikipedia.WikipediaLayer;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.lang.reflect.Constructor;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * The ShapeLayerManager is a singleton class, that allows to register new ShapeLayers.
 */
public class ShapeLayerManager {

	/**
	 * The LAYERID values are the keys under which registrators are stored, and in
	 * DefaultRegistrator.getMenu they are also the ids of the menu items, so each registered layer
	 * needs a distinct one.
	 */
	public static final int LAYERID_WIKIPEDIA = 1000;
	public static final int LAYERID_SWISSHIKINGTRAILS = 1100;
	public static final int LAYERID_OUTDOORACTIVETOURS = 1200;
	public static final int LAYERID_OUTDOORACTIVEHIKINGTRAILS = 1300;
	public static final int LAYERID_OUTDOORACTIVEBIKETRAILS = 1400;
	public static final int LAYERID_SWISSMETEO = 1500;
	public static final int LAYERID_SWISSPUBLICTRANSPORT = 1600;
	public static final int LAYERID_HUTS = 1700;
	public static final int LAYERID_OUTDOORACTIVETRANSALP = 1800;
	
	public static final int LAYERID_WILDLIFEPROTECTION = 1900;
	public static final int LAYERID_SCHWEIZMOBIL = 2000;
	public static final int LAYERID_SKIROUTEN = 2100;
	public static final int LAYERID_HIKRTOURS = 2200;
	public static final int LAYERID_UTNOSOMMER = 2210;
	public static final int LAYERID_UTNOWINTER = 2220;
	public static final int LAYERID_UTNOTOURS = 2230;
	public static final int LAYERID_MYSHAPES = 2300;
	public static final int LAYERID_SKITOURENGURU = 2400;

	public static final int LAYER_WILDLIFEPROTECTION = 200;
	public static final int LAYER_SWISSHIKINGTRAILS = 300;
	public static final int LAYER_SKIROUTEN = 310;
	public static final int LAYER_SCHWEIZMOBIL = 320;
	public static final int LAYER_SKITOURENGURU = 330;
	public static final int LAYER_GENERALOVERLAYS_OBJ = 350;
	public static final int LAYER_TRACKLOGS = 400;
	public static final int LAYER_ROUTES = 410;
	public static final int LAYER_WIKIPEDIA = 500;
	public static final int LAYER_OUTDOORACTIVETOURS = 510;
	public static final int LAYER_HIKRTOURS = 520;
	public static final int LAYER_SWISSMETEO = 530;
	public static final int LAYER_HUTS = 540;
	public static final int LAYER_SWISSPUBLICTRANSPORT = 550;
	public static final int LAYER_GENERALOVERLAYS_POIS = 560;
	public static final int LAYER_WAYPOINTS = 570;
	
	/**
	 * Hashtable synchronizes each single call, but the iteration order of its keys and values is
	 * unspecified, so lookup by name and ties when sorting do not follow registration order.
	 */
	private Hashtable<Integer, ShapeLayerRegistrator> shapeLayerRegistrators = new Hashtable<Integer, ShapeLayerRegistrator>();

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// SINGLETON PART
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	   /**
	    * Static inner class to provides lazy instantiation
	    */
	   private static class SingletonHolder {
	      /**
	       * The JVM initializes SingletonHolder, and so runs the constructor, only when
	       * getInstance first reads this field, and class initialization happens once even with
	       * several threads.
	       */
	      private static final ShapeLayerManager instance = new ShapeLayerManager(); 
	   }

	   /**
	    * Access method for the singleton instance.
	    */
	   public static ShapeLayerManager getInstance() {
	      return SingletonHolder.instance;
	   }

	   /**
	    * Constructor. It should only be called via the getInstance() function. 
	    */
	   public ShapeLayerManager() {
			// register the layers we ship:
			addRegistrar(	new DefaultRegistrator(LAYERID_WIKIPEDIA, 
								OutdoorAtlasApp.getContext().getString(R.string.wikipedia_title), 
								WikipediaLayer.class,
								(OutdoorAtlasApp.getContext().getResources().getDrawable(R.drawable.wikipedia))));

			// No icon is passed here, so getLayerIcon falls back to the default table drawable.
			addRegistrar(	new DefaultRegistrator(LAYERID_MYSHAPES, 
								OutdoorAtlasApp.getContext().getString(R.string.myshape_layername), 
								MyShapeLayer.class));

			
			// These registrator classes choose their own ids; one that matched an id already added
			// would replace that entry.
			addRegistrar(new TrailLayer.MyRegistrator(OutdoorAtlasApp.getContext().getString(R.string.swisshikingtrails_layername) ));

			addRegistrar(new SchweizMobilLayer.MyRegistrator(OutdoorAtlasApp.getContext().getString(R.string.schweizmobil_layername) ));

			addRegistrar(	new DefaultRegistrator(LAYERID_OUTDOORACTIVETOURS, 
								OutdoorAtlasApp.getContext().getString(R.string.outdooractivelayer), 
								OutdoorActiveToursLayer.class,
								(OutdoorAtlasApp.getContext().getResources().getDrawable(R.drawable.outdooractive))));
			
			addRegistrar(	new DefaultRegistrator(LAYERID_HIKRTOURS, 
								OutdoorAtlasApp.getContext().getString(R.string.hikrshapelayer), 
								HikrLayer.class,
								(OutdoorAtlasApp.getContext().getResources().getDrawable(R.drawable.hikr))));

			// The three OutdoorActiveLayer registrators share one class and differ only in id,
			// display name and the third string handed to that class.
			addRegistrar(new OutdoorActiveLayer.MyRegistrator(LAYERID_OUTDOORACTIVEHIKINGTRAILS, 
					OutdoorAtlasApp.getContext().getString(R.string.outdooractive_wawe_layer),  "wanderwege" ));
			
			addRegistrar(new OutdoorActiveLayer.MyRegistrator(LAYERID_OUTDOORACTIVEBIKETRAILS, 
					OutdoorAtlasApp.getContext().getString(R.string.outdooractive_rawe_layer),  "radwege" ));

			addRegistrar(new OutdoorActiveLayer.MyRegistrator(LAYERID_OUTDOORACTIVETRANSALP, 
					OutdoorAtlasApp.getContext().getString(R.string.outdooractive_mtb_layer),  "transalp" ));


	   }


	/**
	 * Used by plugins to register their shape layers.
	 * 
	 * @param plugin
	 */
	public void registerPlugin(Plugin plugin) {
		// Catching Throwable rather than only Exception keeps an Error raised by a plugin from
		// escaping; the failure is logged together with the plugin's app.name setting.
		try {
			plugin.registerShapeLayers();
		} catch (Throwable e) {
			Log.w(this, "ShapeLayer registration failed for plugin " + plugin.getConfig("app.name"), e);
		}
		
	}

	
	////////////////////////
	
	/**
	 * Add a new ShapeLayerRegistrator to our internal list. We override id's that are already present.
	 * 
	 * @param registrator
	 */
	public void addRegistrar(ShapeLayerRegistrator registrator) {
		// A null registrator throws NullPointerException at getLayerId() before anything is
		// stored.
		shapeLayerRegistrators.put(registrator.getLayerId(), registrator);
	}

	
	/**
	 * Returns the layer with the given id.
	 */
	public ShapeLayerRegistrator getRegistrar(int id) {
		return shapeLayerRegistrators.get(id);
	}

	
	/**
	 * Returns the layer with the given name.
	 */
	public ShapeLayerRegistrator getRegistrar(String name) {
		// This is a linear scan. With duplicate names, which match is returned depends on
		// Hashtable order. A registrator whose name is null throws NullPointerException, and a
		// null argument matches nothing.
		for (int id : shapeLayerRegistrators.keySet()) {
			ShapeLayerRegistrator registrator = shapeLayerRegistrators.get(id);
			if (registrator.getLayerName().equals(name)) {
				return registrator;
			}
		}
		return null;
	}


	/**
	 * Returns a list of all shape layer registrators, sorted by name.
	 * 
	 */
	public ShapeLayerRegistrator[] getRegistrars() {
		// get all registrators and sort them by name; registrators that share a name are all kept
		List<ShapeLayerRegistrator> l = new ArrayList<ShapeLayerRegistrator>(shapeLayerRegistrators.values());
		
		// At SECONDARY strength, names that differ only in case, e.g. "hikr" and "Hikr", compare
		// as equal; the stable sort then keeps them in the copied values' order, which Hashtable
		// leaves unspecified.
		final StringComparator stringComparator = new StringComparator();
		Collections.sort(l, new Comparator<ShapeLayerRegistrator>() {
			public int compare(ShapeLayerRegistrator lhs, ShapeLayerRegistrator rhs) {
				return stringComparator.compare(lhs.getLayerName(), rhs.getLayerName());
			}
		});
		
		// The array is a fresh copy, so reordering it does not change the table.
		ShapeLayerRegistrator[] result = l.toArray(new ShapeLayerRegistrator[l.size()]);

		return result;

	}
	

	
	/**
	 * This drops the built-in registrators too; the constructor does not run again, so they stay
	 * gone until added back with addRegistrar.
	 */
	public void clear() {
		shapeLayerRegistrators.clear();
	}

	
	///////////////////////////////////////////////////////////////////
	// IMPLEMENATION
	///////////////////////////////////////////////////////////////////
	
	public static class DefaultRegistrator implements ShapeLayerRegistrator {

		private int layerId;
		private String layerName;
		/**
		 * With a raw Class, the constructors accept any class; one that is not a ShapeLayer only
		 * shows up when the cast in createLayer fails and is logged.
		 */
		private Class layerClass;
		/**
		 * This may be null, in which case getLayerIcon substitutes a default.
		 */
		private Drawable layerIcon;

		public DefaultRegistrator(int layerId, String layerName, Class layerClass) {
			this(layerId, layerName, layerClass, null);
		}
	
		public DefaultRegistrator(int layerId, String layerName, Class layerClass, Drawable layerIcon) {
			this.layerId = layerId;
			this.layerName = layerName;
			this.layerClass = layerClass;
			this.layerIcon = layerIcon;
		}

		
		@Override
		public String getLayerName() {
			return layerName;
		}
	
		@Override
		public int getLayerId() {
			return layerId;
		}
		
		@Override
		public Class<? extends ShapeLayer> getShapeLayerClass() {
			return layerClass;
		}
	
		@Override
		public Drawable getLayerIcon() {
			// Without an icon, the default table drawable is fetched from resources again on every
			// call.
			return layerIcon != null ? layerIcon : (OutdoorAtlasApp.getContext().getResources().getDrawable(R.drawable.tables));
		}

		
		@Override
		public void getMenu(SimpleMapPanel mapPanel,
				SubMenu menu, int groupId) {
	
			// The item id equals the layer id, which is also the key getRegistrar(int) takes.
			MenuItem m = menu.add(groupId, getLayerId(), 0, getLayerName()).setCheckable(true);
			// The check mark follows hasShapeLayer for this registrator's name, not its id.
			if (mapPanel.getShapeController().hasShapeLayer(getLayerName())) {
				m.setChecked(true);
			} else {
				m.setChecked(false);
			}
			m.setIcon(getLayerIcon());

			m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
		}		
		
		/**
		 * Creates an instance of the ShapeLayer that this registrator builds for.
		 * We look for a constructor in this class that takes SimpleMapPanel and ShapeLayerRegistrator as parameters.
		 *
		 * @param mapPanel
		 * @return
		 */
		public ShapeLayer createLayer(SimpleMapPanel mapPanel) {
			ShapeLayer layer = null;
			if (layerClass != null) {
				try {
					// The constructor must take exactly (SimpleMapPanel, ShapeLayerRegistrator) in
					// that order. A missing constructor, an exception thrown inside it, or a class
					// that is not a ShapeLayer all end in the catch, so callers get null.
					Constructor constructor = layerClass.getDeclaredConstructor( new Class[]{SimpleMapPanel.class, ShapeLayerRegistrator.class});
					layer = (ShapeLayer) constructor.newInstance(new Object[]{mapPanel, this});
				} catch (Exception e) {
					Log.w(this, "Creation of ShapeLayer failed:", e);
				}
				
			}
			return layer;
		}

	}

	class StringComparator implements Comparator<String> {
		public StringComparator() {

			super();

			// Collator.getInstance() uses the default locale, so the order of layer names follows
			// the device language.
			collator = Collator.getInstance();
			// make it case insensitive:
			collator.setStrength(Collator.SECONDARY);
		}

		private Collator collator = null;

		/*
		 * (non-Javadoc)
		 *
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(String o1, String o2) {

			// A null name throws NullPointerException at toString() before the collator is
			// reached.
			return collator.compare(o1.toString(), o2.toString());
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.util.Comparator#equals(java.lang.Object)
		 */
		public boolean equals(Object o2) {

			return false;
		}

	}


}

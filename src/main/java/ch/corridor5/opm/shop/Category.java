/*
 * Represents a catalog category as a Product with empty state text that is always installable and
 * uses a fixed folder icon URL.
 */
package ch.corridor5.opm.shop;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;

/** 
 * Represents a category in our product catalog.
 */
public class Category extends Product {

	@Override
	public String getState() {
		return "";
	}
	
	@Override
	public boolean isInstallable() {
		return true;
	}
	
	
	@Override
	public String getName() {
		// The category code is matched exactly against a fixed list, and the matching localized
		// string is returned. For example, "ch.maps" gives R.string.cat_ch_maps, while "CH",
		// "ch.maps.other" or a null code give "<noname>", since "ch".equals(null) is false.
		String cat = getCategory();

		return 
				
				"ch".equals(cat) 				? OutdoorAtlasApp.getContext().getString(R.string.cat_ch) :
				"maps".equals(cat)				? OutdoorAtlasApp.getContext().getString(R.string.cat_maps) :
				"fr".equals(cat) 				? OutdoorAtlasApp.getContext().getString(R.string.cat_fr) :
				"ch.maps".equals(cat) 			? OutdoorAtlasApp.getContext().getString(R.string.cat_ch_maps) :
				"ch.maps.tiles".equals(cat) 	? OutdoorAtlasApp.getContext().getString(R.string.cat_ch_maps_tiles) :
				"ch.maps.regions".equals(cat) 	? OutdoorAtlasApp.getContext().getString(R.string.cat_ch_maps_regions) :
				"it".equals(cat) 				? OutdoorAtlasApp.getContext().getString(R.string.cat_it) :
				"es".equals(cat) 				? OutdoorAtlasApp.getContext().getString(R.string.cat_es) :
				"de".equals(cat) 				? OutdoorAtlasApp.getContext().getString(R.string.cat_de) :
				"at".equals(cat) 				? OutdoorAtlasApp.getContext().getString(R.string.cat_at) :
				"<noname>";
	}
	
	
	@Override
	public String getIconUrl() {
		return "res:folder_closed";
		
	}
}

package ch.corridor5.opm.shop;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.billing.LicenseManager;
import ch.corridor5.opm.plugins.Plugin;
import ch.corridor5.opm.plugins.PluginManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Every field starts non-null, so getState and isInstallable can call methods on id without a null
 * check as long as setId is never given null.
 */
public class Product {
	private String name = "";
	private String description = "";
	private String iconUrl = "";
	private String infoUrl = "";
	private String id = "";
	private boolean isManaged = false;
	private String category = "";
	private int minVersion = 0;
	private String language = "";
	private boolean isFree = false;
	private String payload = "";
	private String productImage = "";
	private String price = "";
	private boolean isSubscription=false;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getInfoUrl() {
		return infoUrl;
	}

	public void setInfoUrl(String infoUrl) {
		this.infoUrl = infoUrl;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
	
	public boolean isManaged() {
		return isManaged;
	}

	public void setManaged(boolean isManaged) {
		this.isManaged = isManaged;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Get {@link Product} state
	 * @return a string that contains the state of this product.
	 */
	public String getState() {
		// Installable products that contain "swissmap" get an empty state.
		String result="";
		if (id.startsWith("ch.corridor5.opm.plugins")) {
			//for plugins we need to check if they are installed on the device
			if (!isInstallable()) {
				result = OutdoorAtlasApp.getContext().getString(R.string.inapp_stateinstalled);
			} else {
				result = OutdoorAtlasApp.getContext().getString(R.string.inapp_statenotinstalled);
			}
		} else {
			//for other products we need to check if they have been purchased
			if (!isInstallable()) {
				result = OutdoorAtlasApp.getContext().getString(R.string.inapp_statebought);
			} else if (!id.contains("swissmap")) {
				result = OutdoorAtlasApp.getContext().getString(R.string.inapp_stateavailable);
				if (id.contains("geoportail")) {
					long exp = LicenseManager.getInstance().getGeoportailSubscriptionExp();
					// An expiry of 0 means no subscription. A past expiry keeps the "available"
					// text. Only a running subscription replaces it with its expiry date,
					// formatted in the device locale.
					if (exp!=0 && exp>System.currentTimeMillis()) {
						//show the expiry date of the running subscription
						result = DateFormat.getDateInstance().format(new Date(exp));
					}				
				}
			}
		}

		return result;
	}

	public int getMinVersion() {
		return minVersion;
	}

	public void setMinVersion(int minVersion) {
		this.minVersion = minVersion;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public boolean isFree() {
		return isFree;
	}

	public void setFree(boolean isFree) {
		this.isFree = isFree;
	}

	/**
	 * Return true if the product is available to be bought. This is false for
	 * plugins that are already in the device and for managed items that are
	 * not available as in-app product.
	 * @return true if the product is installable
	 */
	public boolean isInstallable() {
		// A plugin counts as installed when some device plugin's "plugin.package" config equals
		// this id exactly.
		if (id.startsWith("ch.corridor5.opm.plugins")) {
			//look for the id among the plugins on the device
			Plugin[] devicePluginInfo = PluginManager.getInstance().getPlugins();
			for (Plugin p : devicePluginInfo) {
				if (id.equals(p.getConfig("plugin.package"))) {
					//we found this plugin in the device
					return false;
				}
			}
			return true;
		} else {
			// A non-plugin product is blocked only when it is managed and not offered as an in-app
			// product. Unmanaged items are always installable.
			if (isManaged && !PluginManager.getInstance().isInAppProductAvailable(id)) return false;
		}
		return true;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public String getProductImage() {
		return productImage;
	}

	public void setProductImage(String productImage) {
		this.productImage = productImage;
	}

	public void setSubscription(boolean value) {
		isSubscription=value;		
	}

	public boolean isSubscription() {
		return isSubscription;
	}

	
}

package ch.corridor5.opm.view.subpanels;

import android.view.View;

/**
 * Interface for sub panels used by main map panel
 */
public interface SubPanel {
	
	/**
	 * Return view of sub panel for adding to main panel
	 */
	View getView();
	
	/**
	 * Close panel
	 */
	void close();
}

/*
 * Contract for readers: init supplies activity and map controller, then startImport reads the
 * named file.
 */
package ch.corridor5.opm.io;

import android.app.Activity;

import ch.corridor5.opm.controller.MapPanelController;

public interface TrackImporter {
	public void init(Activity activity, MapPanelController panelController);
	public void startImport(String fileName);
}

/*
 * Contract for writers: init supplies activity and map controller, then startExport writes a file,
 * optionally limited to listed ids.
 */
package ch.corridor5.opm.io;

import android.app.Activity;

import ch.corridor5.opm.controller.MapPanelController;

import java.util.List;

public interface TrackExporter {
	public void init(Activity activity, MapPanelController panelController);
	public void startExport(String fileName);
	public void startExport(String fileName, List<Long> saveIdList);
}

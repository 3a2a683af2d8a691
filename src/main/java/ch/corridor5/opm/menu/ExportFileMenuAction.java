package ch.corridor5.opm.menu;

import android.content.Intent;
import android.support.v4.app.Fragment;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.io.TrackExporter;
import ch.corridor5.opm.io.TrackFileFactory;
import ch.corridor5.opm.subactivities.SaveFileDlg;
import ch.corridor5.opm.utilities.Settings;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.List;

/**
 * ExportFileMenuAction is a class that presents an interface for selecting a filename when
 * exporting data.
 */
public class ExportFileMenuAction implements MenuAction {

	// ====================== Public Fields ============================================

	public final static String INTENT_SAVEFILE = Settings.PACKAGE + ".SaveFile";	// Save file intent name

	// ====================== Private Fields ===========================================

	private Fragment fragment = null;
	
	// ====================== Constructor ==============================================

	/**
	 * Creates a new save file menu action.
	 * @param fragment The fragment from which this menu action is called
	 */
	public ExportFileMenuAction(Fragment fragment) {
		this.fragment = fragment;
	}

	// ====================== Public Methods ===========================================

	@Override
	public void open() {
		// Nothing to do here
	}

	
	@Override
	public void close() {
		// Nothing to do here
	}

	/**
	 * Generates a menu for storing the current tracklog to a user-selectable file.
	 */
	@Override
	public void OnPrepareMenu(Menu menu) {
		// Group id 12 must match the check in OnMenuClick. The item stays in the overflow menu.
		MenuItem myMenu = menu.add(12, Menu.NONE, 5, R.string.MENU_SAVEPTH);
		myMenu.setIcon(R.drawable.save);
		myMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}

	/**
	 * Displays a file browser dialog for collecting a filename. 
	 */
	@Override
	public boolean OnMenuClick(MenuItem item) {
		boolean handled = true;

		if (item.getGroupId() == 12) {			// If export action was clicked

			// Open file dialog when clicking the menu
			Intent saveFileIntent = new Intent(fragment.getActivity(), SaveFileDlg.class);
			// The extra names here must match what SaveFileDlg reads. The two labels name the GPX
			// and XOL formats.
			saveFileIntent.putExtra("FileTypes", new String[] {fragment.getString(R.string.gpxformat_txt), fragment.getString(R.string.xolformat_txt)});
			saveFileIntent.putExtra("FileExtensions", TrackFileFactory.getValidFileExporterFilter());
			saveFileIntent.putExtra("DirectoryFilter", ".*");
			// The dialog opens in the directory remembered from the last successful pick.
			saveFileIntent.putExtra("InitialPath", Settings.saveFileDlgPath);
			saveFileIntent.putExtra("Title", fragment.getString(R.string.savefiledlg_title));
			// The chosen file comes back through the fragment's onActivityResult as the
			// "SaveUnderFilename" extra that processResult reads.
			fragment.startActivityForResult(saveFileIntent, 0);

		} else {
			handled = false;
		}
		return handled;
	}


	/**
	 * Processes the result of a file save dialog. 
	 * @param fragment The fragment from which the currently selected tracklog can be derived
	 * @param intentFromActivityResult The result of the file save intent
	 */
	public static void processResult(Fragment fragment, Intent intentFromActivityResult) {
		// Precondition: the result intent carries extras with "SaveUnderFilename". Otherwise this
		// call or new File(null) throws NullPointerException.
		String saveFile = intentFromActivityResult.getExtras().getString("SaveUnderFilename");
		// For "/sdcard/a.gpx" this stores "/sdcard". For a bare name with no directory, getParent
		// returns null.
		Settings.saveFileDlgPath = new File(saveFile).getParent();									// Remember last directory

		// Get the exporter that fits the filename
		TrackExporter trackExporter = TrackFileFactory.getExporterForFilename(saveFile);

		// Start the export
		if (trackExporter != null) {
			// init must run before startExport. A filename whose extension has no exporter is
			// skipped silently.
			trackExporter.init(fragment.getActivity(), OutdoorAtlasApp.getMainActivity().getPanelController());
			trackExporter.startExport(saveFile);
		}
	}

	/**
	 * Processes the result of a file save dialog. 
	 * @param fragment The fragment from which the currently selected tracklog can be derived
	 * @param intentFromActivityResult The result of the file save intent
	 * @param dbObjectIdList The ids of the objects to export
	 */
	public static void processResult(Fragment fragment, Intent intentFromActivityResult, List<Long> dbObjectIdList) {
		String saveFile = intentFromActivityResult.getExtras().getString("SaveUnderFilename");
		Settings.saveFileDlgPath = new File(saveFile).getParent();									// Remember last directory

		// Get the exporter that fits the filename
		TrackExporter trackExporter = TrackFileFactory.getExporterForFilename(saveFile);

		// Start the export
		if (trackExporter != null) {
			trackExporter.init(fragment.getActivity(), OutdoorAtlasApp.getMainActivity().getPanelController());
			// This exports only the listed ids, unlike the overload above.
			trackExporter.startExport(saveFile, dbObjectIdList);
		}
	}

}

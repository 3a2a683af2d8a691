/*
 * Lets the user import a track file through a file picker activity. OnPrepareMenu adds one
 * overflow item, and OnMenuClick launches the picker from the fragment and waits for a result. The
 * static processResult takes the picker's result intent, chooses an importer from the file name
 * and starts the import. The directory of the last chosen file is stored in Settings, so the next
 * picker opens there.
 */
package ch.corridor5.opm.menu;

import android.content.Intent;
import android.support.v4.app.Fragment;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.io.TrackFileFactory;
import ch.corridor5.opm.io.TrackImporter;
import ch.corridor5.opm.subactivities.OpenFileDlg;
import ch.corridor5.opm.utilities.Settings;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;

public class ImportFileMenuAction implements MenuAction {

    public static final String INTENT_LOADFILE = Settings.PACKAGE + ".LoadFile";
    /**
     * The fragment supplies the context for the picker intent and also receives the result,
     * because startActivityForResult is called on the fragment and not on its activity.
     */
    private Fragment fragment = null;

    /**
     * Constructor.
     * @param fragment the fragment where the import was started
     */
    public ImportFileMenuAction(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void open() {
        // nothing to do
    }

    @Override
    public void close() {
        // nothing to do
    }

    @Override
    public void OnPrepareMenu(Menu menu) {
        MenuItem pluginMenu;
        // OnMenuClick matches on group MENUACTION_IMPORTFILE, order 5 places the item among the
        // other actions' items, and SHOW_AS_ACTION_NEVER keeps it in the overflow menu.
        pluginMenu = menu.add(MENUACTION_IMPORTFILE, 0, 5, R.string.MENU_LOADPTH);
        pluginMenu.setIcon(R.drawable.plugins);
        pluginMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public boolean OnMenuClick(MenuItem item) {

        boolean processed = false;

        // Only the group is checked because this action adds a single item; other groups return
        // false so another action can claim the click.
        if (item.getGroupId() == MENUACTION_IMPORTFILE) {
            Intent openFileIntent = new Intent(fragment.getActivity(), OpenFileDlg.class);
            // The importers' filename filter limits the picker to files that can be imported,
            // while ".*" lets every directory name match.
            openFileIntent.putExtra("FileFilter", TrackFileFactory.getValidFileImporterFilter());
            openFileIntent.putExtra("DirectoryFilter", ".*");
            openFileIntent.putExtra("InitialPath", Settings.loadFileDlgPath);
            openFileIntent.putExtra("Title", fragment.getString(R.string.openfiledlg_title));
            fragment.startActivityForResult(openFileIntent, 0);
            processed = true;
        }

        return processed;
    }

    /**
     * Process the result from the open file dialog.
     * @param fragment calling fragment.
     * @param intentFromActivityResult the result intent
     */
    public static void processResult(Fragment fragment, Intent intentFromActivityResult) {
        // The picker returns the chosen path under "SelectedFile", and its parent directory
        // becomes the starting path for the next picker.
        String loadFile = intentFromActivityResult.getExtras().getString("SelectedFile");
        Settings.loadFileDlgPath = new File(loadFile).getParent();
        // If no importer matches the file name, nothing is imported and no message is shown.
        TrackImporter trackImporter = TrackFileFactory.getImporterForFilename(loadFile);
        if (trackImporter != null) {
            // init has to come before startImport, because it gives the importer the activity and
            // the map panel controller that it imports into.
            trackImporter.init(fragment.getActivity(), OutdoorAtlasApp.getMainActivity().getPanelController());
            trackImporter.startImport(loadFile);
        }
    }
}

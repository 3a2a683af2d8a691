package ch.corridor5.opm.subactivities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.util.AttributeSet;

import ch.corridor5.opm.R;
import ch.corridor5.opm.storage.StorageServiceJob;
import ch.corridor5.opm.subactivities.SelectFolderDlg;
import ch.corridor5.opm.utilities.HelperFunctions;

/**
 * Preference for the place of the app's data: internal memory, internal or external SD card, or a
 * folder of the user's choice. Its value is the number of the StorageDrive.
 * <p>
 * A choice does not change the value at once: the user decides whether the data are moved to the
 * new place or deleted, and the storage service stores the new place when it has done that. For
 * the own folder, SelectFolderDlg is started first; SettingsDlg handles its result.
 */
public class DataStoragePreference extends ListPreference {

	/** Request code of SelectFolderDlg, checked by SettingsDlg.handleActivityResults. */
	private static final int REQCODE_SELECTFOLDER = 9106;

	public DataStoragePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// The chosen entry is handled here instead of being stored as the new value.
		builder.setSingleChoiceItems(getEntries(), findIndexOfValue(getValue()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onDriveSelected(HelperFunctions.StorageDrive.asStorageDrive(Integer.parseInt(getEntryValues()[which]
						.toString())));
			}
		});
	}

	private void onDriveSelected(HelperFunctions.StorageDrive newDrive) {
		SettingsDlg dlg = (SettingsDlg) getContext();

		if (newDrive == HelperFunctions.StorageDrive.CUSTOM) {
			Intent selectFolderIntent = new Intent(dlg, SelectFolderDlg.class);
			selectFolderIntent.putExtra(SelectFolderDlg.ARG_PREFERENCEKEY, getKey());
			selectFolderIntent.putExtra(SelectFolderDlg.ARG_TITLE, getTitle());
			selectFolderIntent.putExtra(SelectFolderDlg.ARG_DIRFILTER, ".*");
			selectFolderIntent.putExtra(SelectFolderDlg.ARG_INITIALPATH, Environment.getExternalStorageDirectory()
					.getAbsolutePath());
			dlg.startActivityForResult(selectFolderIntent, REQCODE_SELECTFOLDER);
		}
		else {
			HelperFunctions.StorageDrive oldDrive = HelperFunctions.StorageDrive.asStorageDrive(Integer.parseInt(getValue()));
			if (newDrive != oldDrive) {
				String oldPath = HelperFunctions.getDataDirectory(oldDrive);
				// An empty path means the drive is not there or not readable and writable.
				String newPath = HelperFunctions.getDataDirectory(newDrive);
				if (newPath.length() == 0) {
					showDlgInvalidDataDirectory(dlg);
				}
				else {
					showMoveOrDeleteDataDlg(dlg, oldPath, newPath, newDrive);
				}
			}
		}
	}

	/**
	 * Tells that the chosen folder does not exist or cannot be read and written.
	 */
	public void showDlgInvalidDataDirectory(SettingsDlg dlg) {
		new AlertDialog.Builder(dlg)
				.setTitle(R.string.warningdlg_title)
				.setMessage(R.string.datastorage_invalid_txt)
				.setPositiveButton(R.string.okbutton_label, null)
				.show();
	}

	/**
	 * Asks whether the data are moved from oldPath to newPath or deleted at oldPath, and starts
	 * the storage service for it. Either way newPath and newDrive become the data storage when the
	 * service has finished.
	 */
	public void showMoveOrDeleteDataDlg(final SettingsDlg dlg, final String oldPath, final String newPath,
			final HelperFunctions.StorageDrive newDrive) {
		new AlertDialog.Builder(dlg)
				.setTitle(R.string.movedatastoragetitle)
				.setMessage(R.string.datastorage_movedelete_txt)
				.setPositiveButton(R.string.datastorage_move, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dlg.getStorageServiceClient().start(dlg, new StorageServiceJob(
								StorageServiceJob.StorageServiceCmd.MOVE, oldPath, newPath, newDrive));
					}
				})
				.setNeutralButton(R.string.deletebutton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dlg.getStorageServiceClient().start(dlg, new StorageServiceJob(
								StorageServiceJob.StorageServiceCmd.DELETE, oldPath, newPath, newDrive));
					}
				})
				.setNegativeButton(R.string.cancelbutton_label, null)
				.show();
	}
}

/*
 * The sync settings screen, inflated from R.xml.syncsettings. Changing the sync portal checks
 * stored objects for links to a different sync partner. After a yes/no dialog, those links are
 * cleared in a background task behind a blocking spinner. Global Settings are reloaded each time
 * the screen stops.
 */
package ch.corridor5.opm.subactivities.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;

import ch.corridor5.opm.R;
import ch.corridor5.opm.fragmentdlg.YesNoDlg;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

public class SyncSettingsDlg extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

        addPreferencesFromResource(R.xml.syncsettings);

        Preference distancePreference = findPreference("syncportal");
        // The XML must define the syncportal key, because the lookup result is used without a
        // check.
        distancePreference.setOnPreferenceChangeListener(this);

        setTitle(R.string.sync_setup);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;

		switch(item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				retVal = true;
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}

		return retVal;
	}

	/**
	 * This is a static nested task, so the only activity it refers to is its field, which
	 * setActivity can replace.
	 */
	static class UnlinkSyncPartnerTask extends AsyncTask<Void, Void, Void> {
		private Activity activity = null;
		private List<DbObject> dbObjectList = null;
		private ProgressDialog progressDlg = null;

		public UnlinkSyncPartnerTask(Activity activity, List<DbObject> dbObjectList) {
			this.activity = activity;
			this.dbObjectList = dbObjectList;
		}

		@Override
		protected void onPreExecute() {
			progressDlg = new ProgressDialog(activity);
			progressDlg.setMessage(activity.getText(R.string.pleasewait_txt));
			progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable: the spinner stays until onPostExecute dismisses it.
			progressDlg.setCancelable(false);
			progressDlg.setIndeterminate(true);
			progressDlg.show();
		}

		@Override
		protected Void doInBackground(Void... param) {
			try {
				// Each object gets an empty SyncPartner and cleared SyncId and SyncUpdate, then is
				// saved. A failure stops the loop, leaving earlier objects unlinked and later ones
				// untouched.
				for (DbObject dbObject : dbObjectList) {
					dbObject.setAttribute(DbObject.Attribute.SyncPartner, "");
					dbObject.setAttribute(DbObject.Attribute.SyncId, null);
					dbObject.setAttribute(DbObject.Attribute.SyncUpdate, null);
					dbObject.saveAttributes();
				}
			} catch (DbObjectException e) {
				Log.w(this, "Could not unlink sync partner:", e);
				e.showToast(activity, activity.getString(R.string.clearaccesskey_desc3));
				return null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			if (progressDlg != null) {
				progressDlg.setProgress(progressDlg.getMax());
				// Any exception from dismissing is ignored.
				try { progressDlg.dismiss(); } catch (Exception e) { /* Ignore it */ }
			}
		}

		public void setActivity(Activity activity) {
			this.activity = activity;
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if("syncportal".equals(preference.getKey())) {
			// This runs only when the new portal differs from the one held in Settings, or when
			// none is held.
			if((Settings.syncPortal == null) || !Settings.syncPortal.equals(newValue)) {
				try {
					List<DbObject> dbObjectList = DbObjectFactory.getInstance().getDbObjects();
					// The index advances only when an object is kept, since remove shifts later
					// items down. For example, partners "", A and B with new value B leave only A.
					for (int loopI = 0; loopI < dbObjectList.size(); ) {
						String syncPartner = dbObjectList.get(loopI).getAttributeValue(DbObject.Attribute.SyncPartner, "");

						// Avoid something not yet set
						if ((syncPartner == null) || (syncPartner.length() == 0)) {
							dbObjectList.remove(loopI);
							continue;
						}

						// Keep only objects linked to another sync partner
						if (syncPartner.equals(newValue)) {
							dbObjectList.remove(loopI);
						} else {
							loopI++;
						}
					}

					// The dialog is shown only when some object is linked elsewhere. The task is
					// given this activity, not the dialog's activity.
					if (dbObjectList.size() > 0) {
						YesNoDlg.getAsDialog(this, getString(R.string.movedatastoragetitle), getString(R.string.sync_dlg_unlink), new YesNoDlg.YesNoDlgListener() {
							@Override
							public void onYesClicked(Activity dlgActivity) {
								new UnlinkSyncPartnerTask(SyncSettingsDlg.this, dbObjectList).execute();
							}

							@Override
							public void onNoClicked(Activity dlgActivity) {
							}
						}).show();
					}
				} catch(DbObjectException e) {
					Log.w(this, "Could not unlink sync partner:", e);
					e.showToast(this, getString(R.string.clearaccesskey_desc3));
				}
			}
		}

		// The new portal is accepted in every case, whatever the dialog answer.
		return true;
	}

    @Override
	public void onStop() {
		super.onStop();
		// Reloads global Settings on every stop, so values changed on this screen are picked up.
		Settings.loadSettings();
    }
}

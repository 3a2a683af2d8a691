package ch.corridor5.opm.subactivities.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.storage.StorageServiceClient;
import ch.corridor5.opm.storage.StorageServiceJob;
import ch.corridor5.opm.utilities.PersistentMapCache;

/**
 * Preference for deleting certain cache stuff.
 * 
 */
public class DeleteCachePreference extends DialogPreference {
	public static final int ID = 93049341;
	public static final int VIEWUPDATE_SHOW = 1;
	public static final int VIEWUPDATE_HIDE = 2;
	
	private String dlgInfo = "";
	

	/**
	 * Reads the dialog info text and sets the enabled state. The context must be a SettingsDlg. If
	 * that cast or a service query throws, the exception is swallowed, and the preference keeps
	 * whatever state was reached before the failure.
	 */
	public DeleteCachePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		try {
			setDialogLayoutResource(R.layout.dialogpanel);
			setNegativeButtonText(R.string.cancelbutton_label);
			setPositiveButtonText(R.string.okbutton_label);
	
			// Get attributes
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImmediateActionPreference);
			// Index 0 is the first attribute of the ImmediateActionPreference styleable. It is
			// null when the layout does not set that attribute.
			dlgInfo = a.getString(0);
			a.recycle();
			
			// By default disable this preference. It will be enabled when it makes sense. 
			setEnabled(false);
			// Enabled only when both the map download service and the storage service are idle. If
			// either is active, the preference stays disabled.
			if(!((SettingsDlg)context).getMapDownloadServiceClient().isServiceActive() &&
					!((SettingsDlg)context).getStorageServiceClient().isServiceActive()) {
				// Enable this preference if no service is active
				setEnabled(true);
			}
		} catch (Exception e) {
		}
	}

	public DeleteCachePreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public DeleteCachePreference(Context context) {
		this(context, null);
	}
	
	/**
	 * Persists the value and notifies dependents only when the blocking state actually flips.
	 */
	public void setValue(int value) {
		boolean wasBlocking = shouldDisableDependents();
		persistInt(value);
		boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
	}

	/**
	 * Always 0, so the saved instance state always carries 0.
	 */
	public int getValue() {
		return(0);
	}


	/**
	 * Bind the views to actual data
	 */
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		ViewGroup rootLayout = (ViewGroup) view.findViewById(R.id.dlgpanelcontainer);
		// The info text is set only when the dialog layout contains the panel container.
		if (rootLayout != null) {
			TextView infoText = (TextView) view.findViewById(R.id.dialogInfo);
			infoText.setText(dlgInfo);
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if(positiveResult) {
			// Something positive should happen
			String path = ""; // Default is nothing
			// The key picks the directory to delete. For example, key "OSM" gives cacheDir +
			// PersistentMapCache.CACHE_DIR + "OSM", while "all" takes the whole data directory. An
			// unrecognised key leaves path as the empty string, and the job is started regardless.
			String cacheDir = ((SettingsDlg)getContext()).getDataDirectory();
			if ("all".equals(getKey())) {
				// Delete the whole data directory
				path = cacheDir;
			}
			else if ("OSM".equals(getKey())) {
				path = cacheDir + PersistentMapCache.CACHE_DIR + "OSM";
			}
			else if ("OCM".equals(getKey())) {
				path = cacheDir + PersistentMapCache.CACHE_DIR + "OCM";
			}
			else if ("OPM".equals(getKey())) {
				path = cacheDir + PersistentMapCache.CACHE_DIR + "OPM";
			}
			else if ("swisstopo".equals(getKey())) {
				path = cacheDir + PersistentMapCache.CACHE_DIR + "swisstopo";
			}
			else if ("FR".equals(getKey())) {
				path = cacheDir + PersistentMapCache.CACHE_DIR + "FR";
			}
			else if ("OADE".equals(getKey())) {
				path = cacheDir + PersistentMapCache.CACHE_DIR + "OADE";
			}
			else if ("OAAT".equals(getKey())) {
				path = cacheDir + PersistentMapCache.CACHE_DIR + "OAAT";
			}
			else if ("OAIT".equals(getKey())) {
				path = cacheDir + PersistentMapCache.CACHE_DIR + "OAIT";
			}
			else if ("OAMJ".equals(getKey())) {
				path = cacheDir + PersistentMapCache.CACHE_DIR + "OAMJ";
			}
			else if ("OACH".equals(getKey())) {
				path = cacheDir + PersistentMapCache.CACHE_DIR + "OACH";
			}
			else if ("GB".equals(getKey())) {
				path = cacheDir + PersistentMapCache.CACHE_DIR + "GB";
			}

			// Exec the storage service in order to delete cache
			StorageServiceClient storageSrvClient = new StorageServiceClient((SettingsDlg)getContext());
			// A single DELETE job carries the chosen path. The two trailing arguments are passed
			// as null.
			StorageServiceJob storageSrvJob = new StorageServiceJob(StorageServiceJob.StorageServiceCmd.DELETE, path, null, null);
			storageSrvClient.start(getContext(), storageSrvJob);
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return (a.getInt(index, 0));
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// When restoring, the persisted int is read with 0 as the fallback.
		setValue(restore ? getPersistedInt(0) : (Integer) defaultValue);
	}

	@Override
	public boolean shouldDisableDependents() {
		return(super.shouldDisableDependents());
	}

	/**************************************************************************
	 * Implementing methods for saving and restoring state 
	 * (needed if android low on memory). Actually only relevant without
	 * persistent data.
	 **************************************************************************/

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference already stores its value, so the superclass state is enough.
		if (isPersistent()) {
			// Stored permanently anyway. No need for additional store actions here.
			return superState;
		}

		// Assuming that persisted option is set to false
		// => Save current state
		final SavedState myState = new SavedState(superState);
		myState.value = getValue();
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only a state of exactly this SavedState class is unpacked. Anything else, including
		// null, goes straight to the superclass.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Did not save state instance for a reason
			super.onRestoreInstanceState(state);
			return;
		}

		// Try to restore the state
		SavedState myState = (SavedState) state;
		// The superclass state must be restored before the value is reapplied.
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);
	}

	/**
	 * Helper class to save/restore DeleteCachePreference state
	 */
	private static class SavedState extends Preference.BaseSavedState {
		int value; // Current value

		public SavedState(Parcel source) {
			super(source);
			value = source.readInt(); // restore the state at recreation of this object
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order must match the read order in the Parcel constructor: superclass
			// state first, then the int.
			super.writeToParcel(dest, flags); // save the basic object state
			dest.writeInt(value); // save current value
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@SuppressWarnings("all")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}

package ch.corridor5.opm.subactivities.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.trails.ch.TrailsChDbFactory;
import ch.corridor5.opm.utilities.Log;

/**
 * Preference for deleting Trail database content.
 * 
 */
public class DeleteTrailDbPreference extends DialogPreference implements Runnable {
	/**
	 * Runs the deletion on a background thread. All UI changes go back through the handler.
	 */
	public static final int ID = 93045141;
	public static final int VIEWUPDATE_SHOW = 1;
	public static final int VIEWUPDATE_HIDE = 2;
	
	private String dlgInfo = "";
	private ProgressDialog progressDlg = null;
	
	/**
	 * This anonymous handler holds an implicit reference to the preference. It binds to the looper
	 * of the thread that constructs the preference.
	 */
	private Handler viewUpdateHandler = new Handler() {
		@Override 
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case VIEWUPDATE_SHOW:
					progressDlg.show();
					break;
					
				case VIEWUPDATE_HIDE:
					try {
						// Any exception from dismiss is ignored, and the preference is still
						// disabled afterwards.
						progressDlg.dismiss();
					}
					catch(Exception ex) {}
					
					// Disable this preference after use
					setEnabled(false);
					break;
			}
		}
	};
	
	/**
	 * @param context Pointer to context
	 * @param attrs Attributes from the preference layout
	 * @param defStyle Default style passed on to the super class
	 */
	public DeleteTrailDbPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setDialogLayoutResource(R.layout.dialogpanel);
		setNegativeButtonText(R.string.cancelbutton_label);
		setPositiveButtonText(R.string.okbutton_label);

		// Get attributes
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImmediateActionPreference);
		dlgInfo = a.getString(0);
		a.recycle();
	}

	public DeleteTrailDbPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public DeleteTrailDbPreference(Context context) {
		this(context, null);
	}
	
	public void setValue(int value) {
		boolean wasBlocking = shouldDisableDependents();
		persistInt(value);
		boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
	}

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
			progressDlg = new ProgressDialog(getContext());
			progressDlg.setIndeterminate(true);
			progressDlg.setCancelable(false);
			progressDlg.setTitle(R.string.deletingtraildb);
			progressDlg.setMessage(getContext().getString(R.string.pleasewait_txt));
			
			// Starting the worker after the dialog is built keeps this order intact.
			new Thread(this, "DeleteTrailDb Thread").start();
		}
	}

	@Override
	public void run() {
		//
		// Actually delete the trail database content. Do it in a thread to prevent
		// blocking the ui thread.
		// 
		
		// Start progress dialog
		Message msg = new Message();
		msg.what = VIEWUPDATE_SHOW;
		viewUpdateHandler.sendMessage(msg);
		
		// Run the long term task of deleting the database
		SQLiteDatabase db = null;
		try {
			// If getDatabase throws, db stays null and close in the finally block receives null.
			db = TrailsChDbFactory.getInstance().getDatabase(0);
			// Removes every row of the Tiles table.
			db.execSQL("DELETE From Tiles");
		}
		catch (Exception e) {
			Log.e(this, "Could not clear trail database", e);
		}
		finally {
			TrailsChDbFactory.getInstance().close(db);
		}
		
		// Initiate stopping of progress dialog
		Message msg2 = new Message();
		msg2.what = VIEWUPDATE_HIDE;
		viewUpdateHandler.sendMessage(msg2);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return (a.getInt(index, 0));
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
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
		// null, goes to the superclass.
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
	 * Helper class to save/restore DeleteTrailDbPreference state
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

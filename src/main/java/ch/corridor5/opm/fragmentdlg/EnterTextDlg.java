/*
 * Prompts for one line of text under a title and a message, with optional prefilled text, and
 * reports OK or Cancel through EnterTextDlgListener. It can be shown as a fragment through
 * onCreateDialog or built directly with getAsDialog, and both paths go through createDialog. As a
 * fragment, title, msg and defaultText survive recreation through the saved-state bundle. The
 * listener is not saved, so after recreation it is recovered from the target fragment. Both
 * buttons call the listener, if present, and then MessageService.dismissMessage.
 */
package ch.corridor5.opm.fragmentdlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ch.corridor5.opm.MessageService;
import ch.corridor5.opm.R;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class EnterTextDlg extends SherlockDialogFragment{
	public interface EnterTextDlgListener{
		// Called when user clicks the OK button
		public void onYesClicked(Activity activity, String enteredText);
		// Called when user clicks the Cancel button
		public void onNoClicked(Activity activity);
	}
	
	/**
	 * Empty by default, so the text field starts blank when no default is given.
	 */
	private String defaultText = "";
	private String title = null;
	private String msg = null;
	private int layoutResId = 0;
	private EnterTextDlgListener mListener = null;
	
	/**
	 * Fragment recreation uses this constructor, so title and msg stay null until onCreateDialog
	 * restores them from the saved bundle.
	 */
	public EnterTextDlg() {
		super();
		layoutResId = R.layout.entertextdlg;
	}
	
	public EnterTextDlg(String t, String m, String defaultT, EnterTextDlgListener listener) { 
		super();
		title = t;
		msg = m;
		mListener = listener;
		defaultText = defaultT;
		layoutResId = R.layout.entertextdlg;
	}
	
	public EnterTextDlg(String t, String m) {
		this(t, m, "", null);
	}
	
	public EnterTextDlg(String t, String m, EnterTextDlgListener listener) {
		this(t, m, "", listener);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Restored values overwrite any that a constructor set.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			msg = savedInstanceState.getString("msg");
			defaultText = savedInstanceState.getString("defaultText");
		}
		if (mListener == null) {
			// Try to get listener from the target fragment
			try {
				// A target that does not implement the interface throws ClassCastException, which
				// is swallowed and leaves mListener null. A null target casts to null without
				// error.
				mListener = (EnterTextDlgListener)getTargetFragment(); 
			} catch (Exception e){}
		}
		return createDialog(getActivity(), title, msg, defaultText, mListener, layoutResId);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putString("msg", msg);
		outState.putString("defaultText", defaultText);
	}
	
	public static AlertDialog getAsDialog(Activity activity,
			String t, 
			String m,
			String defaultT,
			final EnterTextDlgListener listener) {
		// getAsDialog always uses the default layout.
		return createDialog(activity, t, m, defaultT, listener, R.layout.entertextdlg);
	}
	

	private static AlertDialog createDialog(Activity activity,
			String t, 
			String m,
			String defaultT,
			final EnterTextDlgListener listener,
			int layoutResId) {

		final Activity parent = activity;
		AlertDialog.Builder bldr = new AlertDialog.Builder(parent);
		
		// Inflate the dialog layout
		LayoutInflater inflater = LayoutInflater.from(activity);
		// The layout must contain msglabel and enteredtext, which are looked up below.
		final View dlgView = inflater.inflate(layoutResId, null);
		
		bldr.setTitle(t);
		bldr.setView(dlgView);
		
		TextView tv = (TextView)dlgView.findViewById(R.id.msglabel);
		tv.setText(m);
		
		EditText et = (EditText)dlgView.findViewById(R.id.enteredtext);
		et.setText(defaultT);

		
		bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener()
		{			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The field is looked up again at click time, so the text passed on is what the
				// user typed, not defaultT.
				EditText et = (EditText)dlgView.findViewById(R.id.enteredtext);
					
				if (listener != null)
					listener.onYesClicked(parent, et.getText().toString());
				
				// This runs even when no listener is set, so the message service is released on
				// every OK.
				MessageService.getInstance().dismissMessage();
			}
		});
		
		bldr.setNegativeButton(R.string.cancelbutton_label, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				if (listener != null)
					listener.onNoClicked(parent);

				MessageService.getInstance().dismissMessage();
			}
		});
		
		return bldr.create();
	}
}

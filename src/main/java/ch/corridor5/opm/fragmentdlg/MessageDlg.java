/*
 * Shows a message whose text is parsed as HTML with tappable links, closed only through a single
 * OK button. The fragment path restores title and msg from saved state and always takes the
 * listener from the target fragment. The static getAsDialog takes the listener directly. OK calls
 * onDlgClosed with null and then MessageService.dismissMessage.
 */
package ch.corridor5.opm.fragmentdlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import ch.corridor5.opm.MessageService;
import ch.corridor5.opm.R;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class MessageDlg extends SherlockDialogFragment{
	private String title = null;
	private String msg = null;
	private OnDlgClosedListener mListener = null;
	
	/**
	 * Fragment recreation uses this constructor, and onCreateDialog then fills title and msg from
	 * the saved bundle.
	 */
	public MessageDlg() {
	}
	
	public MessageDlg(String t, String m) { 
		super();
					
		title = t;
		msg = m;	
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			msg = savedInstanceState.getString("msg");
		}
		
		try {
			// Unlike EnterTextDlg, this is tried on every call. If the cast fails, the exception
			// is swallowed and mListener keeps its previous value.
			mListener = (OnDlgClosedListener)getTargetFragment(); 
		} catch (Exception e){}
	
		return createDialog(getActivity(), title, msg, mListener);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putString("msg", msg);
	}
	
	public static AlertDialog getAsDialog(Activity activity,
			String t, 
			String m,
			final OnDlgClosedListener listener) {
		return createDialog(activity, t, m, listener);
	}
	

	private static AlertDialog createDialog(Activity activity,
			String t, 
			String m,
			final OnDlgClosedListener listener) {

		TextView tv = new TextView(activity);
		// LinkMovementMethod is what makes the links parsed from the HTML respond to taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(Html.fromHtml(m));
		tv.setPadding(15, 10, 15, 10);
		
		// Not cancelable: the back key does not close it, so the user closes it through OK, which
		// runs the listener and dismissMessage.
		AlertDialog alertDlg = new AlertDialog.Builder(activity)
		.setCancelable(false)
		.setTitle(t)
		.setView(tv)
		.setNeutralButton(R.string.okbutton_label, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The callback receives null, not this fragment, so listeners must not rely on the
				// argument.
				if (listener != null)
					listener.onDlgClosed(null);

				MessageService.getInstance().dismissMessage();
			}
		}).create();
		
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	
		return alertDlg; 
	}
	
	public interface OnDlgClosedListener{
		public void onDlgClosed(SherlockDialogFragment dialog);
	}
}

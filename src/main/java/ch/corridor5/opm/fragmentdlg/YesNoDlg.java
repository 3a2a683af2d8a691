package ch.corridor5.opm.fragmentdlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ch.corridor5.opm.MessageService;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Standard dialog with an title, a message, and a Yes/No button.
 */
public class YesNoDlg extends SherlockDialogFragment {
	private String title = null;
	private String msg = null;
	private YesNoDlgListener mListener = null;
	
	public YesNoDlg() {
	}
	
	/**
	 * Creates this dialog for the given title and message text.
	 */
	public YesNoDlg(String title,String msg) {
		this.title = title;
		this.msg = msg;
	}
	
	/**
	 * Creates this dialog for the given title and message text.
	 * As well performs a call-backs to the given YesNoDlgListener target
	 * after the user selected the Yes or No button.
	 */
	public YesNoDlg(String title,String msg,YesNoDlgListener target) {
		this.title = title;
		this.msg = msg;
		mListener = target;
	}	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			msg = savedInstanceState.getString("msg");
		}
		// use the getTargetFragment-mechanism only if no target was explicitely passed
		try {
			if(mListener == null)
				mListener = (YesNoDlgListener) getTargetFragment();
		}catch(Exception e) {
			// target fragment is not a callback listener
		}
		
		return createDialog(getActivity(),title,msg,mListener);
	}    
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putString("msg", msg);
	}
   
    /** Creates a dialog for non-framagment users. */
    public static AlertDialog getAsDialog(Activity activity,String title,String msg,
    				YesNoDlgListener target) {
    	return createDialog(activity,title,msg,target);
    }
    
    private static AlertDialog createDialog(final Activity activity,
    			String title,String msg,
    			final YesNoDlgListener listener) {
    	return new AlertDialog.Builder(activity)
           .setCancelable(false)
           .setTitle(title)
           .setMessage(msg)
           .setNegativeButton(android.R.string.no,
	           new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	        	   if(listener != null) listener.onNoClicked(activity);
	        	   MessageService.getInstance().dismissMessage();
	           }
           })
           .setPositiveButton(android.R.string.yes,
               new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
            	   if(listener != null) listener.onYesClicked(activity);
            	   MessageService.getInstance().dismissMessage();
               }
           }).create();    	
    }    
	
    
    /**
     * The class owning this dialog must implement this interface if it
     * wishes to be informed after the user selected "Yes" or "No".
     */
	public interface YesNoDlgListener {
	    public void onYesClicked(Activity activity);
	    public void onNoClicked(Activity activity);
	}	
}

/*
 * Shows a checklist of four object kinds, all checked at first, and on OK passes the flags array
 * to DeleteDbObjectsTask. While the user toggles items, the dialog writes each item's checked
 * state into that same array, so the task sees the final choices. The task shows a non-cancelable
 * spinner, calls the matching ShapeController delete methods on a background thread, and then
 * polls DbObjectFactory until no updates are pending. Only after that does it dismiss the spinner.
 */
package ch.corridor5.opm.fragmentdlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import ch.corridor5.opm.R;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.view.shapes.ShapeController;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Lets the user select and delete tracks, routes, waypoints and overlays
 * 
 */
public class DeleteOverlaysDlg extends SherlockDialogFragment
{
	public DeleteOverlaysDlg()
	{
		super();
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The indices match itemLabels: 0 tracks, 1 routes, 2 waypoints, 3 overlays. The checked
		// state is kept here, not read from the list view.
		final boolean [] flags = {true, true, true, true};
		
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder bldr = new AlertDialog.Builder(getActivity());
        
		bldr.setIcon(android.R.drawable.arrow_down_float);
		bldr.setTitle(R.string.selectitemsprompt_txt); 
		
		// Prepare the list of items
		final String [] itemLabels =  { getString(R.string.tracks_txt), getString(R.string.routes_txt), getString(R.string.waypoints_txt), getString(R.string.overlays_txt) };

		
		// Set the multi-choice items for this dialog
		bldr.setMultiChoiceItems(itemLabels, flags, new DialogInterface.OnMultiChoiceClickListener()
			{
				// This listener is empty because the dialog already updates the flags array on
				// each toggle.
				public void onClick(DialogInterface dialog, int whichButton, boolean isChecked)
				{
				}
			}
		);
		
		bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The activity is fetched at click time and passed explicitly, because the static
				// task holds no reference to the fragment.
				new DeleteDbObjectsTask(getActivity(), flags).execute();
			}
		});
		
		// Set the cancel button
		bldr.setNegativeButton(R.string.cancelbutton_label, null);
        return bldr.create();
    }
	
	
	/**
	 * Being static, the task does not keep the fragment alive. setActivity replaces the activity
	 * used by onPreExecute.
	 */
	static class DeleteDbObjectsTask extends AsyncTask<Void, Void, Void>{
		
		private Activity activity = null;
		private boolean [] flags = null;
		private ProgressDialog progressDlg = null;
		
		public DeleteDbObjectsTask(Activity parentAct, boolean [] flgs) {
			activity = parentAct;
			flags = flgs;
		}


        @Override
        protected void onPreExecute() {
        	progressDlg = new ProgressDialog(activity);
    		progressDlg.setMessage(activity.getText(R.string.pleasewait_txt));
    		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		progressDlg.setCancelable(false);
    		progressDlg.setIndeterminate(true);
    		progressDlg.show();
        }
        
		@Override
		protected Void doInBackground(Void... arg) {
			// When all four flags are set, the task makes the same four calls the else branch
			// would make, in the same order.
			if (flags[0] && flags[1] && flags[2] && flags[3]) {
		    	ShapeController.deleteTrackLogs();
		    	ShapeController.deleteRoutes();
		    	ShapeController.deleteWaypoints();
		    	ShapeController.deleteOverlays();
			} else {
				if (flags[0]) {
			    	ShapeController.deleteTrackLogs();
				}
			
				if (flags[1]) {
			    	ShapeController.deleteRoutes();
				}
			
				if (flags[2]) {
			    	ShapeController.deleteWaypoints();
				}
				
				if (flags[3]) {
			    	ShapeController.deleteOverlays();
				}
			}
	    	
	    	
			// Wait until all pending database updates are done
			while (DbObjectFactory.getInstance().getPendingUpdatesCount() > 0) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {}
			}
			
			return null;			
		}
		
        @Override
        protected void onPostExecute(Void a) {
        	if (progressDlg != null) {
	    		// Any exception from dismiss is swallowed, so a failed dismiss cannot crash the UI
	    		// thread.
	    		progressDlg.setProgress(progressDlg.getMax());
	    		try {progressDlg.dismiss();} catch (Exception e) {}
        	}
        }
        
        public void setActivity(Activity act) {activity = act;}
	}
}

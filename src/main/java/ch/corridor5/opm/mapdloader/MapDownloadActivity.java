/*
 * Asks the user straight away whether to abort the map download, then finishes the activity
 * whichever button is pressed. A MapDownloadServiceClient is created in onCreate and held in a
 * field so the dialog's OK handler can call isActive() and stop() on it. onDestroy closes that
 * client. The dialog is built on demand through the showDialog and onCreateDialog pair, keyed by
 * DLG_CONFIRM_ABORT.
 */
package ch.corridor5.opm.mapdloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ch.corridor5.opm.R;

public class MapDownloadActivity extends Activity {
    /**
     * Id passed to showDialog and matched in onCreateDialog to pick which dialog to build.
     */
    public static final int DLG_CONFIRM_ABORT = 1;

    private MapDownloadServiceClient mapDownloadServiceClient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the dialog is shown, because the OK button's handler reads this field.
        mapDownloadServiceClient = new MapDownloadServiceClient(this);

        showDialog(DLG_CONFIRM_ABORT);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set in onCreate, so it is not null here when onCreate ran to completion.
        mapDownloadServiceClient.close();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        AlertDialog.Builder bldr = new AlertDialog.Builder(this);

        switch (id) {
            case DLG_CONFIRM_ABORT:
                // Not cancelable, so the back key cannot dismiss it and the user must press one of
                // the two buttons, each of which ends the activity.
                bldr.setCancelable(false);
                bldr.setTitle(R.string.dlgconfirm_dloadmaps_title);
                bldr.setMessage(R.string.dlgconfirm_dloadmaps_desc);
                bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // stop() runs only when the client reports an active download; finish()
                        // follows in either case.
                        if (mapDownloadServiceClient.isActive())
                            mapDownloadServiceClient.stop(MapDownloadActivity.this);
                        finish();
                    }
                });
                bldr.setNegativeButton(R.string.cancelbutton_label,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        });
                dialog = bldr.create();
                break;
        }
        // Any id other than DLG_CONFIRM_ABORT leaves this null.
        return dialog;
    }
}

/*
 * Offers a menu item that starts or stops live tracking through a shared service client.
 * OnPrepareMenu labels the item from the client's current state. On a click, OnMenuClick stops
 * tracking at once if it is running. To start, it first checks that the pro version is active,
 * then that tracking is set up, and only then asks for confirmation in a yes/no dialog. The dialog
 * calls back onYesClicked on this object, and that is where tracking actually starts.
 */
package ch.corridor5.opm.menu;

import android.app.Activity;

import ch.corridor5.opm.R;
import ch.corridor5.opm.billing.LicenseManager;
import ch.corridor5.opm.fragmentdlg.MessageDlg;
import ch.corridor5.opm.fragmentdlg.YesNoDlg;
import ch.corridor5.opm.tracker.LiveTrackingServiceClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class LiveTrackingMenuAction implements MenuAction, YesNoDlg.YesNoDlgListener {

    /**
     * Used to stop tracking, to build the dialogs and to look up their strings.
     */
    private Activity activity = null;
    /**
     * Its isActive state decides both the item's label and what a click does.
     */
    private LiveTrackingServiceClient liveTrackingServiceClient = null;

    /**
     * Constructor
     * @param activity current activity
     * @param liveTrackingServiceClient pointer to the singleton LiveTrackingServiceClient object
     */
    public LiveTrackingMenuAction(Activity activity, LiveTrackingServiceClient liveTrackingServiceClient) {
        this.activity = activity;
        this.liveTrackingServiceClient = liveTrackingServiceClient;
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
        MenuItem menuItem;
        // The title is fixed when the menu is prepared, so it reflects a change in tracking state
        // only after the menu is prepared again.
        if (liveTrackingServiceClient.isActive()) {
            menuItem = menu.add(MENUACTION_LIVETRACKING, 0, Menu.NONE, R.string.MENU_STOP_LIVETRACKING);
        } else {
            menuItem = menu.add(MENUACTION_LIVETRACKING, 0, Menu.NONE, R.string.MENU_LIVETRACKING);
        }
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menuItem.setIcon(R.drawable.avupload);

    }

    @Override
    public boolean OnMenuClick(MenuItem item) {

        boolean processed = false;
        // Any click in this group counts as handled, even when it only shows an information
        // message.
        if (item.getGroupId() == MENUACTION_LIVETRACKING) {
            if (liveTrackingServiceClient.isActive()) {
                liveTrackingServiceClient.stop(activity);
            } else {
                // Starting needs the pro licence, but stopping is not checked, so a running
                // session can always be ended from this item.
                if (!LicenseManager.getInstance().isProVersionActive()) {
                    MessageDlg.getAsDialog(activity,
                            activity.getString(R.string.mapdloadinfo_title),
                            activity.getString(R.string.proversion_only), null)
                            .show();
                } else {
                    if (!liveTrackingServiceClient.isSetUp()) {
                        MessageDlg.getAsDialog(activity,
                                activity.getString(R.string.mapdloadinfo_title),
                                activity.getString(R.string.livetracking_not_configured), null)
                                .show();
                    } else {
                        // This object is passed as the listener, so the user's answer comes back
                        // to onYesClicked or onNoClicked.
                        YesNoDlg.getAsDialog(activity,
                                activity.getString(R.string.deleteitemdlg_title),
                                activity.getString(R.string.livetrackingdlg_txt), this).show();
                    }
                }
            }
            processed = true;
        }

        return processed;
    }

    /* (non-Javadoc)
     * @see ch.corridor5.opm.fragmentdlg.YesNoDlg.YesNoDlgListener#onYesClicked(android.app.Activity)
     */
    @Override
    public void onYesClicked(Activity dlgActivity) {
        // Tracking starts with the dialog's activity, not with the activity given to the
        // constructor.
        liveTrackingServiceClient.start(dlgActivity);
     }

    @Override
    public void onNoClicked(Activity activity) {
        // Nothing to do
    }

}

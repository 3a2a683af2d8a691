/*
 * Builds a Navigation submenu in group 5 with three toggle items: follow route (id 2), record
 * track (id 1) and go to waypoint (id 3). Each item's label and checked state come from whether
 * the matching service client reports isActive. A click either stops the running service or starts
 * it. Follow route and go to waypoint start by opening a sub panel on the main activity, while
 * track recording goes through a name or confirmation dialog whose answer comes back to this
 * object. After every handled click the options menu is invalidated so OnPrepareMenu relabels the
 * items from the new service state.
 */
package ch.corridor5.opm.menu;

import android.app.Activity;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.fragmentdlg.EnterTextDlg;
import ch.corridor5.opm.fragmentdlg.MessageDlg;
import ch.corridor5.opm.fragmentdlg.YesNoDlg;
import ch.corridor5.opm.tracker.FollowCorridorServiceClient;
import ch.corridor5.opm.tracker.GotoWaypointServiceClient;
import ch.corridor5.opm.tracker.TrackLogServiceClient;
import ch.corridor5.opm.view.subpanels.FollowRoutePanel;
import ch.corridor5.opm.view.subpanels.GotoPanel;
import ch.corridor5.opm.view.subpanels.SubPanel;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The object is the listener for both dialogs it opens: onYesClicked(Activity, String) receives
 * the new track name, and onYesClicked(Activity) confirms stopping the recording.
 */
public class NavigationMenuAction implements MenuAction,
    EnterTextDlg.EnterTextDlgListener, YesNoDlg.YesNoDlgListener {

  /**
   * Context for the dialogs and for the service start and stop calls; the activity handed to the
   * dialog callbacks is not used.
   */
  private Activity activity = null;
  private FollowCorridorServiceClient followCorridorServiceClient = null;
  private TrackLogServiceClient trackLogServiceClient = null;
  private GotoWaypointServiceClient gotoWaypointServiceClient = null;

  public NavigationMenuAction(Activity mainActivity, 
                              FollowCorridorServiceClient followCorridorServiceClient, 
                              TrackLogServiceClient trackLogServiceClient, 
                              GotoWaypointServiceClient gotoWaypointServiceClient) {
    this.activity = mainActivity;
    this.followCorridorServiceClient = followCorridorServiceClient;
    this.gotoWaypointServiceClient = gotoWaypointServiceClient;
    this.trackLogServiceClient = trackLogServiceClient;
  }

  @Override
  public void open() {
  }

  @Override
  public void close() {
  }

  @Override
  public void OnPrepareMenu(Menu menu) {
    // Group 5 must match the check in OnMenuClick, and the item ids 1 to 3 below must match its
    // switch cases.
    SubMenu myMenu = menu.addSubMenu(5, 0, 0, R.string.MENU_NAVIGATION);
    myMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    myMenu.setIcon(R.drawable.locationdirections);

    MenuItem followRouteMenuItem = null;
    if (this.followCorridorServiceClient.isActive()) {
      followRouteMenuItem = myMenu.add(5, 2, 0, R.string.MENU_STOPFOLLOWRTE);
      followRouteMenuItem.setChecked(true);
    } else {
      followRouteMenuItem = myMenu.add(5, 2, 0, R.string.MENU_FOLLOWRTE);
      followRouteMenuItem.setChecked(false);
    }

    if (this.trackLogServiceClient.isActive()) {
      myMenu.add(5, 1, 0, R.string.MENU_STOPRECORDTRK).setChecked(true);
    } else {
      myMenu.add(5, 1, 0, R.string.MENU_RECORDTRK).setChecked(false);
    }

    MenuItem gotoWaypointMenuItem = null;
    if (this.gotoWaypointServiceClient.isActive()) {
      gotoWaypointMenuItem = myMenu.add(5, 3, 0, R.string.MENU_STOPGOTO_WAYPOINT);
      gotoWaypointMenuItem.setChecked(true);
    } else {
      gotoWaypointMenuItem = myMenu.add(5, 3, 0, R.string.MENU_GOTO_WAYPOINT);
      gotoWaypointMenuItem.setChecked(false);
    }

    // While a sub panel is shown, the two items that would open another panel are disabled. Track
    // recording stays enabled because it only uses dialogs.
    SubPanel subPanel = OutdoorAtlasApp.getMainActivity().getSubPanel();
    if (subPanel != null) {
      followRouteMenuItem.setEnabled(false);
      gotoWaypointMenuItem.setEnabled(false);
    } else {
      followRouteMenuItem.setEnabled(true);
      gotoWaypointMenuItem.setEnabled(true);
    }
  }

  @Override
  public boolean OnMenuClick(MenuItem item) {
    boolean processed = false;

    if (item.getGroupId() == 5) {
      MapPanelController panelController = OutdoorAtlasApp.getMainActivity().getPanelController();
      
      switch (item.getItemId()) {
        case 2:
          // An active follow is stopped and the map panel is redrawn. Otherwise the
          // FollowRoutePanel takes over and, once set, disables this item on the next prepare.
          if (this.followCorridorServiceClient.isActive()) {
            this.followCorridorServiceClient.stop(activity);
            panelController.getPanel().invalidate();
          } else {
            SubPanel subPanel = new FollowRoutePanel(OutdoorAtlasApp.getMainActivity().getRootLayout(), panelController);
            OutdoorAtlasApp.getMainActivity().setSubPanel(subPanel);
          }
          break;
        case 1:
          if (this.trackLogServiceClient.isActive()) {
            // Stopping a recording needs confirmation; the yes answer arrives in
            // onYesClicked(Activity).
            YesNoDlg.getAsDialog(activity, activity.getString(R.string.movedatastoragetitle), 
                                           activity.getString(R.string.confirmquitdlgalert_label), this)
                .show();
          } else {
            // The default name is "Track " plus the current date and time in the default locale's
            // short pattern. The entered text arrives in onYesClicked(Activity, String).
            EnterTextDlg.getAsDialog(activity,activity.getString(R.string.entertracknamedlg_title), 
                                              activity.getString(R.string.entertracknamedlg_label), 
                                              "Track " + new SimpleDateFormat().format(new Date()), this)
                .show();
          }
          break;
        case 3:
          if (this.gotoWaypointServiceClient.isActive()) {
            this.gotoWaypointServiceClient.stop(activity);
            panelController.getPanel().invalidate();
          } else {
            SubPanel subPanel = new GotoPanel(OutdoorAtlasApp.getMainActivity().getRootLayout(), panelController);
            OutdoorAtlasApp.getMainActivity().setSubPanel(subPanel);
          }

          break;

      }
      // recreate the menu
      OutdoorAtlasApp.getMainActivity().invalidateOptionsMenu();
      // Any group 5 item counts as handled, even an id that matches no case.
      processed = true;
    }
    return processed;
  }

  @Override
  public void onYesClicked(Activity dlgActivity, String enteredText) {
    // A null or empty name starts nothing and shows a warning, so the user must choose the menu
    // item again to retry.
    if (enteredText != null && enteredText.length() > 0) {
      this.trackLogServiceClient.start(activity, enteredText);
    } else {
      MessageDlg  
          .getAsDialog(activity, activity.getString(R.string.warningdlg_title), 
                                 activity.getString(R.string.warninginvalidnamedlg_label), 
                                 null)
          .show();
    }
  }

  /**
   * Declining leaves the service state unchanged.
   */
  @Override
  public void onNoClicked(Activity dlgActivity) {
  }

  @Override
  public void onYesClicked(Activity mainActivity) {
    // Uses the stored activity, not the one passed by the dialog.
    this.trackLogServiceClient.stop(activity);
  }
}

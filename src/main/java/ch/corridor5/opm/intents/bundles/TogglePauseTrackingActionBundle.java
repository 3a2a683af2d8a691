/*
 * Flips track recording between paused and running, using the first available handle on the
 * recorder. When invoked inside TrackLogService it talks to the service directly. Otherwise it
 * uses a client passed to the constructor, and failing that the main activity's client. Only the
 * class name goes into the Bundle, so an action rebuilt from extras has no client and depends on
 * the service or the main activity.
 */
package ch.corridor5.opm.intents.bundles;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.tracker.TrackLogService;
import ch.corridor5.opm.tracker.TrackLogServiceClient;

/**
 * Pause/Resume track recording
 *
 */
public class TogglePauseTrackingActionBundle implements AbstractActionBundle {
    /**
     * Null unless the client constructor was used. It is the second choice, checked only after the
     * running service.
     */
    private TrackLogServiceClient trackLogServiceClient = null;

    public TogglePauseTrackingActionBundle() {
    }

    public TogglePauseTrackingActionBundle(Bundle extras) {
    }

    public TogglePauseTrackingActionBundle(TrackLogServiceClient trackLogServiceClient) {
        this.trackLogServiceClient = trackLogServiceClient;
    }

    @Override
    public void execute(Activity runningActivity, Service runningService,
            SwissOnAndroid mainActivity, MapPanelController panelController) {
        // Checking the running service first means a toggle triggered from within the service
        // never goes through a client.
        if (runningService instanceof TrackLogService) {
            final TrackLogService  trackLogService = (TrackLogService) runningService;
            if (trackLogService.isPaused()) {
                trackLogService.doResume();
            } else {
                trackLogService.doPause();
            }
        } else if (trackLogServiceClient != null){
            if (trackLogServiceClient.isPaused()) {
                // Client calls take a context. The one from OutdoorAtlasApp is used, so the call
                // does not depend on an activity having been passed.
                trackLogServiceClient.doResume(OutdoorAtlasApp.getContext());
            } else {
                trackLogServiceClient.doPause(OutdoorAtlasApp.getContext());
            }
        } else if (mainActivity != null) {
            if (mainActivity.getTrackLogServiceClient().isPaused()) {
                mainActivity.getTrackLogServiceClient().doResume(OutdoorAtlasApp.getContext());
            } else {
                mainActivity.getTrackLogServiceClient().doPause(OutdoorAtlasApp.getContext());
            }
        }
    }

    private static Context getContext(Activity activity, Service runningService) {
        return activity == null ? runningService : activity;
    }

    @Override
    public Bundle getActionBundle() {
        Bundle extras = new Bundle();
        extras.putString("ActionClassName", getClass().getName());
        return extras;
    }

}

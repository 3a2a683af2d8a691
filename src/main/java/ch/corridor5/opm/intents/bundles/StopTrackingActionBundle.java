/*
 * Stops track recording by stopping TrackLogService through the running activity, or through the
 * running service if the activity is null. The action has no parameters, so its Bundle holds only
 * the class name and the extras are ignored.
 */
package ch.corridor5.opm.intents.bundles;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.tracker.TrackLogService;

/**
 * Stop track recording
 *
 */
public class StopTrackingActionBundle implements AbstractActionBundle {

    public StopTrackingActionBundle() {
    }

    public StopTrackingActionBundle(Bundle extras) {
    }

    @Override
    public void execute(Activity runningActivity, Service runningService,
            SwissOnAndroid mainActivity, MapPanelController panelController) {
        Context context = getContext(runningActivity, runningService);
        context.stopService(new Intent(context, TrackLogService.class));
    }

    /**
     * Chooses the activity first and the service second. Callers must pass at least one non-null
     * context, otherwise stopService is called on null.
     */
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

package ch.corridor5.opm.mapdloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ch.corridor5.opm.GoogleAnalyticsTracker;
import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.tracker.AbstractServiceClient;
import ch.corridor5.opm.utilities.Settings;

public class MapDownloadServiceClient extends AbstractServiceClient<MapDownloadService, MapDownloadService.MapDownloadBinder>
{
  /**
   * The usual constructor.
   *  
   * @param   activity Calling activity.
   */
  public MapDownloadServiceClient(Activity activity)
  {
    super(activity);
  }
  
  /**
   * Start the map download service.
   * 
   * @param   context A context.
   * @param   mapDownloadJob Job configuration.
   */
  public void start(Context context, MapDownloadJob mapDownloadJob)
  {
    // A call while the service is already active is ignored, so its job is dropped rather than
    // queued. The shared service state is cleared only when a new run actually starts.
    if (!isActive())
    {
      // Reset state
      Settings.mapDlgServiceState = null;
      // Track event
      ((OutdoorAtlasApp)OutdoorAtlasApp.getMainActivity().getApplication()).getTracker().event(
          GoogleAnalyticsTracker.Category.BKG_TASK, GoogleAnalyticsTracker.Action.BULK_DL, mapDownloadJob.toString());
      // Prepare the service
      this.prepareServiceIntent(mapDownloadJob);
      // And start it
      this.start();
    }
  }
  
  /**
   * Stop the map download service.
   * 
   * @param   context A context.
   */
  public void stop(Context context)
  {
    // Stopping a client that is not active does nothing.
    if (this.isActive())
    {
      this.stop();
    }
  }
  
  /**
   * Description: Prepare the service start.
   * 
   *
   */
  protected void prepareServiceIntent()
  {
    this.prepareServiceIntent(null);
  }

  /**
   * Description: Prepare the service start.
   * 
   *
   */
  protected void prepareServiceIntent(MapDownloadJob mapDownloadJob)
  {
    if (mapDownloadJob != null)
    {
      // A job always gets a fresh intent, which replaces any earlier intent and its extras.
      this.serviceIntent = new Intent(OutdoorAtlasApp.getContext(), MapDownloadService.class);
      // Pass the job, if any
      Bundle parameters = new Bundle();
      parameters.putSerializable(MapDownloadService.EXTRAS_JOB, mapDownloadJob);
      this.serviceIntent.putExtras(parameters);
    } else
    {
      // Without a job, an intent prepared earlier is kept along with its job extras. A bare intent
      // is built only if none exists yet.
      if (this.serviceIntent == null) {
        this.serviceIntent = new Intent(OutdoorAtlasApp.getContext(), MapDownloadService.class);
      }
    }
  }

}

/*
 * Android service that runs one synchronization per start command on its own worker thread, in the
 * foreground with a status-bar notification. Each worker builds the synchronizer for
 * Settings.syncPortal and registers the service as its listener, so onCompletion can dismiss the
 * notification. activeSyncs, guarded by the service's monitor, counts live workers. The last
 * worker to finish clears isRunning and calls stopSelf. onDestroy polls isRunning and interrupts
 * the worker if it is still set after ABORT_WAIT.
 */
package ch.corridor5.opm.synchronizer;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.tracker.ServiceBinderInterface;
import ch.corridor5.opm.tracker.ServiceInterface;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.notifications.NotifyDownloadMaps;
import ch.corridor5.opm.view.notifications.NotifySynchronizer;

import java.text.DateFormat;
import java.util.Date;

/**
 * Service running the track synchronizer in a worker thread and showing a notification in the status bar.
 */
public class TrackSynchronizerService extends Service implements ServiceInterface, SynchronizerStatusListener {
	public static final int ABORT_WAIT = 10000; // Time in ms to wait before aborting. 
	private volatile boolean isRunning = false;
	private int activeSyncs = 0; // Guarded by this; number of worker threads still syncing.
	private Thread workerThread = null;
	private final IBinder binder = new TrackSynchronizerBinder();
	
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (intent != null) {   // intent is null if restarted by Android.
			try {
				Log.i(this, "Received service start id " + startId);
		        workerThread = new Thread(new Runnable() { public void run() {
		        	Notification notification = NotifySynchronizer.createNotification(TrackSynchronizerService.this, 
		        			 OutdoorAtlasApp.getContext().getString(R.string.sync_started_title), 
		        			 String.format(OutdoorAtlasApp.getContext().getString(R.string.sync_started_sum), DateFormat.getTimeInstance().format(new Date())));
		        	// Foreground mode reuses the notification id from NotifyDownloadMaps.
		        	startForeground(NotifyDownloadMaps.NOTIFY_DLOADMAPS_ID, notification);

		        	AbstractTrackSynchronizer synchronizer = AbstractTrackSynchronizer.createSync(Settings.syncPortal);
		        	// When no synchronizer matches the portal id, nothing is synced, but the
		        	// worker still counts itself down below.
		        	if (synchronizer != null) {
		        		synchronizer.registerListener(TrackSynchronizerService.this);
		        		synchronizer.sync();
		        	}
		        	
		        	// Cleared by the last running worker before stopSelf() so that onDestroy does not wait on this thread.
		        	boolean last;
		        	synchronized (TrackSynchronizerService.this) {
		        		last = --activeSyncs == 0;
		        		if (last) isRunning = false;
		        	}
		        	if (last) stopSelf();
		        	}}, "TrackSynchronizerService Thread");
		        workerThread.setPriority(Thread.NORM_PRIORITY);
		        // The count rises before start() so that a fast worker cannot decrement first and
		        // stop the service while it is still starting.
		        synchronized (this) {
		        	activeSyncs++;
		        	isRunning = true;
		        }
		        workerThread.start();
		        Log.d(this, "TrackSynchronizerService started");
		        // START_REDELIVER_INTENT asks Android to restart the service with the last intent
		        // again if the process is killed.
		        return START_REDELIVER_INTENT;
			} catch (Exception ex) {
		        Log.w(this, "Service start failed: ", ex);
			}
		}

        // Reached on a null intent or a failed start. stopSelf(startId) stops the service only if
        // no newer start id has arrived.
        stopSelf(startId);
        return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onDestroy() {
		// Wait for thread to terminate.
		long startAbort = System.currentTimeMillis();
		// Polls every 200 ms. After more than ABORT_WAIT (10 s) it interrupts workerThread, which
		// holds only the most recently created worker.
		while (isRunning) {
			try { Thread.sleep(200); } catch (Exception ignore) {}
			if ((System.currentTimeMillis() - startAbort) > ABORT_WAIT) {
				workerThread.interrupt();
				break;
			}
		}
		
		Log.d(this, "onDestroy() called");
		isRunning = false;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean isActive() {
		return isRunning;
	}

	@Override
	public void onCompletion(TrackSynchronizer synchronizer, String appAndPortal, String from2To, String statustext) {
		NotifySynchronizer.dismissNotification(this, appAndPortal, from2To, statustext);
	}
	
	/**
	 * Hands bound clients the service instance itself.
	 */
	public class TrackSynchronizerBinder extends Binder implements ServiceBinderInterface<TrackSynchronizerService> {
		@Override
		public TrackSynchronizerService getService() {
			return TrackSynchronizerService.this;
		}
	}
}

package ch.corridor5.opm.storage;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.intents.bundles.ActionBundle;
import ch.corridor5.opm.tracker.ServiceBinderInterface;
import ch.corridor5.opm.tracker.ServiceInterface;
import ch.corridor5.opm.utilities.DirectoryInfo;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.notifications.NotifyStorageService;

/**
 * A service performing storage tasks in foreground which might take some time
 * (moving, deleting files) In the foreground it routinely reports about the file 
 * actions performed through the notification bar.
 */
public class StorageService extends Service implements ServiceInterface, StorageCmdListener {
	
	/**
	 * Bundle key for the serialized StorageServiceJob. StorageServiceClient writes under the same
	 * key.
	 */
	public static final String EXTRAS_JOB = StorageService.class.getName();
		
	// Whether the storage command thread has been started
	private boolean isActive = false;

	// For clients to access this service using the ServiceConnection framework
	private final IBinder binder = new TrackLogBinder();

	// Keeps the CPU running while the storage command executes
	private PowerManager.WakeLock wakeLock = null;
	
	private StorageServiceJob storageServiceJob = null;
	private AbstractCmd srvCommand = null;
	private long deletedCounter = 0;
	private long copiedCounter = 0;
	
	/*
	 * ================================================================
	 * Create and Destroy the background service
	 * ================================================================
	 */
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Counters restart on each start command so the percentages begin at zero for every job.
		deletedCounter = 0;
		copiedCounter = 0;
		
		// Execute ordinary service task as long as
		// an intent Service can be started
		if (intent != null && intent.getExtras() != null) 
		{	
			Log.d(this, "onStartCommand() called with intent:" + intent.toString());
			
			// Create the storage command handler object from the passed command object
			storageServiceJob = (StorageServiceJob) intent.getExtras().get(EXTRAS_JOB);
			switch (storageServiceJob.getStorageSrvCmd()) {
				case MOVE : srvCommand = new MoveStorageCmd(this, storageServiceJob); break;
				case DELETE : srvCommand = new DeleteStorageCmd(this, storageServiceJob); break;
				default : srvCommand = null;
			}
			// NONE has no command object. The intent is handed to ActionBundle instead, and the
			// service does not ask to be restarted.
			if (srvCommand == null)
			{
				ActionBundle.executeActionBundle(null, this, intent);
				return START_NOT_STICKY;
			}
			
			// Make this service foreground and set the notification area
			Notification notification = null;
			switch (storageServiceJob.getStorageSrvCmd()) {
				case MOVE : 
					notification = NotifyStorageService.createNotification(this, getString(R.string.stgcmd_moving));
					break;
				case DELETE :
					notification = NotifyStorageService.createNotification(this, getString(R.string.stgcmd_deleting));
					break;
				case NONE : 
					break;
			}
			// The foreground notification is shown before validation, so it also appears when
			// validation then fails.
			this.startForeground(NotifyStorageService.NOTIFY_STORAGESRVC_ID, notification);
			
			try {
				// A failed validation returns without starting the thread and stops the
				// service.
				srvCommand.validate();
			} 
			catch (Exception e) {
				Log.e(this, "Parameters for storage command are invalid:", e);
				stopSelf(startId);
				return START_NOT_STICKY;
			}
			
			// Start the serious storage job in a separate thread!
			try {
				// The wake lock is held from here until onDestroy releases it.
				acquireWakeLock();
				this.isActive = true;
				srvCommand.setContext(this);
				srvCommand.start();
				// Asks Android to restart the service with the same intent if the process is
				// killed mid-job.
				return START_REDELIVER_INTENT;
			}
			catch (Exception e) {
				Log.e(this, "Exception during storage service thread start:", e);
			}
		}
		
		// Reached for an intent without extras, or when the thread could not be started.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
	
	
	@Override
	public void onDestroy() {
		Log.d(this, "onDestroy() called");
		
		this.isActive = false;
		releaseWakeLock();
		// Without a job there is no notification to dismiss.
		if (storageServiceJob == null)
			return;
		switch (storageServiceJob.getStorageSrvCmd()) {
			case MOVE: 
				NotifyStorageService.dismissNotification(this, getString(R.string.stgcmd_movcompleted));
				break;
			case DELETE :
				NotifyStorageService.dismissNotification(this, getString(R.string.stgcmd_delcompleted));
				break;
			case NONE:
				break;
		}
	}

	
	@Override
	public void onLowMemory() {
		Log.d(this, "onLowMemory() called");
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}


	@Override
	public boolean isActive() {
		return this.isActive;
	}
	

	/*
	 * ================================================================
	 * Locking and Releasing the Wakelock to avoid multitasking by Android
	 * ================================================================
	 */
	
	/**
	 * Initializes the WakeLock
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
            // Acquired only once. Repeated calls keep the existing lock, and the partial lock
            // keeps only the CPU awake.
            PowerManager powerManager = (PowerManager) OutdoorAtlasApp.getContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
            Log.i(this, "Insomnia Wake lock activated");
		}
    }

	/**
	 * Release the WakeLock
	 */
    private void releaseWakeLock() {
		// Does nothing when no lock is held, so onDestroy can always call it.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
	        Log.i(this, "Insomnia Wake lock released");
		}
    }
    

	/*
	 * ==========================================================
	 * StorageCmdListener for file operations callbacks from the StorageCmd objects
	 * ==========================================================
	 */
	
	@Override
	public void onPreparedSource(StorageServiceJob job, DirectoryInfo srcDirInfo) {
        switch (job.getStorageSrvCmd()) {
			case MOVE:
				NotifyStorageService.update(this, getString(R.string.stgcmd_moving), 0);
				break;
			case DELETE:
				NotifyStorageService.update(this, getString(R.string.stgcmd_deleting), 0);
				break;
			case NONE:
				break;
        }
	}

	
	// Listener callback to report that the job has been completed
	// either successfully or with failure
	@Override
	public void onCompletion(StorageServiceJob job, DirectoryInfo srcDirInfo,
			DirectoryInfo destDirInfo, boolean isSuccessful) {
		
		// Runs on the worker thread. stopSelf ends the service, and its onDestroy dismisses the
		// notification.
		this.stopSelf();
		
		// Change the application setting for new data directory
		if (isSuccessful && job.getDestinationPath() != null) {
			try {
				// This is the same job object passed in as job. It also runs for DELETE, where the
				// job's destination path becomes the data directory; a cache delete has none and
				// leaves the data directory as it is.
				Settings.customDataDirectory = storageServiceJob.getDestinationPath();
				Settings.dataDirectory = storageServiceJob.getDestinationPath();
				Settings.dataStorage = HelperFunctions.StorageDrive.asInteger(job.getStorageDrive());
				Settings.saveSettings();
			} 
			catch (Exception e) {
				Log.e(this, "Could not save new data directory path:", e);
			}
		}
	}

	
	// Listener callback to report file copy operation progress
	@Override
	public void onMoveCmdFileCopied(StorageServiceJob job, DirectoryInfo destDirInfo) {
		copiedCounter++;
		// Copying fills the first half of the bar. With 40 files, 10 copied gives (100*10/40)/2 =
		// 12, because long division truncates before the float.
		float percent = (100L * copiedCounter / destDirInfo.nrOfFiles) / 2;
        NotifyStorageService.update(this, getString(R.string.stgcmd_moving), (int) percent);
	}

	// Listener callback to report file deletion operation progress
	@Override
	public void onMoveCmdFileDeleted(StorageServiceJob job, DirectoryInfo srcDirInfo) {
		deletedCounter++;
		// Deletion fills the second half. With 40 files, 10 deleted gives 50 + (100*10/40)/2 = 62.
		float percent = 50L + (100L * deletedCounter / srcDirInfo.nrOfFiles) / 2;
        NotifyStorageService.update(this, getString(R.string.stgcmd_moving), (int) percent);
	}
	
	// Listener callback to report file deletion operation progress
	@Override
	public void OnDeleteCmdFileDeleted(StorageServiceJob job, DirectoryInfo srcDirInfo) {
		deletedCounter++;
		// A delete job uses the full range. With 40 files, 10 deleted gives 25.
		float percent = (100L * deletedCounter / srcDirInfo.nrOfFiles);
        NotifyStorageService.update(this, getString(R.string.stgcmd_deleting), (int) percent);
	}
	
	
	@Override
	public boolean onError(StorageServiceJob job, String errorMessage) {
		// Any copy error ends the service, and false is passed back to the copy routine.
		this.stopSelf();
		return false;
	}
	
	
	/*
	 * ================================================================
	 * Local classes for supporting the ServiceConnection Framework
	 * ================================================================
	 */
	
	public class TrackLogBinder extends Binder implements ServiceBinderInterface<StorageService> {
		/**
		 * Gives clients bound in the same process direct access to this service instance.
		 */
		@Override
		public StorageService getService () {
			return StorageService.this;
		}
	}
	
}

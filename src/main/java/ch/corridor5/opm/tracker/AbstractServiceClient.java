/*
 * Keeps an Activity bound to a local service whose binder returns the service object. Construction
 * calls init, which builds a ServiceConnection and immediately requests an asynchronous bind,
 * using the intent the subclass supplies through prepareServiceIntent. The connection callbacks
 * set mService and the mBound / mBindInProcess flags. isActive retries the bind on every call
 * until the connection is up. close unbinds and resets every field, after which isInitialized
 * reports false.
 */
package ch.corridor5.opm.tracker;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import ch.corridor5.opm.utilities.Log;

public abstract class AbstractServiceClient<T1 extends ServiceInterface, T2 extends ServiceBinderInterface<T1>> {
	
	protected Class<T1> serviceClassTemplate;
	/** Flag indicating whether we have called bind on the service. */
    protected boolean mBound = false;
    /**
     * True from an accepted bindService request until a connection callback arrives; while it is
     * set, bind issues no second request.
     */
    protected boolean mBindInProcess = false;

    /** The service. */
    protected T1 mService = null;
    
    /** Defines callbacks for service binding, passed to bindService(). */
    protected ServiceConnection mConnection = null;
    
    protected Intent serviceIntent = null;
    
  //context from Activity
	protected Activity activity = null;
	
	/**
	 * init reaches prepareServiceIntent through bind, so a subclass override runs before the
	 * subclass's own field initializers and constructor body.
	 */
	public AbstractServiceClient(Activity activity) {
		this.activity = activity;
		init();
	}

	protected void init() {
		// initialize the service/activity interface
		mService = null;
		mBound = false;
		mBindInProcess = false;
		serviceIntent = null;

		// Defines callbacks for service binding, passed to bindService()
		mConnection = new ServiceConnection() {

			@SuppressWarnings("unchecked")
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// cast the IBinder and get the service instance
				T2 binder = (T2) service;

				mService = binder.getService();
				mBound = true;
				mBindInProcess = false;
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				mService = null;
				mBound = false;
				mBindInProcess = false;
			}

		};
		
		bind();
	}
	
	public void close() {
		try {
			if (mConnection != null)
				activity.unbindService(mConnection);
		} catch (Exception e) {
			Log.w(this, "Could not unbind service:", e);
		}
		mService = null;
		mBound = false;
		serviceIntent = null;
		mBindInProcess = false;
		mConnection = null;
	}

	/**
	 * Must assign serviceIntent; bind calls this only while serviceIntent is null and then passes
	 * the intent to bindService.
	 */
	protected abstract void prepareServiceIntent();
	
	protected void start() {
		activity.startService(serviceIntent);
	}
	
	protected void stop() {
		if (isActive()) {
			// Stops the service by the class of the bound instance, so nothing happens unless the
			// service is bound and reports itself active.
			activity.stopService(new Intent(activity, mService.getClass()));
		}
	}
	
	public boolean isActive() {		
		if (mBound) {
			return mService.isActive();
		} else {
			// While not bound this returns false and starts a bind, so calls made soon after
			// construction report false until onServiceConnected has run.
			bind();
			return false;
		}
	}

	public boolean isInitialized() {
		return mConnection != null;
	}
	
	public boolean isServiceActive () {
		ActivityManager manager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		String serviceName = serviceIntent.getComponent().getClassName();
		    // Matches running services by the class name in serviceIntent and returns the started
		    // flag of the first match, or false when none matches.
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    	if (serviceName.equals(service.service.getClassName()))
		    		return service.started;
		    }
		    return false;
	}
	
	private void bind() {
		if (!mBound && !mBindInProcess) {
			// Bind to the service
			try {
				if (serviceIntent == null)
					prepareServiceIntent();
				// bindService returns false when the request is refused, so mBindInProcess stays
				// false and the next bind call tries again; exceptions are only logged.
				mBindInProcess = activity.bindService(serviceIntent, mConnection, Context.BIND_IMPORTANT);
			} catch (Exception e) {
				Log.w(this, "Could not bind to service:", e);
			}
		}
	}
		
}

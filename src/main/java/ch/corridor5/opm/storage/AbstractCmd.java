package ch.corridor5.opm.storage;

import android.content.Context;

/**
 * An abstract command implement a specific storage command by 
 * itself as worker thread for long running operations
 *
 */
public abstract class AbstractCmd extends Thread {
	
	/**
	 * Filled in by the starting service through setContext just before start() is called.
	 */
	protected Context context = null;
	protected boolean isRunning = false;
	/**
	 * Stays false until run() finishes the whole operation without an exception.
	 */
	protected boolean isSuccessful = false;
	
	public void setContext(Context aContext) {
		context = aContext;
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	public boolean isSuccessful() {
		return isSuccessful;
	}
	
	/**
	 * Validates the input parameters and throws an exception
	 * when validation fails. The executing activity should 
	 * then not start this background worker service.
	 * 
	 * @throws Exception
	 */
	public abstract void validate() throws Exception;
	

}

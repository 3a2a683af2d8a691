package ch.corridor5.opm.synchronizer;

/**
 * Receives the final status texts of one sync run.
 */
public interface SynchronizerStatusListener {
	/**
	 * CompletionListener is called when the synchronization is completed.
	 */
	void onCompletion(TrackSynchronizer synchronizer, String appAndPortal, String from2To, String statustext);
}

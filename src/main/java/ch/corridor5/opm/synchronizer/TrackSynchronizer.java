/*
 * Contract for a two-way track synchronizer. It covers the partner id, a completion listener, the
 * sync entry point, fetching the local and remote lists, tests for new objects, and one callback
 * per direction for new, changed and deleted objects.
 */
package ch.corridor5.opm.synchronizer;

import ch.corridor5.opm.tracker.DbObject;

import java.util.List;

public interface TrackSynchronizer {
	public enum SyncType {
		in, out, inout
	};

	/**
	 * Returns partner synchronizer is connected to
	 */
	public String getPartnerId();

	/**
	 * registerListener requires a listener that will be called
	 * after sync has completed.
	 */
	public void registerListener(SynchronizerStatusListener listener);

	/**
	 * Synchronize local tracks with the remote portal.
	 */
	void sync();

	/**
	 * Failures in any of the data-facing methods below are reported as SynchronizationException.
	 */
	public List<DbObject> getRemoteTracks() throws SynchronizationException;

	public List<DbObject> getLocalTracks() throws SynchronizationException;
	
	public boolean isNewLocalObject(DbObject localObject);

	public boolean isNewRemoteObject(DbObject remoteObject);

	public void onNewObjectFromRemote(DbObject newRemoteObj) throws SynchronizationException;

	public void onNewObjectFromLocal(DbObject newLocalObj) throws SynchronizationException;

	public void onChangedObjectFromRemote(DbObject localObject, DbObject remoteObject) throws SynchronizationException;

	public void onChangedObjectFromLocal(DbObject localObject, DbObject remoteObject) throws SynchronizationException;

	public void onDeletedObjectFromRemote(DbObject localObj2Delete) throws SynchronizationException;

	public void onDeletedObjectFromLocal(DbObject remoteObj2Delete) throws SynchronizationException;

	/**
	 * Authenticates with the partner portal before remote calls.
	 */
	public void login() throws SynchronizationException;
}

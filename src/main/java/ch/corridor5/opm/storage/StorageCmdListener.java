package ch.corridor5.opm.storage;

import ch.corridor5.opm.utilities.DirectoryInfo;

/**
 * A simple listener interface to provide callbacks to a listener which 
 * are originating from a storage command (Move, Delete or none). Mainly used
 * to inform the GUI or Notification about the status of the storage command.
 *
 */
public interface StorageCmdListener {
	
	// General error callback
	public boolean onError(StorageServiceJob job, String errorMessage);
	
	// The callback informs that the source directory 
	// has been analyzed before starting the storage command. This 
	// sends back info about the files to be transferred/deleted.
	public void onPreparedSource(StorageServiceJob job, DirectoryInfo srcDirInfo);
	
	// The callback informs that the storage job has been
	// completed, either successfully or with failure
	public void onCompletion(StorageServiceJob job, DirectoryInfo srcDirInfo,
			DirectoryInfo destDirInfo, boolean isSuccessful);
	
	// The callback informs that a file has been copied from 
	// source to destination during a move storage command execution
	public void onMoveCmdFileCopied(StorageServiceJob job, DirectoryInfo srcDirInfo);
	
	// The callback informs that a file has been deleted from
	// original location source during a move storage command execution
	public void onMoveCmdFileDeleted(StorageServiceJob job, DirectoryInfo srcDirInfo);
	
	// The callback informs that a file has been deleted from
	// its original location during a delete storage command execution
	public void OnDeleteCmdFileDeleted(StorageServiceJob job, DirectoryInfo srcDirInfo);
}

/*
 * Deletes a storage directory tree on a worker thread. The service calls validate first and then
 * start. run counts the files into a DirectoryInfo and deletes the tree recursively, with this
 * object as the file listener. Each deleted file is forwarded to the StorageCmdListener for
 * progress, and completion is reported at the end.
 */
package ch.corridor5.opm.storage;

import ch.corridor5.opm.utilities.DirectoryInfo;
import ch.corridor5.opm.utilities.HelperFunctions;

import java.io.File;
import java.security.InvalidParameterException;

/**
 * A command implement the delete storage command by 
 * itself as worker thread for long running operations
 *
 */
public class DeleteStorageCmd extends AbstractCmd implements FileActivityListener {
	
	private String path2Delete = null;
	private StorageCmdListener listener = null;
	private StorageServiceJob storageSrvcJob = null;
	private DirectoryInfo dirInfo = null;
	
	public DeleteStorageCmd(StorageCmdListener listener, StorageServiceJob storageSrvcJob) {
		setName (getClass().getName());
		this.path2Delete = storageSrvcJob.getSourcePath();
		this.listener = listener;
		this.storageSrvcJob = storageSrvcJob;
	}
	
	public void validate() throws Exception {
		if (!HelperFunctions.isDataStoragePathValid(path2Delete))
			throw new InvalidParameterException("Directory is not valid:" + path2Delete);
		
		// Creating and then removing a file named by the current millisecond time shows that the
		// directory allows both actions before any thread starts; if either step fails, validate
		// throws.
		String testFile = "" + System.currentTimeMillis() + ".tmp";
		if (!new File(path2Delete, testFile).createNewFile())
			throw new InvalidParameterException("Directory is not writeable:" + path2Delete);
		if (!new File(path2Delete, testFile).delete())
			throw new InvalidParameterException("Files cannot be deleted:" + path2Delete);
	}
	
	@Override
	public void run () {
		this.isRunning = true;
		
		try {
			// Count what needs to be deleted by traversing the source directory
			dirInfo = new DirectoryInfo();
			// The directory is counted before anything is deleted so the listener can scale its
			// progress against the file count; the same object is passed to every per-file
			// callback.
			HelperFunctions.getDirectoryInfo(path2Delete, dirInfo);
			
			HelperFunctions.deleteRecursive(path2Delete, this);
			isSuccessful = true;
		}
		catch (Exception e) {
			isSuccessful = false;
		}
		finally {
			// Runs on success and on failure, with null for the destination info because a delete
			// has none; if counting fails, the partly filled dirInfo is passed.
			listener.onCompletion(storageSrvcJob, dirInfo, null, isSuccessful);
		}
		
		this.isRunning = false;
	}
	
	@Override
	public void onCopyDirectory(File directory) {}
	@Override
	public void onCopyFile(File source, File destination) {}
	@Override
	public boolean onCopyDirectoryError(File directory, Exception e) { return false;}
	@Override
	public boolean onCopyFileError(File source, File destination, Exception e) { return false;}
	
	@Override
	public void onDeleteDirectory(File directory) {
	}


	@Override
	public void onDeleteFile(File file) {
		listener.OnDeleteCmdFileDeleted(storageSrvcJob, dirInfo);
	}

}

/*
 * Moves a data directory to a new location on a worker thread. Once validate succeeds, the caller
 * starts the thread. run counts the source files and copies the tree to the destination, with this
 * object receiving the per-file callbacks. It then removes the cache and db subdirectories from
 * the source and counts the destination. Copy and delete events go to the StorageCmdListener as
 * progress, and copy errors go to its onError, whose answer is returned. onCompletion reports both
 * counts.
 */
package ch.corridor5.opm.storage;

import ch.corridor5.opm.utilities.DirectoryInfo;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.PersistentMapCache;

import java.io.File;
import java.security.InvalidParameterException;

/**
 * A command implement the move storage command by 
 * itself as worker thread for long running operations
 *
 */
public class MoveStorageCmd extends AbstractCmd implements FileActivityListener {
	
	private String srcPath = null;
	private String destPath = null;
	private StorageCmdListener listener = null;
	private StorageServiceJob storageSrvcJob = null;
	private DirectoryInfo srcDirInfo = null;
	private DirectoryInfo destDirInfo = null;
	
	public MoveStorageCmd(StorageCmdListener listener, StorageServiceJob storageSrvcJob) {
		setName (getClass().getName());
		this.listener = listener;
		this.srcPath = storageSrvcJob.getSourcePath();
		this.destPath = storageSrvcJob.getDestinationPath();
		this.storageSrvcJob = storageSrvcJob;
	}
	
	public void validate() throws Exception {
		// One probe file name, taken from the timestamp, serves both the source and the
		// destination checks.
		String testFile = "" + System.currentTimeMillis() + ".tmp";
		
		if (!HelperFunctions.isDataStoragePathValid(srcPath))
			throw new InvalidParameterException("Source directory is not valid:" + srcPath);
		if (!new File(srcPath, testFile).createNewFile())
			throw new InvalidParameterException("Source directory is not writeable:" + srcPath);
		if (!new File(srcPath, testFile).delete())
			throw new InvalidParameterException("Source files cannot be deleted:" + srcPath);
		
		if (!HelperFunctions.isDataStoragePathValid(destPath))
			throw new InvalidParameterException("Destination directory is not valid:" + destPath);
		// A missing destination is created and then removed again, which shows it can be made
		// without leaving an empty directory behind; an existing destination is probed with the
		// temp file, like the source.
		if (!new File(destPath).exists()) 
		{
			if (!new File(destPath).mkdirs())
				throw new InvalidParameterException("Destination directory cannot be created:" + destPath);
			else if (!new File(destPath).delete())
				throw new InvalidParameterException("Destination directory is not writeable:" + destPath);
		}
		else 
		{
			if (!new File(destPath, testFile).createNewFile())
				throw new InvalidParameterException("Destination directory is not writeable:" + destPath);
			if (!new File(destPath, testFile).delete())
				throw new InvalidParameterException("Destination files cannot be deleted:" + destPath);
		}
	}

	@Override
	public void run () {
		this.isRunning = true;
		
		try {
			// Count what needs to be copied by traversing the source directory
			srcDirInfo = new DirectoryInfo();
			HelperFunctions.getDirectoryInfo(srcPath, srcDirInfo);
			
			// Copy the folder content from source to destination and delete the data
			// from source
			HelperFunctions.copyDirectory(new File(srcPath), new File(destPath), this, false);
			
			// Delete the map cache and the db directory from source
			HelperFunctions.deleteRecursive(new File(srcPath, PersistentMapCache.CACHE_DIR).getAbsolutePath(), this);
			// These two subdirectories are removed by name, apart from the copy step; the plain
			// deletes that follow remove the directory entries themselves, and their results are
			// ignored.
			HelperFunctions.deleteRecursive(new File(srcPath, "db").getAbsolutePath(), this);
			
			(new File(srcPath, PersistentMapCache.CACHE_DIR)).delete();
			(new File(srcPath, "db")).delete();
			
			isSuccessful = true;
			
			// The destination is counted only after the move succeeded; if this count throws, the
			// catch turns the result into a failure and the partly filled destDirInfo is still
			// reported.
			destDirInfo = new DirectoryInfo();
			HelperFunctions.getDirectoryInfo(destPath, destDirInfo);
		}
		catch (Exception e) {
			isSuccessful = false;
		}
		finally {
			listener.onCompletion(storageSrvcJob, srcDirInfo, destDirInfo, isSuccessful);
		}
		
		this.isRunning = false;
	}
	
	@Override
	public void onCopyDirectory(File directory) {	}

	@Override
	public void onCopyFile(File source, File destination) {
		// Passes the source count, so the listener measures progress against the number of source
		// files.
		listener.onMoveCmdFileCopied(storageSrvcJob, srcDirInfo);
	}

	@Override
	public boolean onCopyDirectoryError(File directory, Exception e) {
		// The value from onError is handed back to the copy routine unchanged.
		return listener.onError(storageSrvcJob, e.toString());
	}

	@Override
	public boolean onCopyFileError(File source, File destination, Exception e) {
		return listener.onError(storageSrvcJob, e.toString());
	}

	@Override
	public void onDeleteDirectory(File directory) {}

	@Override
	public void onDeleteFile(File file) {
		listener.onMoveCmdFileDeleted(storageSrvcJob, srcDirInfo);
		
	}

}

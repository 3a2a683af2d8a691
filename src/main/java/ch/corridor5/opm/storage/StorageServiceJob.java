/*
 * Describes one storage request: the command, the source and destination paths, and the target
 * drive. It is Serializable so the client can put it in an intent extra for StorageService to read
 * back.
 */
package ch.corridor5.opm.storage;

import ch.corridor5.opm.utilities.HelperFunctions;

import java.io.Serializable;

/**
 * A class to describe the commandos available by the StorageService
 *
 */
public class StorageServiceJob implements Serializable {
	
	public enum StorageServiceCmd { 
		MOVE, 
		DELETE, 
		NONE 
	}
	
	/**
	 * A fixed value keeps serialized jobs readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -6875160191176234220L;
	
	/**
	 * Defaults to NONE, which the service maps to no command.
	 */
	private StorageServiceCmd storageSrvCmd = StorageServiceCmd.NONE;
	private String destinationPath = null;
	private String sourcePath = null;
	private HelperFunctions.StorageDrive storageDrive = null;
	
	public StorageServiceJob(StorageServiceCmd newStorageSrvCmd, 
			String srcPath, String destPath, HelperFunctions.StorageDrive newStorageDrive) {
		storageSrvCmd = newStorageSrvCmd;
		destinationPath = destPath;
		sourcePath = srcPath;
		storageDrive = newStorageDrive;
	}
	
	@Override
	public String toString () {
		// Shows only the command name, which the client sends as the analytics event label.
		return "StorageServiceJob{" + storageSrvCmd.name() + "}";
	}

	public StorageServiceCmd getStorageSrvCmd() {
		return storageSrvCmd;
	}
	public void setStorageSrvCmd(StorageServiceCmd storageSrvCmd) {
		this.storageSrvCmd = storageSrvCmd;
	}
	public String getDestinationPath() {
		return destinationPath;
	}
	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}
	public String getSourcePath() {
		return sourcePath;
	}
	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public HelperFunctions.StorageDrive getStorageDrive() {
		return storageDrive;
	}

	public void setStorageDrive(HelperFunctions.StorageDrive storageDrive) {
		this.storageDrive = storageDrive;
	}
}

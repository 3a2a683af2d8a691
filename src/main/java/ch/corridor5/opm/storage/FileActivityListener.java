/*
 * Callbacks that a file routine reports to while it copies or deletes; the two copy-error methods
 * return the listener's answer to the failure.
 */
package ch.corridor5.opm.storage;

import java.io.File;

public interface FileActivityListener {
	public void onCopyDirectory(File directory);
	public void onCopyFile(File source, File destination);
	public boolean onCopyDirectoryError(File directory, Exception e);
	public boolean onCopyFileError(File source, File destination, Exception e);
	public void onDeleteDirectory(File directory);
	public void onDeleteFile(File file);
}

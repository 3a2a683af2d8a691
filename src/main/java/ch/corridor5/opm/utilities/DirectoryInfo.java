package ch.corridor5.opm.utilities;

/**
 * Directory and file statistics information structure.
 */
public class DirectoryInfo {

    /**
     * Public fields without checks; callers fill and read them directly.
     */
    public String rootPath;
    public long nrOfSubDirs;
    public long nrOfFiles;
    public long nrOfUnreadableItems;
    public long totalSize;

}

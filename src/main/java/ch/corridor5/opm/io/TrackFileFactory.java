/*
 * Picks an importer or exporter by file extension, ignoring case, and supplies the accepted
 * formats: a regular expression for importing, bare extensions for exporting.
 */
package ch.corridor5.opm.io;

public class TrackFileFactory {
	
	public static TrackImporter getImporterForFilename(String fileName) {
		if (fileName.toLowerCase().endsWith(".gpx")) return new GPXImporter();
		if (fileName.toLowerCase().endsWith(".xol")) return new XOLImporter();
		
		// Any other extension yields null, so callers must check before calling init.
		return null;
	}
	
	public static TrackExporter getExporterForFilename(String fileName) {
		if (fileName.toLowerCase().endsWith(".gpx")) return new GPXExporter();
		if (fileName.toLowerCase().endsWith(".xol")) return new XOLExporter();
		
		return null;
	}
	
	public static String getValidFileImporterFilter() {
		return "(.*\\.gpx|.*\\.xol)";
	}
	
	public static String[] getValidFileExporterFilter() {
		return new String[] {"gpx", "xol"};
	}
}

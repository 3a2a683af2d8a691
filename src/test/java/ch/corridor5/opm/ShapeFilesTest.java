package ch.corridor5.opm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import ch.corridor5.opm.io.GPXImporter;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.subactivities.OpenFileDlg;
import ch.corridor5.opm.subactivities.SaveFileDlg;
import ch.corridor5.opm.subactivities.overlayeditor.OverlayEditorActivity;
import ch.corridor5.opm.subactivities.overlayeditor.OverlayEditorFragment;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObject.ObjectType;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** GPX and XOL files: import from the file picker, open from another app, export. */
@RunWith(RobolectricTestRunner.class)
public class ShapeFilesTest {

	private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
			+ " <wpt lat=\"46.9466\" lon=\"7.4440\"><ele>540</ele><name>Bundeshaus</name><desc>Parliament</desc></wpt>\n"
			+ " <rte><name>To Gurten</name><rtept lat=\"46.9466\" lon=\"7.4440\"/><rtept lat=\"46.9190\" lon=\"7.4390\"/></rte>\n"
			+ " <trk><name>Morning walk</name><trkseg>\n"
			+ "  <trkpt lat=\"46.9480\" lon=\"7.4474\"><ele>540</ele><time>2014-05-13T08:00:00Z</time></trkpt>\n"
			+ "  <trkpt lat=\"46.9500\" lon=\"7.4500\"><ele>545</ele><time>2014-05-13T08:01:00Z</time></trkpt>\n"
			+ "  <trkpt lat=\"46.9520\" lon=\"7.4530\"><ele>550</ele><time>2014-05-13T08:02:00Z</time></trkpt>\n"
			+ " </trkseg></trk>\n</gpx>\n";

	/** Swiss grid (LV03) points: the Bundeshaus, and a route from Bern up the Gurten. */
	private static final String XOL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<overlays><overlay version=\"1\"><center x=\"600000\" y=\"200000\"/><shapes>\n"
			+ " <shape type=\"waypoint\" name=\"Zytglogge\"><points><point x=\"600670\" y=\"199655\"/></points></shape>\n"
			+ " <shape type=\"polyline\" name=\"Gurten trail\"><waypoints>\n"
			+ "  <shape type=\"waypoint\"><points><point x=\"600000\" y=\"200000\"/></points></shape>\n"
			+ "  <shape type=\"waypoint\"><points><point x=\"600400\" y=\"197000\"/></points></shape>\n"
			+ "  <shape type=\"waypoint\"><points><point x=\"599900\" y=\"196500\"/></points></shape>\n"
			+ " </waypoints></shape>\n"
			+ "</shapes></overlay></overlays>\n";

	/** The file picker in "My shapes" (its menu's "import"), on a GPX, an XOL and a file that holds no GPX. */
	@Test
	public void importsGpxAndXolFromFilePicker() throws Exception {
		File tracks = tracksFolder();
		Files.write(new File(tracks, "bern.gpx").toPath(), GPX.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(tracks, "gurten.xol").toPath(), XOL.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(tracks, "notes.gpx").toPath(), "<html><body><p>Shopping: bread, milk</body></html>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(tracks, "notes.txt").toPath(), "Shopping: bread, milk".getBytes(StandardCharsets.UTF_8));
		SwissOnAndroid activity = ShapesJobs.start();
		OverlayEditorActivity editor = ShapesJobs.openMyShapes(activity, 0);

		OpenFileDlg picker = importFile(editor);
		List<String> listed = titles(picker.getListView());
		assertEquals("[bern.gpx, gurten.xol, notes.gpx]", listed.subList(1, listed.size()).toString());
		pick(editor, picker, "bern.gpx");
		ShapesJobs.waitFor("GPX import", () -> names(ObjectType.TrackLog).equals("[Morning walk]"));
		assertEquals("[Bundeshaus]", names(ObjectType.Waypoint));
		assertEquals("[To Gurten]", names(ObjectType.Route));
		DbObject walk = DbObjectFactory.getInstance().getDbObjects(ObjectType.TrackLog).get(0);
		assertEquals(3, walk.getAllAsTrackLogPoints().size());
		assertEquals(545, walk.getAllAsTrackLogPoints().get(1).getAltitude(), 0.01);
		assertEquals(1399968060000L, walk.getAllAsTrackLogPoints().get(1).getTime());

		pick(editor, importFile(editor), "gurten.xol");
		ShapesJobs.waitFor("XOL import", () -> names(ObjectType.Route).equals("[Gurten trail, To Gurten]"));
		assertEquals("[Bundeshaus, Zytglogge]", names(ObjectType.Waypoint));
		DbObject trail = DbObjectFactory.getInstance().getDbObjects(ObjectType.Route).get(0);
		assertEquals(3, trail.getPoints().size());
		assertEquals(46.95108, trail.getPoints().get(0).getWGS84Latitude(), 1e-4);

		// a file that holds no GPX (here a web page) is refused with the parser's message
		pick(editor, importFile(editor), "notes.gpx");
		ShapesJobs.waitFor("error", () -> latestAlert() != null
				&& editor.getString(R.string.errorloading_txt).equals(shadowOf(latestAlert()).getTitle().toString()));
		assertEquals(2, DbObjectFactory.getInstance().getDbObjects(ObjectType.Waypoint).size());

		// back on the map, the imported shapes show
		ShapesJobs.back(editor);
		ShapesJobs.waitFor("shapes on the map", () -> onMap(activity).containsAll(java.util.Arrays.asList(
				"Bundeshaus", "To Gurten", "Morning walk", "Zytglogge", "Gurten trail")));
	}

	/**
	 * An XOL route whose waypoints carry names keeps its own name, and a triangle whose points follow its shape tag
	 * directly keeps its three points.
	 */
	@Test
	public void importsXolNamedRouteWaypointsAndTriangle() throws Exception {
		File tracks = tracksFolder();
		String xol = XOL.replace("<shape type=\"waypoint\"><points><point x=\"600400\"",
				"<shape type=\"waypoint\" name=\"Wabern\"><points><point x=\"600400\"")
				.replace("</shapes>", " <shape type=\"triangle\" name=\"Gurten peak\"><points><point x=\"600000\" y=\"200000\"/>"
						+ "<point x=\"600400\" y=\"197000\"/><point x=\"599900\" y=\"196500\"/></points></shape>\n</shapes>");
		Files.write(new File(tracks, "named.xol").toPath(), xol.getBytes(StandardCharsets.UTF_8));
		SwissOnAndroid activity = ShapesJobs.start();
		OverlayEditorActivity editor = ShapesJobs.openMyShapes(activity, 0);

		pick(editor, importFile(editor), "named.xol");
		ShapesJobs.waitFor("XOL import", () -> DbObjectFactory.getInstance().getDbObjects(ObjectType.Triangle).size() == 1);
		assertEquals("[Gurten trail]", names(ObjectType.Route));
		assertEquals(3, DbObjectFactory.getInstance().getDbObjects(ObjectType.Triangle).get(0).getPoints().size());
		// the class's next case finds the tracks database as this one leaves it
		DbObjectFactory.getInstance().bulkDeleteInternal(new ArrayList<Long>(), true, null);
	}

	/**
	 * A .gpx file a browser downloaded, opened from another app (ACTION_VIEW), which the manifest routes to the main
	 * screen.
	 */
	@Test
	public void opensGpxFromAnotherApp() throws Exception {
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "shared.gpx");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), GPX.getBytes(StandardCharsets.UTF_8));
		SwissOnAndroid activity = ShapesJobs.start();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		assertEquals(SwissOnAndroid.class.getName(),
				activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		ShapesJobs.controller.newIntent(view);
		ShapesJobs.waitFor("import", () -> names(ObjectType.TrackLog).equals("[Morning walk]"));
		assertEquals("[Bundeshaus]", names(ObjectType.Waypoint));
		assertEquals("[To Gurten]", names(ObjectType.Route));

		// a file of 1000 waypoints, many made in the same millisecond: each keeps an id of its own
		StringBuilder many = new StringBuilder("<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
		for (int i = 0; i < 1000; i++)
			many.append("<wpt lat=\"46.9\" lon=\"7.4\"><name>W").append(i).append("</name></wpt>\n");
		File manyFile = new File(file.getParentFile(), "many.gpx");
		Files.write(manyFile.toPath(), many.append("</gpx>\n").toString().getBytes(StandardCharsets.UTF_8));
		ShapesJobs.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(manyFile)));
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("GPX Importer Thread"))
				thread.join();
		for (int wait = 0; wait < 1200 && DbObjectFactory.getInstance().getPendingUpdatesCount() > 0; wait++)
			Thread.sleep(50);
		ShapesJobs.waitFor("1000 waypoints", () -> DbObjectFactory.getInstance().getDbObjects(ObjectType.Waypoint).size() == 1001);
	}

	/**
	 * "Export" in "My shapes" writes all shapes to GPX; the route list's action mode writes the checked route to XOL.
	 * Both files read back the same shapes.
	 */
	@Test
	public void exportsAllAndSelectedShapesToGpxAndXol() throws Exception {
		File tracks = tracksFolder();
		ShapesJobs.database();
		GPXImporter.loadFromStringData(true, GPX);
		SwissOnAndroid activity = ShapesJobs.start();
		OverlayEditorActivity editor = ShapesJobs.openMyShapes(activity, 1);

		ShapesJobs.clickMenu(editor, MenuAction.MENUACTION_EXPORTFILE, 0);
		save(editor, "all", 0);
		File all = new File(tracks, "all.gpx");
		ShapesJobs.waitFor("GPX file", () -> all.exists() && new String(Files.readAllBytes(all.toPath()), StandardCharsets.UTF_8).endsWith("</gpx>"));
		assertTrue(new String(Files.readAllBytes(all.toPath()), StandardCharsets.UTF_8).contains("creator=\"Outdoor Atlas 1.0\""));
		List<DbObject> readBack = GPXImporter.loadFromStringData(false, new String(Files.readAllBytes(all.toPath()), StandardCharsets.UTF_8));
		List<DbObject> original = GPXImporter.loadFromStringData(false, GPX);
		assertEquals(describe(original), describe(readBack));

		OverlayEditorFragment routes = ShapesJobs.page(editor, 1);
		ShapesJobs.waitFor("routes", () -> routes.getListView().getCount() == 1);
		routes.getListView().performItemClick(null, 0, 0);
		ShapesJobs.actionItem(routes, ShapesJobs.ROUTE_EXPORT);
		save(editor, "route", 1);
		File route = new File(tracks, "route.xol");
		ShapesJobs.waitFor("XOL file", () -> route.exists() && new String(Files.readAllBytes(route.toPath()), StandardCharsets.UTF_8).contains("</overlays>"));
		String xol = new String(Files.readAllBytes(route.toPath()), StandardCharsets.UTF_8);
		assertTrue(xol, xol.contains("To Gurten") && !xol.contains("Bundeshaus") && !xol.contains("Morning walk"));

		// the XOL file imported again (the selection's action mode done) gives a second, equal route
		routes.getActionMode().finish();
		pick(editor, importFile(editor), "route.xol");
		ShapesJobs.waitFor("XOL import", () -> names(ObjectType.Route).equals("[To Gurten, To Gurten]"));
		List<DbObject> both = DbObjectFactory.getInstance().getDbObjects(ObjectType.Route);
		assertEquals(describe(both.subList(0, 1)), describe(both.subList(1, 2)));

		// with the XOL file's shapes, all go to GPX again
		ShapesJobs.clickMenu(editor, MenuAction.MENUACTION_EXPORTFILE, 0);
		save(editor, "again", 0);
		File again = new File(tracks, "again.gpx");
		ShapesJobs.waitFor("GPX file again", () -> again.exists() && new String(Files.readAllBytes(again.toPath()), StandardCharsets.UTF_8).endsWith("</gpx>"));
	}

	/** On a phone in a zone west of Greenwich, the times that the GPX export writes end in a well-formed zone offset. */
	@Test
	public void exportsTimesWestOfGreenwich() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			String time = HelperFunctions.convertToXSDDate(new Date(1400000000000L));
			assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d-04:00"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** The tracks folder of the app's storage, chosen in the settings as where GPX and XOL files are kept. */
	private static File tracksFolder() throws Exception {
		File tracks = new File(Settings.dataDirectory, "tracks");
		tracks.mkdirs();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("trackrootdirectory", tracks.getPath()).commit();
		Settings.loadSettings();
		return tracks;
	}

	private static OpenFileDlg importFile(OverlayEditorActivity editor) throws Exception {
		ShapesJobs.clickMenu(editor, MenuAction.MENUACTION_IMPORTFILE, 0);
		return ShapesJobs.next(editor, OpenFileDlg.class);
	}

	/** Taps the file in the picker; its answer goes back to "My shapes". */
	private static void pick(OverlayEditorActivity editor, OpenFileDlg picker, String name) {
		ListView list = picker.getListView();
		list.performItemClick(null, titles(list).indexOf(name), 0);
		returnResult(editor, picker);
	}

	/** Types the name, picks the format and saves; the answer goes back to "My shapes". */
	private static void save(OverlayEditorActivity editor, String name, int format) throws Exception {
		SaveFileDlg dialog = ShapesJobs.next(editor, SaveFileDlg.class);
		((EditText) dialog.findViewById(R.id.filename)).setText(name);
		((Spinner) dialog.findViewById(R.id.spinnerFormat)).setSelection(format);
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		dialog.findViewById(R.id.saveButton).performClick();
		returnResult(editor, dialog);
	}

	private static void returnResult(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			titles.add(String.valueOf(((Map<?, ?>) list.getItemAtPosition(i)).get("title")));
		return titles;
	}

	private static String names(ObjectType type) throws Exception {
		List<String> names = new ArrayList<String>();
		for (DbObject dbObject : DbObjectFactory.getInstance().getDbObjects(type))
			names.add(dbObject.getName());
		return names.toString();
	}

	/**
	 * Type, name and points of each shape, in name order; the points to 1e-4 degrees, as XOL keeps whole metres of
	 * the Swiss grid.
	 */
	private static String describe(List<DbObject> dbObjects) throws Exception {
		List<String> shapes = new ArrayList<String>();
		for (DbObject dbObject : dbObjects) {
			StringBuilder text = new StringBuilder(dbObject.getName()).append(' ').append(dbObject.getType()).append(':');
			for (ch.corridor5.opm.model.MapPosition point : dbObject.getAllAsPoints())
				text.append(String.format(" %.4f/%.4f/%.0f", point.getWGS84Latitude(), point.getWGS84Longitude(), point.getWGS84Altitude()));
			shapes.add(text.toString());
		}
		java.util.Collections.sort(shapes);
		return String.join("\n", shapes);
	}

	private static List<String> onMap(SwissOnAndroid activity) {
		List<String> names = new ArrayList<String>();
		for (ch.corridor5.opm.view.shapes.ShapeBase shape : ShapesJobs.draw(activity).getPanelController().getPanel().getShapeController().getMapShapeList())
			names.add(shape.getName());
		return names;
	}

	private static AlertDialog latestAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}
}

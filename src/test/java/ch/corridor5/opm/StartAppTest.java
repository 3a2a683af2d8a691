/*
 * Starts the app through AppHost and checks its first screen, then quits it with Back. The window
 * is drawn frame by frame into one bitmap, and the last frame is saved as a PNG under target. The
 * view tree is printed next. The checks then cover the map panel, the drawer's six entries in
 * order, the options menu, the log and the quit dialog.
 */
package ch.corridor5.opm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import ch.corridor5.opm.menu.drawer.DrawerAction;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

/** The start: the app from its manifest, then SwissOnAndroid through create, start and resume (README: start command). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

	@Test
	public void startsWithMapDrawerAndMenuAndQuitsOnBack() throws Exception {
		// Robolectric's log goes to standard output, so the start's messages show while the test
		// runs.
		ShadowLog.stream = System.out;
		SwissOnAndroid activity = AppHost.start().get();
		// the start opens no dialog (the phone's storage has room)
		assertNull(ShadowDialog.getLatestDialog());
		View decor = activity.getWindow().getDecorView();
		// Made once and sized from the decor view after layout, so each frame draws over the same
		// pixels and the saved PNG holds the last one.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// the map's tiles come from the tile stand-in while frames are drawn
		for (int frame = 0; frame < 20; frame++) {
			decor.draw(new Canvas(bitmap));
			// Real time passes so work off the main thread can move on, and the idle then runs
			// what it posted before the next draw; 20 frames of 200 ms give about 4 s.
			Thread.sleep(200);
			ShadowLooper.idleMainLooper();
		}
		decor.draw(new Canvas(bitmap));
		// FileOutputStream fails when the folder is missing; the try closes the file even if
		// compressing fails.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		print(decor, "");
		assertNotNull(activity.findViewById(SwissOnAndroid.ID_SIMPLEMAPPANEL));
		assertNotNull(activity.findViewById(SwissOnAndroid.ID_SIMPLEMAPPANEL).getRootView().findViewById(R.id.drawerlist));
		List<String> drawer = new ArrayList<String>();
		for (DrawerAction action : activity.getDrawer().getDrawerActionList())
			drawer.add(action.getTitle());
		assertEquals(Arrays.asList(activity.getString(R.string.manage_fav), activity.getString(R.string.MENU_OVERLAYEDITOR),
				activity.getString(R.string.MENU_DLOADMAPS_START), activity.getString(R.string.MENU_SETTINGS),
				activity.getString(R.string.manual_txt), activity.getString(R.string.MENU_INAPPSHOP)), drawer);
		// A fresh ActionBarSherlock menu holds only what onPrepareOptionsMenu adds to it.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			System.out.println("menu: " + menu.getItem(i).getTitle());
		assertTrue(menu.size() >= 8);
		// Verbose, debug, info and warning entries pass; any error entry fails the test.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			// the framework logs AbstractDbFactory.isInstalled's probe of a database not made yet
			if (!item.tag.equals("SQLiteDatabase"))
				assertTrue(item.tag + ": " + item.msg + " " + item.throwable, item.type < Log.ERROR);

		// a back press asks to quit, and quits on yes
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.confirmquitdlg_label), shadowOf(quit).getMessage().toString());
		// The yes button's click may post its work, so the looper is idled before isFinishing is
		// checked.
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Prints the tree depth first, two spaces deeper per level. The id shows only when positive,
	 * so views with View.NO_ID (-1) print none. TextViews show their text, and views not visible
	 * are marked hidden.
	 */
	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName() + (view.getId() > 0 ? " #" + view.getId() : "")
				+ (view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "")
				+ (view.getVisibility() != View.VISIBLE ? " (hidden)" : ""));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}

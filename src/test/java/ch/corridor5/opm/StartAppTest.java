package ch.corridor5.opm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/** The start: the app from its manifest, then SwissOnAndroid through create, start and resume (README: start command). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

	@Test
	public void startsWithMapDrawerAndMenu() throws Exception {
		ShadowLog.stream = System.out;
		SwissOnAndroid activity = AppHost.start().get();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		print(decor, "");
		assertNotNull(activity.findViewById(10001));
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			// the framework logs AbstractDbFactory.isInstalled's probe of a database not made yet
			if (!item.tag.equals("SQLiteDatabase"))
				assertTrue(item.tag + ": " + item.msg + " " + item.throwable, item.type < Log.ERROR);
	}

	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName() + (view.getId() > 0 ? " #" + view.getId() : "")
				+ (view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "")
				+ (view.getVisibility() != View.VISIBLE ? " (hidden)" : ""));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}

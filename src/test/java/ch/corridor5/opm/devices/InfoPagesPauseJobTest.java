package ch.corridor5.opm.devices;

import static ch.corridor5.opm.DeviceFeed.fix;
import static ch.corridor5.opm.DeviceFeed.idle;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.TextView;

import ch.corridor5.opm.DeviceFeed;
import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The info pages after a pause without a stop. A class of its own, since the GPS keeps its listeners across the cases
 * of one class, and a second app started in the same run gets no fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesPauseJobTest {

	/** A dialog over the app pauses it without stopping it: after it the position and altitude pages follow the fixes again. */
	@Test
	public void pagesFollowFixesAfterPauseWithoutStop() throws Exception {
		ActivityController<SwissOnAndroid> controller = DeviceFeed.start();
		View bar = controller.get().getSupportActionBar().getCustomView();
		fix(47.3769, 8.5417, 408, 8);
		String position = text(bar, R.id.pos2text), altitude = text(bar, R.id.alttext);
		controller.pause().resume();
		idle();
		fix(47.3869, 8.5417, 508, 8);
		assertNotEquals(position, text(bar, R.id.pos2text));
		assertNotEquals(altitude, text(bar, R.id.alttext));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}

package ch.corridor5.opm.devices;

import static ch.corridor5.opm.DeviceFeed.await;
import static ch.corridor5.opm.DeviceFeed.fix;
import static ch.corridor5.opm.DeviceFeed.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.Spinner;

import ch.corridor5.opm.DeviceFeed;
import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.CompassInfoPanelFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The magnetic declination from NOAA: fetched after the first fix, not again for a small move, and by hand for a city. */
@RunWith(RobolectricTestRunner.class)
public class DeclinationJobTest {

	@Test
	public void fetchedAfterFirstFixAndForChosenCity() throws Exception {
		SwissOnAndroid activity = DeviceFeed.start().get();

		fix(47.3769, 8.5417, 408, 8);
		await("declination after the first fix", () -> Settings.lastUpdateOfDeclination > 0);
		long fetched = Settings.lastUpdateOfDeclination;
		float zurich = Settings.declination;
		assertEquals(activity.getString(R.string.declination_update_txt) + " " + zurich, ShadowToast.getTextOfLatestToast());
		assertEquals(8.5417, Settings.lastDeclinCoordX, 1e-9);
		assertEquals(47.3769, Settings.lastDeclinCoordY, 1e-9);
		assertTrue(zurich > 0);
		// a move of less than a degree within 30 days: no new request
		fix(47.3800, 8.5500, 410, 8);
		Thread.sleep(200);
		idle();
		assertEquals(fetched, Settings.lastUpdateOfDeclination);

		// by hand: the compass page's menu, a city
		View bar = activity.getSupportActionBar().getCustomView();
		((ViewPager) bar.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		for (Fragment page : activity.getSupportFragmentManager().getFragments())
			if (page instanceof CompassInfoPanelFragment)
				page.getView().findViewById(R.id.popupmenu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(CompassInfoPanelFragment.POPUP_SETDECLINATION));
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.usecity).performClick();
		Spinner cities = (Spinner) dialog.findViewById(R.id.cityspinner);
		String city = "Buenos Aires, Argentina";
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) cities.getAdapter();
		cities.setSelection(adapter.getPosition(city));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		MapPosition place = HelperFunctions.getWorldCities().get(city);
		await("declination for " + city, () -> Settings.lastDeclinCoordX == place.getWGS84Longitude());
		// west of true north there
		assertTrue(Settings.declination < 0);
	}
}

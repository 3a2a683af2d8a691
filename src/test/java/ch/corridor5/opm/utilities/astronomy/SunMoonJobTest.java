package ch.corridor5.opm.utilities.astronomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import ch.corridor5.opm.AppHost;
import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.view.controls.SunMoonInfoPanelFragment;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Sun and moon: the info page, there only with pro, for the GPS position; from its popup the calendar, for the GPS
 * position, then for a city and for typed coordinates (menu "set position").
 */
@RunWith(RobolectricTestRunner.class)
public class SunMoonJobTest {

	@Test
	public void infoPageAndCalendarForGpsCityAndTypedPosition() throws Exception {
		ActivityController<SwissOnAndroid> controller = AppHost.start();
		assertEquals("unpaid: no sun/moon page", 4, infoPager(controller.get()).getAdapter().getCount());

		// pro bought: the main activity made again shows the page
		AppHost.buy("ch.corridor5.opm.inapp.pro.1year.2015");
		controller.recreate();
		idle();
		SwissOnAndroid activity = controller.get();
		ViewPager pager = infoPager(activity);
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		idle();
		View page = null;
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
			if (fragment instanceof SunMoonInfoPanelFragment)
				page = fragment.getView();

		// a GPS fix at Bern
		Location bern = new Location(LocationManager.GPS_PROVIDER);
		bern.setLatitude(46.95);
		bern.setLongitude(7.44);
		bern.setAccuracy(10);
		bern.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(bern);
		idle();
		String sunrise = ((TextView) page.findViewById(R.id.sun1)).getText().toString();
		assertTrue(sunrise, sunrise.matches("\u2191 \\d{1,2}:\\d\\d.*"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.sunmoonlayout).getVisibility());

		// popup "calendar"
		page.findViewById(R.id.popupmenu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(SunMoonInfoPanelFragment.POPUP_SUNMOONCALENDAR));
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SwissOnAndroid.REQCODE_SUNMOONCALENDAR, started.requestCode);
		SunMoonActivity calendar = Robolectric.buildActivity(SunMoonActivity.class, started.intent).setup().get();
		idle();
		SunMoonCalendarFragment month = null;
		for (Fragment fragment : calendar.getSupportFragmentManager().getFragments())
			if (fragment instanceof SunMoonCalendarFragment && fragment.getUserVisibleHint())
				month = (SunMoonCalendarFragment) fragment;
		// today's row for the GPS position, as on the info page
		assertEquals(sunrise, firstSunrise(month));

		// "set position": a city
		AlertDialog dialog = openSetPosition(month, R.id.usecity);
		Spinner cities = (Spinner) dialog.findViewById(R.id.cityspinner);
		for (int i = 0; i < cities.getCount(); i++)
			if (cities.getItemAtPosition(i).equals("Sydney, Australia"))
				cities.setSelection(i);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(calendar.isManualLocation);
		assertEquals(-34.0, calendar.location.getLatitude(), 1e-6);
		String citySunrise = firstSunrise(month);
		assertNotEquals(sunrise, citySunrise);

		// "set position": typed WGS84 degrees (Tromsø)
		dialog = openSetPosition(month, R.id.usemanual);
		((Spinner) dialog.findViewById(R.id.coordtypespinner)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((EditText) dialog.findViewById(R.id.coordx)).setText("19.0");
		((EditText) dialog.findViewById(R.id.coordy)).setText("69.5");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(69.5, calendar.location.getLatitude(), 1e-6);
		assertEquals(19.0, calendar.location.getLongitude(), 1e-6);
		assertNotEquals(citySunrise, firstSunrise(month));
	}

	private static AlertDialog openSetPosition(SunMoonCalendarFragment month, int source) {
		month.onOptionsItemSelected(new RoboMenuItem() {
			@Override
			public int getGroupId() {
				return 31;
			}
		});
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		RadioButton button = (RadioButton) dialog.findViewById(source);
		button.performClick();
		idle();
		return dialog;
	}

	private static String firstSunrise(SunMoonCalendarFragment month) {
		return (String) ((Map<?, ?>) month.getListAdapter().getItem(0)).get(SunMoonCalendarFragment.ITEM_SUN_RISE);
	}

	private static ViewPager infoPager(SwissOnAndroid activity) {
		return (ViewPager) activity.getSupportActionBar().getCustomView().findViewById(R.id.pager);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

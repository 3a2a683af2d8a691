package ch.corridor5.opm.utilities.astronomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import ch.corridor5.opm.DeviceFeed;
import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.view.controls.SunMoonInfoPanelFragment;

import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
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

	private final TimeZone zone = TimeZone.getDefault();

	@Test
	public void infoPageAndCalendarForGpsCityAndTypedPosition() throws Exception {
		// Lisbon's zone, with daylight saving from the end of March to the end of October
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Lisbon"));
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
		DeviceFeed.fix(46.95, 7.44, 0, 10);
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
		SunMoonCalendarFragment month = visibleMonth(calendar);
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
		dialog = typeDegrees(month, "19.0", "69.5");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(69.5, calendar.location.getLatitude(), 1e-6);
		assertEquals(19.0, calendar.location.getLongitude(), 1e-6);
		assertNotEquals(citySunrise, firstSunrise(month));

		// "set position": a mistyped latitude ("Invalid number") keeps the position
		dialog = typeDegrees(month, "9.14", "38,7x");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(69.5, calendar.location.getLatitude(), 1e-6);

		// Lisbon, in its zone: this month and six months on, where some days lie in the other daylight saving period
		dialog = typeDegrees(month, "9.14", "38.7");
		dialog.findViewById(R.id.westeast).performClick(); // W
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertSolarNoonAtLisbon(month);
		ViewPager months = (ViewPager) calendar.findViewById(R.id.pager);
		months.setCurrentItem(months.getCurrentItem() + 6);
		idle();
		assertSolarNoonAtLisbon(visibleMonth(calendar));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Midway between each day's sunrise and sunset, its clock time less the day's own UTC offset, lies at Lisbon's
	 * solar noon: 12:37 UTC, give or take the equation of time (at most 17 minutes).
	 */
	private static void assertSolarNoonAtLisbon(SunMoonCalendarFragment month) {
		assertTrue(month.getListAdapter().getCount() > 0);
		for (int i = 0; i < month.getListAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) month.getListAdapter().getItem(i);
			double noon = (hours(row, SunMoonCalendarFragment.ITEM_SUN_RISE) + hours(row, SunMoonCalendarFragment.ITEM_SUN_SET)) / 2
					- TimeZone.getDefault().getOffset(((Date) row.get(SunMoonCalendarFragment.ITEM_DATE)).getTime()) / 3600000.0;
			assertEquals(row.toString(), 12.6, noon, 0.35);
		}
	}

	/** The row's clock time ("\u2191 7:24 AM" or "\u2193 22:01") in hours. */
	private static double hours(Map<?, ?> row, String key) {
		String text = (String) row.get(key);
		Matcher time = Pattern.compile("(\\d+):(\\d\\d)").matcher(text);
		assertTrue(text, time.find());
		return Integer.parseInt(time.group(1)) + (text.contains("PM") ? 12 : 0) + Integer.parseInt(time.group(2)) / 60.0;
	}

	/** "Set position" with WGS84 degrees typed in. */
	private static AlertDialog typeDegrees(SunMoonCalendarFragment month, String longitude, String latitude) {
		AlertDialog dialog = openSetPosition(month, R.id.usemanual);
		((Spinner) dialog.findViewById(R.id.coordtypespinner)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((EditText) dialog.findViewById(R.id.coordx)).setText(longitude);
		((EditText) dialog.findViewById(R.id.coordy)).setText(latitude);
		return dialog;
	}

	private static SunMoonCalendarFragment visibleMonth(SunMoonActivity calendar) {
		SunMoonCalendarFragment month = null;
		for (Fragment fragment : calendar.getSupportFragmentManager().getFragments())
			if (fragment instanceof SunMoonCalendarFragment && fragment.getUserVisibleHint())
				month = (SunMoonCalendarFragment) fragment;
		return month;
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

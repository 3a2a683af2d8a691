package ch.corridor5.opm.devices;

import static ch.corridor5.opm.DeviceFeed.await;
import static ch.corridor5.opm.DeviceFeed.fix;
import static ch.corridor5.opm.DeviceFeed.idle;
import static ch.corridor5.opm.DeviceFeed.sense;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import ch.corridor5.opm.DeviceFeed;
import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.AltitudeInfoPanelFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** GPS fixes through the Kalman filter, the compass and the barometer on the info pages; barometer calibration. */
@RunWith(RobolectricTestRunner.class)
public class SensorPagesJobTest {

	@Test
	public void pagesShowFedValuesAndBarometerCalibrates() throws Exception {
		DeviceFeed.addSensors();
		SwissOnAndroid activity = DeviceFeed.start().get();
		View bar = activity.getSupportActionBar().getCustomView();

		// two fixes 25 m and 2 s apart, without speed: the filter gives it
		fix(47.3769, 8.5417, 408, 8);
		fix(47.3770, 8.5420, 410, 8);
		assertEquals("008° 32' 31.200\" E", text(bar, R.id.pos1text));
		assertEquals("047° 22' 37.200\" N", text(bar, R.id.pos2text));
		assertEquals(" 410 m", text(bar, R.id.alttext));
		assertEquals("45.4 km/h", text(bar, R.id.speedtext));

		// calibrated in the GPS mode from the GPS altitude, the barometer read while the dialog shows
		bar.findViewById(R.id.popupmenu).performClick();
		choose(AltitudeInfoPanelFragment.POPUP_CALIBRATEBAROMETER);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.usegps).performClick();
		sense(Sensor.TYPE_PRESSURE, 1013.25f);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// the altitude page's menu: barometric altitude, from a reading in hPa (13.25 hPa less is 111 m higher)
		bar.findViewById(R.id.popupmenu).performClick();
		choose(AltitudeInfoPanelFragment.POPUP_SHOWBAROMETER);
		sense(Sensor.TYPE_PRESSURE, 1000f);
		assertEquals(activity.getString(R.string.usebarometerinsteadgps_txt), text(bar, R.id.altlabel));
		assertEquals("521 m", text(bar, R.id.alttext));

		// calibrated from the GPS altitude
		bar.findViewById(R.id.popupmenu).performClick();
		choose(AltitudeInfoPanelFragment.POPUP_CALIBRATEBAROMETER);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("GPS altitude (410 m)", ((TextView) dialog.findViewById(R.id.usegps)).getText().toString());
		dialog.findViewById(R.id.usegps).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		sense(Sensor.TYPE_PRESSURE, 1000f);
		assertEquals("410 m", text(bar, R.id.alttext));

		// calibrated from a typed altitude (1 hPa more is 8 m lower); an empty one changes nothing
		for (String typed : new String[] { "500", "" }) {
			bar.findViewById(R.id.popupmenu).performClick();
			choose(AltitudeInfoPanelFragment.POPUP_CALIBRATEBAROMETER);
			dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			dialog.findViewById(R.id.usemanual).performClick();
			((EditText) dialog.findViewById(R.id.calibaltitude)).setText(typed);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			sense(Sensor.TYPE_PRESSURE, 1001f);
			assertEquals("492 m", text(bar, R.id.alttext));
		}

		// the compass page: the phone flat, its top to magnetic north, which is east of true north by the
		// declination that the first fix fetched
		await("declination", () -> Settings.lastUpdateOfDeclination > 0);
		((ViewPager) bar.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
		sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 22f, -42f);
		assertEquals(String.format("%4.0f° / N", Settings.declination), text(bar, R.id.bearing1));
		assertEquals(String.format("N%2.0f°E", Settings.declination), text(bar, R.id.bearing2));
	}

	private static void choose(int itemId) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		idle();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}

package ch.corridor5.opm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * What the tracking and sensor job tests do as the user and the device: the options menu and context bar as the
 * action bar offers them, GPS fixes through the location manager, sensor readings, started service intents delivered
 * as Android delivers them, and the texts of a posted notification's view.
 */
public final class DeviceFeed {

	private static long lastFixTime = 0;
	private static int startId = 0;

	private DeviceFeed() {
	}

	/** The app started by AppHost; the services its clients bound at start are not started ones. */
	public static ActivityController<SwissOnAndroid> start() throws Exception {
		ActivityController<SwissOnAndroid> controller = AppHost.start();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		return controller;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to five seconds for the app's worker threads (database, shape layers) to make the condition true. */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		for (int attempt = 0; attempt < 100; attempt++) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError(what);
	}

	/** Clicks the item with this title in the context action bar, as a tap on it does. */
	public static void clickActionItem(com.actionbarsherlock.view.ActionMode mode, int titleRes) {
		MenuBuilder menu = (MenuBuilder) ((MenuWrapper) mode.getMenu()).unwrap();
		MenuItem item = find(menu, RuntimeEnvironment.getApplication().getString(titleRes));
		if (item == null)
			throw new AssertionError("no action item " + RuntimeEnvironment.getApplication().getString(titleRes));
		menu.performItemAction(item, 0);
		idle();
	}

	/** The phone's accelerometer, magnetometer and barometer; add them before the app starts. */
	public static void addSensors() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE })
			shadowOf(manager).addSensor(ShadowSensor.newInstance(type));
	}

	/** A reading of the sensor of this type, to the listeners registered for it, stamped as the device does (ns). */
	public static void sense(int type, float... values) {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = manager.getDefaultSensor(type);
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
				.setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
		idle();
	}

	/** Builds the options menu as the action bar does and selects the (sub)menu item with this title. */
	public static void clickMenu(Activity activity, int titleRes) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = find(menu, activity.getString(titleRes));
		if (item == null)
			throw new AssertionError("no menu item " + activity.getString(titleRes));
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	private static MenuItem find(android.view.Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle())) && item.isVisible() && item.isEnabled())
				return item;
			if (item.hasSubMenu() && find(item.getSubMenu(), title) != null)
				return find(item.getSubMenu(), title);
		}
		return null;
	}

	/**
	 * A GPS fix two seconds after the last (on the device's clock and in the fix's own time, so the filter's steps
	 * don't depend on how fast the test runs), through the location manager's provider, as the device reports one.
	 */
	public static void fix(double lat, double lon, double altitude, float accuracy) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		lastFixTime = lastFixTime == 0 ? System.currentTimeMillis() : lastFixTime + 2000;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(altitude);
		location.setAccuracy(accuracy);
		location.setTime(lastFixTime);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		idle();
	}

	/** The next service start the app asked for, delivered to the app's service as Android would; returns its start id. */
	public static int deliverStartedService(Class<? extends Service> serviceClass) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null || !intent.getComponent().getClassName().equals(serviceClass.getName()))
			throw new AssertionError("expected a start of " + serviceClass.getSimpleName() + ", got " + intent);
		AppHost.services.get(serviceClass).onStartCommand(intent, 0, ++startId);
		idle();
		return startId;
	}

	/** Checks that the app's next stopService was for this service. */
	public static void expectStop(Class<? extends Service> serviceClass) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		if (intent == null || !intent.getComponent().getClassName().equals(serviceClass.getName()))
			throw new AssertionError("expected a stop of " + serviceClass.getSimpleName() + ", got " + intent);
	}

	public static Notification notification(int id) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}

	/** The notification's custom view as the status bar shows it. */
	public static View notificationView(int id) {
		Context app = RuntimeEnvironment.getApplication();
		return notification(id).contentView.apply(app, new FrameLayout(app));
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}

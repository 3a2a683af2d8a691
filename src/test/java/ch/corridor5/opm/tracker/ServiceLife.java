package ch.corridor5.opm.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import ch.corridor5.opm.AppHost;
import ch.corridor5.opm.DeviceFeed;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android does with a stopped service that its clients bound without auto-create: onDestroy, the clients'
 * connection lost, and a new instance for the next start, which the clients bind again.
 */
final class ServiceLife {

	private ServiceLife() {
	}

	static <S extends Service> S destroy(Class<S> serviceClass, AbstractServiceClient<?, ?> client) {
		Application app = RuntimeEnvironment.getApplication();
		AppHost.services.get(serviceClass).onDestroy();
		Intent intent = new Intent(app, serviceClass);
		client.mConnection.onServiceDisconnected(intent.getComponent());
		S service = Robolectric.buildService(serviceClass, intent).create().get();
		AppHost.services.put(serviceClass, service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		// the client binds again when next used; that bind is not a start
		client.isActive();
		DeviceFeed.idle();
		shadowOf(app).clearStartedServices();
		return service;
	}
}

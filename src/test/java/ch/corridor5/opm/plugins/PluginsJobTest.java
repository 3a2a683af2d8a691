package ch.corridor5.opm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import ch.corridor5.opm.AppHost;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.billing.LicenseDbFactory;
import ch.corridor5.opm.intents.bundles.ActionBundle;
import ch.corridor5.opm.intents.bundles.SearchPluginsActionBundle;
import ch.corridor5.opm.mapoverlay.MapOverlayManager;
import ch.corridor5.opm.model.MapConfiguratorFactory;
import ch.corridor5.opm.shapelayers.ShapeLayerManager;
import ch.corridor5.opm.utilities.poisearch.POISearchManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.plugin.PluginAppStandIn;

/**
 * Plugins: the intent API's "search plugins" finds an installed plugin app, sets it up and loads its plugin, which
 * registers its map, search, layer and overlay; the next start loads it again from the app's list; an installed or
 * updated plugin app is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsJobTest {

	@Test
	public void searchInstallsPluginWhichLoadsAtNextStartAndOpensAfterInstall() throws Exception {
		ActivityController<SwissOnAndroid> main = AppHost.start();
		Application app = main.get().getApplication();
		PluginAppStandIn.install(app);

		ActionBundle actions = new ActionBundle();
		actions.addActionToBundle(new SearchPluginsActionBundle());
		main.newIntent(actions.createIntent(main.get()));
		shadowOf(Looper.getMainLooper()).idle();

		Plugin plugin = PluginManager.getInstance().getPlugin(PluginAppStandIn.NAME);
		assertNotNull(plugin);
		assertEquals(PluginAppStandIn.PACKAGE, PluginAppStandIn.shownInstallationResult.getString(PluginManager.TAG_PLUGIN_BASEPKG));
		assertTrue(Arrays.asList(MapConfiguratorFactory.getInstance().getMapNames()).contains(PluginAppStandIn.MAP));
		assertTrue(POISearchManager.getInstance().hasPOISearch(PluginAppStandIn.SEARCH));
		assertNotNull(ShapeLayerManager.getInstance().getRegistrar(PluginAppStandIn.LAYER_ID));
		assertNotNull(MapOverlayManager.getInstance().getRegistrar(PluginAppStandIn.OVERLAY_ID));
		assertEquals(PluginAppStandIn.VERSION, LicenseDbFactory.getInstance().getPlugin(PluginAppStandIn.NAME).getString(PluginManager.TAG_PLUGIN_VERSION));

		// the app ends (its plugins with it) and starts again
		PluginManager.getInstance().destroy();
		main.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(PluginManager.getInstance().getPlugin(PluginAppStandIn.NAME));
		assertNotSame(plugin, PluginManager.getInstance().getPlugin(PluginAppStandIn.NAME));

		// the plugin app is installed again (updated): Android hands PACKAGE_ADDED to the receiver the manifest
		// registers (Robolectric doesn't pass on this system broadcast when the app sends it), which opens the plugin
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PluginAppStandIn.PACKAGE));
		List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(added);
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(app, added);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(PluginAppStandIn.PACKAGE, opened.getComponent().getPackageName());
		assertEquals("ch.corridor5.opm.plugins.PluginActivity", opened.getComponent().getClassName());
	}
}

/*
 * Tests GeofenceHelper's setup. initialise must start GeoReceiverService only once a push-suite
 * configuration exists and a location provider is on. setupGeofences must clear its busy flag
 * after a failed download and, on a later success, register the merged fences.
 * ShadowGeofencingClient takes the place of the Play services client and keeps the built
 * GeofencingRequest in a static field. The content server runs on port 8787, serving either an
 * empty temporary folder or the stubs/content folder.
 */
package com.sollario.infinity.components.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.ShadowGoogleApiAvailability;
import com.sollario.infinity.components.objectified.infinity.PushSuiteConfig;
import com.sollario.infinity.location.services.GeoReceiverService;
import com.sollario.stubs.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class, shadows = GeofenceHelperTest.ShadowGeofencingClient.class)
public class GeofenceHelperTest {

	/** Records the request that reaches the location service, which Robolectric lacks. */
	@Implements(GeofencingClient.class)
	public static class ShadowGeofencingClient {
		/**
		 * Static because Robolectric creates the shadow instances itself. It stays null until
		 * addGeofences runs, which the second test polls for.
		 */
		static GeofencingRequest request;

		@Implementation
		protected Task<Void> addGeofences(GeofencingRequest geofencingRequest, PendingIntent pendingIntent) {
			request = geofencingRequest;
			// Returns an already completed task, so listeners attached to it can run.
			return Tasks.forResult(null);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A configuration with app id, key and secret set, which the tests install through
	 * setPushSuiteConfig before setup proceeds.
	 */
	static PushSuiteConfig config() {
		PushSuiteConfig config = new PushSuiteConfig();
		config.mAppId = "infinity-sample";
		config.mKey = "key";
		config.mSecret = "secret";
		return config;
	}

	@Test
	@Config(shadows = ShadowGoogleApiAvailability.class)
	public void anInitialiseThatStartsNoSetupLeavesTheNextOneFreeToStartIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GeofenceHelper helper = new GeofenceHelper();
		// The first call runs without a configuration. The later calls show it left nothing behind
		// that blocks them.
		helper.initialise(activity); // no push-suite configuration yet
		InfinityApplication.setPushSuiteConfig(config());
		ShadowLocationManager location = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		// With both providers off, initialise shows a dialog asking to turn location on instead of
		// starting the service.
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		helper.initialise(activity);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // asks to turn location on

		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS on, the service is started; the start is read from the application's shadow.
		helper.initialise(activity);
		assertEquals(GeoReceiverService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aFailedDownloadLeavesTheHelperReadyAndTheSampleIsThenMergedByFenceIdAndAdded() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		InfinityApplication.setPushSuiteConfig(config());
		GeofenceHelper helper = new GeofenceHelper();
		// geofences.json is missing and nothing is cached.
		ContentServer server = ContentServer.withDefaults(tmp.getRoot(), 8787).start();
		try {
			helper.setupGeofences(context);
			// Polls until isAlreadyWorking drops, which marks the end of the failed attempt.
			for (int i = 0; i < 400 && helper.isAlreadyWorking; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}
		} finally {
			server.stop();
		}
		assertFalse(helper.isAlreadyWorking);
		server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			helper.setupGeofences(context);
			// Polls until the shadow has recorded a request, for at most about ten seconds.
			for (int i = 0; i < 400 && ShadowGeofencingClient.request == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}
		} finally {
			server.stop();
		}
		List<String> fences = new ArrayList<String>();
		for (Geofence fence : ShadowGeofencingClient.request.getGeofences()) {
			// Everything from the first space followed by a digit is cut, so only the id and
			// transitions are compared. The list is then sorted so the fence order does not
			// matter.
			fences.add(fence.toString().replaceAll(" \\d.*", ""));
		}
		Collections.sort(fences);
		// "harbour" is entered by one push and left by another: one fence with both transitions.
		assertEquals("[Geofence[CIRCLE id:harbour transitions:3, Geofence[CIRCLE id:station transitions:4]", fences.toString());
		// The helper is free again after the successful setup as well.
		assertFalse(helper.isAlreadyWorking);
	}
}

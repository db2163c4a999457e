/*
 * Covers the push opt-in preference and device registration through InfinityPushSDK. call() starts
 * a register or unregister and polls until the SuccessListener answers. The preference starts
 * false and reads back what was set. Registering fails before a PushSuiteConfig is set and
 * succeeds after it. PushEndpoint.devices reads the content folder to show the device entry added
 * and then removed.
 */
package com.sollario.infinity.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.objectified.infinity.PushSuiteConfig;
import com.sollario.pushsdk.Interfaces;
import com.sollario.stubs.ContentServer;
import com.sollario.stubs.PushEndpoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class)
public class InfinityPushSDKTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns "success" or "failure" from the listener, or null if neither came within about 10 s
	 * of polling.
	 */
	static String call(boolean register) throws InterruptedException {
		// One-slot array so the anonymous listener can write the answer back.
		final String[] heard = new String[1];
		Interfaces.SuccessListener listener = new Interfaces.SuccessListener() {
			public void onSuccess() { heard[0] = "success"; }
			public void onFailure() { heard[0] = "failure"; }
		};
		Application context = RuntimeEnvironment.getApplication();
		if (register)
			InfinityPushSDK.registerDevice(context, "android", listener);
		else
			InfinityPushSDK.unregisterDevice(context, "android", listener);
		for (int i = 0; i < 400 && heard[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		return heard[0];
	}

	@Test
	public void theAnswerIsKeptAndTheDeviceIsRegisteredWithThePushSuiteThenUnregistered() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// False on a fresh app, before any preference has been set.
		assertFalse(InfinityPushSDK.checkUserPreference(context));
		InfinityPushSDK.setUserPreference(context, true);
		assertTrue(InfinityPushSDK.checkUserPreference(context));

		File content = tmp.newFolder("content");
		ContentServer server = ContentServer.withDefaults(content, 8787).start();
		try {
			// With no PushSuiteConfig set, registration reports failure rather than hanging.
			assertEquals("failure", call(true));
			PushSuiteConfig config = new PushSuiteConfig();
			config.mAppId = "infinity-sample";
			config.mKey = "key";
			config.mSecret = "secret";
			InfinityApplication.setPushSuiteConfig(config);
			assertEquals("success", call(true));
			List<String> devices = PushEndpoint.devices(content);
			assertEquals(1, devices.size());
			// The entry is app id, a token with no spaces, then the platform passed in; the entry
			// itself is the failure message.
			assertTrue(devices.get(0), devices.get(0).matches("infinity-sample \\S+ android"));
			assertEquals("success", call(false));
			// Unregistering removes the only entry, leaving none.
			assertEquals(0, PushEndpoint.devices(content).size());
		} finally {
			server.stop();
		}
	}
}

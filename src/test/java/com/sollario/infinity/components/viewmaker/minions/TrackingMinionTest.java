/*
 * Checks that a tracking event is sent to the stub server's analytics endpoint carrying the
 * configured property id, the event's category and action, the screen name and the bundle's
 * values. The test installs one Google Analytics config on the application, then polls the
 * server's request log for about 10 s.
 */
package com.sollario.infinity.components.viewmaker.minions;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;
import com.sollario.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class)
public class TrackingMinionTest {

	@Test
	public void anEventHitCarriesThePropertyIdAndTheBundlesValues() throws Exception {
		InfinityApplication application = (InfinityApplication) RuntimeEnvironment.getApplication();
		TrackingConfig config = new TrackingConfig();
		// The provider text and id are what the tracking code reads to build the hit.
		config.provider = "Google Analytics";
		config.id = "UA-1";
		TrackingEvent event = new TrackingEvent();
		event.category = "Reader";
		event.action = "Page loaded";
		config.events.put("PageLoaded", event);
		application.trackingConfigs = new ArrayList<TrackingConfig>();
		application.trackingConfigs.add(config);
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			Bundle values = new Bundle();
			values.putString("EDITIONGUID", "ed-1");
			// The screen name set here is expected back as the cd parameter.
			TrackingMinion.setScreenName("Reader - Monday - 3");
			TrackingMinion.trackSpecialOnGA(event, values);
			String hit = null;
			for (int i = 0; i < 400 && hit == null; i++) {
				Thread.sleep(25);
				for (String request : server.requests())
					if (request.startsWith("GET /analytics/collect?"))
						hit = request;
			}
			// Spaces must arrive encoded as %20, and each bundle entry is appended as its own
			// key=value parameter.
			assertTrue(hit, hit.contains("tid=UA-1&") && hit.contains("t=event&ec=Reader&ea=Page%20loaded&")
					&& hit.contains("cd=Reader%20-%20Monday%20-%203") && hit.contains("&EDITIONGUID=ed-1"));
		} finally {
			server.stop();
		}
	}
}

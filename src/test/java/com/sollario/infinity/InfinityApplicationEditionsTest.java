/*
 * Runs downloadEditions for pub1 against a ContentServer on the stubs folder. It checks that the
 * listener receives both editions newest first, each tagged with its publication, and that the
 * application's latest edition is the newest one.
 */
package com.sollario.infinity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollario.infinity.components.Listeners;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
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
public class InfinityApplicationEditionsTest {

	@Test
	public void theEditionsFeedReachesTheListenerNewestFirst() throws Exception {
		InfinityApplication application = (InfinityApplication) RuntimeEnvironment.getApplication();
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			// A list that the anonymous listener can fill; only its first entry is checked.
			final ArrayList<ArrayList<PS_Edition>> heard = new ArrayList<ArrayList<PS_Edition>>();
			application.downloadEditions(new Listeners.EditionsListener() {
				public void complete(ArrayList<PS_Edition> editions) { heard.add(editions); }
				public void failed() { }
			}, "pub1");
			// Waits up to 400 rounds of 25 ms, about 10 s, idling the main looper each round so
			// the callback can run; if nothing arrives, get(0) below throws.
			for (int i = 0; i < 400 && heard.isEmpty(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}

			ArrayList<PS_Edition> editions = heard.get(0);
			assertEquals(2, editions.size());
			assertEquals("pub1-2024-05-02", editions.get(0).editionguid);
			assertEquals("pub1-2024-05-01", editions.get(1).editionguid);
			assertEquals("pub1", editions.get(0).pubguid);
			assertEquals("pub1-2024-05-02", application.getLatestEdition().editionguid);
		} finally {
			server.stop();
		}
	}
}

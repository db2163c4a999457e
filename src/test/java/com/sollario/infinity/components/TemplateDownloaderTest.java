/*
 * Checks that TemplateDownloader fetches templates from a local content server and parses them
 * into Template trees keyed by what was asked for. download wires a downloader with fixed app,
 * platform and screen figures and a listener that records either the map or an error marker. It
 * then idles the main looper for up to ten seconds until a callback arrives. The tests assert on
 * the exact query strings the server saw and on fields deep inside the parsed home template.
 */
package com.sollario.infinity.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.TemplatePacket;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TemplateDownloaderTest {

	/** The templates heard, or null for errored(). */
	static HashMap<String, Template> download(Object... ids) throws InterruptedException {
		// A one-slot array lets the anonymous listener store the result. It stays null until a
		// callback fires, which is what the polling loop waits on.
		final Object[] heard = new Object[1];
		TemplateDownloader downloader = new TemplateDownloader();
		downloader.context = RuntimeEnvironment.getApplication();
		downloader.appId = "infinity-sample";
		downloader.platformId = "android-phone";
		downloader.width = "360";
		downloader.height = "640";
		downloader.landscapeWidth = "640";
		downloader.landscapeHeight = "360";
		downloader.templatesListener = new Listeners.TemplatesListener() {
			public void templatesLoaded(HashMap<String, Template> templates) { heard[0] = templates; }
			public void errored() { heard[0] = "errored"; }
		};
		downloader.downloadTemplates(new ArrayList<Object>(Arrays.asList(ids)));
		// At most 400 rounds of 25 ms. If no callback comes, the result is null, the same as for
		// errored().
		for (int i = 0; i < 400 && heard[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// Anything that is not a map, whether the "errored" marker or nothing at all, comes back
		// as null.
		return heard[0] instanceof HashMap ? (HashMap<String, Template>) heard[0] : null;
	}

	@Test
	public void viewIdsAndUrlsAreFetchedAndParsedUnderTheKeysAsked() throws Exception {
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			// A packet asks for view "second" with its own width. The request log below shows 300
			// replacing the default 360, while the height and the landscape figures are kept.
			TemplatePacket lightBox = new TemplatePacket();
			lightBox.viewId = "second";
			lightBox.width = "300";
			// A view id, a packet and a full URL are mixed in one list. The URL names a file the
			// server lacks, and the map of two shows that the failed one is dropped while the
			// others are still delivered.
			HashMap<String, Template> templates = download("home", lightBox, "http://localhost:8787/templates/missing.json");
			assertEquals(2, templates.size());
			assertTrue(server.requests().contains("GET /templates/home.json?app=infinity-sample&platform=android-phone&width=360&height=640&landscapeWidth=640&landscapeHeight=360"));
			assertTrue(server.requests().contains("GET /templates/second.json?app=infinity-sample&platform=android-phone&width=300&height=640&landscapeWidth=640&landscapeHeight=360"));

			Template home = templates.get("home");
			assertEquals("home", home.rootIdentifier);
			ViewConfiguration stories = home.viewConfigurations.get("stories");
			assertEquals("PSLCollectionView", stories.type);
			assertEquals("http://localhost:8787/feeds/headlines.json", stories.feedUrl);
			assertEquals("data.items", stories.dataRootPath);
			assertEquals(136, stories.portraitConfiguration.position.y);
			assertEquals("%title%", stories.childTemplates.get("story").childTemplates.get("storyHeadline").portraitConfiguration.states.get("default").bindings.get("text"));
			// The child keys are compared as an ordered list, so their order is part of what the
			// parse must preserve.
			assertEquals(Arrays.asList("title", "logo", "stories", "puzzles", "more", "read"), new ArrayList<>(home.viewConfigurations.get("home").childTemplates.keySet()));
			Event click = home.viewConfigurations.get("more").events.get("tap").get(0);
			assertEquals("loadView", click.actionType);
			assertEquals("second", click.params.get("viewid"));
			assertEquals("second", templates.get("second").rootIdentifier);
		} finally {
			server.stop();
		}
	}

	@Test
	public void erroredWhenNoTemplateLoads() throws Exception {
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			// With only a missing template asked for, nothing loads and errored() is heard, so
			// download returns null.
			assertEquals(null, download("missing"));
		} finally {
			server.stop();
		}
	}
}

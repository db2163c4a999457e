/*
 * Checks that FeedMinion feeds downloaded and cached JSON and XML items into collection views.
 * Each test writes content files or cached copies, shows collection templates through
 * TemplateScreens, then polls for the label texts under each collection's tag. Cached copies live
 * in the app's feeds folder, named by the MD5 of the normalized feed URL. The server-down tests
 * start and stop a server only to get a base URL that no longer answers. They check that a failure
 * shows "Not available offline" and still lets the next waiting view load.
 */
package com.sollario.infinity.components.viewmaker.minions;

import static com.sollario.infinity.components.viewmaker.TemplateScreens.collection;
import static com.sollario.infinity.components.viewmaker.TemplateScreens.show;
import static com.sollario.infinity.components.viewmaker.TemplateScreens.textsOnceShown;
import static org.junit.Assert.assertEquals;

import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.stubs.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class)
public class FeedMinionTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Parent folders are created first, so nested paths such as feeds/news.json can be written
	 * straight away.
	 */
	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void jsonAndXmlFeedsReachCollectionViewsAsItems() throws Exception {
		File content = tmp.newFolder("content");
		write(new File(content, "feeds/news.json"), "{\"data\":{\"items\":[{\"title\":\"One\"},{\"title\":\"Two\"}]}}");
		write(new File(content, "feeds/puzzles.xml"), "<rss><channel><item><title>Crossword</title></item></channel></rss>");
		ContentServer server = ContentServer.withDefaults(content, 0).start();
		try {
			// JSON items are found by a dotted root path, while XML items are found by a slash
			// path through the elements.
			TemplateFragment fragment = show(collection("news", server.baseUrl() + "feeds/news.json", "data.items"),
					collection("puzzles", server.baseUrl() + "feeds/puzzles.xml", "rss/channel/item"));

			assertEquals(Arrays.asList("One", "Two"), textsOnceShown(fragment, "news"));
			assertEquals(Arrays.asList("Crossword"), textsOnceShown(fragment, "puzzles"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void withTheServerDownOnlyACachedCopyIsShown() throws Exception {
		ContentServer server = ContentServer.withDefaults(tmp.newFolder("content"), 0).start();
		String base = server.baseUrl();
		// Stopping the server right away leaves a base URL that refuses every request, so only
		// cached copies can be shown.
		server.stop();
		String cachedUrl = base + "feeds/cached.json";
		// The cache name must be the MD5 of the normalized URL, the same key the minion uses, or
		// the copy would not be found.
		write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "feeds/" + StaticUtils.makeMd5(PS_HttpUtils.normalizeUrl(cachedUrl))),
				"[{\"title\":\"Kept\"}]");

		// "a" downloads first; "b" waits for the download slot that a's failure frees
		TemplateFragment fragment = show(collection("a", base + "feeds/missing.json", ""), collection("b", cachedUrl, ""));

		// The view with no cached copy shows the offline message instead of items.
		assertEquals(Arrays.asList("Not available offline"), textsOnceShown(fragment, "a"));
		assertEquals(Arrays.asList("Kept"), textsOnceShown(fragment, "b"));
	}

	@Test
	public void anUnreadableCachedCopyAlsoFreesTheSlotForTheWaitingViews() throws Exception {
		ContentServer server = ContentServer.withDefaults(tmp.newFolder("content"), 0).start();
		String base = server.baseUrl();
		server.stop();
		File feeds = new File(RuntimeEnvironment.getApplication().getFilesDir(), "feeds");
		// a's cached copy cannot be read (a folder stands in its place), so a fails with BADCACHE
		new File(feeds, StaticUtils.makeMd5(PS_HttpUtils.normalizeUrl(base + "feeds/unreadable.json"))).mkdirs();
		// b's copy is readable, so once a fails, b must still get its turn and show "Kept".
		write(new File(feeds, StaticUtils.makeMd5(PS_HttpUtils.normalizeUrl(base + "feeds/cached.json"))), "[{\"title\":\"Kept\"}]");

		TemplateFragment fragment = show(collection("a", base + "feeds/unreadable.json", ""), collection("b", base + "feeds/cached.json", ""));

		assertEquals(Arrays.asList("Not available offline"), textsOnceShown(fragment, "a"));
		assertEquals(Arrays.asList("Kept"), textsOnceShown(fragment, "b"));
	}
}

/*
 * Checks the retriever's cache cycle against a ContentServer on a temporary folder. A good
 * download is cached, a forced-cache fetch reads that copy, and a missing file with no copy fails.
 * After the server stops, a normal fetch falls back to the cached copy, while a forced-cache fetch
 * of a never-cached URL still fails.
 */
package com.sollario.httputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollario.infinity.utils.StaticUtils;
import com.sollario.stubs.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PS_HttpRetrieverV25Test {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** What the listener heard: the text with "cache:" or "net:" before it, or the error's name. */
	static String fetch(Context context, String url, boolean forceCache) throws InterruptedException {
		// A one-element array lets the anonymous listener write the outcome back to this method.
		final String[] heard = new String[1];
		PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
			public void finished(String result, boolean fromCache) { heard[0] = (fromCache ? "cache:" : "net:") + result; }
			public void failed(DownloaderException ex) { heard[0] = ex.error().name(); }
			public void cancelled() { heard[0] = "cancelled"; }
		};
		PS_HttpRetrieverV25 retriever = forceCache
				? new PS_HttpRetrieverV25(context, url, "feeds", true, true, true, listener)
				: new PS_HttpRetrieverV25(context, url, "feeds", true, listener);
		retriever.execute();
		// Polls for up to 400 rounds of 25 ms, about 10 s, idling the main looper each round so
		// the task's result gets delivered.
		for (int i = 0; i < 400 && heard[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// Confirms only a network result as parsed; a cached, failed or missing result is left
		// alone.
		if (heard[0] != null && heard[0].startsWith("net:"))
			retriever.fileParsedCorrectly(context, url, "feeds", false);
		return heard[0];
	}

	@Test
	public void downloadsThenFallsBackToTheCachedCopyThenFailsWithNeither() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File content = tmp.newFolder("content");
		Files.write(new File(content, "editions.json").toPath(), "[1,2]".getBytes("UTF-8"));
		ContentServer server = new ContentServer(content, 0).start();
		String url = server.baseUrl() + "editions.json";
		String missing = server.baseUrl() + "missing.json";
		try {
			assertEquals("net:[1,2]", fetch(context, url, false));
			// The cache file is named by the MD5 of the normalized URL, inside the "feeds" folder
			// passed as the retriever's third argument.
			File cached = new File(context.getFilesDir(), "feeds/" + StaticUtils.makeMd5(PS_HttpUtils.normalizeUrl(url)));
			assertTrue(cached.exists());
			assertEquals("cache:[1,2]", fetch(context, url, true));
			assertEquals("BADDOWNLOAD_NOCACHE", fetch(context, missing, false));
		} finally {
			server.stop();
		}
		assertEquals("cache:[1,2]", fetch(context, url, false));
		assertEquals("BADDOWNLOAD_NOCACHE", fetch(context, missing, true));
	}
}

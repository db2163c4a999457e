/*
 * Tests that RequestQueueSingleton shares one download between listeners of the same URL, and
 * reports to each listener only what it still waits for. Each test serves a one-line JSON file
 * from a fresh temporary folder and initialises the shared queue with the app's cache folder. It
 * then queues downloads and idles the main looper with short sleeps until results arrive or ten
 * seconds pass. The listener helper turns every callback into a line of text, so outcomes compare
 * as plain strings.
 */
package com.sollario.infinity.components.downloads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.volley.Cache;
import com.sollario.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestQueueSingletonTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ContentServer server;

	@Before
	public void startServer() throws Exception {
		File dir = tmp.newFolder("content");
		Files.write(new File(dir, "atex.json").toPath(), "{\"page\":1}".getBytes(StandardCharsets.UTF_8));
		// Port 0 is given and URLs are built from baseUrl afterwards, so the tests do not rely on
		// a fixed port.
		server = new ContentServer(dir, 0).start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void oneDownloadReachesEveryListenerOfTheUrl() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// getInstance returns the shared queue, so initalizeQueue is called again in each test
		// before any download.
		RequestQueueSingleton single = RequestQueueSingleton.getInstance();
		single.initalizeQueue(context.getCacheDir().getAbsolutePath());

		String url = server.baseUrl() + "atex.json";
		List<String> first = new ArrayList<>();
		List<String> second = new ArrayList<>();
		// Both listeners ask for the same URL before any response arrives. Each list must end with
		// exactly one entry holding the file body.
		single.download(context, url, true, listener(first));
		single.download(context, url, true, listener(second));

		long end = System.currentTimeMillis() + 10000;
		// The loop ends once both lists have an entry or ten seconds have passed; in the latter
		// case the asserts show what was heard.
		while ((first.isEmpty() || second.isEmpty()) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("[" + url + " {\"page\":1}]", first.toString());
		assertEquals("[" + url + " {\"page\":1}]", second.toString());
	}

	@Test
	public void aListenerHearsOnlyTheDownloadItStillWaitsFor() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		RequestQueueSingleton single = RequestQueueSingleton.getInstance();
		single.initalizeQueue(context.getCacheDir().getAbsolutePath());
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(connectivity);
		// The active network is kept so it can be restored after the offline request.
		NetworkInfo online = connectivity.getActiveNetworkInfo();

		String url = server.baseUrl() + "atex.json";
		List<String> offline = new ArrayList<>();
		List<String> staying = new ArrayList<>();
		List<String> cancelling = new ArrayList<>();
		// With no active network this request is expected to be reported as failed with
		// NO_CONNECTION, and the network is restored before the next one.
		network.setActiveNetworkInfo(null);
		single.download(context, url, true, listener(offline));
		network.setActiveNetworkInfo(online);
		single.download(context, url, true, listener(staying));
		RequestQueueSingleton.DownloadListener cancelled = listener(cancelling);
		single.download(context, url, true, cancelled);
		// Cancelling right after queueing must silence only that listener. Its list stays empty
		// while the other listener on the same URL still gets the body.
		single.cancelDownload(url, cancelled);

		long end = System.currentTimeMillis() + 10000;
		while (staying.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("[" + url + " failed NO_CONNECTION]", offline.toString());
		assertEquals("[" + url + " {\"page\":1}]", staying.toString());
		assertEquals("[]", cancelling.toString());
	}

	private static RequestQueueSingleton.DownloadListener listener(final List<String> heard) {
		return new RequestQueueSingleton.DownloadListener() {
			@Override
			public void onSuccess(String url, boolean fromCache, Cache.Entry entry) {
				// The body is decoded as UTF-8 and put after the URL, giving the URL followed by
				// {"page":1}.
				heard.add(url + " " + new String(entry.data, StandardCharsets.UTF_8));
			}

			@Override
			public void onFailure(String url, DownloadErrorHolder.DownloadError error) {
				heard.add(url + " failed " + error);
			}

			// Queue-added notices are ignored, since the tests check only outcomes.
			@Override
			public void onAddedToDownloadQueue() {
			}
		};
	}
}

/*
 * Tests how the download manager under test wraps Android's DownloadManager. Every caller of a URL
 * must hear once with its own packet, cancelAllDownloads must drop pending callers, status queries
 * must close their cursors, and the stall check must cope with a download started meanwhile. setUp
 * cancels the manager's own timer so no background check runs during a test. finishSystemDownloads
 * marks each enqueued request successful in Robolectric's shadow and broadcasts its completion.
 * Listeners record each outcome as text naming the listener and the first packet item.
 */
package com.sollario.infinity.components.downloads.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewsdayDownloadManagerTest {
	private static final String PAGE = "http://localhost:8787/editions/pub1-2024-05-02/pages/";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();
	private final List<Cursor> cursors = new ArrayList<>();
	private NewsdayDownloadManager manager;

	@Before
	public void setUp() {
		manager = new NewsdayDownloadManager(context);
		// The stall check is run by the tests themselves.
		manager.mTimer.cancel();
	}

	@Test
	public void eachCallerHearsOnceWithItsOwnPacketAlsoAfterCancelAll() {
		// mCurrentDownloads is keyed by URL, so the shared page has a single entry, yet both of
		// its callers must still be answered in order.
		manager.download(PAGE + "1.pdf", "Downloading Page", "1", listener("a"), new Object[] {"a"});
		manager.download(PAGE + "1.pdf", "Downloading Page", "1", listener("b"), new Object[] {"b"});
		manager.download(PAGE + "2.pdf", "Downloading Page", "2", listener("c"), new Object[] {"c"});
		finishSystemDownloads();
		assertEquals("[a done a, b done b, c done c]", heard.toString());

		heard.clear();
		manager.download(PAGE + "3.pdf", "Downloading Page", "3", listener("d"), new Object[] {"d"});
		// cancelAllDownloads between the two requests for page 3 must drop "d", so that only "e",
		// queued afterwards, is answered when the system finishes.
		manager.cancelAllDownloads();
		manager.download(PAGE + "3.pdf", "Downloading Page", "3", listener("e"), new Object[] {"e"});
		finishSystemDownloads();
		assertEquals("[e done e]", heard.toString());
	}

	@Test
	public void statusChecksCloseTheirCursors() {
		// This subclass keeps every cursor its query returns, so the test can check afterwards
		// that each one was closed.
		DownloadManager system = new DownloadManager(context) {
			@Override
			public Cursor query(Query query) {
				Cursor c = super.query(query);
				cursors.add(c);
				return c;
			}
		};
		// Both the manager and its observer get this instance, so status queries from either path
		// are recorded.
		manager.mDownloadManager = system;
		manager.mDownloadObserver.mDownloadManager = system;
		manager.download(PAGE + "1.pdf", "Downloading Page", "1", listener("a"), new Object[] {"a"});
		// The system download is gone, so the stall check's status query finds no row.
		system.remove((Long) manager.mCurrentDownloads.get(PAGE + "1.pdf")[0]);
		// The stall check and an observer change each make one status query, hence two cursors.
		// Both must be closed even though no row was found.
		manager.timerTask.run();
		manager.mDownloadObserver.onChange(false);
		assertEquals(2, cursors.size());
		for (Cursor c : cursors)
			assertTrue(c.isClosed());
	}

	@Test
	public void theStallCheckSurvivesADownloadStartedMeanwhile() {
		// The override starts another download from a second thread while the check is inside
		// getDownloadStatus, waiting up to 200 ms for that thread. findActiveDownloads must still
		// return a non-null result after the map gained an entry mid-check.
		manager = new NewsdayDownloadManager(context) {
			@Override
			public int getDownloadStatus(String url) {
				// A caller on another thread starts a download while the check runs.
				Thread caller = new Thread(() -> download(PAGE + "9.pdf", "Downloading Page", "9", listener("z"), new Object[] {"z"}));
				caller.start();
				try {
					caller.join(200);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				return super.getDownloadStatus(url);
			}
		};
		// The new manager starts its own timer, which is cancelled here as in setUp.
		manager.mTimer.cancel();
		manager.download(PAGE + "1.pdf", "Downloading Page", "1", listener("a"), new Object[] {"a"});
		manager.download(PAGE + "2.pdf", "Downloading Page", "2", listener("b"), new Object[] {"b"});
		assertNotNull(manager.findActiveDownloads());
	}

	/** Plays the system's part: each enqueued download ends successfully and is announced. */
	private void finishSystemDownloads() {
		DownloadManager system = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// A copy of the values is walked, so completions that change mCurrentDownloads cannot
		// upset the loop.
		for (Object[] packet : new ArrayList<>(manager.mCurrentDownloads.values())) {
			long id = (Long) packet[0];
			DownloadManager.Request request = shadowOf(system).getRequest(id);
			// Ids for which the shadow holds no request are skipped.
			if (request == null)
				continue;
			// Each request gets a destination in the cache folder named after its id and is marked
			// successful before the completion broadcast for that id is sent.
			request.setDestinationUri(Uri.fromFile(new File(context.getCacheDir(), "download-" + id)));
			shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
			context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}
		// Idling runs the receivers of the broadcasts, which is when the listeners hear.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ManagedDownloadListener listener(final String name) {
		return new ManagedDownloadListener() {
			public void downloadComplete(String fileName, Object[] extraPacket) {
				// Only the first packet item is recorded, so a caller handed another caller's
				// packet shows up as a mismatched name in the text.
				heard.add(name + " done " + extraPacket[0]);
			}

			public void downloadFailed(Object[] extraPacket) {
				heard.add(name + " failed " + extraPacket[0]);
			}

			public void progressUpdate(int percent, Object[] extraPacket) {
			}
		};
	}
}

/*
 * Checks the download manager end to end against a local stub content server on port 8787. Each
 * test queues editions through downloadEdition, then drives the main looper until a listener event
 * arrives. The events are recorded as strings in `heard`, so the tests can check both their order
 * and the files left on disk. setUp registers one listener on the manager's
 * downloadChangeListeners, and the popover test reuses that same listener. tearDown stops the
 * server after every test.
 */
package com.sollario.infinity.components.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.reader.downloads.PopoverDownloader;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class)
public class InfinityDownloadManagerTest {
	InfinityApplication application;
	InfinityDownloadManager downloadManager;
	ContentServer server;
	/**
	 * The test thread reads this list while the listener adds to it; a copy-on-write list lets
	 * contains and get run safely even if entries arrive from another thread.
	 */
	final List<String> heard = new CopyOnWriteArrayList<String>();
	Listeners.EditionChangeListener listener;

	@Before
	public void setUp() throws Exception {
		application = (InfinityApplication) RuntimeEnvironment.getApplication();
		// The page list URL carries the app's version, which the test manifest does not set.
		shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).versionName = "1.0";
		server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		downloadManager = (InfinityDownloadManager) application.getDownloadManager();
		// The listener is kept in a field so the popover test can hand the same recorder to a
		// PopoverDownloader directly.
		downloadManager.downloadChangeListeners.add(listener = new Listeners.EditionChangeListener() {
			public void resumeDownload(String guid) { }
			public void pauseDownload(String guid) { }
			public void downloadStarted(String guid) { heard.add("started " + guid); }
			public void downloadFinished(String guid) { heard.add("finished " + guid); }
			public void progressUpdate(String guid, int progress) { heard.add("progress " + guid + " " + progress); }
			public void deletePage(String guid) { }
			public void deleteEdition(String guid) { }
			public void cancelDownload(String guid) { heard.add("cancelled " + guid); }
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static PS_Edition edition(String guid, String pages) {
		PS_Edition edition = new PS_Edition();
		edition.editionguid = guid;
		edition.pubguid = "pub1";
		edition.pubName = "The Sample Daily";
		edition.name = guid;
		// The date is the guid minus its first five characters, so "pub1-2024-05-02" gives
		// "2024-05-02"; a guid shorter than five characters would throw.
		edition.date = guid.substring(5);
		edition.pages = pages;
		return edition;
	}

	/**
	 * Polls at most 400 times at 25 ms, about 10 s, idling the main looper each pass so posted
	 * callbacks run; it returns quietly on timeout, so the assertions that follow are what report
	 * a missing event.
	 */
	void waitFor(String event) throws InterruptedException {
		for (int i = 0; i < 400 && !heard.contains(event); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	@Test
	public void anEditionsPagesLandOnDiskAndItsListenersHearItsProgress() throws Exception {
		downloadManager.downloadEdition(edition("pub1-2024-05-02", "4"), application);
		waitFor("finished pub1-2024-05-02");

		// The first event must be the start and the last must be the finish, with progress
		// reaching 100 somewhere in between.
		assertEquals("started pub1-2024-05-02", heard.get(0));
		assertTrue(heard.contains("progress pub1-2024-05-02 100"));
		assertEquals("finished pub1-2024-05-02", heard.get(heard.size() - 1));
		File folder = new File(application.getFilesDir(), "pdfs/pub1/pub1-2024-05-02");
		for (int page = 1; page <= 4; page++)
			assertTrue(new File(folder, StaticUtils.makeMd5("http://localhost:8787/editions/pub1-2024-05-02/pages/" + page + ".pdf")).exists());
		assertEquals(4, downloadManager.getEditionDataSource().getEdition("pub1-2024-05-02").download_state);
		// Once the edition finishes, the running-download count must be back to zero.
		assertEquals(0, downloadManager.currentDownloads);
	}

	@Test
	public void aFinishedDownloadLeavesTheEditionsPopoversInTheOfflineCache() throws Exception {
		downloadManager.downloadEdition(edition("pub1-2024-05-02", "4"), application);
		waitFor("finished pub1-2024-05-02");

		File popover = new File(application.getFilesDir(), "pdfs/pub1/pub1-2024-05-02/" + StaticUtils.makeMd5("http://localhost:8787/editions/pub1-2024-05-02/popovers/101.html"));
		// Popovers may still land after the finished event, so this waits on the file itself, for
		// up to the same 10 s.
		for (int i = 0; i < 400 && !popover.exists(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(popover.exists());
		assertTrue(application.fileExists("http://localhost:8787/editions/pub1-2024-05-02/popovers.json"));
	}

	@Test
	public void aSecondDownloadWhileOneRunsWaitsForItAndDeletingTheRunningOneFreesTheCount() throws Exception {
		downloadManager.downloadEdition(edition("pub1-2024-05-02", "4"), application);
		downloadManager.downloadEdition(edition("pub1-2024-05-01", "3"), application);
		// Right after both calls the count is already at MAX_DOWNLOADS and the second edition has
		// not started, so it is queued rather than run alongside the first.
		assertEquals(InfinityDownloadManager.MAX_DOWNLOADS, downloadManager.currentDownloads);
		assertFalse(heard.contains("started pub1-2024-05-01"));
		waitFor("started pub1-2024-05-01");

		// The queued edition must start on the event immediately after the first one finishes,
		// with nothing heard in between.
		assertEquals(heard.indexOf("finished pub1-2024-05-02") + 1, heard.indexOf("started pub1-2024-05-01"));
		downloadManager.deleteEdition("pub1-2024-05-01");
		assertEquals(0, downloadManager.currentDownloads);
	}

	@Test
	public void anEditionWithNoPopoversStillHearsThePopoverDownloadFinish() throws Exception {
		// The stub answers with an empty popover list, so the downloader has nothing to fetch but
		// must still report the finish.
		server.handle("/editions/pub1-2024-05-02/popovers.json", (method, path, query, body, dir) -> ContentServer.Response.json(200, "[]"));
		PopoverDownloader popovers = new PopoverDownloader();
		popovers.context = application;
		popovers.publicationGuid = "pub1";
		popovers.editionGuid = "pub1-2024-05-02";
		popovers.editionChangeListener = listener;
		popovers.downloadPopovers();
		waitFor("finished pub1-2024-05-02");

		assertTrue(heard.contains("finished pub1-2024-05-02"));
	}
}

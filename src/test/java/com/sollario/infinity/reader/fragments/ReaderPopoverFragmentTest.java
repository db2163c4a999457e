/*
 * Tests ReaderPopoverFragment, the pager of popover stories shown in a FragmentHolderActivity.
 * Some tests start at a reader page whose URI handler gets an "mo_<id>" tracking link, capture the
 * activity it starts and open that intent. A value returned from a popover's page script must be
 * handled like the same link in the reader. Other tests check the Next button, offline reading
 * after PopoverDownloader has cached an edition, and that spinners hide when both download and
 * cache fail. Content comes from a local server on 8787; loads are asynchronous, so waitFor polls
 * the main looper against a 10 s deadline.
 */
package com.sollario.infinity.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.sollario.infinity.R;
import com.sollario.infinity.activities.FragmentHolderActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.reader.downloads.PopoverDownloader;
import com.sollario.infinity.reader.tools.InfinityJavascriptInterface;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ReaderPopoverFragmentTest {
	/**
	 * Matches the cache path the reader passes for pub1's edition pub1-2024-05-02 under the app's
	 * files folder.
	 */
	private final String cachePath = RuntimeEnvironment.getApplication().getFilesDir() + "/pdfs/pub1/pub1-2024-05-02/";

	@Test
	public void moLinkOpensThePopoverPagerOnThatPopover() throws Exception {
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			InfinityReaderActivity reader = Robolectric.buildActivity(InfinityReaderActivity.class).setup().get();
			ReaderPopoverFragment popovers = openPopovers(tapPopoverLink(reader, "102"));
			// Popover 102 is second in the edition's list, so the pager opens at index 1.
			assertEquals(1, popovers.mPager.getCurrentItem());
			waitFor(() -> popovers.mPopovers.get(1) != null);
			assertEquals("Second story", popovers.mPopovers.get(1).headline);
		} finally {
			server.stop();
		}
	}

	@Test
	public void aValueFromAPopoversPageIsHandledAsTheReaderHandlesThatLink() throws Exception {
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			InfinityReaderActivity reader = Robolectric.buildActivity(InfinityReaderActivity.class).setup().get();
			Intent opened = tapPopoverLink(reader, "102");
			ReaderPopoverFragment popovers = openPopovers(opened);
			waitFor(() -> popovers.mPopovers.get(1) != null);
			CustomWebViewFragment shown = null;
			// Several pages may be attached at once; the one whose pageNumber equals the pager's
			// current item is the one shown.
			for (Fragment fragment : popovers.getChildFragmentManager().getFragments())
				if (((CustomWebViewFragment) fragment).pageNumber == popovers.mPager.getCurrentItem())
					shown = (CustomWebViewFragment) fragment;

			// The page's script hands back the first popover's tracking value.
			WebView webView = (WebView) shown.getView().findViewById(R.id.inbox_webview);
			((InfinityJavascriptInterface) shadowOf(webView).getJavascriptInterface("infinity")).setResult("mo_101");
			shadowOf(Looper.getMainLooper()).idle();
			// The holder finishes so that its result can reach the reader.
			assertTrue(popovers.getActivity().isFinishing());
			// Hands the holder's result code and intent back to the reader as the system would on
			// return.
			shadowOf(reader).receiveResult(opened, shadowOf(popovers.getActivity()).getResultCode(), shadowOf(popovers.getActivity()).getResultIntent());

			// The reader answers by opening a new popover pager starting at 101.
			assertEquals("101", nextPopovers(reader).getStringExtra("startingId"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void nextShowsTheFollowingPopover() throws Exception {
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			ReaderPopoverFragment popovers = openPopovers(popoverIntent("101"));
			assertEquals(0, popovers.mPager.getCurrentItem());
			popovers.mButtonNext.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, popovers.mPager.getCurrentItem());
			// The counter shows the current position, 1-based, over the number of popovers.
			assertEquals("2 of 2", popovers.mPopoverCount.getText().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void popoverDownloadedByPopoverDownloaderOpensOffline() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		final boolean[] finished = new boolean[1];
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			PopoverDownloader downloader = new PopoverDownloader();
			downloader.context = app;
			downloader.publicationGuid = "pub1";
			downloader.editionGuid = "pub1-2024-05-02";
			// Only downloadFinished matters here; the other callbacks are left empty.
			downloader.editionChangeListener = new Listeners.EditionChangeListener() {
				public void downloadFinished(String editionGuid) { finished[0] = true; }
				public void resumeDownload(String editionGuid) { }
				public void pauseDownload(String editionGuid) { }
				public void downloadStarted(String editionGuid) { }
				public void progressUpdate(String editionGuid, int progress) { }
				public void deletePage(String editionGuid) { }
				public void deleteEdition(String editionGuid) { }
				public void cancelDownload(String editionGuid) { }
			};
			downloader.downloadPopovers();
			waitFor(() -> finished[0]);
		} finally {
			server.stop();
		}
		// Clearing the active network makes the app see itself offline, so the popovers must come
		// from what the downloader cached.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		ReaderPopoverFragment popovers = openPopovers(popoverIntent("102"));
		waitFor(() -> popovers.mPopovers.get(1) != null);
		assertEquals("Second story", popovers.mPopovers.get(1).headline);
	}

	@Test
	public void aFailedDownloadWhoseCachedCopyCannotBeReadStillHidesTheSpinner() throws Exception {
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			// First the single popover page fails with no readable cache.
			unreadable(server, "/editions/pub1-2024-05-02/popovers/101.html");
			ReaderPopoverFragment popovers = openPopovers(popoverIntent("101"));
			waitFor(() -> popovers.getChildFragmentManager().getFragments().size() > 0);
			CustomWebViewFragment page = (CustomWebViewFragment) popovers.getChildFragmentManager().getFragments().get(0);
			// The page's spinner must still reach GONE; it may be created after the fragment,
			// hence the null check.
			waitFor(() -> page.mLoadingSpinner != null && page.mLoadingSpinner.getVisibility() == View.GONE);

			// Then the popover list itself fails with no readable cache, opened in a new holder.
			unreadable(server, "/editions/pub1-2024-05-02/popovers.json");
			FragmentHolderActivity holder = Robolectric.buildActivity(FragmentHolderActivity.class, popoverIntent("101")).setup().get();
			ReaderPopoverFragment list = (ReaderPopoverFragment) holder.getSupportFragmentManager().getFragments().get(0);
			waitFor(() -> list.mLoadingSpinner.getVisibility() == View.GONE);
		} finally {
			server.stop();
		}
	}

	/** The server fails the path, and the app's cached copy of its URL is replaced by one that cannot be read. */
	private static void unreadable(ContentServer server, String path) {
		// Answers 500 for this path, whatever the method or query.
		server.handle(path, (method, p, query, body, dir) -> ContentServer.Response.text(500, "down"));
		// The app caches a feed under files/feeds as the MD5 of its full URL, here with the
		// server's origin in front.
		File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "feeds/" + StaticUtils.makeMd5("http://localhost:8787" + path));
		cached.delete();
		// A directory in the cached file's place cannot be read as a file, so the fallback to the
		// cache also fails.
		cached.mkdirs();
	}

	/** A page of the reader hands its URI handler what an Atex or template link with tracking "mo_<id>" carries. */
	private static Intent tapPopoverLink(InfinityReaderActivity reader, String id) {
		VerticalFragment page = new VerticalFragment();
		page.publicationGuid = "pub1";
		page.editionGuid = "pub1-2024-05-02";
		// commitNow attaches the page at once, so its tool manager is ready when the link is
		// handled below.
		reader.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
		page.toolManager.uriClickHandler.handleUri("{\"tracking\":\"mo_" + id + "\"}");
		return nextPopovers(reader);
	}

	private static Intent nextPopovers(InfinityReaderActivity reader) {
		Intent opened = shadowOf(reader).getNextStartedActivityForResult().intent;
		// The reader may start other activities first; those are skipped until the popover holder
		// comes up.
		while (!FragmentHolderActivity.class.getName().equals(opened.getComponent().getClassName())) {
			opened = shadowOf(reader).getNextStartedActivityForResult().intent;
		}
		return opened;
	}

	/** The extras VerticalFragment's "mo" link handler sends. */
	private Intent popoverIntent(String startingId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentHolderActivity.class);
		// Tells FragmentHolderActivity which fragment class to create and show.
		intent.putExtra("loadThisFragment", ReaderPopoverFragment.class.getName());
		intent.putExtra("startingId", startingId);
		intent.putExtra("editionGuid", "pub1-2024-05-02");
		intent.putExtra("allowRotation", true);
		intent.putExtra("cachePath", cachePath);
		return intent;
	}

	private static ReaderPopoverFragment openPopovers(Intent intent) throws Exception {
		FragmentHolderActivity holder = Robolectric.buildActivity(FragmentHolderActivity.class, intent).setup().get();
		ReaderPopoverFragment popovers = (ReaderPopoverFragment) holder.getSupportFragmentManager().getFragments().get(0);
		// The pager adapter is set once the popover list is ready, so tests wait for it before
		// reading the pager.
		waitFor(() -> popovers.mPagerAdapter != null);
		return popovers;
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Bounded by wall-clock time, 10 s, rather than by a round count; each round advances the
		// looper 25 ms and sleeps 25 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(25);
		}
	}
}

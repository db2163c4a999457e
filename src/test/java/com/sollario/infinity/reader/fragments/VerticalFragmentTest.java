/*
 * Robolectric tests that drive VerticalFragment, one reader page, against a local ContentServer
 * serving stubs/content, and check what ends up in its mPDFView: a merged two-page spread, links
 * added from an object feed, template overlays placed over the page, and removal of an unreadable
 * cached file. showPage or show attach a configured fragment to a fresh activity. waitFor then
 * polls a condition while advancing the paused main looper, so the fragment's posted and delayed
 * steps run between polls. Each test starts its own server and stops it in finally, so the port is
 * free for the next test.
 */
package com.sollario.infinity.reader.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.concurrent.EditionParser;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.reader.tools.InfinityNewsdayReader_AtexLoader;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;
import com.sollario.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;

@RunWith(RobolectricTestRunner.class)
public class VerticalFragmentTest {
	/**
	 * Base URL of the stub page PDFs; its port must match the one each ContentServer starts on.
	 * Full page URLs are also what StaticUtils.makeMd5 hashes to name cached page files, so tests
	 * that pre-seed the cache build the same string.
	 */
	private static final String PDFS = "http://localhost:8787/editions/pub1-2024-05-02/pages/";

	@Test
	public void spreadIsDownloadedMergedAndShownWithItsPageCount() throws Exception {
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			// A spread is given as two URLs joined by a comma with isDoublePaged true, which makes
			// showPage set horizontalPosition 1.
			final VerticalFragment page = showPage(PDFS + "2.pdf," + PDFS + "3.pdf", "0", true);
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					// Downloads are completed on every poll, since the fragment may register them
					// only after an earlier poll; the document being set and the spinner hidden
					// together mark the end of loading.
					completeSystemDownloads(page.application);
					return page.mPDFView.getDoc() != null && page.loadingSpinner.getVisibility() == View.GONE;
				}
			});
			// Both one-page downloads were merged into a single document of two pages.
			assertEquals(2, page.mPDFView.getDoc().getPageCount());
		} finally {
			server.stop();
		}
	}

	@Test
	public void atexFeedAddsItsObjectsToThePage() throws Exception {
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			// The page itself is already downloaded; the Atex feed comes from urls_atex.
			// The Atex request queue is set up by MainActivity at app start.
			RequestQueueSingleton.getInstance().initalizeQueue(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath());
			// The page file is placed under files/pdfs/<publicationGuid>/<editionGuid> with the
			// MD5 of its URL as name; with it present no download is needed, so this test never
			// calls completeSystemDownloads.
			File pages = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pdfs/pub1/pub1-2024-05-02");
			pages.mkdirs();
			Files.copy(new File("stubs/content/editions/pub1-2024-05-02/pages/1.pdf").toPath(),
					new File(pages, StaticUtils.makeMd5(PDFS + "1.pdf")).toPath(), StandardCopyOption.REPLACE_EXISTING);
			final VerticalFragment page = showPage(PDFS + "1.pdf", "0", false);
			final Link[] tapped = new Link[1];
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					if (page.mPDFView.getDoc() == null) {
						return false;
					}
					// Replacing the tool manager with a lambda that records the tapped link shows
					// which link annotation a tap lands on, without acting on it.
					page.mPDFView.setToolManager(link -> tapped[0] = link);
					// Centre of the feed's first object: x 10..45 %, y 60..80 % from the top.
					Page first = page.mPDFView.getDoc().getPage(1);
					// PDF page coordinates grow upward from the bottom, so the box at 60..80 %
					// from the top is 20..40 % from the bottom; its centre is x 27.5 % and y 30 %,
					// hence .275 and .3.
					double[] at = page.mPDFView.convPagePtToScreenPt(first.getPageWidth() * .275, first.getPageHeight() * .3, 1);
					tap(page.mPDFView, (float) at[0], (float) at[1]);
					// Until the feed's objects have been added as links the tap hits nothing, so
					// the condition stays false and the tap is retried on the next poll.
					return tapped[0] != null;
				}
			});
			// The link's URI action holds the object in string form, which AtexObject.fromString
			// turns back into an object.
			String uri = tapped[0].getAction().getSDFObj().findObj("URI").getAsPDFText();
			assertNotNull(PS_AtexHandler.AtexObject.fromString(uri));
			// mo_102 is the tracking value of the first object in the stubbed feed.
			assertTrue(uri.contains("mo_102"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void atexObjectsGoToThePageTheyWereLoadedForThoughTheNextPageIsSetBeforeTheirDownloads() throws Exception {
		// Any request under /atex/media is answered with the placeholder PNG, so the object's
		// image download succeeds whatever file name the loader asks for.
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).handle("/atex/media", (method, path, query, body, dir) ->
				new ContentServer.Response(200, "image/png", Files.readAllBytes(new File(dir, "images/placeholder.png").toPath()))).start();
		try {
			// The loader is driven directly on a bare PDFViewCtrl, without a fragment, so its
			// fields are set by hand below.
			FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
			PDFViewCtrl view = new PDFViewCtrl(activity);
			activity.setContentView(view);
			view.setDoc(new PDFDoc("stubs/content/editions/pub1-2024-05-02/pages/1.pdf"));
			final boolean[] rendered = new boolean[1];
			InfinityNewsdayReader_AtexLoader loader = new InfinityNewsdayReader_AtexLoader();
			loader.context = activity;
			loader.handler = new Handler();
			loader.viewCtrl = view;
			loader.doc = view.getDoc();
			loader.renderingFinishedListener = () -> rendered[0] = true;
			loader.pnum = 1;
			// One IMAGE object with the same 10, 60, 35 x 20 box as the feed in the previous test,
			// so the same tap point of 27.5 % by 30 % finds it.
			loader.load(new PS_AtexHandler("pub1-2024-05-02", "", "1", "app").parse("<atex><object type=\"IMAGE\" x=\"10\" y=\"60\""
					+ " width=\"35\" height=\"20\" tracking=\"mo_7\" source=\"s\" file=\"p1\" ext=\"png\"/></atex>"));
			// pnum changes right after load returns, before the image download finishes; the
			// object must still become a link on page 1, so the loader has to keep the page number
			// it was loaded with.
			loader.pnum = 2;
			// rendered is set by renderingFinishedListener, so the tap below is made only once the
			// loader reports it has finished.
			waitFor(() -> rendered[0]);
			final Link[] tapped = new Link[1];
			view.setToolManager(link -> tapped[0] = link);
			Page first = view.getDoc().getPage(1);
			double[] at = view.convPagePtToScreenPt(first.getPageWidth() * .275, first.getPageHeight() * .3, 1);
			tap(view, (float) at[0], (float) at[1]);
			assertTrue(tapped[0].getAction().getSDFObj().findObj("URI").getAsPDFText().contains("mo_7"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aCorruptPageFileIsDeleted() throws Exception {
		File pages = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pdfs/pub1/pub1-2024-05-02");
		pages.mkdirs();
		final File bad = new File(pages, StaticUtils.makeMd5(PDFS + "1.pdf"));
		// Only the first 100 bytes of a valid page are written under the cache name, leaving a
		// truncated PDF. No server is started, as the test checks only that the fragment deletes
		// the bad file.
		Files.write(bad.toPath(), Arrays.copyOf(Files.readAllBytes(new File("stubs/content/editions/pub1-2024-05-02/pages/1.pdf").toPath()), 100));
		showPage(PDFS + "1.pdf", "0", false);
		waitFor(() -> !bad.exists());
	}

	@Test
	public void pageWithoutAPdfShowsItsTemplate() throws Exception {
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			// An empty pdfUrl with viewId page1 gives a page with no PDF, built from the page1
			// template on the server; its label tagged pageTitle carries the text Front page.
			final VerticalFragment page = showPage("", "page1", false);
			waitFor(() -> page.mPDFView.findViewWithTag("pageTitle") != null);
			assertEquals("Front page", ((TextView) page.mPDFView.findViewWithTag("pageTitle")).getText().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void templateOfAnotherShapeThanThePageIsScaledToThePagesWidth() throws Exception {
		// A banner over the top half of the 400 x 600 page.
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).handle("/templates/banner.json", (method, path, query, body, dir) ->
				ContentServer.Response.json(200, "{\"identifier\":\"banner\",\"type\":\"view\",\"portrait\":{\"x\":0,\"y\":0,\"width\":400,\"height\":300},"
						+ "\"childTemplates\":[{\"identifier\":\"bannerTitle\",\"type\":\"label\",\"portrait\":{\"x\":20,\"y\":20,\"width\":360,\"height\":40}}]}")).start();
		try {
			// The 400 x 300 banner covers half of a real 400 x 600 page; its child is expected at
			// its template place 20, 20, 360 x 40 in page units, as the template's width of 400
			// matches the page's.
			final VerticalFragment page = showPage(PDFS + "1.pdf", "banner", false);
			waitFor(() -> {
				completeSystemDownloads(page.application);
				return page.mPDFView.findViewWithTag("bannerTitle") != null;
			});
			// Requesting a layout and idling 100 ms lets the next layout pass run, so the
			// positions checked are those the overlay keeps after it.
			page.mPDFView.requestLayout();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertOverPage(page, page.mPDFView.findViewWithTag("bannerTitle"), 20, 20, 360, 40);
		} finally {
			server.stop();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pageListTemplateIsShownOverThePageAndItsLinkIsOnThePdf() throws Exception {
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			// EditionParser hands its result to the listener as an Object[] packet; parsed[0]
			// holds it once parsing is done, which waitFor polls for.
			final Object[][] parsed = new Object[1][];
			EditionParser parser = new EditionParser();
			parser.listener = new Listeners.EditionParserListener() {
				public void editionParsed(Object[] packet) { parsed[0] = packet; }
				public void failed() { }
			};
			parser.execute(new String(Files.readAllBytes(new File("stubs/content/editions/pub1-2024-05-02/pages.json").toPath()), "UTF-8"));
			waitFor(() -> parsed[0] != null);
			HorizontalFragment column = new HorizontalFragment();
			// Element 0 of the packet is a list of column lists; get(0) is the first column, and
			// makePage(0) below builds the fragment for its first page.
			column.columns = ((ArrayList<ArrayList<ArrayList<ReaderPage>>>) parsed[0][0]).get(0);
			column.publicationGuid = "pub1";
			column.editionGuid = "pub1-2024-05-02";
			final VerticalFragment page = show(column.makePage(0));
			final Link[] tapped = new Link[1];
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					completeSystemDownloads(page.application);
					// leftView is waited for as well as the document before the template link is
					// tapped.
					if (page.mPDFView.getDoc() == null || page.leftView == null) {
						return false;
					}
					page.mPDFView.setToolManager(link -> tapped[0] = link);
					// The template's link view: x 20..380, y 80..140 of the 400 x 600 page.
					double[] at = page.mPDFView.convPagePtToScreenPt(200, 600 - 110, 1);
					tap(page.mPDFView, (float) at[0], (float) at[1]);
					return tapped[0] != null;
				}
			});
			assertEquals("Front page", ((TextView) page.mPDFView.findViewWithTag("pageTitle")).getText().toString());
			// The template's link was turned into a URI link annotation on the PDF.
			assertEquals("http://www.example.com/", tapped[0].getAction().getSDFObj().findObj("URI").getAsPDFText());
			// Each overlay view stays at its scaled place over the page after the next layout pass.
			page.mPDFView.requestLayout();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertOverPage(page, page.mPDFView.findViewWithTag("pageTitle"), 20, 20, 360, 40);
			assertOverPage(page, page.mPDFView.findViewWithTag("pageLink"), 20, 80, 360, 60);
			// Title and link are both 360 units wide in the template, so their pixel widths must
			// match.
			assertEquals(page.mPDFView.findViewWithTag("pageLink").getWidth(), page.mPDFView.findViewWithTag("pageTitle").getWidth());
		} finally {
			server.stop();
		}
	}

	/** The view covers x, y, width, height of page 1 (units from its top left), to a pixel. */
	static void assertOverPage(VerticalFragment page, View view, double x, double y, double width, double height) throws Exception {
		// Both the view's and mPDFView's positions are taken in window coordinates and subtracted,
		// so the comparison is in mPDFView's own pixels, with every value allowed to be off by 1.
		int[] at = new int[2];
		int[] pdf = new int[2];
		view.getLocationInWindow(at);
		page.mPDFView.getLocationInWindow(pdf);
		// The top-down y is flipped against page 1's height: y 20 on a page 600 high is page y
		// 580. Width and height in units scale by the current zoom.
		double[] topLeft = page.mPDFView.convPagePtToScreenPt(x, page.mPDFView.getDoc().getPage(1).getPageHeight() - y, 1);
		double zoom = page.mPDFView.getZoom();
		assertArrayEquals(new double[] {topLeft[0], topLeft[1], width * zoom, height * zoom},
				new double[] {at[0] - pdf[0], at[1] - pdf[1], view.getWidth(), view.getHeight()}, 1);
	}

	/**
	 * Fills in the fragment fields the tests vary, with publication, edition and pid fixed to the
	 * stub edition, which also fixes the cache folder used in the tests; horizontalPosition is 1
	 * for a spread and 0 otherwise.
	 */
	static VerticalFragment showPage(String pdfUrl, String viewId, boolean isDoublePaged) {
		VerticalFragment page = new VerticalFragment();
		page.pdfUrl = pdfUrl;
		page.publicationGuid = "pub1";
		page.editionGuid = "pub1-2024-05-02";
		page.pid = "p1";
		page.viewId = viewId;
		page.isDoublePaged = isDoublePaged;
		page.horizontalPosition = isDoublePaged ? 1 : 0;
		return show(page);
	}

	static VerticalFragment show(VerticalFragment page) {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		// commitNow runs the transaction synchronously, so the fragment is attached when show
		// returns and tests can read its fields at once.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
		return page;
	}

	/** The platform's download service does not run here: fetch each pending URL and report it done. */
	static void completeSystemDownloads(InfinityApplication application) throws Exception {
		// The keys are copied first, so the loop does not depend on whether downloadComplete
		// changes mCurrentDownloads while it runs. Each URL is really fetched from the stub server
		// into a temp file.
		for (String url : new ArrayList<String>(application.mNewsdayDownloadManager.mCurrentDownloads.keySet())) {
			File file = File.createTempFile("download", ".pdf");
			try (InputStream in = new URL(url).openStream()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// Element 0 of the map's entry is the download id, passed back with the file's URI to
			// report that download finished.
			long id = (Long) application.mNewsdayDownloadManager.mCurrentDownloads.get(url)[0];
			application.mNewsdayDownloadManager.downloadComplete(id, Uri.fromFile(file).toString(), url);
		}
	}

	static void tap(View view, float x, float y) {
		// A down and an up 10 ms apart at one point make a single tap.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls for up to 10 s of real time, checking the condition before each wait, so a
		// condition already true returns at once; on timeout the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Advances the paused clock too, so the page's delayed steps (setup, Atex) run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			// The real sleep gives background threads, such as downloads and parsing, time to work
			// between looper runs.
			Thread.sleep(25);
		}
	}
}

/*
 * Drives ReaderFragment the way a reader template hosts it, against a content server serving
 * stubs/content on port 8787. start() builds the view tree and hands the fragment an edition
 * bundle. open() also waits until page one is shown. The tests cover the page-list fetch, paging
 * and thumbnail taps, a failed page download, the section and Latest menu items, landscape
 * spreads, and switching edition from a search result. Server requests, pager positions, the page
 * label and the application's saved page index are the observed results.
 */
package com.sollario.infinity.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sollario.infinity.AppDriver;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The reader component as a template holds it: a ReaderView beside a label tagged "pageNumber",
 * given an edition bundle the way InfinityReaderActivity.viewLoaded does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class)
public class ReaderFragmentTest {
	/**
	 * Started before and stopped after every test, so handlers set in one test do not leak into
	 * the next.
	 */
	ContentServer server;
	TextView pageLabel;
	ReaderFragment reader;

	@Before
	public void startServer() throws Exception {
		server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	void open(String editionGuid) throws Exception {
		start(editionGuid);
		// isLoaded alone is not enough: the label reading "1" shows page one has actually been
		// displayed.
		waitFor(() -> reader.isLoaded && "1".equals(pageLabel.getText().toString()));
	}

	void start(String editionGuid) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		pageLabel = new TextView(activity);
		// The tag is how the reader finds the label it writes page numbers into.
		pageLabel.setTag("pageNumber");
		root.addView(pageLabel);
		ReaderView readerView = new ReaderView(activity);
		// Zero height with weight 1 gives the reader all the height the label leaves.
		root.addView(readerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		activity.setContentView(root);

		Bundle bundle = new Bundle();
		bundle.putString("EDITIONGUID", editionGuid);
		bundle.putString("PUBLICATIONGUID", "pub1");
		bundle.putString("EDITIONNAME", "Edition");
		bundle.putString("PUBLICATIONNAME", "Publication");
		bundle.putString("editionDate", "2024-01-01");
		bundle.putString("pageCount", "4");
		// The same bundle is set on the view and passed to updateReader, which starts the load.
		readerView.readerBundle = bundle;
		reader = readerView.readerFragment;
		reader.updateReader(bundle);
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 200 rounds, each advancing the main looper's clock by 50 ms and sleeping 25 ms so
		// background threads also progress; the final assertion fails the test on timeout.
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(25);
		}
		assertTrue("timed out", done.call());
	}

	@Test
	public void openingAnEditionFetchesItsPageListAndShowsPageOne() throws Exception {
		open("pub1-2024-05-02");

		// The page list URL carries a query string, so only its prefix is matched.
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /editions/pub1-2024-05-02/pages.json?")));
		assertEquals(4, reader.pageGroups.size());
		assertEquals(0, reader.viewPager.getCurrentItem());
		assertEquals("1", reader.getPageNumber());
	}

	@Test
	public void pagingRightAndAThumbnailTapReachTheAskedPage() throws Exception {
		open("pub1-2024-05-02");

		// One step right moves the pager from position 0 to 1, and the label to page 2.
		reader.moveRight();
		waitFor(() -> "2".equals(pageLabel.getText().toString()));
		assertEquals(1, reader.viewPager.getCurrentItem());

		// The thumbnail adapter's view at position 3 is a one-row column; tapping row 0 selects
		// page 4.
		ListView column = (ListView) reader.thumbnailGroupAdapter.getView(3, null, reader.thumbnails);
		column.performItemClick(null, 0, 0);
		waitFor(() -> "4".equals(pageLabel.getText().toString()));
		assertEquals(3, reader.viewPager.getCurrentItem());
		// The position is saved in the application's pageIndex under
		// "publicationGuid.editionGuid".
		assertEquals(Integer.valueOf(3), reader.application.pageIndex.get("pub1.pub1-2024-05-02"));
	}

	@Test
	public void eachThumbnailOfAColumnShowsItsOwnPageNumber() throws Exception {
		// The edition's columns are [1], [2 above 3], [4].
		open("pub1-2024-05-01");

		ListView column = (ListView) reader.thumbnailGroupAdapter.getView(1, null, reader.thumbnails);
		// Column 1 holds two rows, and each row shows its own page number, not the column's first.
		assertEquals(Arrays.asList("2"), AppDriver.texts(column.getAdapter().getView(0, null, column)));
		assertEquals(Arrays.asList("3"), AppDriver.texts(column.getAdapter().getView(1, null, column)));
		ListView last = (ListView) reader.thumbnailGroupAdapter.getView(2, null, reader.thumbnails);
		assertEquals(Arrays.asList("4"), AppDriver.texts(last.getAdapter().getView(0, null, last)));
	}

	@Test
	public void aPageThatFailsToDownloadLeavesTheLaterPagesFetchedAndTheBarGoes() throws Exception {
		// Page 2's PDF answers 404 while every other path is served normally.
		server.handle("/editions/pub1-2024-05-02/pages/2.pdf", (method, path, query, body, dir) -> ContentServer.Response.text(404, "gone"));
		open("pub1-2024-05-02");

		waitFor(() -> reader.progressBar.getVisibility() == View.GONE);
		assertTrue(server.requests().contains("GET /editions/pub1-2024-05-02/pages/4.pdf"));
		// Page 4 is cached under folderPath plus the MD5 of its URL, so the 404 on page 2 did not
		// stop later downloads.
		assertTrue(new File(reader.progressiveDownloader.folderPath + StaticUtils.makeMd5("http://localhost:8787/editions/pub1-2024-05-02/pages/4.pdf")).exists());
	}

	@Test
	public void theMenusSectionJumpLandsOnTheSectionsFirstPage() throws Exception {
		// The edition's columns are [1], [2 above 3], [4]: section "Sport" starts at page 3, row 1 of column 1.
		open("pub1-2024-05-01");
		// Sport begins at page 3, the second row of column 1.
		tapMenuItem("Sport");
		// The label reads "2" once the jump lands; the assertions below then check both the
		// horizontal and the vertical pager.
		waitFor(() -> "2".equals(pageLabel.getText().toString()));

		assertEquals(1, reader.viewPager.getCurrentItem());
		HorizontalFragment column = (HorizontalFragment) reader.pageAdapter.registeredFragments.get(1);
		assertEquals(1, column.verticalPager.getCurrentItem());
	}

	@Test
	@Config(qualifiers = "land")
	public void doublePagedLandscapeReopensOnTheSavedSpreadAndAThumbnailTapMovesToItsSpread() throws Exception {
		// Landscape pairs the columns [1], [2], [3], [4] into the spreads [1], [2 3], [4]; spread 2 is saved as 3.
		((InfinityApplication) RuntimeEnvironment.getApplication()).pageIndex.put("pub1.pub1-2024-05-02", 3);
		start("pub1-2024-05-02");
		waitFor(() -> reader.isLoaded);
		assertEquals(2, reader.viewPager.getCurrentItem());

		// A thumbnail click with arguments (0, 1) lands on spread 1, the [2 3] spread.
		reader.thumbClickListener.pageClicked(0, 1);
		assertEquals(1, reader.viewPager.getCurrentItem());
	}

	@Test
	public void aSearchHitInAnotherEditionOpensThatEdition() throws Exception {
		open("pub1-2024-05-02");
		reader.application.downloadEditions(null, "pub1");
		// The edition list must be downloaded before a result naming another edition can be
		// opened.
		waitFor(() -> reader.application.getLatestEditionForPublication("pub1") != null);

		// Delivers the search screen's result naming edition pub1-2024-05-01 at position 0.
		reader.onActivityResult(778, 781, new Intent().putExtra("position", 0).putExtra("EDITIONGUID", "pub1-2024-05-01"));
		// Loading the other edition clears isLoaded at once, before its pages arrive.
		assertFalse(reader.isLoaded);
		waitFor(() -> reader.isLoaded);
		assertEquals("pub1-2024-05-01", reader.edition.editionguid);
		// The name comes from the downloaded edition list, which shows the edition object was
		// replaced.
		assertEquals("Wednesday", reader.edition.name);
	}

	void tapMenuItem(String title) throws Exception {
		// The menu can only be opened once customMenuItems has been built.
		waitFor(() -> reader.customMenuItems != null);
		reader.openReaderMenu(pageLabel);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Clicks every item with a matching title through the popup's own listener, as a tap
		// would.
		for (int i = 0; i < popup.getMenu().size(); i++)
			if (title.equals(popup.getMenu().getItem(i).getTitle().toString()))
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
	}

	@Test
	public void theMenusLatestFetchesThePublicationsEditionsAndOpensTheNewest() throws Exception {
		open("pub1-2024-05-01");
		tapMenuItem("Latest");
		waitFor(() -> "pub1-2024-05-02".equals(reader.editionGuid) && reader.isLoaded);

		// Latest fetched the publication's edition list, then the newest edition's page list.
		assertTrue(server.requests().contains("GET /editions/pub1.json"));
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /editions/pub1-2024-05-02/pages.json?")));
	}
}

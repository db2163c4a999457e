/*
 * Goes through the real screens, as a user would, on a copy of the sample content altered by
 * content(). In that copy pub1 is free and edition pub1-2024-05-02 has five pages in the columns
 * [1], [2, 3], [4], [5]. The test opens the reader from home, closes the tutorial, and jumps
 * through the Search screen and then through the Pages screen. After each jump the same
 * ReaderFragment must come back on the asked page. AppDriver tracks the top activity; find looks
 * views up by tag in it.
 */
package com.sollario.infinity.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.sollario.infinity.AppDriver;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityPagesActivity;
import com.sollario.infinity.activities.InfinityReaderHelpActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.InfinityReaderSearchActivity;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.stubs.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The reader screen as a user reaches it: home, Read, then the sample reader template's Menu
 * button, on an edition of five pages in the columns [1], [2 above 3], [4], [5].
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderScreenTest {
	/**
	 * The temporary folder holds the altered content copy the server serves.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	AppDriver app;

	@Test
	public void searchAndPagesBringTheSameReaderToTheChosenPage() throws Exception {
		ContentServer server = ContentServer.withDefaults(content(), ContentServer.DEFAULT_PORT).start();
		try {
			app = new AppDriver(MainActivity.class);
			// Home must first show its "read" view, within 60000.
			app.run(60000, () -> find("read") != null);
			find("read").performClick();
			// The first reading shows the tutorial over the reader; a tap closes it.
			app.run(30000, () -> app.top() instanceof InfinityReaderHelpActivity);
			// Tapping the tutorial's root closes it and uncovers the reader.
			app.top().findViewById(R.id.readerHelp_root).performClick();
			// The menu needs customMenuItems, so the test waits for it as well as for the load.
			app.run(30000, () -> reader() != null && reader().isLoaded && reader().customMenuItems != null);
			ReaderFragment reader = reader();

			menu("Search");
			app.run(5000, () -> app.top() instanceof InfinityReaderSearchActivity);
			EditText query = (EditText) app.top().findViewById(R.id.readerSearch_query);
			query.setText("sport");
			// The search is started through the editor action, as the keyboard's search key would.
			query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			ListView hits = (ListView) app.top().findViewById(R.id.readerSearch_results);
			app.run(5000, () -> hits.getAdapter().getCount() > 0);
			// The first hit names page 3 and its section.
			assertEquals("p. 3  Sport", hits.getAdapter().getItem(0));
			hits.performItemClick(null, 0, 0);
			backOnTheSameReader(reader);
			assertEquals(1, reader.viewPager.getCurrentItem());
			// Page 3 is column 1, row 1, so both pagers must read 1.
			assertEquals(1, ((HorizontalFragment) reader.pageAdapter.registeredFragments.get(1)).verticalPager.getCurrentItem());

			menu("Pages");
			app.run(5000, () -> app.top() instanceof InfinityPagesActivity);
			GridView grid = (GridView) app.top().findViewById(R.id.pages_grid);
			// The grid lists all five pages, one item each.
			assertEquals(5, grid.getAdapter().getCount());
			assertEquals("4", grid.getAdapter().getItem(3));
			grid.performItemClick(null, 3, 3);
			backOnTheSameReader(reader);
			// Page 4 is the third column, index 2.
			assertEquals(2, reader.viewPager.getCurrentItem());
		} finally {
			server.stop();
		}
	}

	View find(String tag) {
		// Searches only the current top activity's window, so a tag on an activity beneath is not
		// found.
		return app.top().getWindow().getDecorView().findViewWithTag(tag);
	}

	ReaderFragment reader() {
		View view = find("reader");
		// Null when the tagged view is absent or not a ReaderView.
		return view instanceof ReaderView ? ((ReaderView) view).readerFragment : null;
	}

	void backOnTheSameReader(ReaderFragment reader) throws Exception {
		app.run(5000, () -> app.top() instanceof InfinityReaderActivity);
		app.run(1000, null);
		// The reader comes back as the same fragment instance, not a rebuilt one.
		assertSame(reader, reader());
	}

	/** Taps the template's Menu button and picks the item. */
	void menu(String title) {
		// The button tagged "readerMenu" opens a PopupMenu; the latest shown one is the one just
		// opened.
		find("readerMenu").performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++)
			if (title.equals(popup.getMenu().getItem(i).getTitle().toString()))
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
	}

	/** The sample content with free access to pub1, and edition pub1-2024-05-02 made five pages long. */
	File content() throws Exception {
		Path from = new File("stubs/content").toPath();
		Path to = tmp.getRoot().toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// The relative path is rebuilt as a string so it resolves under the temporary
				// folder.
				Path copy = to.resolve(from.relativize(file).toString());
				if (!Files.isDirectory(file))
					Files.copy(file, Files.createDirectories(copy.getParent()).resolve(copy.getFileName()));
			}
		}
		Path edition = to.resolve("editions/pub1-2024-05-02");
		// Page 5 reuses page 4's PDF so the server has a file for it.
		Files.copy(edition.resolve("pages/4.pdf"), edition.resolve("pages/5.pdf"));
		StringBuilder pages = new StringBuilder();
		for (int i = 1; i <= 5; i++)
			pages.append(i > 1 ? "," : "").append("{\"number\":").append(i).append(",\"section\":\"News\",\"pdf\":\"http://localhost:8787/editions/pub1-2024-05-02/pages/").append(i).append(".pdf\",\"thumbnail\":\"\"}");
		// Five pages in four columns, with 2 and 3 stacked in the second.
		write(edition.resolve("pages.json"), "{\"rightToLeft\":false,\"pages\":[" + pages + "],\"groups\":[[1],[2,3],[4],[5]]}");
		// Gives pub1 free access, so the reader opens without a purchase.
		write(to.resolve("config/purchases.json"), "{\"purchasesURL\":\"\",\"isGlobalAccess\":false,\"purchaseOptions\":[{\"publicationGuid\":\"pub1\",\"isFreeAccess\":true,\"isLoggedIn\":false,\"editions\":[],\"subscriptions\":[]}]}");
		return tmp.getRoot();
	}

	static void write(Path file, String text) throws Exception {
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}
}

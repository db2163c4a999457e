/*
 * Runs EditionParser on JSON feeds and checks the packet it hands its listener. The packet holds
 * the page groups, the right-to-left flag and a section string. parse() sets the parser's fields
 * before execute and polls the main looper until the listener answers. shape() flattens the groups
 * into text so a whole layout can be compared in one assertion.
 */
package com.sollario.infinity.reader.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EditionParserTest {
	/**
	 * Four pages in sections News (1, 2) and Sport (3, 4), grouped as [1], [2, 3], [4], with page
	 * 3 the only one with a thumbnail.
	 */
	static final String FEED = "{\"rightToLeft\":true,\"pages\":["
			+ "{\"number\":1,\"section\":\"News\",\"pdf\":\"p1\",\"thumbnail\":\"\"},"
			+ "{\"number\":2,\"section\":\"News\",\"pdf\":\"p2\",\"thumbnail\":\"\"},"
			+ "{\"number\":3,\"section\":\"Sport\",\"pdf\":\"p3\",\"thumbnail\":\"t3\"},"
			+ "{\"number\":4,\"section\":\"Sport\",\"pdf\":\"p4\",\"thumbnail\":\"\"}],"
			+ "\"groups\":[[1],[2,3],[4]]}";

	/** The packet the listener got, or {"failed"}. */
	static Object[] parse(String feed, boolean doublePaged) throws InterruptedException {
		final Object[][] heard = new Object[1][];
		EditionParser parser = new EditionParser();
		// isDoublePaged and listener must be set before execute.
		parser.isDoublePaged = doublePaged;
		parser.listener = new Listeners.EditionParserListener() {
			public void editionParsed(Object[] packet) { heard[0] = packet; }
			public void failed() { heard[0] = new Object[]{"failed"}; }
		};
		parser.execute(feed);
		for (int i = 0; i < 400 && heard[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		return heard[0];
	}

	/** Page numbers per group, columns joined by "+", stacked pages by "/". */
	@SuppressWarnings("unchecked")
	static String shape(Object groups) {
		StringBuilder s = new StringBuilder();
		// Groups nest three deep: group, then column, then the pages stacked in that column.
		for (ArrayList<ArrayList<ReaderPage>> group : (ArrayList<ArrayList<ArrayList<ReaderPage>>>) groups) {
			s.append("[");
			for (int c = 0; c < group.size(); c++) {
				if (c > 0) s.append("+");
				for (int r = 0; r < group.get(c).size(); r++)
					s.append(r > 0 ? "/" : "").append(group.get(c).get(r).pageNum);
			}
			s.append("]");
		}
		return s.toString();
	}

	@Test
	public void groupsColumnsSinglyOrAsSpreadsWithFlagAndSections() throws Exception {
		Object[] single = parse(FEED, false);
		// Single-paged, each group is one column, so [2, 3] stacks page 3 under 2, giving "[2/3]".
		assertEquals("[1][2/3][4]", shape(single[0]));
		assertEquals(Boolean.TRUE, single[1]);
		// Sections are "name:index" joined by "|", with the 0-based position of each section's
		// first page: News at page 1 gives 0, Sport at page 3 gives 2.
		assertEquals("News:0|Sport:2", single[2]);

		// With four one-page groups and double paging, pages 2 and 3 become one spread of two
		// columns, "[2+3]", while 1 and 4 stay alone.
		Object[] spreads = parse(FEED.replace("[[1],[2,3],[4]]", "[[1],[2],[3],[4]]"), true);
		assertEquals("[1][2+3][4]", shape(spreads[0]));
	}

	@Test
	public void feedWithoutSectionsHasNullSectionsAndABadFeedFails() throws Exception {
		// No rightToLeft key and no sections yield FALSE and a null section string.
		Object[] packet = parse("{\"pages\":[{\"number\":1,\"pdf\":\"p1\"}],\"groups\":[[1]]}", false);
		assertEquals(Boolean.FALSE, packet[1]);
		assertNull(packet[2]);
		// Input that is not JSON reaches failed(), not editionParsed.
		assertTrue("failed".equals(parse("<html>", false)[0]));
	}
}

/*
 * Checks that JsonFeedParser returns null for an empty item list unless returnsEmptyArray is set,
 * and returns null for truncated JSON.
 */
package com.sollario.infinity.components.parsers;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonFeedParserTest {

	@Test
	public void noItemsGiveEmptyListOnlyWhenAsked() {
		JsonFeedParser parser = new JsonFeedParser();
		assertNull(parser.parse("{\"data\":[]}", "data"));

		// With the flag set, the same input gives an empty list instead of null.
		parser.returnsEmptyArray = true;
		assertTrue(parser.parse("{\"data\":[]}", "data").isEmpty());
	}

	@Test
	public void notJsonIsNotParsed() {
		assertNull(new JsonFeedParser().parse("{\"data\":[", "data"));
	}
}

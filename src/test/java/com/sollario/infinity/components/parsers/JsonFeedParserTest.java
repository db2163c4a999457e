package com.sollario.infinity.components.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollario.infinity.components.objectified.infinity.FeedContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class JsonFeedParserTest {

	@Test
	public void itemsAtDataRootPathBecomeContents() {
		ArrayList<FeedContent> items = new JsonFeedParser().parse(
				"{\"data\":{\"items\":[{\"title\":\"One\",\"count\":2},{\"title\":\"Two\"}]}}", "data.items");

		assertEquals(2, items.size());
		assertEquals("One", items.get(0).get("title"));
		assertEquals("2", items.get(0).get("count"));
		assertEquals("Two", items.get(1).get("title"));
	}

	@Test
	public void noItemsGiveEmptyListOnlyWhenAsked() {
		JsonFeedParser parser = new JsonFeedParser();
		assertNull(parser.parse("{\"data\":[]}", "data"));

		parser.returnsEmptyArray = true;
		assertTrue(parser.parse("{\"data\":[]}", "data").isEmpty());
	}

	@Test
	public void notJsonIsNotParsed() {
		assertNull(new JsonFeedParser().parse("{\"data\":[", "data"));
	}
}

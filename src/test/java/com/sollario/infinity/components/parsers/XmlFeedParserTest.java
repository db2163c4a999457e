package com.sollario.infinity.components.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sollario.infinity.components.objectified.infinity.FeedContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class XmlFeedParserTest {

	private static ByteArrayInputStream stream(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void itemsAtDataRootPathBecomeContents() {
		ArrayList<FeedContent> items = new XmlFeedParser().parse(stream(
				"<rss><channel><title>Feed</title><item id=\"1\"><title> One </title></item><item id=\"2\"><title>Two</title></item></channel></rss>"),
				"rss/channel/item");

		assertEquals(2, items.size());
		assertEquals("1", items.get(0).get("id"));
		assertEquals("One", items.get(0).get("title"));
		assertEquals("Two", items.get(1).get("title"));
	}

	@Test
	public void notXmlIsNotParsed() {
		assertNull(new XmlFeedParser().parse(stream("<rss><channel>"), "rss/channel/item"));
	}
}

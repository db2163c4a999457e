/*
 * Checks that XmlFeedParser returns null rather than a partial result when the XML is cut off
 * before its closing tags.
 */
package com.sollario.infinity.components.parsers;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class XmlFeedParserTest {

	private static ByteArrayInputStream stream(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void notXmlIsNotParsed() {
		// The stream ends inside an open channel element, so parsing cannot complete.
		assertNull(new XmlFeedParser().parse(stream("<rss><channel>"), "rss/channel/item"));
	}
}

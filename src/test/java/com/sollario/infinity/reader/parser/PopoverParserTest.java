/*
 * Plain JUnit checks, with no Android runtime, that the popover list and asset list parsers read
 * the stub edition's JSON files and return null for text that is not JSON.
 */
package com.sollario.infinity.reader.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sollario.infinity.reader.objectified.PopoverStub;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

public class PopoverParserTest {
	private static String content(String path) throws Exception {
		// Paths are relative to stubs/content under the working directory and are read as UTF-8.
		return new String(Files.readAllBytes(new File("stubs/content/" + path).toPath()), "UTF-8");
	}

	@Test
	public void listsGiveStubsAndAssetUrlsOrNull() throws Exception {
		ArrayList<PopoverStub> stubs = PopoverListParser.parsePopoverList(content("editions/pub1-2024-05-02/popovers.json"));
		assertEquals(2, stubs.size());
		// The second stub's url is absolute on the stub server, and parentPageNumber is parsed to
		// the int 3.
		assertEquals("http://localhost:8787/editions/pub1-2024-05-02/popovers/102.html", stubs.get(1).url);
		assertEquals(3, stubs.get(1).parentPageNumber);
		assertEquals(1, PopoverParser.parseAssetsList(content("editions/pub1-2024-05-02/popover_assets.json")).size());
		assertNull(PopoverListParser.parsePopoverList("<html>"));
		assertNull(PopoverParser.parseAssetsList("<html>"));
	}
}

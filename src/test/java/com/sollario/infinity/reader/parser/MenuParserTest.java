/*
 * Checks that MenuParser.parseCustomMenu picks each item's class from its action field, and
 * returns null when the feed is not a JSON array.
 */
package com.sollario.infinity.reader.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollario.infinity.reader.objectified.CustomLoadViewMenuItem;
import com.sollario.infinity.reader.objectified.CustomMenuItem;
import com.sollario.infinity.reader.objectified.CustomSectionJumpMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MenuParserTest {
	@Test
	public void actionsChooseTheItemTypeAndABadFeedGivesNull() {
		ArrayList<CustomMenuItem> items = MenuParser.parseCustomMenu("["
				+ "{\"title\":\"Sport\",\"action\":\"jumpToSection\",\"pageNumber\":\"3\"},"
				+ "{\"title\":\"Weather\",\"action\":\"loadView\",\"viewId\":\"v9\"},"
				+ "{\"title\":\"Share\",\"action\":\"share\"}]");

		// jumpToSection gives a CustomSectionJumpMenuItem whose pageNumber stays the string "3".
		assertEquals("3", ((CustomSectionJumpMenuItem) items.get(0)).pageNumber);
		CustomLoadViewMenuItem view = (CustomLoadViewMenuItem) items.get(1);
		assertEquals("v9", view.viewId);
		// A loadView item without presentationStyle gets an empty string, not null.
		assertEquals("", view.presentationStyle);
		assertEquals("share", items.get(2).action);
		// Any other action gives exactly CustomMenuItem, not a subclass, keeping its action text.
		assertTrue(items.get(2).getClass() == CustomMenuItem.class);
		// A JSON object in place of an array yields null, not an empty list.
		assertNull(MenuParser.parseCustomMenu("{}"));
	}
}

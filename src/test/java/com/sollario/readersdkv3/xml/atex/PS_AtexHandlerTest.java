/*
 * Checks that PS_AtexHandler.parse turns the feed's object elements into AtexObject values, and
 * that an object survives being written with toString and read back with fromString, which is how
 * an object travels inside a link URI.
 */
package com.sollario.readersdkv3.xml.atex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PS_AtexHandlerTest {

	@Test
	public void anAtexObjectSurvivesItsLinkStringAndOtherLinksAreNotAtex() {
		// The fourth constructor argument becomes each object's pubName.
		List<PS_AtexHandler.AtexObject> objects = new PS_AtexHandler("e1", "", "1", "Sample").parse(
				"<atex><object type=\"OVIDEO\" x=\"10\" y=\"20.5\" width=\"30\" height=\"5\" source=\"media\" file=\"ab12\""
						+ " ext=\"png\" target=\"http://example.com/v.mp4\" tracking=\"mo_3\" advert=\"true\"/>"
						+ "<object type=\"UNKNOWN\"/></atex>");
		// The element of type UNKNOWN is dropped, leaving one object.
		assertEquals(1, objects.size());
		PS_AtexHandler.AtexObject object = objects.get(0);
		assertEquals("Sample", object.pubName);

		PS_AtexHandler.AtexObject back = PS_AtexHandler.AtexObject.fromString(object.toString());
		assertEquals(object.toString(), back.toString());
		assertEquals("OVIDEO", back.type);
		// y 20.5 keeps its fractional part through the round trip.
		assertEquals(20.5, back.ypos, 0);
		assertEquals("ab12", back.file);
		assertEquals("http://example.com/v.mp4", back.target);

		// JSON holding only some of the fields, and a plain URL, both give null, so such links are
		// not taken for objects.
		assertNull(PS_AtexHandler.AtexObject.fromString("{\"tracking\":\"mo_3\",\"target\":\"x\"}"));
		assertNull(PS_AtexHandler.AtexObject.fromString("http://example.com"));
	}
}

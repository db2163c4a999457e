package com.sollario.infinity.components.objectified.infinity;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedContentTest {

	@Test
	public void getGivesValueOrEmptyString() {
		FeedContent content = new FeedContent();
		content.strings.put("publicationguid", "pub-1");

		assertEquals("pub-1", content.get("publicationguid"));
		assertEquals("", content.get("editionguid"));
	}

	@Test
	public void parcelRoundTripKeepsStrings() {
		FeedContent content = new FeedContent();
		content.strings.put("editionguid", "ed-1");
		content.strings.put("publicationguid", "pub-1");

		Parcel parcel = Parcel.obtain();
		content.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		FeedContent copy = FeedContent.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertEquals(content.strings, copy.strings);
	}
}

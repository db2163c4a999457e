/*
 * Holds one feed item as a string map. It writes to a Parcel as a count followed by key/value
 * pairs, with -1 marking a null map, and the Parcel constructor reads that same layout back.
 */
package com.sollario.infinity.components.objectified.infinity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One item of a feed: its values keyed by name. Parcelable so it can travel as an Intent extra.
 */
public class FeedContent implements Parcelable {
	public HashMap<String, String> strings = new HashMap<String, String>();

	public FeedContent() {

	}

	protected FeedContent(Parcel in) {
		// Reads must mirror writeToParcel exactly: the count first, then key before value for each
		// entry.
		int size = in.readInt();
		if (size < 0) {
			strings = null;
		} else {
			for (int i = 0; i < size; i++) {
				String key = in.readString();
				strings.put(key, in.readString());
			}
		}
	}

	/**
	 * The value for key, or "" when there is none.
	 */
	public String get(String key) {
		// Never returns null, whether the map is null or the key is absent.
		if (strings != null) {
			String value = strings.get(key);
			if (value != null)
				return value;
		}
		return "";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (strings == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(strings.size());
			for (Map.Entry<String, String> entry : strings.entrySet()) {
				dest.writeString(entry.getKey());
				dest.writeString(entry.getValue());
			}
		}
	}

	public static final Creator<FeedContent> CREATOR = new Creator<FeedContent>() {
		@Override
		public FeedContent createFromParcel(Parcel in) {
			return new FeedContent(in);
		}

		@Override
		public FeedContent[] newArray(int size) {
			return new FeedContent[size];
		}
	};

}

/*
 * parse tokenizes the text once, walks down dataRootPath one key at a time, and converts what it
 * lands on with toContent. Any exception along the way is printed and yields null.
 * returnsEmptyArray only decides how an empty result is reported.
 */
package com.sollario.infinity.components.parsers;

import com.sollario.infinity.components.objectified.infinity.FeedContent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Turns a JSON feed into items. dataRootPath names the list of items by keys separated with "." or
 * "/" from the top, e.g. "data.items"; an empty path means the top value itself. Each object in
 * the list becomes a FeedContent holding its fields as strings (nested values as their JSON text);
 * an object found in place of a list is one item, and a plain value becomes an item with "value".
 */
public class JsonFeedParser {

	//With no items found: true gives an empty list, false gives null (not parsed)
	public boolean returnsEmptyArray;

	/**
	 * Returns the items, or null when the text is not JSON or holds no items.
	 */
	public ArrayList<FeedContent> parse(String rawJson, String dataRootPath) {
		try {
			Object value = new JSONTokener(rawJson).nextValue();
			if (dataRootPath != null) {
				// Empty segments from leading, trailing or doubled separators are skipped, and
				// stepping into a non-object or a missing key gives null. Example: "data.items" on
				// {"data":{"items":[{"a":1}]}} gives one item with a mapped to "1".
				for (String key : dataRootPath.split("[./]")) {
					if (key.length() == 0)
						continue;
					value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
				}
			}

			ArrayList<FeedContent> items = new ArrayList<FeedContent>();
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				for (int i = 0; i < array.length(); i++) {
					// An array element that is null still adds an empty FeedContent, so the item
					// count matches the array length.
					items.add(toContent(array.opt(i)));
				}
			} else if (value instanceof JSONObject) {
				items.add(toContent(value));
			}

			// A plain value found at the path itself, rather than inside an array, adds nothing
			// and ends here too.
			if (items.isEmpty() && !returnsEmptyArray)
				return null;
			return items;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	protected FeedContent toContent(Object item) {
		FeedContent content = new FeedContent();
		if (item instanceof JSONObject) {
			JSONObject object = (JSONObject) item;
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// optString gives nested objects and arrays as their JSON text.
				content.strings.put(key, object.optString(key));
			}
		} else if (item != null && item != JSONObject.NULL) {
			content.strings.put("value", item.toString());
		}
		return content;
	}
}

/*
 * Turns a page's Atex XML feed into AtexObject instances and lets each object travel as a JSON
 * string. parse walks the pull parser's events and builds one object per object element. It uses
 * appName when pubName is missing and keeps only objects whose type is in TYPES. toString writes
 * an object as JSON and fromString reads it back, so an object can ride inside a link's url and be
 * rebuilt later. The constructor keeps only appName; the guids and page id it receives are not
 * stored.
 */
package com.sollario.readersdkv3.xml.atex;

import android.util.Xml;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the Atex feed of a page: the objects (links, images, video and gallery buttons) placed
 * over it.
 *
 * Feed: {@code <atex><object type="LINK" x="10" y="20" width="30" height="5" target="..."
 * tracking="ll_1"/>...</atex>}; x, y, width and height are percentages of the page from its
 * top-left corner. Objects with a bitmap (OVIDEO, OGALLERY, OLINK, IMAGE) also name it with
 * source, file and ext; advert="true" and pubName are optional.
 */
public class PS_AtexHandler {
	public String appName;

	public PS_AtexHandler(String editionGuid, String publicationGuid, String pageId, String appName) {
		this.appName = appName;
	}

	/** The objects of the feed, in feed order; an empty list when it does not parse. */
	public List<AtexObject> parse(String response) {
		List<AtexObject> objects = new ArrayList<AtexObject>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(response));
			// Every event is visited, and only start tags named object are read, so other elements
			// and any nesting are ignored.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG || !parser.getName().equals("object"))
					continue;
				AtexObject object = new AtexObject();
				object.type = parser.getAttributeValue(null, "type");
				// A missing coordinate becomes 0; non-numeric text throws NumberFormatException
				// and ends parsing through the catch below.
				object.xpos = number(parser.getAttributeValue(null, "x"));
				object.ypos = number(parser.getAttributeValue(null, "y"));
				object.width = number(parser.getAttributeValue(null, "width"));
				object.height = number(parser.getAttributeValue(null, "height"));
				object.source = parser.getAttributeValue(null, "source");
				object.file = parser.getAttributeValue(null, "file");
				object.fileExt = parser.getAttributeValue(null, "ext");
				object.target = parser.getAttributeValue(null, "target");
				object.tracking = parser.getAttributeValue(null, "tracking");
				// Only the exact, case-sensitive text true marks an advert; a missing attribute or
				// any other text means false.
				object.isAdvert = "true".equals(parser.getAttributeValue(null, "advert"));
				object.pubName = parser.getAttributeValue(null, "pubName");
				if (object.pubName == null)
					object.pubName = appName;
				// Matching is exact and case-sensitive; an object with no type or an unknown type
				// is dropped after being read.
				if (AtexObject.TYPES.contains(object.type))
					objects.add(object);
			}
		} catch (Exception ex) {
			// Any parser or number failure stops the loop; objects added before it are still
			// returned, so a half-bad feed gives a partial list.
			ex.printStackTrace();
		}
		return objects;
	}

	/**
	 * For example, "12.5" gives 12.5 and null gives 0.
	 */
	protected static double number(String value) {
		return value == null ? 0 : Double.parseDouble(value);
	}

	/**
	 * One object over a page. Its string form (a JSON object, also carrying tracking and target
	 * as the reader's link handler reads them) is the URI of the link laid over it.
	 */
	public static class AtexObject {
		/**
		 * The types that parse keeps and fromString accepts; both rely on the same list.
		 */
		static final List<String> TYPES = Arrays.asList("OVIDEO", "OGALLERY", "OLINK", "IMAGE", "LINK");

		public String type;
		public double xpos, ypos, width, height;
		public String source, file, fileExt;
		public String target;
		public String tracking;
		public boolean isAdvert;
		public String pubName;
		/** Page of the displayed document, set by the loader. */
		public int pnum;
		/** Local file of the downloaded bitmap. */
		public String bitmapFile;
		public boolean readyToRender;

		/** The object a link URI stands for, or null when it is no Atex object. */
		public static AtexObject fromString(String value) {
			// Only text starting with { is tried, so a web address or page number in a link url
			// gives null at once, without JSON parsing.
			if (value == null || !value.startsWith("{"))
				return null;
			try {
				JSONObject json = new JSONObject(value);
				AtexObject object = new AtexObject();
				object.type = json.optString("atexType", null);
				if (!TYPES.contains(object.type))
					return null;
				object.xpos = json.optDouble("xpos", 0);
				object.ypos = json.optDouble("ypos", 0);
				object.width = json.optDouble("width", 0);
				object.height = json.optDouble("height", 0);
				object.source = json.optString("source", null);
				object.file = json.optString("file", null);
				object.fileExt = json.optString("fileExt", null);
				object.target = json.optString("target", null);
				object.tracking = json.optString("tracking", null);
				// A missing isAdvert reads as false and a missing pnum as 0.
				object.isAdvert = json.optBoolean("isAdvert");
				object.pubName = json.optString("pubName", null);
				// parse never sets pnum, so this keeps a page set by the loader across a round
				// trip through toString.
				object.pnum = json.optInt("pnum");
				return object;
			} catch (JSONException ex) {
				return null;
			}
		}

		@Override
		public String toString() {
			try {
				JSONObject json = new JSONObject();
				// These keys must match those read in fromString; renaming one on either side
				// breaks the round trip.
				json.put("atexType", type);
				json.put("xpos", xpos);
				json.put("ypos", ypos);
				json.put("width", width);
				json.put("height", height);
				// JSONObject.put with a null value removes the key, so null fields are left out
				// and fromString reads them back as null.
				json.put("source", source);
				json.put("file", file);
				json.put("fileExt", fileExt);
				json.put("target", target);
				json.put("tracking", tracking);
				json.put("isAdvert", isAdvert);
				json.put("pubName", pubName);
				json.put("pnum", pnum);
				return json.toString();
			} catch (JSONException ex) {
				// Falls back to Object's form, which fromString rejects because it does not start
				// with {.
				return super.toString();
			}
		}
	}
}

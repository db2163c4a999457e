/*
 * Loads its own settings from an asset into mOmnitureConfig and then does two jobs. triggerEvent
 * filters a context map down to plain values and passes it to Adobe's trackAction.
 * parsePlaceholders fills %...% tokens in text from the same kind of map plus an edition.
 * convertParams widens String maps into the Object maps that both accept.
 */
package com.sollario.thirdparty.omniture;

import android.content.Context;
import android.util.Log;

import com.adobe.mobile.Analytics;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends the app's Omniture events through the Adobe Mobile library (configured by the
 * ADBMobileConfig.json asset). Its own settings, custom page names/types and the date format, come
 * from the omnitureConfig.json asset.
 */
public class PS_Omniture {
	protected static final String TAG = "PS_Omniture";
	protected static final String CONFIG_ASSET = "omnitureConfig.json";

	public OmnitureConfig mOmnitureConfig = new OmnitureConfig();

	public static class OmnitureConfig {
		public HashMap<String, String> mCustomTypes = new HashMap<String, String>(); //e.g. "infinityPageName" -> "%pagename%"
		public String dateFormat = "yyyy-MM-dd";
	}

	/**
	 * Reads omnitureConfig.json: {"dateFormat": "...", "customTypes": {"name": "value", ...}}. Without
	 * it the defaults stay: no custom types and yyyy-MM-dd.
	 */
	public void loadOmnitureConfig(Context context) {
		// A missing asset or unparsable JSON ends in the warning below; the defaults stay and
		// nothing is rethrown.
		try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
			JSONObject json = new JSONObject(new String(StaticUtils.readBytes(in), "UTF-8"));
			// optString keeps the current value when the key is absent.
			mOmnitureConfig.dateFormat = json.optString("dateFormat", mOmnitureConfig.dateFormat);
			JSONObject customTypes = json.optJSONObject("customTypes");
			if (customTypes != null) {
				for (Iterator<String> names = customTypes.keys(); names.hasNext(); ) {
					String name = names.next();
					// Entries are added to the map, replacing any type with the same name; the map
					// is never cleared, so loading twice merges the two.
					mOmnitureConfig.mCustomTypes.put(name, customTypes.getString(name));
				}
			}
		} catch (Exception ex) {
			Log.w(TAG, "No Omniture configuration", ex);
		}
	}

	/**
	 * Sends the event as an Adobe action with its context data. Only text, number and true/false
	 * values are sent; objects such as the edition are for parsePlaceholders.
	 */
	public void triggerEvent(Context context, String eventName, HashMap<String, Object> contextData) {
		// Uses a fresh map, so the caller's map is left unchanged; null contextData sends the
		// action with an empty map.
		HashMap<String, Object> data = new HashMap<String, Object>();
		if (contextData != null) {
			for (Map.Entry<String, Object> entry : contextData.entrySet()) {
				if (isPlain(entry.getValue()))
					data.put(entry.getKey(), entry.getValue());
			}
		}
		Analytics.trackAction(eventName, data);
	}

	public HashMap<String, Object> convertParams(HashMap<String, String> params) {
		HashMap<String, Object> converted = new HashMap<String, Object>();
		if (params != null)
			converted.putAll(params);
		return converted;
	}

	/**
	 * Fills "%key%" from the plain values of params and "%edition.name%", "%edition.date%",
	 * "%edition.pubName%", "%edition.editionguid%" and "%edition.pubguid%" from the edition.
	 */
	public String parsePlaceholders(String text, HashMap<String, Object> params, PS_Edition edition) {
		if (text == null)
			return null;
		if (edition != null) {
			// Edition tokens are replaced first, so a param whose key is, for example,
			// "edition.name" finds nothing left to replace.
			text = text.replace("%edition.name%", String.valueOf(edition.name))
					.replace("%edition.date%", String.valueOf(edition.date))
					.replace("%edition.pubName%", String.valueOf(edition.pubName))
					.replace("%edition.editionguid%", String.valueOf(edition.editionguid))
					.replace("%edition.pubguid%", String.valueOf(edition.pubguid));
		}
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (isPlain(entry.getValue()))
					text = text.replace("%" + entry.getKey() + "%", String.valueOf(entry.getValue()));
			}
		}
		return text;
	}

	protected static boolean isPlain(Object value) {
		// Anything else, null included, is left out by both triggerEvent and parsePlaceholders.
		return value instanceof String || value instanceof Number || value instanceof Boolean;
	}
}

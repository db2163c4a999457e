/*
 * Turns a mixed list of requested templates into one URL each and fetches them in parallel through
 * PS_HttpRetrieverV25 into the "feeds" folder. Each JSON answer is parsed into a Template of
 * ViewConfigurations. The public fields must be set before downloadTemplates, because templateUrl
 * reads them while building the URLs. Results gather in templates and pending counts unanswered
 * downloads; the last answer, whether finished, failed or cancelled, decides which listener method
 * runs.
 */
package com.sollario.infinity.components;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.URLUtil;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.State;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.TemplatePacket;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Downloads templates and parses them. Each entry asked for is a view id, a full template url or a
 * TemplatePacket (a view id with its own size). A view id is fetched from dns_root + urls_templates
 * with the app, platform and sizes filled in; a url is fetched as it is. The listener hears once, on
 * the main thread: templatesLoaded with the templates keyed exactly as asked (those that loaded), or
 * errored() when none did.
 */
public class TemplateDownloader {
	protected static final String TAG = "TemplateDownloader";

	/**
	 * A null value among these fills its placeholder with an empty string, through encode.
	 */
	public Context context;
	public String appId;
	public String platformId;
	public String accountId;
	public String packageName;
	public String width;
	public String height;
	public String screenWidth;
	public String screenHeight;
	public String landscapeWidth;
	public String landscapeHeight;
	public String widthLandscape;
	public String heightLandscape;
	public Listeners.TemplatesListener templatesListener;

	/**
	 * The listener receives this same map object. It is not cleared between calls, so entries from
	 * an earlier call stay in it.
	 */
	protected HashMap<String, Template> templates = new HashMap<String, Template>();
	protected int pending;

	public void downloadTemplates(ArrayList<Object> viewIds) {
		// Insertion order keeps downloads in request order. A key asked for twice is fetched once,
		// with the first entry's sizes.
		LinkedHashMap<String, String> urls = new LinkedHashMap<String, String>(); //Key as asked -> url
		for (Object entry : viewIds) {
			if (entry instanceof TemplatePacket) {
				TemplatePacket packet = (TemplatePacket) entry;
				// A packet's null width or height falls back to the downloader's own: a packet
				// with height "900" and width null, with width set to "600", gives WIDTH 600 and
				// HEIGHT 900.
				if (packet.viewId != null && !urls.containsKey(packet.viewId))
					urls.put(packet.viewId, templateUrl(packet.viewId, packet.width != null ? packet.width : width, packet.height != null ? packet.height : height));
			} else if (entry instanceof String && !urls.containsKey(entry)) {
				// Nulls and entries that are neither packets nor strings are skipped.
				urls.put((String) entry, templateUrl((String) entry, width, height));
			}
		}
		// Set to the full count before any download starts, so the listener fires only after the
		// last one answers.
		pending = urls.size();
		// With nothing to fetch, the result is still templatesLoaded, posted so that the listener
		// runs on the main thread as it does on the normal path.
		if (pending == 0) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					templatesListener.templatesLoaded(templates);
				}
			});
		}
		for (String key : urls.keySet())
			download(key, urls.get(key));
	}

	protected String templateUrl(String viewId, String width, String height) {
		// An http or https address is used untouched, so the sizes play no part.
		if (URLUtil.isNetworkUrl(viewId))
			return viewId;
		return context.getString(R.string.dns_root) + context.getString(R.string.urls_templates)
				.replace("{VIEWID}", encode(viewId))
				.replace("{APPID}", encode(appId))
				.replace("{PLATFORMID}", encode(platformId))
				.replace("{WIDTH}", encode(width))
				.replace("{HEIGHT}", encode(height))
				.replace("{LANDSCAPEWIDTH}", encode(landscapeWidth))
				.replace("{LANDSCAPEHEIGHT}", encode(landscapeHeight));
	}

	protected static String encode(String value) {
		return value == null ? "" : Uri.encode(value);
	}

	protected void download(final String key, final String url) {
		// A one-element array lets the listener reach the retriever that is built in the same
		// statement.
		final PS_HttpRetrieverV25[] retriever = new PS_HttpRetrieverV25[1];
		retriever[0] = new PS_HttpRetrieverV25(context, url, "feeds", true, new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
			@Override
			public void finished(String result, boolean fromCache) {
				try {
					templates.put(key, parseTemplate(result));
					// Promotion runs only after the parse has succeeded, so a broken answer never
					// replaces a working cached copy.
					retriever[0].fileParsedCorrectly(context, url, "feeds", fromCache);
				} catch (JSONException ex) {
					Log.w(TAG, "Template did not parse: " + url, ex);
					// With both flags false, the broken download is dropped and any cached copy is
					// kept but not delivered again. This key is then missing from the result.
					retriever[0].fileDidNotParse(context, url, "feeds", fromCache, false, false);
				}
				done();
			}

			@Override
			public void failed(DownloaderException ex) {
				done();
			}

			@Override
			public void cancelled() {
				done();
			}
		});
		retriever[0].execute();
	}

	protected void done() {
		// Every retriever callback is posted to the main thread, so decrements never run
		// concurrently with each other.
		pending--;
		if (pending == 0) {
			if (templates.isEmpty())
				templatesListener.errored();
			else
				templatesListener.templatesLoaded(templates);
		}
	}

	/**
	 * A template is its root view; every view in it, at any depth, is also in viewConfigurations.
	 */
	protected static Template parseTemplate(String json) throws JSONException {
		Template template = new Template();
		template.viewConfigurations = new HashMap<String, ViewConfiguration>();
		// Example:
		// {"identifier":"root","type":"frame","childTemplates":[{"identifier":"a","type":"text"}]}
		// gives rootIdentifier "root" and viewConfigurations holding both "a" and "root".
		template.rootIdentifier = parseView(new JSONObject(json), template.viewConfigurations).identifier;
		return template;
	}

	protected static ViewConfiguration parseView(JSONObject json, HashMap<String, ViewConfiguration> allViews) throws JSONException {
		ViewConfiguration view = new ViewConfiguration();
		// identifier and type are required: a missing one throws and fails the whole template.
		view.identifier = json.getString("identifier");
		view.type = json.getString("type");
		view.feedUrl = json.optString("feedUrl", null);
		view.dataRootPath = json.optString("dataRootPath", null);
		view.portraitConfiguration = parseLayout(json.optJSONObject("portrait"));
		view.landscapeConfiguration = parseLayout(json.optJSONObject("landscape"));

		JSONObject events = json.optJSONObject("events");
		if (events != null) {
			for (Iterator<String> names = events.keys(); names.hasNext(); ) {
				String name = names.next();
				// Each event name maps to its array's actions in order, and params values are read
				// as strings.
				JSONArray list = events.getJSONArray(name);
				ArrayList<Event> parsed = new ArrayList<Event>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject item = list.getJSONObject(i);
					Event event = new Event();
					event.actionType = item.getString("actionType");
					event.params = strings(item.optJSONObject("params"));
					parsed.add(event);
				}
				view.events.put(name, parsed);
			}
		}

		JSONArray children = json.optJSONArray("childTemplates");
		if (children != null) {
			view.childTemplates = new LinkedHashMap<String, ViewConfiguration>();
			for (int i = 0; i < children.length(); i++) {
				// Children are parsed depth first and enter allViews before their parent. A
				// repeated identifier overwrites the earlier view in both maps.
				ViewConfiguration child = parseView(children.getJSONObject(i), allViews);
				view.childTemplates.put(child.identifier, child);
			}
		}
		allViews.put(view.identifier, view);
		return view;
	}

	protected static LayoutConfiguration parseLayout(JSONObject json) throws JSONException {
		if (json == null)
			return null;
		LayoutConfiguration layout = new LayoutConfiguration();
		layout.position = new LayoutConfiguration.Position();
		// Missing coordinates and sizes read as 0.
		layout.position.x = json.optInt("x");
		layout.position.y = json.optInt("y");
		layout.position.width = json.optInt("width");
		layout.position.height = json.optInt("height");
		JSONObject states = json.optJSONObject("states");
		if (states != null) {
			for (Iterator<String> names = states.keys(); names.hasNext(); ) {
				String name = names.next();
				State state = new State();
				// Every state must be a JSON object; anything else throws JSONException.
				state.bindings = strings(states.getJSONObject(name));
				layout.states.put(name, state);
			}
		}
		return layout;
	}

	protected static HashMap<String, String> strings(JSONObject json) throws JSONException {
		HashMap<String, String> values = new HashMap<String, String>();
		// A null object gives an empty map, so absent params yield no values instead of null.
		if (json != null) {
			for (Iterator<String> names = json.keys(); names.hasNext(); ) {
				String name = names.next();
				values.put(name, json.getString(name));
			}
		}
		return values;
	}
}

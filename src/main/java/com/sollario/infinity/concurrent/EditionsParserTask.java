/*
 * Turns the JSON text given as the first execute argument into PS_Edition objects on a background
 * thread, sorts them, and hands the list to editionsListener on the main thread. Any parse error,
 * including a missing required field in a single edition, makes the whole result null and reports
 * failed. The listener must be set before execute; if it is null, the result is dropped.
 */
package com.sollario.infinity.concurrent;

import android.os.AsyncTask;

import com.sollario.infinity.components.Listeners;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Parses the editions feed of a publication off the main thread into its editions, newest
 * (latest date) first; the listener hears complete or failed on the main thread.
 *
 * Feed: {"publication": {"guid", "name"}, "editions": [{"editionguid", "name", "date"
 * (yyyy-MM-dd), "pages" (page count), "url" (cover image, optional), "lastmodified"
 * (optional)}, ...]}. Each edition takes its pubguid and pubName from the publication.
 */
public class EditionsParserTask extends AsyncTask<String, Void, ArrayList<PS_Edition>> {
	public Listeners.EditionsListener editionsListener;

	@Override
	protected ArrayList<PS_Edition> doInBackground(String... params) {
		try {
			JSONObject root = new JSONObject(params[0]);
			JSONObject publication = root.getJSONObject("publication");
			JSONArray items = root.getJSONArray("editions");
			ArrayList<PS_Edition> editions = new ArrayList<PS_Edition>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				PS_Edition edition = new PS_Edition();
				edition.editionguid = item.getString("editionguid");
				// Each edition needs editionguid and date, and the publication needs guid. The
				// optString fields fall back to null rather than the empty string.
				edition.pubguid = publication.getString("guid");
				edition.pubName = publication.optString("name", null);
				edition.name = item.optString("name", null);
				edition.date = item.getString("date");
				edition.pages = item.optString("pages", null);
				edition.url = item.optString("url", null);
				edition.lastmodified = item.optString("lastmodified", null);
				editions.add(edition);
			}
			Collections.sort(editions, new Comparator<PS_Edition>() {
				@Override
				public int compare(PS_Edition a, PS_Edition b) {
					// Dates are compared as strings, which works because yyyy-MM-dd text sorts in
					// the same order as the dates. Comparing b to a gives the descending order.
					// Equal dates keep their feed order, since Collections.sort is stable.
					return b.date.compareTo(a.date);
				}
			});
			return editions;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(ArrayList<PS_Edition> editions) {
		if (editionsListener == null)
			return;
		if (editions == null)
			editionsListener.failed();
		else
			editionsListener.complete(editions);
	}
}

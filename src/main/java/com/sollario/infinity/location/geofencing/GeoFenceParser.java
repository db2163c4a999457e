/*
 * parse turns the configuration JSON into InfinityGeoPush objects and keeps the result for
 * sendUnfenced, so parse must run first. Each fence becomes a SimpleGeofence in its push's map.
 * sendUnfenced records every push id it raises in a private SharedPreferences file, so each id is
 * raised at most once across app runs. The constructor ignores its requester.
 */
package com.sollario.infinity.location.geofencing;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.location.models.SimpleGeofence;
import com.sollario.infinity.push.InfinityPushReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the push suite's geofence configuration:
 * {"pushes":[{"id":"..","message":"..","richPush":7,"fences":[{"id":"..","latitude":..,
 * "longitude":..,"radius":..,"transitionType":1,"expirationDuration":..,"loiteringDelay":..}]}]}
 * (richPush, fences, expirationDuration (ms, default never) and loiteringDelay (ms) optional;
 * transitionType a bitmask: 1 enter, 2 exit, 4 dwell). A push without fences is raised at once
 * by sendUnfenced, once per push id.
 */
public class GeoFenceParser {
	/**
	 * This preferences file only records presence: a key is the id of a push already raised, and
	 * its value is never read.
	 */
	static final String SENT_PREFS = "sentUnfencedPushes";

	protected ArrayList<InfinityGeoPush> mPushes;

	public GeoFenceParser(GeofenceRequester requester) {
	}

	/** The pushes of the configuration, or null if it is not one. */
	public ArrayList<InfinityGeoPush> parse(String json) {
		try {
			JSONArray pushes = new JSONObject(json).getJSONArray("pushes");
			ArrayList<InfinityGeoPush> result = new ArrayList<InfinityGeoPush>();
			for (int i = 0; i < pushes.length(); i++) {
				JSONObject pushJson = pushes.getJSONObject(i);
				InfinityGeoPush push = new InfinityGeoPush();
				// id is the only required push field. message falls back to the empty string and
				// richPush to 0.
				push.mId = pushJson.getString("id");
				push.mMessage = pushJson.optString("message");
				push.mRichPushId = pushJson.optInt("richPush");
				JSONArray fences = pushJson.optJSONArray("fences");
				// An empty fences array counts like a missing one: mFences stays null and the push
				// is treated as unfenced.
				if (fences != null && fences.length() > 0) {
					push.mFences = new HashMap<String, SimpleGeofence>();
					for (int j = 0; j < fences.length(); j++) {
						SimpleGeofence fence = parseFence(fences.getJSONObject(j));
						// The key joins fence id and transition type, so id "a" with type 1 is
						// "a_1". The same id with two types keeps both entries; a repeated id and
						// type keeps the later one.
						push.mFences.put(fence.mId + "_" + fence.mTransitionType, fence);
					}
				}
				result.add(push);
			}
			// mPushes is replaced only after a whole successful parse; a failed parse keeps the
			// earlier pushes for sendUnfenced.
			mPushes = result;
			return result;
		} catch (JSONException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	protected SimpleGeofence parseFence(JSONObject json) throws JSONException {
		SimpleGeofence fence = new SimpleGeofence();
		fence.mId = json.getString("id");
		fence.mLatitude = json.getDouble("latitude");
		fence.mLongitude = json.getDouble("longitude");
		// The radius is read as a double and narrowed to float, which is the type the Geofence
		// builder takes.
		fence.mRadius = (float) json.getDouble("radius");
		fence.mTransitionType = json.getInt("transitionType");
		// A missing expirationDuration keeps the field's default, Geofence.NEVER_EXPIRE; a missing
		// loiteringDelay becomes 0.
		fence.mExpirationDuration = json.optLong("expirationDuration", fence.mExpirationDuration);
		fence.mLoiteringDelay = json.optInt("loiteringDelay");
		return fence;
	}

	/** Raises each push of the last parse that has no fence and was not raised before. */
	public void sendUnfenced(Context context) {
		if (mPushes == null) {
			return;
		}
		SharedPreferences sent = context.getSharedPreferences(SENT_PREFS, Context.MODE_PRIVATE);
		for (InfinityGeoPush push : mPushes) {
			if (push.mFences == null && !sent.contains(push.mId)) {
				// The id is marked before the push is raised, so a failure while raising it still
				// counts it as sent.
				sent.edit().putBoolean(push.mId, true).apply();
				InfinityPushReceiver.receivePush(context, push, null);
			}
		}
	}
}

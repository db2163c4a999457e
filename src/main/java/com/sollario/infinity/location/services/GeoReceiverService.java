/*
 * Registers one runtime receiver for the geofence action when started. For each transition
 * broadcast, it matches the triggering fence ids against the saved pushes and raises the matching
 * pushes through InfinityPushReceiver. The receiver lives until onDestroy unregisters it. Because
 * the service is sticky, the system may restart it with a null intent, and the stored action is
 * then used.
 */
package com.sollario.infinity.location.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.location.models.SimpleGeofence;
import com.sollario.infinity.push.InfinityPushReceiver;
import com.sollario.infinity.utils.PushSaveLoad;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Listens for the geofence transitions broadcast with the action given in the extra "filter" (or,
 * when restarted, stored in prefs "geoFencePreferences" under "receiverKey"). A transition raises
 * each push of the saved configuration (file "fences.bodge") that has a fence with the triggering
 * id and that transition.
 */
public class GeoReceiverService extends Service {
	private BroadcastReceiver mReceiver;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String filter = intent != null ? intent.getStringExtra("filter") : null;
		if (filter == null) {
			filter = getSharedPreferences("geoFencePreferences", MODE_PRIVATE).getString("receiverKey", null);
		}
		// Only the first start with a known action registers a receiver; later starts keep that
		// receiver even if they bring another action.
		if (filter != null && mReceiver == null) {
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent transition) {
					handleTransition(transition);
				}
			};
			// From API 33 a runtime receiver must declare whether other apps may send to it.
			// RECEIVER_NOT_EXPORTED still gets these broadcasts because GeofenceRequester
			// addresses them to this package.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mReceiver, new IntentFilter(filter), Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mReceiver, new IntentFilter(filter));
			}
		}
		// START_STICKY has the system restart the service after it is killed, passing a null
		// intent, which is why the action is also read from preferences.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected void handleTransition(Intent intent) {
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		// fromIntent returns null for an intent that carries no geofencing data, and such a
		// broadcast is ignored.
		if (event == null || event.hasError()) {
			return;
		}
		int transition = event.getGeofenceTransition();
		// Collecting the ids into a set lets each fence be checked with a single lookup, however
		// many geofences triggered.
		HashSet<String> ids = new HashSet<String>();
		for (Geofence geofence : event.getTriggeringGeofences()) {
			ids.add(geofence.getRequestId());
		}
		for (InfinityGeoPush push : readFences()) {
			if (push.mFences == null) {
				continue;
			}
			for (SimpleGeofence fence : push.mFences.values()) {
				// The transition is tested as a bit of the fence's mask: a fence of type 3 (enter
				// and exit) matches transition 1 or 2. The break raises a push at most once per
				// broadcast even when several of its fences match.
				if (ids.contains(fence.mId) && (fence.mTransitionType & transition) != 0) {
					// A fresh push with only id, message and rich id is raised, so the saved fence
					// configuration is neither passed on nor changed.
					InfinityGeoPush raised = new InfinityGeoPush();
					raised.mId = push.mId;
					raised.mMessage = push.mMessage;
					raised.mRichPushId = push.mRichPushId;
					InfinityPushReceiver.receivePush(this, raised, null);
					break;
				}
			}
		}
	}

	protected ArrayList<InfinityGeoPush> readFences() {
		return PushSaveLoad.readList(getFileStreamPath("fences.bodge"));
	}
}

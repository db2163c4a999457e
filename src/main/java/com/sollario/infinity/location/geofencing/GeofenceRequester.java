/*
 * addGeofences sends a single GeofencingRequest with the shared broadcast PendingIntent. Its
 * initial trigger is enter, so a device already inside a fence gets an enter transition at once.
 * mInProgress blocks a second add until onComplete runs. A missing location permission throws
 * SecurityException at the call itself, which clears the flag and logs. onFailure is static and
 * package-visible, so GeofenceRemover uses the same failure handling.
 */
package com.sollario.infinity.location.geofencing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.sollario.infinity.location.helpers.GeofenceUtils;

import java.util.List;

/**
 * Registers geofences with the location service. Their transitions are broadcast with the action
 * GeofenceUtils.ACTION_RECEIVE_GEOFENCE, which GeoReceiverService listens for. One request runs
 * at a time; a failure that Google Play services can resolve starts its resolution with request
 * code 9000 when the context is an activity.
 */
public class GeofenceRequester implements OnCompleteListener<Void> {
	static final String TAG = "GeofenceRequester";
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	private final Context mContext;
	/**
	 * The PendingIntent is created once and reused, so repeated calls give the location service
	 * the same one.
	 */
	private PendingIntent mGeofencePendingIntent;
	private boolean mInProgress;

	public GeofenceRequester(Context context) {
		mContext = context;
	}

	public void setInProgressFlag(boolean flag) {
		mInProgress = flag;
	}

	/** The broadcast that the location service sends for each transition. */
	public PendingIntent getRequestPendingIntent() {
		if (mGeofencePendingIntent == null) {
			// setPackage makes the broadcast explicit to this app, so only receivers in this
			// package get it. ACTION_RECEIVE_GEOFENCE must already be set when this runs.
			Intent intent = new Intent(GeofenceUtils.ACTION_RECEIVE_GEOFENCE).setPackage(mContext.getPackageName());
			// FLAG_UPDATE_CURRENT reuses any matching PendingIntent for request code 0 and this
			// action, and replaces its extras.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				// The location service fills in the transition extras.
				flags |= PendingIntent.FLAG_MUTABLE;
			}
			mGeofencePendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, flags);
		}
		return mGeofencePendingIntent;
	}

	/**
	 * Starts adding the geofences; throws UnsupportedOperationException while a request is in
	 * progress.
	 */
	public void addGeofences(List<Geofence> geofences) throws UnsupportedOperationException {
		if (mInProgress) {
			throw new UnsupportedOperationException();
		}
		// The request is built before the flag is set, so an exception while building leaves no
		// request marked as running.
		GeofencingRequest request = new GeofencingRequest.Builder()
				.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
				.addGeofences(geofences)
				.build();
		mInProgress = true;
		try {
			LocationServices.getGeofencingClient(mContext).addGeofences(request, getRequestPendingIntent())
					.addOnCompleteListener(this);
		} catch (SecurityException ex) {
			// onComplete never runs for a call that threw, so the flag is reset here.
			mInProgress = false;
			Log.w(TAG, "No location permission", ex);
		}
	}

	@Override
	public void onComplete(@NonNull Task<Void> task) {
		mInProgress = false;
		if (!task.isSuccessful()) {
			onFailure(mContext, task.getException());
		}
	}

	/**
	 * A resolvable failure can show its resolution only from an activity; from any other context
	 * it is just logged. The activity gets the outcome with request code 9000. A resolution that
	 * starts returns early, so only unresolved failures reach the final log.
	 */
	static void onFailure(Context context, Exception ex) {
		if (ex instanceof ResolvableApiException && context instanceof Activity) {
			try {
				((ResolvableApiException) ex).startResolutionForResult((Activity) context, CONNECTION_FAILURE_RESOLUTION_REQUEST);
				return;
			} catch (IntentSender.SendIntentException sendEx) {
				Log.w(TAG, "Resolution failed", sendEx);
			}
		}
		Log.w(TAG, "Geofence request failed", ex);
	}
}

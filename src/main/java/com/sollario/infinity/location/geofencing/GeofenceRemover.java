/*
 * Wraps the two removal calls of the Geofencing client behind one in-progress flag. A remove call
 * sets the flag, and onComplete clears it when the client's task ends. A second call before that
 * throws instead of queueing. Failures go to GeofenceRequester.onFailure, so removal and adding
 * share one failure path.
 */
package com.sollario.infinity.location.geofencing;

import android.app.PendingIntent;
import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * Removes geofences from the location service, by their ids or by the PendingIntent they were
 * added with. One request runs at a time.
 */
public class GeofenceRemover implements OnCompleteListener<Void> {
	private final Context mContext;
	private boolean mInProgress;

	public GeofenceRemover(Context context) {
		mContext = context;
	}

	/**
	 * Lets a caller set the flag directly; otherwise only the remove methods set it and onComplete
	 * clears it.
	 */
	public void setInProgressFlag(boolean flag) {
		mInProgress = flag;
	}

	/** Throws IllegalArgumentException without ids, UnsupportedOperationException while a request is in progress. */
	public void removeGeofencesById(List<String> geofenceIds) throws IllegalArgumentException, UnsupportedOperationException {
		// The list is checked before the flag, so a bad argument never marks a request as running.
		if (geofenceIds == null || geofenceIds.isEmpty()) {
			throw new IllegalArgumentException();
		}
		if (mInProgress) {
			throw new UnsupportedOperationException();
		}
		mInProgress = true;
		LocationServices.getGeofencingClient(mContext).removeGeofences(geofenceIds).addOnCompleteListener(this);
	}

	/** Throws UnsupportedOperationException while a request is in progress. */
	public void removeGeofencesByIntent(PendingIntent requestIntent) throws UnsupportedOperationException {
		if (mInProgress) {
			throw new UnsupportedOperationException();
		}
		mInProgress = true;
		LocationServices.getGeofencingClient(mContext).removeGeofences(requestIntent).addOnCompleteListener(this);
	}

	@Override
	public void onComplete(@NonNull Task<Void> task) {
		// The flag is cleared on success and failure alike, before any failure is handled.
		mInProgress = false;
		if (!task.isSuccessful()) {
			GeofenceRequester.onFailure(mContext, task.getException());
		}
	}
}

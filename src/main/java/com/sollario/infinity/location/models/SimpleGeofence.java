/*
 * Holds one fence in plain serializable fields, as GeoFenceParser reads it and the saved push list
 * keeps it. toGeofence converts it to the location service's Geofence.
 */
package com.sollario.infinity.location.models;

import com.google.android.gms.location.Geofence;

import java.io.Serializable;

/**
 * One fence of a push: a circle around a point, with the transitions (a bitmask of
 * Geofence.GEOFENCE_TRANSITION_ENTER 1, EXIT 2, DWELL 4) that raise the push.
 */
public class SimpleGeofence implements Serializable {
	private static final long serialVersionUID = 1L;

	public String mId;
	public double mLatitude;
	public double mLongitude;
	public float mRadius;
	public long mExpirationDuration = Geofence.NEVER_EXPIRE;
	public int mLoiteringDelay;
	public int mTransitionType;

	/**
	 * The fence id is used as the request id, so a transition reports this id, which
	 * GeoReceiverService matches against mId. build throws when mId is null or mTransitionType is
	 * 0.
	 */
	public Geofence toGeofence() {
		return new Geofence.Builder()
				.setRequestId(mId)
				.setTransitionTypes(mTransitionType)
				.setCircularRegion(mLatitude, mLongitude, mRadius)
				.setExpirationDuration(mExpirationDuration)
				.setLoiteringDelay(mLoiteringDelay)
				.build();
	}
}

/*
 * A Robolectric shadow, active only in tests that list it in @Config, that replaces
 * GoogleApiAvailability's check so code that depends on Play services takes its available branch.
 */
package com.sollario.infinity;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the device's Google Play services, which this machine lacks: it answers that they are
 * available. Geofencing then runs up to play-services-location's own addGeofences.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
	@Implementation
	protected int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}

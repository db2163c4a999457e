/*
 * Holds shared constants only: the two enums name what a geofencing request does and how a removal
 * picks its geofences.
 */
package com.sollario.infinity.location.helpers;

/**
 * Geofencing request kinds and the broadcast action that carries geofence transitions.
 */
public class GeofenceUtils {

	/** Set by GeofenceHelper before it starts GeoReceiverService. */
	public static String ACTION_RECEIVE_GEOFENCE;

	public enum REQUEST_TYPE { ADD, REMOVE }

	public enum REMOVE_TYPE { INTENT, LIST }
}

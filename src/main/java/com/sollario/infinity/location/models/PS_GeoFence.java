/*
 * Holds a location id and a title as two public fields, with no behavior.
 */
package com.sollario.infinity.location.models;

/**
 * A fence location as the push suite names it.
 */
public class PS_GeoFence {
	public String locationID;
	public String title;
}

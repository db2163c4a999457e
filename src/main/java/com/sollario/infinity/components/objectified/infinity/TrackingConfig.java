/*
 * One provider's tracking settings, filled by TrackingConfigurationDownloader.read: the provider
 * name, an optional id and the events by name.
 */
package com.sollario.infinity.components.objectified.infinity;

import java.util.HashMap;

/**
 * Tracking set-up of one provider, e.g. "Google Analytics".
 */
public class TrackingConfig {
	public String provider;
	public String id; //The provider's id for the app, e.g. a Google Analytics property id

	public HashMap<String, TrackingEvent> events = new HashMap<String, TrackingEvent>(); //Event name -> event

}

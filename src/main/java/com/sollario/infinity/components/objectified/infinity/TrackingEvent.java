/*
 * Category, action and label of one tracked event; each is null when absent from the
 * configuration.
 */
package com.sollario.infinity.components.objectified.infinity;

/**
 * A tracked event of a TrackingConfig.
 */
public class TrackingEvent {
	public String category;
	public String action;
	public String label;

}

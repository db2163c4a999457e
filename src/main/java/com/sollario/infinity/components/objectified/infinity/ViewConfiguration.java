/*
 * Describes one view in a template: its tag, type, feed and data path, its events, its child views
 * and a layout per orientation.
 */
package com.sollario.infinity.components.objectified.infinity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Configuration of one view in a template.
 */
public class ViewConfiguration {
	public String identifier; //Tag of the generated view
	public String type; //View type, e.g. "PSLCollectionView"
	public String dataRootPath; //Path to the items inside the view's feed
	public String feedUrl; //Feed shown by the view; %key% placeholders take the view's item data

	/**
	 * One name can hold several events, kept in list order.
	 */
	public HashMap<String, ArrayList<Event>> events = new HashMap<String, ArrayList<Event>>(); //Event name -> events to run
	public HashMap<String, ViewConfiguration> childTemplates = new HashMap<String, ViewConfiguration>(); //Views inside this one (a feed view's item template), in template order

	//Either may be null; callers fall back to the other
	public LayoutConfiguration portraitConfiguration;
	public LayoutConfiguration landscapeConfiguration;

}

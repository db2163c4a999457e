/*
 * A single action: its type and the string parameters that go with it, keyed by parameter name.
 */
package com.sollario.infinity.components.objectified.infinity;

import java.util.HashMap;

/**
 * One action a view runs when an event fires, e.g. actionType "loadView".
 */
public class Event {
	public String actionType;

	public HashMap<String, String> params = new HashMap<String, String>();

}

package com.sollario.infinity.components.objectified.infinity;

import java.util.HashMap;

/**
 * A named state of a view, chosen through StateMinion.
 */
public class State {
	public HashMap<String, String> bindings = new HashMap<String, String>(); //Binding name, e.g. "text", "imageUrl", "opacity" -> value

}

/*
 * Holds a template's root identifier and its view configurations, keyed by string.
 */
package com.sollario.infinity.components.objectified.infinity;

import java.util.HashMap;

public class Template {
	public String rootIdentifier;

	public HashMap<String, ViewConfiguration> viewConfigurations;

}

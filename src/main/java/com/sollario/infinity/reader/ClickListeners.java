/*
 * Holds, in static maps that last as long as the process, the click listeners a page fragment
 * needs back after it is re-created. There is one map for each kind of click, and all of them are
 * looked up with the same concatenated key.
 */
package com.sollario.infinity.reader;

import android.view.View;

import java.util.HashMap;

/**
 * Page click listeners kept across a page fragment's re-creation, since they cannot go into a
 * Bundle. Keyed by publicationGuid + editionGuid + pid.
 */
public class ClickListeners
{
    public static HashMap<String, View.OnClickListener> clickListeners = new HashMap<String, View.OnClickListener>();
    public static HashMap<String, View.OnClickListener> upClickListeners = new HashMap<String, View.OnClickListener>();
    public static HashMap<String, View.OnClickListener> downClickListeners = new HashMap<String, View.OnClickListener>();
    public static HashMap<String, View.OnClickListener> leftClickListeners = new HashMap<String, View.OnClickListener>();
    public static HashMap<String, View.OnClickListener> rightClickListeners = new HashMap<String, View.OnClickListener>();
}

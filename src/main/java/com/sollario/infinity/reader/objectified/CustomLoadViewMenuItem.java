/*
 * MenuParser fills both fields from the item's keys; a missing key gives an empty string.
 */
package com.sollario.infinity.reader.objectified;

/**
 * Menu entry with action "loadView": opens the template viewId.
 */
public class CustomLoadViewMenuItem extends CustomMenuItem
{
    public String viewId;
    public String presentationStyle; //"lightBox" or ""
}

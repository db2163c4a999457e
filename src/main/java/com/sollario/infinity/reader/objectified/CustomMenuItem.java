/*
 * MenuParser sets title and action on every item; an unrecognised action gives this plain class.
 */
package com.sollario.infinity.reader.objectified;

/**
 * One entry of the reader's custom menu. action names what a tap does, e.g. "share" or
 * "jumpToSection".
 */
public class CustomMenuItem
{
    public String title;
    public String action;
}

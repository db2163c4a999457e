/*
 * MenuParser copies pageNumber as text, an empty string when the key is missing.
 */
package com.sollario.infinity.reader.objectified;

/**
 * Menu entry with action "jumpToSection": jumps to the page whose label is pageNumber.
 */
public class CustomSectionJumpMenuItem extends CustomMenuItem
{
    public String pageNumber;
}

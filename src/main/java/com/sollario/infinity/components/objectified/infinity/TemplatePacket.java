/*
 * Names a template view and the width and height, as strings, to fetch it at.
 */
package com.sollario.infinity.components.objectified.infinity;

/**
 * A template to fetch ahead, with the size it is shown at.
 */
public class TemplatePacket {
	public String viewId;
	public String width;
	public String height;

}

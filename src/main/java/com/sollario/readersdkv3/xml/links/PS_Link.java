/*
 * Plain description of a tappable area on one page; url may hold an AtexObject's JSON form.
 */
package com.sollario.readersdkv3.xml.links;

/**
 * A link to place on a reader page.
 */
public class PS_Link {
	public int page;
	public boolean isRect;
	/** Top-left corner and size: page units when isRect, else percent of the page. */
	public double x, y, width, height;
	/** What the link opens: a web address, a page number, or an Atex object string. */
	public String url;

}

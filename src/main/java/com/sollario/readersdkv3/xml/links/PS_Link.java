package com.sollario.readersdkv3.xml.links;

/**
 * A link to place on a reader page.
 */
public class PS_Link {
	public int page;
	public boolean isRect;

}

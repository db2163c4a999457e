/*
 * Plain holder pairing a publication guid with its list of editions.
 */
package com.sollario.readersdkv3.xml.editions;

import java.util.ArrayList;

/**
 * A publication and its editions, newest first.
 */
public class PS_Publication {
	public String guid;
	public ArrayList<PS_Edition> editions;

}

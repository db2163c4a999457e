/*
 * Plain holder of one edition's feed fields, all kept as text; pages must be parsed before use as
 * a number.
 */
package com.sollario.readersdkv3.xml.editions;

/**
 * One edition of a publication, as listed by the editions feed.
 */
public class PS_Edition {
	public String editionguid;
	public String pubguid;
	public String name;
	public String date;
	public String pages; //Page count as a numeric string
	public String pubName;
	public String url;
	public String lastmodified;

}

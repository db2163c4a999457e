/*
 * PopoverParser fills it from meta tags; parentPage stays 0 when the tag is missing or not a
 * number.
 */
package com.sollario.infinity.reader.objectified;

/**
 * One popover article of an edition.
 */
public class Popover
{
    public String headline;
    public String author;
    public String body; //HTML
    public String shareLink;
    public int parentPage;
}

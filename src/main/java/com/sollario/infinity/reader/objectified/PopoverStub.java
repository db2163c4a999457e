/*
 * Filled by PopoverListParser; parentPageNumber is 0 when absent.
 */
package com.sollario.infinity.reader.objectified;

/**
 * One entry of an edition's popover list.
 */
public class PopoverStub
{
    public String url;
    public int parentPageNumber;
}

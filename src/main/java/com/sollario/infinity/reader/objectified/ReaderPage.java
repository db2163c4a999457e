/*
 * The fragments read these fields, and the progressive downloader names each cached file by the
 * MD5 of pdfUrl.
 */
package com.sollario.infinity.reader.objectified;

/**
 * One page of an edition's page list.
 */
public class ReaderPage
{
    public String pageNum; //Display label, e.g. "3"
    public String pid;
    public String pdfUrl;
    public String thumbnailUrl; //May be empty
    public String viewId; //Template shown over the page, or null
}

/*
 * Plain record of one stored edition; download_state holds one of the STATE_ values, and
 * PS_EditionDataSource fills every field from a row.
 */
package com.sollario.readersdkv3.sql.models;

/**
 * An edition kept on the device, as stored by PS_EditionDataSource.
 */
public class PS_EditionModel {
	/**
	 * Stored in the download_state column; createEdition always starts an edition at STATE_QUEUED.
	 */
	public static final int STATE_QUEUED = 0;
	public static final int STATE_PAUSED = 1;
	public static final int STATE_DOWNLOADING = 2;
	public static final int STATE_INTERRUPTED = 3;
	public static final int STATE_DOWNLOADED = 4;

	public String guid;
	public String pubGuid;
	public String pubName;
	public String name;
	public String date;
	public String lastModified;
	public int pageCount;
	public int download_state;

}

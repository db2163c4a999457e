/*
 * Carries which of two failure kinds ended a download. The kind is readable through error() and is
 * also the exception message, and the underlying IOException is kept as the cause.
 */
package com.sollario.httputils;

/**
 * Why a download reached its listener through failed(): BADDOWNLOAD_NOCACHE, the download failed
 * and no cached copy exists; BADCACHE, a cached copy exists but could not be read.
 */
public class DownloaderException extends Exception {
	public enum ERROR { BADDOWNLOAD_NOCACHE, BADCACHE }

	private final ERROR mError;

	public DownloaderException(ERROR error, Throwable cause) {
		super(error.name(), cause);
		mError = error;
	}

	public ERROR error() {
		return mError;
	}
}

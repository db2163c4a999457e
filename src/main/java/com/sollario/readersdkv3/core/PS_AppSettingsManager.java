/*
 * Keeps one AppSettings instance made at construction, so every caller of getAppSettings shares
 * and changes the same object.
 */
package com.sollario.readersdkv3.core;

/**
 * The reader's settings.
 */
public class PS_AppSettingsManager {
	protected AppSettings appSettings = new AppSettings();

	public AppSettings getAppSettings() {
		return appSettings;
	}

	public static class AppSettings {
		/** Set (to any value) to draw Atex links in red. */
		public Boolean useRedLinks;
	}
}

/*
 * A plain holder of three strings, set from the pushSuite object by
 * ProjectConfigurationDownloader.
 */
package com.sollario.infinity.components.objectified.infinity;

/**
 * Push-suite credentials.
 */
public class PushSuiteConfig {
	public String mAppId;
	public String mKey;
	public String mSecret;

}

/*
 * Declares only ProgressListener, whose three methods split one download into progress steps,
 * success and interruption.
 */
package com.sollario.readersdkv3.components;

/**
 * Callback interfaces of the reader SDK.
 */
public class V3_Listeners {

	/**
	 * Hears one file download: its progress, its end, or its failure or cancellation.
	 */
	public interface ProgressListener {
		void updateProgress(Integer progress);

		void finished();

		void interupted();
	}
}

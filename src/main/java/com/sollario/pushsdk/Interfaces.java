/*
 * Holds only the SuccessListener callback, which has one method for each outcome.
 */
package com.sollario.pushsdk;

/**
 * Callbacks of the push SDK.
 */
public class Interfaces {

	/** Told on the main thread how a device registration or unregistration ended. */
	public interface SuccessListener {
		void onSuccess();
		void onFailure();
	}
}

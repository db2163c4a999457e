/*
 * Keeps the app's licence public key as one constant string for the purchase checks to read.
 */
package com.sollario.infinity.misc;

/**
 * The app's Google Play licence key (base64 X.509 RSA public key). A placeholder: no purchase
 * signature verifies against it until the publisher's own key is put here.
 */
public class PublicKey {
	public static final String GOOGLE_PUBLIC_KEY = "PUT_THE_GOOGLE_PLAY_PUBLIC_KEY_HERE";
}

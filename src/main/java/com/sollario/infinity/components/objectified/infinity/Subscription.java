/*
 * Holds only whether a subscription grants access, read from its access flag.
 */
package com.sollario.infinity.components.objectified.infinity;

public class Subscription {
	public boolean access;

}

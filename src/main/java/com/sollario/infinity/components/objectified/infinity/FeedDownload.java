/*
 * Groups what a queued feed fetch carries: the URL, the asking view's tag, its configuration and a
 * State.
 */
package com.sollario.infinity.components.objectified.infinity;

/**
 * A feed request waiting for its turn.
 */
public class FeedDownload {
	public String target; //Full feed URL
	public String identifier; //Tag of the view asking for it
	public ViewConfiguration viewConfiguration;
	public State state;

}

/*
 * Keeps a stack with one entry per doEvents call and hands the events of the topmost entry to an
 * EventDispatcher one at a time; doRotation and destroy empty the stack and pass the same order on
 * to the dispatcher.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.view.View;

import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.components.viewmaker.minions.eventminion.EventDispatcher;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Runs a view's events. doEvents takes the events the view's configuration lists under the event
 * name ("tap" for a tap) and runs them one after another: each event is handed to a handler,
 * which calls popEventBubble when its action is done, and only then the next event runs. An
 * action that fails or waits (for instance on another screen) leaves its bubble pushed, so the
 * rest of its list does not run; bubbles started later run on top of it.
 */
public class EventMinion {

	public ViewMaker viewMaker;
	public EventDispatcher mDispatcher;

	/**
	 * The last doEvents call is on top; popEventBubble only ever moves the top one on.
	 */
	protected Stack<EventBubble> bubbles = new Stack<EventBubble>();

	/**
	 * The events of one doEvents call and the next one to run.
	 */
	protected static class EventBubble {
		ArrayList<Event> events;
		int next;
		View view;
		/**
		 * Taken when the list starts, so every event of the list binds against the same item data.
		 */
		FeedContent itemData;
	}

	public EventMinion(ViewMaker viewMaker) {
		this.viewMaker = viewMaker;
		mDispatcher = new EventDispatcher(this);
	}

	public void doEvents(View view, String eventName) {
		try {
			// Only views with a String tag, as ViewMaker sets, can run events.
			if (view == null || !(view.getTag() instanceof String))
				return;
			String viewTag = (String) view.getTag();
			ViewConfiguration viewConfiguration = viewMaker.getConfiguration(viewTag);
			if (viewConfiguration == null || viewConfiguration.events == null)
				return;
			ArrayList<Event> events = viewConfiguration.events.get(eventName);
			if (events == null || events.isEmpty())
				return;

			EventBubble bubble = new EventBubble();
			bubble.events = events;
			bubble.view = view;
			bubble.itemData = viewMaker.getContent(viewTag);
			// Pushed before the first event runs, so a handler that finishes at once and calls
			// popEventBubble finds it on top.
			bubbles.push(bubble);
			runNextEvent(bubble);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The current action is done: runs the next event of the topmost bubble.
	 */
	public void popEventBubble() {
		if (!bubbles.isEmpty())
			runNextEvent(bubbles.peek());
	}

	protected void runNextEvent(EventBubble bubble) {
		if (bubble.next >= bubble.events.size()) {
			// Removed once its list is done; the bubble below does not go on until another
			// popEventBubble.
			bubbles.remove(bubble);
			return;
		}
		// The index moves on before dispatching, so a popEventBubble from inside dispatch runs the
		// following event.
		Event event = bubble.events.get(bubble.next++);
		mDispatcher.dispatch(event, bubble.view, bubble.itemData);
	}

	/**
	 * The views are about to be made again: waiting bubbles and the handlers' pending callbacks
	 * belong to the old views and are dropped.
	 */
	public void doRotation() {
		bubbles.clear();
		mDispatcher.clear();
	}

	public void destroy() {
		bubbles.clear();
		mDispatcher.destroy();
	}
}

/*
 * Registers a single lifecycle tracker with the Application and answers isForeground() from a
 * counter. onActivityStarted raises the counter and onActivityStopped lowers it, while the other
 * callbacks do nothing. Every access to the counter is synchronized on the instance.
 */
package com.sollario.infinity.components;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether an activity of the app is in the foreground. A count of started activities is
 * kept, so moving from one activity to the next never reads as background.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

	/**
	 * Set by the first init call; later calls return it without registering again.
	 */
	protected static Foreground instance;

	protected int startedActivities = 0;

	/**
	 * Registers the tracker once. Safe to call from the Application's constructor: it only
	 * registers the callbacks and makes no Context calls.
	 */
	public static synchronized Foreground init(Application application) {
		if (instance == null) {
			instance = new Foreground();
			application.registerActivityLifecycleCallbacks(instance);
		}
		return instance;
	}

	public synchronized boolean isForeground() {
		return startedActivities > 0;
	}

	@Override
	public synchronized void onActivityStarted(Activity activity) {
		// Example: opening B from A raises the count to 2 before A's stop lowers it to 1.
		startedActivities++;
	}

	@Override
	public synchronized void onActivityStopped(Activity activity) {
		// Held at zero, so an unmatched stop cannot drive the count negative.
		if (startedActivities > 0)
			startedActivities--;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}
}

package com.sollario.infinity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper that plays the system's part for a screen stack under Robolectric: it runs the main
 * looper, starts the activities that the top screen starts, and hands a finished screen's result
 * back to the one below it.
 */
public class AppDriver {
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Intent> intents = new ArrayList<>();

	public <T extends Activity> AppDriver(Class<T> launcher) {
		// The user allows what the app asks for.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
		stack.add(Robolectric.buildActivity(launcher).setup());
		intents.add(null);
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** Runs the app for the given time, or until the condition holds. */
	public void run(long millis, java.util.function.BooleanSupplier until) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end && (until == null || !until.getAsBoolean())) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			step();
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	private void step() throws Exception {
		Activity top = top();
		ShadowActivity shadow = shadowOf(top);
		Intent next = shadow.getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			stack.add(Robolectric.buildActivity(type, next).setup());
			intents.add(next);
			return;
		}
		if (top.isFinishing() && stack.size() > 1) {
			ShadowActivity finished = shadowOf(top);
			ActivityController<? extends Activity> below = stack.get(stack.size() - 2);
			stack.remove(stack.size() - 1).pause().stop().destroy();
			Intent started = intents.remove(intents.size() - 1);
			shadowOf(below.get()).receiveResult(started, finished.getResultCode(), finished.getResultIntent());
			below.resume();
		}
	}

	/** The texts that the top screen shows, in view order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE)
			return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}
}

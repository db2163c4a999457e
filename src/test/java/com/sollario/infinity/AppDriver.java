/*
 * Keeps two parallel lists, the controllers and the start records that created them, with a null
 * record for the launcher, so each screen's index matches its record. run keeps advancing the main
 * looper and calls step. step first completes pending downloads, then makes at most one stack
 * change: it pushes the next activity the top started, or pops a finishing top and delivers its
 * result. Only the top screen is ever examined.
 */
package com.sollario.infinity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper that plays the system's part for a screen stack under Robolectric: it runs the main
 * looper, starts the activities that the top screen starts, hands a finished screen's result back
 * to the one below it when that one asked for a result, and carries out the DownloadManager's
 * requests, announcing each end with ACTION_DOWNLOAD_COMPLETE.
 */
public class AppDriver {
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<ShadowActivity.IntentForResult> intents = new ArrayList<>();

	public <T extends Activity> AppDriver(Class<T> launcher) {
		// The user allows what the app asks for.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
		// setup takes the launcher through create, start and resume. The launcher is never popped,
		// because popping needs more than one screen.
		stack.add(Robolectric.buildActivity(launcher).setup());
		intents.add(null);
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** Runs the app for the given time, or until the condition holds. */
	public void run(long millis, java.util.function.BooleanSupplier until) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// A null condition runs for the full time; the condition is checked before each round, so
		// if it already holds on entry nothing runs.
		while (System.currentTimeMillis() < end && (until == null || !until.getAsBoolean())) {
			// Each round advances the looper clock by 100 ms while only about 20 ms of sleep pass
			// in real time, so scheduled callbacks run well ahead of wall time.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			step();
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	private void step() throws Exception {
		completeDownloads();
		Activity top = top();
		ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
		// Intents with no explicit component have already been taken from the queue and are
		// dropped here.
		if (next != null && next.intent.getComponent() != null) {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
			stack.add(Robolectric.buildActivity(type, next.intent).setup());
			intents.add(next);
			// Returns so that a screen pushed in this step is not checked for finishing until the
			// next step.
			return;
		}
		if (top.isFinishing() && stack.size() > 1) {
			ShadowActivity finished = shadowOf(top);
			ActivityController<? extends Activity> below = stack.get(stack.size() - 2);
			stack.remove(stack.size() - 1).pause().stop().destroy();
			ShadowActivity.IntentForResult started = intents.remove(intents.size() - 1);
			// A plain startActivity is recorded with requestCode -1, so only screens started for a
			// result get one back.
			if (started.requestCode >= 0)
				shadowOf(below.get()).receiveResult(started.intent, finished.getResultCode(), finished.getResultIntent());
			below.resume();
		}
	}

	/** Carries out each waiting download as the system would: into its destination, or a cache file. */
	private void completeDownloads() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		List<Long> waiting = new ArrayList<>();
		try (Cursor c = manager.query(new DownloadManager.Query())) {
			while (c.moveToNext()) {
				// Anything neither successful nor failed counts as waiting; after this pass its
				// status is final, so each download is carried out once.
				int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED)
					waiting.add(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
			}
		}
		for (long id : waiting) {
			DownloadManager.Request request = shadowOf(manager).getRequest(id);
			ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
			if (shadow.getDestination() == null)
				request.setDestinationUri(Uri.fromFile(new File(context.getCacheDir(), "download-" + id)));
			File file = new File(shadow.getDestination().getPath());
			// Reads the request's URL directly, so its server must be running; any I/O failure
			// marks the download failed.
			try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
				file.getParentFile().mkdirs();
				shadow.setTotalSize(Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING));
				shadow.setBytesSoFar(file.length());
				shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			} catch (java.io.IOException e) {
				shadow.setStatus(DownloadManager.STATUS_FAILED);
			}
			// The broadcast goes out for success and failure alike, one per download, so receivers
			// have to check the status.
			context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}
	}

	/** The texts that the top screen shows, in view order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		// Hidden or gone subtrees add nothing; a view's own text comes before its children's
		// texts.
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

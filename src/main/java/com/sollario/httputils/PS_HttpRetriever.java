/*
 * Runs one HTTP GET per execute() call on a cached thread pool that PS_HttpRetrieverV25 also uses,
 * decodes the body as UTF-8 and posts the outcome to the main looper, so the listener never runs
 * on the worker. Any IOException from PS_HttpUtils.get, a non-2xx status included, becomes
 * cancelled(), and nothing is stored on disk.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches a URL's text off the main thread, without a cache. The listener hears on the main
 * thread: finished with the body, or cancelled when the download failed.
 */
public class PS_HttpRetriever {
	public interface HttpRetrieverListener {
		void finished(String result);
		void cancelled();
	}

	/**
	 * Shared and unbounded: idle threads are reused, and each concurrent download gets a thread of
	 * its own.
	 */
	static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	protected final String mUrl;
	protected final HttpRetrieverListener mListener;
	protected final Handler mHandler = new Handler(Looper.getMainLooper());

	public PS_HttpRetriever(Context context, String url, HttpRetrieverListener listener) {
		mUrl = url;
		mListener = listener;
	}

	public void execute() {
		EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					// The bytes are decoded as UTF-8 whatever charset the response declares.
					final String result = new String(PS_HttpUtils.get(mUrl), StandardCharsets.UTF_8);
					mHandler.post(new Runnable() {
						public void run() {
							mListener.finished(result);
						}
					});
				} catch (IOException e) {
					Log.w("PS_HttpRetriever", "Download failed: " + mUrl, e);
					mHandler.post(new Runnable() {
						public void run() {
							mListener.cancelled();
						}
					});
				}
			}
		});
	}
}

/*
 * Works out the media URL and the local file path on the calling thread, then downloads on a
 * shared pool. A file already on disk is reported without any download. Any failure is printed and
 * reported as cancelled.
 */
package com.sollario.readersdkv3.download;

import android.content.Context;

import com.sollario.infinity.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the bitmap of an Atex object (urls_atexMedia with {PATH} = the resource path) into
 * filesDir/atex/, once; the listener hears the local file on a worker thread.
 */
public class PS_AtexBitmapRetriever {
	/**
	 * Shared by all retrievers, so at most two fetches run at once and the rest wait their turn.
	 */
	protected static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

	public interface AtexBitmapRetrieverListener {
		void finished(String fileName);

		void cancelled();
	}

	protected Context context;
	protected String resourcePath;
	protected AtexBitmapRetrieverListener listener;

	public PS_AtexBitmapRetriever(Context context, String resourcePath, String fileExt, AtexBitmapRetrieverListener listener) {
		this.context = context;
		this.resourcePath = resourcePath;
		this.listener = listener;
	}

	public void execute() {
		final String url = context.getString(R.string.urls_atexMedia).replace("{PATH}", resourcePath);
		final File file = new File(context.getFilesDir(), "atex/" + resourcePath);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// saveUrl writes through a .part file and renames it, so a file that exists
					// here is a whole one.
					if (!file.exists())
						PS_EditionDownloader.saveUrl(url, file);
					// Runs on a pool thread, so a listener that touches views must switch to the
					// main thread itself.
					listener.finished(file.getAbsolutePath());
				} catch (Exception ex) {
					ex.printStackTrace();
					listener.cancelled();
				}
			}
		});
	}
}

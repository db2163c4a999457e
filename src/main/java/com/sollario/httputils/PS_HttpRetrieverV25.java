/*
 * Runs a download on the pool it shares with PS_HttpRetriever and hands the listener either fresh
 * or cached text. With saveToFile set, execute() writes a fresh body to the pending file, and the
 * caller then reports on it through fileParsedCorrectly or fileDidNotParse. The caller must pass
 * the same url and folder, because both methods recompute the paths from their arguments rather
 * than from the instance. Later runs fall back only on a pending file that was renamed into place.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sollario.infinity.utils.StaticUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Downloads a URL's text into a folder of the app's files, with a cached copy to fall back on.
 *
 * The cached copy of a URL is filesDir/folder/md5(normalized url). A fresh download is kept beside
 * it until the caller says it parsed (fileParsedCorrectly), which makes it the cached copy; a
 * download that did not parse is dropped (fileDidNotParse). When the download fails, the cached
 * copy is delivered with fromCache set, or failed(BADDOWNLOAD_NOCACHE) when there is none.
 * The listener always hears on the main thread.
 */
public class PS_HttpRetrieverV25 {
	private static final String TAG = "PS_HttpRetrieverV25";
	/**
	 * Suffix of the pending file, which sits in the same folder as the cached copy so that
	 * promoting it is a plain rename.
	 */
	private static final String PENDING = ".download";

	public interface HttpRetrieverListenerV25 {
		void finished(String result, boolean fromCache);
		void failed(DownloaderException ex);
		void cancelled();
	}

	protected final Context mContext;
	protected final String mUrl;
	protected final String mFolder;
	protected final boolean mSaveToFile;
	protected final boolean mForceCache;
	protected final boolean mAllowStaleCache;
	protected final HttpRetrieverListenerV25 mListener;
	protected final Handler mHandler = new Handler(Looper.getMainLooper());

	/** Downloads from the network, falling back to the cached copy when that fails. */
	public PS_HttpRetrieverV25(Context context, String url, String folder, boolean saveToFile, HttpRetrieverListenerV25 listener) {
		this(context, url, folder, saveToFile, false, false, listener);
	}

	/**
	 * With forceCache and allowStaleCache the cached copy is delivered whatever its age, and the
	 * network is used only when there is none.
	 */
	public PS_HttpRetrieverV25(Context context, String url, String folder, boolean saveToFile, boolean forceCache,
			boolean allowStaleCache, HttpRetrieverListenerV25 listener) {
		// Holds the application context when there is one, so the pool thread keeps no reference
		// to the calling activity.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mUrl = url;
		mFolder = folder;
		mSaveToFile = saveToFile;
		mForceCache = forceCache;
		mAllowStaleCache = allowStaleCache;
		mListener = listener;
	}

	public void execute() {
		PS_HttpRetriever.EXECUTOR.execute(new Runnable() {
			public void run() {
				File cached = cachedFile(mContext, mUrl, mFolder);
				// With both flags set, a readable cached copy ends the run here. If the copy
				// exists but cannot be read, deliverCached returns false and the network is tried
				// as usual.
				if (mForceCache && mAllowStaleCache && cached.exists() && deliverCached(cached))
					return;
				try {
					byte[] body = PS_HttpUtils.get(mUrl);
					if (mSaveToFile)
						write(pendingFile(mContext, mUrl, mFolder), body);
					deliver(new String(body, StandardCharsets.UTF_8), false);
				} catch (IOException e) {
					Log.w(TAG, "Download failed: " + mUrl, e);
					// Without a cached copy the listener gets BADDOWNLOAD_NOCACHE. With one it
					// gets the copy with fromCache true, or BADCACHE when reading it fails.
					if (!cached.exists())
						fail(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE, e));
					else if (!deliverCached(cached))
						fail(new DownloaderException(DownloaderException.ERROR.BADCACHE, e));
				}
			}
		});
	}

	/** The caller parsed the content: a fresh download becomes the cached copy. */
	public void fileParsedCorrectly(Context context, String url, String folder, boolean fromCache) {
		if (fromCache)
			return;
		File pending = pendingFile(context, url, folder);
		// A failed rename only logs, leaving the pending file where it is and the older cached
		// copy as the fallback.
		if (pending.exists() && !pending.renameTo(cachedFile(context, url, folder)))
			Log.w(TAG, "Could not keep the download of " + url);
	}

	/**
	 * The caller could not parse the content: a fresh download is dropped and, with
	 * useCachedCopy, the cached copy is delivered in its place when there is one. With
	 * deleteCachedCopy a cached copy that did not parse is deleted.
	 */
	public void fileDidNotParse(final Context context, final String url, final String folder, boolean fromCache,
			final boolean useCachedCopy, boolean deleteCachedCopy) {
		final File cached = cachedFile(context, url, folder);
		if (fromCache) {
			if (deleteCachedCopy)
				cached.delete();
			return;
		}
		pendingFile(context, url, folder).delete();
		if (useCachedCopy && cached.exists()) {
			// The read runs on the pool, and delivery goes to this retriever's listener with
			// fromCache true, so the caller receives a second finished call for the same url.
			PS_HttpRetriever.EXECUTOR.execute(new Runnable() {
				public void run() {
					deliverCached(cached);
				}
			});
		}
	}

	/**
	 * Also creates the folder. Example: folder "feeds" gives a file in filesDir/feeds named by the
	 * MD5 of the normalized url, so urls that differ only in fragment or host case share one file.
	 */
	static File cachedFile(Context context, String url, String folder) {
		File dir = new File(context.getFilesDir(), folder);
		dir.mkdirs();
		return new File(dir, StaticUtils.makeMd5(PS_HttpUtils.normalizeUrl(url)));
	}

	private static File pendingFile(Context context, String url, String folder) {
		File cached = cachedFile(context, url, folder);
		return new File(cached.getParentFile(), cached.getName() + PENDING);
	}

	/**
	 * Returns false instead of failing, so each caller picks its own fallback: execute() then
	 * tries the network, or reports BADCACHE after a failed download.
	 */
	private boolean deliverCached(File cached) {
		try {
			deliver(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8), true);
			return true;
		} catch (IOException e) {
			Log.w(TAG, "Could not read the cached copy of " + mUrl, e);
			return false;
		}
	}

	private static void write(File file, byte[] body) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(body);
		}
	}

	private void deliver(final String result, final boolean fromCache) {
		mHandler.post(new Runnable() {
			public void run() {
				mListener.finished(result, fromCache);
			}
		});
	}

	private void fail(final DownloaderException ex) {
		mHandler.post(new Runnable() {
			public void run() {
				mListener.failed(ex);
			}
		});
	}
}

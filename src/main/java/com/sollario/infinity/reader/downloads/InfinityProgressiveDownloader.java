/*
 * Gathers the distinct PDF URLs of pageGroups once, then fetches each missing file on a background
 * thread and posts every report to the main thread through handler. cancelled is the state shared
 * across threads: cancel sets it, the worker loop checks it before each page, and report checks it
 * again when a posted report runs. running decides whether cancel still has to tell the download
 * manager, and is cleared by cancel or by the final report. All public fields must be set before
 * downloadPages is called.
 */
package com.sollario.infinity.reader.downloads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.download.PS_DownloadManager;
import com.sollario.readersdkv3.download.PS_EditionDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Fetches the page PDFs of an open edition in reading order (the order of pageGroups) into
 * folderPath, under md5(pdf url) as the page view looks for them, while the reader shows it. The
 * listener hears downloadStarted, progressUpdate after each page and downloadFinished, on the main
 * thread. A page that fails leaves the rest to be fetched, and the run then ends as failed, with
 * cancelDownload. The download manager counts it as a running download from its start until it
 * ends, fails or is cancelled (the reader reports its end to the manager).
 */
public class InfinityProgressiveDownloader {
	public Context context;
	public String publicationGuid;
	public String folderPath;
	public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
	public String editionGuid;
	public Listeners.EditionChangeListener editionChangeListener;

	protected PS_DownloadManager downloadManager;
	protected Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because cancel writes it on one thread while the worker thread reads it in its
	 * loop.
	 */
	protected volatile boolean cancelled;
	/** Started and not yet ended. */
	protected boolean running;

	public void downloadPages() {
		// A linear contains drops repeats, so a URL used by two pages is fetched and counted once:
		// pages with URLs a, a, b give [a, b]. Null or empty URLs are skipped.
		final ArrayList<String> urls = new ArrayList<String>();
		for (ArrayList<ArrayList<ReaderPage>> group : pageGroups)
			for (ArrayList<ReaderPage> column : group)
				for (ReaderPage page : column)
					if (StaticUtils.isNotEmptyOrNull(page.pdfUrl) && !urls.contains(page.pdfUrl))
						urls.add(page.pdfUrl);

		downloadManager = ((V3_Application) context.getApplicationContext()).getDownloadManager();
		running = true;
		downloadManager.downloadStarted(editionGuid);
		editionChangeListener.downloadStarted(editionGuid);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					boolean failed = false;
					// Cancelling ends the loop before the next page; a page already being fetched
					// still completes.
					for (int i = 0; i < urls.size() && !cancelled; i++) {
						// folderPath is joined to the name without a separator, so it must end
						// with one.
						File page = new File(folderPath + StaticUtils.makeMd5(urls.get(i)));
						try {
							// A file already on disk is taken as done, so a later run only fetches
							// what is still missing.
							if (!page.exists())
								PS_EditionDownloader.saveUrl(urls.get(i), page);
						} catch (IOException ex) {
							// A page that fails does not stop the pages after it.
							ex.printStackTrace();
							failed = true;
						}
						// Counts pages handled, whether fetched, already present or failed, as a
						// whole percentage: with 3 URLs it reports 33, 66 and 100. With no URLs
						// the loop does not run, so nothing is divided by zero.
						final int progress = (i + 1) * 100 / urls.size();
						report(new Runnable() {
							@Override
							public void run() {
								editionChangeListener.progressUpdate(editionGuid, progress);
							}
						});
					}
					// Throwing sends a partial run down the same path as any other failure.
					if (failed)
						throw new IOException("Not every page of " + editionGuid + " was fetched");
					report(new Runnable() {
						@Override
						public void run() {
							running = false;
							editionChangeListener.downloadFinished(editionGuid);
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
					// The manager is told as well, because the download it counted will not
					// finish.
					report(new Runnable() {
						@Override
						public void run() {
							running = false;
							downloadManager.cancelDownload(editionGuid);
							editionChangeListener.cancelDownload(editionGuid);
						}
					});
				}
			}
		}, "ProgressiveDownloader").start();
	}

	/** Stops the download; a download that had not ended is cancelled with the manager. */
	public void cancel() {
		cancelled = true;
		// running keeps the manager from being told twice when the run has already ended or been
		// cancelled.
		if (running) {
			running = false;
			downloadManager.cancelDownload(editionGuid);
		}
	}

	/** Runs the report on the main thread unless the download was cancelled by then. */
	protected void report(final Runnable report) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled)
					report.run();
			}
		});
	}
}

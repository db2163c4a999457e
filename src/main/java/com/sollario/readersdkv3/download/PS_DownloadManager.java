/*
 * Keeps at most one PS_EditionDownloader running, held in downloader, with a queue of editions
 * waiting behind it; every record and state change goes to the PS_EditionDataSource. Downloads run
 * on their own thread and report through downloaderProgress, downloaderFinished and
 * downloaderFailed. These post to the main-thread handler and drop reports from any downloader
 * that is no longer the current one. When a download ends, fails, is cancelled or is deleted,
 * startNextLater posts a step that starts the queue head if nothing is running. Queue and
 * downloader have no locks; the posted steps touch them on the main thread.
 */
package com.sollario.readersdkv3.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.core.PS_NotificationHelper;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Downloads editions one at a time, keeping their records (and download state) in the edition
 * store; editions asked for while one runs wait in a queue. Each step of a download goes through
 * an overridable hook (downloadStarted, updateEditionProgress, downloadFinished,
 * downloadInterupted), called on the main thread.
 */
public class PS_DownloadManager {
	protected V3_Application application;
	/**
	 * Starts as the application and is replaced by the last context passed to downloadEdition or
	 * tryResumeDownloads; it is used for file paths and handed to each new downloader.
	 */
	protected Context context;
	protected PS_NotificationHelper notificationHelper;
	protected PS_EditionDataSource editionDataSource;
	/** The running download, or null. */
	protected PS_EditionDownloader downloader;
	protected LinkedList<PS_Edition> queue = new LinkedList<PS_Edition>();
	/**
	 * Bound to the main looper, so every posted callback and queue step runs on the main thread.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper());

	public PS_DownloadManager(V3_Application application, PS_NotificationHelper notificationHelper) {
		this.application = application;
		this.context = application;
		this.notificationHelper = notificationHelper;
		editionDataSource = new PS_EditionDataSource(application);
	}

	public void downloadEdition(PS_Edition edition, Context context) {
		downloadEdition(edition, context, false);
	}

	/** Records the edition and downloads it, or queues it (first with addToTop) while another runs. */
	public void downloadEdition(PS_Edition edition, Context context, boolean addToTop) {
		// The caller's context is kept for this download and for later ones.
		this.context = context;
		// A duplicate request returns before the store is touched, so a running or queued edition
		// keeps its record and its place.
		if (isRunning(edition.editionguid) || isQueued(edition.editionguid))
			return;
		// A null or empty pages gives 0; non-numeric text makes Integer.parseInt throw
		// NumberFormatException.
		editionDataSource.createEdition(edition.editionguid, edition.pubguid,
				StaticUtils.isNotEmptyOrNull(edition.pages) ? Integer.parseInt(edition.pages) : 0,
				edition.name, edition.date, edition.pubName, edition.lastmodified);
		// With addToTop the edition goes ahead of those already waiting, but never ahead of the
		// running one.
		if (downloader != null) {
			if (addToTop)
				queue.addFirst(edition);
			else
				queue.addLast(edition);
		} else {
			// Announced, so the progress notice appears at 0 straight away.
			start(edition, true);
		}
	}

	/** Takes up a paused or interrupted download where it stopped. */
	public void resumeDownload(String editionGuid) {
		// Only editions already in the store can resume; toEdition rebuilds the edition from its
		// record.
		PS_EditionModel model = editionDataSource.getEdition(editionGuid);
		if (model == null || isRunning(editionGuid) || isQueued(editionGuid))
			return;
		if (downloader != null) {
			// Marked queued in the store, so tryResumeDownloads picks it up again if the app stops
			// before it runs.
			editionDataSource.setDownloadState(editionGuid, PS_EditionModel.STATE_QUEUED);
			queue.addLast(toEdition(model));
		} else {
			// Started without announcing, so no 0 percent notice is shown; the first progress
			// report posts the notice.
			start(toEdition(model), false);
		}
	}

	/** Resumes the downloads that had not finished, e.g. before the app was closed. */
	public void tryResumeDownloads(Context context) {
		this.context = context;
		for (PS_EditionModel model : editionDataSource.getEditions()) {
			int state = model.download_state;
			// Paused editions are left for an explicit resumeDownload, and finished ones are
			// skipped.
			if (state == PS_EditionModel.STATE_QUEUED || state == PS_EditionModel.STATE_DOWNLOADING
					|| state == PS_EditionModel.STATE_INTERRUPTED) {
				// The first match starts through resumeDownload, which sets downloader, so later
				// matches go to the back of the queue in store order.
				if (downloader == null)
					resumeDownload(model.guid);
				else if (!isRunning(model.guid) && !isQueued(model.guid))
					queue.addLast(toEdition(model));
			}
		}
	}

	public void pauseDownload(String editionGuid) {
		// The state is written after stop, so the record ends as paused. Unlike cancel and delete,
		// this does not start the next queued edition.
		stop(editionGuid);
		editionDataSource.setDownloadState(editionGuid, PS_EditionModel.STATE_PAUSED);
	}

	/** Stops the download and forgets the edition unless it was complete; its pages stay. */
	public void cancelDownload(String editionGuid) {
		stop(editionGuid);
		PS_EditionModel model = editionDataSource.getEdition(editionGuid);
		// A completed edition keeps its record and any other record is deleted; files on disk are
		// not touched here.
		if (model != null && model.download_state != PS_EditionModel.STATE_DOWNLOADED)
			editionDataSource.deleteEdition(editionGuid);
		// Posted rather than run now, so the next start happens after this call has returned.
		startNextLater();
	}

	/** Removes the edition's record and its pages. */
	public void deleteEdition(String editionGuid) {
		stop(editionGuid);
		// Read before the delete, because the record holds the publication guid that the folder
		// path below needs.
		PS_EditionModel model = editionDataSource.getEdition(editionGuid);
		editionDataSource.deleteEdition(editionGuid);
		// Same folder layout that PS_EditionDownloader writes pages into.
		if (model != null)
			StaticUtils.deleteRecursive(new File(context.getFilesDir(), "pdfs/" + model.pubGuid + "/" + editionGuid));
		startNextLater();
	}

	/** Pages have no identity of their own in an edition's page list, so there is none to delete. */
	public void deletePage(String pageGuid) {
	}

	public void downloadStarted(String editionGuid) {
		// Only the running edition gets a notice, so a call for a queued or unknown guid does
		// nothing.
		if (isRunning(editionGuid))
			notificationHelper.showProgress(editionGuid, title(downloader.edition), 0);
	}

	public void updateEditionProgress(String editionGuid, int progress) {
		// The store is updated for any guid; the notice only for the running one.
		editionDataSource.setDownloadProgress(editionGuid, progress);
		if (isRunning(editionGuid))
			notificationHelper.showProgress(editionGuid, title(downloader.edition), progress);
	}

	public void downloadFinished(String editionGuid) {
		// Stores 100 whatever the last progress report was, before telling the store that the
		// download finished.
		editionDataSource.setDownloadProgress(editionGuid, 100);
		editionDataSource.notifyDownloadFinished(editionGuid);
		if (isRunning(editionGuid)) {
			notificationHelper.showFinished(editionGuid, title(downloader.edition));
			// Cleared before startNextLater posts, so the posted step finds the slot free and can
			// start the queue head.
			downloader = null;
			startNextLater();
		}
	}

	/** The running download failed: it is kept as interrupted for tryResumeDownloads. */
	protected void downloadInterupted() {
		// With no running download there is nothing to mark, but the queue still advances.
		if (downloader != null) {
			String editionGuid = downloader.getEditionGuid();
			editionDataSource.setDownloadState(editionGuid, PS_EditionModel.STATE_INTERRUPTED);
			// The progress notice is removed rather than turned into a finished one.
			notificationHelper.cancel(editionGuid);
			downloader = null;
		}
		startNextLater();
	}

	public PS_EditionDataSource getEditionDataSource() {
		return editionDataSource;
	}

	protected PS_EditionDownloader getEditionDownloader() {
		// Overridable factory; the base downloader's getPageListUrl returns null, so subclasses
		// supply one that knows the URL.
		return new PS_EditionDownloader();
	}

	protected void start(PS_Edition edition, boolean announce) {
		downloader = getEditionDownloader();
		// edition is set before download runs, so getEditionGuid, and with it isRunning and
		// downloadStarted, work at once.
		downloader.edition = edition;
		editionDataSource.setDownloadState(edition.editionguid, PS_EditionModel.STATE_DOWNLOADING);
		if (announce)
			downloadStarted(edition.editionguid);
		// Returns at once; the fetching runs on the downloader's own thread.
		downloader.download(this, edition, context);
	}

	protected void startNextLater() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked when the step runs, not when it is posted, since another download may
				// have started in between.
				if (downloader == null && !queue.isEmpty())
					start(queue.removeFirst(), true);
			}
		});
	}

	/** Stops the edition's download if it runs and takes it off the queue. */
	protected void stop(String editionGuid) {
		if (isRunning(editionGuid)) {
			// cancel only raises a flag, so the old thread may go on until its next check; its
			// later reports are dropped because it is no longer downloader.
			downloader.cancel();
			downloader = null;
		}
		// Removes every queued entry with this guid.
		for (Iterator<PS_Edition> it = queue.iterator(); it.hasNext(); )
			if (it.next().editionguid.equals(editionGuid))
				it.remove();
		notificationHelper.cancel(editionGuid);
	}

	protected boolean isRunning(String editionGuid) {
		// A null guid never counts as running.
		return downloader != null && editionGuid != null && editionGuid.equals(downloader.getEditionGuid());
	}

	protected boolean isQueued(String editionGuid) {
		// A null guid gives false, since equals is called on each queued edition's guid.
		for (PS_Edition edition : queue)
			if (edition.editionguid.equals(editionGuid))
				return true;
		return false;
	}

	protected static PS_Edition toEdition(PS_EditionModel model) {
		PS_Edition edition = new PS_Edition();
		edition.editionguid = model.guid;
		edition.pubguid = model.pubGuid;
		edition.pubName = model.pubName;
		edition.name = model.name;
		edition.date = model.date;
		edition.lastmodified = model.lastModified;
		// The page count goes back to the string form that PS_Edition.pages holds.
		edition.pages = Integer.toString(model.pageCount);
		return edition;
	}

	protected static String title(PS_Edition edition) {
		// For example, pubName "Daily" and name "Mon" give "Daily Mon"; with no pubName the name
		// alone is used.
		return edition.pubName == null ? edition.name : edition.pubName + " " + edition.name;
	}

	void downloaderProgress(final PS_EditionDownloader from, final int progress) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The identity check drops reports from a downloader that was cancelled, paused or
				// replaced since it posted them.
				if (downloader == from)
					updateEditionProgress(from.getEditionGuid(), progress);
			}
		});
	}

	void downloaderFinished(final PS_EditionDownloader from) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (downloader == from)
					downloadFinished(from.getEditionGuid());
			}
		});
	}

	void downloaderFailed(final PS_EditionDownloader from) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (downloader == from)
					downloadInterupted();
			}
		});
	}
}

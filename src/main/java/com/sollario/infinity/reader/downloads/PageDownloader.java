/*
 * Runs one PS_EditionDownloader.saveUrl call on the AsyncTask background thread and turns its
 * outcome into exactly one listener call on the main thread. Every exception is reduced to a false
 * result, so the listener never sees the cause.
 */
package com.sollario.infinity.reader.downloads;

import android.content.Context;
import android.os.AsyncTask;

import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.download.PS_EditionDownloader;

import java.io.File;

/**
 * Downloads one file of an edition (execute(url)) into filesDir/pdfs/(publication)/(edition)/
 * under the given name; the listener hears finished, or interupted when it failed or was
 * cancelled.
 */
public class PageDownloader extends AsyncTask<String, Integer, Boolean> {
	protected String publicationGuid;
	protected String editionGuid;
	protected String fileName;
	protected Context context;
	protected V3_Listeners.ProgressListener progressListener;

	public PageDownloader(String publicationGuid, String editionGuid, String fileName, Context context,
			V3_Listeners.ProgressListener progressListener) {
		this.publicationGuid = publicationGuid;
		this.editionGuid = editionGuid;
		this.fileName = fileName;
		this.context = context;
		this.progressListener = progressListener;
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		try {
			// Only the first argument is used; the target nests publicationGuid, editionGuid and
			// fileName under the files directory, e.g. filesDir/pdfs/p1/e1/page.pdf.
			PS_EditionDownloader.saveUrl(urls[0], new File(context.getFilesDir(), "pdfs/" + publicationGuid + "/" + editionGuid + "/" + fileName));
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean saved) {
		if (saved)
			progressListener.finished();
		else
			progressListener.interupted();
	}

	@Override
	protected void onCancelled(Boolean saved) {
		// A cancelled task does not reach onPostExecute, so the listener hears interupted here
		// instead, whatever saved holds.
		progressListener.interupted();
	}
}

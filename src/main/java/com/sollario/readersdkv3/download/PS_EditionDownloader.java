/*
 * Runs the whole download in downloadPages on a new thread named EditionDownloader, which stops
 * between pages once cancel sets the volatile flag. The page list is parsed before it is saved, so
 * a list that is not valid JSON is never written. Every file goes through write, which fills a
 * .part file and then renames it, so a half-written page is never taken as done.
 */
package com.sollario.readersdkv3.download;

import android.content.Context;

import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Fetches one edition on a thread of its own: its page list, then every page PDF the list names,
 * into filesDir/pdfs/(publication)/(edition)/md5(pdf url). Pages already there are kept, so a
 * resumed download fetches only the rest. The page list is also kept where the reader's cached
 * copy of it lives (filesDir/feeds/md5(url)), so a downloaded edition opens offline.
 * It reports to its download manager: progress after each page, then the end or the failure.
 */
public class PS_EditionDownloader {
	protected PS_DownloadManager manager;
	protected PS_Edition edition;
	protected Context context;
	/**
	 * Volatile because cancel runs on a different thread from the loop that reads it.
	 */
	protected volatile boolean cancelled;

	public String getEditionGuid() {
		return edition == null ? null : edition.editionguid;
	}

	public void download(PS_DownloadManager manager, PS_Edition edition, Context context) {
		this.manager = manager;
		this.edition = edition;
		this.context = context;
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadPages();
			}
		}, "EditionDownloader").start();
	}

	public void cancel() {
		cancelled = true;
	}

	/** The URL of the edition's page list; the SDK alone knows none. */
	protected String getPageListUrl() {
		return null;
	}

	protected void downloadPages() {
		try {
			String pageListUrl = getPageListUrl();
			byte[] pageList = PS_HttpUtils.get(pageListUrl);
			ArrayList<String> pdfUrls = parsePdfUrls(new String(pageList, "UTF-8"));
			// The name is the md5 of the normalized URL, so it has to match how the reader names
			// its cached copy of the same list.
			write(new File(context.getFilesDir(), "feeds/" + StaticUtils.makeMd5(PS_HttpUtils.normalizeUrl(pageListUrl))), pageList);

			File folder = new File(context.getFilesDir(), "pdfs/" + edition.pubguid + "/" + edition.editionguid);
			for (int i = 0; i < pdfUrls.size(); i++) {
				// Checked before each page, so a cancel takes effect within one page fetch and
				// sends no further reports.
				if (cancelled)
					return;
				File page = new File(folder, StaticUtils.makeMd5(pdfUrls.get(i)));
				if (!page.exists())
					saveUrl(pdfUrls.get(i), page);
				// An integer percent after each page; for example, 3 of 8 pages gives 3 * 100 / 8
				// = 37, and the last page always gives 100. An empty list skips the loop and goes
				// straight to finished.
				manager.downloaderProgress(this, (i + 1) * 100 / pdfUrls.size());
			}
			if (!cancelled)
				manager.downloaderFinished(this);
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failure after cancel is not reported, because the manager has already moved on.
			if (!cancelled)
				manager.downloaderFailed(this);
		}
	}

	/** The pdf URLs of a page list, in page order. */
	protected static ArrayList<String> parsePdfUrls(String pageList) throws Exception {
		// Expects an object with a pages array whose items each carry a string pdf field; anything
		// else throws, which fails the whole download.
		JSONArray pages = new JSONObject(pageList).getJSONArray("pages");
		ArrayList<String> urls = new ArrayList<String>();
		for (int i = 0; i < pages.length(); i++)
			urls.add(pages.getJSONObject(i).getString("pdf"));
		return urls;
	}

	/** Saves the body of a successful GET as file, whole or not at all. */
	public static void saveUrl(String url, File file) throws IOException {
		write(file, PS_HttpUtils.get(url));
	}

	protected static void write(File file, byte[] body) throws IOException {
		// Creates the folders first, so a page can land in a new edition folder.
		file.getParentFile().mkdirs();
		File part = new File(file.getPath() + ".part");
		OutputStream out = new FileOutputStream(part);
		try {
			out.write(body);
		} finally {
			out.close();
		}
		// A failed rename throws, so the caller never reports a file that is not in place.
		if (!part.renameTo(file))
			throw new IOException("Could not write " + file);
	}
}

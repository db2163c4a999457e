package com.sollario.infinity.reader.downloads;

import android.content.Context;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.reader.objectified.PopoverStub;
import com.sollario.infinity.reader.parser.PopoverListParser;
import com.sollario.infinity.reader.parser.PopoverParser;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.components.V3_Listeners;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Downloads an edition's popover files in two passes. The first pass fetches the assets feed and
 * every asset it lists; the second fetches the popover feed and every popover URL in it. Context
 * and editionGuid must be set before downloadPopovers is called, and with a null context nothing
 * happens.
 */
public class PopoverDownloader {

	public String publicationGuid, editionGuid;
	public Context context;
	public String folderPath;

	protected InfinityApplication application;

	// HTTP object
	protected PS_HttpRetrieverV25 mDownloader;
	// url to download
	protected String mDownloadUrl;
	// listener for json file
	protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 mListener;
	// Downloads stack
	protected Stack<String> mDownloads;
	// Progress listener
	protected V3_Listeners.ProgressListener progressListener;
	// Hold total downloads
	protected int totalDownloads;

	protected PageDownloader pageDownloader;

	protected boolean isCancelled = false;
	protected boolean isAssetsList = true;

	public Listeners.EditionChangeListener editionChangeListener;
	
	public PopoverDownloader() {

	}

	public void downloadPopovers() {
		if (context != null) {
			application = InfinityApplication.getInstance();

			//Build feed URL
			mDownloadUrl = context.getString(R.string.dns_root) + context.getString(R.string.urls_readerPopover_assets);
			mDownloadUrl = mDownloadUrl.replace("{EDITION_GUID}", editionGuid);

			// Set up the listener
			mListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {

				@Override
				public void finished(String html, boolean isCached) {
					parseAssetList(html, isCached);
				}

				@Override
				public void cancelled() {

				}

				@Override
				public void failed(DownloaderException ex) {
					try {
						// A download with no cache to fall back on is left alone. Any other
						// failure tells the retriever the feed did not parse, once, and then drops
						// the retriever.
						if (!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
							if (mDownloader != null) {
								mDownloader.fileDidNotParse(context, mDownloadUrl, "feeds", false, true, false);
								mDownloader = null;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			
			//Set our listener
			progressListener = new V3_Listeners.ProgressListener(){

				@Override
				public void updateProgress(Integer progress) {
					
				}

				@Override
				public void finished() {
					// Share of items already taken off the stack, counting the one that just
					// finished. Example: 8 in total with 5 left gives 3/8 = 37.5, which is
					// truncated to 37.
					int progress = (int)(((double)(totalDownloads - mDownloads.size()) / totalDownloads) * 100);
					
					if (editionChangeListener != null) {
						editionChangeListener.progressUpdate(editionGuid, progress);
					}
					
					//Continue with the next item
					downloadPopover();
				}

				// An interrupted item only skips the progress update; the chain still moves on, so
				// one failed asset does not stop the rest.
				@Override
				public void interupted() {
					//Continue with the next item
					downloadPopover();
				}
			};

			// Execute the things
			doDownload();
		}
	}

	protected void doDownload() {
		try {
			
			// Check there's an internet connection
			if (application.isNetworkAvailable()) {
				//Is WiFi
				if (PS_HttpUtils.isConnectedWifi(context)) {
					mDownloader = new PS_HttpRetrieverV25(context, mDownloadUrl, "feeds", true, mListener);
				} else {
					//Already stored locally
					if (application.fileExists(mDownloadUrl)) {
						mDownloader = new PS_HttpRetrieverV25(context, mDownloadUrl, "feeds", true, true, true, mListener);	
					}
					else {
						mDownloader = new PS_HttpRetrieverV25(context, mDownloadUrl, "feeds", true, mListener);
					}						
				}
			} else {
				// were offline set the forceCache flag so the thing is loaded from cache
				mDownloader = new PS_HttpRetrieverV25(context, mDownloadUrl, "feeds", true, true, true, mListener);
			}
			// Run the async task
			mDownloader.execute();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void parseAssetList(String html, boolean isCached) {
		try {
			// Parse the things
			ArrayList<String> results = PopoverParser.parseAssetsList(html);

			if (results != null) {
				//How many assets to download
				int assets = results.size();
				
				// Check there's assets to download
				if (assets > 0) {
					// Do we still need to notify listener of file writing to disk
					if (mDownloader != null && application != null) {
						// Reported only after the list parsed with at least one asset, and only
						// once, since the retriever is then cleared.
						mDownloader.fileParsedCorrectly(application, mDownloadUrl, "feeds", isCached);
						mDownloader = null;
					}
					
					totalDownloads = assets;
					
					//Add these URLs to downloads
					mDownloads = new Stack<String>();
					// Items come off the stack last-first, so the downloads run in reverse list
					// order.
					mDownloads.addAll(results);
					
					//Start downloading pages
					downloadPopover();
				} else {
					// With no assets the edition is reported finished at once, and the popover
					// feed is never requested.
					if (editionChangeListener != null) {
						editionChangeListener.downloadFinished(editionGuid);
					}
				}

			} else {
				if (editionChangeListener != null) {
					editionChangeListener.downloadFinished(editionGuid);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void downloadPopover() {
		// Every finished or interrupted item calls back here, so the cancel flag stops the chain
		// before the next item starts. The application field is only set by downloadPopovers.
		if (!isCancelled && application != null) {
			//Is there pages left to download
			if (mDownloads.size() > 0) {
				//Next item
				String url = mDownloads.pop();
				
				// The file name is taken from the URL before spaces are encoded. The web view's
				// offline lookup turns %20 back into a space to get the same name.
				String filename = StaticUtils.makeMd5(url);
				// During asset downloads this field holds the current item's file name.
				// downloadPopoverContents rebuilds the feed URL before the second feed request.
				mDownloadUrl = filename;
				
				//Do download
				pageDownloader = new PageDownloader(publicationGuid, editionGuid, filename, context, progressListener);
				pageDownloader.execute(url.replace(" ", "%20"));
			}
			else {
				//Continue
				if (isAssetsList) {
					downloadPopoverContents();
				}
				else {
					if (editionChangeListener != null) {
						editionChangeListener.downloadFinished(editionGuid);
					}
				}
			}
		}
	}
		
	protected void downloadPopoverContents() {
		try {		
			mDownloadUrl = context.getString(R.string.dns_root) + context.getString(R.string.urls_readerPopovers);
			mDownloadUrl = mDownloadUrl.replace("{EDITION_GUID}", editionGuid);

			// Set up the listener
			mListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {

				@Override
				public void finished(String html, boolean isCached) {
					parsePopoverList(html, isCached);
				}

				@Override
				public void cancelled() {

				}

				@Override
				public void failed(DownloaderException ex) {
					try {
						if (!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
							if (mDownloader != null) {
								mDownloader.fileDidNotParse(application, mDownloadUrl, "feeds", false, true, false);
								mDownloader = null;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			
			
			// Execute the things
			doDownload();

		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	protected void parsePopoverList(String html, boolean isCached) {
		try {
			// Parse the things
			ArrayList<PopoverStub> results = PopoverListParser.parsePopoverList(html);

			if (results != null) {
				// Do we still need to notify listener of file writing to disk
				if (mDownloader != null) {
					mDownloader.fileParsedCorrectly(context, mDownloadUrl, "feeds", isCached);
					mDownloader = null;
				}
				
				//How many popovers to download
				int assets = results.size();

				// Check there's stubs to download
				if (assets > 0) {										
					//Add these URLs to downloads
					mDownloads = new Stack<String>();
					for (PopoverStub result : results) {
						mDownloads.add(result.url);
					}
								
					isAssetsList = false;
					totalDownloads = assets;
					
					//Start downloading pages
					downloadPopover();
				} else if (editionChangeListener != null) {
					editionChangeListener.downloadFinished(editionGuid);
				}
			} else if (editionChangeListener != null) {
				editionChangeListener.downloadFinished(editionGuid);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cancel() {
		isCancelled = true;
		// Clearing context also makes any later downloadPopovers call do nothing.
		context = null;
		
		if (pageDownloader != null) {
			pageDownloader.cancel(true);
		}
	}
}

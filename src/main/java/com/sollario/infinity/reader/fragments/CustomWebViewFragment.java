/*
 * Fetches a popover's HTML feed, parses it into a Popover and shows its body in the fragment's
 * WebView, with cached files used when the device is offline. loadUrl fixes mDownloadUrl and
 * builds mPopoverListener, then downloadPopover either reads the cache folder directly or starts a
 * PS_HttpRetrieverV25 chosen by network state. Both routes end in parsePopover, which notifies
 * loadedListener, confirms the cached feed and loads the body on the UI thread. The WebViewClient
 * catches the share and text-size links to fire a share chooser and tracking events, and while
 * offline it answers sub-resource requests from mCachePath by the MD5 of their URL. mCacheFolder
 * and mCachePath must be set before loadUrl runs, because the download and intercept paths read
 * them.
 */
package com.sollario.infinity.reader.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.fragments.WebviewFragment;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.Popover;
import com.sollario.infinity.reader.parser.PopoverParser;
import com.sollario.infinity.reader.tools.InfinityJavascriptInterface;
import com.sollario.infinity.utils.StaticUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomWebViewFragment extends WebviewFragment {

	public final static String TAG = CustomWebViewFragment.class.getSimpleName();
	/**
	 * Argument key for the popover feed URL; loadUrl reads it only when mDownloadUrl was not
	 * already set.
	 */
	public final static String WEBVIEW_URL = "webviewurl";
	/** Extra of the popovers' result 785: the value the page handed back, for the reader's link handling. */
	public final static String RESULT_URI = "uri";

	/**
	 * Called with each successfully parsed popover and the pageNumber field.
	 */
	public Listeners.PopoverLoadedListener loadedListener;
	/**
	 * Generic tracking values copied into every share and text-size event before the event's own
	 * keys are added.
	 */
	public HashMap<String, Object> mOmnitureParams;
	/**
	 * Directory prefix joined directly to an MD5 filename, so it must end with a path separator.
	 */
	public String mCachePath;
	public String mDownloadUrl;
	/**
	 * MD5 filenames known to be in mCachePath; every cache lookup checks this list before touching
	 * the disk.
	 */
	public ArrayList<String> mCacheFolder;

	/**
	 * Passed unchanged to loadedListener; -1 unless the caller sets it.
	 */
	public int pageNumber = -1;

	protected ProgressBar mLoadingSpinner;
	/**
	 * Stays null until a parse succeeds; the share handler reads its shareLink and headline.
	 */
	protected Popover mPopover;

	// HTTP Retriever object
	protected PS_HttpRetrieverV25 mDownloader;
	// listener for popover html
	protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 mPopoverListener;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// May be null if the layout lacks this id, which is why every spinner access checks for
		// null.
		mLoadingSpinner = (ProgressBar) view.findViewById(R.id.reader_popover_loadingSpinner);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void setupWebSettings() {
		super.setupWebSettings();

		mWebView.getSettings().setAllowFileAccess(true);
		// Page JavaScript hands results back through infinity.setResult(value): the popovers close
		// with it, and the reader handles it as a link's URI.
		InfinityJavascriptInterface javascriptInterface = new InfinityJavascriptInterface();
		javascriptInterface.closeListener = new Listeners.UriClickHandler() {
			@Override
			public void handleUri(final String uri) {
				// JavaScript interface methods run on a WebView background thread, so the activity
				// is finished from a posted Runnable; isAdded skips it once the fragment has been
				// detached.
				mWebView.post(new Runnable() {
					public void run() {
						if (isAdded()) {
							getActivity().setResult(785, new Intent().putExtra(RESULT_URI, uri));
							getActivity().finish();
						}
					}
				});
			}
		};
		mWebView.addJavascriptInterface(javascriptInterface, "infinity");

		//Handle for offline
		if (!application.isNetworkAvailable()) {
			// Offline, the WebView serves its own cached copies even when stale instead of
			// failing.
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
	}

	@Override
	protected void setupWebViewClient() {
		super.setupWebViewClient();

		try {
			WebViewClient client = new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Defaults to true so the share and text-size links are consumed and never
					// loaded; every other URL defers to the parent client.
					boolean handled = true;

					if (url.startsWith("infinity://SHARE")) {
						//Show share activity
						try {
							//Fire Intent
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							// Shares the popover's link as plain text through the system chooser.
							sendIntent.putExtra(Intent.EXTRA_TEXT, mPopover.shareLink);
							sendIntent.setType("text/plain");
							startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.reader_shareTo)));

							if (application.enableOmnitureTracking && application.mOmnitureHandler != null) {
								HashMap<String, Object> params = new HashMap<String, Object>();

								//Load any generic params set
								if (mOmnitureParams != null && mOmnitureParams.size() > 0) {
									params.putAll(mOmnitureParams);
								}
								
								//Add the headline
								params.put("headline", mPopover.headline);
								//Add the edition name
								params.put("pageName", ((BasicActivity) getActivity()).omniture_pageName);
								//Trigger event
								application.mOmnitureHandler.triggerEvent(getActivity(), "socialShare", params);
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						}

					} else if (url.startsWith("infinity://TEXTUP") || url.startsWith("infinity://TEXTDOWN")) {
						
						// Only a tracking event is sent here; the font change itself is not done
						// in this code.
						if (application.enableOmnitureTracking && application.mOmnitureHandler != null) {
							
							HashMap<String, Object> params = new HashMap<String, Object>();
							
							//Load any generic params set
							if (mOmnitureParams != null && mOmnitureParams.size() > 0) {
								params.putAll(mOmnitureParams);
							}
							
							String textIncrease = "font increase";
							String textDecrease = "font decrease";
							
							// Configured labels replace the defaults only when the stored value is
							// a String.
							if (application.mOmnitureHandler.mOmnitureConfig.mCustomTypes != null && application.mOmnitureHandler.mOmnitureConfig.mCustomTypes.size() > 0) {
								Object sParam = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("textIncrease");
		
								if (sParam instanceof String) {
									textIncrease = (String)sParam;
								}
		
								sParam = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("textDecrease");
								
								if (sParam instanceof String) {
									textDecrease = (String)sParam;
								}
							}
							
							//Large Text
							if (url.contains("TEXTUP")) {
								params.put("editionPopoverTextChange", textIncrease);									
							}
							else {
								params.put("editionPopoverTextChange", textDecrease);
							}	
							
							//Add the edition name
							params.put("pageName", ((BasicActivity) getActivity()).omniture_pageName);
							application.mOmnitureHandler.triggerEvent(getActivity(), "editionPopoverTextChange", params);
						}						
					} else {
						handled = super.shouldOverrideUrlLoading(view, url);
					}

					return handled;
				}

				@Override
				@SuppressLint("NewApi")
				public WebResourceResponse shouldInterceptRequest(
						WebView view, String url) {
					try {
						//Check we're offline and it's not local
						if (!application.isNetworkAvailable() && mCacheFolder != null && mCacheFolder.size() > 0 && !TextUtils.isEmpty(url)) {							
							//Work out MD5 then we can look it up
							String filename = StaticUtils.makeMd5(url.replace("%20", " "));

							if (mCacheFolder.contains(filename)) {
								//Get the file
								File file = new File(mCachePath + filename);

								//Check exists
								if (file.exists()) {
									//return it
									InputStream filestream = new FileInputStream(file);
									String mimetype = "application/octet-stream";
									String encoding = "UTF-8";
									
									if (url.endsWith(".js")) {
										mimetype = "application/javascript";
									}

									//Serve .js files from their text content
									if (url.endsWith(".js")) {
										// Scripts are read back as text and re-wrapped as bytes
										// using the platform default charset.
										String content = StaticUtils.loadFileAsString(getActivity(), file.getAbsolutePath());
										filestream.close();
										filestream = new ByteArrayInputStream(content.getBytes());
									}

									//Add CORS headers if possible
									WebResourceResponse response = null;
									
									// The API 21 constructor can carry headers; the wildcard
									// origin lets the page, whose base URL is a fixed http host,
									// read files served from the cache.
									if (Build.VERSION.SDK_INT >= 21) {		
										Map<String, String> responseHeaders = new HashMap<String, String>();
										responseHeaders.put("Access-Control-Allow-Origin", "*");
										response = new WebResourceResponse(mimetype, encoding, 200, "OK", responseHeaders, filestream);
									}
									else {
										response = new WebResourceResponse(mimetype, encoding, filestream);	
									}
									
									return response;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Reached for non-cached URLs, missing files and any exception, letting the
					// WebView fetch normally.
					return super.shouldInterceptRequest(view, url);
				}
			};
			mWebView.setWebViewClient(client);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_reader_popover;
	}

	@Override
	protected void loadUrl() {
		try {
			if (TextUtils.isEmpty(mDownloadUrl)) {
				// A caller may preset mDownloadUrl; the argument is read only when it is empty.
				mDownloadUrl = getArguments().getString(CustomWebViewFragment.WEBVIEW_URL);
			}

			//Popover listener
			mPopoverListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {

				@Override
				public void finished(String html, boolean isCached) {
					//Parse the popover
					parsePopover(html, isCached);
				}

				@Override
				public void cancelled() {
				}

				@Override
				public void failed(DownloaderException ex) {
					try {
						// With no cached copy available, the file in the cache folder is tried
						// directly and the spinner is hidden. Any other failure marks the feed as
						// not parsed and hides the spinner.
						if (!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
							if (mDownloader != null) {
								mDownloader.fileDidNotParse(getActivity(), mDownloadUrl, "feeds", false, true, false);
								mDownloader = null;
							}
							hideLoadingSpinner();
						} else {
							//Try for the actual file if possible
							attemptLoadFromFolder();
							hideLoadingSpinner();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			//Download the popover
			downloadPopover();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void attemptLoadFromFolder() {
		try {
			// Hashes the feed URL to its cache name; nothing happens unless the name is listed,
			// the file exists and it is non-empty.
			String filename = StaticUtils.makeMd5(mDownloadUrl);

			if (mCacheFolder.contains(filename)) {
				File file = new File(mCachePath + filename);

				if (file.exists()) {
					String contents = StaticUtils.loadFileAsString(getActivity(), file.getAbsolutePath());
					if (!TextUtils.isEmpty(contents)) {
						//Parse from downloaded file
						parsePopover(contents, true);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void downloadPopover() {
		try {
			String filename = StaticUtils.makeMd5(mDownloadUrl);

			// When this build flag is on and the feed is listed in the cache folder, the network
			// is skipped entirely.
			boolean forceCache = getResources().getBoolean(R.bool.buildFlag_reader_forceCache);

			//Attempt to load from folder when enabled and the file is there
			if (forceCache && mCacheFolder.contains(filename)) {
				//Hide the loader
				if (mLoadingSpinner != null && mLoadingSpinner.getVisibility() != View.GONE) {
					mLoadingSpinner.setVisibility(View.GONE);
				}

				//Load the popover from the folder
				attemptLoadFromFolder();
			} else {
				//Set loading spinner
				if (mLoadingSpinner != null) {
					// The spinner follows the application's network check, while the retriever
					// choice below uses the PS_HttpUtils check.
					if (application.isNetworkAvailable()) {
						if (mLoadingSpinner.getVisibility() != View.VISIBLE) {
							mLoadingSpinner.setVisibility(View.VISIBLE);
						}
					} else {
						if (mLoadingSpinner.getVisibility() != View.GONE) {
							mLoadingSpinner.setVisibility(View.GONE);
						}
					}
				}

				// Check there's an internet connection
				if (PS_HttpUtils.isNetworkAvailable(getActivity())) {
					//Is WiFi
					if (PS_HttpUtils.isConnectedWifi(getActivity())) {
						mDownloader = new PS_HttpRetrieverV25(getActivity(), mDownloadUrl, "feeds", true, mPopoverListener);
					} else {
						//Already stored locally
						if (application.fileExists(mDownloadUrl)) {
							mDownloader = new PS_HttpRetrieverV25(getActivity(), mDownloadUrl, "feeds", true, true, true, mPopoverListener);	
						}
						else {
							mDownloader = new PS_HttpRetrieverV25(getActivity(), mDownloadUrl, "feeds", true, mPopoverListener);
						}		
					}
				} else {
					// Offline, send the forceCache and allowStaleCache params
					mDownloader = new PS_HttpRetrieverV25(getActivity(), mDownloadUrl, "feeds", true, true, true, mPopoverListener);
				}

				// Run the async task
				mDownloader.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void parsePopover(String html, boolean isCached) {
		try {
			// A null parse leaves the WebView unchanged, though the spinner is still hidden.
			Popover popover = PopoverParser.parsePopover(html);

			if (popover != null) {
				mPopover = popover;

				if (loadedListener != null) {
					loadedListener.loaded(popover, pageNumber);
				}

				// Do we still need to notify listener of file writing to disk
				if (mDownloader != null && !isCached && isAdded()) {
					mDownloader.fileParsedCorrectly(getActivity(), mDownloadUrl, "feeds", isCached);
					mDownloader = null;
				}

				//Now call on the UI
				if (Looper.myLooper() == Looper.getMainLooper()) {
					mWebView.loadDataWithBaseURL("http://popover.reader.example", mPopover.body, "", "utf-8", "");
				}
				else {
					mWebView.post(new Runnable() {
						public void run() {
							mWebView.loadDataWithBaseURL("http://popover.reader.example", mPopover.body, "", "utf-8", "");							
						}
					});
				}			
			}

			hideLoadingSpinner();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void hideLoadingSpinner() {
		//Hide the spinner
		try {
			if (mLoadingSpinner != null && mLoadingSpinner.getVisibility() != View.GONE) {
				// The same thread rule applies to view visibility, so off-thread callers post the
				// change to the spinner.
				if (Looper.getMainLooper().equals(Looper.myLooper())) {
					mLoadingSpinner.setVisibility(View.GONE);
				} else {
					mLoadingSpinner.post(new Runnable() {
						public void run() {
							mLoadingSpinner.setVisibility(View.GONE);
						}
					});
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

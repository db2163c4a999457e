/*
 * Downloads feed content for views and hands the parsed result to the view maker. downloadFeed
 * builds the final url and reuses one listener per url, which collects the identifiers of the
 * views waiting on it. It starts a retriever only when none is running and pushes requests that
 * arrive meanwhile onto a stack. When a download finishes, parseFeedForViews parses the text as
 * JSON or XML for each waiting view and calls displayFeedContent; on failure,
 * showNotAvailableForView tells the views instead. Both then clear the listener's entries and
 * start the most recently pushed request, so downloads run one after another.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpRetrieverV25.HttpRetrieverListenerV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.FeedDownload;
import com.sollario.infinity.components.objectified.infinity.State;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.parsers.JsonFeedParser;
import com.sollario.infinity.components.parsers.XmlFeedParser;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.PuzzleView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class FeedMinion {

	protected static final String TAG = "FeedMinion";

	//View identifiers waiting on each download listener
	protected HashMap<HttpRetrieverListenerV25, ArrayList<String>> downloadListenersMap = new HashMap<>();

	//Listeners keyed by feed url
	protected HashMap<String, HttpRetrieverListenerV25> listenersMap = new HashMap<>();

	/**
	 * Reverse of listenersMap: the full url, query appendix included, that each listener was
	 * created for.
	 */
	protected HashMap<HttpRetrieverListenerV25, String> listenersTargetMap = new HashMap<>();

	/**
	 * Time each full url was last requested or delivered, used by isDownloadedRecently to judge
	 * whether a stored copy is fresh enough.
	 */
	protected HashMap<String, Long> dataUrlTimeStamps = new HashMap<>();

	//HTTP downloader
	protected PS_HttpRetrieverV25 downloader;

	/**
	 * Requests that arrived while a download was running; one is popped, last in first out, after
	 * each finish or failure.
	 */
	protected Stack<FeedDownload> targets = new Stack<>();

	public ViewMaker viewMaker;

	/**
	 * Handles Downloading and parsing of feed content.
	 * @param target => target url for feed content
	 * @param viewIdentifier => identifier for the view to take the feed content
	 * @param viewConfiguration => the view's configuration data
	 * @param defaultState => the target view's default state to know where to place the content
	 */
	public void downloadFeed(String target, String viewIdentifier, ViewConfiguration viewConfiguration, State defaultState)
	{
		try
		{
			// Invalid urls are ignored without any not-available message.
			if(URLUtil.isValidUrl(target))
			{
				//Query parameters appended to the feed url
				String appendix = "";

				//Add kindle parameter to all URLs if kindle
				if(Build.MANUFACTURER.toLowerCase().contains("amazon"))
				{
					// A url that already carries kindle=true gets no second copy; otherwise the
					// separator depends on whether the url already has a query string.
					if(!target.contains("kindle=true"))
					{
						if(target.contains("?"))
						{
							appendix = "&kindle=true";
						}
						else
						{
							appendix = "?kindle=true";
						}
					}
				}

				// Product urls, matched case-insensitively against the urls_products string
				// resource, also carry the user locale.
				if(target.toLowerCase().contains(this.viewMaker.fragment.getString(R.string.urls_products)))
				{
					appendix = appendix + "&locale=" + InfinityApplication.userLocale;
				}
				// The listener is keyed by the full url, so several views asking for the same feed
				// share one listener and one download.
				HttpRetrieverListenerV25 currentListener = listenersMap.get(target + appendix);
				if(currentListener == null)
				{
					currentListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25()
					{

					 	@Override
					 	public void finished(String content, boolean fromCache)
						{
							// The listener passes itself so parseFeedForViews can find its waiting
							// views and its url.
							parseFeedForViews(this, content, fromCache);
						}

						@Override
						public void cancelled()
						{
							// Cancellation only frees the download slot and removes the progress
							// view; the listener's entries and the stack are left as they are.
							downloader = null;
							viewMaker.removeProgressView();
						}

						@Override
						public void failed(DownloaderException ex)
						{
							// The cache key is the full url the listener was created for.
							String cacheKey = listenersTargetMap.get(this);
							// Neither error leaves anything to show, so the waiting views are told.
							// Other errors also report the file as unparsed. Both free the download
							// slot.
							if(!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE))
							{
								if(downloader != null)
								{
									if(viewMaker != null)
									{
										if(viewMaker.fragment != null)
										{
											if(viewMaker.fragment.isAdded())
											{
												downloader.fileDidNotParse(viewMaker.fragment.getActivity(), cacheKey, "feeds", false, true, false);
												downloader = null;
											}
										}
									}
								}
							}
							// The slot is cleared in every case, so showNotAvailableForView can
							// start the next queued target.
							downloader = null;
							showNotAvailableForView(this);
							viewMaker.removeProgressView();
						}
					};
					listenersMap.put(target + appendix, currentListener);
					listenersTargetMap.put(currentListener, target + appendix);
				}
				ArrayList<String> viewIds = downloadListenersMap.get(currentListener);
				if(viewIds == null)
				{
					viewIds = new ArrayList<>();
					downloadListenersMap.put(currentListener, viewIds);
				}
				// A view asking twice for the same url is recorded once.
				if(!viewIds.contains(viewIdentifier))
				{
					viewIds.add(viewIdentifier);
				}
				// Only one retriever runs at a time; while one is active the request goes onto the
				// stack in the else branch below.
				if(downloader == null)
				{
					// A feed fetched or stored within its refresh window uses the longer
					// constructor form; otherwise the request time is stamped and the choice
					// depends on the network and on a stored file.
					if(isDownloadedRecently(target + appendix))
					{
						downloader = new PS_HttpRetrieverV25(viewMaker.fragment.getActivity(), target + appendix, "feeds", true, true, true, currentListener);
					}
					else
					{
						// Stamped at request time, so a second request inside the refresh window
						// counts as recent even before parsing finishes.
						dataUrlTimeStamps.put(target + appendix, System.currentTimeMillis());
						if(viewMaker.fragment.application.isNetworkAvailable())
						{
							// On Wi-Fi the short form is used; off Wi-Fi the long form is used
							// when a stored file for the url exists.
							if(PS_HttpUtils.isConnectedWifi(viewMaker.fragment.getActivity()))
							{
								downloader = new PS_HttpRetrieverV25(viewMaker.fragment.getActivity(), target + appendix, "feeds", true, currentListener);
							}
							else
							{
								if(viewMaker.fragment.application.fileExists(target + appendix))
								{
									downloader = new PS_HttpRetrieverV25(viewMaker.fragment.getActivity(), target + appendix, "feeds", true, true, true, currentListener);
								}
								else
								{
									downloader = new PS_HttpRetrieverV25(viewMaker.fragment.getActivity(), target + appendix, "feeds", true, currentListener);
								}
							}
						}
						else
						{
							// Offline with no stored file, the view is told at once and downloader
							// stays null, so nothing executes here and queued targets wait for the
							// next finished download.
							if(viewMaker.fragment.application.fileExists(target + appendix))
							{
								downloader = new PS_HttpRetrieverV25(viewMaker.fragment.getActivity(), target + appendix, "feeds", true, true, true, currentListener);
							}
							else
							{
								tellViewFeedNotAvailable(viewConfiguration);
							}
						}
					}
					if(downloader != null)
					{
						downloader.execute();
					}
				}
				else
				{
					// With the slot busy, the request is queued only if it could later succeed,
					// online or from a stored file; otherwise the view is told now.
					if(viewMaker.fragment.application.isNetworkAvailable() || viewMaker.fragment.application.fileExists(target + appendix))
					{
						FeedDownload nextTarget = new FeedDownload();
						// Without the appendix, which downloadFeed adds again when it is popped.
						nextTarget.target = target;
						nextTarget.identifier = viewIdentifier;
						nextTarget.viewConfiguration = viewConfiguration;
						nextTarget.state = defaultState;
						// The stack gives the most recent request priority over older ones.
						targets.push(nextTarget);
					}
					else
					{
						tellViewFeedNotAvailable(viewConfiguration);
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}


	/**
	 * Detects if the feed has been downloaded recently.
	 */
	protected boolean isDownloadedRecently(String target)
	{
		try
		{
			// A stamp from this session takes precedence over the stored file's modification time.
			Long feedTimeStamp = dataUrlTimeStamps.get(target);
			if(feedTimeStamp != null)
			{
				// compareTimeDiff returning true means stale, so the feed is not recent.
				if(compareTimeDiff(feedTimeStamp, target))
				{
					return false;
				}
			}
			else
			{
				if(viewMaker != null)
				{
					if(viewMaker.fragment != null)
					{
						if(viewMaker.fragment.application != null)
						{
							File feedFile = viewMaker.fragment.application.getExistingFileForUrl(target);
							if(feedFile != null)
							{
								long existingTimeStamp = feedFile.lastModified();
								if(compareTimeDiff(existingTimeStamp, target))
								{
									return false;
								}
							}
							else
							{
								// No stored file means there is nothing recent to use.
								return false;
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Reached when the stamp or file is still fresh, when viewMaker, its fragment or the
		// application is missing, or after an exception.
		return true;
	}

	/**
	 * Returns true when the feed should be refreshed
	 */
	protected boolean compareTimeDiff(Long existingTimeStamp, String target)
	{
		// A null stamp is treated as now, which gives a difference of 0.
		long currentTimeStamp = System.currentTimeMillis();
		long downloadTimeStamp = existingTimeStamp != null ? existingTimeStamp : currentTimeStamp;
		long diff = currentTimeStamp - downloadTimeStamp;
		// A zero difference counts as needing refresh, so a stamp taken in the same millisecond is
		// never treated as fresh.
		if(diff == 0)
		{
			return true;
		}
		else
		{
			//Feeds are refreshed after 5 minutes
			if(target.contains("get_editions_android.aspx"))
			{
				//Edition lists are refreshed after 1 hour
				if(diff > DateUtils.HOUR_IN_MILLIS)
				{
					return true;
				}
			}
			else
			{
				// Example: a feed fetched 400000 ms ago is refreshed because that exceeds 300000
				// ms (five minutes), while an edition list of the same age is kept until it passes
				// 3600000 ms.
				if(diff > 300000)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This sends the feed content to the target view(s)
	 */
	protected void parseFeedForViews(HttpRetrieverListenerV25 currentListener, String rawFeedContent, boolean fromCache)
	{
		try
		{
			// The raw text is parsed once per waiting view, because each view's configuration
			// supplies its own data root path.
			ArrayList<String> viewIds = downloadListenersMap.get(currentListener);
			String listenerTarget = listenersTargetMap.get(currentListener);
			for(String identifier : viewIds)
			{
				ViewConfiguration viewConfig = this.viewMaker.viewConfigurations.get(identifier);
				if(viewConfig == null)
				{
					viewConfig = this.viewMaker.uniqueConfigurations.get(identifier);
				}
				if(viewConfig == null)
				{
					if(identifier.contains("_"))
					{
						// Identifiers like "list_3" fall back to the configuration of "list", the
						// text before the first underscore.
						String base = identifier.substring(0, identifier.indexOf("_"));
						if(this.viewMaker.viewConfigurations.containsKey(base))
						{
							viewConfig = this.viewMaker.viewConfigurations.get(base);
						}
						else if(this.viewMaker.uniqueConfigurations.containsKey(base))
						{
							viewConfig = this.viewMaker.uniqueConfigurations.get(base);
						}
					}
				}
				// Views with no chosen state use "default"; the state is resolved for the current
				// orientation.
				String chosenStateName = this.viewMaker.chosenStates.get(identifier);
				if(chosenStateName == null)
				{
					chosenStateName = "default";
				}
				State chosenState = StateMinion.getChosenState(viewConfig, chosenStateName, viewMaker.isPortrait);
				ArrayList<FeedContent> feedContent = parseFeed(rawFeedContent, viewConfig, fromCache, listenerTarget);
				// A view whose parse yields nothing is skipped; the other views still get their
				// content.
				if(feedContent != null)
				{
					//Populate the view with the feed content
					this.viewMaker.displayFeedContent(feedContent, viewConfig, identifier, chosenState, null);
				}
			}
			// Entries are cleared before the next target starts, so a popped request for the same
			// url creates a fresh listener.
			listenersMap.remove(listenerTarget);
			downloadListenersMap.remove(currentListener);
			listenersTargetMap.remove(currentListener);
			if(targets.size() > 0)
			{
				FeedDownload downloadTarget = targets.pop();
				downloadFeed(downloadTarget.target, downloadTarget.identifier, downloadTarget.viewConfiguration, downloadTarget.state);
			}
			// Stamped on delivery, so isDownloadedRecently measures freshness from when content
			// last arrived.
			dataUrlTimeStamps.put(listenerTarget, System.currentTimeMillis());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Parses feed from the rawFeedContent
	 */
	protected ArrayList<FeedContent> parseFeed(String rawFeedContent, ViewConfiguration viewConfig, boolean fromCache, String listenerTarget)
	{
		try
		{
			ArrayList<FeedContent> feedContent = null;
			// The format is chosen by the first character: "{" or "[" means JSON, "<" means XML,
			// and anything else yields no content.
			if(rawFeedContent.startsWith("{") || rawFeedContent.startsWith("["))
			{
				JsonFeedParser jsonParser = new JsonFeedParser();
				if(viewMaker.fragment != null)
				{
					if(viewMaker.fragment.isAdded())
					{
						// Whether empty arrays are returned comes from a boolean resource, read
						// only while the fragment is attached.
						jsonParser.returnsEmptyArray = viewMaker.fragment.getResources().getBoolean(R.bool.returnEmptyArrays);
					}
				}
				feedContent = jsonParser.parse(rawFeedContent, viewConfig.dataRootPath);
			}
			else if(rawFeedContent.startsWith("<"))
			{
				XmlFeedParser xmlParser = new XmlFeedParser();
				InputStream stream = new ByteArrayInputStream(rawFeedContent.getBytes());
				feedContent = xmlParser.parse(stream, viewConfig.dataRootPath);
			}
			if(feedContent != null)
			{
				// Success is reported once per download: downloader is nulled afterwards, so later
				// views parsing the same text report nothing.
				if(downloader != null)
				{
					if(viewMaker != null)
					{
						if(viewMaker.rootView != null)
						{
							downloader.fileParsedCorrectly(viewMaker.rootView.getContext(),  listenerTarget, "feeds", fromCache);
							downloader = null;
						}
					}
				}
				feedContent.trimToSize();
				return feedContent;
			}
			else
			{
				// Failure is reported only if no earlier view has already reported for this
				// download.
				if(downloader != null)
				{
					downloader.fileDidNotParse(viewMaker.rootView.getContext(), listenerTarget, "feeds", fromCache, true, false);
					downloader = null;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Informs target view(s) that their feed content is not available
	 */
	protected void showNotAvailableForView(HttpRetrieverListenerV25 currentListener)
	{
		try
		{
			//Views waiting on the failed download
			ArrayList<String> viewIds = downloadListenersMap.get(currentListener);
			// A listener with no waiting views does nothing, not even popping the stack.
			if(viewIds != null)
			{
				String listenerTarget = listenersTargetMap.get(currentListener);

				//Tell each waiting view that its feed is unavailable
				for(String targetView : viewIds)
				{
					ViewConfiguration viewConfig = this.viewMaker.viewConfigurations.get(targetView);
					if(viewConfig == null)
					{
						viewConfig = this.viewMaker.uniqueConfigurations.get(targetView);
					}
					if(viewConfig == null)
					{
						if(targetView.contains("_"))
						{
							String base = targetView.substring(0, targetView.indexOf("_"));
							if(this.viewMaker.viewConfigurations.containsKey(base))
							{
								viewConfig = this.viewMaker.viewConfigurations.get(base);
							}
							else if(this.viewMaker.uniqueConfigurations.containsKey(base))
							{
								viewConfig = this.viewMaker.uniqueConfigurations.get(base);
							}
						}
					}
					// Configuration lookup follows parseFeedForViews, including the underscore
					// fallback; a null configuration is ignored by tellViewFeedNotAvailable.
					tellViewFeedNotAvailable(viewConfig);
				}
				listenersMap.remove(listenerTarget);
				downloadListenersMap.remove(currentListener);
				listenersTargetMap.remove(currentListener);
				// The next queued target starts after a failure, just as after a success.
				if(targets.size() > 0)
				{
					FeedDownload downloadTarget = targets.pop();
					downloadFeed(downloadTarget.target, downloadTarget.identifier, downloadTarget.viewConfiguration, downloadTarget.state);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * This calls the view to tell it's feed content isn't available
	 */
	protected void tellViewFeedNotAvailable(ViewConfiguration viewConfig)
	{
		if(viewConfig != null)
		{
			try
			{
				// The view is found by its configuration identifier within generatedView.
				View viewToShow = this.viewMaker.generatedView.findViewWithTag(viewConfig.identifier);
				if(viewToShow != null)
				{
					// Only puzzle and collection views have a not-available display; views of
					// other types are left unchanged.
					switch(viewConfig.type)
					{
						case "PSLPuzzleView":
							((PuzzleView) viewToShow).showNotAvailableOffline();
							break;
						case "PSLCollectionView":
							((InfinityRecyclerView) viewToShow).showNotAvailableOffline();
							break;
					}
				}
				else
				{
					Log.v("DevTag", "Target view for telling is not available");
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}

/*
 * Keeps download-related views in step with edition downloads. The constructor builds a listener
 * that the download manager calls. Its start, resume, finish and cancel callbacks go to
 * changeState, which moves the views registered for an edition guid in downloadViewMap and
 * progressViewMap to a new state. Its progress callbacks go to updateProgress, which records the
 * percentage and fires progressUpdate events on the progress views. isDownloadingTarget and
 * isDownloadedTarget answer from the edition data source and the manager's queue, and destroy
 * unregisters the listener and drops the references.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.text.TextUtils;
import android.view.View;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DownloadMinion{

	public static final String TAG = "DownloadMinion";

	/**
	 * Set by setListener from the application; stays null if the fragment or application was not
	 * ready at that point.
	 */
	public InfinityDownloadManager downloadManager;

	//Viewmaker reference
	public ViewMaker viewMaker;

	//DataSource for product editions
	public PS_EditionDataSource editionDataSource;

	//Map between edition and views placed in downloads
	public HashMap<String, ArrayList<String>> downloadViewMap;

	//Map between edition and views placed in progresses
	public HashMap<String, ArrayList<String>> progressViewMap;

	//Map between edition and it's current download progress
	public HashMap<String, Integer> downloadsProgress;

	//Download listener
	protected Listeners.EditionChangeListener editionChangeListener;

	/**
	 * Creates a new download minion and registers it with the download manager
	 */
	public DownloadMinion(ViewMaker _viewMaker)
	{
		this.viewMaker = _viewMaker;
		this.downloadViewMap = new HashMap<>();
		this.progressViewMap = new HashMap<>();
		this.downloadsProgress = new HashMap<>();
		// Each callback maps a manager event to a view state name: start and resume give
		// "downloading", finish gives "downloaded", and cancel returns views to the application's
		// default state; pause and the two delete callbacks do nothing.
		editionChangeListener = new Listeners.EditionChangeListener()
		{

			@Override
			public void resumeDownload(String guid) {
				changeState("downloading", guid);
			}

			@Override
			public void pauseDownload(String guid) {

			}

			@Override
			public void downloadStarted(String guid) {
				changeState("downloading", guid);
			}

			@Override
			public void downloadFinished(String guid) {
				changeState("downloaded", guid);
			}

			@Override
			public void progressUpdate(String guid, int progress) {
				updateProgress(guid, progress);
			}

			@Override
			public void deletePage(String pageguid) {

			}

			@Override
			public void deleteEdition(String editionguid) {

			}

			@Override
			public void cancelDownload(String guid)
			{
				if(viewMaker != null)
				{
					if(viewMaker.fragment != null)
					{
						if(viewMaker.fragment.isAdded())
						{
							// When the configured default state is not literally "default", views
							// first receive "default" and then the configured default, in that
							// order.
							if(!viewMaker.fragment.application.defaultState.equals("default"))
							{
								changeState("default", guid);
							}
							changeState(viewMaker.fragment.application.defaultState, guid);
						}
					}
				}
			}

		};
		// Registration needs viewMaker.fragment.application to be set already; otherwise the
		// exception in setListener is caught and the minion receives no manager events.
		setListener();
	}

	public void setListener()
	{
		try
		{
			InfinityApplication application = viewMaker.fragment.application;
			if(application != null)
			{
				downloadManager = (InfinityDownloadManager) application.getDownloadManager();
				if(downloadManager != null)
				{
					if(downloadManager.downloadChangeListeners != null)
					{
						// The contains check keeps the same listener from being added twice, so
						// calling setListener again does not double every callback.
						if(!downloadManager.downloadChangeListeners.contains(editionChangeListener))
						{
							downloadManager.downloadChangeListeners.add(editionChangeListener);
						}
					}
					// The data source is taken from the manager even when the listener list is
					// null; isDownloadingTarget and isDownloadedTarget depend on it and fall back
					// to false without it.
					editionDataSource = downloadManager.getEditionDataSource();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Changes the state of the download and progress view
	 * @param newState => new state to apply to the views registered for the download
	 * @param guid => edition guid of the download
	 */
	public void changeState(String newState, String guid)
	{
		try
		{
			if(viewMaker != null)
			{
				if(viewMaker.fragment != null)
				{
					// Views are only touched while the fragment is attached; otherwise the call
					// changes nothing.
					if(viewMaker.fragment.isAdded())
					{
						// A guid with no registered download views skips this block, but its
						// progress views below are still updated.
						ArrayList<String> downloadViews = downloadViewMap.get(guid);
						if(downloadViews != null)
						{
							boolean remove = false;
							for(String identifier : downloadViews)
							{
								String positionId = "";
								viewMaker.stateMinion.updateView(identifier, newState);

								//On completion fire the DownloadComplete events; on returning to the default state also reset the progress targets
								if(newState.equalsIgnoreCase("downloaded")) {
									// The DownloadComplete events run on the view found by tag,
									// and the guid is marked so its entry is dropped and later
									// state changes skip these views; "downloaded" is matched
									// ignoring case, while the default state must match exactly.
									View downloadView = viewMaker.rootView.findViewWithTag(identifier);
									viewMaker.eventMinion.doEvents(downloadView, "DownloadComplete");
									remove = true;
								}
								else if(newState.equals(viewMaker.fragment.application.defaultState))
								{
									// The configuration is looked up in viewConfigurations first
									// and uniqueConfigurations second.
									ViewConfiguration config = viewMaker.viewConfigurations.get(identifier);
									if(config == null)
									{
										config = viewMaker.uniqueConfigurations.get(identifier);
									}
									if(config != null)
									{
										ArrayList<Event> events = config.events.get("progressUpdate");
										if(events != null && events.size() > 0)
										{
											if(identifier.contains("_"))
											{
												// The position suffix is the text after the last
												// underscore, so identifier "button_4" gives "4".
												positionId = identifier.substring(identifier.lastIndexOf("_") + 1);
											}
											for(Event toFire : events)
											{
												if(toFire.params != null && toFire.params.size() > 0)
												{
													String targetId = toFire.params.get("target");
													if(!positionId.equals(""))
													{
														// Example: a progressUpdate event with target "bar"
														// on view "button_4" resets view "bar_4"; without an
														// underscore in the identifier the target is used
														// unchanged.
														targetId = targetId + "_" + positionId;
													}
													if(!TextUtils.isEmpty(targetId)) {
														viewMaker.stateMinion.updateView(targetId, newState);
													}
												}
											}
										}
									}
								}
							}
							// The entry is removed only after the loop, once every view for the
							// guid has received the new state.
							if(remove) {
								downloadViewMap.remove(guid);
							}
						}

						ArrayList<String> progressViews = progressViewMap.get(guid);
						if(progressViews != null)
						{
							for(String identifier : progressViews)
							{
								// Progress views get the same state with none of the extra
								// handling above.
								viewMaker.stateMinion.updateView(identifier, newState);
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
	}

	/**
	 * Fires progress update event for progress views.
	 * @param progress => new progress for download
	 */
	protected void updateProgress(String guid, int progress)
	{
		try
		{
			// Stored before the events fire, so getDownloadProgress already returns the new value
			// while they run.
			downloadsProgress.put(guid, progress);
			ArrayList<String> progressViews = progressViewMap.get(guid);
			if(progressViews != null)
			{
				for(String identifier : progressViews)
				{
					// Views are found by tag in rootView; identifiers with no matching view are
					// skipped.
					View toUpdate = viewMaker.rootView.findViewWithTag(identifier);
					if(toUpdate != null) {
						viewMaker.eventMinion.doEvents(toUpdate, "progressUpdate");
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
	 * Returns the progress of the product's download.
	 */
	public int getDownloadProgress(String guid)
	{
		try
		{
			// A guid that never reported progress, or any exception, yields 0.
			if(downloadsProgress.containsKey(guid))
			{
				return downloadsProgress.get(guid);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return 0;
	}


	/**
	 * Detects if the edition associated with this
	 * download guid is downloading or waiting to download
	 */
	public boolean isDownloadingTarget(String guid)
	{
		try
		{
			PS_EditionModel edition = editionDataSource.getEdition(guid);
			if(edition != null)
			{
				// Editions that are queued count as downloading, as well as those actively
				// downloading.
				if(edition.download_state == PS_EditionModel.STATE_DOWNLOADING || edition.download_state == PS_EditionModel.STATE_QUEUED)
				{
					return true;
				}
			}

			//Looking in download manager's downloading queue
			if(downloadManager.mEditionsToDownload != null)
			{
				if(downloadManager.mEditionsToDownload.size() > 0)
				{
					// An edition whose database state does not match can still be waiting in the
					// manager's queue; entries match on editionguid.
					for(PS_Edition waitingEdition : downloadManager.mEditionsToDownload)
					{
						if(waitingEdition.editionguid.equals(guid))
						{
							return true;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Any exception, such as a missing data source or manager, yields false.
		return false;
	}

	/**
	 * Detects if the target edition is currently
	 * downloaded
	 * @param guid => edition guid to detect
	 */
	public boolean isDownloadedTarget(String guid)
	{
		try
		{
			PS_EditionModel edition = editionDataSource.getEdition(guid);
			if(edition != null)
			{
				// Only STATE_DOWNLOADED counts; queued or downloading editions return false.
				if(edition.download_state == PS_EditionModel.STATE_DOWNLOADED)
				{
					return true;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * After this, changeState returns early because viewMaker is null, and a later setListener
	 * call registers nothing.
	 */
	public void destroy()
	{
		try
		{
			downloadManager.downloadChangeListeners.remove(editionChangeListener);
			editionChangeListener = null;
			editionDataSource = null;
			downloadManager = null;
			viewMaker = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Removes the tag from each edition's list in both maps; lists left empty stay in the maps
	 * under their guid.
	 */
	public void removeViewFromDownloads(String viewTag) {
		//Check for download listeners
		Set<Map.Entry<String, ArrayList<String>>> downloads = downloadViewMap.entrySet();
		// loop elements
		Iterator<Map.Entry<String,ArrayList<String>>> downloadIt=downloads.iterator();

		while (downloadIt.hasNext())
		{
			Map.Entry<String,ArrayList<String>> entry=downloadIt.next();
			String key = entry.getKey();
			ArrayList<String> value = entry.getValue();
			value.remove(viewTag);
			downloadViewMap.put(key, value);
		}

		//Check for download progress listeners
		Set<Map.Entry<String, ArrayList<String>>> progresses = progressViewMap.entrySet();
		// loop elements
		Iterator<Map.Entry<String,ArrayList<String>>> progressIt=progresses.iterator();

		while (progressIt.hasNext())
		{
			Map.Entry<String,ArrayList<String>> entry=progressIt.next();
			String key = entry.getKey();
			ArrayList<String> value = entry.getValue();
			value.remove(viewTag);
			progressViewMap.put(key, value);
		}
	}
}

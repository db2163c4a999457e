/*
 * Limits how many editions download at once and forwards every download lifecycle callback from
 * the base manager to the registered EditionChangeListeners. A request that arrives when the limit
 * is reached is pushed onto mEditionsToDownload instead of being started. downloadStarted and
 * resumeDownload count a guid as running through downloadAdded. downloadFinished, cancelDownload,
 * deleteEdition and downloadInterupted release it through downloadRemoved, which then starts the
 * newest waiting edition. Starting a download and deleting an edition can also emit analytics
 * events from the application's tracking settings, and a finished edition triggers a popover fetch
 * into its folder.
 */
package com.sollario.infinity.components.manager;

import android.content.Context;
import android.os.Bundle;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.reader.downloads.InfinityEditionDownloader;
import com.sollario.infinity.reader.downloads.PopoverDownloader;
import com.sollario.readersdkv3.core.PS_NotificationHelper;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.download.PS_DownloadManager;
import com.sollario.readersdkv3.download.PS_EditionDownloader;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

public class InfinityDownloadManager extends PS_DownloadManager {
	
	/**
	 * Upper bound checked against currentDownloads; with 1, any request made while a guid is
	 * counted waits on the stack.
	 */
	public static final int MAX_DOWNLOADS = 1;
	
	/**
	 * Always equals the size of countedDownloads, because both change together, so a repeated
	 * start or finish callback for the same guid moves it only once.
	 */
	public int currentDownloads = 0;
	/** The editions counted in currentDownloads. */
	protected HashSet<String> countedDownloads = new HashSet<String>();
	/**
	 * A concurrent queue lets listeners be added or removed while a callback loop is iterating,
	 * without ConcurrentModificationException.
	 */
	public ConcurrentLinkedQueue<Listeners.EditionChangeListener> downloadChangeListeners = new ConcurrentLinkedQueue<Listeners.EditionChangeListener>();
	/**
	 * A Stack, so when a slot frees up, the most recently requested edition starts first.
	 */
	public Stack<PS_Edition> mEditionsToDownload = new Stack<PS_Edition>();
	
	public InfinityDownloadManager(V3_Application pApplication, PS_NotificationHelper pNotificationHelper) {
		super(pApplication, pNotificationHelper);
	}
	
	@Override
	public void downloadEdition(PS_Edition pEdition, Context pContext, boolean pAddToTop) {
		// The count is not raised here, only in downloadStarted and resumeDownload, so this check
		// sees only downloads that have already reported.
		if (currentDownloads < MAX_DOWNLOADS){
			 super.downloadEdition(pEdition, pContext, pAddToTop);
		}else{
			// Waits until a download ends (downloadRemoved), and is tracked when it starts.
			mEditionsToDownload.push(pEdition);
			return;
		}
		
		// Tracking is best-effort: any exception, including the cast of application, is printed
		// and the already-started download is unaffected.
		try{	
			if (application != null){
				InfinityApplication infinityApplication = (InfinityApplication) application;
				// The same packet is sent once for each config that has a "download" event and
				// whose provider name matches, ignoring case.
				if (infinityApplication.trackingConfigs != null && infinityApplication.trackingConfigs.size() > 0){
					Bundle packet = new Bundle();
					packet.putString("EDITIONGUID", pEdition.editionguid);
					packet.putString("PUBLICATIONNAME", pEdition.pubName);
					packet.putString("editionDate", pEdition.date);
					packet.putString("EDITIONNAME", pEdition.name);
					packet.putString("PUBLICATIONGUID", pEdition.pubguid);
					packet.putString("pageCount", pEdition.pages);
					
					for(TrackingConfig trackingConfig : infinityApplication.trackingConfigs) {
						if (trackingConfig.events != null && trackingConfig.events.size() > 0){
							TrackingEvent event = trackingConfig.events.get("download");
							if (event != null){
								
								if (trackingConfig.provider.equalsIgnoreCase("Google Analytics")){
									TrackingMinion.trackSpecialOnGA(event, packet);
								}
							}
						}
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	protected PS_EditionDownloader getEditionDownloader() {
		// Overridden so the base manager receives an InfinityEditionDownloader.
		return new InfinityEditionDownloader();
	}
	
	@Override
	public void resumeDownload(String pEditionGuid) {
		super.resumeDownload(pEditionGuid);
		for (Listeners.EditionChangeListener listener : downloadChangeListeners){
			if (listener != null)
				listener.resumeDownload(pEditionGuid);
		}
		// A resumed download takes a slot again; downloadAdded ignores a guid that is already
		// counted.
		downloadAdded(pEditionGuid);
	}

	
	@Override
	public void cancelDownload(String pEditionGuid) {
		super.cancelDownload(pEditionGuid);
		for (Listeners.EditionChangeListener listener : downloadChangeListeners){
			if (listener != null)
				listener.cancelDownload(pEditionGuid);
		}	
		// Frees the slot after listeners are told, which may immediately start a waiting edition.
		downloadRemoved(pEditionGuid);
	}
	
	@Override
	public void deleteEdition(String pGuid) {
		// Read before the base deletion so its fields are still available for the delete event
		// below.
		PS_EditionModel edition = getEditionDataSource().getEdition(pGuid);
		super.deleteEdition(pGuid);
		for (Listeners.EditionChangeListener listener : downloadChangeListeners){
			if (listener != null){
				listener.deleteEdition(pGuid);
			}
		}
		downloadRemoved(pGuid);
		
		// The event carries a PS_Edition rebuilt from the stored model, with the integer pageCount
		// turned into a string.
		if (application != null && edition != null){
			InfinityApplication infinityApplication = (InfinityApplication) application;
			if (infinityApplication.enableOmnitureTracking && infinityApplication.mOmnitureHandler != null){
				PS_Edition pEdition = new PS_Edition();
				pEdition.date = edition.date;
				pEdition.name = edition.name;
				pEdition.editionguid = edition.guid;
				pEdition.lastmodified = edition.lastModified;
				pEdition.pages = Integer.toString(edition.pageCount);
				pEdition.pubguid = edition.pubGuid;
				pEdition.pubName = edition.pubName;
				
				HashMap<String, Object> contextData = new HashMap<String, Object>();
				contextData.put("edition", pEdition);
				infinityApplication.mOmnitureHandler.triggerEvent(context, "editionDelete", contextData);
			}
		}
	}

	@Override
	public void pauseDownload(String pEditionGuid) {
		super.pauseDownload(pEditionGuid);
		for (Listeners.EditionChangeListener listener : downloadChangeListeners){
			if (listener != null)
				listener.pauseDownload(pEditionGuid);
		}
	}
	
	@Override
	public void downloadFinished(String pEditionGuid) {
		super.downloadFinished(pEditionGuid);
		for (Listeners.EditionChangeListener listener : downloadChangeListeners){
			if (listener != null)
				listener.downloadFinished(pEditionGuid);
		}
		// The slot is released before the popover fetch, so a waiting edition can start alongside
		// it.
		downloadRemoved(pEditionGuid);

		// The finished edition's popovers and their assets are fetched too, for offline reading.
		PS_EditionModel edition = getEditionDataSource().getEdition(pEditionGuid);
		if (edition != null) {
			PopoverDownloader popoverDownloader = new PopoverDownloader();
			popoverDownloader.context = application;
			popoverDownloader.publicationGuid = edition.pubGuid;
			popoverDownloader.editionGuid = pEditionGuid;
			// Example: for pubGuid P and edition E this gives "<filesDir>/pdfs/P/E/".
			popoverDownloader.folderPath = application.getFilesDir().toString() + "/pdfs/" + edition.pubGuid + "/" + pEditionGuid + "/";
			popoverDownloader.downloadPopovers();
		}
	}
	
	@Override
	public void downloadStarted(String pEditionGuid) {
		super.downloadStarted(pEditionGuid);
		for (Listeners.EditionChangeListener listener : downloadChangeListeners){
			if (listener != null)
				listener.downloadStarted(pEditionGuid);
		}
		// Counts the started edition so further requests are held back while the limit is reached.
		downloadAdded(pEditionGuid);
	}
	
	@Override
	public void deletePage(String pGuid) {
		super.deletePage(pGuid);
		for (Listeners.EditionChangeListener listener : downloadChangeListeners){
			if (listener != null)
				listener.deletePage(pGuid);
		}		
	}
	
	@Override
	public void updateEditionProgress(String pEditionGuid, int pProgress) {
		super.updateEditionProgress(pEditionGuid, pProgress);
		for (Listeners.EditionChangeListener listener : downloadChangeListeners){
			if (listener != null)
				listener.progressUpdate(pEditionGuid, pProgress);
		}
	}
	
	/**
	 * Decrements only when the guid was counted, then pops a waiting edition whether or not
	 * anything was released. Example with MAX_DOWNLOADS 1: A runs, then B and C are pushed. When A
	 * finishes, the count drops to 0 and C is started first. Because downloadEdition re-enters
	 * with the lowered count, C passes its limit check instead of being pushed back.
	 */
	protected void downloadRemoved(String pEditionGuid) {
		try{
			if (countedDownloads.remove(pEditionGuid))
				currentDownloads--;
			if (mEditionsToDownload.size() > 0){
				downloadEdition(mEditionsToDownload.pop(), application, true);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The set decides whether the count rises, so starting and resuming the same guid adds it
	 * once.
	 */
	protected void downloadAdded(String pEditionGuid) {
		try{
			if (countedDownloads.add(pEditionGuid))
				currentDownloads++;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void downloadInterupted() {
		// The guid is taken from the downloader before the base handler runs, and listeners are
		// sent a cancel for it only afterwards.
		String guid = null;
		if (downloader != null) {
			guid = downloader.getEditionGuid();
			downloadRemoved(guid);
		}
			
		super.downloadInterupted();
		
		if (guid != null){
			for (Listeners.EditionChangeListener listener : downloadChangeListeners){
				if (listener != null){
					listener.cancelDownload(guid);
				}
			}
		}
	}
}

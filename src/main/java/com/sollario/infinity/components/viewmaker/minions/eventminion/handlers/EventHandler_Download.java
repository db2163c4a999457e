/*
 * Handles download events: it works out which edition an event refers to, fills in missing details
 * when it can, and starts the download when the app allows access. download validates the edition
 * built by editionFromEvent. When that edition is incomplete, it falls back to the publication's
 * latest edition, an edition list requested for the publication, or the app's latest edition.
 * commenceEditionDownload does the access check and either starts the download or opens the
 * publication's popup view. Failure toasts are posted to the root view when off the main thread,
 * because a Toast needs a Looper thread.
 */
package com.sollario.infinity.components.viewmaker.minions.eventminion.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.sollario.infinity.R;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.HashMap;

public class EventHandler_Download extends EventHandler_Basic {

    public EventHandler_Download(EventMinion minion){
        super(minion);
    }

    /**
     * Requires network and a free download slot. When offline it shows a toast without popping the
     * bubble, and once currentDownloads reaches MAX_DOWNLOADS nothing further happens. An edition
     * that passes verifyEdition is started directly, in the else branch at the end.
     */
    public void download(final Event event, FeedContent itemData){
        try {
            InfinityDownloadManager downloadManager = (InfinityDownloadManager) mApplication.getDownloadManager();

            if(mApplication.isNetworkAvailable()) {
                if (downloadManager.currentDownloads < InfinityDownloadManager.MAX_DOWNLOADS) {
                    final PS_Edition editionToDownload = editionFromEvent(event, itemData);

                    if (!verifyEdition(editionToDownload)) {
                        // For an incomplete edition that has a publication guid, the publication's
                        // latest edition known to the app is tried first, and the edition list is
                        // requested only when that lookup gives nothing usable.
                        if(StaticUtils.isNotEmptyOrNull(editionToDownload.pubguid)) {
                            PS_Edition latestEdition = mApplication.getLatestEditionForPublication(editionToDownload.pubguid);
                            // A null result, or one for another publication, goes to the request
                            // below, while a matching but incomplete edition ends in a toast and a
                            // pop.
                            if (latestEdition != null && editionToDownload.pubguid.equals(latestEdition.pubguid)) {
                                if (verifyEdition(latestEdition)) {
                                    commenceEditionDownload(latestEdition, event);
                                } else {
                                    // Toast.makeText needs a thread with a Looper, so off the main
                                    // thread the toast is posted to the root view, which runs it
                                    // on the UI thread.
                                    if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                        Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                    } else {
                                        mViewMaker.rootView.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                    popEventBubble();
                                }
                            }else{
                                // The progress dialog is shown before the request and is hidden
                                // inside the listener.
                                mViewMaker.showProgressDialog(true, null, mApplication.getString(R.string.dialogs_progressDownloadingEdition));
                                Listeners.EditionsListener editionsListener = new Listeners.EditionsListener() {
                                    @Override
                                    public void complete(ArrayList<PS_Edition> editions) {
                                        try{
                                            // The callback may come after the screen has gone, so
                                            // it acts only while the view maker and its fragment
                                            // are still present and added. Only the first edition
                                            // in the list is considered.
                                            if (editions != null && editions.size() > 0
                                                    && mViewMaker != null
                                                    && mViewMaker.fragment != null
                                                    && mViewMaker.fragment.isAdded()) { //Make sure fragment is still in place
                                                mViewMaker.showProgressDialog(false, null, null);
                                                final PS_Edition edition = editions.get(0);
                                                if (verifyEdition(edition)) {
                                                    try {
                                                        commenceEditionDownload(edition, event);
                                                    } catch (NullPointerException npe) {
                                                        if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                                            Toast.makeText(mActivity, mApplication.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            mViewMaker.rootView.post(new Runnable() {
                                                                public void run() {
                                                                    Toast.makeText(mActivity, mApplication.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                        }
                                                    }
                                                } else {
                                                    if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                                        Toast.makeText(mActivity, mApplication.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        mViewMaker.rootView.post(new Runnable() {
                                                            public void run() {
                                                                Toast.makeText(mActivity, mApplication.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                    popEventBubble();
                                                }
                                            }
                                        }catch (Exception ex){ex.printStackTrace();}

                                    }

                                    // If the fragment is no longer added, the failure is dropped
                                    // with no toast and no pop.
                                    @Override
                                    public void failed() {
                                        if(mViewMaker != null
                                                && mViewMaker.fragment != null
                                                && mViewMaker.fragment.isAdded()) { //Make sure fragment is still in place
                                            mViewMaker.showProgressDialog(false, null, null);
                                            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                                Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                            } else {
                                                mViewMaker.rootView.post(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                            popEventBubble();
                                        }
                                    }
                                };
                                // No pop happens on this path after the request, so the bubble
                                // stays until a listener callback pops it.
                                mApplication.downloadEditions(editionsListener, editionToDownload.pubguid);
                            }
                        }else {
                            // Without a publication guid, the app-wide latest edition is tried
                            // instead.
                            PS_Edition edition = mApplication.getLatestEdition();
                            if (verifyEdition(edition)) {
                                commenceEditionDownload(edition, event);
                            } else {
                                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                    Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                } else {
                                    mViewMaker.rootView.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                popEventBubble();
                            }
                        }
                    } else {
                        // commenceEditionDownload rethrows NullPointerException, which here
                        // becomes a no-download toast.
                        try {
                            commenceEditionDownload(editionToDownload, event);
                        } catch (NullPointerException npe) {
                            Toast.makeText(mActivity, mApplication.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }else{
                Toast.makeText(mActivity, mApplication.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception ex){
            // Any other exception is printed, and the bubble is left as it is.
            ex.printStackTrace();
        }
    }

    /**
     * The edition an event names: "downloadIdentifier" with the item's edition fields, and the
     * event's "publicationguid" when the item gives no publication. It may be incomplete.
     */
    protected PS_Edition editionFromEvent(Event event, FeedContent itemData){
        String downloadIdentifier = event.params.get("downloadIdentifier");
        PS_Edition editionToDownload = new PS_Edition();
        editionToDownload.editionguid = downloadIdentifier;

        if(itemData != null) {
            // A downloadIdentifier such as %editionguid% names an item key, so the percent signs
            // are stripped and, if the item has an editionguid key, its value becomes the guid.
            // Otherwise the raw identifier stays. With item data present, the event must carry
            // downloadIdentifier, because replace is called on it.
            if (itemData.strings.containsKey(downloadIdentifier.replace("%", ""))) {
                editionToDownload.editionguid = itemData.strings.get(downloadIdentifier.replace("%", ""));
            }

            editionToDownload.date = itemData.get("editiondate");
            editionToDownload.name = itemData.get("editionname");
            editionToDownload.pages = itemData.get("pagecount");
            editionToDownload.pubguid = itemData.get("publicationguid");
            editionToDownload.pubName = itemData.get("publicationname");
            editionToDownload.url = itemData.get("imageurl");
        }

        // TextUtils.isEmpty is true for null, so a missing item, or an item without a publication
        // guid, falls back to the event's publicationguid param.
        if(TextUtils.isEmpty(editionToDownload.pubguid)){
            editionToDownload.pubguid = event.params.get("publicationguid");
        }
        return editionToDownload;
    }

    /**
     * The access check decides between downloading and the publication's popup view. When access
     * is allowed, the download starts, the view is marked "downloading", a tracking event is
     * optionally sent, and the bubble is popped. When access is denied, the popup opens with the
     * edition guid appended. The bubble is not popped on that path, and nothing happens if there
     * is no popup URL. A NullPointerException goes on to the caller, whose handler tells the user.
     */
    protected void commenceEditionDownload(final PS_Edition editionToDownload, Event event){
        try {
            if (mApplication.isAccessAllowed(editionToDownload.pubguid, editionToDownload.editionguid)) {
                // The download start and the downloading state change always run on the UI thread,
                // posted there when called from elsewhere. On the posted path, the tracking and
                // the pop below can run before them.
                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                    mViewMaker.downloadMinion.downloadManager.downloadEdition(editionToDownload, mApplication);
                    mViewMaker.downloadMinion.changeState("downloading", editionToDownload.editionguid);
                } else {
                    mViewMaker.rootView.post(new Runnable() {
                        public void run() {
                            mViewMaker.downloadMinion.downloadManager.downloadEdition(editionToDownload, mApplication);
                            mViewMaker.downloadMinion.changeState("downloading", editionToDownload.editionguid);
                        }
                    });
                }

                // Tracking runs only when it is enabled and a handler exists, and the cast
                // requires the hosting activity to be a BasicActivity.
                if (mApplication.enableOmnitureTracking && mApplication.mOmnitureHandler != null) {
                    HashMap<String, Object> omnitureExtras = mApplication.mOmnitureHandler.convertParams(event.params);
                    omnitureExtras.put("edition", editionToDownload);
                    omnitureExtras.put("pageName", ((BasicActivity) mActivity).omniture_pageName);
                    mApplication.mOmnitureHandler.triggerEvent(mApplication, "editionDownload", omnitureExtras);
                }

                popEventBubble();
            }else{
                String popupViewUrl = mApplication.getPopupView(editionToDownload.pubguid);
                if(StaticUtils.isNotEmptyOrNull(popupViewUrl)) {
                    // The edition guid is added as a further query parameter, so a popup URL
                    // ending in ?pub=1 becomes ?pub=1&editionguid=<guid>.
                    openPopupView(popupViewUrl + "&editionguid=" + editionToDownload.editionguid);
                }
            }
        }catch (NullPointerException npe){
            throw npe;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * An edition is usable only with non-empty editionguid, pubguid, name, pubName and date, and a
     * non-null page count. A null edition is not usable.
     */
    protected boolean verifyEdition(PS_Edition edition){
        return edition != null &&
                StaticUtils.isNotEmptyOrNull(edition.editionguid) &&
                StaticUtils.isNotEmptyOrNull(edition.pubguid) &&
                StaticUtils.isNotEmptyOrNull(edition.name) &&
                StaticUtils.isNotEmptyOrNull(edition.pubName) &&
                StaticUtils.isNotEmptyOrNull(edition.date) &&
                edition.pages != null;
    }

    /**
     * Uses the same dialog pattern as the clear-cache confirmation. A yes deletes the edition and
     * then pops the bubble, while a no or a cancel only pops it.
     */
    public void confirmDeleteEdition(final String editionGuid){
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            deleteEdition(editionGuid);
                            popEventBubble();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            popEventBubble();
                            break;
                    }
                }
            };
            String title = mApplication.getString(R.string.dialogs_deleteEdition_title);
            String message = mApplication.getString(R.string.dialogs_deleteEdition_message);
            String yes = mApplication.getString(R.string.str_yes);
            String no = mApplication.getString(R.string.str_no);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(yes, dialogClickListener)
                    .setNegativeButton(no, dialogClickListener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    popEventBubble();
                }
            });
            builder.show();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Removes the edition through the app's download manager, then clears isReady and reloads the
     * template. It pops no bubble itself, which is left to callers such as confirmDeleteEdition.
     */
    public void deleteEdition(String editionGuid){
        try {
            mApplication.getDownloadManager().deleteEdition(editionGuid);

            mViewMaker.isReady = false;
            mViewMaker.loadTemplate(false);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Looks up the download progress of the edition the event names and passes it to the state
     * minion for the target view. The identifier is resolved as in editionFromEvent, so
     * %editionguid% becomes the item's editionguid value when the item has that key. The bubble is
     * popped whether or not the event carries a downloadIdentifier, but an exception skips the
     * pop.
     */
    public void setProgress(Event event, FeedContent itemData, String target){
        try {
            if(event.params.containsKey("downloadIdentifier")){
                String downloadIdentifier = event.params.get("downloadIdentifier");
                //Resolve the identifier from the item data if it names one of its keys
                if(itemData != null && itemData.strings.containsKey(downloadIdentifier.replace("%",""))){
                    downloadIdentifier = itemData.strings.get(downloadIdentifier.replace("%",""));
                }

                int progress = mViewMaker.downloadMinion.getDownloadProgress(downloadIdentifier);
                mViewMaker.stateMinion.updateProgressForView(target, progress);
            }
            popEventBubble();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}

package com.sollario.infinity.components.viewmaker.minions.eventminion.handlers;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;

/**
 * Opens other template screens and the e-edition reader.
 */
public class EventHandler_Reader extends EventHandler_Basic {

    public EventHandler_Reader(EventMinion minion){
        super(minion);
    }

    /**
     * Opens the template named by "viewid" (a %key% takes the item's value): in a lightbox when
     * "presentationStyle" is "lightBox", see-through when the template's root has opacity "0" by
     * default, otherwise as a full screen. A cached template is passed as "viewId", any other as
     * "viewIdDownload", and the item data as "itemDataBundle". Without "viewid" the "url" is
     * opened as a popup view.
     */
    public void loadView(Event event, FeedContent itemData){
        try {
            String viewId = StateMinion.bind(event.params.get("viewid"), itemData);
            if(viewId == null){
                openPopupView(StateMinion.bind(event.params.get("url"), itemData));
                popEventBubble();
                return;
            }

            Template template = mApplication.cachedTemplates.get(viewId);
            String opacity = "";
            if(template != null){
                boolean isPortrait = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                opacity = StateMinion.getNamedBinding("opacity", StateMinion.getChosenState(template.viewConfigurations.get(template.rootIdentifier), "default", isPortrait));
            }

            Intent intent;
            if("lightBox".equalsIgnoreCase(event.params.get("presentationStyle"))){
                intent = new Intent(mActivity, LightBoxActivity.class);
                intent.putExtra("lightBox", true);
            }else if(opacity.equals("0")){
                intent = new Intent(mActivity, TransparentInfinityActivity.class);
            }else{
                intent = new Intent(mActivity, InfinityActivity.class);
            }

            if(template != null){
                intent.putExtra("viewId", viewId);
            }else{
                intent.putExtra("viewIdDownload", viewId);
            }
            if(itemData != null){
                intent.putExtra("itemDataBundle", itemData);
            }
            startActivityForResult(intent, 776);
            popEventBubble();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Opens the reader on an edition: "downloadIdentifier" with the item's edition fields; when
     * that is incomplete, the edition of that guid among the editions of "publicationguid" (which
     * are fetched), their latest when no guid is named, or without a publication the app's latest
     * edition. The reader template "viewid" is passed as "viewId" when cached, else as
     * "viewIdDownload", and the edition as "readerBundle". Without access the publication's popup
     * view opens instead.
     */
    public void loadDigitalEdition(final Event event, FeedContent itemData){
        try {
            PS_Edition edition = mEventMinion.mDispatcher.mHandlerDownload.editionFromEvent(event, itemData);
            if(!mEventMinion.mDispatcher.mHandlerDownload.verifyEdition(edition)){
                String pubguid = edition.pubguid;
                final String editionguid = edition.editionguid;
                if(!StaticUtils.isNotEmptyOrNull(pubguid)){
                    edition = mApplication.getLatestEdition();
                }else{
                    mApplication.downloadEditions(new Listeners.EditionsListener() {
                        @Override
                        public void complete(ArrayList<PS_Edition> editions) {
                            PS_Edition named = StaticUtils.isNotEmptyOrNull(editionguid) ? null : editions.get(0);
                            for (PS_Edition edition : editions) {
                                if (edition.editionguid.equals(editionguid))
                                    named = edition;
                            }
                            openReader(named, event);
                        }

                        @Override
                        public void failed() {
                            openReader(null, event);
                        }
                    }, pubguid);
                    return;
                }
            }
            openReader(edition, event);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    protected void openReader(PS_Edition edition, Event event){
        try {
            if(edition == null || !mEventMinion.mDispatcher.mHandlerDownload.verifyEdition(edition)){
                Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                popEventBubble();
                return;
            }
            if(!mApplication.isAccessAllowed(edition.pubguid, edition.editionguid)){
                String popupViewUrl = mApplication.getPopupView(edition.pubguid);
                if(StaticUtils.isNotEmptyOrNull(popupViewUrl)) {
                    openPopupView(popupViewUrl + "&editionguid=" + edition.editionguid);
                }
                return;
            }

            Bundle readerBundle = new Bundle();
            readerBundle.putString("EDITIONGUID", edition.editionguid);
            readerBundle.putString("PUBLICATIONGUID", edition.pubguid);
            readerBundle.putString("EDITIONNAME", edition.name);
            readerBundle.putString("PUBLICATIONNAME", edition.pubName);
            readerBundle.putString("editionDate", edition.date);
            readerBundle.putString("pageCount", edition.pages);
            readerBundle.putInt("PAGENUMBER", 0);
            readerBundle.putSerializable("omnitureParams", event.params);

            String viewId = event.params.get("viewid");
            Intent intent = new Intent(mActivity, InfinityReaderActivity.class);
            intent.putExtra("readerBundle", readerBundle);
            if(mApplication.cachedTemplates.containsKey(viewId)){
                intent.putExtra("viewId", viewId);
            }else{
                intent.putExtra("viewIdDownload", viewId);
            }
            startActivityForResult(intent, 776);
            popEventBubble();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}

package com.sollario.infinity.components.viewmaker.minions.eventminion.handlers;

import android.content.Intent;
import android.content.res.Configuration;

import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;

/**
 * Opens other template screens.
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
}

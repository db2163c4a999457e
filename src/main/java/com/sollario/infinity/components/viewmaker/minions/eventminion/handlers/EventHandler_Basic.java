/*
 * Base class for the event minion's handlers: it caches the minion, its view maker, the
 * application and the fragment's activity, and gives subclasses shared helpers. Activity launches
 * go through the view maker's fragment. openPopupView adapts a popup URL to the device, then opens
 * it in a lightbox on tablets or in a full activity on phones. destroy drops every cached
 * reference.
 */
package com.sollario.infinity.components.viewmaker.minions.eventminion.handlers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.utils.StaticUtils;

public class EventHandler_Basic {
    protected static final String TAG = "EventMinion";

    public EventMinion mEventMinion;
    protected ViewMaker mViewMaker;
    protected InfinityApplication mApplication;
    protected Activity mActivity;

    /**
     * All references are read once here, so the view maker's fragment must already be attached,
     * since getActivity() returns null otherwise and mActivity would stay null.
     */
    public EventHandler_Basic(EventMinion minion){
        mEventMinion = minion;
        mViewMaker = mEventMinion.viewMaker;
        mApplication = mEventMinion.viewMaker.fragment.application;
        mActivity = mEventMinion.viewMaker.fragment.getActivity();
    }

    protected void popEventBubble(){
        mEventMinion.popEventBubble();
    }

    /**
     * Launching through the fragment means a result from startActivityForResult is delivered to
     * the fragment's onActivityResult rather than only to the activity.
     */
    protected void startActivity(Intent i){
        mViewMaker.fragment.startActivity(i);
    }

    protected void startActivityForResult(Intent i, int code){
        mViewMaker.fragment.startActivityForResult(i, code);
    }

    /**
     * Does nothing in this class and is left for subclasses to override.
     */
    public void clear(){}

    /**
     * On phones, a width=0 or height=0 placeholder is replaced by the screen size in
     * density-independent units. For example, 1080x1920 pixels at density 3.0 gives width=360 and
     * height=640. On every device, &fonts=true is appended when fonts=true is absent.
     */
    public void openPopupView(String popupViewUrl){
        try {
            String url = popupViewUrl;
            if (!mApplication.isTablet() && (url.contains("width=0") || url.contains("height=0"))) {
                int[] screenSize = StaticUtils.getScreenSize(mActivity);
                double screenDensity = StaticUtils.getScreenDensityScale(mActivity);

                int _screenHeight = 0;
                int _screenWidth = 0;
                if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    _screenHeight = screenSize[1];
                    _screenWidth = screenSize[0];
                }else{
                    _screenHeight = screenSize[1];
                    _screenWidth = screenSize[0];
                }
                //Phone - the pixel screen size is converted to density-independent units.

                String screenHeight = Integer.toString((int) (_screenHeight / screenDensity));
                // The int cast truncates, so 1080 pixels at density 2.625 (411.4) becomes 411.
                String screenWidth = Integer.toString((int) (_screenWidth / screenDensity));

                url = url.replace("width=0", "width=" + screenWidth);
                url = url.replace("height=0", "height=" + screenHeight);
            }

            if(!url.contains("fonts=true")){
                url += "&fonts=true";
            }

            // Tablets open the URL in LightBoxActivity with the lightBox extra set, and phones
            // open it in InfinityActivity. In both cases the URL travels in the viewIdDownload
            // extra.
            Intent intent = null;
            if(mApplication.isTablet()){
                intent = new Intent(mActivity, LightBoxActivity.class);
                intent.putExtra("lightBox", true);
            }else{
                intent = new Intent(mActivity, InfinityActivity.class);
            }
            intent.putExtra("viewIdDownload", url);

            // The uses_oauth resource chooses the request code: 12345 when it is true and 776
            // otherwise.
            boolean usesOAuth = mApplication.getResources().getBoolean(R.bool.uses_oauth);
            if(!usesOAuth){
                startActivityForResult(intent, 776);
            }else{
                startActivityForResult(intent, 12345);
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Drops the cached references so the handler no longer keeps the activity or view maker
     * reachable, so it should not be used after this.
     */
    public void destroy(){
        mViewMaker = null;
        mApplication = null;
        mActivity = null;
        mEventMinion = null;
    }

}

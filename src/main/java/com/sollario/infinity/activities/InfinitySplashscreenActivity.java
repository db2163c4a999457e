/*
 * Splash screen that shows a downloaded image over a template loading behind it, and closes once
 * two dismissal signals have arrived. canDismiss works as a two-step latch: the first signal from
 * the timeout runnable, the splash listener or the edition download only sets it, and the next one
 * calls finish. Without a default publication the latch starts set, so one signal is enough.
 * Failing to load the image closes the screen at once, and finish detaches the listeners from the
 * application.
 */
package com.sollario.infinity.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.downloads.customrequest.CustomImageRequest;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.HashMap;

public class InfinitySplashscreenActivity extends TransparentInfinityActivity
{
    protected String splashUrl;
    protected ImageView splashImage;
    protected Listeners.UpdateSplashListener updateSplashListener;
    /**
     * Also set directly through updateDismissFlag, which can reopen the latch by passing false.
     */
    protected boolean canDismiss = false;
    protected Runnable closeMeRunnable;
    protected Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // downloadQuicksplash runs before the handler is created; its timeout callback uses the
        // handler only later, when the application calls updateInterval.
        downloadQuicksplash();

        handler = new Handler();

        closeMeRunnable = new Runnable()
        {
            public void run()
            {
                //If dismissal was already allowed - actually dismiss the view.
                if (canDismiss)
                {
                    finish();
                }

                canDismiss = true;
            }
        };

        if (StaticUtils.isNotEmptyOrNull(application.defaultPublication))
        {
            application.realSplashListener = new Listeners.SplashListener()
            {
                @Override
                public void dismiss()
                {
                    //If dismissal was already allowed - actually dismiss the view.
                    if (canDismiss)
                    {
                        finish();
                    }
                    canDismiss = true;
                }
            };

            application.downloadEditions(new Listeners.EditionsListener()
            {
                @Override
                public void complete(ArrayList<PS_Edition> result)
                {
                    //If this is done downloading AND dismissal was already allowed - actually dismiss the view.
                    if (canDismiss)
                    {
                        finish();
                    }
                    canDismiss = true;
                }

                @Override
                public void failed()
                {
                    //If this has failed downloading AND dismissal was already allowed - actually dismiss the view.
                    if (canDismiss)
                    {
                        finish();
                    }
                    canDismiss = true;
                }
            }, application.defaultPublication);

        } else
        {
            //No default publication to download, so allow dismissal straight away.
            canDismiss = true;
        }

        // Example for the page name: a configured infinityPageName of "%pagename%-View" gives
        // "Splashscreen-View". Without a string value, an app named "Reader" gives
        // "Reader-Splashscreen".
        if (application.enableOmnitureTracking && application.mOmnitureHandler != null)
        {
            //Track the screen load
            HashMap<String, Object> params = new HashMap<>();

            Object object = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("infinityPageType");
            if (object instanceof String)
            {
                params.put("pageContentType", object);
            }

            object = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("infinityPageName");
            if (object instanceof String)
            {
                String pageName = (String) object;
                omniture_pageName = pageName.replace("%pagename%", "Splashscreen");
            } else
            {
                String pageName = application.getName();
                omniture_pageName = pageName + "-Splashscreen";
            }

            params.put("pageName", omniture_pageName);
            application.mOmnitureHandler.triggerEvent(application, "pageView", params);
        }

    }

    protected void downloadQuicksplash()
    {
        try
        {
            updateSplashListener = new Listeners.UpdateSplashListener()
            {
                @Override
                public void updateInterval(int splashTimeout)
                {
                    // Removing the pending runnable first keeps just one timeout scheduled. The
                    // interval is in seconds, so a value of 3 posts the runnable 3000 ms later.
                    handler.removeCallbacks(closeMeRunnable);
                    handler.postDelayed(closeMeRunnable, splashTimeout * 1000);
                }

                @Override
                public void updateDismissFlag(boolean canDismiss)
                {
                    InfinitySplashscreenActivity.this.canDismiss = canDismiss;
                }

                @Override
                public void updateSplashUrl(String viewJsonUrl)
                {
                    // An empty or null id is ignored. Otherwise the id is stored, and the cached
                    // template is loaded only when the fragment exists and the cache is not empty.
                    if (!TextUtils.isEmpty(viewJsonUrl))
                    {
                        InfinitySplashscreenActivity.this.existingViewId = viewJsonUrl;

                        if (templateFragment != null)
                        {
                            if (application != null)
                            {
                                if (application.cachedTemplates != null)
                                {
                                    if (application.cachedTemplates.size() > 0)
                                    {
                                        templateFragment.activeTemplate = application.cachedTemplates.get(existingViewId);
                                        templateFragment.viewId = existingViewId;

                                        templateFragment.loadTemplate();
                                    }
                                }
                            }
                        }
                    }
                }
            };

            application.updateSplashListener = updateSplashListener;

            splashImage = (ImageView) findViewById(R.id.imageView);
            // The URL comes from a string resource whose placeholders are filled in: the branch is
            // fixed to live, the app and platform ids come from config, and the orientation comes
            // from the current configuration.
            splashUrl = getString(R.string.urls_fakeSplashScreen);
            splashUrl = splashUrl.replace("{BRANCH}", "live");
            splashUrl = splashUrl.replace("{APPID}", getString(R.string.config_appId));
            splashUrl = splashUrl.replace("{PLATFORMID}", application.getApplicationPlatform());

            int orientation = getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                splashUrl = splashUrl.replace("{ORIENTATION}", "portrait");

            } else
            {
                splashUrl = splashUrl.replace("{ORIENTATION}", "landscape");
            }

            CustomImageRequest customImageRequest = new CustomImageRequest(splashUrl, new Response.Listener<Bitmap>()
            {
                @Override
                public void onResponse(Bitmap response)
                {
                    if (splashImage != null)
                    {
                        splashImage.setImageBitmap(response);
                    }
                }
            }, 0, 0, null, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // Any error loading the image closes the splash, unless the activity is
                    // already finishing.
                    if (!isFinishing())
                    {
                        finish();
                    }
                }
            });


            // Successful responses are written into the shared request queue's cache under the
            // request URL.
            Listeners.CacheListener cacheListener = new Listeners.CacheListener()
            {
                @Override
                public void cacheEntry(Cache.Entry cache, String url)
                {
                    RequestQueueSingleton.getInstance().getRequestQueue().getCache().put(url, cache);
                }
            };

            customImageRequest.cacheListener = cacheListener;
            customImageRequest.setShouldCache(true);

            RequestQueueSingleton.getInstance().addToRequestQueue(customImageRequest);

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void updateJSONUrl()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            jsonUrl = bundle.getString("viewIdDownload");
        }

        if (jsonUrl != null)
        {
            //Only accept http sub-project URLs as the template source.
            if (jsonUrl.startsWith("http://"))
            {
                if (jsonUrl.contains("get_sub_project.aspx"))
                {
                    templateFragment.templateUrl = jsonUrl;
                }
            }
        }
    }

    @Override
    protected void viewLoaded(View _rootView)
    {
        // rootView is still the activity's own layout here, because super assigns the new root
        // only afterwards. It is made visible under the splash image, which then fades out over
        // 250 ms and is set to GONE.
        rootView.setVisibility(View.VISIBLE);

        splashImage.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                splashImage.setVisibility(View.GONE);
            }
        });

        super.viewLoaded(_rootView);
    }

    @Override
    protected int getLayout()
    {
        return R.layout.activity_fakesplashscreen;
    }

    @Override
    public void finish()
    {
        // The listeners are cleared on every finish path, so the application no longer calls into
        // this finished screen.
        application.realSplashListener = null;
        application.updateSplashListener = null;
        super.finish();
    }

}

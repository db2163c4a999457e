/*
 * Runs the main screen's start-up sequence: it gets one permission, then downloads purchase,
 * tracking and project configuration in a chain where each downloader's callbacks start the next
 * step, on success or failure. When the templates arrive, completeSetup gives the root template to
 * the fragment and runs the post-splash steps, either at once or after the splash activity
 * returns. Those steps check payments and login, ask for location permission for geofencing, show
 * an optional data capture screen, ask for a push preference and download templates and images.
 * Child activities and permission prompts use fixed request codes, and onActivityResult and
 * onRequestPermissionsResult route them back into the chain. Boolean fields on the activity
 * (shownSplash, shownDataCapture, hasShownPush, paymentsInitialised) limit those steps to one run
 * per activity instance.
 */
package com.sollario.infinity.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.URLUtil;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.helpers.GeofenceHelper;
import com.sollario.infinity.components.helpers.ProjectConfigurationDownloader;
import com.sollario.infinity.components.helpers.PurchasesDownloader;
import com.sollario.infinity.components.helpers.TrackingConfigurationDownloader;
import com.sollario.infinity.components.objectified.infinity.PurchaseOptions;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.fragments.NativeSubscriptionsFragment;
import com.sollario.infinity.location.geofencing.GeofenceRequester;
import com.sollario.infinity.location.helpers.GeofenceUtils;
import com.sollario.infinity.push.InfinityPushSDK;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.thirdparty.coremetrics.TaggingHttpClient;
import com.sollario.thirdparty.coremetrics.TaggingRequest;
import com.sollario.thirdparty.oauth.OAuth;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The class declares none of application, templateFragment, screenWidth, screenHeight,
 * landscapeWidth, landscapeHeight or omniture_pageName, so they are inherited from
 * InfinityActivity.
 */
public class MainActivity extends InfinityActivity
{

    /********************************************************* Setup *****************************************************/

    /**
     * The root view within this Edition, if there is one.
     */
    protected String rootViewId;

    /**
     * Has the push preference dialog been shown
     */
    protected boolean hasShownPush = false;

    /**
     * Has the data capture been shown
     */
    protected boolean shownDataCapture;

    /**
     * Has the Splashscreen been shown
     */
    protected boolean shownSplash;

    /**
     * Helper class for downloading purchase configuration information.
     */
    protected PurchasesDownloader purchasesDownloader;

    /**
     * Helper class for downloading project information.
     */
    protected ProjectConfigurationDownloader projectDownloader;

    /**
     * Helper class for downloading tracking information.
     */
    protected TrackingConfigurationDownloader trackingDownloader;

    /**
     * Will be using Fake Splash structure.
     */
    protected boolean usingFakeSplash = false;

    /**
     * After the base setup, this handles a push in the launch intent, sets up the Volley request
     * queue whose cache doesFakeSplashExist reads, and builds the account listener that starts
     * setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // The launch intent goes through onNewIntent, so a push that starts the app is handled
            // the same way as one that arrives while it is running.
            if (getIntent() != null)
                onNewIntent(getIntent());

            //Setup our retry http requests cache for volley
            RequestQueueSingleton.getInstance().initalizeQueue(getCacheDir().getAbsolutePath());

            // setupAccountId receives this listener from requestAccountsPermission and from the
            // result for request 102; accountIdFound is how startSetup is reached when Omniture
            // tracking is off.
            mAccountListener = new Listeners.AccountListener()
            {
                @Override
                public void accountIdFound()
                {
                    //begin normal setup now the account id is found
                    startSetup();
                }
            };

            // The CoreMetrics page view is fired once per onCreate, on its own thread.
            if (application.enableCoreMetricsTracking)
                trackCoreMetrics();

        }
        catch (Exception ex)
        {
            // Failures are only printed, so onCreate completes even if a step above threw, and the
            // fields after that step stay unset.
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The push payload is a nested bundle under the extra key pushNotification; intents with no
     * extras or no such bundle are ignored.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            try
            {
                Bundle extras = intent.getExtras();
                if (extras != null)
                {
                    Bundle pushBundle = extras.getBundle("pushNotification");
                    if (pushBundle != null)
                    {
                        application.handlePush(pushBundle);

                        // The pushOpened event comes after handlePush, so it is recorded only when
                        // handling did not throw.
                        trackOpenPushNotification();
                    }

                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Used to track CoreMetrics via 3rd party
     */
    @Override
    protected void trackCoreMetrics()
    {
        // The tagging request is built and fired on a new thread, not on the caller's. Example: a
        // site id of 123 gives the page name 123|Home, which URLEncoder turns into 123%7CHome.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    TaggingRequest request = TaggingHttpClient.getInstance().createRequest(getApplicationContext());
                    String pageName = application.coreMetrics_siteId + "|Home";
                    String encodedPageName = URLEncoder.encode(pageName, "UTF-8");
                    String defaultPaperCategory;
                    // The manufacturer check is case-insensitive: amazon, Amazon or AMAZON get the
                    // Kindle paper category, and every other device gets the Google one.
                    if (android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon"))
                        defaultPaperCategory = getString(R.string.cm_paperCategoryKindle);		        //Default for Amazon
                    else
                        defaultPaperCategory = getString(R.string.cm_paperCategoryGoogle);			    //default for Google

                    String paperCategory = URLEncoder.encode(defaultPaperCategory, "UTF-8");		    //url encode

                    // The page name and category are passed already URL-encoded, together with the
                    // configured user id.
                    request.firePageview(encodedPageName, paperCategory, application.coreMetrics_userId);		//fire pageview tracking
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * Setup needed assets based upon config
     */
    @Override
    @SuppressLint("NewApi")
    protected void setup()
    {
        super.setup();

        // This branch decides which permission gates startSetup. With Omniture on it is
        // READ_PHONE_STATE (request 100). Otherwise it is GET_ACCOUNTS (request 102), after which
        // setupAccountId runs and mAccountListener calls startSetup.
        if (application.enableOmnitureTracking)
            requestBasicPermissions(); //Will continue startSetup once received
        else
            requestAccountsPermission(); //Will continue once received
    }

    /**
     * Once permissions have been granted - lets start the chain
     */
    protected void startSetup()
    {
        // The fake splash launches only when a cached copy is missing or the always flag overrides
        // the cache. usingFakeSplash then makes completeSetup leave the post-splash steps to
        // result 782.
        if (getResources().getBoolean(R.bool.uses_fakeSplash))                                                                  //Using our fakeSplash function
        {
            boolean alwaysUseFakeSplash = getResources().getBoolean(R.bool.uses_fakeSplashAlways);                             //can we override SplashUrl
            if (doesFakeSplashExist() == false || alwaysUseFakeSplash)
            {
                usingFakeSplash = true;
                Intent intent = new Intent(this, InfinitySplashscreenActivity.class);
                // startActivityForResult returns at once, so the configuration downloads below
                // start while the splash is still on screen.
                startActivityForResult(intent, 782);                                                                            //splashscreen request
            }
        }

        // Purchase config is fetched first only when payments are on. Both callbacks of
        // PurchasesDownloader call getTrackingConfig, so the chain always goes on.
        if (getResources().getBoolean(R.bool.uses_payments))                                 //we have payments and therefore expect tracking configuration with this
            downloadPurchaseConfig();
        else
            getTrackingConfig();

        boolean usesOAuth = getResources().getBoolean(R.bool.uses_oauth);
        // User info is fetched only when OAuth is on, a login is recorded and no username is
        // loaded, so a later startSetup skips the request once mCurrentUser is filled.
        if (usesOAuth && OAuth.isLoggedIn(this) && OAuth.mCurrentUser == null)                                                 //Fill user if logged in and empty
            OAuth.requestUserInfo(getString(R.string.oauth_userInfoUrl), new Response.Listener()
            {
                @Override
                public void onResponse(Object response)
                {
                    try
                    {
                        // The listener is untyped, so the response must be a String before it is
                        // parsed as JSON; the preferred_username value found there is saved
                        // through the application.
                        if (response != null && response instanceof String)
                        {
                            //Get the username of the user
                            JSONObject json = new JSONObject((String) response);
                            OAuth.mCurrentUser = json.optString("preferred_username");
                            OAuth.saveUser(application);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }, new Response.ErrorListener()
            {
                // Errors are dropped, so mCurrentUser stays null and the next startSetup with a
                // recorded login asks again.
                @Override
                public void onErrorResponse(VolleyError error)
                {

                }
            });
    }

    /**
     * Download the purchases information
     */
    protected void downloadPurchaseConfig()
    {
        // A new downloader is made on each call and kept in the field, so onDestroy can unregister
        // its receiver.
        purchasesDownloader = new PurchasesDownloader();
        purchasesDownloader.hostActivity = this;
        purchasesDownloader.application = application;
        // Success and failure both continue to tracking config, so an error in purchase config
        // never stops start-up.
        purchasesDownloader.successListener = new Listeners.PassFailListener()
        {
            @Override
            public void success()
            {
                getTrackingConfig();
            }

            @Override
            public void failure()
            {
                getTrackingConfig();
            }
        };

        purchasesDownloader.screenWidth = screenWidth;
        purchasesDownloader.screenHeight = screenHeight;

        purchasesDownloader.downloadPurchaseConfig();
    }

    /**
     * Optional method for retrieving tracking configuration info.
     */
    protected void getTrackingConfig()
    {
        trackingDownloader = new TrackingConfigurationDownloader();
        trackingDownloader.application = application;
        // Tracking config is optional: both outcomes go on to downloadConfig, so the project
        // download follows whichever result this downloader reports.
        trackingDownloader.successListener = new Listeners.PassFailListener()
        {
            @Override
            public void success()
            {
                //Download the config now we have tracking details
                downloadConfig();
            }

            @Override
            public void failure()
            {
                //Download the config even without tracking details
                downloadConfig();
            }
        };
        trackingDownloader.downloadTrackingConfig();
    }

    /**
     * Download the configuration for the project.  This method instantiates and triggers the stages within the initial
     * project download.
     */
    protected void downloadConfig()
    {
        // Three callbacks are wired in here. rootViewIdListener records the root view id,
        // templatesListener gives the matching template to templateFragment and calls
        // completeSetup, and successListener runs setup again. errored and failure do nothing, so
        // start-up stops there with no message.
        projectDownloader = new ProjectConfigurationDownloader();
        projectDownloader.application = application;
        // This passes on whether startSetup launched the fake splash.
        projectDownloader.usingFakeSplash = usingFakeSplash;
        projectDownloader.templatesListener = new Listeners.TemplatesListener()
        {
            @Override
            public void templatesLoaded(HashMap<String, Template> templates)
            {
                // The template is looked up under the id rootViewIdListener stored; if that id has
                // no entry, activeTemplate becomes null and completeSetup still runs.
                templateFragment.activeTemplate = templates.get(rootViewId); //save the template reference with the fragment

                completeSetup();
            }

            @Override
            public void errored()
            {
            }
        };
        projectDownloader.successListener = new Listeners.PassFailListener()
        {
            @Override
            public void success()
            {
                // On success setup() runs again, which calls super.setup() and goes through the
                // permission branch at its top once more.
                setup();
            }

            @Override
            public void failure()
            {
            }
        };

        projectDownloader.hostActivity = this;
        projectDownloader.screenHeight = screenHeight;
        projectDownloader.screenWidth = screenWidth;
        projectDownloader.landscapeWidth = landscapeWidth;
        projectDownloader.landscapeHeight = landscapeHeight;
        // This only stores the id in the rootViewId field; templatesLoaded reads it later.
        projectDownloader.rootViewIdListener = new Listeners.RootViewListener()
        {
            @Override
            public void setRootViewId(String _rootViewId)
            {
                rootViewId = _rootViewId;
            }
        };

        // All listeners, the host activity and the portrait and landscape sizes are assigned
        // before this call starts the download.
        projectDownloader.downloadConfig();
    }

    /**
     * Once the configuration has been downloaded and the main view built, complete the set
     */
    protected void completeSetup()
    {
        try
        {
            // Without the fake splash no result 782 comes back, so the post-splash steps run here.
            if (usingFakeSplash == false)
                doPostSplashscreen();

            // When a splash listener is registered, it gets the configured delay and is told it
            // may now be dismissed.
            if (application.updateSplashListener != null)
            {
                application.updateSplashListener.updateInterval(application.splashDelay);
                application.updateSplashListener.updateDismissFlag(true);
            }

            // URLUtil.isValidUrl is false for null or malformed text, so with no usable splashUrl
            // the real splash is dismissed right away instead.
            if (URLUtil.isValidUrl(application.splashUrl))
            {
                // shownSplash stops a second completeSetup from fetching the splash URL again.
                if (shownSplash == false)
                {
                    //Update the view to the splashUrl if its valid
                    shownSplash = true;
                    Listeners.TemplatesListener listener = new Listeners.TemplatesListener()
                    {
                        @Override
                        public void templatesLoaded(HashMap<String, Template> templates)
                        {
                            // On success the listener is pointed at splashUrl; the templates that
                            // were returned are not used here.
                            if (application.updateSplashListener != null)
                                application.updateSplashListener.updateSplashUrl(application.splashUrl);
                        }

                        @Override
                        public void errored()
                        {
                            //if we have a splash, drop this
                            if (application.realSplashListener != null)
                                application.realSplashListener.dismiss();
                        }
                    };

                    // The splash URL itself is the single view id passed to downloadTemplates;
                    // trimToSize only shrinks the backing array to that one slot.
                    ArrayList<Object> viewIds = new ArrayList<Object>();
                    viewIds.add(application.splashUrl);
                    viewIds.trimToSize();
                    application.downloadTemplates(listener, screenWidth, screenHeight, landscapeWidth, landscapeHeight, viewIds);
                }
            }
            else
            {
                //if we have a splash, drop this
                if (application.realSplashListener != null)
                    application.realSplashListener.dismiss();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Does a cached fakeSplash exist
     *
     * @return true if the fakeSplash is in the request cache
     */
    protected boolean doesFakeSplashExist()
    {
        try
        {
            // This builds the cache key by filling the placeholders in the configured URL. BRANCH
            // is always live, APPID is the configured app id, PLATFORMID is the application's
            // platform and ORIENTATION is portrait or landscape.
            String splashUrl = getString(R.string.urls_fakeSplashScreen);     //retrieve base url
            splashUrl = splashUrl.replace("{BRANCH}", "live");              //always use live template for the incomming project
            splashUrl = splashUrl.replace("{APPID}", getString(R.string.config_appId));
            splashUrl = splashUrl.replace("{PLATFORMID}", application.getApplicationPlatform());

            int currentOrientation = getResources().getConfiguration().orientation;
            // Any orientation other than portrait, including undefined, is treated as landscape.
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
                splashUrl = splashUrl.replace("{ORIENTATION}", "portrait");
            else
                splashUrl = splashUrl.replace("{ORIENTATION}", "landscape");

            Cache cache = RequestQueueSingleton.getInstance().getRequestQueue().getCache();

            // Only presence counts: Cache.Entry.isExpired is not checked, so an expired entry
            // still returns true. Any exception, such as an unready queue, falls through to false.
            Cache.Entry existingFakeSplash = cache.get(splashUrl);
            if (existingFakeSplash != null)
                return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onDestroy()
    {
        // Unregister the downloaders' receivers
        try
        {
            // unregisterReceiver is called only when the downloader's own flag says it registered
            // a receiver that is still set, because unregistering a receiver that was never
            // registered throws.
            if (projectDownloader != null)
                if (projectDownloader.receiverRegistered && projectDownloader.conRec != null)
                    unregisterReceiver(projectDownloader.conRec);

            if (purchasesDownloader != null)
                if (purchasesDownloader.receiverRegistered && purchasesDownloader.conRec != null)
                    unregisterReceiver(purchasesDownloader.conRec);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Track open push
     */
    protected void trackOpenPushNotification()
    {
        try
        {
            // The open is tracked as the pushOpened event through TrackingMinion.
            TrackingMinion.trackEvent("pushOpened");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Check if payments are required
     */
    private void checkInitializePayments()
    {
        // The fragment's template loads first. Without global access, payments always start. With
        // global access they start only when some purchase option is not free, and the loop stops
        // at the first one. A null or all-free option map means no payments.
        templateFragment.loadTemplate();

        if (application.isGlobalAccess == false)                                //if globalAccess - only trigger payments when an option isn't free
        {
            initializePayments();
        }
        else
        {
            if (application.purchaseOptions != null)
            {
                Set<Map.Entry<String, PurchaseOptions>> purchaseEntrySet = application.purchaseOptions.entrySet();
                for (Map.Entry<String, PurchaseOptions> purchaseEntry : purchaseEntrySet)
                {
                    if (purchaseEntry.getValue().isFreeAccess == false)
                    {
                        initializePayments();
                        break; //exit now
                    }
                }
            }
        }
    }

    /**
     * Do any post splashscreen functions
     */
    protected void doPostSplashscreen()
    {
        try
        {
            // The order is payments, then location permission when a push suite config exists,
            // then either the data capture screen or the push prompt. One call never does both of
            // the last two.
            checkInitializePayments();

            if (InfinityApplication.getPushSuiteConfig() != null)
            {
                requestLocationPermissions();
            }

            boolean startedDataCapture = false;
            // Data capture needs a network, no earlier showing in this activity and a valid URL.
            // The stored showDataCapture preference then records, across launches, that it was
            // already displayed.
            if (application.isNetworkAvailable() && shownDataCapture == false && URLUtil.isValidUrl(application.dataCaptureUrl))
            {
                SharedPreferences appSettings = getSharedPreferences("appSettings", MODE_PRIVATE);
                boolean alreadyDisplayed = appSettings.getBoolean("showDataCapture", false);
                if (alreadyDisplayed == false)
                {
                    // With alwaysShowDataCapture on, the preference is never written, so capture
                    // may appear on every launch; shownDataCapture still limits it to once per
                    // activity.
                    if (application.alwaysShowDataCapture == false)
                    {
                        // Store data captured - don't need to show again
                        SharedPreferences.Editor editor = appSettings.edit();
                        editor.putBoolean("showDataCapture", true);
                        editor.apply();
                    }

                    // Only http URLs that contain get_sub_project.aspx open a screen. Other valid
                    // URLs pass the checks above, may still write the preference and start
                    // nothing, so startedDataCapture stays false and the push prompt runs below.
                    if (application.dataCaptureUrl.startsWith("http://") && application.dataCaptureUrl.contains("get_sub_project.aspx"))
                    {
                        Intent intent;
                        // Extra-large tablets show capture in a lightbox activity and other
                        // devices in a full InfinityActivity; both receive the URL as
                        // viewIdDownload.
                        if (application.isXLargeTablet())
                        {
                            intent = new Intent(this, LightBoxActivity.class);
                            intent.putExtra("lightBox", true);
                        }
                        else
                            intent = new Intent(this, InfinityActivity.class);

                        intent.putExtra("viewIdDownload", application.dataCaptureUrl);
                        shownDataCapture = startedDataCapture = true;
                        // Request 783 brings control back to onActivityResult, which then resumes
                        // downloads and asks for the push preference.
                        startActivityForResult(intent, 783);            //data capture request
                    }
                }
            }
            if (startedDataCapture == false)
            {
                // With no data capture opened now (none set, or already displayed), go straight to
                // the push prompt and resume any paused downloads.
                queryPushPreference();

                if (application.isNetworkAvailable())
                    application.getDownloadManager().tryResumeDownloads(this);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Have we initialised payments? This is our flag.
     */
    private boolean paymentsInitialised;

    /**
     * Initialize payments and verify the subscriptions.
     */
    protected void initializePayments()
    {
        // The flag makes only the first call do anything, however many times the post-splash steps
        // reach this method.
        if (paymentsInitialised == false)
        {
            paymentsInitialised = true;

            application.initializePayments(this);

            showVerifySpinner();                    //We should show the spinner during set up, subscriptionsVerified() will dismiss it when ready.

            // The spinner already exists before initialize is called, so a callback that arrives
            // at once still finds verifyProgressDialog set and goes on to showLogin.
            PS_SubscriptionManager subManager = application.mSubscriptionManager;
            subManager.initialize(new PS_Misc.SubscriptionsVerifiedListener()
            {
                @Override
                public void onSubscriptionsVerified()
                {
                    subscriptionsVerified();
                }
            });
        }
    }

    /**
     * Progress dialog shown while verifying subscriptions
     */
    protected ProgressDialog verifyProgressDialog;

    /**
     * Show progress spinner of verifying subscriptions
     */
    protected void showVerifySpinner()
    {
        try
        {
            // ProgressDialog is cancelable by default, so the user can close it with back;
            // subscriptionsVerified still dismisses the stored reference.
            verifyProgressDialog = new ProgressDialog(this);
            verifyProgressDialog.setMessage(getString(R.string.dialogs_verifyingSubscriptions));
            verifyProgressDialog.show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Subscriptions have now been verified
     */
    protected void subscriptionsVerified()
    {
        try
        {
            // showLogin runs only while a dialog reference is stored. Clearing the field
            // afterwards makes any repeated verification callback do nothing.
            if (verifyProgressDialog != null)
            {
                verifyProgressDialog.dismiss();
                verifyProgressDialog = null;

                showLogin();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Show the native login or popup.
     */
    protected void showLogin()
    {
        try
        {
            // Login is offered only when none of three sources grants access: the stored loggedIn
            // preference, global access and the subscription login manager.
            SharedPreferences appSettings = application.getSharedPreferences("appSettings", MODE_PRIVATE);
            boolean isLoggedIn = appSettings.getBoolean("loggedIn", false);
            if (isLoggedIn == false && application.isGlobalAccess == false && application.mSubscriptionManager.getLoginManager().isLoggedIn() == false)
            {
                boolean usesNativeSubs = getResources().getBoolean(R.bool.uses_usesNativeSubs);

                // The native path hosts NativeSubscriptionsFragment in FragmentHolderActivity
                // under request 784, which onActivityResult checks.
                if (usesNativeSubs)                     //Use the native subscription method
                {
                    Intent intent = new Intent(this, FragmentHolderActivity.class);
                    intent.putExtra(FragmentHolderActivity.FRAGMENT_TITLE, getString(R.string.subs_actionBarTitle));
                    intent.putExtra(FragmentHolderActivity.FRAGMENT_CLASS, NativeSubscriptionsFragment.class.getName());
                    startActivityForResult(intent, 784);                //login request
                }
                else                                    //Use the published popup for subscriptions
                {
                    // The popup URL comes from getPopupView(null); when it is null or empty, no
                    // login screen opens.
                    final String popupViewUrl = application.getPopupView(null);

                    if (StaticUtils.isNotEmptyOrNull(popupViewUrl))
                    {
                        String viewId = "";
                        final Intent intent;
                        // Phones and smaller tablets use the popup URL itself as the view id.
                        if (application.isXLargeTablet() == false)
                        {
                            // Handle phones/smaller tablets
                            intent = new Intent(this, TransparentInfinityActivity.class);
                            viewId = popupViewUrl;
                        }
                        else
                        {
                            // Handle large tablets
                            intent = new Intent(this, LightBoxActivity.class);
                            intent.putExtra("lightBox", true);
                            // On large tablets the query is split into a map and the width and
                            // height are overridden, swapped in landscape. Example: with
                            // override_width W and override_height H, landscape puts width=H and
                            // height=W.
                            Map<String, String> popupArgs = StaticUtils.splitQuery(popupViewUrl);
                            int currentOrientation = getResources().getConfiguration().orientation;
                            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
                            {
                                popupArgs.put("width", getString(R.string.override_width));
                                popupArgs.put("height", getString(R.string.override_height));
                            }
                            else
                            {
                                popupArgs.put("width", getString(R.string.override_height));
                                popupArgs.put("height", getString(R.string.override_width));
                            }

                            // The two puts above leave at least two entries, so array[0] exists.
                            // The view id is built only from the query pairs: the first entry
                            // through its toString, and each one after it as &key=value, in the
                            // map's iteration order.
                            Set<Map.Entry<String, String>> popupVals = popupArgs.entrySet();
                            Object[] array = popupVals.toArray();
                            int entryCount = array.length;
                            @SuppressWarnings("unchecked")
                            Map.Entry<String, String> firstEntry = (Map.Entry<String, String>) array[0];
                            viewId += firstEntry;
                            if (entryCount > 1)
                            {
                                for (int i = 1; i < entryCount; i++)
                                {
                                    @SuppressWarnings("unchecked")
                                    Map.Entry<String, String> entry = (Map.Entry<String, String>) array[i];
                                    viewId += "&" + entry.getKey() + "=" + entry.getValue();
                                }
                            }
                        }

                        // A template already cached under this id opens directly as viewId;
                        // otherwise the activity gets viewIdDownload to fetch it.
                        if (application.cachedTemplates.containsKey(viewId))
                            intent.putExtra("viewId", viewId);
                        else
                            intent.putExtra("viewIdDownload", viewId);
                        startActivityForResult(intent, 784);            //login request
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * This builds the push prompt without showing it. One listener serves both buttons, and
     * handlePushUserResponse tells them apart by the which argument.
     */
    private Dialog createPushDialog()
    {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                handlePushUserResponse(dialog, which);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.str_push));
        builder.setMessage(getString(R.string.str_push_preference));
        builder.setPositiveButton(getString(R.string.str_yes), clickListener).setNegativeButton(getString(R.string.str_no), clickListener);
        return builder.create();
    }

    /**
     * Handle the users response
     *
     * @param dialog
     * @param which
     */
    protected void handlePushUserResponse(DialogInterface dialog, int which)
    {
        try
        {
            // Yes stores a positive preference and registers for push. No cancels the dialog,
            // which fires the cancel listener from queryPushPreference and so stores a negative
            // preference.
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                InfinityPushSDK.setUserPreference(application, true);
                application.registerForPush(this, null);
            }
            else
            {
                dialog.cancel();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Handle results from the splashscreen, data capture, login and geofence requests
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        try
        {
            // Each child activity's return goes back into start-up by its request code. resultCode
            // is read only for the Play services resolution request.
            switch (requestCode)
            {
                case 782:       //splashscreen
                    // The splash closed, so the post-splash steps that completeSetup skipped for
                    // the fake splash run now.
                    doPostSplashscreen();
                    break;
                case 783:       //data capture

                    // Data capture closed: downloads resume and then the push prompt is shown, the
                    // same steps doPostSplashscreen runs when no capture opens.
                    if (application.isNetworkAvailable())
                        application.getDownloadManager().tryResumeDownloads(this);

                    queryPushPreference();
                    break;
                case 784:       //login
                    // When access is required and the user is still not logged in after the login
                    // screen, the activity finishes.
                    if (getResources().getBoolean(R.bool.accessRequired) == true)
                        if (application.mSubscriptionManager.getLoginManager().isLoggedIn() == false)
                            finish();
                    break;
                case 786:       //geofence permission
                    // isAlreadyWorking is reset before initialise runs again, now with whatever
                    // permission the user granted.
                    mGeofenceHelper.isAlreadyWorking = false;
                    mGeofenceHelper.initialise(this); //Reinitialise (with new permissions)
                    break;
                // After Play services fixes a connection problem, the pending request is retried.
                // The in-progress flag is cleared first, then the same geofences are added again,
                // or removal is repeated by pending intent or by the stored ids.
                case GeofenceRequester.CONNECTION_FAILURE_RESOLUTION_REQUEST:
                    // If Google Play services can provide an error dialog
                    switch (resultCode)
                    {
                        // If the problem was fixed, continue.
                        case Activity.RESULT_OK:
                            /*
                             * Try the request again
							 */
                            if (GeofenceUtils.REQUEST_TYPE.ADD == mGeofenceHelper.mRequestType)
                            {
                                // Restart the add request
                                mGeofenceHelper.mGeofenceRequester.setInProgressFlag(false);
                                mGeofenceHelper.mGeofenceRequester.addGeofences(mGeofenceHelper.mCurrentGeofences);
                            }
                            else if (GeofenceUtils.REQUEST_TYPE.REMOVE == mGeofenceHelper.mRequestType)
                            {
                                // Restart the remove request
                                mGeofenceHelper.mGeofenceRemover.setInProgressFlag(false);
                                if (GeofenceUtils.REMOVE_TYPE.INTENT == mGeofenceHelper.mRemoveType)
                                {
                                    mGeofenceHelper.mGeofenceRemover.removeGeofencesByIntent(mGeofenceHelper.mGeofenceRequester.getRequestPendingIntent());
                                }
                                else
                                {
                                    mGeofenceHelper.mGeofenceRemover.removeGeofencesById(mGeofenceHelper.mGeofenceIdsToRemove);
                                }
                            }
                            break;
                        // If any other result was returned, display an error.
                        default:
                            Log.d("Geofence", getString(R.string.no_resolution));
                            break;
                    }
                    break;
                // Any other request code is only logged.
                default:
                    // Report that this Activity received an unknown requestCode.
                    Log.d("Geofence", getString(R.string.unknown_activity_request_code, requestCode));
                    break;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Ask the user for their push preference, then download the templates and images
     */
    protected void queryPushPreference()
    {
        try
        {
            // The dialog appears only when no preference is stored and it has not been shown in
            // this activity. It is cancelable by touching outside or pressing back, and cancelling
            // stores a negative preference.
            if (InfinityPushSDK.checkUserPreference(this) == false && hasShownPush == false)
            {
                hasShownPush = true;
                Dialog pushDialog = createPushDialog();
                pushDialog.setCancelable(true);
                pushDialog.setCanceledOnTouchOutside(true);
                pushDialog.show();
                // The cancel listener is set just after show(), in the same call, before the user
                // can respond to the dialog.
                pushDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        InfinityPushSDK.setUserPreference(application, false);
                    }
                });
            }

            // Templates for templateIds download before images. Images follow whether the
            // templates loaded or failed, and start at once when there are no ids.
            if (application.templateIds != null && application.templateIds.size() > 0)
            {
                Listeners.TemplatesListener templatesListener = new Listeners.TemplatesListener()
                {
                    @Override
                    public void templatesLoaded(HashMap<String, Template> templates)
                    {
                        application.downloadImages();
                    }

                    @Override
                    public void errored()
                    {
                        application.downloadImages();
                    }
                };

                application.downloadTemplates(templatesListener, screenWidth, screenHeight, landscapeWidth, landscapeHeight, application.templateIds);
            }
            else
                application.downloadImages();

            // The home page view is tracked on every call, whether or not the prompt was shown.
            trackOmniturePageView();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Track the home page view with Omniture
     */
    protected void trackOmniturePageView()
    {
        try
        {
            if (application.enableOmnitureTracking && application.mOmnitureHandler != null)
            {
                HashMap<String, Object> params = new HashMap<String, Object>();

                // pageContentType is sent only when infinityPageType is configured as a String.
                Object value = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("infinityPageType");
                if (value instanceof String)
                    params.put("pageContentType", value);

                value = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("infinityPageName");
                // infinityPageName is a pattern in which %pagename% becomes Home Page, so
                // App:%pagename% gives App:Home Page. Without one the name is the app name
                // followed by -Home Page.
                if (value instanceof String)
                    omniture_pageName = ((String) value).replace("%pagename%", "Home Page");
                else
                {
                    String appName = application.getName();
                    omniture_pageName = appName + "-Home Page";
                }

                params.put("pageName", omniture_pageName);
                application.mOmnitureHandler.triggerEvent(application, "pageView", params);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**************************************** Permissions *****************************************/

    /**
     * Has the basic (phone state) permissions
     */
    protected boolean mHasBasicPermissions = false;

    /**
     * Run through the checked permissions if in >M mode.
     */
    protected void requestBasicPermissions()
    {
        try
        {
            // Below Android M the permission is granted at install, so the flag starts true and
            // setup continues at once.
            boolean hasPhoneStatePermission = true;     //Dealt with within Marshmallow+

            //Get the permissions to override the user defined
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)                             //M+?
            {
                int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
                hasPhoneStatePermission = (result == PackageManager.PERMISSION_GRANTED);
                // When the permission is missing, a prompt is shown, after a rationale dialog if
                // the system advises one. startSetup is then left to onRequestPermissionsResult
                // for request 100.
                if (hasPhoneStatePermission == false)                                           //Request the read phone state permission
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))       //Show rationale to user and allow user to continue?
                        askForPermission(new String[]{Manifest.permission.READ_PHONE_STATE}, 100, R.string.permissions_reasons_basics);
                    else                                                                        //Rationale not required, protect content and proceed with prompt
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 100);
            }

            if (hasPhoneStatePermission)
            {
                mHasBasicPermissions = true;
                startSetup();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Accounts permission protected.
     */
    protected Listeners.AccountListener mAccountListener;

    /**
     * Request the accounts permission, then set up the account id
     */
    protected void requestAccountsPermission()
    {
        try
        {
            try
            {
                // As in requestBasicPermissions, versions below M skip the runtime check and go
                // straight to setupAccountId.
                boolean hasAccountsPermission = true;
                //Use Accounts?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    int result = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
                    hasAccountsPermission = (result == PackageManager.PERMISSION_GRANTED);
                    if (hasAccountsPermission == false)                                             //Request the account permission
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS))          //Show rationale to user and allow user to continue?
                            askForPermission(new String[]{Manifest.permission.GET_ACCOUNTS}, 102, R.string.permissions_reasons_accounts);
                        else                                                                            //Rationale not required, protect content and proceed with prompt
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 102);
                }

                // If the permission is not yet granted, the request 102 result continues this
                // step, and only a grant there calls setupAccountId.
                if (hasAccountsPermission)
                    application.setupAccountId(this, mAccountListener);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Google Geofence
     */
    protected GeofenceHelper mGeofenceHelper;

    /**
     * Handle request
     */
    protected void requestLocationPermissions()
    {
        try
        {
            // This is called from doPostSplashscreen only when a push suite config exists; the
            // geofence helper needs fine location.
            boolean hasLocationPermission = true;

            //Get the permissions to override the user defined
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)                             //M+?
            {
                int result = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                hasLocationPermission = (result == PackageManager.PERMISSION_GRANTED);
                if (hasLocationPermission == false)                                             //Request the location permission
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))            //Show rationale to user and allow user to continue?
                        askForPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101, R.string.permissions_reasons_location);
                    else                                                                            //Rationale not required, protect content and proceed with prompt
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
            }

            // The helper is created only once; later calls that find the permission granted keep
            // the existing helper.
            if (hasLocationPermission && mGeofenceHelper == null)
            {
                mGeofenceHelper = new GeofenceHelper();
                mGeofenceHelper.initialise(this);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Handle the returned request results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request 100 calls startSetup whether or not the permission was granted, and
        // mHasBasicPermissions records whether every result was a grant. Requests 101 and 102
        // continue only when the first result is a grant.
        switch (requestCode)
        {
            case 100:   //read phone state
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0)
                {
                    int passCount = 0;
                    for (int grantResult : grantResults)
                    {
                        if (grantResult == PackageManager.PERMISSION_GRANTED)
                            passCount++;
                    }

                    // Example: with two results and one grant, passCount is 1, which is not 2, so
                    // the flag stays false.
                    if (passCount == grantResults.length)       //All granted
                        mHasBasicPermissions = true;
                }

                startSetup();   //Once return from permissions are done - we need to progress
                break;
            case 101:   //fine location
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    if (mGeofenceHelper == null)
                    {
                        mGeofenceHelper = new GeofenceHelper();
                        mGeofenceHelper.initialise(this);
                    }
                break;
            case 102:   //accounts
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    application.setupAccountId(this, mAccountListener);
                break;
        }
    }

    /**
     * We asked for permission previously and the system denied, lets give the user a reason and ask again
     *
     * @param permission
     * @param requestId
     */
    protected void askForPermission(final String[] permission, final int requestId, final int reason)
    {
        try
        {
            // The rationale dialog shows the reason string; OK sends the same request code again,
            // so the answer still reaches onRequestPermissionsResult. There is no negative button,
            // so closing it with back sends no request and that start-up branch goes no further.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getString(R.string.permissions_request));
            builder.setMessage(reason);

            builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)         //User choice to prompt the ask again, this will ensure we do a correct handling of the permission prompt.
                {
                    requestPermission(permission, requestId);
                }

            });
            builder.show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Request permission
     *
     * @param permission
     * @param requestId
     */
    protected void requestPermission(String[] permission, int requestId)
    {
        try
        {
            // requestId must be 100, 101 or 102 for onRequestPermissionsResult to act on the
            // answer.
            ActivityCompat.requestPermissions(this, permission, requestId);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /********************************************************** Fragment Delegates ************************************************/

    @Override
    protected int getLayout()
    {
        // This returns the activity_main layout resource to InfinityActivity.
        return R.layout.activity_main;
    }
}

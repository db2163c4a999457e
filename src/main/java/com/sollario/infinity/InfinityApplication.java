/*
 * Holds app-wide state and services for the reader app on top of V3_Application: tracking,
 * payments, account lookup, push, templates and edition feeds, with a static instance that other
 * classes reach through getInstance. Templates load in two rounds, downloadTemplates then
 * parseForViews then downloadMissingTemplates, and each round merges into cachedTemplates before
 * the caller's listener gets the whole cache. Edition feeds go through downloadEditions,
 * parseEditions and completeSetup, which share editionsDownloader and editionsUrl and save a
 * timestamp that hasFileExpired reads on later calls. Access checks combine OAuth login, the
 * subscription manager and the purchaseOptions map. Several SharedPreferences files hold the
 * account, push config, feed timestamps and per-edition cache busters. Most methods catch every
 * exception, log it and return a default result.
 */
package com.sollario.infinity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.adobe.mobile.Config;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.example.android.trivialdrivesample.util.Base64;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.activities.InboxActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.components.Foreground;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.downloads.manager.NewsdayDownloadManager;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.PurchaseOptions;
import com.sollario.infinity.components.objectified.infinity.PushSuiteConfig;
import com.sollario.infinity.components.objectified.infinity.Subscription;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.TemplatePacket;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.concurrent.EditionsParserTask;
import com.sollario.infinity.concurrent.ImageListDownloader;
import com.sollario.infinity.misc.PublicKey;
import com.sollario.infinity.push.InfinityPushSDK;
import com.sollario.infinity.utils.PushSaveLoad;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.InboxImageView;
import com.sollario.pushsdk.Interfaces;
import com.sollario.readersdkv3.core.PS_NotificationHelper;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.download.PS_DownloadManager;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.thirdparty.oauth.OAuth;
import com.sollario.thirdparty.omniture.PS_Omniture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class InfinityApplication extends V3_Application{
    public String mppGuid;
    public ArrayList<Object> templateIds;
    public String readerComponentId;
    public String readerViewId;
    protected PS_HttpRetrieverV25 editionsDownloader;
    protected String editionsUrl;
    protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 editionsDownloadListener;
    /**
     * Dismissed by completeSetup when a parsed feed holds no editions, in place of calling the
     * editions listener.
     */
    public Listeners.SplashListener realSplashListener;
    /**
     * Set in the constructor, so getInstance returns null until the platform has built this
     * object; static helpers such as getPushSuiteConfig and setPushSuiteConfig rely on it.
     */
    protected static InfinityApplication application;
    public Listeners.SplashListener fakeSplashListener;
    public Listeners.UpdateSplashListener updateSplashListener;
    public String globalPopupView;
    public ArrayList<TrackingConfig> trackingConfigs;
    public String defaultPublication;
    public String splashUrl;
    /**
     * Queue of image URLs handed as is to ImageListDownloader by downloadImages; this class never
     * assigns it, so other code must fill it before that call.
     */
    public Stack<String> imagesList;
    public HashMap<String, Integer> pageIndex;
    /**
     * Template id to Template, filled by both template download rounds; listeners always receive
     * this whole map, not just the latest batch.
     */
    public HashMap<String, Template> cachedTemplates;
    /**
     * Publication GUID to its purchase options; when this map is null or empty, isAccessAllowed
     * grants access to every edition.
     */
    public HashMap<String, PurchaseOptions> purchaseOptions;
    /**
     * Inbox icons that notifyInboxUpdate refreshes; this class never adds or removes entries.
     */
    public ArrayList<InboxImageView> inboxImageViews;

    /**
     * Used both as the preferences file name and as the key for the saved account name inside it;
     * the same file also holds mppGuid.
     */
    public static final String SHARED_PREFS_FILE = "currentUser";
    /**
     * Account id used on non-Amazon devices until a Google account is found, chosen or restored
     * from preferences.
     */
    public static final String DEFAULT_USER = "GOOGLE_PLAY_DEFAULT_USER";
    /**
     * Preferences file that maps a feed URL to the time it was last parsed; hasFileExpired reads
     * it and completeSetup writes it.
     */
    public static final String TIMESTAMPS_FILE = "timestampsFile";
    /**
     * Last push config read or written; getPushSuiteConfig rebuilds it from storage on every call
     * rather than returning the cached object.
     */
    protected static PushSuiteConfig mPushSuiteConfig = null;
    protected static final String PREF_SHARE_REQUIRED = "pref_share_required";

    public PS_Omniture mOmnitureHandler;
    public boolean isMppEnabled = false;
    public boolean isAppRunning;
    public int splashDelay = 3;

    public static String userLocale;
    protected String PACKAGE_NAME;
    public PS_SubscriptionManager mSubscriptionManager;
    public String purchasesURL;
    public String accountId;
    /**
     * Prefix for a per-edition preferences file, so each edition's page cache busters live in a
     * file named by this prefix plus the edition GUID.
     */
    protected static final String CACHE_BUSTER = "cacheBuster_";

    public boolean isGlobalAccess = true;
    /**
     * Overwritten by the billing callbacks passed in initializePayments.
     */
    public boolean mBillingSupported = true;
    public String mRefreshTime;
    public String defaultState = "default";

    public NewsdayDownloadManager mNewsdayDownloadManager;

    public boolean enableOmnitureTracking = false;
    public boolean enableCoreMetricsTracking = false;
    public String coreMetrics_siteId;
    public String coreMetrics_userId;

    public boolean isPSLive = false;
    public String dataCaptureUrl;
    public boolean alwaysShowDataCapture;

    public String mBostonGlobeGuid;
    public String mBostonGlobeUserId;

    public boolean isBostonGlobeEnabled = false;

    /**
     * Foreground.init runs only on API 14 and up. The maps are created here so that they are
     * non-null before onCreate runs, and the static instance and default locale are captured once
     * for the process.
     */
    public InfinityApplication(){
        super();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            Foreground.init(this);
        }
        pageIndex = new HashMap<String, Integer>();
        cachedTemplates = new HashMap<String, Template>();
        purchaseOptions = new HashMap<String, PurchaseOptions>();
        inboxImageViews = new ArrayList<InboxImageView>();
        application = this;

        userLocale = Locale.getDefault().toString();
    }

    /**
     * Rebuilds the config from the pushSuitePrefs file each time, but only when mAppId has been
     * stored; otherwise, or if reading fails, it returns null and leaves the static field as it
     * was. A missing mKey or mSecret comes back as null.
     */
    public static PushSuiteConfig getPushSuiteConfig(){
        try {
            SharedPreferences prefs = InfinityApplication.getInstance().getSharedPreferences("pushSuitePrefs", Context.MODE_PRIVATE);
            if (prefs.contains("mAppId")) {
                mPushSuiteConfig = new PushSuiteConfig();

                mPushSuiteConfig.mAppId = prefs.getString("mAppId", null);
                mPushSuiteConfig.mKey = prefs.getString("mKey", null);
                mPushSuiteConfig.mSecret = prefs.getString("mSecret", null);

                return mPushSuiteConfig;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Updates the static cache first, then persists the three fields with a synchronous commit. A
     * null config clears the static field and then throws before anything is written; the
     * exception is only logged.
     */
    public static void setPushSuiteConfig(PushSuiteConfig config) {
        try {
            mPushSuiteConfig = config;
            SharedPreferences prefs = InfinityApplication.getInstance().getSharedPreferences("pushSuitePrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("mAppId", config.mAppId);
            editor.putString("mKey", config.mKey);
            editor.putString("mSecret", config.mSecret);
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The download manager is created before the tracking setup. The core metrics switch is a
     * boolean resource, while the analytics switch is a string parsed as a boolean, so any value
     * other than true, in any case, turns analytics off.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        isAppRunning = true;

        try {
            mNewsdayDownloadManager = new NewsdayDownloadManager(this);

            enableCoreMetricsTracking = getResources().getBoolean(R.bool.coreMetrics_isEnabled);
            if(enableCoreMetricsTracking) {
                coreMetrics_siteId = getString(R.string.cm_siteID);
                coreMetrics_userId = "77777777777777777777777";
            }

            enableOmnitureTracking = Boolean.parseBoolean(getString(R.string.bools_enableOmniture));
            if (enableOmnitureTracking) {
                // The analytics library needs its context set before the handler loads its config
                // and the launch event is sent.
                Config.setContext(this);
                Config.setDebugLogging(true);

                mOmnitureHandler = new PS_Omniture();
                mOmnitureHandler.loadOmnitureConfig(this);
                // Called only inside this branch because trackApplicationLaunch uses
                // mOmnitureHandler without a null check.
                trackApplicationLaunch();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends exactly one lifecycle event per launch, install, upgrade or launch. The choice comes
     * from comparing the package's install and update times with the value stored under
     * applicationLastUpdated in the default preferences.
     */
    protected void trackApplicationLaunch() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), 0);

            HashMap<String, Object> contextData = new HashMap<String, Object>();

            SharedPreferences prefs = getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
            // A flag in login_prefs_file adds the stored user id to every lifecycle event as
            // regID, but only when that id is non-empty.
            isBostonGlobeEnabled = prefs.getBoolean("BostonGlobeAPI", false);
            if(isBostonGlobeEnabled){
                mBostonGlobeUserId = prefs.getString("BostonGlobeUserID", null);
                if(!TextUtils.isEmpty(mBostonGlobeUserId))
                    contextData.put("regID", mBostonGlobeUserId);
            }

            // A configured infinityPageType string is passed through as pageContentType; values
            // that are not strings are ignored.
            Object omnitureCustomTypes = mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("infinityPageType");
            if(omnitureCustomTypes instanceof String)
                contextData.put("pageContentType", omnitureCustomTypes);

            String omniture_pageName = null;
            omnitureCustomTypes = mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("infinityPageName");
            if (omnitureCustomTypes instanceof String) {
                // A configured page name template has its %pagename% token replaced, so App
                // %pagename% becomes App Splashscreen; without a template, the app label and
                // -Splashscreen are joined.
                omniture_pageName = ((String) omnitureCustomTypes).replace("%pagename%", "Splashscreen");
            } else {
                String appName = InfinityApplication.getInstance().getName();
                omniture_pageName = appName + "-" + "Splashscreen";
            }
            contextData.put("pageName", omniture_pageName);

            if (info != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                long storedUpdateValue = preferences.getLong("applicationLastUpdated", 0);

                // Different install and update times mean the package has been updated at least
                // once. Example: installed at 1000, updated at 5000, with 1000 stored, gives an
                // upgrade event and stores 5000; the next launch finds 5000 stored and sends a
                // plain launch event.
                if (info.firstInstallTime != info.lastUpdateTime) {
                    //check the stored and compare to see if new
                    if (info.lastUpdateTime != storedUpdateValue) {
                        //upgrade application event
                        mOmnitureHandler.triggerEvent(this, "applicationUpgrade", contextData);
                        //save the new data, will only be reset when the application version updates again
                        preferences.edit().putLong("applicationLastUpdated", info.lastUpdateTime).commit();
                    } else {
                        //application launch event
                        mOmnitureHandler.triggerEvent(this, "applicationLaunch", contextData);
                    }
                } else {
                    // The package has never been updated, and a stored value of zero marks the
                    // first launch after install, so installDate is added and firstInstallTime is
                    // stored. After that, later launches see a non-zero value and send launch
                    // events instead.
                    if (storedUpdateValue == 0) {
                        //convert the application first install time to string date, set the date in the map
                        Calendar installDate = Calendar.getInstance();
                        installDate.setTimeInMillis(info.firstInstallTime);
                        // The date pattern comes from the analytics config, and formatting uses
                        // the default locale.
                        SimpleDateFormat formatter = new SimpleDateFormat(mOmnitureHandler.mOmnitureConfig.dateFormat);
                        formatter.setCalendar(installDate);
                        String formatResult = formatter.format(installDate.getTime());
                        contextData.put("installDate", formatResult);

                        //application install event
                        mOmnitureHandler.triggerEvent(this, "applicationInstall", contextData);
                        //store the current update value so that the launch and upgrade doesnt both fire at install
                        preferences.edit().putLong("applicationLastUpdated", info.firstInstallTime).commit();
                    } else {
                        //application launch event
                        mOmnitureHandler.triggerEvent(this, "applicationLaunch", contextData);
                    }
                }
            } else {
                //application launch event
                mOmnitureHandler.triggerEvent(this, "applicationLaunch", contextData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends externalLinkOpened with the URL, plus a page name only when one is found. Reader
     * screens look up readerExternalLinkClicked and other BasicActivity screens look up
     * appExternalLinkClicked, each falling back to the activity's own omniture_pageName; any other
     * activity, or null, sends no pageName.
     */
    public void trackExternalLink(Activity activity, String url) {
        try {
            if (enableOmnitureTracking) {
                if (mOmnitureHandler != null) {
                    String omniture_pageName = null;
                    if (activity != null && activity instanceof BasicActivity) {
                        BasicActivity basicActivity = (BasicActivity)activity;
                        if (activity instanceof InfinityReaderActivity) {
                            omniture_pageName = mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("readerExternalLinkClicked");
                            if (TextUtils.isEmpty(omniture_pageName))
                                omniture_pageName = basicActivity.omniture_pageName;
                        } else {
                            omniture_pageName = mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("appExternalLinkClicked");
                            if (TextUtils.isEmpty(omniture_pageName))
                                omniture_pageName = basicActivity.omniture_pageName;
                        }
                    }

                    HashMap<String, Object> contextData = new HashMap<String, Object>();
                    contextData.put("externalLink", url);
                    if (!TextUtils.isEmpty(omniture_pageName))
                        contextData.put("pageName", omniture_pageName);

                    mOmnitureHandler.triggerEvent(this, "externalLinkOpened", contextData);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks run in order and the first grant wins: OAuth login when the uses_oauth resource is
     * on, then the subscription manager for that publication and edition, then purchaseOptions. A
     * null or empty purchaseOptions map, or any exception, grants access.
     */
    public boolean isAccessAllowed(String publicationGuid, String editionGuid) {
        try {
            boolean usesOAuth = getResources().getBoolean(R.bool.uses_oauth);
            if(usesOAuth) {
                if (OAuth.isLoggedIn(this))
                    return true;
            }

            if (mSubscriptionManager != null && publicationGuid != null && editionGuid != null) {
                if (mSubscriptionManager.requestPermission(publicationGuid, editionGuid)) {
                    return true;
                }
            }

            if (purchaseOptions != null && purchaseOptions.size() > 0) {
                if (publicationGuid != null) {
                    // With a publication GUID, only that publication's options decide the result.
                    return queryPurchaseOptions(publicationGuid, editionGuid);
                } else {
                    // Without a publication GUID, access is granted if any known publication's
                    // options allow the edition.
                    Set<Map.Entry<String, PurchaseOptions>> purchaseEntrySet = purchaseOptions.entrySet();
                    for (Map.Entry<String, PurchaseOptions> entries : purchaseEntrySet) {
                        if (queryPurchaseOptions(entries.getValue().publicationGuid, editionGuid))
                            return true;
                    }
                    return false;
                }
            } else {
                return true;
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Grants access when the publication is free, the user is logged in for it, its purchased
     * editions contain editionGuid, or any of its subscriptions has access set. An unknown
     * publication, or an exception, gives false.
     */
    public boolean queryPurchaseOptions(String publicationGuid, String editionGuid) {
        try {
            PurchaseOptions publicationPurchaseOptions = purchaseOptions.get(publicationGuid);
            if (publicationPurchaseOptions != null) {
                if (publicationPurchaseOptions.isFreeAccess){
                    return true;
                } else if (publicationPurchaseOptions.isLoggedIn){
                    return true;
                } else {
                    if (publicationPurchaseOptions.editions != null && publicationPurchaseOptions.editions.contains(editionGuid))
                        return true;
                    else if (publicationPurchaseOptions.subscriptions != null) {
                        //access might be granted by a subscription rather than an edition
                        for (Subscription subscription : publicationPurchaseOptions.subscriptions) {
                            if (subscription.access) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Prefers the publication's own popup URL and falls back to globalPopupView, which may itself
     * be null.
     */
    public String getPopupView(String publicationGuid) {
        try {
            if (purchaseOptions != null && purchaseOptions.size() > 0) {
                PurchaseOptions publicationPurchaseOptions = purchaseOptions.get(publicationGuid);
                if (publicationPurchaseOptions != null) {
                    if (StaticUtils.isNotEmptyOrNull(publicationPurchaseOptions.popupViewUrl)) {
                        return publicationPurchaseOptions.popupViewUrl;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return globalPopupView;
    }

    /**
     * Collects every non-empty per-publication popup URL in map iteration order, then appends
     * globalPopupView last; duplicate URLs are kept.
     */
    public ArrayList<String> getPopups(){
        ArrayList<String> popupUrls = new ArrayList<String>();

        try {
            if(purchaseOptions != null && purchaseOptions.size() > 0){
                Set<Map.Entry<String, PurchaseOptions>> purchaseEntrySet = purchaseOptions.entrySet();
                for (Map.Entry<String, PurchaseOptions> entries : purchaseEntrySet) {
                    PurchaseOptions purchaseOption = entries.getValue();
                    if(purchaseOption != null && StaticUtils.isNotEmptyOrNull(purchaseOption.popupViewUrl)){
                        popupUrls.add(purchaseOption.popupViewUrl);
                    }
                }
            }

            if (StaticUtils.isNotEmptyOrNull(globalPopupView)) {
                popupUrls.add(globalPopupView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return popupUrls;
    }

    /**
     * Unlike getPopups, lists only the per-publication logged-in popup URLs and never adds the
     * global popup.
     */
    public ArrayList<String> getLogInPopups() {
        ArrayList<String> popupUrls = new ArrayList<String>();

        try {
            if (purchaseOptions != null && purchaseOptions.size() > 0) {
                Set<Map.Entry<String, PurchaseOptions>> purchaseEntrySet = purchaseOptions.entrySet();
                for (Map.Entry<String, PurchaseOptions> entries : purchaseEntrySet) {
                    PurchaseOptions purchaseOption = entries.getValue();
                    if (purchaseOption != null && StaticUtils.isNotEmptyOrNull(purchaseOption.loggedInpopupviewurl)) {
                        popupUrls.add(purchaseOption.loggedInpopupviewurl);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return popupUrls;
    }

    /**
     * Supplies the reader SDK with this app's download manager, paired with a new notification
     * helper.
     */
    @Override
    protected PS_DownloadManager initializeDownloadManager() {
        return new InfinityDownloadManager(this, new PS_NotificationHelper(this));
    }

    /**
     * Returns fixed ids rather than resources: 1 for extra-large tablets and 3 for all other
     * devices, and 1 if the size check throws.
     */
    public String getApplicationPlatform(){
        String platformId = "1";

        try {
            if(isXLargeTablet()){
                platformId = "1";
            } else {
                platformId = "3";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return platformId;
    }

    /**
     * Same two-tier choice as getApplicationPlatform, but the ids come from string resources; the
     * initial 1 is returned only if a lookup throws.
     */
    public String getTrackingApplicationPlatform(){
        String platformId = "1";

        try {
            if(isXLargeTablet()){
                platformId =  getString(R.string.platformId_largeTablet);
            } else {
                platformId =  getString(R.string.platformId_phone);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return platformId;
    }

    /**
     * Gives the same result as getTrackingApplicationPlatform, from the same two resources.
     */
    public String getPurchasedApplicationPlatform(){
        String platformId = "1";

        try {
            if(isXLargeTablet()){
                platformId =  getString(R.string.platformId_largeTablet);
            } else {
                platformId =  getString(R.string.platformId_phone);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return platformId;
    }

    /**
     * Three tiers for template requests, checked in order: extra-large tablet, then mid-size
     * tablet, then phone. A device that passes both tablet checks gets the large-tablet id.
     */
    public String getTemplateApplicationPlatform(){
        String platformId = "1";

        try {
            if(isXLargeTablet()){
                platformId =  getString(R.string.platformId_largeTablet);
            }else if(isMidTablet()) {
                platformId =  getString(R.string.platformId_midTablet);
            } else {
                platformId =  getString(R.string.platformId_phone);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return platformId;
    }

    /**
     * First round of template loading; the caller's listener is not called from here. On success
     * the results are merged into cachedTemplates, and parseForViews looks for lightbox views that
     * still need fetching. If the downloader delivers null templates, neither of the caller's
     * callbacks fires.
     */
    public void downloadTemplates(final Listeners.TemplatesListener templatesListener, final String width, final String height, final String landscapeWidth, final String landscapeHeight, ArrayList<Object> viewIds) {
        try {
            TemplateDownloader templateDownloader = new TemplateDownloader();
            templateDownloader.appId = getString(R.string.config_appId);
            templateDownloader.platformId = getTemplateApplicationPlatform();

            templateDownloader.context = this;
            templateDownloader.accountId = getAccountId();
            templateDownloader.packageName = getPackageName();
            templateDownloader.width = width;
            templateDownloader.height = height;
            // Portrait and landscape sizes are each set under two field names on the downloader,
            // with the same values.
            templateDownloader.screenWidth = templateDownloader.width;
            templateDownloader.screenHeight = templateDownloader.height;
            templateDownloader.landscapeWidth = landscapeWidth;
            templateDownloader.landscapeHeight = landscapeHeight;
            templateDownloader.widthLandscape = landscapeWidth;
            templateDownloader.heightLandscape = landscapeHeight;
            templateDownloader.templatesListener = new Listeners.TemplatesListener(){

                @Override
                public void templatesLoaded(HashMap<String, Template> templates) {
                    if(templates != null) {
                        cachedTemplates.putAll(templates);
                        // Passes the original sizes on so that any lightbox templates are
                        // requested for the same screen.
                        parseForViews(templatesListener, width, height, landscapeWidth, landscapeHeight);
                    }
                }

                @Override
                public void errored() {
                    if(templatesListener != null)
                        templatesListener.errored();
                }
            };
            templateDownloader.downloadTemplates(viewIds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Second round: fetches the lightbox view ids found by parseForViews and hands the caller the
     * whole cachedTemplates map, not only the new entries. It does not call parseForViews again,
     * so lightboxes referenced only by these new templates are not fetched.
     */
    public void downloadMissingTemplates(final Listeners.TemplatesListener templatesListener, final String width, final String height, final String landscapeWidth, final String landscapeHeight, ArrayList<Object> missingViewIds) {
        try {
            TemplateDownloader templateDownloader = new TemplateDownloader();
            templateDownloader.appId = getString(R.string.config_appId);
            templateDownloader.platformId = getTemplateApplicationPlatform();

            templateDownloader.context = this;
            templateDownloader.accountId = getAccountId();
            templateDownloader.packageName = getPackageName();
            templateDownloader.width = width;
            templateDownloader.height = height;
            templateDownloader.screenWidth = width;
            templateDownloader.screenHeight = height;
            templateDownloader.landscapeWidth = landscapeWidth;
            templateDownloader.landscapeHeight = landscapeHeight;
            templateDownloader.widthLandscape = landscapeWidth;
            templateDownloader.heightLandscape = landscapeHeight;
            templateDownloader.templatesListener = new Listeners.TemplatesListener(){

                @Override
                public void templatesLoaded(HashMap<String, Template> templates) {
                    if(templates != null) {
                        cachedTemplates.putAll(templates);
                        if(templatesListener != null)
                            templatesListener.templatesLoaded(cachedTemplates);
                    }
                }

                @Override
                public void errored() {
                    if(templatesListener != null)
                        templatesListener.errored();
                }
            };
            templateDownloader.downloadTemplates(missingViewIds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Scans every cached template, including ones from earlier loads, for lightbox packets.
     * Example: if two view configurations each open one lightbox, both packets are requested in
     * one batch; if none are found, the listener gets the cache at once.
     */
    protected void parseForViews(final Listeners.TemplatesListener templatesListener, final String width, final String height, final String landscapeWidth, final String landscapeHeight){
        try {
            Set<Map.Entry<String, Template>> entrySet = cachedTemplates.entrySet();
            ArrayList<Object> viewIds = new ArrayList<Object>();
            for(Map.Entry<String, Template> entries : entrySet){
                Template template = entries.getValue();
                if(template.viewConfigurations != null && template.viewConfigurations.size() > 0) {
                    Set<Map.Entry<String, ViewConfiguration>> configurationEntries = template.viewConfigurations.entrySet();
                    for (Map.Entry<String, ViewConfiguration> configurationEntry : configurationEntries) {
                        ViewConfiguration viewConfiguration = configurationEntry.getValue();
                        ArrayList<TemplatePacket> tempViewIds = getPackets(viewConfiguration);
                        if(tempViewIds != null && tempViewIds.size() > 0)
                            viewIds.addAll(tempViewIds);
                    }
                }
            }
            if(viewIds.size() > 0)
                downloadMissingTemplates(templatesListener, width, height, landscapeWidth, landscapeHeight, viewIds);
            else {
                if (templatesListener != null)
                    templatesListener.templatesLoaded(cachedTemplates);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks a view configuration depth first, children before its own events, and collects a
     * packet for each loadView event whose presentationStyle is lightBox in any case. Any
     * exception, such as an event with no actionType, makes the whole call return null, which
     * callers treat as no packets.
     */
    protected ArrayList<TemplatePacket> getPackets(ViewConfiguration viewConfiguration) {
        try {
            ArrayList<TemplatePacket> viewIds = new ArrayList<TemplatePacket>();

            if (viewConfiguration != null) {
                if (viewConfiguration.childTemplates != null && viewConfiguration.childTemplates.size() > 0) {
                    Set<Map.Entry<String, ViewConfiguration>> childConfigurationEntries = viewConfiguration.childTemplates.entrySet();
                    for (Map.Entry<String, ViewConfiguration> childConfigurationEntry : childConfigurationEntries) {
                        ArrayList<TemplatePacket> tempViewIds = getPackets(childConfigurationEntry.getValue());
                        if (tempViewIds != null && tempViewIds.size() > 0)
                            viewIds.addAll(tempViewIds);
                    }
                }

                if (viewConfiguration.events != null && viewConfiguration.events.size() > 0) {
                    Set<Map.Entry<String, ArrayList<Event>>> eventsEntries = viewConfiguration.events.entrySet();
                    for (Map.Entry<String, ArrayList<Event>> events : eventsEntries) {
                        ArrayList<Event> eventsArray = events.getValue();
                        if (eventsArray != null && eventsArray.size() > 0) {
                            for (Event event : eventsArray) {
                                if (event.actionType.equals("loadView")) {
                                    if (event.params != null && event.params.size() > 0) {
                                        String presentationStyle = event.params.get("presentationStyle");
                                        if (presentationStyle != null && presentationStyle.equalsIgnoreCase("lightBox")) {
                                            String viewId = event.params.get("viewid");
                                            if (viewId == null)
                                                //Lightboxes have a different param
                                                viewId = event.params.get("url");

                                            // Ids that contain % are not requested. The packet
                                            // keeps the event's width and height strings, which
                                            // may be null.
                                            if (viewId != null && !viewId.contains("%")) {
                                                TemplatePacket packet = new TemplatePacket();
                                                packet.viewId = viewId;
                                                packet.width = event.params.get("width");
                                                packet.height = event.params.get("height");
                                                viewIds.add(packet);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return viewIds;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Starts one editions feed download for a publication; the result flows to parseEditions and
     * then completeSetup. editionsDownloader and editionsUrl are single fields, so a second call
     * before the first finishes replaces the values that the later callbacks use.
     */
    public void downloadEditions(final Listeners.EditionsListener editionsListener, final String pubGuid){
        try {
            editionsDownloadListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25(){
                public void finished(String result, boolean fromCache){
                    parseEditions(result, fromCache, editionsListener);
                }

                public void failed(DownloaderException ex){
                    // Only the BADDOWNLOAD_NOCACHE error reaches the caller's failed callback;
                    // every other error goes to failedToParseEditions without notifying the
                    // caller.
                    if(ex.error() != DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)
                        failedToParseEditions(false);
                    else if (editionsListener != null)
                        editionsListener.failed();
                }

                public void cancelled() {

                }
            };

            // The URL is the DNS root plus the per-publication path with {PUBLICATIONGUID}
            // substituted. This same string is the timestamp key and the source of the cache file
            // name.
            editionsUrl = getString(R.string.dns_root) + getString(R.string.urls_editionsForPublication);
            editionsUrl = editionsUrl.replace("{PUBLICATIONGUID}", pubGuid);

            //check for expiry
            if (hasFileExpired(editionsUrl)) {
                //if not then check if there is a connection
                if (isNetworkAvailable()) {
                    // Cases traced: an expired feed on Wi-Fi, or on another network with no cached
                    // file, uses the four-argument constructor. Every other case, including no
                    // network or a feed still within its expiry, uses the six-argument form.
                    if(PS_HttpUtils.isConnectedWifi(this))
                        editionsDownloader = new PS_HttpRetrieverV25(this, editionsUrl, "feeds", true, editionsDownloadListener);
                    else {
                        //not on wifi, does cached data exist
                        if (fileExists(editionsUrl))
                            editionsDownloader = new PS_HttpRetrieverV25(this, editionsUrl, "feeds", true, true, true, editionsDownloadListener);
                        else
                            editionsDownloader = new PS_HttpRetrieverV25(this, editionsUrl, "feeds", true, editionsDownloadListener);
                    }
                } else
                    editionsDownloader = new PS_HttpRetrieverV25(this, editionsUrl, "feeds", true, true, true, editionsDownloadListener);
            } else {
                editionsDownloader = new PS_HttpRetrieverV25(this, editionsUrl, "feeds", true, true, true, editionsDownloadListener);
            }

            // Starts the retriever; results come back through editionsDownloadListener.
            editionsDownloader.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses the feed text on an EditionsParserTask and carries fromCache through to either
     * failedToParseEditions or completeSetup. A parse failure is not passed on to the caller's
     * listener.
     */
    protected void parseEditions(final String result, final boolean fromCache, final Listeners.EditionsListener editionsListener){
        try {
            EditionsParserTask parser = new EditionsParserTask();
            parser.editionsListener = new Listeners.EditionsListener(){

                @Override
                public void failed() {
                    failedToParseEditions(fromCache);
                }

                @Override
                public void complete(ArrayList<PS_Edition> editions) {
                    completeSetup(editions, fromCache, editionsListener);
                }
            };
            parser.execute(result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports the failed parse to the retriever for the current editionsUrl and drops the
     * downloader, so a later completeSetup skips the timestamp update.
     */
    protected void failedToParseEditions(boolean fromCache){
        if(editionsDownloader != null) {
            editionsDownloader.fileDidNotParse(this, editionsUrl, "feeds", fromCache, true, false);
            editionsDownloader = null;
        }
    }

    /**
     * Confirms the parse to the retriever and records the current time for editionsUrl, which
     * restarts the one-hour window in hasFileExpired when the URL has no updated parameter. The
     * edition list is then stored under the GUID of its first edition, either replacing the
     * editions of a publication with that GUID or adding a new publication.
     */
    protected void completeSetup(ArrayList<PS_Edition> editions, boolean fromCache, Listeners.EditionsListener editionsListener){
        try {
            if(editionsDownloader != null) {
                editionsDownloader.fileParsedCorrectly(this, editionsUrl, "feeds", fromCache);

                saveTimeStampForUrl(editionsUrl, System.currentTimeMillis());
                editionsDownloader = null;
            }

            // An empty list leaves publications untouched and does not call the caller's listener.
            if (editions.size() > 0) {
                PS_Publication publication = new PS_Publication();
                publication.editions = editions;
                publication.guid = editions.get(0).pubguid;

                if (publications == null)
                    publications = new ArrayList<PS_Publication>();

                PS_Publication existingPublication = null;
                for (PS_Publication psPublication : publications) {
                    if (psPublication.guid.equals(publication.guid)) {
                        existingPublication = psPublication;
                        break;
                    }
                }

                if (existingPublication == null) {
                    publications.add(publication);
                } else {
                    existingPublication.editions = publication.editions;
                }

                if (editionsListener != null)
                    editionsListener.complete(publication.editions);
            } else {
                //handle this error
                if (realSplashListener != null)
                    realSplashListener.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Releases only the subscription manager; nothing else is torn down here.
     */
    @Override
    public void destroy(){
        if(mSubscriptionManager != null)
            mSubscriptionManager.destroy();
    }

    /**
     * Chooses subOS 1 on devices whose manufacturer is amazon and 0 elsewhere, destroys any
     * previous manager, and builds a new one. The callbacks only set mBillingSupported and then
     * either wire purchasesURL into the login manager or show a toast.
     */
    public void initializePayments(final Activity ctx){
        int subOS = 0;
        if(Build.MANUFACTURER.equalsIgnoreCase("amazon"))
            subOS = 1;

        if(mSubscriptionManager != null)
            mSubscriptionManager.destroy();

        boolean skipLegacy = getResources().getBoolean(R.bool.ps_skip_legacy);
        initilizeSubscriptionManager(ctx, subOS, skipLegacy, new PS_Misc.BillingReadyListener(){
            public void onBillingReady(String user_id){
                mBillingSupported = true;

                Infinity_LoginManager loginManager = (Infinity_LoginManager)mSubscriptionManager.getLoginManager();
                // purchasesURL is read when billing becomes ready, so it must be set before that
                // callback; otherwise the login manager gets null.
                loginManager.infinityURL = purchasesURL;
            }

            public void onBillingNotSupported(int mPlatform) {
                mBillingSupported = false;

                String message = getString(R.string.str_failed_to_initialize);
                // Platform 0 appends the Google-specific failure text to the message.
                if(mPlatform == 0)
                    message += getString(R.string.str_failed_to_initialize_google);

                Toast messageToast = Toast.makeText(ctx, message, android.widget.Toast.LENGTH_LONG);
                messageToast.show();
            }
        });
    }

    /**
     * Also caches the package name in PACKAGE_NAME. The login manager class is passed so that the
     * subscription manager can create it, and initializePayments later casts it back.
     */
    protected void initilizeSubscriptionManager(Activity ctx, int subOS, boolean skipLegacy, PS_Misc.BillingReadyListener billingReadyListener){
        PACKAGE_NAME = getPackageName();
        mSubscriptionManager = new PS_SubscriptionManager(ctx, subOS, PACKAGE_NAME, skipLegacy, Infinity_LoginManager.class, billingReadyListener, getPublicKey());
    }

    /**
     * Override point for the billing public key.
     */
    protected String getPublicKey(){
        return PublicKey.GOOGLE_PUBLIC_KEY;
    }

    /**
     * Finds the account id and calls accountIdFound once it is known. On Amazon devices the id
     * comes from the purchasing SDK; elsewhere it comes from a single Google account, a saved
     * choice or a picker dialog. Without the accounts permission, accountId stays DEFAULT_USER and
     * the listener is not called.
     */
    public void setupAccountId(final Context context, final Listeners.AccountListener accountListener){
        try {
            boolean hasAccountsPermission = false;
            if(Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                PurchasingManager.registerObserver(new PurchasingObserver(this){
                    @Override
                    public void onGetUserIdResponse(GetUserIdResponse response) {
                        //Amazon userId request has completed, only the success case is handled
                        if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
                        {
                            accountId = response.getUserId();
                            accountListener.accountIdFound();
                        }
                    }

                    @Override
                    public void onItemDataResponse(ItemDataResponse response) {}

                    @Override
                    public void onPurchaseResponse(PurchaseResponse response) {}

                    @Override
                    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {}

                    @Override
                    public void onSdkAvailable(boolean isSandboxMode) {
                        // The user id can only be requested after the SDK reports that it is
                        // available.
                        PurchasingManager.initiateGetUserIdRequest();
                    }
                });
            } else {
                accountId = DEFAULT_USER;
                // The runtime permission check decides whether accounts may be listed at all.
                if (ContextCompat.checkSelfPermission(InfinityApplication.this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
                    hasAccountsPermission = true;

                if (hasAccountsPermission) {
                    Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
                    // Exactly one Google account is taken without asking and saved for later
                    // launches.
                    if (accounts.length == 1) {
                        accountId = accounts[0].name;
                        saveUser(accountId);
                        accountListener.accountIdFound();
                    } else {
                        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
                        // With zero or several accounts, a previously saved choice is reused; an
                        // empty result means none was saved.
                        accountId = sharedPrefs.getString(SHARED_PREFS_FILE, "");
                        if (accountId.equals("")) {
                            Dialog accountDialog = showAccountDialog(context, accounts, accountListener);
                            // Cancel and outside taps are turned off, so the dialog is left by
                            // picking an account, which saves the choice and calls accountIdFound.
                            accountDialog.setCancelable(false);
                            accountDialog.setCanceledOnTouchOutside(false);
                            accountDialog.show();
                        } else
                            accountListener.accountIdFound();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lists account names in the given order. A tap stores that name as accountId, saves it,
     * notifies the listener and closes the dialog; the caller must show it.
     */
    protected Dialog showAccountDialog(Context context, Account[] accounts, final Listeners.AccountListener accountListener){
        List<String> listItems = new ArrayList<String>();
        for(Account account : accounts)
            listItems.add(account.name);
        final String[] charSequenceItems = listItems.toArray(new String[listItems.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.play_services_selectPrimary));
        builder.setAdapter(new ArrayAdapter<String>(this, R.layout.listitem_account, charSequenceItems), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String user = charSequenceItems[which];
                accountId = user;
                saveUser(user);
                accountListener.accountIdFound();
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Stores the name under the SHARED_PREFS_FILE key with a synchronous commit, which is where
     * setupAccountId and getAccountId look for it.
     */
    protected void saveUser(String user){
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(SHARED_PREFS_FILE, user);
        editor.commit();
    }

    /**
     * Falls back to the saved account when the field is empty, then returns it Base64-encoded with
     * the = padding removed; for example, ab gives YWI rather than YWI=. With no account at all,
     * it encodes the fixed string defaultUserAccount the same way.
     */
    public String getAccountId(){
        try {
            if(TextUtils.isEmpty(accountId)){
                SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
                accountId = sharedPrefs.getString(SHARED_PREFS_FILE, "");
            }

            if(!TextUtils.isEmpty(accountId))
                return Base64.encode(accountId.getBytes()).replace("=", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return Base64.encode("defaultUserAccount".getBytes()).replace("=", "");
    }

    /**
     * Registration and unregistration both pass the reader SDK's mOperatingSystem value to
     * InfinityPushSDK.
     */
    public void registerForPush(Context context, Interfaces.SuccessListener listener){
        InfinityPushSDK.registerDevice(context, mOperatingSystem, listener);
    }

    public void unregisterPush(Context context, Interfaces.SuccessListener listener){
        InfinityPushSDK.unregisterDevice(context, mOperatingSystem, listener);
    }

    /**
     * Returns the app label string resource; if the label is not a resource, getString throws and
     * (null) is returned.
     */
    public String getName(){
        try {
            int stringId = getApplicationInfo().labelRes;
            return getString(stringId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "(null)";
    }

    public static Class getMainActivity() {
        return MainActivity.class;
    }

    /**
     * Bundle keys come from string resources. Only rich pushes start an activity, and a missing
     * richPush key reads as 0.
     */
    public void handlePush(Bundle b){
        if(b != null) {
            try {
                String id = b.getString(getString(R.string.json_id_gcm));
                String message = b.getString(getString(R.string.json_message_gcm));
                String richPushString = getString(R.string.json_richPush_gcm);
                int richPush = b.getInt(richPushString);
                // A push with rich content opens the inbox at that push.
                if (richPush > 0) {
                    // NEW_TASK is required when starting an activity from the application context
                    // rather than from an activity; received defaults to 0 if it is absent.
                    startActivity(new Intent(this, InboxActivity.class).putExtra("received", b.getLong("received"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Persists mppGuid in the currentUser file next to the account name; restoreMppGuid reads it
     * back and gives null if it was never saved.
     */
    public void saveMppGuid(){
        try {
            SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("mppGuid", this.mppGuid);
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void restoreMppGuid(){
        try {
            SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
            mppGuid = sharedPrefs.getString("mppGuid", null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing without a network. The Runnable is invoked with run(), so the download executes
     * on the calling thread and reads imagesList at that moment.
     */
    public void downloadImages(){
        try {
            if (isNetworkAvailable()) {
                Runnable runnable = new Runnable(){

                    public void run() {
                        ImageListDownloader downloadTask = new ImageListDownloader();
                        downloadTask.downloads = imagesList;
                        downloadTask.doDownload();
                    }
                };
                runnable.run();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites any earlier stamp for the same URL; completeSetup is the caller in this class.
     */
    public void saveTimeStampForUrl(String url, long timeStamp){
        try {
            SharedPreferences sharedPrefs = getSharedPreferences(TIMESTAMPS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putLong(url, timeStamp);
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A URL with an updated query parameter stays fresh only while that value equals the stored
     * stamp; other URLs stay fresh for one hour after the stamp. Example: a stamp of 1,000,000
     * gives an expiry of 4,600,000 ms, so the URL is still fresh at 4,000,000. A missing stamp
     * reads as 0, and a non-numeric updated value or any other exception counts as expired.
     */
    public boolean hasFileExpired(String fileUrl){
        try {
            SharedPreferences sharedPrefs = getSharedPreferences(TIMESTAMPS_FILE, Context.MODE_PRIVATE);
            long timeStamp = sharedPrefs.getLong(fileUrl, 0);
            Map<String, String> args = StaticUtils.splitQuery(fileUrl);
            if (args.containsKey("updated")) {
                long updated = Long.parseLong(args.get("updated"));
                if(updated == timeStamp)
                    return false;
            } else {
                long expiry = timeStamp + (DateUtils.HOUR_IN_MILLIS);
                long currentTimeStamp = System.currentTimeMillis();
                if (expiry > currentTimeStamp)
                    return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Also false when the file cannot be built, because the check on a null file throws and the
     * exception is caught.
     */
    public boolean fileExists(String url){
        try {
            File existingFile = getExistingFileForUrl(url);
            if (existingFile.exists())
                return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * The cache path is files/feeds/ plus the MD5 of the normalized URL, and creating the feeds
     * folder is a side effect of the lookup. Returns null only if building the path throws.
     */
    public File getExistingFileForUrl(String url){
        File file = null;
        try {
            File dir = new File(getFilesDir() + "/feeds");
            if(!dir.exists())
                dir.mkdirs();
            file = new File(dir, StaticUtils.makeMd5(PS_HttpUtils.normalizeUrl(url)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return file;
    }

    /**
     * Each edition has its own preferences file keyed by page number; getCacheBuster returns an
     * empty string for an unknown page or on error.
     */
    public void saveCacheBuster(String editionGuid, String pageNumber, String cacheBuster){
        try {
            SharedPreferences sharedPrefs = getSharedPreferences(CACHE_BUSTER + editionGuid, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(pageNumber, cacheBuster);
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getCacheBuster(String editionGuid, String pageNumber){
        try {
            SharedPreferences sharedPrefs = getSharedPreferences(CACHE_BUSTER + editionGuid, Context.MODE_PRIVATE);
            return sharedPrefs.getString(pageNumber, "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Reads the inbox counts once and posts the update to each registered view's UI thread.
     * Element 0 decides whether the icon shows; element 1 is the badge count padded with spaces,
     * so 4 becomes space, 4, space, and the badge is hidden when it is zero. INVISIBLE keeps each
     * view's space in the layout.
     */
    public void notifyInboxUpdate(){
        try {
            if(inboxImageViews.size() > 0){
                final int[] inboxCount = PushSaveLoad.getInboxCount(this);
                final String inboxCountStr = " " + Integer.toString(inboxCount[1]) + " ";
                for (final InboxImageView inboxImageView : inboxImageViews) {
                    inboxImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (inboxCount[0] > 0) {
                                inboxImageView.setVisibility(View.VISIBLE);
                            } else {
                                inboxImageView.setVisibility(View.INVISIBLE);
                            }
                            inboxImageView.mBadge.setText(inboxCountStr);
                            if (inboxCount[1] > 0) {
                                inboxImageView.mBadge.setVisibility(View.VISIBLE);
                            } else {
                                inboxImageView.mBadge.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes the first edition of the matching publication as the latest, so the result depends on
     * feed order. publications must already be non-null, which completeSetup ensures; no match, or
     * no editions, gives null.
     */
    public PS_Edition getLatestEditionForPublication(String publicationGuid) {
        for (PS_Publication publication : publications) {
            if (publication.guid.equals(publicationGuid)) {
                if(publication.editions != null && publication.editions.size() > 0){
                    return publication.editions.get(0);
                }
            }
        }

        return null;
    }

    public static InfinityApplication getInstance() {
        return application;
    }

    /**
     * Large and extra-large screens count as tablets, judged by comparing the size bits of
     * screenLayout.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}

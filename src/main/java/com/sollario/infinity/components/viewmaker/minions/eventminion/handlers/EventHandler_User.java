/*
 * Handles the user-account events that the event minion sends here: purchases, restoring
 * purchases, login, logout, opening subscription popups and starting an OAuth web view. Purchase
 * and login register an anonymous listener as the key in a map whose value is the view tag or view
 * that started the request. When the callback fires, it looks up its own entry through `this`,
 * fires follow-up events on that view, and removes the entry. Several paths end by calling the
 * inherited popEventBubble, and asynchronous ones call it from their callbacks rather than when
 * the request is sent.
 */
package com.sollario.infinity.components.viewmaker.minions.eventminion.handlers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sollario.infinity.R;
import com.sollario.infinity.activities.FragmentHolderActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.thirdparty.oauth.OAuth;
import com.sollario.thirdparty.oauth.widget.OauthWebView;

import java.util.ArrayList;
import java.util.HashMap;

public class EventHandler_User extends EventHandler_Basic {
    /**
     * Pending purchase listeners, each mapped to the tag of the view that started the purchase;
     * entries are removed when the purchase succeeds or fails.
     */
    public HashMap<PS_Misc.PurchaseListener,String> purchaseListeners = new HashMap<>();
    /**
     * Pending login listeners, each mapped to the view that started the login, so the result
     * events fire on that view.
     */
    public HashMap<PS_LoginManager.LoginListener,View> loginListeners = new HashMap<>();

    public EventHandler_User(EventMinion pMinion) {
        super(pMinion);
    }

    /**
     * Starts a store purchase for the product named in the event params. An item whose typeID is
     * "2" gets a single edition purchase; any other typeID, or no item data, gets a subscription
     * purchase for a publication.
     */
    public void purchase(Event pEvent, FeedContent pData, String pViewTag) {
        try {
            PS_Misc.PurchaseListener purchaseListener = new PS_Misc.PurchaseListener() {
                @Override
                public void onPurchaseSuccess() {
                    try {
                        // The tag was stored when the request was made, so a callback finds the
                        // view it belongs to even when several purchases are pending.
                        String viewTag = purchaseListeners.get(this);
                        if(mViewMaker != null) {
                            if(mViewMaker.rootView != null) {
                                View purchaseView = mViewMaker.rootView.findViewWithTag(viewTag);
                                // Looks the view up again by tag at callback time, since the view
                                // tree may have been rebuilt while the store dialog was open.
                                mEventMinion.doEvents(purchaseView,"On Purchase Success");
                            }
                        }
                        purchaseListeners.remove(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block pops the bubble even when dispatching the success
                        // events throws.
                        popEventBubble();
                    }

                }
                @Override
                public void onPurchaseFail() {
                    try {
                        purchaseListeners.remove(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        popEventBubble();
                    }

                }
            };
            // Registered before any request is made, so the listener can find its tag whenever the
            // store calls back.
            purchaseListeners.put(purchaseListener,pViewTag);

            // The Android-specific key takes priority; "productID" is the shared fallback.
            String skuString = pEvent.params.get("productId_android");
            if(skuString == null) {
                skuString = pEvent.params.get("productID");
            }

            //A product id wrapped in % is a key into the item data
            if(skuString.startsWith("%") && skuString.endsWith("%")) {
                // Example: "%sku%" gives key "sku"; if the item's strings map "sku" to
                // "monthly_1", that becomes the product id, otherwise the literal "%sku%" is kept.
                // replace strips every % character, not only the outer pair.
                String key = skuString.replace("%", "");
                String temp = pData != null ? pData.strings.get(key) : null;
                if (temp != null) {
                    skuString = temp;
                }
            }

            // Without item data typeId stays null, which leads to the subscription branch.
            String typeId = null;
            if(pData != null) {
                typeId = pData.strings.get("typeID");
            }
            if(typeId != null) {
                if (typeId.equals("2")) {
                    String editionguid = null;
                    if(pData != null) {
                        editionguid = pData.strings.get("editionguid");
                    }else {
                        //Fall back to latest edition in app.
                        PS_Edition latestEdition = mApplication.getLatestEdition();
                        editionguid = latestEdition.editionguid;
                    }
                    // A single purchase is tied to one edition, so the edition guid goes along
                    // with the product id.
                    mApplication.mSubscriptionManager.requestSinglePurchase(mActivity, skuString,editionguid, purchaseListener);
                }else {
                    // Uses the app's default publication unless the item supplies a non-empty
                    // publicationguid.
                    String pubguid = mApplication.defaultPublication;
                    if(pData != null) {
                        String temp= pData.get("publicationguid");
                        if(!temp.equals("")) {
                            pubguid = temp;
                        }
                    }
                    mApplication.mSubscriptionManager.requestSubscriptionPurchase(mActivity, skuString,pubguid,purchaseListener);
                }
            } else {
                String pubguid = mApplication.defaultPublication;
                if(pData != null) {
                    String temp= pData.get("publicationguid");
                    if(!temp.equals("")) {
                        pubguid = temp;
                    }
                }
                mApplication.mSubscriptionManager.requestSubscriptionPurchase(mActivity, skuString,pubguid,purchaseListener);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the subscription manager to restore earlier transactions; the bubble is popped only
     * when the restore callback fires, not here.
     */
    public void restorePurchases() {
        try {
            PS_Misc.TransactionRestoreListener transactionRestoreListener = new PS_Misc.TransactionRestoreListener() {
                @Override
                public void onTransactionsRestored() {
                    popEventBubble();
                }
            };
            mApplication.mSubscriptionManager.restoreTransactions(transactionRestoreListener);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the username and password from the fields whose tags the view maker has configured,
     * checks them, shows a progress dialog, and passes the credentials to the login manager with
     * the app's purchases URL. The outcome comes back through the listener as onLoginSucessful or
     * onLoginUnSucessful events on pView.
     */
    public void login(Event pEvent, FeedContent pData,View pView) {
        try {
            // When this resource flag is true, login can go ahead with no password field
            // configured and with a blank password.
            boolean allowEmptyPasswords = mViewMaker.fragment.getResources().getBoolean(R.bool.allowEmptyPasswords);
            // These early returns show no toast and do not pop the event bubble.
            if (!StaticUtils.isNotEmptyOrNull(mViewMaker.usernameField)) {
                //no username field configured, nothing to do.
                return;
            }
            if (!StaticUtils.isNotEmptyOrNull(mViewMaker.passwordField)) {
                if (!allowEmptyPasswords) {
                    return;
                }
            }

            //Lets see if we have internet, if not then just show toast
            if (mApplication.isNetworkAvailable()) {


                EditText usernameField = (EditText) mViewMaker.rootView.findViewWithTag(mViewMaker.usernameField);
                final String username = usernameField.getText().toString().trim();
                // The password field may be absent when empty passwords are allowed; the password
                // then stays "".
                final EditText passwordField = (EditText) mViewMaker.rootView.findViewWithTag(mViewMaker.passwordField);
                String password = "";
                if(passwordField != null) {
                    password = passwordField.getText().toString().trim();
                }

                // Example: "  bob " trims to "bob"; with an empty password and allowEmptyPasswords
                // false, the toast is shown and no request is sent.
                if (username.equals("") || (password.equals("") && !allowEmptyPasswords)) {
                    //send make toast and return
                    Toast.makeText(mActivity, mApplication.getString(R.string.errors_blankUserPass), Toast.LENGTH_SHORT).show();
                    return;
                }

                //Show the progress dialog as things will start happening now.
                mViewMaker.showProgressDialog(true, null, mApplication.getString(R.string.dialogs_checkingCredentials));
                // A final copy so the anonymous listener below can capture the password.
                final String pass = password;
                PS_LoginManager.LoginListener loginListener = new PS_LoginManager.LoginListener() {
                    @Override
                    public void success() {
                        Log.d("EventMinion", "Login success");
                        try {
                            // The callback can arrive after the fragment has been detached; in
                            // that case nothing happens and the listener stays in loginListeners
                            // until clear.
                            if (mViewMaker != null) {
                                if (mViewMaker.fragment != null) {
                                    if (mViewMaker.fragment.isAdded()) {
                                        if (mApplication != null) {
                                            mViewMaker.showProgressDialog(false, null, mApplication.getString(R.string.dialogs_checkingCredentials));

                                            // The bubble is popped before the success events are
                                            // fired on the login view.
                                            popEventBubble();

                                            View loginView = loginListeners.get(this);
                                            if (loginView != null) {
                                                // Stores the credentials on the view under
                                                // string-resource ids as tag keys, so handlers of
                                                // onLoginSucessful can read them from the view.
                                                loginView.setTag(R.string.login_username,username);
                                                loginView.setTag(R.string.login_password,pass);
                                                mEventMinion.doEvents(loginView, "onLoginSucessful");
                                            }
                                            loginListeners.remove(this);
                                        }
                                    }
                                }
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void failure(String message) {
                        try {
                            if (mViewMaker != null) {
                                if (mViewMaker.fragment != null) {
                                    if (mViewMaker.fragment.isAdded()) {

                                        // Hides the progress dialog before firing the failure
                                        // events on the view that started the login.
                                        mViewMaker.showProgressDialog(false, null, mApplication.getString(R.string.dialogs_checkingCredentials));
                                        View loginView = loginListeners.get(this);
                                        mEventMinion.doEvents(loginView, "onLoginUnSucessful");
                                        loginListeners.remove(this);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Registered before the request so either callback can find its view.
                loginListeners.put(loginListener,pView);
                Infinity_LoginManager loginManager = (Infinity_LoginManager) mApplication.mSubscriptionManager.getLoginManager();
                // The cast assumes the subscription manager's login manager is an
                // Infinity_LoginManager; any other type throws here and ends in the catch.
                loginManager.login(mApplication.purchasesURL, username, password, loginListener);
            } else {
                Toast.makeText(mActivity,mApplication.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
            }

        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for the logout event; with Mpp disabled it goes straight to the local cleanup in
     * logout().
     */
    public void logout(Event pEvent, FeedContent pData) {
        try {
            if (mViewMaker.fragment != null) {
                if (mApplication != null) {
                    // With Mpp enabled, the OAuth session is ended first and the server logout is
                    // requested next. The login manager logs out at once; the rest of the local
                    // state is cleared only in the success callback, through logout().
                    if(mApplication.isMppEnabled) {
                        // An empty mppGuid is taken to mean the user is not logged in, so only a
                        // toast is shown.
                        if (StaticUtils.isNotEmptyOrNull(mApplication.mppGuid)) {
                            if (OAuth.isLoggedIn(mApplication)) {
                                //Clear the OAuth session
                                OAuth.logout(mApplication);
                            }
                            // Offline, only a toast is shown; the OAuth session has already been
                            // cleared by this point and the bubble is not popped.
                            if (mApplication.isNetworkAvailable()) {
                                final Infinity_LoginManager loginManager = (Infinity_LoginManager) mApplication.mSubscriptionManager.getLoginManager();
                                Listeners.PassFailListener mppLogoutListener = new Listeners.PassFailListener() {
                                    @Override
                                    public void success() {
                                        // Server logout succeeded, so the local cleanup runs,
                                        // which also pops the bubble.
                                        logout();
                                    }

                                    @Override
                                    public void failure() {
                                        // On failure the bubble is popped here, because the local
                                        // cleanup does not run.
                                        Toast.makeText(mActivity, mApplication.getString(R.string.errors_logoutFailed), Toast.LENGTH_SHORT).show();
                                        popEventBubble();
                                    }
                                };
                                Toast.makeText(mActivity, mApplication.getString(R.string.toasts_loggingOut), Toast.LENGTH_SHORT).show();
                                loginManager.mppLogout(mppLogoutListener);
                                loginManager.logout();
                            } else {
                                Toast.makeText(mActivity, mApplication.getString(R.string.errors_logoutNotAvailableOffline), Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            //App is not logged in
                            Toast.makeText(mActivity, mApplication.getString(R.string.errors_alreadyLoggedOut), Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        logout();
                    }

                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    //Clears the stored login state and runs the follow on actions.
    protected void logout() {
        try {
            // Runs the login manager's own logout before any stored preferences are wiped.
            mApplication.mSubscriptionManager.getLoginManager().logout();
            // The whole "appSettings" file is cleared, not only login keys; commit writes
            // synchronously, so the data is gone before any popup starts.
            SharedPreferences sp = mApplication.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.clear();
            spe.commit();

            // When this feature flag is set, the application's cached guid and user id for it are
            // dropped as well.
            if (mApplication.isBostonGlobeEnabled) {
                mApplication.mBostonGlobeGuid = null;
                mApplication.mBostonGlobeUserId = null;
            }

            //set the userprefs to empty as well
            SharedPreferences sharedPrefs = mApplication.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.clear();
            editor.commit();
            if (OAuth.isLoggedIn(mApplication)) {
                //Clear the OAuth session
                OAuth.logout(mApplication);
            }

            //follow on actions.
            String popup = mApplication.getPopupView(null);
            // A popup is shown only when the application returns a non-empty view id.
            if(StaticUtils.isNotEmptyOrNull(popup)) {
                Intent intent;
                // Phones get the transparent activity; tablets get the light box activity with the
                // "lightBox" extra set.
                if(!mApplication.isTablet()) {
                    intent = new Intent(mActivity, TransparentInfinityActivity.class);
                }else {
                    intent = new Intent(mActivity, LightBoxActivity.class);
                    intent.putExtra("lightBox",true);
                }
                //If from cache open template
                if(mApplication.cachedTemplates.containsKey(popup)) {
                    intent.putExtra("viewId", popup);
                }else {
                    //Otherwise download from server
                    intent.putExtra("viewIdDownload", popup);
                }
                // The result comes back to the activity's onActivityResult under this request
                // code.
                mActivity.startActivityForResult(intent, 784);
            }
            // The success toast and the bubble pop run whether or not a popup was started.
            Toast.makeText(this.mActivity, mApplication.getString(R.string.toasts_logoutSuccessful), Toast.LENGTH_SHORT).show();
            popEventBubble();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the first usable subscription popup, choosing the list by login state: logged-in users
     * get the logged-in popups, others get the general popups.
     */
    public void openSubscriptions() {
        try {
            if (mApplication.isNetworkAvailable()) {
                Infinity_LoginManager loginManager = (Infinity_LoginManager) mApplication.mSubscriptionManager.getLoginManager();
                ArrayList<String> popups;
                if (loginManager.isLoggedIn()) {
                    // popups for logged in users.
                    popups = mApplication.getLogInPopups();
                } else {
                    // popups for non logged in users.
                    popups = mApplication.getPopups();
                }
                if (popups != null && popups.size() > 0) {
                    //Get the first available popup
                    String first = "";
                    // Skips null or empty entries; example: ["", "subs"] gives "subs". If every
                    // entry is empty, nothing opens.
                    for (String p : popups) {
                        if(!TextUtils.isEmpty(p)) {
                            first = p;
                            break;
                        }
                    }
                    if (!TextUtils.isEmpty(first)) {
                        // Opening the popup is handed to the dispatcher's reader handler.
                        mEventMinion.mDispatcher.mHandlerReader.openPopupView(first);
                    }
                }
            } else {
                // Buying needs a connection, so offline users only see a toast.
                Toast.makeText(mActivity,  mApplication.getString(R.string.errors_noBuyingOffline), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // The finally block pops the bubble on every path, including offline and no popup
            // found.
            popEventBubble();
        }
    }

    public void launchOauth() {
        try {
            // Opens FragmentHolderActivity, which loads the fragment named in "loadThisFragment",
            // here the OAuth web view.
            Intent intent = new Intent(mActivity, FragmentHolderActivity.class);
            intent.putExtra("loadThisFragment", OauthWebView.class.getName());
            // The client id, auth URL, callback URL scheme and user-info URL all come from string
            // resources.
            intent.putExtra("clientId", mApplication.getString(R.string.oauth_clientId));
            intent.putExtra("authUrl", mApplication.getString(R.string.oauth_authUrl));
            intent.putExtra("urlScheme", mApplication.getString(R.string.oauth_customUrl));
            intent.putExtra("userInfoUrl", mApplication.getString(R.string.oauth_userInfoUrl));
            // Calls the handler's own startActivityForResult, not mActivity's. This method does
            // not pop the event bubble.
            startActivityForResult(intent, 12345);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clear() {
        loginListeners.clear();
        purchaseListeners.clear();
    }
    @Override
    public void destroy() {
        super.destroy();
        loginListeners = null;
        purchaseListeners = null;
    }
}

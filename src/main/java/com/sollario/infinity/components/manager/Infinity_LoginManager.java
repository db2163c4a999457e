/*
 * Logs a user in against a configurable URL and turns the JSON reply into subscription entries and
 * flags stored on the InfinityApplication. The four-argument login sets infinityURL before the
 * three-argument login sends the request through Infinity_LoginPoster, whose result string goes to
 * loginResult. initialise must run before anything else, because it sets application, which every
 * other method reads. Depending on a flag from the reply, the login is stored in a private
 * preferences file or by the base class, and isLoggedIn and getLogin read from the same place.
 * mppLogout calls a logout endpoint and forgets the stored MPP guid when the call succeeds.
 */
package com.sollario.infinity.components.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.managers.login.PS_LoginPoster;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Infinity_LoginManager extends PS_LoginManager {
	
	/**
	 * URL template whose credential placeholders Infinity_LoginPoster fills in.
	 */
	public String infinityURL;
	
	protected InfinityApplication application;
	
	private static final long serialVersionUID = 5251099801791593363L;
	
	protected interface SemaphoreListener {
		public void onFinished();
	}
	
	/**
	 * Calls its listener when the count reaches zero or below. A start count of zero or less fires
	 * it at once in the constructor, and every later count() at or below zero fires it again.
	 */
	protected class Semaphore {
		
		private int count = 0;
		private SemaphoreListener listener;
		
		public Semaphore(int pCount, SemaphoreListener pListener){
			count = pCount;
			listener = pListener;
			
			if (count <= 0){
				listener.onFinished();
			}
		}
		
		public void count(){
			count--;
			
			if (count <= 0){
				if (listener != null)
					listener.onFinished();
			}
		} 
		
	}
		
	@Override
	public void initialise(Context pContext) {
		super.initialise(pContext);
		application = (InfinityApplication)mContext.getApplicationContext();
	}
	
	public void login(String pUrl, final String pUserName, final String pPassword, final LoginListener pListener){
		this.infinityURL = pUrl;
		 this.login(pUserName, pPassword, pListener);
	}
	
	@Override
	public void login(final String pUserName, final String pPassword, final LoginListener pListener) {
		// The device id is sent empty, and a cancelled request is reported as a failure with an
		// empty message.
		new Infinity_LoginPoster(infinityURL, pUserName, pPassword, mApplicationPackage, "", new PS_LoginPoster.HttpRetrieverListener() {
			
			@Override
			public void finished(String result) {
				loginResult(pUserName, pPassword, result, pListener);
			}
			
			@Override
			public void cancelled() {
				if (pListener != null)
					pListener.failure("");	
			}
		}).execute();
	}
	
	/**
	 * Handles login result.
	 * @param pResult
	 * @param pListener
	 */
	@Override
	protected void loginResult(final String pUserName, final String pPassword, final String pResult, final LoginListener pListener) {
		// After destruction nothing is parsed and the caller receives a plain failure.
		if (isDestroyed == false){
			clear();
			JSONObject jo;
			try {
				jo = new JSONObject(pResult);
				if(jo != null) { 
					JSONObject application = jo.optJSONObject("application");
					if (application != null){
						// The feature flags come from the nested "application" object, but the
						// guid and user id are read from the top-level object.
						this.application.isBostonGlobeEnabled = application.optBoolean("BostonGlobeAPI", false);
						
						if (this.application.isBostonGlobeEnabled){
							this.application.mBostonGlobeGuid = jo.optString("BostonGlobeGUID", null);
							this.application.mBostonGlobeUserId = jo.optString("BostonGlobeUserID", null);
						}else{
							this.application.isMppEnabled = application.optBoolean("MPPEnabled");
							this.application.mppGuid = jo.optString("mppGUID", null);
							this.application.saveMppGuid();
						}
						
						// A missing or false access flag logs out and fails, regardless of the
						// other fields.
						Boolean access = application.optBoolean("access", false);
						if (access == false){
							logout();
							if (pListener != null)
								pListener.failure("Login was unsuccessful.");
							return;
						}
						
						String endDate = application.optString("enddate");
						// A non-empty enddate grants one universal subscription covering
						// everything and succeeds without looking at publications.
						if (!endDate.isEmpty()) {
							// All access sub check
							PS_SubscriptionPurchase subscription = new PS_SubscriptionPurchase(UNIVERSAL_SUB, endDate);
							put(UNIVERSAL_SUB, subscription);
							saveLogin(pUserName, pPassword);
							if (pListener != null)
								pListener.success();
							return;
						}else{
							// Single publication sub check
							JSONArray pubs = jo.optJSONArray("publications");
							if (pubs != null){
								int count = pubs.length();
								
								new Semaphore(count-1, new SemaphoreListener() {
									
									@Override
									public void onFinished() {
										// With zero or one publications this runs at once, before any
										// is checked; the check below then saves and reports the login.
										if (mPurchases.isEmpty())
											return;
										saveLogin(pUserName, pPassword);
										if (pListener != null)
											pListener.success();
									}
								});
								
								int success = 0;
								for(int c = 0; c < count; c++){
									JSONObject pub = pubs.optJSONObject(c);
									if (pub != null){
										// Each publication marked loggedin becomes an entry, with
										// an empty publicationguid stored under UNIVERSAL_SUB.
										// Example: for publications [X loggedin, Y not], only X is
										// put, success is 1, and the login is saved and reported.
										if (pub.optBoolean("loggedin", false) == true){
											String pubGuid = pub.optString("publicationguid");
											if (pubGuid.isEmpty())
												pubGuid = UNIVERSAL_SUB;
											PS_SubscriptionPurchase subscription = new PS_SubscriptionPurchase(pubGuid, endDate);
											put(pubGuid, subscription);
											success++;
										}
									}
								}
		
								if (success > 0){
									saveLogin(pUserName, pPassword);
									if (pListener != null)
										pListener.success();
									return;
								}
							} 
						}
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Reached when the manager is destroyed, the JSON does not parse, the application object
		// or publications list is missing, or no publication is logged in.
		if (pListener != null)
			pListener.failure("");
	}
	
	/**
	 * With the MPP flag off, only a local logout happens. Otherwise the request needs a network
	 * and a guid, which is restored from storage when it is not in memory.
	 */
	public void mppLogout(final Listeners.PassFailListener logoutListener){
		try{
			if (application.isMppEnabled){
				if (application.isNetworkAvailable()){
					if (application.mppGuid == null)
						application.restoreMppGuid();
					
					if (application.mppGuid != null){
						String url = mContext.getString(R.string.dns_root) + mContext.getString(R.string.urls_mppLogout);
						// The resource URL contains a {GUID} placeholder that receives the stored
						// guid.
						url = url.replace("{GUID}", application.mppGuid);
						
						PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25(){

									@Override
									public void finished(String result, boolean isProvisionedList) {
										try{
											JSONObject jo = new JSONObject(result);
											if(jo != null){ 
												// Only an "error" value of exactly "0" counts as
												// success. A missing field or any other value
												// reports failure and keeps the guid.
												if (!jo.optString("error").equals("0")){
													if (logoutListener != null)
														logoutListener.failure();
												}else{
													// Success
													application.mppGuid = null;
													application.saveMppGuid();
													
													if (logoutListener != null)
														logoutListener.success();
												}
											}
										}catch(Exception ex){
											ex.printStackTrace();
											if (logoutListener != null)
												logoutListener.failure();
										}
									}

									@Override
									public void failed(DownloaderException exception) {
										if (logoutListener != null)
											logoutListener.failure();
									}

									@Override
									public void cancelled() {
										// Not used
									}
							
						};
						PS_HttpRetrieverV25 downloader = new PS_HttpRetrieverV25(mContext, url, "feeds", true, listener);
						downloader.execute();
					}
				}
			}else{
				logout();
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void saveLogin(String pUsername, String pPassword) {
		// With the flag on, the username, flag, guid and user id go to "login_prefs_file" and the
		// password is not written, so getLogin then returns a null password.
		if (application.isBostonGlobeEnabled){
			SharedPreferences settings = mContext.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("loggedin", true);
			editor.putString("username", pUsername);
			editor.putBoolean("BostonGlobeAPI", application.isBostonGlobeEnabled);
			editor.putString("BostonGlobeGUID", application.mBostonGlobeGuid);
			editor.putString("BostonGlobeUserID", application.mBostonGlobeUserId);
			editor.commit();
		}else{
			super.saveLogin(pUsername, pPassword);
		}
	}
	
	@Override
	public Boolean isLoggedIn() {
		if (application.isBostonGlobeEnabled){
			SharedPreferences settings = mContext.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
			return settings.getBoolean("loggedin", false);
		}else{
			return super.isLoggedIn();
		}
	}
	
	@Override
	public Login getLogin() {
		if (application.isBostonGlobeEnabled){
			SharedPreferences settings = mContext.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
			String username = settings.getString("username", "");
			return new Login(username, null);
		}else{
			return super.getLogin();
		}
	}
}

/*
 * Base class for credential login: subclasses implement login and loginResult, and call put and
 * saveLogin to record granted subscriptions. initialise must run first, since it sets mContext,
 * which isLoggedIn, getLogin, saveLogin and logout all read. When the saved loggedin flag is set,
 * it rebuilds mPurchases from the saved JSON of guid to end date. put and clear change only memory
 * until saveLogin writes the file, and logout empties both.
 */
package com.sollario.subscriptionsdk.managers.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds the subscriptions a credential login granted, keyed by publication guid (UNIVERSAL_SUB
 * opens every publication). A saved login and its subscriptions are kept in the preferences file
 * PREFS_FILE and restored by initialise. Subclasses talk to the login server.
 */
public abstract class PS_LoginManager implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String UNIVERSAL_SUB = "UNIVERSAL_SUB";
	protected static final String PREFS_FILE = "ps_login_prefs";

	public interface LoginListener {
		public void success();
		public void failure(String reason);
	}

	public static class Login implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Keeps neither argument, so a Login holds no username or password.
		 */
		public Login(String pUsername, String pPassword) {
		}
	}

	/**
	 * Not serialized, so a deserialized instance has a null mContext until initialise runs again.
	 */
	protected transient Context mContext;
	protected String mApplicationPackage;
	public boolean isDestroyed = false;
	protected HashMap<String, PS_SubscriptionPurchase> mPurchases = new HashMap<String, PS_SubscriptionPurchase>();

	public void initialise(Context pContext) {
		mContext = pContext.getApplicationContext();
		mApplicationPackage = pContext.getPackageName();

		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// Subscriptions are restored only while the flag is set; otherwise mPurchases keeps
		// whatever it held.
		if (prefs.getBoolean("loggedin", false)) {
			try {
				JSONObject purchases = new JSONObject(prefs.getString("purchases", "{}"));
				Iterator<String> guids = purchases.keys();
				while (guids.hasNext()) {
					String guid = guids.next();
					// Each saved guid is used both as the map key and as the purchase's guid; any
					// JSON failure stops the restore, and entries put before it stay.
					put(guid, new PS_SubscriptionPurchase(guid, purchases.getString(guid)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public abstract void login(String pUserName, String pPassword, LoginListener pListener);

	protected abstract void loginResult(String pUserName, String pPassword, String pResult, LoginListener pListener);

	public void put(String pGuid, PS_SubscriptionPurchase pPurchase) {
		mPurchases.put(pGuid, pPurchase);
	}

	public PS_SubscriptionPurchase get(String pGuid) {
		return mPurchases.get(pGuid);
	}

	public void clear() {
		mPurchases.clear();
	}

	/** Stores the login and the subscriptions held now. */
	protected void saveLogin(String pUsername, String pPassword) {
		JSONObject purchases = new JSONObject();
		try {
			for (PS_SubscriptionPurchase purchase : mPurchases.values())
				purchases.put(purchase.publicationGuid, purchase.endDate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// commit writes synchronously, so isLoggedIn returns true as soon as this returns.
		mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit()
				.putBoolean("loggedin", true)
				.putString("username", pUsername)
				.putString("password", pPassword)
				.putString("purchases", purchases.toString())
				.commit();
	}

	/**
	 * Reads the saved flag on every call, so it follows saveLogin and logout at once.
	 */
	public Boolean isLoggedIn() {
		return mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getBoolean("loggedin", false);
	}

	/** The saved login, or null when not logged in. */
	public Login getLogin() {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (!prefs.getBoolean("loggedin", false))
			return null;
		// A missing username becomes empty text and a missing password null.
		return new Login(prefs.getString("username", ""), prefs.getString("password", null));
	}

	/** Forgets the login and its subscriptions. */
	public void logout() {
		// Clears memory first, then the whole preferences file, so the flag, username, password
		// and saved subscriptions all go.
		clear();
		mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().clear().commit();
	}
}

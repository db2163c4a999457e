/*
 * All state is static. The token and the user name live in fields mirrored to a private
 * preferences file, so isLoggedIn reloads the token from disk and requestUserInfo uses whichever
 * token is loaded. In a new process, call isLoggedIn or saveToken before requestUserInfo, because
 * the field starts out null. logout clears both fields and the whole file.
 */
package com.sollario.thirdparty.oauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

/**
 * The OAuth sign-in state: the access token from the sign-in service and the signed-in user's
 * name, kept in the preferences file PREFS_FILE.
 */
public class OAuth {

	protected static final String PREFS_FILE = "oauth_prefs";

	public static String mCurrentUser;
	protected static String mAccessToken;
	protected static RequestQueue mQueue;

	public static boolean isLoggedIn(Context pContext) {
		// Refreshes the token field as a side effect, so a token saved by an earlier run becomes
		// available to requestUserInfo.
		mAccessToken = prefs(pContext).getString("access_token", null);
		return mAccessToken != null;
	}

	public static void saveToken(Context pContext, String pAccessToken) {
		mAccessToken = pAccessToken;
		prefs(pContext).edit().putString("access_token", pAccessToken).commit();
	}

	public static void saveUser(Context pContext) {
		// Writes the current mCurrentUser, so set that field first; nothing in this class reads
		// the stored name back.
		prefs(pContext).edit().putString("user", mCurrentUser).commit();
	}

	public static void logout(Context pContext) {
		mAccessToken = null;
		mCurrentUser = null;
		prefs(pContext).edit().clear().commit();
	}

	/** Asks the user-info endpoint about the signed-in user; the answer (a JSON string) goes to pListener. */
	public static void requestUserInfo(String pUrl, Response.Listener pListener, Response.ErrorListener pErrorListener) {
		// A missing token is sent as an empty access_token parameter rather than being left out.
		String url = Uri.parse(pUrl).buildUpon().appendQueryParameter("access_token", mAccessToken == null ? "" : mAccessToken).build().toString();
		synchronized (OAuth.class) {
			// The queue is built and started once, lazily, under the class lock, so concurrent
			// first calls don't start two queues.
			if (mQueue == null) {
				mQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
				mQueue.start();
			}
		}
		mQueue.add(new StringRequest(url, pListener, pErrorListener));
	}

	protected static SharedPreferences prefs(Context pContext) {
		return pContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}
}

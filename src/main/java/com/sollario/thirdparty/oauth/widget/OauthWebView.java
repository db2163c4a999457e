/*
 * Builds the authorization URL from the fragment arguments and shows it in a WebView created here,
 * watching every navigation. Pages outside the redirect scheme load normally, and the redirect
 * itself is intercepted. With a token in the redirect's fragment, the token is saved, RESULT_OK is
 * set and the user lookup starts; the activity finishes when that lookup answers or fails. Without
 * a token, the activity finishes at once with whatever result it already had.
 */
package com.sollario.thirdparty.oauth.widget;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollario.thirdparty.oauth.OAuth;

import org.json.JSONObject;

/**
 * Shows the sign-in service's page (arguments clientId, authUrl, urlScheme, userInfoUrl; implicit
 * grant). When the service sends the browser back to urlScheme with an access token, the token is
 * saved, the user's name is fetched from userInfoUrl, and the activity finishes with RESULT_OK.
 */
public class OauthWebView extends Fragment {

	protected WebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		final String urlScheme = args.getString("urlScheme");
		final String userInfoUrl = args.getString("userInfoUrl");
		String url = Uri.parse(args.getString("authUrl")).buildUpon()
				.appendQueryParameter("client_id", args.getString("clientId"))
				.appendQueryParameter("redirect_uri", urlScheme)
				.appendQueryParameter("response_type", "token")
				.build().toString();

		mWebView = new WebView(getActivity());
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String pUrl) {
				if (!pUrl.startsWith(urlScheme))
					return false;
				// The URL fragment has the form a=b&c=d, so putting a dummy base and "?" in front
				// lets Uri parse it as a query; for example, "#access_token=abc&token_type=bearer"
				// yields "abc".
				String token = Uri.parse("http://fragment/?" + Uri.parse(pUrl).getEncodedFragment()).getQueryParameter("access_token");
				if (token != null && getActivity() != null) {
					OAuth.saveToken(getActivity(), token);
					getActivity().setResult(Activity.RESULT_OK);
					fetchUser(userInfoUrl);
				} else if (getActivity() != null) {
					getActivity().finish();
				}
				// Returning true keeps the WebView from trying to load the redirect URL itself.
				return true;
			}
		});
		mWebView.loadUrl(url);
		return mWebView;
	}

	protected void fetchUser(String pUserInfoUrl) {
		// Runs only after the token is saved, since requestUserInfo reads the token field.
		OAuth.requestUserInfo(pUserInfoUrl, new Response.Listener() {
			@Override
			public void onResponse(Object response) {
				try {
					// optString gives an empty string when the key is absent; a response that is
					// not JSON is caught, and the activity still finishes below.
					OAuth.mCurrentUser = new JSONObject((String) response).optString("preferred_username");
					if (getActivity() != null)
						OAuth.saveUser(getActivity());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (getActivity() != null)
					getActivity().finish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (getActivity() != null)
					getActivity().finish();
			}
		});
	}
}

/*
 * Shows a web page whose URL is read from the fragment arguments under the key named by
 * R.string.key_pushcontent, with getLayout supplying the layout resource. onActivityCreated finds
 * the WebView and the loading text, then applies settings, the view client and the chrome client,
 * and loads the URL last, so the clients are in place before the page starts. Each setup step
 * catches and prints its own exception, so a failure in one step does not stop the later ones.
 */
package com.sollario.infinity.fragments;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sollario.infinity.R;

public class WebviewFragment extends BasicFragment {

	protected WebView mWebView;
	protected TextView loading;
	
	@Override
	protected int getLayout() {
		return R.layout.webview_fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mWebView = (WebView) getView().findViewById(R.id.inbox_webview);
		loading = (TextView) getView().findViewById(R.id.loading_text);
		setupWebSettings();
		setupWebViewClient();
		setupWebChromeClient();
		loadUrl();
	}
	
	protected void setupWebSettings() {
		try {
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setDomStorageEnabled(true);
			mWebView.getSettings().setAppCacheEnabled(true);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void setupWebViewClient() {
		try {
			mWebView.setWebViewClient(new WebViewClient() {
			    @Override
			    public void onPageFinished(WebView view, String url) {
			    	// Once the page finishes, the loading text is hidden. The null check covers a
			    	// layout where findViewById found no loading_text view.
			    	if (loading != null) {
			    		loading.setVisibility(View.GONE);
			    	}
			    }
			});	
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	
		
	protected void setupWebChromeClient() {
		try {
			mWebView.setWebChromeClient(new WebChromeClient());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void loadUrl() {
		try {
			String url = getArguments().getString(getString(R.string.key_pushcontent));
			mWebView.loadUrl(url);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

/*
 * Exposes setResult to page JavaScript through a WebView bridge; each call stores the string in
 * returnedValue, then passes it to closeListener when one is set.
 */
package com.sollario.infinity.reader.tools;

import android.webkit.JavascriptInterface;

import com.sollario.infinity.reader.Listeners;

public class InfinityJavascriptInterface
{
    public Object returnedValue;

	@JavascriptInterface
	public void setResult(String value)
	{
        returnedValue = value;

        if(closeListener != null)
        {
            closeListener.handleUri(value);
        }
	}

    public Listeners.UriClickHandler closeListener;
}

/*
 * Keeps the user name, password and listener for a subclass's background login request. When the
 * work ends, AsyncTask calls onPostExecute or onCancelled, never both, and each one forwards to
 * the listener only when a listener was given.
 */
package com.sollario.subscriptionsdk.managers.login;

import android.os.AsyncTask;

/**
 * Sends the credentials to the login server in the background; subclasses do the request in
 * doInBackground and return the server's answer. The answer goes to listener.finished on the UI
 * thread, a cancel to listener.cancelled.
 */
public abstract class PS_LoginPoster extends AsyncTask<Object, Void, String> {

	/**
	 * Callback for the end of a run; one of the two methods is called per run, on the UI thread.
	 */
	public interface HttpRetrieverListener {
		public void finished(String result);
		public void cancelled();
	}

	protected String userName;
	protected String password;
	protected HttpRetrieverListener listener;

	public PS_LoginPoster(String pUserName, String pPassword, String pApplicationPackage, String pDeviceId, HttpRetrieverListener pListener) {
		userName = pUserName;
		password = pPassword;
		listener = pListener;
	}

	@Override
	protected void onPostExecute(String result) {
		if (listener != null)
			listener.finished(result);
	}

	@Override
	protected void onCancelled() {
		if (listener != null)
			listener.cancelled();
	}
}

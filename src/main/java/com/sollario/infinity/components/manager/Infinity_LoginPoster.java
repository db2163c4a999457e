/*
 * Runs the login request for Infinity_LoginManager by putting the URL-encoded username and
 * password into the URL template, sending it as a GET, and returning the response body as the
 * task's result. A null password and {CREDENTIAL_3} are both replaced with empty text.
 */
package com.sollario.infinity.components.manager;

import com.sollario.infinity.utils.StaticUtils;
import com.sollario.subscriptionsdk.managers.login.PS_LoginPoster;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Infinity_LoginPoster extends PS_LoginPoster {

	protected String infinityURL;
	
	public Infinity_LoginPoster(String pInfinityUrl, String pUserName, String pPassword, String pApplicationPackage, String pDeviceId,
			HttpRetrieverListener pListener) {
		super(pUserName, pPassword, pApplicationPackage, pDeviceId, pListener);
		this.infinityURL = pInfinityUrl;
	}

	@Override
	protected String doInBackground(Object... inData) {
		// Stays empty when the request or reading the body throws, so the listener receives ""
		// instead of JSON.
		String result = "";
		try{

			String tempUrl = infinityURL;
			tempUrl = tempUrl.replace("{CREDENTIAL_1}", StaticUtils.urlEncode(userName));
			
			if (password != null)
				tempUrl = tempUrl.replace("{CREDENTIAL_2}", StaticUtils.urlEncode(password));
			else
				tempUrl = tempUrl.replace("{CREDENTIAL_2}", "");
			
			tempUrl = tempUrl.replace("{CREDENTIAL_3}", "");
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(tempUrl);
			HttpResponse response = null;
			try {
				response = httpclient.execute(httpget);
				result = EntityUtils.toString(response.getEntity());
			} catch (ClientProtocolException e) {
				
			} catch (IOException e) {

			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		
		return result;
	}
	
}

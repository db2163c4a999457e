package com.sollario.thirdparty.omniture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.adobe.mobile.Config;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PS_OmnitureTest {

	/**
	 * The Adobe library's own queue log shows the hit it made. (Its sending needs Android's
	 * HttpURLConnection, which the JVM's does not stand in for.)
	 */
	@Test
	public void anEventIsQueuedByTheAdobeLibraryWithItsPlainValues() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Config.setContext(context);
		Config.setDebugLogging(true);
		PS_Omniture omniture = new PS_Omniture();
		omniture.loadOmnitureConfig(context);
		assertEquals("%pagename%", omniture.mOmnitureConfig.mCustomTypes.get("infinityPageName"));

		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("pageName", "Home Page");
		data.put("edition", new PS_Edition());
		omniture.triggerEvent(context, "pageView", data);
		String hit = null;
		for (int i = 0; i < 400 && hit == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADBMobile"))
				if (item.msg.contains("Request Queued"))
					hit = item.msg;
		}
		assertEquals(true, hit.contains("action=pageView") && hit.contains("pageName=Home%20Page"));
		assertFalse(hit.contains("edition"));
	}

	@Test
	public void placeholdersAreFilledFromTheValuesAndTheEdition() {
		PS_Edition edition = new PS_Edition();
		edition.name = "Monday";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("currentPage", "3");
		params.put("edition", edition);
		assertEquals("Reader-Monday-Page3", new PS_Omniture().parsePlaceholders("Reader-%edition.name%-Page%currentPage%", params, edition));
	}
}

/*
 * Checks that the project, purchases and tracking configuration downloaders read the content
 * server's files into InfinityApplication fields and report through their listeners. setUp starts
 * the server on port 8787 before each test and tearDown stops it. Every callback is appended as
 * text to heard, and waitFor idles the main looper until enough entries arrive or about ten
 * seconds pass. The project tests also check the order of callbacks. The offline test checks that
 * a failed setup waits for a connectivity broadcast before trying again.
 */
package com.sollario.infinity.components.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class)
public class ConfigurationDownloadersTest {
	InfinityApplication application;
	ContentServer server;
	/**
	 * Holds every listener's entries for one test in arrival order. JUnit builds a new test object
	 * per test, so each test starts with an empty list.
	 */
	final ArrayList<String> heard = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		application = (InfinityApplication) RuntimeEnvironment.getApplication();
		server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	Listeners.PassFailListener passFail(final String name) {
		return new Listeners.PassFailListener() {
			public void success() { heard.add(name + " success"); }
			public void failure() { heard.add(name + " failure"); }
		};
	}

	void waitFor(int count) throws InterruptedException {
		// Up to 400 rounds of 25 ms. Returning with fewer entries leaves the asserts to show what
		// is missing.
		for (int i = 0; i < 400 && heard.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	/**
	 * Builds a project downloader with a real created Activity as host and fixed portrait and
	 * landscape sizes. Its templates listener reads the "home" entry, so the loaded map must
	 * contain that key.
	 */
	ProjectConfigurationDownloader projectDownloader() {
		ProjectConfigurationDownloader downloader = new ProjectConfigurationDownloader();
		downloader.application = application;
		downloader.hostActivity = Robolectric.buildActivity(Activity.class).create().get();
		downloader.screenWidth = "360";
		downloader.screenHeight = "640";
		downloader.landscapeWidth = "640";
		downloader.landscapeHeight = "360";
		downloader.successListener = passFail("project");
		downloader.rootViewIdListener = new Listeners.RootViewListener() {
			public void setRootViewId(String rootViewId) { heard.add("root " + rootViewId); }
		};
		downloader.templatesListener = new Listeners.TemplatesListener() {
			public void templatesLoaded(HashMap<String, Template> templates) { heard.add("loaded " + templates.get("home").rootIdentifier); }
			public void errored() { heard.add("errored"); }
		};
		return downloader;
	}

	@Test
	public void theProjectConfigurationNamesTheRootViewAndFillsTheSettings() throws Exception {
		projectDownloader().downloadConfig();
		waitFor(2);
		// Exactly these two entries, in this order, are expected when waitFor returns: the root
		// view id first, then the loaded templates.
		assertEquals(Arrays.asList("root home", "loaded home"), heard);
		assertEquals("http://localhost:8787/templates/second.json", application.splashUrl);
		assertEquals(2, application.splashDelay);
		assertEquals("pub1", application.defaultPublication);
		assertEquals("reader", application.readerComponentId);
		// templateIds holds Objects, so the expected list is typed to match.
		assertEquals(Arrays.asList((Object) "second"), application.templateIds);
		// imagesList is a queue; peek reads its head without removing it.
		assertEquals("http://localhost:8787/images/placeholder.png", application.imagesList.peek());
		assertFalse(application.alwaysShowDataCapture);
		assertEquals("sample-key", InfinityApplication.getPushSuiteConfig().mKey);
	}

	@Test
	public void anOfflineFailureRestartsTheSetupOnlyWhenConnectivityReturns() throws Exception {
		// With the server stopped and no active network, the project download fails offline.
		server.stop();
		ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ProjectConfigurationDownloader downloader = projectDownloader();
		downloader.downloadConfig();
		waitFor(2);
		// The templates listener hears errored before the success listener hears failure, and the
		// downloader is left with its connectivity receiver registered.
		assertEquals(Arrays.asList("errored", "project failure"), heard);
		assertTrue(downloader.receiverRegistered);

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// A connectivity broadcast after the network returns restarts the setup. Success follows,
		// and receiverRegistered is false again.
		downloader.hostActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(3);
		assertEquals(Arrays.asList("errored", "project failure", "project success"), heard);
		assertFalse(downloader.receiverRegistered);
	}

	@Test
	public void thePurchasesConfigurationFillsThePurchaseSettings() throws Exception {
		PurchasesDownloader downloader = new PurchasesDownloader();
		downloader.application = application;
		downloader.hostActivity = Robolectric.buildActivity(Activity.class).create().get();
		downloader.successListener = passFail("purchases");
		downloader.downloadPurchaseConfig();
		waitFor(1);
		assertEquals(Arrays.asList("purchases success"), heard);
		// The login URL keeps its credential placeholders in braces, unfilled.
		assertEquals("http://localhost:8787/login?user={CREDENTIAL_1}&pass={CREDENTIAL_2}&x={CREDENTIAL_3}", application.purchasesURL);
		assertEquals("http://localhost:8787/templates/second.json?popup=1", application.globalPopupView);
		// The same popup URL is expected both as the global popup and under the pub1 purchase
		// option.
		assertEquals("http://localhost:8787/templates/second.json?popup=1", application.purchaseOptions.get("pub1").popupViewUrl);
	}

	@Test
	public void theTrackingConfigurationFillsTheTrackingConfigs() throws Exception {
		// The tracking downloader is given no host activity, unlike the other two.
		TrackingConfigurationDownloader downloader = new TrackingConfigurationDownloader();
		downloader.application = application;
		downloader.successListener = passFail("tracking");
		downloader.downloadTrackingConfig();
		waitFor(1);
		assertEquals(Arrays.asList("tracking success"), heard);
		assertEquals("UA-0000000-1", application.trackingConfigs.get(0).id);
		assertEquals("Page loaded", application.trackingConfigs.get(0).events.get("PageLoaded").action);
	}
}

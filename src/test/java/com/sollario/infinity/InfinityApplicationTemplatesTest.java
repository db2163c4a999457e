/*
 * Asks downloadTemplates for the home view with four size strings. It checks that the result holds
 * home and also second, the template that home's lightbox loads, and that the server saw second
 * requested at the lightbox's own size.
 */
package com.sollario.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class)
public class InfinityApplicationTemplatesTest {

	@Test
	public void aRootTemplateBringsTheTemplateOfItsLightBox() throws Exception {
		InfinityApplication application = (InfinityApplication) RuntimeEnvironment.getApplication();
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			// A one-element array lets the listener hand its map back; a generic array can only be
			// created raw, hence the bare HashMap[1].
			final HashMap<String, Template>[] heard = new HashMap[1];
			ArrayList<Object> viewIds = new ArrayList<Object>();
			viewIds.add("home");
			application.downloadTemplates(new Listeners.TemplatesListener() {
				public void templatesLoaded(HashMap<String, Template> templates) { heard[0] = templates; }
				public void errored() { }
			}, "360", "640", "640", "360", viewIds);
			// Polls for up to about 10 s, idling the main looper between checks.
			for (int i = 0; i < 400 && heard[0] == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}
			assertEquals("home", heard[0].get("home").rootIdentifier);
			assertEquals("second", heard[0].get("second").rootIdentifier);
			// The lightbox is asked for at the size its loadView event gives
			boolean sized = false;
			for (String request : server.requests())
				sized |= request.startsWith("GET /templates/second.json?") && request.contains("&width=300&height=400&");
			assertTrue(server.requests().toString(), sized);
		} finally {
			server.stop();
		}
	}
}

/*
 * Exercises the subscription SDK's login manager against a stub server that reads its users from a
 * temporary users.txt. The test logs in with a wrong password, then with a lapsed subscription,
 * then feeds a canned reply straight to loginResult, and finally logs in successfully. After each
 * step it checks isLoggedIn and requestPermission. Last, it stops the server and checks that
 * mppLogout reports failure to its caller.
 */
package com.sollario.infinity.components.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.misc.PublicKey;
import com.sollario.stubs.ContentServer;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class)
public class Infinity_LoginManagerTest {

	/**
	 * The result goes into a one-element array because the anonymous listener can only write to
	 * effectively final locals; the helper polls for about 10 s and returns null if no callback
	 * came.
	 */
	static String login(Infinity_LoginManager manager, String url, String user, String pass) throws InterruptedException {
		final String[] heard = new String[1];
		manager.login(url, user, pass, new PS_LoginManager.LoginListener() {
			public void success() { heard[0] = "success"; }
			public void failure(String reason) { heard[0] = "failure"; }
		});
		for (int i = 0; i < 400 && heard[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		return heard[0];
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loginWithRightAndWrongCredentialsAndALapsedSubscription() throws Exception {
		File content = tmp.newFolder("content");
		// Each line holds a user name, a password and a subscription end date; reader's end date
		// lies ahead, while lapsed's has already passed.
		Files.write(new File(content, "users.txt").toPath(), "reader:secret:2099-12-31\nlapsed:secret:2020-12-31\n".getBytes("UTF-8"));
		// Port 0 lets the server pick a free port, which is why the URL is built from baseUrl().
		ContentServer server = ContentServer.withDefaults(content, 0).start();
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			InfinityApplication application = (InfinityApplication) activity.getApplication();
			// The manager class passed here is the one getLoginManager hands back, hence the cast
			// below.
			PS_SubscriptionManager subscriptions = new PS_SubscriptionManager(activity, 0, activity.getPackageName(), false,
					Infinity_LoginManager.class, null, PublicKey.GOOGLE_PUBLIC_KEY);
			Infinity_LoginManager manager = (Infinity_LoginManager) subscriptions.getLoginManager();
			// The placeholders in braces are filled in by the login manager with the credentials
			// of each call.
			String url = server.baseUrl() + "login?user={CREDENTIAL_1}&pass={CREDENTIAL_2}&x={CREDENTIAL_3}";

			assertEquals("failure", login(manager, url, "reader", "wrong"));
			// The right password still fails when the subscription has ended.
			assertEquals("failure", login(manager, url, "lapsed", "secret"));
			// A reply with no end date and no publication logged in is a failure only.
			final List<String> heard = new ArrayList<String>();
			// Calling loginResult directly skips the network and tests the reply handling alone.
			manager.loginResult("reader", "secret", "{\"application\":{\"access\":true},\"publications\":[{\"loggedin\":false}]}",
					new PS_LoginManager.LoginListener() {
						public void success() { heard.add("success"); }
						public void failure(String reason) { heard.add("failure"); }
					});
			assertEquals("[failure]", heard.toString());
			assertFalse(manager.isLoggedIn());
			// While logged out, permission for an edition is refused.
			assertFalse(subscriptions.requestPermission("pub-1", "ed-1"));

			assertEquals("success", login(manager, url, "reader", "secret"));
			assertTrue(manager.isLoggedIn());
			assertTrue(subscriptions.requestPermission("pub-1", "ed-1"));
			// A successful login also switches on the MPP fields on the application.
			assertTrue(application.isMppEnabled);
			assertNotNull(application.mppGuid);

			// The logout request cannot reach the server: the caller hears of the failure.
			server.stop();
			heard.clear();
			// The server is already stopped, so this request cannot succeed, and the callback is
			// awaited for up to about 10 s.
			manager.mppLogout(new Listeners.PassFailListener() {
				public void success() { heard.add("success"); }
				public void failure() { heard.add("failure"); }
			});
			for (int i = 0; i < 400 && heard.isEmpty(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}
			assertEquals("[failure]", heard.toString());
		} finally {
			server.stop();
		}
	}
}

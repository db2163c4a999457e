package com.sollario.thirdparty.coremetrics;

import static org.junit.Assert.assertEquals;

import com.sollario.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TaggingHttpClientTest {

	@Test
	public void aPageViewAndAConversionEachSendOneTag() throws Exception {
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			TaggingRequest request = TaggingHttpClient.getInstance().createRequest(RuntimeEnvironment.getApplication());
			request.firePageview("90000000%7CHome", "Google", "777");
			request.fireConversionEvent("90000000%7CPub%7CEd", "Google", "2", "90000000%7CDownload", "777");
			assertEquals(Arrays.asList(
					"GET /tagging/eluminate?tid=1&pi=90000000%7CHome&cg=Google&cd=777",
					"GET /tagging/eluminate?tid=14&cid=90000000%7CPub%7CEd&cat=Google&cact=2&cpt=90000000%7CDownload&cd=777"),
					// The Adobe library may ask the same server for a visitor id (GET /id) when it first starts.
					server.requests().stream().filter(r -> r.startsWith("GET /tagging")).collect(Collectors.toList()));
		} finally {
			server.stop();
		}
	}
}

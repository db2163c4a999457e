// Push-suite device registration for the stand-in content server: keeps the registered devices in a file (not the real server).
package com.sollario.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * POST /push/register and /push/unregister with a form-encoded body holding "appId", "token" and
 * "os" (also "key", "secret", not checked). The registered devices are kept in
 * {@code <contentDir>/push/devices.txt}, one "appId token os" line each: register adds the line
 * (once), unregister removes the token's line. Anything else falls back to the file mapping.
 */
public class PushEndpoint implements ContentServer.Endpoint {
	static final String OK = "{\"success\":true}";
	static final String FAILED = "{\"success\":false,\"error\":\"appId and token are required\"}";

	@Override
	public ContentServer.Response answer(String method, String path, String query, String body, File contentDir)
			throws IOException {
		boolean register = path.equals("/push/register");
		if (!"POST".equals(method) || !(register || path.equals("/push/unregister"))) {
			return null;
		}
		Map<String, String> form = LoginEndpoint.parseForm(body);
		String appId = form.get("appId");
		String token = form.get("token");
		if (appId == null || appId.isEmpty() || token == null || token.isEmpty()) {
			return ContentServer.Response.json(400, FAILED);
		}
		synchronized (PushEndpoint.class) {
			List<String> devices = devices(contentDir);
			devices.removeIf(line -> line.split(" ")[1].equals(token));
			if (register) {
				devices.add(appId + " " + token + " " + form.getOrDefault("os", ""));
			}
			File file = new File(contentDir, "push/devices.txt");
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), devices, StandardCharsets.UTF_8);
		}
		return ContentServer.Response.json(200, OK);
	}

	/** The registered devices, one "appId token os" line each. */
	public static List<String> devices(File contentDir) throws IOException {
		File file = new File(contentDir, "push/devices.txt");
		return file.isFile() ? new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) : new ArrayList<>();
	}
}

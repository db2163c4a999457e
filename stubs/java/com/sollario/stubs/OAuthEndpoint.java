// Sign-in (OAuth 2 implicit grant) endpoints for the stand-in content server (not a real sign-in service): accounts from users.txt.
package com.sollario.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * GET /oauth/authorize?client_id=..&redirect_uri=R&response_type=token shows a sign-in form.
 * POST /oauth/authorize (form: redirect_uri, username, password) checks the account against
 * users.txt; right credentials get a page that refreshes to R#access_token=T&token_type=bearer,
 * wrong ones the form again. GET /oauth/userinfo?access_token=T answers
 * {"preferred_username":"<user>"}, or 401 for an unknown token.
 */
public class OAuthEndpoint implements ContentServer.Endpoint {

    @Override
    public ContentServer.Response answer(String method, String path, String query, String body, File contentDir)
            throws IOException {
        Map<String, String[]> users = LoginEndpoint.users(contentDir);
        if (path.equals("/oauth/userinfo") && "GET".equals(method)) {
            String token = LoginEndpoint.parseForm(query == null ? "" : query).get("access_token");
            for (String username : users.keySet()) {
                if (token(username).equals(token)) {
                    return ContentServer.Response.json(200, "{\"preferred_username\":\"" + username.replace("\"", "\\\"") + "\"}");
                }
            }
            return ContentServer.Response.json(401, "{\"error\":\"invalid_token\"}");
        }
        if (!path.equals("/oauth/authorize")) {
            return null;
        }
        if ("GET".equals(method)) {
            return html(form(LoginEndpoint.parseForm(query == null ? "" : query).get("redirect_uri"), ""));
        }
        Map<String, String> form = LoginEndpoint.parseForm(body);
        String username = form.get("username");
        String redirect = form.get("redirect_uri");
        if (users.get(username) != null && users.get(username)[0].equals(form.get("password"))) {
            String target = redirect + "#access_token=" + token(username) + "&token_type=bearer";
            return html("<meta http-equiv=\"refresh\" content=\"0;url=" + escape(target) + "\">");
        }
        return html(form(redirect, "<p>Wrong username or password.</p>"));
    }

    static String token(String username) {
        return UUID.nameUUIDFromBytes(("oauth:" + username).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String form(String redirect, String message) {
        return message + "<form method=\"post\" action=\"/oauth/authorize\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + escape(redirect == null ? "" : redirect) + "\">"
                + "<input name=\"username\"> <input name=\"password\" type=\"password\"> <input type=\"submit\" value=\"Sign in\">"
                + "</form>";
    }

    private static ContentServer.Response html(String content) {
        return new ContentServer.Response(200, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body>" + content + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}

package com.sl.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.Cookie;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Signs a user in at the running stand-in for the sign-in services, as the web application's own
 * sign-in flow would, and builds requests that carry the result the way the web container does.
 */
public final class StandInSignIn {
    public final String accessToken;
    public final String refreshToken;
    public final String logoutBridgeToken;
    public final List<Cookie> agentCookies = new ArrayList<Cookie>();

    private StandInSignIn(JSONObject tokens, List<String> setCookies) {
        accessToken = (String) tokens.get("access_token");
        refreshToken = (String) tokens.get("refresh_token");
        logoutBridgeToken = (String) tokens.get("logout_bridge_token");
        for (String setCookie : setCookies) {
            // Only the name=value part before the first ';' is kept, and it is split at the first
            // '='. For example "OAUTHAGENT-AT=abc; Path=/; Secure" becomes a cookie named
            // OAUTHAGENT-AT with value abc.
            String[] nameValue = setCookie.split(";", 2)[0].split("=", 2);
            agentCookies.add(new Cookie(nameValue[0], nameValue[1]));
        }
    }

    public static StandInSignIn signIn(String user) throws Exception {
        return signIn(user, null);
    }

    /**
     * Throws with the stand-in's answer when it refuses the user. expiresIn, when given, asks for
     * a shorter token lifetime in seconds.
     */
    public static StandInSignIn signIn(String user, Integer expiresIn) throws Exception {
        OAuthConfig config = OAuthConfig.getInstance();
        String form = "grant_type=sign_in&username=" + URLEncoder.encode(user, "UTF-8")
            + "&client_id=" + URLEncoder.encode(config.getClientId(), "UTF-8")
            + "&client_secret=" + URLEncoder.encode(config.getClientSecret(), "UTF-8")
            + (expiresIn != null ? "&expires_in=" + expiresIn : "");
        HttpURLConnection conn = open(config.getTokenUrl("localhost"), "POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        String body = read(status == 200 ? conn.getInputStream() : conn.getErrorStream());
        if (status != 200) {
            throw new IOException("The stand-in refused '" + user + "': HTTP " + status + " " + body);
        }
        // When the response has no Set-Cookie header, an empty list is passed and the instance has
        // no agent cookies.
        List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
        return new StandInSignIn((JSONObject) new JSONParser().parse(body),
            setCookies == null ? new ArrayList<String>() : setCookies);
    }

    /** A request whose session holds the access and refresh tokens. */
    public MockHttpServletRequest request() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.getSession().setAttribute("oauth.access_token", accessToken);
        request.getSession().setAttribute("oauth.refresh_token", refreshToken);
        return request;
    }

    /** A request that carries the OAuth Agent's cookies, as the browser sends them. */
    public MockHttpServletRequest requestWithAgentCookies() {
        // Starts from request(), so the session tokens and the agent cookies are both present.
        MockHttpServletRequest request = request();
        request.setCookies(agentCookies.toArray(new Cookie[0]));
        return request;
    }

    /** Ends this sign-in's session at the stand-in. */
    public void endSession() throws Exception {
        // The end-session URL is the token URL with /connect/token replaced. The request has no
        // body and is sent when getResponseCode is first called. Any status but 204 throws.
        HttpURLConnection conn = open(OAuthConfig.getInstance().getTokenUrl("localhost")
            .replace("/connect/token", "/connect/endsession"), "POST");
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        if (conn.getResponseCode() != 204) {
            throw new IOException("The stand-in did not end the session: HTTP " + conn.getResponseCode());
        }
    }

    private static HttpURLConnection open(String url, String method) throws Exception {
        // The cast means the URL must be https. Each connection gets its own TLS context, with a
        // trust manager that accepts any server certificate and a verifier that accepts any host
        // name.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        // The stand-in's certificate is self-signed.
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] { new X509TrustManager() {
            @Override public X509Certificate[] getAcceptedIssuers() { return null; }
            @Override public void checkClientTrusted(X509Certificate[] certs, String t) {}
            @Override public void checkServerTrusted(X509Certificate[] certs, String t) {}
        }}, new SecureRandom());
        conn.setSSLSocketFactory(trustAll.getSocketFactory());
        conn.setHostnameVerifier((h, s) -> true);
        conn.setRequestMethod(method);
        return conn;
    }

    private static String read(InputStream in) throws IOException {
        // A null stream, which getErrorStream can return, gives an empty body. Otherwise the
        // stream is read fully as UTF-8 and then closed.
        if (in == null) {
            return "";
        }
        try (InputStream body = in) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

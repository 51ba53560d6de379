/*
 * STAND-IN for the outside sign-in services: the OAuth server, the OAuth Agent, the shared-session
 * API and the logout bridge. It is not those services; it serves what com.sl.security calls, over
 * HTTPS on this machine, for the tests and the example. Users and the client come from users.json
 * beside this file; sessions, tokens and CSRF values live in memory.
 *
 * Start it on its own with: mvn test-compile exec:java@stand-in   (port 9443, or -Dexec.args=PORT)
 */
package com.sl.security.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sl.security.OAuthAccessEvaluator;

public class SignInServicesStandIn extends AbstractHandler {
    private static final Logger logger = Logger.getLogger(SignInServicesStandIn.class);

    public static final int DEFAULT_PORT = 9443;
    public static final String SIGN_IN_GRANT = "sign_in";
    public static final String AGENT_ACCESS_COOKIE = "OAUTHAGENT-AT";
    public static final String AGENT_REFRESH_COOKIE = "OAUTHAGENT-RT";
    private static final String AGENT_CSRF_COOKIE = "OAUTHAGENT-CSRF";
    private static final String CSRF_HEADER = "X-OAUTHAGENT-CSRF";
    private static final String LOGOUT_BRIDGE_HEADER = "X-OAUTHAGENT-LOGOUT-BRIDGE";
    private static final String KEYSTORE_PASSWORD = "stand-in";

    private final JSONObject users;
    private final JSONObject client;
    private final long tokenLifetimeSeconds;
    private final long idleTimeoutSeconds;
    private final Map<String, AccessGrant> accessTokens = new ConcurrentHashMap<String, AccessGrant>();
    private final Map<String, SignInSession> refreshTokens = new ConcurrentHashMap<String, SignInSession>();
    private final Map<String, SignInSession> bridgeTokens = new ConcurrentHashMap<String, SignInSession>();
    private volatile int outageStatus;
    private Server server;

    /** One signed-in user session, shared by all of the services. */
    private static final class SignInSession {
        final String id = newId();
        final JSONObject user;
        volatile long idleExpiresAt;
        volatile boolean ended;
        volatile String csrf;

        SignInSession(JSONObject user) {
            this.user = user;
        }

        boolean isLive() {
            return !ended && idleExpiresAt > System.currentTimeMillis();
        }
    }

    private static final class AccessGrant {
        final SignInSession session;
        final long expiresAt;

        AccessGrant(SignInSession session, long expiresAt) {
            this.session = session;
            this.expiresAt = expiresAt;
        }

        boolean isExpired() {
            return expiresAt <= System.currentTimeMillis() / 1000L;
        }
    }

    public SignInServicesStandIn() throws Exception {
        try (InputStreamReader in = new InputStreamReader(
                SignInServicesStandIn.class.getResourceAsStream("users.json"), StandardCharsets.UTF_8)) {
            JSONObject data = (JSONObject) new JSONParser().parse(in);
            users = (JSONObject) data.get("users");
            client = (JSONObject) data.get("client");
            tokenLifetimeSeconds = ((Number) data.get("tokenLifetimeSeconds")).longValue();
            idleTimeoutSeconds = ((Number) data.get("idleTimeoutSeconds")).longValue();
        }
    }

    public static void main(String[] args) throws Exception {
        SignInServicesStandIn standIn = new SignInServicesStandIn();
        standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Sign-in services stand-in listening on https://localhost:" + standIn.getPort()
            + " (users: " + standIn.users.keySet() + ")");
        standIn.server.join();
    }

    /** Serves HTTPS on localhost with a self-signed key made by the JDK's keytool. */
    public void start(int port) throws Exception {
        File keystore = File.createTempFile("stand-in", ".p12");
        keystore.delete();
        keystore.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
            "-keystore", keystore.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make the stand-in's key");
        }
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keystore.getPath());
        ssl.setKeyStoreType("PKCS12");
        ssl.setKeyStorePassword(KEYSTORE_PASSWORD);

        server = new Server();
        ServerConnector connector = new ServerConnector(server, ssl);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(this);
        server.start();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void shutdown() throws Exception {
        server.stop();
    }

    /** While nonzero, every call is answered with this status and an HTML maintenance page. */
    public void setOutageStatus(int status) {
        outageStatus = status;
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        baseRequest.setHandled(true);
        if (outageStatus != 0) {
            response.setStatus(outageStatus);
            response.setContentType("text/html");
            response.getWriter().write("<html><body><h1>Down for maintenance</h1></body></html>");
            return;
        }
        String call = request.getMethod() + " " + target;
        logger.debug("Stand-in call: " + call);
        switch (call) {
            case "GET /connect/userinfo":
                userInfo(grant(bearer(request)), response);
                break;
            case "POST /connect/token":
                token(request, response);
                break;
            case "POST /connect/endsession":
                endSession(request, response);
                break;
            case "GET /api/session/status":
                sharedSession(request, response, false);
                break;
            case "POST /api/session/activity":
                sharedSession(request, response, true);
                break;
            case "POST /auth/login/status":
                agentLoginStatus(request, response);
                break;
            case "POST /auth/refresh":
                agentRefresh(request, response);
                break;
            case "GET /auth/userinfo":
                userInfo(grant(cookie(request, AGENT_ACCESS_COOKIE)), response);
                break;
            case "POST /auth/logout-bridge/status":
                logoutBridgeStatus(request, response);
                break;
            default:
                baseRequest.setHandled(false);
        }
    }

    /**
     * An invalid or expired token gets only a JSON error body with status 401 and no
     * WWW-Authenticate header, unlike an OAuth bearer-token resource server, which reports the
     * failure in a WWW-Authenticate Bearer header.
     */
    private void userInfo(AccessGrant grant, HttpServletResponse response) throws IOException {
        if (grant == null || grant.isExpired() || !grant.session.isLive()) {
            writeError(response, 401, "invalid_token");
            return;
        }
        JSONObject claims = new JSONObject();
        claims.putAll(grant.session.user);
        claims.put("exp", grant.expiresAt);
        write(response, 200, claims);
    }

    /** The refresh-token grant, and the sign_in grant that stands for the web application's sign-in flow. */
    private void token(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!client.get("id").equals(request.getParameter("client_id"))
                || !client.get("secret").equals(request.getParameter("client_secret"))) {
            writeError(response, 401, "invalid_client");
            return;
        }
        String grantType = request.getParameter("grant_type");
        if ("refresh_token".equals(grantType)) {
            SignInSession session = takeRefreshToken(request.getParameter("refresh_token"));
            if (session == null) {
                writeError(response, 400, "invalid_grant");
                return;
            }
            write(response, 200, issueTokens(session, tokenLifetimeSeconds, response));
        } else if (SIGN_IN_GRANT.equals(grantType)) {
            String userName = request.getParameter("username");
            JSONObject user = userName == null ? null : (JSONObject) users.get(userName);
            if (user == null) {
                writeError(response, 400, "invalid_grant");
                return;
            }
            SignInSession session = new SignInSession(user);
            session.idleExpiresAt = System.currentTimeMillis() + idleTimeoutSeconds * 1000L;
            // A shorter lifetime may be asked for, so that expired tokens can be shown.
            String expiresIn = request.getParameter("expires_in");
            long lifetime = expiresIn == null ? tokenLifetimeSeconds
                : Math.min(tokenLifetimeSeconds, Long.parseLong(expiresIn));
            JSONObject tokens = issueTokens(session, lifetime, response);
            String bridgeToken = newId();
            bridgeTokens.put(bridgeToken, session);
            tokens.put("logout_bridge_token", bridgeToken);
            logger.info("Stand-in signed in " + userName + ", session " + session.id);
            write(response, 200, tokens);
        } else {
            writeError(response, 400, "unsupported_grant_type");
        }
    }

    private void endSession(HttpServletRequest request, HttpServletResponse response) throws IOException {
        AccessGrant grant = grant(bearer(request));
        if (grant == null) {
            writeError(response, 401, "invalid_token");
            return;
        }
        grant.session.ended = true;
        response.setStatus(204);
    }

    private void sharedSession(HttpServletRequest request, HttpServletResponse response, boolean activity)
            throws IOException {
        AccessGrant grant = grant(bearer(request));
        if (grant != null && !grant.session.isLive()) {
            writeCode(response, 401, "session_expired");
            return;
        }
        if (grant == null || grant.isExpired()) {
            writeCode(response, 401, "unauthenticated");
            return;
        }
        if (activity) {
            grant.session.idleExpiresAt = System.currentTimeMillis() + idleTimeoutSeconds * 1000L;
        }
        write(response, 200, sessionState(grant.session));
    }

    private void agentLoginStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
        SignInSession session = null;
        AccessGrant grant = grant(cookie(request, AGENT_ACCESS_COOKIE));
        if (grant != null && !grant.isExpired()) {
            session = grant.session;
        } else {
            session = refreshTokens.get(String.valueOf(cookie(request, AGENT_REFRESH_COOKIE)));
        }
        JSONObject status = new JSONObject();
        if (session == null || !session.isLive()) {
            status.put("isLoggedIn", false);
        } else {
            if (session.csrf == null) {
                session.csrf = newId();
            }
            setCookie(response, AGENT_CSRF_COOKIE, session.csrf);
            status.put("isLoggedIn", true);
            status.put("antiforgery", session.csrf);
        }
        write(response, 200, status);
    }

    private void agentRefresh(HttpServletRequest request, HttpServletResponse response) throws IOException {
        SignInSession session = refreshTokens.get(String.valueOf(cookie(request, AGENT_REFRESH_COOKIE)));
        if (session == null || !session.isLive() || session.csrf == null
                || !session.csrf.equals(request.getHeader(CSRF_HEADER))) {
            writeError(response, 401, "unauthorized");
            return;
        }
        takeRefreshToken(cookie(request, AGENT_REFRESH_COOKIE));
        issueTokens(session, tokenLifetimeSeconds, response);
        // The anti-forgery value turns over with the tokens.
        session.csrf = newId();
        setCookie(response, AGENT_CSRF_COOKIE, session.csrf);
        response.setStatus(204);
    }

    private void logoutBridgeStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
        SignInSession session = bridgeTokens.get(String.valueOf(request.getHeader(LOGOUT_BRIDGE_HEADER)));
        if (session == null || !session.isLive()) {
            writeCode(response, 401, "session_expired");
            return;
        }
        AccessGrant grant = grant(bearer(request));
        if (grant == null || grant.isExpired()) {
            writeCode(response, 401, "unauthenticated");
            return;
        }
        if (grant.session != session) {
            writeCode(response, 403, "session_mismatch");
            return;
        }
        JSONObject status = sessionState(session);
        status.put("isLoggedIn", true);
        status.put("stableIdentityKey", session.user.get("sub"));
        status.put("email", session.user.get("email"));
        status.put("effectiveAccessFingerprint",
            OAuthAccessEvaluator.buildAccessFingerprint((JSONArray) session.user.get("groups")));
        write(response, 200, status);
    }

    private JSONObject sessionState(SignInSession session) {
        JSONObject state = new JSONObject();
        state.put("sessionState", "active");
        state.put("subjectId", session.user.get("sub"));
        state.put("sessionId", session.id);
        state.put("idleExpiresAt", session.idleExpiresAt);
        state.put("idleTimeoutSeconds", idleTimeoutSeconds);
        return state;
    }

    /** New access and refresh tokens for the session, also set as the OAuth Agent's cookies. */
    private JSONObject issueTokens(SignInSession session, long lifetime, HttpServletResponse response) {
        String accessToken = newId();
        String refreshToken = newId();
        accessTokens.put(accessToken, new AccessGrant(session, System.currentTimeMillis() / 1000L + lifetime));
        refreshTokens.put(refreshToken, session);
        setCookie(response, AGENT_ACCESS_COOKIE, accessToken);
        setCookie(response, AGENT_REFRESH_COOKIE, refreshToken);
        JSONObject tokens = new JSONObject();
        tokens.put("access_token", accessToken);
        tokens.put("refresh_token", refreshToken);
        tokens.put("token_type", "Bearer");
        tokens.put("expires_in", lifetime);
        tokens.put("scope", "openid profile email");
        return tokens;
    }

    /** A refresh token is used once; the session must still be live. */
    private SignInSession takeRefreshToken(String refreshToken) {
        SignInSession session = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        return session != null && session.isLive() ? session : null;
    }

    private AccessGrant grant(String accessToken) {
        return accessToken == null ? null : accessTokens.get(accessToken);
    }

    private static String bearer(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
    }

    private static String cookie(HttpServletRequest request, String name) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    private static void setCookie(HttpServletResponse response, String name, String value) {
        response.addHeader("Set-Cookie", name + "=" + value + "; Path=/; Secure; HttpOnly");
    }

    private static void writeError(HttpServletResponse response, int status, String error) throws IOException {
        JSONObject body = new JSONObject();
        body.put("error", error);
        write(response, status, body);
    }

    private static void writeCode(HttpServletResponse response, int status, String code) throws IOException {
        JSONObject body = new JSONObject();
        body.put("code", code);
        write(response, status, body);
    }

    private static void write(HttpServletResponse response, int status, JSONObject body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(body.toJSONString());
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }
}

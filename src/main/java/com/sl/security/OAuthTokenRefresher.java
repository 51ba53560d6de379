/*
 * Talks to an OAuth Agent and an OAuth server over HTTP(S) to refresh tokens, decide whether a
 * servlet session is still logged in, and resolve the caller's identifiers and access fingerprint.
 * Refresh first tries the agent refresh endpoint, using browser cookies plus a CSRF token fetched
 * from the login status endpoint. When the request has no agent cookies, it falls back to a
 * refresh_token grant against the token endpoint. Status checks pick between a logout bridge
 * token, a shared session endpoint, bearer-token userinfo validation and the agent login status,
 * and each returns ACTIVE, LOGGED_OUT or TRANSIENT_ERROR. State is shared through session
 * attributes (tokens, CSRF token, cached cookies, login time) and through request attributes (a
 * per-request cached access state and a refresh-unavailable flag).
 */
package com.sl.security;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Handles OAuth Agent token refresh operations
 *
 * When tokens are near expiry, calls the OAuth Agent's refresh endpoint
 * to obtain a new token. Updates session and forwards cookies to browser.
 */
public class OAuthTokenRefresher {

    private static final Logger logger = Logger.getLogger(OAuthTokenRefresher.class);
  /**
   * Session key for the CSRF token cached by refreshTokens; it is removed after a 204, 401 or 403
   * from the refresh endpoint, so the next refresh fetches a fresh one.
   */
  private static final String SESSION_CSRF_TOKEN = "OAUTH_CSRF_TOKEN";
  /**
   * Request header that carries the logout bridge token to the bridge status endpoint.
   */
  private static final String LOGOUT_BRIDGE_TOKEN_HEADER_NAME = "X-OAUTHAGENT-LOGOUT-BRIDGE";
  /**
   * Session key for the map of OAuth cookies parsed from the login status Set-Cookie headers; it
   * is cached and cleared together with the CSRF token.
   */
  private static final String SESSION_UPDATED_COOKIES = "OAUTH_UPDATED_COOKIES";
    /**
     * Session attribute holding the logout bridge token; clearLogoutBridgeToken removes it after a
     * transient bridge failure in some session states.
     */
    private static final String SESSION_LOGOUT_BRIDGE_TOKEN = "oauth.vcmLogoutBridgeToken";
    /**
     * Session keys written by the refresh_token grant; only the access and refresh tokens are read
     * back in this class, and expires_in is read in seconds by refreshSharedBearerIfNeeded.
     */
    private static final String SESSION_ACCESS_TOKEN = "oauth.access_token";
    private static final String SESSION_REFRESH_TOKEN = "oauth.refresh_token";
    private static final String SESSION_TOKEN_TYPE = "oauth.token_type";
    private static final String SESSION_EXPIRES_IN = "oauth.expires_in";
    private static final String SESSION_SCOPE = "oauth.scope";
    /**
     * Userinfo path used when the login status endpoint does not end in "/login/status", so no
     * path can be derived from it.
     */
    private static final String DEFAULT_AUTH_USERINFO_ENDPOINT = "/auth/userinfo";
    /**
     * Request attribute keys are prefixed with the class name; together they hold a resolved
     * access state and the exact access token it was resolved for.
     */
    private static final String REQUEST_ACCESS_STATE =
            OAuthTokenRefresher.class.getName() + ".accessState";
    private static final String REQUEST_ACCESS_STATE_TOKEN =
            OAuthTokenRefresher.class.getName() + ".accessStateToken";
    /**
     * Request flag set by the refresh_token grant when its failure looks temporary (parse failure,
     * no access_token, 5xx, 429 or an exception); callers read it to return TRANSIENT_ERROR
     * instead of LOGGED_OUT.
     */
    private static final String REQUEST_REFRESH_UNAVAILABLE =
            OAuthTokenRefresher.class.getName() + ".refreshUnavailable";

  /**
   * All settings below are copied once from the config singleton at construction, and every later
   * call uses that snapshot.
   */
  private final OAuthConfig config;
    private final String refreshEndpoint;
    private final String loginStatusEndpoint;
  private final String logoutBridgeStatusEndpoint;
    private final String csrfHeaderName;
    private final String csrfCookieName;
    private final int connectionTimeout;
    private final boolean trustAllCertificates;
  
  /**
   * Constructor - initializes with configuration from OAuthConfig
   */
  public OAuthTokenRefresher() {
    this.config = OAuthConfig.getInstance();
        this.refreshEndpoint = config.getRefreshEndpoint();
        this.loginStatusEndpoint = config.getLoginStatusEndpoint();
    this.logoutBridgeStatusEndpoint = config.getLogoutBridgeStatusEndpoint();
        this.csrfHeaderName = config.getCsrfHeaderName();
        this.csrfCookieName = config.getCsrfCookieName();
        this.connectionTimeout = config.getConnectionTimeout();
        this.trustAllCertificates = config.isTrustAllCertificates();
    
        if (trustAllCertificates) {
            logger.info("OAuthTokenRefresher using trust-all SSL (self-signed certificates accepted)");
        }
    
        // Only the endpoint paths are logged here, never credentials.
        logger.info("OAuthTokenRefresher initialized - refresh endpoint: " + refreshEndpoint +
            ", status endpoint: " + loginStatusEndpoint);
  }

  /**
   * Result class for login status call
   */
  private static class LoginStatusResult {
    String csrfToken;
    Map<String, String> updatedCookies;

    LoginStatusResult(String csrfToken, Map<String, String> updatedCookies) {
      this.csrfToken = csrfToken;
      this.updatedCookies = updatedCookies;
    }
  }

    /**
     * Immutable snapshot of who the caller is: lower-cased identifiers, an access fingerprint, an
     * optional stable identity key, and whether the access data counts as authoritative.
     */
    public static final class CurrentAuthAgentState {
        /**
         * Shared empty instance: no identifiers, null fingerprint and null key, and
         * authoritativeAccess is false because the fingerprint is null.
         */
        public static final CurrentAuthAgentState EMPTY =
                new CurrentAuthAgentState(Collections.<String>emptySet(), null, null);

        private final Set<String> identifiers;
        private final String effectiveAccessFingerprint;
        private final String stableIdentityKey;
        private final boolean authoritativeAccess;

        public CurrentAuthAgentState(Set<String> identifiers, String effectiveAccessFingerprint) {
            this(identifiers, effectiveAccessFingerprint, null);
        }

        public CurrentAuthAgentState(Set<String> identifiers,
                                     String effectiveAccessFingerprint,
                                     String stableIdentityKey) {
            // Without an explicit flag, access is authoritative exactly when a fingerprint is
            // present, so a state built with a null fingerprint is never authoritative.
            this(identifiers, effectiveAccessFingerprint, stableIdentityKey, effectiveAccessFingerprint != null);
        }

        public CurrentAuthAgentState(Set<String> identifiers,
                                     String effectiveAccessFingerprint,
                                     String stableIdentityKey,
                                     boolean authoritativeAccess) {
            // The set is copied, so later changes to the caller's set do not leak in; null becomes
            // an empty set, so identifiers is never null.
            this.identifiers = identifiers == null
                    ? Collections.<String>emptySet()
                    : new HashSet<String>(identifiers);
            this.effectiveAccessFingerprint = effectiveAccessFingerprint;
            // A blank key is stored as null, which keeps isEmpty correct for keys that are only
            // whitespace.
            this.stableIdentityKey = normalizeStableIdentityKey(stableIdentityKey);
            this.authoritativeAccess = authoritativeAccess;
      }

        public Set<String> getIdentifiers() {
            // Returns a copy each time, so callers can modify the result freely without touching
            // the snapshot.
            return new HashSet<String>(identifiers);
        }

        public String getEffectiveAccessFingerprint() {
            return effectiveAccessFingerprint;
        }

        public String getStableIdentityKey() {
            return stableIdentityKey;
        }

        public boolean hasAuthoritativeAccess() {
            return authoritativeAccess;
        }

        public boolean isEmpty() {
            // The authoritativeAccess flag plays no part here; a state counts as empty when it has
            // no identifiers, no fingerprint and no key.
            return identifiers.isEmpty()
                    && effectiveAccessFingerprint == null
                    && stableIdentityKey == null;
        }

        private static String normalizeStableIdentityKey(String value) {
            if (value == null) {
                return null;
            }

            String trimmed = value.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
    }

  /**
     * Resolve the current auth-agent state using the OAuth Agent cookies of the request.
   */
    public CurrentAuthAgentState resolveCurrentAuthAgentState(HttpServletRequest request) {
        // Without agent cookies there is nothing the agent could recognise, so no network call is
        // made.
        if (request == null || !hasOAuthCookies(request)) {
            return CurrentAuthAgentState.EMPTY;
    }

    HttpsURLConnection conn = null;
    try {
            // Userinfo needs the CSRF header, so a login status that fails or reports logged out
            // ends resolution here.
            LoginStatusResult loginStatus = getCsrfTokenFromOAuthAgent(request);
            if (loginStatus == null || loginStatus.csrfToken == null) {
                logger.debug("Current auth-agent identity unavailable - login status did not return CSRF token");
                return CurrentAuthAgentState.EMPTY;
      }

            // For example, a login status endpoint of "/auth/login/status" gives "/auth/userinfo",
            // which is then resolved against the agent origin for this host.
            String fullUserInfoUrl = buildEndpointUrl(deriveAuthUserInfoEndpoint(), request);
            if (fullUserInfoUrl == null) {
                logger.warn("Unable to resolve auth-agent userinfo endpoint");
                return CurrentAuthAgentState.EMPTY;
      }

            URL url = new URL(fullUserInfoUrl);
            // The cast assumes an https URL; an http URL throws a ClassCastException, which the
            // catch below turns into EMPTY.
            conn = (HttpsURLConnection) url.openConnection();
      if (trustAllCertificates) {
        configureTrustAllSSL(conn);
      }

            conn.setRequestMethod("GET");
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(10000);
            // Redirects are not followed, so a bounce to a login page shows up as a 3xx status and
            // is logged as unexpected rather than parsed as JSON.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");

            // Request OAuth cookies are merged with the cookies just returned by login status, and
            // the returned values win for duplicate names.
            String cookieHeader = buildCookieHeaderFromMap(request, loginStatus.updatedCookies);
            if (cookieHeader != null && !cookieHeader.isEmpty()) {
                conn.setRequestProperty("Cookie", cookieHeader);
            }

            conn.setRequestProperty(csrfHeaderName, loginStatus.csrfToken);

            int statusCode = conn.getResponseCode();
            logger.debug("Auth-agent userinfo response: " + statusCode);

            if (statusCode == 200) {
                CurrentAuthAgentState state = extractCurrentAuthAgentState(readResponseBody(conn));
                if (logger.isDebugEnabled()) {
                    logger.debug("Resolved auth-agent state: identifiers=" + state.getIdentifiers()
                            + ", accessFingerprint=" + state.getEffectiveAccessFingerprint());
                }
                return state;
            }

            // An auth rejection simply means there is no current identity, so it returns EMPTY
            // without the warning log below.
            if (statusCode == 401 || statusCode == 403) {
                return CurrentAuthAgentState.EMPTY;
            }

            // Any other status is logged with content type, redirect target and a body preview of
            // at most 300 characters, to help spot proxy or login pages.
            logger.warn("Auth-agent userinfo endpoint returned unexpected status: " + statusCode
                    + ", Content-Type: " + conn.getContentType()
                    + ", Location: " + conn.getHeaderField("Location")
                    + ", body preview: " + getBodyPreview(readResponseBody(conn)));
            return CurrentAuthAgentState.EMPTY;
        } catch (Exception e) {
            logger.warn("Failed to resolve current auth-agent identity", e);
            return CurrentAuthAgentState.EMPTY;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Public wrapper so callers can check for agent cookies before choosing a resolution path.
     */
    public boolean hasOAuthAgentCookies(HttpServletRequest request) {
        return hasOAuthCookies(request);
    }

    /**
     * Resolve the current OAuth Server identity using the access token stored in
     * the session. The result is cached only as request attributes.
     */
    public CurrentAuthAgentState resolveCurrentOAuthAccessState(HttpServletRequest request) {
        if (request == null) {
            return CurrentAuthAgentState.EMPTY;
        }

        HttpURLConnection conn = null;
        try {
            // getSession(false) never creates a session, so a caller without one gets EMPTY.
            HttpSession session = request.getSession(false);
            String accessToken = session == null
                    ? null
                    : trimToNull(asString(session.getAttribute(SESSION_ACCESS_TOKEN)));
            if (accessToken == null) {
                return CurrentAuthAgentState.EMPTY;
            }

            // The cached state is reused only if it was resolved for this same access token; after
            // a refresh the token differs, so the stale state is ignored.
            Object cached = request.getAttribute(REQUEST_ACCESS_STATE);
            if (cached instanceof CurrentAuthAgentState
                    && accessToken.equals(request.getAttribute(REQUEST_ACCESS_STATE_TOKEN))) {
                return (CurrentAuthAgentState) cached;
            }

            conn = (HttpURLConnection) new URL(
                    config.getUserInfoUrl(request.getServerName())).openConnection();

            // The trust-all setup applies only to https connections, since plain HttpURLConnection
            // has no socket factory to replace.
            if (conn instanceof HttpsURLConnection && trustAllCertificates) {
                configureTrustAllSSL((HttpsURLConnection) conn);
            }

            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            conn.setRequestProperty("Accept", "application/json");

            int statusCode = conn.getResponseCode();
            // Non-200 results are not cached, so a later call in the same request tries the
            // network again.
            if (statusCode != 200) {
                logger.warn("Current OAuth access userinfo returned HTTP " + statusCode);
                return CurrentAuthAgentState.EMPTY;
            }

            CurrentAuthAgentState state = extractCurrentAuthAgentState(readResponseBody(conn));
            cacheCurrentOAuthAccessState(request, accessToken, state);
            return state;
        } catch (Exception e) {
            logger.warn("Unable to resolve current OAuth access", e);
            return CurrentAuthAgentState.EMPTY;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The token is stored beside the state so resolveCurrentOAuthAccessState can tell whether the
     * cached state still matches the session token.
     */
    private void cacheCurrentOAuthAccessState(HttpServletRequest request,
                                              String accessToken,
                                              CurrentAuthAgentState state) {
        request.setAttribute(REQUEST_ACCESS_STATE_TOKEN, accessToken);
        request.setAttribute(REQUEST_ACCESS_STATE, state);
    }

    /**
     * Called after each successful refresh, so the next resolution in this request fetches
     * userinfo with the new token.
     */
    private void clearCurrentOAuthAccessState(HttpServletRequest request) {
        request.removeAttribute(REQUEST_ACCESS_STATE_TOKEN);
        request.removeAttribute(REQUEST_ACCESS_STATE);
    }

    /**
     * Resolves identity through the logout bridge status endpoint, sending the bridge token header
     * plus the session bearer token. It returns a non-empty state only for a 200 JSON object whose
     * isLoggedIn is true.
     */
    public CurrentAuthAgentState resolveCurrentAuthAgentStateViaLogoutBridgeToken(HttpServletRequest request) {
        // Without a bridge token in the session, EMPTY is returned with no network call.
        String logoutBridgeToken = resolveLogoutBridgeToken(request);
        if (logoutBridgeToken == null) {
            return CurrentAuthAgentState.EMPTY;
        }

        HttpsURLConnection conn = null;
        try {
            String fullStatusUrl = buildLogoutBridgeStatusUrl(request);
            if (fullStatusUrl == null) {
                logger.warn("Invalid logout bridge status endpoint configuration for auth-context resolution");
                return CurrentAuthAgentState.EMPTY;
            }

            URL url = new URL(fullStatusUrl);
            // Protected factory, so a subclass can supply the connection used here.
            conn = openLogoutBridgeStatusConnection(url);
      if (trustAllCertificates) {
        configureTrustAllSSL(conn);
      }

            configureLogoutBridgeStatusRequest(conn, logoutBridgeToken);
            addCurrentBearer(conn, request);

            int statusCode = conn.getResponseCode();
            logger.debug("OAuth logout bridge auth-context response: " + statusCode);

            if (statusCode == 200) {
                String responseText = readResponseBody(conn);
                // The body must be a JSON object; arrays, strings or numbers yield EMPTY.
                Object parsed = new JSONParser().parse(responseText);
                if (!(parsed instanceof JSONObject)) {
                    logger.warn("OAuth logout bridge auth-context payload had unexpected JSON type");
                    return CurrentAuthAgentState.EMPTY;
                }

                JSONObject json = (JSONObject) parsed;
                // isLoggedIn passes only as Boolean true or a string that parses as true (any
                // letter case); a missing field counts as not logged in.
                if (!isLoggedIn(json.get("isLoggedIn"))) {
                    return CurrentAuthAgentState.EMPTY;
                }

                // The same text is parsed a second time into a state; an empty result is returned
                // as the shared EMPTY instance.
                CurrentAuthAgentState state = extractCurrentAuthAgentState(responseText);
                return state.isEmpty() ? CurrentAuthAgentState.EMPTY : state;
            }

            if (statusCode == 401 || statusCode == 403) {
                return CurrentAuthAgentState.EMPTY;
            }

            logger.warn("OAuth logout bridge auth-context endpoint returned unexpected status: " + statusCode
                    + ", Content-Type: " + conn.getContentType()
                    + ", Location: " + conn.getHeaderField("Location")
                    + ", body preview: " + getBodyPreview(readResponseBody(conn)));
            return CurrentAuthAgentState.EMPTY;
        } catch (Exception e) {
            logger.warn("Failed to resolve auth-agent state via logout bridge token", e);
            return CurrentAuthAgentState.EMPTY;
        } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

    /**
     * Each call performs the full login-status-plus-userinfo exchange, so fetching identifiers and
     * fingerprint separately costs two complete exchanges.
     */
    public Set<String> resolveCurrentAuthAgentUserIdentifiers(HttpServletRequest request) {
        return resolveCurrentAuthAgentState(request).getIdentifiers();
    }

    public String resolveCurrentAuthAgentAccessFingerprint(HttpServletRequest request) {
        return resolveCurrentAuthAgentState(request).getEffectiveAccessFingerprint();
    }

  /**
   * Configure connection to trust all SSL certificates
   * Used for self-signed certificates
   * WARNING: Only use when trustAllCertificates = true in configuration
   */
  private void configureTrustAllSSL(HttpsURLConnection conn) {
    try {
      // Create trust manager that accepts all certificates
      TrustManager[] trustAllCerts = new TrustManager[]{
          new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
              return null;
            }
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
              // Trust all client certificates
            }
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
              // Trust all server certificates
            }
          }
      };

      // Create SSL context with trust-all trust manager
      SSLContext sc = SSLContext.getInstance("TLS");
      // Null key managers mean no client certificate is offered; only the trust managers are
      // replaced.
      sc.init(null, trustAllCerts, new java.security.SecureRandom());

      // Apply SSL context and hostname verifier to connection
      conn.setSSLSocketFactory(sc.getSocketFactory());
      // Applied per connection, so the JVM-wide default hostname verifier is left unchanged.
      conn.setHostnameVerifier((hostname, session) -> true);

      logger.debug("Applied trust-all SSL configuration to connection");
    } catch (Exception e) {
      logger.warn("Failed to configure SSL trust-all", e);
    }
  }

  /**
   * Attempt to refresh OAuth tokens by calling the OAuth Agent refresh endpoint
   *
   * @param request HTTP request (contains session with OAuth cookies)
   * @param response HTTP response (for forwarding new Set-Cookie headers)
   * @return true if refresh successful, false if refresh failed
   */
  public boolean refreshTokens(HttpServletRequest request, HttpServletResponse response) {
    logger.info("Attempting OAuth token refresh");

    // Log session details before refresh
    HttpSession debugSession = request.getSession(false);
    // Read-only debug capture; getSession(false) here does not create a session.
    String debugSessionId = (debugSession != null) ? debugSession.getId() : "null";
    Object debugLoginTime = (debugSession != null) ? debugSession.getAttribute("oauth.loginTime") : null;
    logger.debug("Before refresh: sessionId=" + debugSessionId + ", oauth.loginTime=" + debugLoginTime);
    
    HttpsURLConnection conn = null;
    
    try {
      HttpSession session = request.getSession(false);
      // Refresh needs session attributes for caching and for the login time, so a request without
      // a session fails at once.
      if (session == null) {
        logger.warn("Cannot refresh tokens - no active session");
        return false;
      }

      if (!hasOAuthCookies(request)) {
        logger.info("No OAuth Agent cookies detected in request; using token endpoint refresh fallback");
        return refreshTokensWithRefreshTokenGrant(request);
      }

        // Check if CSRF token and cookies exist in session
        // If not, retrieve them from OAuth Agent using the login status endpoint
        String csrfToken = (String) session.getAttribute(SESSION_CSRF_TOKEN);
      @SuppressWarnings("unchecked")
        Map<String, String> updatedCookies = (Map<String, String>) session.getAttribute(SESSION_UPDATED_COOKIES);

      if (csrfToken == null || updatedCookies == null) {
          logger.info("CSRF token/cookies not in session - retrieving from " + loginStatusEndpoint);

          // Call the login status endpoint to get CSRF token and updated cookies
          LoginStatusResult loginStatus = getCsrfTokenFromOAuthAgent(request);
          if (loginStatus == null || loginStatus.csrfToken == null) {
          logger.warn("Failed to retrieve CSRF token from OAuth Agent");
          return false;
        }

        csrfToken = loginStatus.csrfToken;
        updatedCookies = loginStatus.updatedCookies;

        // Store in session for future use
          session.setAttribute(SESSION_CSRF_TOKEN, csrfToken);
          session.setAttribute(SESSION_UPDATED_COOKIES, updatedCookies);
          logger.info("CSRF token and updated cookies stored in session");
      }

        // Build full OAuth Agent refresh URL
        String fullRefreshUrl = buildEndpointUrl(refreshEndpoint, request);

        if (fullRefreshUrl == null) {
            logger.warn("Cannot refresh tokens - invalid refresh endpoint configuration");
            return false;
        }

        logger.info("Token refresh URL: " + fullRefreshUrl + " (request host: " + request.getServerName() + ")");

      // Build Cookie header from request cookies
      // Include updated cookies from the login status response
      String cookieHeader = buildCookieHeaderFromMap(request, updatedCookies);
        // With no OAuth cookies left after the merge, the agent could not identify the session, so
        // no request is sent.
        if (cookieHeader == null || cookieHeader.isEmpty()) {
        logger.warn("Cannot refresh tokens - no cookies found in request");
        return false;
      }

        // Log all available cookies for debugging
      Cookie[] allCookies = request.getCookies();
      logger.info("Available cookies in request: " + (allCookies != null ? allCookies.length : 0));
      if (allCookies != null) {
        for (Cookie c : allCookies) {
          logger.info("Cookie: " + c.getName() + " (domain=" + c.getDomain() + 
                ", path=" + c.getPath() + ", secure=" + c.getSecure() + 
                ", httpOnly=" + c.isHttpOnly() + ")");
        }
      }

      logger.info("Sending cookies: " + maskCookies(cookieHeader));

      // Open HTTPS connection
        URL url = new URL(fullRefreshUrl);
        // Protected factory, so a subclass can provide the connection; the cast inside assumes an
        // https URL.
        conn = openRefreshConnection(url);

      // Apply SSL trust-all if enabled
      if (trustAllCertificates) {
        configureTrustAllSSL(conn);
      }

      // Configure request
      conn.setRequestMethod("POST");
        conn.setConnectTimeout(connectionTimeout);
      conn.setReadTimeout(10000);
      // The refresh call has no body, so Content-Length is set to 0 by hand and no output stream
      // is opened.
      conn.setDoOutput(false);
      conn.setInstanceFollowRedirects(false);

        // Set required headers
      conn.setRequestProperty("Content-Length", "0");
      conn.setRequestProperty("Cookie", cookieHeader);
        // The CSRF header name comes from config and must match what the agent expects, or the
        // refresh is rejected.
        conn.setRequestProperty(csrfHeaderName, csrfToken);

      // Log request headers (sensitive values masked)
      logger.debug("POST " + fullRefreshUrl);
      logger.debug("Host: " + url.getHost());
      logger.debug("Content-Length: 0");
      logger.debug("Cookie: " + maskCookies(cookieHeader));
        logger.debug(csrfHeaderName + ": [present length=" + csrfToken.length() + "]");

      // Make refresh request (no body needed)
      int statusCode = conn.getResponseCode();
      logger.info("Response: " + statusCode + " " + conn.getResponseMessage());

      // A 204 with no body is the only success status; a 200 falls through to the
      // unexpected-status branch below.
      if (statusCode == 204) {
        // Refresh successful - forward OAuth-related Set-Cookie headers to browser
        clearCurrentOAuthAccessState(request);
        copySetCookieHeaders(conn, response);
        // The refresh turned the agent cookies over, so the cached ones are stale
        session.removeAttribute(SESSION_CSRF_TOKEN);
        session.removeAttribute(SESSION_UPDATED_COOKIES);
        
        // Reset oauth.loginTime after a successful token refresh
        if (request.getSession(false) != null) {
            HttpSession postRefreshSession = request.getSession();
            String postRefreshSessionId = postRefreshSession.getId();
            Object preValue = postRefreshSession.getAttribute("oauth.loginTime");
          // The login time is the base that shouldRefreshToken and refreshSharedBearerIfNeeded
          // measure expiry from, so resetting it restarts the token lifetime clock.
          postRefreshSession.setAttribute("oauth.loginTime", System.currentTimeMillis());
            Object postValue = postRefreshSession.getAttribute("oauth.loginTime");
            logger.info("Token refresh successful - updated login timestamp");
            logger.debug("After refresh: sessionId=" + postRefreshSessionId + ", oauth.loginTime (before)=" + preValue + ", oauth.loginTime (after)=" + postValue);
        }
        return true;
        
      } else if (statusCode == 400) {
        // Bad Request
        String body = readErrorResponse(conn);
        logger.warn("Token refresh failed (400 Bad Request)");
        if (body != null && !body.isEmpty()) {
            logger.warn("Error response: " + body);
        } else {
            logger.warn("No error details provided by OAuth Agent");
            logger.warn("Response headers: " + conn.getHeaderFields());
        }
        return false;
        
      } else if (statusCode == 401 || statusCode == 403) {
        // Auth error; the cached CSRF token and cookies may be stale, so fetch them anew next time
        logger.warn("Token refresh failed (auth error " + statusCode + ")");
        // Unlike a 400, an auth error drops the cached CSRF token and cookies, so the next attempt
        // starts again from login status.
        session.removeAttribute(SESSION_CSRF_TOKEN);
        session.removeAttribute(SESSION_UPDATED_COOKIES);
        return false;
        
      } else if (statusCode >= 500) {
        // Server error
        logger.error("Token refresh failed - OAuth Agent server error: " + statusCode);
        return false;
        
      } else {
        // Unexpected status code
        logger.warn("Token refresh returned unexpected status: " + statusCode);
        return false;
      }
      
    } catch (IOException e) {
        logger.error("Token refresh failed - network error: " + e.getMessage(), e);
      return false;
    } catch (Exception e) {
        logger.error("Token refresh failed - unexpected error: " + e.getMessage(), e);
      return false;
    } finally {
      // The connection is released on every path, including early returns from inside the try.
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

    protected HttpsURLConnection openRefreshConnection(URL url) throws IOException {
        return (HttpsURLConnection) url.openConnection();
    }

    /**
     * Runs a refresh_token grant against the OAuth server token endpoint, using client credentials
     * in the form body. On success it updates the session tokens and login time. Missing
     * prerequisites return false without setting the refresh-unavailable flag, so callers treat
     * them as a definite logout.
     */
    protected boolean refreshTokensWithRefreshTokenGrant(HttpServletRequest request) {
        // Clears the flag left by any earlier attempt in this request, so callers only see the
        // outcome of this attempt.
        request.removeAttribute(REQUEST_REFRESH_UNAVAILABLE);
        HttpSession session = request.getSession(false);
        if (session == null) {
            logger.warn("Cannot run token endpoint refresh fallback - no active session");
            return false;
        }

        Object refreshTokenObj = session.getAttribute(SESSION_REFRESH_TOKEN);
        // The refresh token is trimmed before use; a non-string attribute is treated as absent.
        String refreshToken = refreshTokenObj instanceof String ? ((String) refreshTokenObj).trim() : null;
        if (refreshToken == null || refreshToken.isEmpty()) {
            logger.warn("Cannot run token endpoint refresh fallback - no refresh token in session");
            return false;
        }

        String tokenUrl = config.getTokenUrl(request.getServerName());
        if (tokenUrl == null || tokenUrl.trim().isEmpty()) {
            logger.warn("Cannot run token endpoint refresh fallback - token endpoint URL is empty");
            return false;
        }

        String clientId = config.getClientId();
        String clientSecret = config.getClientSecret();
        if (clientId == null || clientId.trim().isEmpty() || clientSecret == null || clientSecret.trim().isEmpty()) {
            logger.warn("Cannot run token endpoint refresh fallback - OAuth client credentials missing");
            return false;
        }

        HttpURLConnection conn = null;
        try {
            // Each value is URL-encoded; for example, a token containing '+' or '=' is sent as %2B
            // or %3D so the form fields are not split.
            String postData = "grant_type=refresh_token"
                    + "&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8")
                    + "&client_id=" + URLEncoder.encode(clientId, "UTF-8")
                    + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8");

            // Content-Length is set from the UTF-8 byte count, not the character count, so tokens
            // with multibyte characters are still sized correctly.
            byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);

            URL url = new URL(tokenUrl);
            conn = (HttpURLConnection) url.openConnection();
    if (conn instanceof HttpsURLConnection && trustAllCertificates) {
        configureTrustAllSSL((HttpsURLConnection) conn);
    }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);

            // Closing the output stream ends the request body before getResponseCode sends the
            // request and reads the reply.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(postDataBytes);
                os.flush();
            }

            int statusCode = conn.getResponseCode();
            logger.info("Token endpoint refresh fallback response: " + statusCode);

            if (statusCode == 200) {
                StringBuilder responseBody = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        responseBody.append(line);
                    }
                }

                JSONObject json;
                try {
                    JSONParser parser = new JSONParser();
                    // A JSON body that is not an object fails this cast and is handled like
                    // unparseable text: the flag is set and false is returned.
                    json = (JSONObject) parser.parse(responseBody.toString());
                } catch (Exception parseEx) {
                    logger.warn("Token endpoint refresh fallback parse failed", parseEx);
                    request.setAttribute(REQUEST_REFRESH_UNAVAILABLE, Boolean.TRUE);
                    return false;
                }

                // A 200 without a usable access_token is treated as temporary, so callers return
                // TRANSIENT_ERROR rather than logging the user out.
                String newAccessToken = asString(json.get("access_token"));
                if (newAccessToken == null || newAccessToken.isEmpty()) {
                    logger.warn("Token endpoint refresh fallback returned no access_token");
                    request.setAttribute(REQUEST_REFRESH_UNAVAILABLE, Boolean.TRUE);
                    return false;
                }

                session.setAttribute(SESSION_ACCESS_TOKEN, newAccessToken);

                // Optional fields only overwrite the session when present; for example, a response
                // without refresh_token keeps the previous refresh token for the next grant.
                String newRefreshToken = asString(json.get("refresh_token"));
                if (newRefreshToken != null && !newRefreshToken.isEmpty()) {
                    session.setAttribute(SESSION_REFRESH_TOKEN, newRefreshToken);
                }

                String tokenType = asString(json.get("token_type"));
                if (tokenType != null && !tokenType.isEmpty()) {
                    session.setAttribute(SESSION_TOKEN_TYPE, tokenType);
                }

                Number expiresIn = asNumber(json.get("expires_in"));
                if (expiresIn != null) {
                    // Stored as whole seconds; refreshSharedBearerIfNeeded multiplies it by 1000
                    // when working out the refresh time.
                    session.setAttribute(SESSION_EXPIRES_IN, expiresIn.intValue());
                }

                String scope = asString(json.get("scope"));
                // Unlike the other fields, scope is stored even when it is an empty string.
                if (scope != null) {
                    session.setAttribute(SESSION_SCOPE, scope);
                }

                // Resets the lifetime clock and drops the per-request userinfo cache, because the
                // access token has changed.
                session.setAttribute("oauth.loginTime", System.currentTimeMillis());
                clearCurrentOAuthAccessState(request);
                logger.info("Token endpoint refresh fallback succeeded");
                return true;
            }

            String errorBody = readResponseBody(conn);
            // Only 5xx and 429 are marked temporary; a 400 or 401 (for example an expired refresh
            // token) leaves the flag unset, so callers conclude LOGGED_OUT.
            if (statusCode >= 500 || statusCode == 429) {
                request.setAttribute(REQUEST_REFRESH_UNAVAILABLE, Boolean.TRUE);
            }
            logger.warn("Token endpoint refresh fallback failed: " + statusCode
                    + ", body preview: " + getBodyPreview(errorBody));
            return false;
        } catch (Exception e) {
            logger.warn("Token endpoint refresh fallback error: " + e.getMessage(), e);
            // Network or other unexpected failures are also treated as temporary, so a failed
            // connection never logs the user out on its own.
            request.setAttribute(REQUEST_REFRESH_UNAVAILABLE, Boolean.TRUE);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

  /**
     * Check current session authentication status.
   *
     * @param request HTTP request
     * @return SessionStatusCheckResult indicating active/logged-out/transient-error
   */
    public SessionStatusCheckResult checkSessionStatus(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (!OAuthSharedSession.canBind(session) && !OAuthSharedSession.isLinked(session)) {
            return checkSessionStatusInternal(request);
        }
        synchronized (session) {
            Object token = session.getAttribute(SESSION_ACCESS_TOKEN);
            // A bindable or linked session without an access token is reported as logged out with
            // no network call.
            if (!(token instanceof String) || ((String) token).trim().isEmpty()) {
                return SessionStatusCheckResult.LOGGED_OUT;
            }
            return checkSessionStatusInternal(request);
        }
    }

    /**
     * Chooses the status source in a fixed order: logout bridge token first, then the shared
     * session endpoint, then bearer validation when there are no agent cookies, and finally the
     * agent login status. Bindable or linked sessions first get a proactive bearer refresh when
     * the token is close to expiry.
     */
    private SessionStatusCheckResult checkSessionStatusInternal(HttpServletRequest request) {
        HttpSession sharedSession = request.getSession(false);
        if (OAuthSharedSession.canBind(sharedSession) || OAuthSharedSession.isLinked(sharedSession)) {
            refreshSharedBearerIfNeeded(request);
        }

        String logoutBridgeToken = resolveLogoutBridgeToken(request);
        // With a bridge token, the bridge answer alone is not final unless it says LOGGED_OUT; the
        // bearer or shared session result decides the rest.
        if (logoutBridgeToken != null) {
            logger.info("Checking VCM logout bridge and validating the current Surveyor bearer token");
            SessionStatusCheckResult bridgeResult =
                    checkSessionStatusViaLogoutBridgeToken(request, logoutBridgeToken);
            if (bridgeResult == SessionStatusCheckResult.LOGGED_OUT) {
                return SessionStatusCheckResult.LOGGED_OUT;
            }
            // A transient bridge failure drops the bridge token when the session is not bindable
            // or is already linked, so later checks skip the bridge and use the paths below.
            if (bridgeResult == SessionStatusCheckResult.TRANSIENT_ERROR
                    && (!OAuthSharedSession.canBind(request.getSession(false))
                    || OAuthSharedSession.isLinked(request.getSession(false)))) {
                clearLogoutBridgeToken(request);
            }
            // A session that can bind but is not yet linked is checked against the shared session
            // status endpoint without taking the checkSharedSession path.
            if (OAuthSharedSession.canBind(request.getSession(false))
                    && !OAuthSharedSession.isLinked(request.getSession(false))) {
                return callSharedSessionEndpoint(request, false, true);
            }
            SessionStatusCheckResult bearerResult =
                    OAuthSharedSession.isLinked(request.getSession(false))
                    ? checkSharedSession(request, false)
                    : checkSessionStatusViaBearerToken(request);
            // The bearer or shared result wins even when the bridge says ACTIVE; the mismatch is
            // only logged.
            if (bridgeResult == SessionStatusCheckResult.ACTIVE
                    && bearerResult != SessionStatusCheckResult.ACTIVE) {
                logger.warn("VCM logout bridge reported active but the bound Surveyor token did not validate");
            }
            return bearerResult;
        }

        // Without a bridge token, linked or bindable sessions always use the shared session
        // endpoint and never reach the agent path.
        if (OAuthSharedSession.isLinked(request.getSession(false))
                || OAuthSharedSession.canBind(request.getSession(false))) {
            return callSharedSessionEndpoint(request, false, true);
        }

        if (!hasOAuthCookies(request)) {
            logger.info("No OAuth Agent cookies detected for status check; using bearer-token validation fallback");
            return checkSessionStatusViaBearerToken(request);
        }
        return checkSessionStatusViaOAuthAgent(request);
        }

    /**
     * Swaps a trailing "/login/status" for "/userinfo", keeping any prefix or absolute URL in
     * front; for example, "/auth/login/status" becomes "/auth/userinfo".
     */
    private String deriveAuthUserInfoEndpoint() {
        if (loginStatusEndpoint != null && loginStatusEndpoint.endsWith("/login/status")) {
            return loginStatusEndpoint.substring(0, loginStatusEndpoint.length() - "/login/status".length()) + "/userinfo";
        }
        return DEFAULT_AUTH_USERINFO_ENDPOINT;
    }

    /**
     * Builds a state from a userinfo-style body in one of two shapes: an array of {type, value}
     * claim objects, or a flat JSON object of claims. Any malformed access claim, non-JSON body or
     * other JSON type yields EMPTY.
     */
    private CurrentAuthAgentState extractCurrentAuthAgentState(String responseText) {
        Set<String> identifiers = new HashSet<String>();
        Set<String> accessClaims = new HashSet<String>();
        // A blank body gives a state with no identifiers and a null fingerprint; it is a new
        // instance, not the EMPTY singleton, but isEmpty reports true.
        if (responseText == null || responseText.trim().isEmpty()) {
            return new CurrentAuthAgentState(identifiers, null);
        }

        try {
            Object parsed = new JSONParser().parse(responseText);
            if (parsed instanceof JSONArray) {
                JSONArray claims = (JSONArray) parsed;
                // The array must be well formed throughout: one element that is not an object, or
                // that has a blank type or no value key, rejects the whole payload.
                for (Object claim : claims) {
                    if (!(claim instanceof JSONObject)
                            || trimToNull(asString(((JSONObject) claim).get("type"))) == null
                            || !((JSONObject) claim).containsKey("value")) {
                        return CurrentAuthAgentState.EMPTY;
                    }
                }
                extractIdentifiersFromClaimArray(claims, identifiers);
                if (!extractAccessClaimsFromClaimArray(claims, accessClaims)) {
                    return CurrentAuthAgentState.EMPTY;
                }
                // In the array shape the fingerprint always comes from the collected access
                // claims, and access is authoritative only if at least one identifier was found.
                return new CurrentAuthAgentState(
                        identifiers,
                        OAuthAccessEvaluator.buildAccessFingerprint(accessClaims),
                        null,
                        !identifiers.isEmpty());
            }

            if (parsed instanceof JSONObject) {
                JSONObject json = (JSONObject) parsed;
                extractIdentifiersFromFlatObject(json, identifiers);
                if (!extractAccessClaimsFromFlatObject(json, accessClaims)) {
                    return CurrentAuthAgentState.EMPTY;
                }
                boolean hasExplicitAccess = false;
                // Keys are matched ignoring case; a non-string fingerprint value rejects the
                // payload, while a null value still counts as explicit.
                for (Object key : json.keySet()) {
                    if (key != null && "effectiveAccessFingerprint".equalsIgnoreCase(key.toString())) {
                        Object value = json.get(key);
                        if (value != null && !(value instanceof String)) {
                            return CurrentAuthAgentState.EMPTY;
                        }
                        hasExplicitAccess = true;
                    }
                }
                String explicitAccessFingerprint = OAuthAccessEvaluator.normalizeAccessFingerprint(
                        getStringClaim(json, "effectiveAccessFingerprint"));
                // An explicit fingerprint, even a null one, overrides the collected claims; for
                // example, {"effectiveAccessFingerprint": null} gives a null fingerprint whatever
                // access claims are present.
                String effectiveAccessFingerprint = hasExplicitAccess
                        ? explicitAccessFingerprint
                        : OAuthAccessEvaluator.buildAccessFingerprint(accessClaims);
                // A stable identity key counts as identity only together with an
                // explicit access fingerprint and a logged-in flag.
                String stableIdentityKey = trimToNull(getStringClaim(json, "stableIdentityKey"));
                // A stable key alone is not identity: it also needs an explicit fingerprint field
                // and isLoggedIn true, which is the shape the logout bridge returns.
                boolean bridgeIdentity = stableIdentityKey != null
                        && hasExplicitAccess
                        && isLoggedIn(json.get("isLoggedIn"));
                return new CurrentAuthAgentState(
                        identifiers,
                        effectiveAccessFingerprint,
                        stableIdentityKey,
                        !identifiers.isEmpty() || bridgeIdentity);
            }

            // Top-level numbers, strings or booleans are logged and fall through to EMPTY.
            logger.debug("Auth-agent userinfo payload had unexpected JSON type: "
                    + parsed.getClass().getName());
        } catch (Exception e) {
            logger.warn("Failed parsing auth-agent userinfo payload", e);
        }

        return CurrentAuthAgentState.EMPTY;
    }

    private Set<String> extractCurrentAuthAgentUserIdentifiers(String responseText) {
        return extractCurrentAuthAgentState(responseText).getIdentifiers();
    }

    private String extractCurrentAuthAgentAccessFingerprint(String responseText) {
        return extractCurrentAuthAgentState(responseText).getEffectiveAccessFingerprint();
    }

    /**
     * Adds the value of each identity-typed claim, lower-cased; non-string values and elements
     * that are not objects are skipped without failing.
     */
    private void extractIdentifiersFromClaimArray(JSONArray claims, Set<String> identifiers) {
        for (Object claimObj : claims) {
        if (!(claimObj instanceof JSONObject)) {
          continue;
        }
            JSONObject claim = (JSONObject) claimObj;
            // Types are lower-cased before matching, so "Email" and "EMAIL" both count as "email".
            String type = normalizeIdentifier(asString(claim.get("type")));
            if (!isIdentityClaimType(type)) {
          continue;
        }
            addIdentifier(identifiers, asString(claim.get("value")));
      }
    }

    /**
     * Collects the values of every access-typed claim; it returns false on the first value
     * collectClaimValues cannot handle, and that rejects the whole payload.
     */
    private boolean extractAccessClaimsFromClaimArray(JSONArray claims, Set<String> accessClaims) {
        for (Object claimObj : claims) {
            if (!(claimObj instanceof JSONObject)) {
          continue;
        }
            JSONObject claim = (JSONObject) claimObj;
            String type = normalizeIdentifier(asString(claim.get("type")));
            if (OAuthAccessEvaluator.isAccessClaimType(type)
                    && !collectClaimValues(claim.get("value"), accessClaims)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up six fixed claim names ignoring case; duplicates collapse in the set because every
     * value is lower-cased.
     */
    private void extractIdentifiersFromFlatObject(JSONObject json, Set<String> identifiers) {
        addIdentifier(identifiers, getStringClaim(json, "email"));
        addIdentifier(identifiers, getStringClaim(json, "nameid"));
        addIdentifier(identifiers, getStringClaim(json, "preferred_username"));
        addIdentifier(identifiers, getStringClaim(json, "upn"));
        addIdentifier(identifiers, getStringClaim(json, "sub"));
        addIdentifier(identifiers, getStringClaim(json, "name"));
    }

    /**
     * Any key that OAuthAccessEvaluator classifies as an access claim type, after trimming and
     * lower-casing, is collected; a null object or set is reported as failure.
     */
    private boolean extractAccessClaimsFromFlatObject(JSONObject json, Set<String> accessClaims) {
        if (json == null || accessClaims == null) {
            return false;
        }
        for (Object keyObj : json.keySet()) {
            if (keyObj == null) {
                continue;
            }
            String claimType = normalizeIdentifier(keyObj.toString());
            if (OAuthAccessEvaluator.isAccessClaimType(claimType)
                    && !collectClaimValues(json.get(keyObj), accessClaims)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the value of the first key that matches ignoring case; JSONObject is a HashMap, so
     * when two keys differ only in case, which one wins depends on hash order. Non-string values
     * give null.
     */
    private String getStringClaim(JSONObject json, String claimName) {
        if (json == null || claimName == null) {
            return null;
        }

        for (Object keyObj : json.keySet()) {
            if (keyObj != null && claimName.equalsIgnoreCase(keyObj.toString())) {
                return asString(json.get(keyObj));
            }
        }

        return null;
    }

    /**
     * Flattens a claim value into trimmed strings. It recurses into arrays, into objects through
     * their "value" or else "name" key, and into strings that look like JSON. Null adds nothing
     * and succeeds; numbers, booleans and objects without either key fail.
     */
    private boolean collectClaimValues(Object claimValue, Set<String> values) {
        if (claimValue == null || values == null) {
            return true;
        }

        if (claimValue instanceof JSONArray) {
            JSONArray array = (JSONArray) claimValue;
            for (Object item : array) {
                if (!collectClaimValues(item, values)) {
                    return false;
                }
            }
            return true;
        }

        if (claimValue instanceof JSONObject) {
            JSONObject obj = (JSONObject) claimValue;
            // "value" takes priority; for example, {"value":"a","name":"b"} contributes only "a".
            if (obj.containsKey("value")) {
                return collectClaimValues(obj.get("value"), values);
            }
            if (obj.containsKey("name")) {
                return collectClaimValues(obj.get("name"), values);
            }
            return false;
        }

        if (claimValue instanceof String) {
            String value = ((String) claimValue).trim();
            // String claim values may carry a JSON-encoded array or object.
            if ((value.startsWith("[") && value.endsWith("]"))
                    || (value.startsWith("{") && value.endsWith("}"))) {
                try {
                    return collectClaimValues(new JSONParser().parse(value), values);
                } catch (Exception ignored) {
                    // Keep non-JSON string claim values intact.
        }
    }
            // A blank string adds nothing but still counts as success.
            addClaimValue(values, value);
            return true;
        }

        return false;
    }

    /**
     * The type is expected to be lower-cased already; besides the six short names, URI-style types
     * are matched by their "/claims/emailaddress" or "/claims/nameidentifier" suffix.
     */
    private boolean isIdentityClaimType(String claimType) {
        if (claimType == null) {
            return false;
        }
        return "email".equals(claimType)
                || "nameid".equals(claimType)
                || "preferred_username".equals(claimType)
                || "upn".equals(claimType)
                || "sub".equals(claimType)
                || "name".equals(claimType)
                || claimType.endsWith("/claims/emailaddress")
                || claimType.endsWith("/claims/nameidentifier");
            }

                    /**
                     * Identifiers are trimmed and lower-cased, so "Alice@X " and "alice@x" are
                     * stored as one entry.
                     */
                    private void addIdentifier(Set<String> identifiers, String value) {
        String normalized = normalizeIdentifier(value);
        if (normalized != null) {
            identifiers.add(normalized);
            }
        }

    /**
     * Access claim values are trimmed but keep their letter case, unlike identifiers.
     */
    private void addClaimValue(Set<String> values, String value) {
        String trimmed = trimToNull(value);
        if (trimmed != null) {
            values.add(trimmed);
            }
        }
        
    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private String normalizeIdentifier(String value) {
        String trimmed = trimToNull(value);
        return trimmed == null ? null : trimmed.toLowerCase();
    }

    /**
     * Accepts a Boolean or a string parsed ignoring case, so "TRUE" is true; "yes", 1 or a missing
     * value are false.
     */
    private boolean isLoggedIn(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean(((String) value).trim());
        }
        return false;
    }

    /**
     * Session status check outcome.
     * Allows callers to distinguish confirmed logout from transient upstream/network issues.
     */
    public enum SessionStatusCheckResult {
        ACTIVE,
        LOGGED_OUT,
        TRANSIENT_ERROR
    }

    /**
     * POSTs an empty body with the request's OAuth cookies to the agent login status endpoint and
     * maps the reply. A 200 with isLoggedIn decides ACTIVE or LOGGED_OUT, 401/403 mean LOGGED_OUT,
     * and everything else is transient.
     */
    private SessionStatusCheckResult checkSessionStatusViaOAuthAgent(HttpServletRequest request) {
        HttpsURLConnection conn = null;
        try {
            String fullStatusUrl = buildEndpointUrl(loginStatusEndpoint, request);

            if (fullStatusUrl == null) {
                logger.warn("Invalid login status endpoint configuration");
                return SessionStatusCheckResult.TRANSIENT_ERROR;
            }

            logger.info("Checking OAuth session status via: " + fullStatusUrl);

            URL url = new URL(fullStatusUrl);
            // The cast assumes an https URL; an http URL ends in the generic catch as
            // TRANSIENT_ERROR.
            conn = (HttpsURLConnection) url.openConnection();

            if (trustAllCertificates) {
                configureTrustAllSSL(conn);
            }

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(10000);
            conn.setDoOutput(false);
            conn.setInstanceFollowRedirects(false);

            String cookieHeader = buildCookieHeader(request);
            conn.setRequestProperty("Content-Length", "0");
            if (cookieHeader != null && !cookieHeader.isEmpty()) {
                conn.setRequestProperty("Cookie", cookieHeader);
            }

            int statusCode = conn.getResponseCode();
            logger.info("OAuth session status response: " + statusCode);
            logger.debug("OAuth session status headers - Content-Type: " + conn.getContentType()
                    + ", Location: " + conn.getHeaderField("Location"));

            if (statusCode == 200) {
                StringBuilder responseBody = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        responseBody.append(line);
                    }
                }

                String responseText = responseBody.toString();
                JSONObject json = null;
                try {
                    JSONParser parser = new JSONParser();
                    // A JSON array or other non-object body fails the cast inside this try and is
                    // handled like unparseable text.
                    json = (JSONObject) parser.parse(responseText);
                } catch (Exception parseEx) {
                    logger.warn("OAuth session status JSON parse failed. Content-Type: " + conn.getContentType()
                            + ", body preview: " + getBodyPreview(responseText), parseEx);
                    if (looksLikeHtml(responseText)) {
                        logger.warn("OAuth session status response appears to be HTML "
                                + "(possible login/error page or proxy redirect).");
                    }
                    return SessionStatusCheckResult.TRANSIENT_ERROR;
                }

                Object isLoggedInObj = json.get("isLoggedIn");
                if (isLoggedInObj instanceof Boolean) {
                    return ((Boolean) isLoggedInObj).booleanValue()
                            ? SessionStatusCheckResult.ACTIVE
                            : SessionStatusCheckResult.LOGGED_OUT;
                }
                // A string flag is parsed ignoring case, so "True" gives ACTIVE while "yes" gives
                // LOGGED_OUT.
                if (isLoggedInObj instanceof String) {
                    boolean isLoggedIn = Boolean.parseBoolean((String) isLoggedInObj);
                    return isLoggedIn
                            ? SessionStatusCheckResult.ACTIVE
                            : SessionStatusCheckResult.LOGGED_OUT;
                }

                logger.warn("OAuth session status payload missing boolean isLoggedIn field");
                return SessionStatusCheckResult.TRANSIENT_ERROR;

            } else if (statusCode == 401 || statusCode == 403) {
                return SessionStatusCheckResult.LOGGED_OUT;
            } else if (statusCode >= 500) {
                logger.warn("OAuth session status endpoint temporary server error: " + statusCode);
                return SessionStatusCheckResult.TRANSIENT_ERROR;
            } else {
                String body = readResponseBody(conn);
                logger.warn("OAuth session status endpoint returned unexpected status: " + statusCode
                        + ", Content-Type: " + conn.getContentType()
                        + ", Location: " + conn.getHeaderField("Location")
                        + ", body preview: " + getBodyPreview(body));
                if (looksLikeHtml(body)) {
                    logger.warn("Unexpected OAuth session status response appears to be HTML.");
                }
                return SessionStatusCheckResult.TRANSIENT_ERROR;
            }
        } catch (IOException e) {
            logger.warn("OAuth session status check network error: " + e.getMessage(), e);
            return SessionStatusCheckResult.TRANSIENT_ERROR;
        } catch (Exception e) {
            logger.warn("OAuth session status check unexpected error: " + e.getMessage(), e);
            return SessionStatusCheckResult.TRANSIENT_ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Public-facing entry that allows one refresh-and-retry on an "unauthenticated" 401.
     */
    protected SessionStatusCheckResult checkSessionStatusViaLogoutBridgeToken(HttpServletRequest request,
                                                                              String logoutBridgeToken) {
        return checkSessionStatusViaLogoutBridgeToken(request, logoutBridgeToken, true);
    }

    /**
     * POSTs the bridge token and current bearer to the bridge status endpoint. A 401 whose code is
     * "unauthenticated" may trigger one refresh_token grant and a retry with allowRefresh false,
     * so the recursion stops after one retry.
     */
    private SessionStatusCheckResult checkSessionStatusViaLogoutBridgeToken(HttpServletRequest request,
                                                                            String logoutBridgeToken,
                                                                            boolean allowRefresh) {
        HttpsURLConnection conn = null;
        try {
            String fullStatusUrl = buildLogoutBridgeStatusUrl(request);
            if (fullStatusUrl == null) {
                logger.warn("Invalid logout bridge status endpoint configuration");
                return SessionStatusCheckResult.TRANSIENT_ERROR;
            }

            URL url = new URL(fullStatusUrl);
            conn = openLogoutBridgeStatusConnection(url);

            if (trustAllCertificates) {
                configureTrustAllSSL(conn);
            }

            configureLogoutBridgeStatusRequest(conn, logoutBridgeToken);
            addCurrentBearer(conn, request);

            int statusCode = conn.getResponseCode();
            logger.info("OAuth logout bridge status response: " + statusCode);

            if (statusCode == 200) {
                String responseText = readResponseBody(conn);
                JSONObject json = null;
                try {
                    json = (JSONObject) new JSONParser().parse(responseText);
                } catch (Exception parseEx) {
                    logger.warn("OAuth logout bridge status JSON parse failed. Content-Type: " + conn.getContentType()
                            + ", body preview: " + getBodyPreview(responseText), parseEx);
                    return SessionStatusCheckResult.TRANSIENT_ERROR;
                }

                Object isLoggedInObj = json.get("isLoggedIn");
                // Only a Boolean true enters this check. For bindable or linked sessions,
                // OAuthSharedSession.accept must accept the payload, or the result is transient
                // rather than ACTIVE.
                if (Boolean.TRUE.equals(isLoggedInObj)
                        && (OAuthSharedSession.canBind(request.getSession(false))
                        || OAuthSharedSession.isLinked(request.getSession(false)))
                        && !OAuthSharedSession.accept(request.getSession(false), json, true)) {
                    return SessionStatusCheckResult.TRANSIENT_ERROR;
                }
                if (isLoggedInObj instanceof Boolean) {
                    return ((Boolean) isLoggedInObj).booleanValue()
                            ? SessionStatusCheckResult.ACTIVE
                            : SessionStatusCheckResult.LOGGED_OUT;
                }
                if (isLoggedInObj instanceof String) {
                    boolean isLoggedIn = Boolean.parseBoolean((String) isLoggedInObj);
                    return isLoggedIn
                            ? SessionStatusCheckResult.ACTIVE
                            : SessionStatusCheckResult.LOGGED_OUT;
                }

                logger.warn("OAuth logout bridge status payload missing boolean isLoggedIn field");
                return SessionStatusCheckResult.TRANSIENT_ERROR;
            }

            if (statusCode == 401 || statusCode == 403) {
                String code = null;
                try {
                    // The error body is parsed only for its "code" field; an empty or malformed
                    // body leaves the code null.
                    Object parsed = new JSONParser().parse(readResponseBody(conn));
                    if (parsed instanceof JSONObject) {
                        code = asString(((JSONObject) parsed).get("code"));
                    }
                } catch (Exception ignored) {
                    // Malformed error bodies leave the code unset.
                }
                // These three codes are definite session endings and map to LOGGED_OUT with no
                // refresh attempt.
                if ("session_mismatch".equals(code)
                        || "session_expired".equals(code)
                        || "session_forbidden".equals(code)) {
                    return SessionStatusCheckResult.LOGGED_OUT;
                }
                if (statusCode == 401 && "unauthenticated".equals(code) && allowRefresh
                        && (OAuthSharedSession.canBind(request.getSession(false))
                        || OAuthSharedSession.isLinked(request.getSession(false)))) {
                    if (refreshTokensWithRefreshTokenGrant(request)) {
                        // The connection is released before the retry and nulled, so the finally
                        // block does not disconnect it a second time.
                        conn.disconnect();
                        conn = null;
                        return checkSessionStatusViaLogoutBridgeToken(request, logoutBridgeToken, false);
                    }
                    // A failed grant is transient only when the grant flagged its failure as
                    // temporary; otherwise the session is logged out.
                    return Boolean.TRUE.equals(request.getAttribute(REQUEST_REFRESH_UNAVAILABLE))
                            ? SessionStatusCheckResult.TRANSIENT_ERROR
                            : SessionStatusCheckResult.LOGGED_OUT;
                }
                // Unlike the agent path, a 401/403 with any other code, or with none, is treated
                // as transient rather than as logout.
                return SessionStatusCheckResult.TRANSIENT_ERROR;
            }
            if (statusCode >= 500) {
                logger.warn("OAuth logout bridge status endpoint temporary server error: " + statusCode);
                return SessionStatusCheckResult.TRANSIENT_ERROR;
            }

            String body = readResponseBody(conn);
            logger.warn("OAuth logout bridge status endpoint returned unexpected status: " + statusCode
                    + ", Content-Type: " + conn.getContentType()
                    + ", Location: " + conn.getHeaderField("Location")
                    + ", body preview: " + getBodyPreview(body));
            return SessionStatusCheckResult.TRANSIENT_ERROR;
        } catch (IOException e) {
            logger.warn("OAuth logout bridge status network error: " + e.getMessage(), e);
            return SessionStatusCheckResult.TRANSIENT_ERROR;
        } catch (Exception e) {
            logger.warn("OAuth logout bridge status unexpected error: " + e.getMessage(), e);
            return SessionStatusCheckResult.TRANSIENT_ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Fallback session validation using the OAuth access token stored in the session,
     * checked against the OAuth Server userinfo endpoint.
     */
    protected SessionStatusCheckResult checkSessionStatusViaBearerToken(HttpServletRequest request) {
        return checkSessionStatusViaBearerToken(request, true);
    }

    private SessionStatusCheckResult checkSessionStatusViaBearerToken(HttpServletRequest request,
                                                                      boolean allowRefresh) {
        HttpSession session = request.getSession(false);
        // No session or no access token means no usable credential, so the result is LOGGED_OUT
        // with no network call.
        if (session == null) {
            return SessionStatusCheckResult.LOGGED_OUT;
        }

        Object accessTokenObj = session.getAttribute(SESSION_ACCESS_TOKEN);
        String accessToken = accessTokenObj instanceof String ? ((String) accessTokenObj).trim() : null;
        if (accessToken == null || accessToken.isEmpty()) {
            logger.warn("Bearer-token status fallback has no access token in session");
            return SessionStatusCheckResult.LOGGED_OUT;
        }

        HttpURLConnection conn = null;
        try {
            String userInfoUrl = config.getUserInfoUrl(request.getServerName());
            URL url = new URL(userInfoUrl);
            conn = (HttpURLConnection) url.openConnection();

            if (conn instanceof HttpsURLConnection && trustAllCertificates) {
                configureTrustAllSSL((HttpsURLConnection) conn);
            }

            conn.setRequestMethod("GET");
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            conn.setInstanceFollowRedirects(false);

            int statusCode = conn.getResponseCode();
            logger.info("Bearer-token status fallback userinfo response: " + statusCode);

            if (statusCode == 200) {
                // A successful check also fills the per-request access state cache, so
                // resolveCurrentOAuthAccessState in the same request makes no further call.
                cacheCurrentOAuthAccessState(request, accessToken,
                        extractCurrentAuthAgentState(readResponseBody(conn)));
                return SessionStatusCheckResult.ACTIVE;
            }
            if (statusCode == 401 || statusCode == 403) {
                // The retry runs with allowRefresh false, so a second rejection is final and the
                // grant runs at most once per check.
                if (!allowRefresh) {
                    return SessionStatusCheckResult.LOGGED_OUT;
                }
                logger.info("Bearer-token status fallback received " + statusCode
                        + "; attempting refresh-token grant before declaring logout");
                boolean refreshed = refreshTokensWithRefreshTokenGrant(request);
                if (refreshed) {
                    return checkSessionStatusViaBearerToken(request, false);
                }
                return Boolean.TRUE.equals(request.getAttribute(REQUEST_REFRESH_UNAVAILABLE))
                        ? SessionStatusCheckResult.TRANSIENT_ERROR
                        : SessionStatusCheckResult.LOGGED_OUT;
            }
            if (statusCode >= 500) {
                return SessionStatusCheckResult.TRANSIENT_ERROR;
            }

            // 3xx and other 4xx codes are logged with a body preview and treated as transient.
            String body = readResponseBody(conn);
            logger.warn("Bearer-token status fallback unexpected response: " + statusCode
                    + ", body preview: " + getBodyPreview(body));
            return SessionStatusCheckResult.TRANSIENT_ERROR;
        } catch (Exception e) {
            logger.warn("Bearer-token status fallback error: " + e.getMessage(), e);
            return SessionStatusCheckResult.TRANSIENT_ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Removes the bridge token while tolerating a session invalidated concurrently; both the
     * lookup and the removal may throw IllegalStateException, and either one simply ends the
     * cleanup.
     */
    private void clearLogoutBridgeToken(HttpServletRequest request) {
        if (request == null) {
            return;
        }
        HttpSession session;
        try {
            session = request.getSession(false);
        } catch (IllegalStateException ignored) {
            // An invalidated session has no bridge token left to clear.
            logger.debug("Surveyor session expired while clearing unavailable VCM logout bridge token");
            return;
        }
        if (session == null) {
            return;
        }
        try {
            session.removeAttribute(SESSION_LOGOUT_BRIDGE_TOKEN);
        } catch (IllegalStateException ignored) {
            // Cleanup on an invalidated session is ignored.
            logger.debug("Surveyor session expired while clearing unavailable VCM logout bridge token");
        }
    }


  /**
   * Check if token needs refresh based on login time and token lifetime
   * Refresh if less than refreshThresholdMs remains before expiry
   * 
   * @param loginTime Timestamp of the last login or refresh (milliseconds from System.currentTimeMillis)
   * @param tokenLifetime Token lifetime in milliseconds (e.g., 3600000 = 1 hour)
   * @param refreshThreshold Refresh if less than this many milliseconds remain before expiry
   * @return true if token should be refreshed
   */
  public static boolean shouldRefreshToken(long loginTime, long tokenLifetime, long refreshThreshold) {
    logger.debug("shouldRefreshToken invoked: loginTime=" + loginTime + ", tokenLifetime=" + tokenLifetime + ", refreshThreshold=" + refreshThreshold);
    long now = System.currentTimeMillis();
    long elapsed = now - loginTime;
    long timeUntilExpiry = tokenLifetime - elapsed;
    boolean shouldRefresh = timeUntilExpiry <= refreshThreshold;
    logger.debug(String.format(
        "[shouldRefreshToken] loginTime=%d, now=%d, elapsed=%dms, tokenLifetime=%d, refreshThreshold=%d, timeUntilExpiry=%dms, shouldRefresh=%b",
        loginTime, now, elapsed, tokenLifetime, refreshThreshold, timeUntilExpiry, shouldRefresh
    ));
    if (shouldRefresh) {
        logger.info(String.format(
            "Token refresh needed - expires in %d seconds (threshold: %d seconds)",
            timeUntilExpiry / 1000,
            refreshThreshold / 1000
        ));
    }
    return shouldRefresh;
  }

  /**
   * OAuth cookies are those starting with "OAUTHAGENT-" or ".AspNetCore.Antiforgery", plus the
   * configured CSRF cookie name; a null configured name matches nothing extra.
   */
  private boolean isOAuthCookieName(String cookieName) {
    return cookieName != null && (
        cookieName.startsWith("OAUTHAGENT-")
            || cookieName.startsWith(".AspNetCore.Antiforgery")
            || cookieName.equals(csrfCookieName));
  }

  /**
   * Build Cookie header from the OAuth-related request cookies
   */
  private String buildCookieHeader(HttpServletRequest request) {
    Cookie[] cookies = request.getCookies();
    if (cookies == null || cookies.length == 0) {
      return null;
    }

    String cookieHeader = Arrays.stream(cookies)
        .filter(c -> isOAuthCookieName(c.getName()))
        .map(c -> c.getName() + "=" + c.getValue())
        .collect(Collectors.joining("; "));

    return cookieHeader.isEmpty() ? null : cookieHeader;
  }

  /**
   * Detection reuses the header builder, so it applies the same name filter as outgoing requests.
   */
  private boolean hasOAuthCookies(HttpServletRequest request) {
    String cookieHeader = buildCookieHeader(request);
    return cookieHeader != null && !cookieHeader.isEmpty();
  }

    /**
     * Returns the trimmed bridge token, or null when there is no request, no session, a non-string
     * attribute or a blank value.
     */
    private String resolveLogoutBridgeToken(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }
        Object bridgeToken = session.getAttribute(SESSION_LOGOUT_BRIDGE_TOKEN);
        if (!(bridgeToken instanceof String)) {
            return null;
        }

        String token = ((String) bridgeToken).trim();
        return token.isEmpty() ? null : token;
    }

    /**
     * Build full endpoint URL for OAuth Agent calls.
     * If endpoint is relative, resolve it against the OAuth Agent URL for the request host.
     */
    private String buildEndpointUrl(String endpoint, HttpServletRequest request) {
        if (endpoint == null) {
            return null;
        }

        String trimmed = endpoint.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
    }

        String baseUrl = config.getResolvedOAuthAgentUrl(request.getServerName());
        if (trimmed.startsWith("/")) {
            return getOriginUrl(baseUrl) + trimmed;
        }
        return baseUrl + "/" + trimmed;
    }

    private String buildLogoutBridgeStatusUrl(HttpServletRequest request) {
        return buildEndpointUrl(logoutBridgeStatusEndpoint, request);
    }

    /**
     * Protected factory for the bridge status connection, used by both bridge methods; the cast
     * assumes an https URL.
     */
    protected HttpsURLConnection openLogoutBridgeStatusConnection(URL url) throws IOException {
        return (HttpsURLConnection) url.openConnection();
    }

    /**
     * Sets up an empty-body POST that expects JSON and carries the bridge token in its own header;
     * redirects are not followed.
     */
    private void configureLogoutBridgeStatusRequest(HttpsURLConnection conn, String logoutBridgeToken)
            throws Exception {
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(connectionTimeout);
        conn.setReadTimeout(10000);
        conn.setDoOutput(false);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Length", "0");
        conn.setRequestProperty(LOGOUT_BRIDGE_TOKEN_HEADER_NAME, logoutBridgeToken);
    }

    /**
     * Adds the session access token as Bearer only when it is a non-empty string; unlike the other
     * readers of this token, it is not trimmed.
     */
    private void addCurrentBearer(HttpURLConnection connection, HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        Object token = session == null ? null : session.getAttribute(SESSION_ACCESS_TOKEN);
        if (token instanceof String && !((String) token).isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
    }

    /**
     * Runs the refresh_token grant once the access token is within 5 seconds of expiry. For
     * example, login time T with expires_in 3600 gives a refresh time of T + 3,595,000 ms. The
     * grant result is ignored, and the status check that follows reports any problem.
     */
    private void refreshSharedBearerIfNeeded(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return;
        }
        Object issued = session.getAttribute("oauth.loginTime");
        Object lifetime = session.getAttribute(SESSION_EXPIRES_IN);
        // Both values must be numeric session attributes; if either is missing, the proactive
        // refresh is skipped.
        if (!(issued instanceof Number) || !(lifetime instanceof Number)) {
            return;
        }
        long refreshAt = ((Number) issued).longValue()
                + ((Number) lifetime).longValue() * 1000L
                - 5000L;
        if (System.currentTimeMillis() >= refreshAt) {
            refreshTokensWithRefreshTokenGrant(request);
        }
    }

    /**
     * Checks a linked session against the shared session endpoint while holding the session's
     * monitor; activity true POSTs to the activity endpoint, false GETs the status endpoint. Java
     * monitors are reentrant, so a call from inside checkSessionStatus's lock does not block.
     */
    public SessionStatusCheckResult checkSharedSession(HttpServletRequest request, boolean activity) {
        HttpSession session = request.getSession(false);
        if (!OAuthSharedSession.isLinked(session)) {
            return SessionStatusCheckResult.LOGGED_OUT;
        }
        synchronized (session) {
            return callSharedSessionEndpoint(request, activity, true);
        }
    }

    /**
     * Protected factory for the shared session connection; unlike the other factories it accepts
     * plain http as well.
     */
    protected HttpURLConnection openSharedSessionConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Maps the shared session endpoint's reply to a status. Session-ending codes in the body
     * always mean LOGGED_OUT, a 401 allows one grant-and-retry, and only a 200 JSON object
     * accepted by OAuthSharedSession.accept gives ACTIVE.
     */
    private SessionStatusCheckResult callSharedSessionEndpoint(HttpServletRequest request,
                                                               boolean activity,
                                                               boolean allowRefresh) {
        HttpURLConnection connection = null;
        try {
            String userInfo = config.getUserInfoUrl(request.getServerName());
            // The endpoint is derived from the userinfo URL by cutting at the last
            // "/connect/userinfo"; if that text is missing, substring throws and the catch reports
            // TRANSIENT_ERROR.
            String base = userInfo.substring(0, userInfo.lastIndexOf("/connect/userinfo"));
            String endpoint = base + "/api/session/"
                    + (activity ? "activity" : "status");
            connection = openSharedSessionConnection(new URL(endpoint));
            if (connection instanceof HttpsURLConnection && trustAllCertificates) {
                configureTrustAllSSL((HttpsURLConnection) connection);
            }
            connection.setRequestMethod(activity ? "POST" : "GET");
            connection.setConnectTimeout(connectionTimeout);
            // The read timeout here reuses the connect timeout instead of the fixed 10 seconds
            // used by the other calls.
            connection.setReadTimeout(connectionTimeout);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            addCurrentBearer(connection, request);
            int status = connection.getResponseCode();
            JSONObject payload = null;
            // For 4xx/5xx the JSON comes from the error stream, which may be null, in which case
            // payload stays null.
            InputStream body = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            if (body != null) {
                try (InputStreamReader reader = new InputStreamReader(body, StandardCharsets.UTF_8)) {
                    // Only malformed JSON is swallowed here; I/O errors while reading go to the
                    // outer catch as TRANSIENT_ERROR.
                    Object parsed = new JSONParser().parse(reader);
                    if (parsed instanceof JSONObject) {
                        payload = (JSONObject) parsed;
                    }
                } catch (ParseException ignored) {
                    payload = null;
                }
            }
            // Checked before the status code, so these codes end the session even when they arrive
            // with a 200.
            if (payload != null && ("session_expired".equals(payload.get("code"))
                    || "session_mismatch".equals(payload.get("code"))
                    || "session_forbidden".equals(payload.get("code")))) {
                return SessionStatusCheckResult.LOGGED_OUT;
            }
            if (status == 401 && allowRefresh) {
                if (refreshTokensWithRefreshTokenGrant(request)) {
                    connection.disconnect();
                    connection = null;
                    return callSharedSessionEndpoint(request, activity, false);
                }
                // A failed grant flagged as temporary stops here; an unflagged failure falls
                // through to LOGGED_OUT below.
                if (Boolean.TRUE.equals(request.getAttribute(REQUEST_REFRESH_UNAVAILABLE))) {
                    return SessionStatusCheckResult.TRANSIENT_ERROR;
                }
            }
            if (status == 401 || status == 403) {
                return SessionStatusCheckResult.LOGGED_OUT;
            }
            if (status == 200 && payload != null) {
                // The session may have been unlinked while this call was running; that case is
                // transient rather than a verdict.
                if (!OAuthSharedSession.isLinked(request.getSession(false))) {
                    return SessionStatusCheckResult.TRANSIENT_ERROR;
                }
                return OAuthSharedSession.accept(request.getSession(false), payload, false)
                        ? SessionStatusCheckResult.ACTIVE
                        : SessionStatusCheckResult.LOGGED_OUT;
            }
            // Everything else, including a 200 without a JSON object and any 5xx, is transient.
            return SessionStatusCheckResult.TRANSIENT_ERROR;
        } catch (Exception error) {
            logger.warn("Shared Console session check unavailable", error);
            return SessionStatusCheckResult.TRANSIENT_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Extract protocol + host + port origin from a URL.
     */
    private String getOriginUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return "";
        }

        try {
            URL parsed = new URL(url);
            int port = parsed.getPort();
            if (port > 0) {
                return parsed.getProtocol() + "://" + parsed.getHost() + ":" + port;
            }
            return parsed.getProtocol() + "://" + parsed.getHost();
        } catch (Exception e) {
            logger.warn("Unable to parse OAuth base URL for origin extraction: " + url, e);
            return url;
        }
    }

    /**
     * Extract all Set-Cookie headers from OAuth Agent response and add the
   * OAuth-related ones to the browser response.
   * 
   * A response without Set-Cookie headers is only logged.
   */
  private void copySetCookieHeaders(HttpsURLConnection conn, HttpServletResponse servletResponse) {
    Map<String, List<String>> headerFields = conn.getHeaderFields();
    List<String> setCookieHeaders = headerFields.get("Set-Cookie");

    if (setCookieHeaders == null || setCookieHeaders.isEmpty()) {
      logger.warn("Refresh response contained no Set-Cookie headers");
      return;
    }

    logger.debug("Processing " + setCookieHeaders.size() + " Set-Cookie headers");
    int copied = 0;

    for (String setCookie : setCookieHeaders) {
      // Extract cookie name from "NAME=value; Path=/; ..."
      String cookieName = setCookie.split("=", 2)[0];

      if (isOAuthCookieName(cookieName)) {
        // Forward to browser
        servletResponse.addHeader("Set-Cookie", setCookie);
        copied++;
        if (logger.isDebugEnabled()) {
          logger.debug("Forwarded cookie: " + cookieName);
        }
      } else if (logger.isDebugEnabled()) {
        logger.debug("Skipped non-OAuth cookie: " + cookieName);
      }
    }

    logger.info("Forwarded " + copied + " OAuth-related cookies to browser");
  }

  /**
   * Read error response body from connection (for failed requests)
   */
  private String readErrorResponse(HttpURLConnection conn) {
    try (BufferedReader br = new BufferedReader(
        new InputStreamReader(conn.getErrorStream()))) {
      StringBuilder response = new StringBuilder();
      String line;
      while ((line = br.readLine()) != null) {
        response.append(line);
      }
      return response.toString();
    } catch (Exception e) {
      return "";
    }
    }

    /**
     * Read response body for any HTTP status from HttpURLConnection.
     */
    private String readResponseBody(HttpURLConnection conn) {
        if (conn == null) {
            return "";
        }

        try {
            if (conn.getErrorStream() != null) {
                return readErrorResponse(conn);
            }

            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                return response.toString();
            }
        } catch (Exception e) {
            return "";
        }
  }

  /**
   * Replaces line breaks with spaces and cuts the result to 300 characters; for example, a
   * 450-character body becomes its first 300 characters plus "...".
   */
  private String getBodyPreview(String responseBody) {
    if (responseBody == null) {
      return "";
        }
      String compact = responseBody.replace('\n', ' ').replace('\r', ' ').trim();
      if (compact.length() > 300) {
        return compact.substring(0, 300) + "...";
      }
      return compact;
    }

    /**
     * Matches a few common HTML openings after trimming, so logs can point at a login or proxy
     * page instead of a JSON reply.
     */
    private boolean looksLikeHtml(String responseBody) {
      if (responseBody == null) {
        return false;
      }
      String trimmed = responseBody.trim();
      return trimmed.startsWith("<!DOCTYPE")
          || trimmed.startsWith("<html")
          || trimmed.startsWith("<HTML")
          || trimmed.startsWith("<head")
          || trimmed.startsWith("<body");
    }

    /**
     * Type-safe getters for json-simple values: anything of another type becomes null instead of
     * causing a ClassCastException.
     */
    private String asString(Object value) {
      return value instanceof String ? (String) value : null;
    }

    private Number asNumber(Object value) {
      return value instanceof Number ? (Number) value : null;
    }

  /**
   * Call the OAuth Agent login status endpoint to retrieve CSRF token and updated cookies
   * from the 200 response
   * 
   * This endpoint is called with the browser's OAuth cookies and returns:
   * - 200 OK with JSON containing "antiforgery" field (CSRF token)
   * - Set-Cookie headers (updated cookies to use for upstream requests)
   * 
   * @param request HTTP request with existing OAuth cookies
   * @return LoginStatusResult with CSRF token and updated cookies, or null if failed
   */
  private LoginStatusResult getCsrfTokenFromOAuthAgent(HttpServletRequest request) {
    HttpsURLConnection conn = null;
    try {
        String fullStatusUrl = buildEndpointUrl(loginStatusEndpoint, request);

        if (fullStatusUrl == null) {
            logger.warn("Invalid login status endpoint configuration");
            return null;
        }

        logger.info("Retrieving CSRF token from: " + fullStatusUrl);

        URL url = new URL(fullStatusUrl);
        // The cast assumes an https URL; an http URL ends in the catch and returns null.
        conn = (HttpsURLConnection) url.openConnection();

      if (trustAllCertificates) {
        configureTrustAllSSL(conn);
      }

      conn.setRequestMethod("POST");
        conn.setConnectTimeout(connectionTimeout);
        conn.setReadTimeout(10000);
      conn.setDoOutput(false);
      conn.setInstanceFollowRedirects(false);

      String cookieHeader = buildCookieHeader(request);
      conn.setRequestProperty("Content-Length", "0");
      if (cookieHeader != null && !cookieHeader.isEmpty()) {
        conn.setRequestProperty("Cookie", cookieHeader);
      }

      logger.debug("POST " + fullStatusUrl);
      logger.debug("Cookies: " + maskCookies(cookieHeader));

      int statusCode = conn.getResponseCode();
        logger.info("Login status response: " + statusCode);
        logger.debug("Login status headers - Content-Type: " + conn.getContentType()
            + ", Location: " + conn.getHeaderField("Location"));

      if (statusCode == 200) {
        // Parse JSON response to get CSRF token
        StringBuilder responseBody = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
            new InputStreamReader(conn.getInputStream()))) {
          String line;
          while ((line = br.readLine()) != null) {
            responseBody.append(line);
          }
        }

        // The body carries the CSRF token, so only its length is logged
        logger.debug("Login status response body length: " + responseBody.length());

          String responseText = responseBody.toString();
          JSONObject json = null;
          try {
          JSONParser parser = new JSONParser();
          json = (JSONObject) parser.parse(responseText);
          } catch (Exception parseEx) {
            logger.warn("Login status JSON parse failed. Content-Type: " + conn.getContentType()
                + ", body preview: " + getBodyPreview(responseText), parseEx);
            if (looksLikeHtml(responseText)) {
              logger.warn("Login status response appears to be HTML (possible login/error page or proxy redirect).");
            }
            return null;
          }

          Object isLoggedInObj = json.get("isLoggedIn");
          Boolean isLoggedIn = null;
          if (isLoggedInObj instanceof Boolean) {
            isLoggedIn = (Boolean) isLoggedInObj;
          } else if (isLoggedInObj instanceof String) {
            isLoggedIn = Boolean.parseBoolean((String) isLoggedInObj);
          }

          // Only an explicit false stops here; a missing or non-boolean isLoggedIn still lets the
          // antiforgery token be used.
          if (Boolean.FALSE.equals(isLoggedIn)) {
            logger.warn("OAuth Agent reports user is not logged in");
          return null;
        }

        // A non-string antiforgery value fails this cast and ends in the catch, which returns
        // null.
        String antiforgeryToken = (String) json.get("antiforgery");
        
        if (antiforgeryToken != null && !antiforgeryToken.isEmpty()) {
          logger.info("Retrieved CSRF token from OAuth Agent (length: " + antiforgeryToken.length() + ")");
          
          // Parse Set-Cookie headers from response to get updated cookies
          Map<String, String> updatedCookies = parseSetCookieHeaders(conn);
          logger.info("Parsed " + updatedCookies.size() + " updated cookies for refresh call");
          
          return new LoginStatusResult(antiforgeryToken, updatedCookies);
        } else {
          logger.warn("OAuth Agent did not return antiforgery token in response");
          return null;
        }
      } else {
        String errorBody = readResponseBody(conn);
        logger.warn("Failed to get login status: " + statusCode
            + ", Content-Type: " + conn.getContentType()
            + ", Location: " + conn.getHeaderField("Location")
            + ", body preview: " + getBodyPreview(errorBody));
        if (looksLikeHtml(errorBody)) {
          logger.warn("Failed login status response appears to be HTML.");
        }
        return null;
      }
      
    } catch (Exception e) {
      logger.error("Error retrieving CSRF token from OAuth Agent", e);
      return null;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }


  /**
   * Parse Set-Cookie headers from OAuth Agent response
   * Returns map of cookie name -> cookie value for OAuth-related cookies
   * 
   * @param conn HTTP connection with response headers
   * @return Map of cookie names to values (OAuth-related cookies only)
   */
  private Map<String, String> parseSetCookieHeaders(HttpsURLConnection conn) {
    Map<String, String> cookies = new HashMap<>();
    Map<String, List<String>> headerFields = conn.getHeaderFields();
    List<String> setCookieHeaders = headerFields.get("Set-Cookie");

    if (setCookieHeaders == null || setCookieHeaders.isEmpty()) {
      logger.info("No Set-Cookie headers in /auth/login/status response - using existing request cookies");
      return cookies; // Empty map, will fall back to request cookies
    }

    logger.info("Found " + setCookieHeaders.size() + " Set-Cookie headers in response");

    for (String setCookieHeader : setCookieHeaders) {
      // Extract cookie name and value from "NAME=VALUE; Path=/; ..."
      // Get the first part before any options (";")
      String[] parts = setCookieHeader.split(";");
      if (parts.length > 0) {
        // Splitting at the first '=' keeps values that themselves contain '=', for example a
        // base64 value with padding.
        String[] nameValue = parts[0].split("=", 2);
        if (nameValue.length == 2) {
          String cookieName = nameValue[0].trim();
          String cookieValue = nameValue[1].trim();

          // Include all OAuth-related cookies (same filter as buildCookieHeader)
          if (isOAuthCookieName(cookieName)) {
            cookies.put(cookieName, cookieValue);
            logger.info("Parsed updated cookie: " + cookieName + " (length: " + cookieValue.length() + ")");
          } else {
            logger.info("Skipped cookie in Set-Cookie: " + cookieName);
          }
        }
      }
    }

    return cookies;
  }

  /**
   * Build Cookie header by merging original request cookies with updated cookies from login status
   * 
   * @param request HTTP request with original browser cookies
   * @param updatedCookies Cookies returned from the login status endpoint
   * @return Cookie header with original + updated cookies merged
   */
  private String buildCookieHeaderFromMap(HttpServletRequest request, Map<String, String> updatedCookies) {
    Map<String, String> allCookies = new HashMap<>();

    // Start with original browser cookies
    Cookie[] requestCookies = request.getCookies();
    if (requestCookies != null) {
      for (Cookie cookie : requestCookies) {
        if (isOAuthCookieName(cookie.getName())) {
          allCookies.put(cookie.getName(), cookie.getValue());
        }
      }
    }

    // Override/add with updated cookies from the login status endpoint
    if (updatedCookies != null) {
      for (Map.Entry<String, String> entry : updatedCookies.entrySet()) {
        if (isOAuthCookieName(entry.getKey())) {
          allCookies.put(entry.getKey(), entry.getValue());
        }
      }
        logger.debug("Merged OAuth cookie updates into cookie header");
    }

    // Null rather than an empty string, so callers can tell there is nothing to send.
    if (allCookies.isEmpty()) {
      return null;
    }

    // Build cookie header string
    return allCookies.entrySet().stream()
        .map(e -> e.getKey() + "=" + e.getValue())
        .collect(Collectors.joining("; "));
  }

  /**
   * Mask cookie values for logging (only names are kept)
   */
  private String maskCookies(String cookieHeader) {
    if (cookieHeader == null || cookieHeader.isEmpty()) {
      return "";
    }
    
    String[] cookies = cookieHeader.split("; ");
    StringBuilder masked = new StringBuilder();
    for (int i = 0; i < cookies.length; i++) {
      if (i > 0) masked.append("; ");
      String[] parts = cookies[i].split("=", 2);
      masked.append(parts[0]).append("=***");
    }
    return masked.toString();
  }


}

/*
 * Drives OAuthTokenRefresher over HTTP against a local sign-in services server, using the settings
 * in oauth.properties. The server starts once for the class, and its outage mode is reset after
 * each test so that a forced outage cannot leak into the next test. The sign-in helper yields
 * users whose requests carry either session-held tokens or OAuth agent cookies, and bridgeRequest
 * adds the logout-bridge token. Tests cover refresh by both routes, status checks on each route,
 * shared-session binding and activity, identity resolution, and the refresh timing rule.
 */
package com.sl.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sl.security.OAuthTokenRefresher.CurrentAuthAgentState;
import com.sl.security.OAuthTokenRefresher.SessionStatusCheckResult;
import com.sl.security.stubs.SignInServicesStandIn;

/**
 * Jobs 5 to 9: token refresh, session status, shared-session checks, current identity and refresh
 * timing, through the shipped oauth.properties against the stand-in for the sign-in services.
 */
class OAuthTokenRefresherTest {
    /**
     * Session attribute that bridgeRequest fills. In these tests, its presence sends status checks
     * through the logout bridge.
     */
    private static final String BRIDGE_TOKEN = "oauth.vcmLogoutBridgeToken";
    private static SignInServicesStandIn standIn;
    /**
     * JUnit creates a new test instance for each method by default, so each test gets its own
     * refresher.
     */
    private final OAuthTokenRefresher refresher = new OAuthTokenRefresher();

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new SignInServicesStandIn();
        // The port is fixed, so if binding it fails, startup fails for every test in the class.
        standIn.start(SignInServicesStandIn.DEFAULT_PORT);
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.shutdown();
    }

    @AfterEach
    void endOutage() {
        // Zero ends any forced outage. The tests below use 503, and also 200, as outage statuses.
        standIn.setOutageStatus(0);
    }

    /** A request that also holds the logout-bridge token and, when launched, the shared-session launch flag. */
    private static MockHttpServletRequest bridgeRequest(StandInSignIn signIn, boolean launched) {
        MockHttpServletRequest request = signIn.request();
        request.getSession().setAttribute(BRIDGE_TOKEN, signIn.logoutBridgeToken);
        if (launched) {
            // Only launched requests carry the flag that allows a first shared-session bind.
            request.getSession().setAttribute(OAuthSharedSession.LAUNCH_AUTHENTICATED, Boolean.TRUE);
        }
        return request;
    }

    @Test
    void refreshThroughTheOAuthAgentForwardsItsNewCookies() throws Exception {
        StandInSignIn signIn = StandInSignIn.signIn("alice");
        MockHttpServletRequest request = signIn.requestWithAgentCookies();
        MockHttpServletResponse response = new MockHttpServletResponse();

        // With agent cookies, the refreshed tokens come back as Set-Cookie headers. Each new
        // cookie has to differ from the token it replaces.
        assertTrue(refresher.refreshTokens(request, response));
        List<String> setCookies = response.getHeaders("Set-Cookie");
        assertTrue(setCookies.stream().anyMatch(c -> c.startsWith("OAUTHAGENT-AT=") && !c.contains(signIn.accessToken)));
        assertTrue(setCookies.stream().anyMatch(c -> c.startsWith("OAUTHAGENT-RT=") && !c.contains(signIn.refreshToken)));

        // The browser sends the turned-over cookies back in the same session, and refreshes again.
        MockHttpServletRequest again = new MockHttpServletRequest();
        again.setSession(request.getSession());
        again.setCookies(response.getCookies());
        assertTrue(refresher.refreshTokens(again, new MockHttpServletResponse()));
    }

    @Test
    void refreshWithoutAgentCookiesUsesTheRefreshTokenGrant() throws Exception {
        StandInSignIn signIn = StandInSignIn.signIn("alice");
        MockHttpServletRequest request = signIn.request();
        HttpSession session = request.getSession();

        // Without agent cookies, the refresh token grant stores its result in session attributes:
        // new tokens, the Bearer type, an expires_in of 60 and a login time.
        assertTrue(refresher.refreshTokens(request, new MockHttpServletResponse()));
        assertNotEquals(signIn.accessToken, session.getAttribute("oauth.access_token"));
        assertNotEquals(signIn.refreshToken, session.getAttribute("oauth.refresh_token"));
        assertEquals("Bearer", session.getAttribute("oauth.token_type"));
        assertEquals(60, session.getAttribute("oauth.expires_in"));
        assertNotNull(session.getAttribute("oauth.loginTime"));
        // The new access token then passes a status check.
        assertEquals(SessionStatusCheckResult.ACTIVE, refresher.checkSessionStatus(request));
    }

    @Test
    void refreshFailsWithoutAMatchingCsrfHeaderOrALiveSession() throws Exception {
        StandInSignIn signIn = StandInSignIn.signIn("alice");
        MockHttpServletRequest stale = signIn.requestWithAgentCookies();
        // A stale CSRF token and an empty updated-cookie map in the session make the agent refresh
        // fail, even though the cookies themselves are valid.
        stale.getSession().setAttribute("OAUTH_CSRF_TOKEN", "stale");
        stale.getSession().setAttribute("OAUTH_UPDATED_COOKIES", new java.util.HashMap<String, String>());
        assertFalse(refresher.refreshTokens(stale, new MockHttpServletResponse()));

        // Once the sign-in session has ended, refresh fails by both routes. A request with no
        // session and no tokens fails as well.
        signIn.endSession();
        assertFalse(refresher.refreshTokens(signIn.requestWithAgentCookies(), new MockHttpServletResponse()));
        assertFalse(refresher.refreshTokens(signIn.request(), new MockHttpServletResponse()));
        assertFalse(refresher.refreshTokens(new MockHttpServletRequest(), new MockHttpServletResponse()));
    }

    @Test
    void statusThroughTheOAuthAgent() throws Exception {
        StandInSignIn signIn = StandInSignIn.signIn("alice");

        assertEquals(SessionStatusCheckResult.ACTIVE, refresher.checkSessionStatus(signIn.requestWithAgentCookies()));
        signIn.endSession();
        // The same agent cookies now report the ended session as logged out, not as an error.
        assertEquals(SessionStatusCheckResult.LOGGED_OUT, refresher.checkSessionStatus(signIn.requestWithAgentCookies()));
    }

    @Test
    void bearerStatusRefreshesOnceOn401() throws Exception {
        StandInSignIn signIn = StandInSignIn.signIn("alice", 0);
        MockHttpServletRequest request = signIn.request();

        assertEquals(SessionStatusCheckResult.ACTIVE, refresher.checkSessionStatus(request));
        // The result is still active, and the session holds a different access token, which shows
        // the single refresh on 401 named in the test.
        assertNotEquals(signIn.accessToken, request.getSession().getAttribute("oauth.access_token"));

        signIn.endSession();
        // After the session ends, the retry cannot succeed and the result is logged out. A session
        // with no token at all is logged out as well.
        assertEquals(SessionStatusCheckResult.LOGGED_OUT, refresher.checkSessionStatus(signIn.request()));
        MockHttpServletRequest noToken = new MockHttpServletRequest();
        noToken.getSession();
        assertEquals(SessionStatusCheckResult.LOGGED_OUT, refresher.checkSessionStatus(noToken));
    }

    @Test
    void logoutBridgeStatusEndsOnMismatchOrExpiredSession() throws Exception {
        StandInSignIn alice = StandInSignIn.signIn("alice");
        assertEquals(SessionStatusCheckResult.ACTIVE, refresher.checkSessionStatus(bridgeRequest(alice, false)));

        MockHttpServletRequest mismatch = bridgeRequest(alice, false);
        // Another user's access token next to this user's bridge token counts as a mismatch and
        // logs the session out.
        mismatch.getSession().setAttribute("oauth.access_token", StandInSignIn.signIn("bob").accessToken);
        assertEquals(SessionStatusCheckResult.LOGGED_OUT, refresher.checkSessionStatus(mismatch));

        alice.endSession();
        assertEquals(SessionStatusCheckResult.LOGGED_OUT, refresher.checkSessionStatus(bridgeRequest(alice, false)));
    }

    @Test
    void firstSharedSessionBindGoesThroughTheBridgeOnlyWithTheLaunchFlag() throws Exception {
        StandInSignIn signIn = StandInSignIn.signIn("alice");
        MockHttpServletRequest launched = bridgeRequest(signIn, true);
        // With the launch flag and the bridge token, the status check also binds the shared
        // session to the user's subject id.
        assertEquals(SessionStatusCheckResult.ACTIVE, refresher.checkSessionStatus(launched));
        assertTrue(OAuthSharedSession.isLinked(launched.getSession()));
        assertEquals("0f3a9c2e-alice", OAuthSharedSession.snapshot(launched.getSession()).get("subjectId"));

        MockHttpServletRequest notLaunched = bridgeRequest(signIn, false);
        // The same user without the flag still gets active, but no bind happens.
        assertEquals(SessionStatusCheckResult.ACTIVE, refresher.checkSessionStatus(notLaunched));
        assertFalse(OAuthSharedSession.isLinked(notLaunched.getSession()));

        // Without the bridge, the shared-session API alone never makes the first bind.
        MockHttpServletRequest noBridge = signIn.request();
        noBridge.getSession().setAttribute(OAuthSharedSession.LAUNCH_AUTHENTICATED, Boolean.TRUE);
        // The launch flag without the bridge token gives a transient error, and no bind happens.
        assertEquals(SessionStatusCheckResult.TRANSIENT_ERROR, refresher.checkSessionStatus(noBridge));
        assertFalse(OAuthSharedSession.isLinked(noBridge.getSession()));
    }

    @Test
    void outagesAreTransientErrors() throws Exception {
        StandInSignIn signIn = StandInSignIn.signIn("alice");

        // A 503 is transient on all three routes: agent cookies, the session bearer token and the
        // bridge token.
        standIn.setOutageStatus(503);
        assertEquals(SessionStatusCheckResult.TRANSIENT_ERROR, refresher.checkSessionStatus(signIn.requestWithAgentCookies()));
        assertEquals(SessionStatusCheckResult.TRANSIENT_ERROR, refresher.checkSessionStatus(signIn.request()));
        assertEquals(SessionStatusCheckResult.TRANSIENT_ERROR, refresher.checkSessionStatus(bridgeRequest(signIn, false)));
        // A proxy's HTML page with 200 is no status either.
        standIn.setOutageStatus(200);
        // A 200 whose body is not a status response still counts as transient, so the result does
        // not depend on the status code alone.
        assertEquals(SessionStatusCheckResult.TRANSIENT_ERROR, refresher.checkSessionStatus(signIn.requestWithAgentCookies()));

        // Userinfo refuses an expired token, then the token endpoint is down for the refresh.
        standIn.setOutageStatus(0);
        StandInSignIn expired = StandInSignIn.signIn("alice", 0);
        // The override starts the outage just before the refresh grant, after userinfo has already
        // answered, so only the token call fails.
        OAuthTokenRefresher tokenEndpointDown = new OAuthTokenRefresher() {
            @Override
            protected boolean refreshTokensWithRefreshTokenGrant(HttpServletRequest request) {
                standIn.setOutageStatus(503);
                return super.refreshTokensWithRefreshTokenGrant(request);
            }
        };
        // A refresh that fails because of an outage stays transient and is not turned into logged
        // out.
        assertEquals(SessionStatusCheckResult.TRANSIENT_ERROR, tokenEndpointDown.checkSessionStatus(expired.request()));
    }

    @Test
    void sharedSessionActivityMovesTheIdleDeadlineOn() throws Exception {
        StandInSignIn signIn = StandInSignIn.signIn("alice");
        MockHttpServletRequest request = bridgeRequest(signIn, true);
        assertEquals(SessionStatusCheckResult.ACTIVE, refresher.checkSessionStatus(request));
        long bound = (Long) OAuthSharedSession.snapshot(request.getSession()).get("idleExpiresAt");

        // Deadlines are in milliseconds, so the 20 ms pause makes a later deadline measurable.
        Thread.sleep(20);
        // Called with true after the pause, the check has to move the idle deadline past the value
        // recorded at bind time.
        assertEquals(SessionStatusCheckResult.ACTIVE, refresher.checkSharedSession(request, true));
        assertTrue((Long) OAuthSharedSession.snapshot(request.getSession()).get("idleExpiresAt") > bound);

        signIn.endSession();
        assertEquals(SessionStatusCheckResult.LOGGED_OUT, refresher.checkSharedSession(request, false));
        // A fresh, unlinked request for the same user is also logged out once the session has
        // ended.
        assertEquals(SessionStatusCheckResult.LOGGED_OUT, refresher.checkSharedSession(signIn.request(), true));
    }

    @Test
    void sharedSessionRefreshesAnExpiredBearerOnce() throws Exception {
        StandInSignIn signIn = StandInSignIn.signIn("alice", 0);
        MockHttpServletRequest request = bridgeRequest(signIn, true);
        assertEquals(SessionStatusCheckResult.ACTIVE, refresher.checkSessionStatus(request));
        assertTrue(OAuthSharedSession.isLinked(request.getSession()));
        assertNotEquals(signIn.accessToken, request.getSession().getAttribute("oauth.access_token"));

        // Putting back the first access token, which the test treats as expired, forces a refresh
        // inside checkSharedSession, and that refresh still succeeds.
        request.getSession().setAttribute("oauth.access_token", signIn.accessToken);
        assertEquals(SessionStatusCheckResult.ACTIVE, refresher.checkSharedSession(request, true));
        request.getSession().setAttribute("oauth.access_token", signIn.accessToken);
        // With the old refresh token also put back, which the earlier refresh has already spent,
        // the one retry fails and the result is logged out.
        request.getSession().setAttribute("oauth.refresh_token", signIn.refreshToken);
        assertEquals(SessionStatusCheckResult.LOGGED_OUT, refresher.checkSharedSession(request, true));
    }

    @Test
    void resolvesTheCurrentIdentityAndAccess() throws Exception {
        StandInSignIn signIn = StandInSignIn.signIn("alice");
        MockHttpServletRequest agent = signIn.requestWithAgentCookies();
        // The expected identifiers are the email, the subject id and the lower-cased display name.
        Set<String> alice = Set.of("alice@example.com", "0f3a9c2e-alice", "alice archer");

        assertTrue(refresher.hasOAuthAgentCookies(agent));
        CurrentAuthAgentState viaAgent = refresher.resolveCurrentAuthAgentState(agent);
        assertEquals(alice, viaAgent.getIdentifiers());
        // The fingerprint has the same lower-cased, sorted, |-joined form as in
        // OAuthAccessEvaluatorTest.
        assertEquals("analyst|survey editors", viaAgent.getEffectiveAccessFingerprint());
        assertEquals(alice, refresher.resolveCurrentAuthAgentUserIdentifiers(agent));
        assertEquals("analyst|survey editors", refresher.resolveCurrentAuthAgentAccessFingerprint(agent));

        MockHttpServletRequest plain = signIn.request();
        assertFalse(refresher.hasOAuthAgentCookies(plain));
        // Without agent cookies the agent state is empty, not null.
        assertTrue(refresher.resolveCurrentAuthAgentState(plain).isEmpty());
        CurrentAuthAgentState viaAccess = refresher.resolveCurrentOAuthAccessState(plain);
        assertEquals(alice, viaAccess.getIdentifiers());
        // A second call on the same request returns the same object, so the access state is cached
        // between calls.
        assertSame(viaAccess, refresher.resolveCurrentOAuthAccessState(plain));

        CurrentAuthAgentState viaBridge = refresher.resolveCurrentAuthAgentStateViaLogoutBridgeToken(bridgeRequest(signIn, false));
        // The bridge route gives the subject id as the stable identity key and marks its access as
        // authoritative.
        assertEquals("0f3a9c2e-alice", viaBridge.getStableIdentityKey());
        assertEquals("analyst|survey editors", viaBridge.getEffectiveAccessFingerprint());
        assertTrue(viaBridge.hasAuthoritativeAccess());
        assertTrue(refresher.resolveCurrentAuthAgentStateViaLogoutBridgeToken(plain).isEmpty());
    }

    @Test
    void refreshIsDueWhenNoMoreThanTheThresholdRemains() {
        long hour = 3_600_000L;
        long now = System.currentTimeMillis();

        // Issued 50 minutes ago with a one-hour lifetime, the token has 10 minutes left. That is
        // within a 15-minute threshold, so refresh is due, but outside a 5-minute one, so it is
        // not.
        assertTrue(OAuthTokenRefresher.shouldRefreshToken(now - 50 * 60_000L, hour, 15 * 60_000L));
        assertFalse(OAuthTokenRefresher.shouldRefreshToken(now - 50 * 60_000L, hour, 5 * 60_000L));
        // A token that expired an hour ago is due even with a zero threshold, since its remaining
        // time is below zero.
        assertTrue(OAuthTokenRefresher.shouldRefreshToken(now - 2 * hour, hour, 0));
    }
}

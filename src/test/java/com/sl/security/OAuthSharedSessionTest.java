/*
 * Tests OAuthSharedSession's static helpers against a mock HTTP session with an 1800-second
 * inactivity limit. active builds a status response map, and bind performs a first bind through
 * accept with the launch flag set and the bridge marked as verified. The tests check what accept
 * stores and when it refuses. They also check how the session limit follows the reported idle
 * timeout, that the CSRF token is tied to the session, and what clear undoes.
 */
package com.sl.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * Job 4: shared-session state kept in the HTTP session.
 */
class OAuthSharedSessionTest {
    private MockHttpSession session;
    /**
     * The idle deadline in epoch milliseconds, 600000 ms (ten minutes) after setup. Stored
     * deadlines are compared against it.
     */
    private long deadline;

    @BeforeEach
    void newSession() {
        session = new MockHttpSession();
        // This is the baseline that clear has to restore and that a refused first bind has to
        // leave unchanged.
        session.setMaxInactiveInterval(1800);
        deadline = System.currentTimeMillis() + 600_000L;
    }

    private static Map<String, Object> active(String subject, String sessionId, long idleExpiresAt, Number timeout) {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("sessionState", "active");
        response.put("subjectId", subject);
        response.put("sessionId", sessionId);
        response.put("idleExpiresAt", idleExpiresAt);
        // The timeout is typed as Number so tests can pass a fraction such as 1800.2 as well as
        // integers.
        response.put("idleTimeoutSeconds", timeout);
        return response;
    }

    private void bind() {
        session.setAttribute(OAuthSharedSession.LAUNCH_AUTHENTICATED, Boolean.TRUE);
        // true marks the bridge as verified. Together with the launch flag set just before, this
        // meets both conditions that firstBindNeedsTheVerifiedBridgeAndTheLaunchFlag shows a first
        // bind needs.
        assertTrue(OAuthSharedSession.accept(session, active("sub-1", "sid-1", deadline, 1800.2), true));
    }

    @Test
    void bindSnapshotCsrfAndClear() {
        assertFalse(OAuthSharedSession.canBind(session));
        bind();

        assertTrue(OAuthSharedSession.isLinked(session));
        Map<String, Object> snapshot = OAuthSharedSession.snapshot(session);
        assertEquals("sub-1", snapshot.get("subjectId"));
        assertEquals(deadline, snapshot.get("idleExpiresAt"));
        // The reported 1800.2 seconds gives 1861. This fits rounding up to 1801 and adding 60, the
        // same margin as 900 giving 960 further down.
        assertEquals(1861, session.getMaxInactiveInterval());
        String csrf = OAuthSharedSession.csrf(session);
        // Only the exact token passes. An altered value or null fails.
        assertTrue(OAuthSharedSession.validCsrf(session, csrf));
        assertFalse(OAuthSharedSession.validCsrf(session, csrf + "x"));
        assertFalse(OAuthSharedSession.validCsrf(session, null));

        // After clear the session is no longer linked and cannot bind again, the snapshot and the
        // CSRF token are gone, and the original limit is back.
        OAuthSharedSession.clear(session);
        assertFalse(OAuthSharedSession.isLinked(session));
        assertFalse(OAuthSharedSession.canBind(session));
        assertNull(OAuthSharedSession.snapshot(session));
        assertFalse(OAuthSharedSession.validCsrf(session, csrf));
        assertEquals(1800, session.getMaxInactiveInterval());
    }

    @Test
    void firstBindNeedsTheVerifiedBridgeAndTheLaunchFlag() {
        // Without the launch flag the bind is refused, even though the bridge is verified.
        assertFalse(OAuthSharedSession.accept(session, active("sub-1", "sid-1", deadline, 900), true));
        session.setAttribute(OAuthSharedSession.LAUNCH_AUTHENTICATED, Boolean.TRUE);
        // With the launch flag but an unverified bridge the bind is also refused, and the
        // inactivity limit is left untouched.
        assertFalse(OAuthSharedSession.accept(session, active("sub-1", "sid-1", deadline, 900), false));
        assertFalse(OAuthSharedSession.isLinked(session));
        assertEquals(1800, session.getMaxInactiveInterval());
    }

    @Test
    void updatesKeepSubjectSessionAndCsrfAndNeverMoveTheDeadlineBack() {
        bind();
        String csrf = OAuthSharedSession.csrf(session);

        // Once the session is bound, a different subject or a different session id is refused, so
        // later responses can only update the existing link.
        assertFalse(OAuthSharedSession.accept(session, active("sub-2", "sid-1", deadline, 900), false));
        assertFalse(OAuthSharedSession.accept(session, active("sub-1", "sid-2", deadline, 900), false));
        // An earlier deadline is accepted but does not lower the stored one. The new 900-second
        // timeout still takes effect as 960.
        assertTrue(OAuthSharedSession.accept(session, active("sub-1", "sid-1", deadline - 60_000L, 900), false));
        assertEquals(deadline, OAuthSharedSession.snapshot(session).get("idleExpiresAt"));
        assertEquals(960, session.getMaxInactiveInterval());
        // A later deadline moves the stored one forward, and the CSRF token stays the same across
        // updates.
        assertTrue(OAuthSharedSession.accept(session, active("sub-1", "sid-1", deadline + 60_000L, 900), false));
        assertEquals(deadline + 60_000L, OAuthSharedSession.snapshot(session).get("idleExpiresAt"));
        assertEquals(csrf, OAuthSharedSession.csrf(session));
    }

    @Test
    void inactiveExpiredOrIncompleteResponsesAreRefused() {
        session.setAttribute(OAuthSharedSession.LAUNCH_AUTHENTICATED, Boolean.TRUE);
        Map<String, Object> ended = active("sub-1", "sid-1", deadline, 900);
        ended.put("sessionState", "ended");

        // Each response here is refused before any bind: a state other than active, a deadline
        // already past, a zero timeout, a blank subject, and a null session.
        assertFalse(OAuthSharedSession.accept(session, ended, true));
        assertFalse(OAuthSharedSession.accept(session, active("sub-1", "sid-1", System.currentTimeMillis() - 1, 900), true));
        assertFalse(OAuthSharedSession.accept(session, active("sub-1", "sid-1", deadline, 0), true));
        assertFalse(OAuthSharedSession.accept(session, active(" ", "sid-1", deadline, 900), true));
        assertFalse(OAuthSharedSession.accept(null, active("sub-1", "sid-1", deadline, 900), true));
        // None of the refused responses created a CSRF token, and refusing does not remove the
        // launch flag.
        assertNull(OAuthSharedSession.csrf(session));
        assertNotNull(session.getAttribute(OAuthSharedSession.LAUNCH_AUTHENTICATED));
    }
}

/*
 * Keeps a shared OAuth session-state map, a per-session CSRF token and the container's original
 * inactivity timeout as "oauth.shared." attributes on the HTTP session. accept validates a
 * session-status response and either binds an unlinked session, which requires a verified bridge
 * and LAUNCH_AUTHENTICATED set to true, or refreshes an existing binding for the same subject and
 * session id. snapshot, csrf and validCsrf give results only once the session is linked. clear
 * removes every prefixed attribute and restores the saved timeout.
 */
package com.sl.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpSession;

/**
 * Facade for the OAuth shared-session attributes kept in the HTTP session.
 */
public final class OAuthSharedSession {
    /**
     * Public so other code can set it; clear also removes it because it shares the "oauth.shared."
     * prefix.
     */
    public static final String LAUNCH_AUTHENTICATED = "oauth.shared.launchAuthenticated";

    private static final String STATE = "oauth.shared.state";
    private static final String CSRF = "oauth.shared.csrf";
    private static final String ORIGINAL_TIMEOUT = "oauth.shared.originalTimeout";

    private OAuthSharedSession() {
    }

    public static boolean isLinked(HttpSession session) {
        return session != null && session.getAttribute(STATE) instanceof Map;
    }

    public static boolean canBind(HttpSession session) {
        return session != null && Boolean.TRUE.equals(session.getAttribute(LAUNCH_AUTHENTICATED));
    }

    /** Clears all shared state and restores the inactivity timeout saved when the session was first bound. */
    public static void clear(HttpSession session) {
        // Must run before the removal loop, since ORIGINAL_TIMEOUT is itself one of the prefixed
        // attributes removed below.
        Object original = session.getAttribute(ORIGINAL_TIMEOUT);
        if (original instanceof Number) {
            session.setMaxInactiveInterval(((Number) original).intValue());
        }
        // Names are copied into a list first so removing attributes does not disturb the
        // enumeration being walked.
        List<String> names = Collections.list(session.getAttributeNames());
        for (String name : names) {
            if (name.startsWith("oauth.shared.")) {
                session.removeAttribute(name);
            }
        }
    }

    public static Map<String, Object> snapshot(HttpSession session) {
        if (!isLinked(session)) {
            return null;
        }
        // Shallow copy, so callers can edit the returned map without changing the stored state.
        return new HashMap<String, Object>((Map<String, Object>) session.getAttribute(STATE));
    }

    public static boolean accept(HttpSession session, Map<?, ?> response, boolean verifiedBridge) {
        if (session == null || response == null || !"active".equals(response.get("sessionState"))) {
            return false;
        }
        Object deadline = response.get("idleExpiresAt");
        Object timeout = response.get("idleTimeoutSeconds");
        String subject = text(response.get("subjectId"));
        String sid = text(response.get("sessionId"));
        // Rejects missing or non-numeric fields, blank ids, a deadline (epoch milliseconds)
        // already passed, and a non-positive timeout.
        if (!(deadline instanceof Number) || !(timeout instanceof Number) || subject == null || sid == null
                || ((Number) deadline).longValue() <= System.currentTimeMillis() || ((Number) timeout).doubleValue() <= 0) {
            return false;
        }
        // Serializes accept calls sharing this session object so the read, check and replace of
        // state happen as one step.
        synchronized (session) {
            Map<String, Object> previous = snapshot(session);
            if (previous == null && (!verifiedBridge || !canBind(session))) {
                return false;
            }
            if (previous == null) {
                // Saved only on first bind so later refreshes never overwrite the original with an
                // already extended value.
                session.setAttribute(ORIGINAL_TIMEOUT, session.getMaxInactiveInterval());
            }
            // A linked session never switches subject or session id; a mismatch returns false and
            // leaves the stored state untouched.
            if (previous != null && (!subject.equals(previous.get("subjectId")) || !sid.equals(previous.get("sessionId")))) {
                return false;
            }
            Map<String, Object> state = new HashMap<String, Object>();
            state.put("sessionState", "active");
            state.put("subjectId", subject);
            state.put("sessionId", sid);
            long expires = ((Number) deadline).longValue();
            if (previous != null) {
                // The stored deadline never moves backward, so a stale response carrying an
                // earlier idleExpiresAt keeps the later one.
                expires = Math.max(expires, ((Number) previous.get("idleExpiresAt")).longValue());
            }
            state.put("idleExpiresAt", expires);
            state.put("idleTimeoutSeconds", timeout);
            session.setAttribute(STATE, state);
            // The token is created once and kept across refreshes until clear removes it.
            if (session.getAttribute(CSRF) == null) {
                session.setAttribute(CSRF, UUID.randomUUID().toString());
            }
            // Keep the container session alive at least a minute past the shared idle timeout.
            session.setMaxInactiveInterval((int) Math.min(Integer.MAX_VALUE,
                    Math.max(60L, (long) Math.ceil(((Number) timeout).doubleValue()) + 60L)));
            // At this point the container timeout is ceil(timeout) + 60 seconds, e.g. 90.5 gives
            // 151, never below 60 and capped at Integer.MAX_VALUE.
            return true;
        }
    }

    public static String csrf(HttpSession session) {
        return isLinked(session) ? text(session.getAttribute(CSRF)) : null;
    }

    public static boolean validCsrf(HttpSession session, String supplied) {
        String expected = csrf(session);
        // MessageDigest.isEqual compares the byte arrays without returning at the first differing
        // byte.
        return expected != null && supplied != null && MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8), supplied.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(Object value) {
        // Only non-blank strings pass, trimmed; numbers and other types become null, so a numeric
        // subjectId makes accept return false.
        return (value instanceof String && !((String) value).trim().isEmpty()) ? ((String) value).trim() : null;
    }
}

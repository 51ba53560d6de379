/*
 * Formats security audit events into single log lines and reads a request's client address. The
 * six-argument overload passes null details to the seven-argument one, which builds the whole
 * line.
 */
package com.sl.security;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Writes security audit events, one line per event, through its own logger.
 */
public final class AuditLogger {
    private static final Logger logger = Logger.getLogger(AuditLogger.class);

    public enum AuditAction {
        LOGIN_SUCCESS,
        LOGIN_FAILURE,
        ROLE_ASSIGNED
    }

    public enum AuditComponent {
        AUTHENTICATION_SSO
    }

    private AuditLogger() {
    }

    public static void logSecurityEvent(String user, AuditAction action, String ipAddress, String sessionId,
                                        AuditComponent component, String message) {
        // With null details the line ends after the message field, and no details field appears.
        logSecurityEvent(user, action, ipAddress, sessionId, component, message, null);
    }

    public static void logSecurityEvent(String user, AuditAction action, String ipAddress, String sessionId,
                                        AuditComponent component, String message, String details) {
        // Plain string concatenation is used, so a null user, ip, session, component or message
        // prints as the text null. Only details is left out entirely when it is null.
        logger.info("AUDIT action=" + action
            + " user=" + user
            + " ip=" + ipAddress
            + " session=" + sessionId
            + " component=" + component
            + " message=" + message
            + (details != null ? " details=" + details : ""));
    }

    /**
     * The address the request came from, as the servlet container reports it.
     */
    public static String getClientIpAddress(HttpServletRequest request) {
        return request == null ? null : request.getRemoteAddr();
    }
}

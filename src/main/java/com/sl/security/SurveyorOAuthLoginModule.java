/*
 * Authenticates a web user for JAAS by taking an OAuth access token already stored in the HTTP
 * session, sending it as a bearer token to a userinfo URL taken from OAuthConfig, and turning the
 * returned JSON claims into an identity and a set of groups. login() finds the servlet request,
 * validates the token and keeps the identity and groups in instance fields. commit() then maps
 * them to roles, refuses users whose only role would be "surveyor", adds a user principal and role
 * principals to the Subject, and records login details in the session. abort() and logout() remove
 * what was added, and cleanState() clears the fields the phases share. Every outcome is sent to
 * AuditLogger with a client IP and session id that are resolved through fallback chains.
 */
package com.sl.security;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * OAuth Login Module implements LoginModule for OAuth/OpenID Connect authentication.
 * This module validates OAuth tokens with a configurable provider's userinfo endpoint and
 * populates authentication principals used throughout the application.
 * The access token is read from the HTTP session; there is no username/password.
 */
public class SurveyorOAuthLoginModule implements LoginModule {
    private static final Logger logger = Logger.getLogger(SurveyorOAuthLoginModule.class);

    /**
     * Set to true only at the end of a login() that passes every check. commit() proceeds only
     * when it is true, and abort() reads it together with commitSucceeded to decide whether there
     * is anything to undo.
     */
    private boolean succeeded      = false;
    private boolean commitSucceeded = false;
    /**
     * Name used for the principal and for role lookup. It can hold the email, name or sub claim,
     * and it stays null or blank when all three are blank.
     */
    private String userEmail       = null;
    /**
     * Groups taken from userinfo. The parser sets them only when at least one group claim value
     * was found, so every use here checks for null.
     */
    private Set<String> oauthGroups = null;
    private OAuthUserInfo userInfo = null;
    private SurveyorUserPrincipal surveyorUserPrincipal;
    private Subject subject;
    private Map<String, Object> sharedState;
    private OAuthConfig oauthConfig;

    // Stored context extracted from HttpServletRequest during login() — used by commit() etc.
    private HttpServletRequest httpRequest;
    /**
     * Last fallback in getClientIP(). It is overwritten at the end of a successful login so that
     * later audit events still have an address.
     */
    private String clientIpAddress = "unknown";
    /**
     * Last fallback in getSessionId(). It stays null until login succeeds, and until then
     * getSessionId() reports "no-session".
     */
    private String sessionId       = null;

    @Override
    public void initialize(Subject subject,
                           CallbackHandler callbackHandler,
                           Map<String, ?> sharedState,
                           Map<String, ?> options) {
        this.subject = subject;
        // JAAS passes shared state as Map<String, ?>. The cast lets the module treat it as
        // String-keyed, and the module only reads from it, in getHttpServletRequest().
        @SuppressWarnings("unchecked")
        Map<String, Object> tmpSharedState = (Map<String, Object>) sharedState;
        this.sharedState = tmpSharedState;
        // Configuration is fetched once per module instance. login() later reads the enabled flag,
        // the userinfo URL, the timeout and the certificate option from it.
        this.oauthConfig = OAuthConfig.getInstance();
        logger.debug("SurveyorOAuthLoginModule initialized");
    }

    /**
     * Each early exit returns false, which under JAAS means this module is ignored rather than
     * failed: OAuth is disabled, no request is found, or the session has no token. Once a token is
     * present, an empty userinfo result, invalid claims, an expired token or any exception is
     * written to the audit log and also returns false, so login() never throws. The checks run in
     * that order, so an expired token is reported as expired only when its claims are valid.
     */
    @Override
    public boolean login() throws LoginException {
        logger.info("SurveyorOAuthLoginModule.login() invoked");

        // Check if OAuth is enabled
        if (!oauthConfig.isEnabled()) {
            logger.info("OAuth authentication is disabled in config - skipping");
            return false;
        }

        // Try to get HttpServletRequest from sharedState or the OAuth request context
        httpRequest = getHttpServletRequest();
        if (httpRequest == null) {
            logger.info("No HttpServletRequest available - skipping OAuth");
            return false;
        }

        logger.debug("HttpServletRequest found - checking for OAuth access token in session");

        // Extract access token from session if present
        String accessToken = null;
        // getSession(false) avoids creating a session just to look for the token. When a session
        // exists, the plain getSession() call below returns that same session.
        if (httpRequest.getSession(false) != null) {
            accessToken = (String) httpRequest.getSession().getAttribute("oauth.access_token");
        }

        // If no OAuth access token found, return false (not an error, just not an OAuth login attempt)
        if (accessToken == null || accessToken.trim().isEmpty()) {
            logger.info("No OAuth access token in session - skipping OAuth");
            return false;
        }

        logger.info("OAuth access token found in session - validating with Duende userinfo endpoint");

        // The token is checked remotely on every login. validateOAuthAccessToken returns null for
        // a 401 or any status other than 200, and it throws on network or JSON errors, which the
        // catch at the end handles.
        try {
            // Call Duende userinfo endpoint to validate token
            userInfo = validateOAuthAccessToken(accessToken);

            if (userInfo == null) {
                logger.warn("OAuth access token validation failed - validateOAuthAccessToken returned null");
                AuditLogger.logSecurityEvent("unknown", AuditLogger.AuditAction.LOGIN_FAILURE,
                    getClientIP(), getSessionId(), AuditLogger.AuditComponent.AUTHENTICATION_SSO, "OAuth validation failed: userinfo response was empty");
                return false;
            }

            if (!userInfo.isValid()) {
                logger.warn("OAuth token validation failed - userInfo.isValid() returned false. " +
                           "Email: " + userInfo.getEmail() + ", Sub: " + userInfo.getSub());
                // The audit user is the email, then sub, then "unknown". For example, email ""
                // with sub "abc" is logged as "abc".
                String auditUser = userInfo.getEmail();
                if (auditUser == null || auditUser.trim().isEmpty()) {
                    auditUser = userInfo.getSub() != null ? userInfo.getSub() : "unknown";
                }
                AuditLogger.logSecurityEvent(
                    auditUser,
                    AuditLogger.AuditAction.LOGIN_FAILURE,
                    getClientIP(),
                    getSessionId(),
                    AuditLogger.AuditComponent.AUTHENTICATION_SSO,
                    "OAuth validation failed: invalid userinfo claims"
                );
                return false;
            }

            if (userInfo.isExpired()) {
                logger.warn("OAuth access token expired. " +
                           "Email: " + userInfo.getEmail() + ", Exp: " + userInfo.getExp() +
                           ", CurrentTime: " + Instant.now().getEpochSecond());
                String auditUser = userInfo.getEmail();
                if (auditUser == null || auditUser.trim().isEmpty()) {
                    auditUser = userInfo.getSub() != null ? userInfo.getSub() : "unknown";
                }
                AuditLogger.logSecurityEvent(
                    auditUser,
                    AuditLogger.AuditAction.LOGIN_FAILURE,
                    getClientIP(),
                    getSessionId(),
                    AuditLogger.AuditComponent.AUTHENTICATION_SSO,
                    "OAuth validation failed: token expired"
                );
                return false;
            }

            // Set user email from the email claim, falling back to name or sub
            userEmail = userInfo.getEmail();
            // The name falls back from email to name to sub. For example, email null, name "J
            // Smith" and sub "42" gives "J Smith". If all three are blank, the original email
            // value, null or blank, is kept.
            if (userEmail == null || userEmail.trim().isEmpty()) {
                if (userInfo.getName() != null && !userInfo.getName().trim().isEmpty()) {
                    userEmail = userInfo.getName();
                } else if (userInfo.getSub() != null && !userInfo.getSub().trim().isEmpty()) {
                    userEmail = userInfo.getSub();
                }
            }
            oauthGroups = userInfo.getGroups();

            logger.info("OAuth authentication successful for user: " + userEmail +
                       " with groups: " + (oauthGroups != null ? oauthGroups : "none"));

            // Remember client IP and session ID for later audit events
            clientIpAddress = getClientIP();
            // The IP and session id are cached while the request is still available so later audit
            // calls in commit(), abort() or logout() can fall back to them.
            sessionId = getSessionId();
            succeeded = true;
            return true;

        } catch (Exception e) {
            // The exception's message is logged and audited. userEmail is normally still unset at
            // this point because most failures happen inside token validation, so the audit user
            // is usually "unknown".
            logger.warn("OAuth validation failed: " + e.getMessage(), e);
            AuditLogger.logSecurityEvent(
                userEmail != null ? userEmail : "unknown",
                AuditLogger.AuditAction.LOGIN_FAILURE,
                getClientIP(),
                getSessionId(),
                AuditLogger.AuditComponent.AUTHENTICATION_SSO,
                "OAuth validation failed: " + e.getMessage()
            );
            return false;
        }
    }

    /**
     * Runs only after a successful login(). It builds the role set, denies the login when no
     * configured role applies, then adds the principals, stores session details and audits
     * success. When the Subject cannot be changed, or the user has no roles, it clears state and
     * throws.
     */
    @Override
    public boolean commit() throws LoginException {
        if (!succeeded)
            return false;
        // Principals cannot be added to a read-only Subject, so the state is cleared and the login
        // fails before any role lookup.
        if (subject.isReadOnly()) {
            cleanState();
            throw new LoginException("Subject is read-only");
        }

        // Map OAuth groups to Surveyor roles
        Set<String> roleSet = getUserRoles(userEmail, oauthGroups);
        // A set that holds only "surveyor", or nothing, does not count as explicit. For example,
        // {} gives false, {"surveyor"} gives false, and {"admin"} or {"admin","surveyor"} gives
        // true.
        boolean hasExplicitRoles = roleSet != null && roleSet.size() > 0
            && !(roleSet.size() == 1 && roleSet.contains("surveyor"));

        if (hasExplicitRoles) {
            logger.info("OAuth user has configured roles: " + userEmail + " -> " + roleSet);
            AuditLogger.logSecurityEvent(
                userEmail,
                AuditLogger.AuditAction.ROLE_ASSIGNED,
                getClientIP(),
                getSessionId(),
                AuditLogger.AuditComponent.AUTHENTICATION_SSO,
                "OAuth user roles assigned from configuration: " + userEmail
            );
        } else {
            // Both flags are reset and state is cleared before throwing. A later abort() therefore
            // sees succeeded as false and returns false.
            String groupSummary = oauthGroups == null || oauthGroups.isEmpty() ? "none" : oauthGroups.toString();
            String auditUser = userEmail == null || userEmail.trim().isEmpty() ? "unknown" : userEmail;
            logger.warn("OAuth user has no mapped roles in roles.xml - denying login for user: " + auditUser
                + ", groups: " + groupSummary);
            AuditLogger.logSecurityEvent(
                auditUser,
                AuditLogger.AuditAction.LOGIN_FAILURE,
                getClientIP(),
                getSessionId(),
                AuditLogger.AuditComponent.AUTHENTICATION_SSO,
                "OAuth user has no mapped roles - login denied: " + auditUser,
                "groups=" + groupSummary
            );
            succeeded = false;
            commitSucceeded = false;
            cleanState();
            throw new LoginException("OAuth user has no mapped roles");
        }

        // Load base surveyor role for permissions
        roleSet.add("surveyor");
        // "surveyor" is added only after the explicit-role check, so this base role can never
        // satisfy that check by itself.
        logger.debug("Added surveyor role for web.xml authorization - final roles: " + roleSet);

        // Add principals to LoginContext subject
        Set<Principal> principals = subject.getPrincipals();

        // Create SurveyorUserPrincipal with OAuth email
        surveyorUserPrincipal = new SurveyorUserPrincipal(userEmail);
        // getPrincipals() returns the Subject's own set, so these adds change the authenticated
        // Subject directly.
        principals.add(surveyorUserPrincipal);

        // Add each role as a SurveyorRoles principal for web.xml role-based authorization
        for (String role : roleSet) {
            // Each role in the final set, including "surveyor", becomes its own role principal
            // next to the user principal.
            SurveyorRoles rolePrincipal = new SurveyorRoles(role);
            if (!principals.contains(rolePrincipal)) {
                principals.add(rolePrincipal);
            }
        }

        // Set roles on the principal (so it knows what roles this user has)
        surveyorUserPrincipal.setRoles(roleSet);

        // Store login timestamp, auth type and access fingerprint in session
        storeOAuthSessionDetails(oauthGroups);

        // SECURITY: Log successful authentication
        if (surveyorUserPrincipal != null) {
            AuditLogger.logSecurityEvent(
                surveyorUserPrincipal.getName(),
                AuditLogger.AuditAction.LOGIN_SUCCESS,
                getClientIP(),
                getSessionId(),
                AuditLogger.AuditComponent.AUTHENTICATION_SSO,
                "OAuth authentication successful"
            );
        }

        // The identity fields are cleared once they live in the principals. succeeded stays true,
        // so an abort() after this point goes to logout().
        cleanState();
        commitSucceeded = true;
        return true;
    }

    /**
     * Handles three cases. If login failed, there is nothing to undo and it returns false. If
     * login succeeded but commit did not finish, only the fields are cleared. If commit finished,
     * logout() removes the added principals.
     */
    @Override
    public boolean abort() throws LoginException {
        logger.debug("SurveyorOAuthLoginModule aborted authentication");
        if (!succeeded) {
            return false;
        } else if (succeeded && !commitSucceeded) {
            succeeded = false;
            cleanState();
        } else {
            logout();
        }
        return true;
    }

    @Override
    public boolean logout() throws LoginException {
        // Every SurveyorUserPrincipal and SurveyorRoles principal on the Subject is removed, not
        // just those this instance added.
        subject.getPrincipals().removeAll(subject.getPrincipals(SurveyorUserPrincipal.class));
        subject.getPrincipals().removeAll(subject.getPrincipals(SurveyorRoles.class));
        succeeded = false;
        commitSucceeded = false;
        cleanState();
        logger.debug("SurveyorOAuthLoginModule logged out user");
        return true;
    }

    /**
     * Maps OAuth groups/roles to Surveyor application roles.
     * Checks both:
     * 1. Configured roles in roles.xml
     * 2. OAuth groups from the provider
     *
     * @param email OAuth user email
     * @param groups Set of OAuth groups from the userinfo response
     * @return Set of Surveyor roles
     */
    private Set<String> getUserRoles(String email, Set<String> groups) {
        // Returns a new set that is never null but may be empty. It is the union of roles mapped
        // to the user's name and roles mapped to each normalized group. For example, a user
        // mapping {"admin"} plus a group mapping {"viewer"} gives {"admin","viewer"}.
        Set<String> roleSet = new HashSet<>();
        Roles roles = Roles.getInstance();
        // Role lookup uses the normalized groups. The raw groups are used only in the log line
        // below.
        Set<String> normalizedGroups = normalizeBuiltInOAuthGroups(groups);
        logger.debug("OAuth role assignment starting for user: " + describeValue(email)
            + ", oauthGroups=" + describeValues(groups));

        // First: Try to get roles from explicit user mapping (configured in roles.xml)
        Collection<String> rolesByUser = roles.getRolesByUser(Roles.UserType.OAUTHUSER, email);
        // The explicit user mapping adds to the role set and does not replace group roles. Both
        // sources are always consulted.
        if (rolesByUser != null && rolesByUser.size() > 0) {
            roleSet.addAll(rolesByUser);
            logger.debug("OAuth role assignment: explicit oauth-user mapping for '" + describeValue(email) + "' -> " + describeValues(rolesByUser));
        } else {
            logger.debug("OAuth role assignment: no explicit oauth-user mapping found for '" + describeValue(email) + "'");
        }

        // Second: Try to match OAuth groups to configured group-to-role mappings
        if (normalizedGroups != null && normalizedGroups.size() > 0) {
            logger.debug("OAuth role assignment: evaluating OAuth groups for '" + describeValue(email) + "': " + describeValues(normalizedGroups));
            // Groups with no mapping are logged and skipped. Roles from several groups merge into
            // the one set, and duplicates collapse.
            for (String group : normalizedGroups) {
                Collection<String> rolesByGroup = roles.getRolesByOAuthGroup(group);
                if (rolesByGroup != null && rolesByGroup.size() > 0) {
                    roleSet.addAll(rolesByGroup);
                    logger.debug("OAuth role assignment: group '" + group + "' -> roles " + describeValues(rolesByGroup));
                } else {
                    logger.debug("OAuth role assignment: group '" + group + "' did not match any roles in roles.xml");
                }
            }
        } else {
            logger.debug("OAuth role assignment: no OAuth groups available for user '" + describeValue(email) + "'");
        }

        logger.debug("OAuth role assignment result for '" + describeValue(email) + "' before base surveyor role: " + describeValues(roleSet));
        return roleSet;
    }

    private Set<String> normalizeBuiltInOAuthGroups(Collection<String> groups) {
        // Normalization is delegated to OAuthAccessEvaluator. This method only adds a debug line
        // when more than one built-in group matched, and then returns the normalized set
        // unchanged.
        OAuthAccessEvaluator.NormalizationResult normalizationResult = OAuthAccessEvaluator.normalizeGroups(groups);
        if (normalizationResult.hasMultipleBuiltInGroups()) {
            logger.debug("OAuth role assignment: multiple built-in OAuth access groups matched; keeping least-privileged group '"
                + normalizationResult.getEffectiveBuiltInGroup() + "' from "
                + describeValues(normalizationResult.getMatchedBuiltInGroups()));
        }
        return normalizationResult.getNormalizedGroups();
    }

    /**
     * Store OAuth session details for session validation and audit purposes
     * Stores: effective built-in OAuth access fingerprint, login timestamp, auth type
     */
    private void storeOAuthSessionDetails(Set<String> groups) {
        // Attributes are written only into an existing session. Any exception is logged at debug
        // and swallowed, so commit() is never failed by a session problem.
        try {
            if (httpRequest != null && httpRequest.getSession(false) != null) {
                HttpSession session = httpRequest.getSession();

                // Store login time in milliseconds (System.currentTimeMillis)
                session.setAttribute("oauth.loginTime", System.currentTimeMillis());

                // Store authentication type
                session.setAttribute("surveyor.auth.type", "oauth");

                // Store only the OAuth access against the built-in access groups; without
                // a fingerprint the attribute is removed.
                String accessFingerprint = OAuthAccessEvaluator.buildAccessFingerprint(groups);
                // A null fingerprint removes any earlier value, so a stale fingerprint from a
                // previous login cannot remain in a reused session.
                if (accessFingerprint != null) {
                    session.setAttribute("oauth.effectiveAccessFingerprint", accessFingerprint);
                } else {
                    session.removeAttribute("oauth.effectiveAccessFingerprint");
                }
                // This flag is set whether or not a fingerprint was stored, so it records that the
                // snapshot step ran.
                session.setAttribute("oauth.accessSnapshotSet", Boolean.TRUE);

                logger.debug("Stored OAuth login timestamp, auth type, and access fingerprint for session validation");
            }
        } catch (Exception e) {
            logger.debug("Could not store OAuth login info: " + e.getMessage());
        }
    }

    /**
     * Formats a value for log lines only. A null or blank value prints as "unknown".
     */
    private String describeValue(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "unknown";
        }
        return value;
    }

    private String describeValues(Collection<String> values) {
        if (values == null || values.isEmpty()) {
            return "none";
        }
        // The values are copied into a TreeSet so that log output is sorted and stable. For
        // example, {"b","a"} prints as "[a, b]".
        return new TreeSet<String>(values).toString();
    }

    /**
     * Validate OAuth access token with a configurable provider's userinfo endpoint.
     *
     * @param accessToken The OAuth access token
     * @return OAuthUserInfo with user details, or null if validation failed
     * @throws Exception on network or parsing errors
     */
    private OAuthUserInfo validateOAuthAccessToken(String accessToken) throws Exception {
        // The userinfo URL may depend on the request's server name. When there is no request, null
        // is passed to the config.
        String userinfoUrl = oauthConfig.getUserInfoUrl(httpRequest != null ? httpRequest.getServerName() : null);
        logger.info("Validating OAuth access token with URL: " + userinfoUrl +
                   " (trustAllCerts=" + oauthConfig.isTrustAllCertificates() + ")");

        URL url = new URL(userinfoUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        try {
            conn.setRequestMethod("GET");
            // The same configured value is used for both the connect and read timeouts.
            // HttpURLConnection reads it in milliseconds, and zero means no timeout.
            conn.setConnectTimeout(oauthConfig.getConnectionTimeout());
            conn.setReadTimeout(oauthConfig.getConnectionTimeout());
            // The token is sent as an Authorization Bearer header. It is not placed in the URL.
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);

            // Trust all certificates if configured
            if (conn instanceof HttpsURLConnection && oauthConfig.isTrustAllCertificates()) {
                configureTrustAllSSL((HttpsURLConnection) conn);
            }

            // getResponseCode() is what actually sends the request. A connection or timeout
            // failure throws here and reaches login()'s catch.
            int responseCode = conn.getResponseCode();
            logger.info("Duende userinfo HTTP response code: " + responseCode);

            // Only exactly 200 is accepted. Any other 2xx status falls to the last branch and
            // returns null.
            if (responseCode == 200) {
                // Read and parse JSON response
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                String jsonResponse = response.toString();
                logger.debug("Duende userinfo payload length: " + jsonResponse.length());
                OAuthUserInfo parsedInfo = parseOAuthUserInfo(jsonResponse);
                logger.info("Parsed OAuth user info - Email: " + parsedInfo.getEmail() +
                           ", Sub: " + parsedInfo.getSub() + ", Groups: " + parsedInfo.getGroups() + ", " +
                           "Exp: " + parsedInfo.getExp());
                return parsedInfo;

            } else if (responseCode == 401) {
                // Token is invalid or expired
                logger.warn("OAuth access token invalid - 401 Unauthorized from Duende userinfo endpoint");
                // A 401 is the expected rejection of a bad or expired token. login() audits it as
                // an empty userinfo result.
                return null;

            } else {
                // Server error or unexpected response
                logger.warn("Duende userinfo endpoint returned unexpected HTTP status: " + responseCode);
                // Try to get error message
                try {
                    // getErrorStream() can return null when there is no error body. The resulting
                    // exception lands in the catch below, and the method still returns null.
                    BufferedReader errorReader = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream()));
                    StringBuilder errorResponse = new StringBuilder();
                    String line;
                    while ((line = errorReader.readLine()) != null) {
                        errorResponse.append(line);
                    }
                    errorReader.close();
                    logger.warn("Duende userinfo error response body: " + errorResponse.toString());
                } catch (Exception e) {
                    logger.warn("Could not read error response body: " + e.getMessage());
                }
                return null;
            }
        } finally {
            // The connection is released on every path, including returns and exceptions.
            conn.disconnect();
        }
    }

    /**
     * Parse JSON response from OAuth userinfo endpoint
     * Extracts user information from standard OpenID Connect claims
     */
    private OAuthUserInfo parseOAuthUserInfo(String jsonString) throws Exception {
        // Claims are read with case-insensitive key matching. Email, sub, name, given name and
        // surname each take the first non-blank value from their list of candidate keys. Groups
        // come from every key accepted as an access claim type, and exp is accepted as either a
        // number or a numeric string.
        logger.info("Parsing OAuth user info from JSON...");
        JSONParser parser = new JSONParser();
        // Malformed JSON throws a ParseException, which propagates to login() and is audited as a
        // failure.
        Object parsed = parser.parse(jsonString);
        OAuthUserInfo info = new OAuthUserInfo();

        if (!(parsed instanceof JSONObject)) {
            logger.warn("Duende userinfo response is not a JSON object");
            // A top-level array or scalar is rejected because claims can only be read from an
            // object.
            throw new Exception("Unexpected JSON format for /connect/userinfo: " + parsed.getClass().getName());
        }

        JSONObject json = (JSONObject) parsed;
        logger.debug("JSON keys present: " + json.keySet());

        // The candidate keys are tried in the order listed. For example, {"Email":"", "upn":"a@b"}
        // yields "a@b" because the blank email is skipped.
        String email = getFirstStringClaim(json, "email", "nameid", "preferred_username", "upn");
        if (email != null) {
            info.setEmail(email);
        }

        String sub = getFirstStringClaim(json, "sub");
        if (sub != null) {
            info.setSub(sub);
        }

        String name = getFirstStringClaim(json, "name");
        if (name != null) {
            info.setName(name);
        }

        String givenName = getFirstStringClaim(json, "given_name", "givenname");
        if (givenName != null) {
            info.setGivenName(givenName);
        }

        String familyName = getFirstStringClaim(json, "family_name", "surname", "sn");
        if (familyName != null) {
            info.setSurname(familyName);
        }

        // Extract groups from any OAuth access claim type exposed by Duende/provider configuration.
        Set<String> groups = new HashSet<>();
        // Values from all matching claim types are merged into one set. Two claim keys that both
        // carry "g1" therefore add it only once.
        for (Object keyObj : json.keySet()) {
            if (keyObj == null) {
                continue;
            }
            String claimType = keyObj.toString();
            if (isGroupClaimType(claimType)) {
                groups.addAll(getStringValues(json.get(keyObj), claimType));
            }
        }
        // Groups are left unset when none were found, which is why later code sees null rather
        // than an empty set.
        if (!groups.isEmpty()) {
            info.setGroups(groups);
        }

        // Extract exp (expiration time) for token validation
        Object expObj = getClaimIgnoreCase(json, "exp");
        // A numeric exp is used as a long. A string such as "12345" is parsed into the same value,
        // while a non-numeric string such as "soon" is logged and leaves exp unset.
        if (expObj instanceof Number) {
            info.setExp(((Number) expObj).longValue());
        } else {
            String expString = getFirstStringValue(expObj, "exp");
            if (expString != null) {
                try {
                    info.setExp(Long.parseLong(expString));
                } catch (NumberFormatException e) {
                    logger.debug("OAuth claim 'exp' is not a valid epoch value: " + expString);
                }
            }
        }

        logger.info("Parsed OAuth user info - Email: " + info.getEmail() +
                   ", Sub: " + info.getSub() +
                   ", Name: " + info.getName() +
                   ", Groups: " + info.getGroups());

        return info;
    }

    /**
     * Returns the first non-blank string found in a claim value. Strings are trimmed, arrays are
     * searched in order, and objects are read through their "value" key, else their "name" key.
     * For example, ["", {"value":"x"}] gives "x".
     */
    private String getFirstStringValue(Object value, String claimName) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            return s.isEmpty() ? null : s;
        }
        if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                String extracted = getFirstStringValue(item, claimName);
                if (extracted != null) {
                    return extracted;
                }
            }
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            // "value" takes precedence. An object that has a "value" key never falls back to
            // "name", even when "value" is blank.
            if (obj.containsKey("value")) {
                return getFirstStringValue(obj.get("value"), claimName);
            }
            if (obj.containsKey("name")) {
                return getFirstStringValue(obj.get("name"), claimName);
            }
            return null;
        }

        // Other types, such as a Number or Boolean, fall back to toString(). For example, true
        // becomes "true".
        String converted = value.toString().trim();
        if (!converted.isEmpty()) {
            logger.debug("OAuth claim '" + claimName + "' is type " + value.getClass().getSimpleName() + " - converting to string");
            return converted;
        }
        return null;
    }

    /**
     * Tries each claim name in order and returns the first usable value, or null if none gives
     * one. A null object or a null name list also gives null.
     */
    private String getFirstStringClaim(JSONObject json, String... claimNames) {
        if (json == null || claimNames == null) {
            return null;
        }
        for (String claimName : claimNames) {
            Object claimValue = getClaimIgnoreCase(json, claimName);
            String extracted = getFirstStringValue(claimValue, claimName);
            if (extracted != null) {
                return extracted;
            }
        }
        return null;
    }

    /**
     * Scans every key linearly and returns the first case-insensitive match. json-simple's
     * JSONObject is a HashMap, so if two keys differ only in case, which one is picked depends on
     * the map's iteration order.
     */
    private Object getClaimIgnoreCase(JSONObject json, String claimName) {
        if (json == null || claimName == null) {
            return null;
        }
        for (Object keyObj : json.keySet()) {
            if (keyObj != null && claimName.equalsIgnoreCase(keyObj.toString())) {
                return json.get(keyObj);
            }
        }
        return null;
    }

    /**
     * Whether a claim key carries groups is decided entirely by OAuthAccessEvaluator.
     */
    private boolean isGroupClaimType(String claimType) {
        return OAuthAccessEvaluator.isAccessClaimType(claimType);
    }

    /**
     * Extract string values from a JSON claim value (single values, arrays, nested objects
     * and JSON-encoded strings). Non-string values are converted with toString().
     */
    private Set<String> getStringValues(Object value, String claimName) {
        // Always returns a new set, which is empty for a null or blank value.
        Set<String> values = new HashSet<>();
        collectStringValues(value, values, claimName);
        return values;
    }

    /**
     * Unlike getFirstStringValue, this collects every value, and it also expands strings that
     * contain JSON. For example, "[\"a\",\"b\"]" adds "a" and "b", while "[x]" fails to parse and
     * is added as the literal "[x]".
     */
    private void collectStringValues(Object value, Set<String> values, String claimName) {
        if (value == null) {
            return;
        }

        if (value instanceof String) {
            String s = ((String) value).trim();
            if (!s.isEmpty()) {
                if ((s.startsWith("[") && s.endsWith("]")) || (s.startsWith("{") && s.endsWith("}"))) {
                    try {
                        Object nested = new JSONParser().parse(s);
                        // Only an array or object result is expanded. Anything else falls through,
                        // and the trimmed string is added as is.
                        if (nested instanceof JSONArray || nested instanceof JSONObject) {
                            collectStringValues(nested, values, claimName);
                            return;
                        }
                    } catch (Exception e) {
                        // Keep the original scalar value if it merely looks bracketed.
                    }
                }
                values.add(s);
            }
            return;
        }

        if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                collectStringValues(item, values, claimName);
            }
            return;
        }

        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            // "value" is preferred over "name". An object with neither key contributes nothing.
            if (obj.containsKey("value")) {
                collectStringValues(obj.get("value"), values, claimName);
            } else if (obj.containsKey("name")) {
                collectStringValues(obj.get("name"), values, claimName);
            }
            return;
        }

        String converted = value.toString().trim();
        if (!converted.isEmpty()) {
            logger.debug("OAuth claim '" + claimName + "' contains type " + value.getClass().getSimpleName() + " - converting to string");
            values.add(converted);
        }
    }

    /**
     * Configure HTTPS connection to trust all certificates.
     * Used for OAuth providers with self-signed or internal certificates.
     */
    private void configureTrustAllSSL(HttpsURLConnection conn) {
        try {
            TrustManager[] trustAll = new TrustManager[]{ new X509TrustManager() {
                @Override public X509Certificate[] getAcceptedIssuers() { return null; }
                @Override public void checkClientTrusted(X509Certificate[] certs, String t) {}
                @Override public void checkServerTrusted(X509Certificate[] certs, String t) {}
            }};
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAll, new SecureRandom());
            conn.setSSLSocketFactory(sc.getSocketFactory());
            conn.setHostnameVerifier((h, s) -> true);
        } catch (Exception e) {
            logger.warn("Failed to configure SSL trust-all", e);
        }
    }

    /**
     * Get HttpServletRequest from multiple possible sources.
     * Primary path is sharedState keys; fallback is the OAuthRequestContext ThreadLocal.
     */
    private HttpServletRequest getHttpServletRequest() {
        // Two shared-state keys are tried in order, and a value is accepted only if it really is
        // an HttpServletRequest. Otherwise the request is taken from the OAuthRequestContext
        // ThreadLocal for the current thread. Returning null makes login() skip OAuth.
        if (this.sharedState != null) {
            // Try different possible keys used by servlet containers
            Object requestObj = sharedState.get("javax.servlet.http.HttpServletRequest");
            if (requestObj == null) {
                requestObj = sharedState.get("javax.security.auth.login.LoginContext.request");
            }

            if (requestObj instanceof HttpServletRequest) {
                return (HttpServletRequest) requestObj;
            }
        }

        // The ThreadLocal holds a request only for a thread where one was set, so an empty value
        // is normal and means there is no OAuth auto-login.
        HttpServletRequest request = OAuthRequestContext.OAUTH_REQUEST_CONTEXT.get();
        if (request != null) {
            logger.info("HttpServletRequest found in OAuthRequestContext ThreadLocal!");
            return request;
        }

        logger.info("OAuthRequestContext ThreadLocal is empty - no OAuth auto-login request");
        return null;
    }

    /**
     * Get client IP address with multiple fallbacks
     */
    private String getClientIP() {
        // The sources are tried in order: the live request, the system property
        // "surveyor.login.clientIP", the ThreadContext keys "ipAddress" then "clientIP", and the
        // system property "surveyor.client.ip". The first non-blank value wins, and any exception
        // falls through to the cached login value.
        try {
            if (httpRequest != null) {
                String ip = this.getIPFromRequest(httpRequest);
                if (ip != null && !ip.trim().isEmpty()) {
                    return ip;
                }
            }

            // Fallback: Check for stored login IP in system properties
            String loginIP = System.getProperty("surveyor.login.clientIP");
            if (loginIP != null && !loginIP.trim().isEmpty()) {
                return loginIP;
            }

            // Fallback: Check ThreadContext
            String ip = ThreadContext.get("ipAddress");
            if (ip != null && !ip.trim().isEmpty()) {
                return ip;
            }

            ip = ThreadContext.get("clientIP");
            if (ip != null && !ip.trim().isEmpty()) {
                return ip;
            }

            // Fallback: System property
            String systemIP = System.getProperty("surveyor.client.ip");
            if (systemIP != null && !systemIP.trim().isEmpty()) {
                return systemIP;
            }
        } catch (Exception e) {
            logger.debug("Error getting client IP", e);
        }

        // Fallback: value captured during login
        return clientIpAddress;
    }

    /**
     * Extract IP from HttpServletRequest
     * Uses shared utility method for consistency across all modules
     */
    private String getIPFromRequest(HttpServletRequest request) {
        // IP extraction is delegated to AuditLogger, so audit entries from this module use the
        // same rule as AuditLogger.
        return AuditLogger.getClientIpAddress(request);
    }

    /**
     * Get session ID with multiple fallbacks
     */
    private String getSessionId() {
        try {
            // getSession(false) is used so that looking up an id for audit never creates a
            // session.
            if (httpRequest != null && httpRequest.getSession(false) != null) {
                return httpRequest.getSession(false).getId();
            }

            // Fallback: Check ThreadContext
            String session = ThreadContext.get("sessionId");
            // When there is no live session, the id comes from ThreadContext, then the system
            // property "surveyor.session.id", then the value cached at login, and finally
            // "no-session".
            if (session != null && !session.trim().isEmpty()) {
                return session;
            }

            // Fallback: System property
            String systemSessionId = System.getProperty("surveyor.session.id");
            if (systemSessionId != null && !systemSessionId.trim().isEmpty()) {
                return systemSessionId;
            }
        } catch (Exception e) {
            logger.debug("Error getting session ID", e);
        }

        // Fallback: value captured during login
        return sessionId != null ? sessionId : "no-session";
    }
    /**
     * Clears only the identity data. The success flags, the stored request and the cached IP and
     * session id are left in place, so later audit calls can still use them.
     */
    private void cleanState() {
        userEmail = null;
        oauthGroups = null;
        userInfo = null;
        surveyorUserPrincipal = null;
    }
}

package com.sl.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.sl.security.stubs.SignInServicesStandIn;

/**
 * Jobs 1 and 2: login, logout and abort through LoginContext on the shipped JAAS entry, against
 * the stand-in for the sign-in services.
 */
class SurveyorOAuthLoginModuleTest {
    /**
     * Formatted text of each AuditLogger event at INFO or above since the last clearAudit. It is
     * shared between the appender and the tests.
     */
    private static final List<String> auditLines = Collections.synchronizedList(new ArrayList<String>());
    private static SignInServicesStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new SignInServicesStandIn();
        standIn.start(SignInServicesStandIn.DEFAULT_PORT);
        // Set before any LoginContext is made, so that the SurveyorOAuth entry comes from the test
        // jaas.conf.
        System.setProperty("java.security.auth.login.config",
            SurveyorOAuthLoginModuleTest.class.getResource("/jaas.conf").toExternalForm());
        // The appender keeps only the formatted message, which is what audited matches against.
        AbstractAppender audit = new AbstractAppender("audit", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                auditLines.add(event.getMessage().getFormattedMessage());
            }
        };
        audit.start();
        // setLevel comes first, so that a logger config named exactly for AuditLogger exists for
        // getLoggerConfig to return rather than a parent's. updateLoggers makes existing loggers
        // pick up the added appender.
        Configurator.setLevel(AuditLogger.class.getName(), Level.INFO);
        LoggerContext context = LoggerContext.getContext(false);
        context.getConfiguration().getLoggerConfig(AuditLogger.class.getName()).addAppender(audit, Level.INFO, null);
        context.updateLoggers();
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.shutdown();
    }

    @BeforeEach
    void clearAudit() {
        auditLines.clear();
    }

    @AfterEach
    void clearRequestContext() {
        OAuthRequestContext.OAUTH_REQUEST_CONTEXT.remove();
    }

    /**
     * The request is left in the context here, and clearRequestContext removes it after the test.
     */
    private Subject login(MockHttpServletRequest request) throws LoginException {
        OAuthRequestContext.OAUTH_REQUEST_CONTEXT.set(request);
        Subject subject = new Subject();
        new LoginContext("SurveyorOAuth", subject).login();
        return subject;
    }

    private static Set<String> roles(Subject subject) {
        Set<String> roles = new TreeSet<String>();
        for (SurveyorRoles role : subject.getPrincipals(SurveyorRoles.class)) {
            roles.add(role.getName());
        }
        return roles;
    }

    private boolean audited(String action, String user) {
        return auditLines.stream().anyMatch(line -> line.contains("action=" + action) && line.contains("user=" + user));
    }

    @Test
    void loginGivesUserAndRolePrincipalsAndRecordsTheSession() throws Exception {
        MockHttpServletRequest request = StandInSignIn.signIn("alice").request();
        Subject subject = login(request);

        Set<SurveyorUserPrincipal> users = subject.getPrincipals(SurveyorUserPrincipal.class);
        assertEquals(1, users.size());
        assertEquals("alice@example.com", users.iterator().next().getName());
        // Analyst outranks Super User, so only the Analyst group's role is given.
        assertEquals(new TreeSet<String>(List.of("analyst", "editor", "surveyor")), roles(subject));

        HttpSession session = request.getSession();
        // Besides the principals, a successful login leaves a login time, the auth type, the
        // access fingerprint and a snapshot flag in the session. It also audits both the role
        // assignment and the login.
        assertNotNull(session.getAttribute("oauth.loginTime"));
        assertEquals("oauth", session.getAttribute("surveyor.auth.type"));
        assertEquals("analyst|survey editors", session.getAttribute(OAuthAccessEvaluator.SESSION_EFFECTIVE_ACCESS_FINGERPRINT));
        assertEquals(Boolean.TRUE, session.getAttribute(OAuthAccessEvaluator.SESSION_ACCESS_SNAPSHOT_SET));
        assertTrue(audited("ROLE_ASSIGNED", "alice@example.com"));
        assertTrue(audited("LOGIN_SUCCESS", "alice@example.com"));
    }

    @Test
    void rolesComeFromTheUserEntryWhenTheUserHasNoGroups() throws Exception {
        MockHttpServletRequest request = StandInSignIn.signIn("bob").request();
        Subject subject = login(request);

        assertEquals(new TreeSet<String>(List.of("auditor", "surveyor")), roles(subject));
        // A user whose roles come from the user entry gets no fingerprint in the session.
        assertNull(request.getSession().getAttribute(OAuthAccessEvaluator.SESSION_EFFECTIVE_ACCESS_FINGERPRINT));
    }

    @Test
    void loginWithoutATokenIgnoresTheModule() {
        // The session exists but holds no access token. Login fails, and no audit line is written,
        // unlike the bad tokens in the next test.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.getSession();

        assertThrows(LoginException.class, () -> login(request));
        assertTrue(auditLines.isEmpty());
    }

    @Test
    void unknownOrExpiredTokensAreAuditedFailures() throws Exception {
        MockHttpServletRequest unknown = new MockHttpServletRequest();
        unknown.getSession().setAttribute("oauth.access_token", "not-issued");
        assertThrows(LoginException.class, () -> login(unknown));
        assertTrue(audited("LOGIN_FAILURE", "unknown"));

        auditLines.clear();
        MockHttpServletRequest expired = StandInSignIn.signIn("alice", 0).request();
        assertThrows(LoginException.class, () -> login(expired));
        assertTrue(audited("LOGIN_FAILURE", "unknown"));
    }

    @Test
    void userWithNoMappedRoleIsDenied() throws Exception {
        MockHttpServletRequest request = StandInSignIn.signIn("carol").request();

        // The token is accepted here, so the failure line names the user and the groups that
        // mapped to no role.
        LoginException denied = assertThrows(LoginException.class, () -> login(request));
        assertEquals("OAuth user has no mapped roles", denied.getMessage());
        assertTrue(auditLines.stream().anyMatch(line -> line.contains("action=LOGIN_FAILURE")
            && line.contains("user=carol@example.com") && line.contains("details=groups=[Visitors]")));
        assertFalse(audited("LOGIN_SUCCESS", "carol@example.com"));
    }

    @Test
    void logoutAndAbortClearThePrincipals() throws Exception {
        // The context is set directly rather than through login, so that the same LoginContext is
        // at hand for logout.
        OAuthRequestContext.OAUTH_REQUEST_CONTEXT.set(StandInSignIn.signIn("alice").request());
        Subject subject = new Subject();
        LoginContext context = new LoginContext("SurveyorOAuth", subject);
        context.login();
        assertFalse(subject.getPrincipals().isEmpty());
        context.logout();
        assertTrue(subject.getPrincipals().isEmpty());

        // Abort after commit logs out; abort before commit leaves nothing to commit.
        SurveyorOAuthLoginModule module = new SurveyorOAuthLoginModule();
        // A module used on its own, with no callback handler and empty shared state and options,
        // still reads the request that was set at the top of this test.
        module.initialize(subject, null, new HashMap<String, Object>(), new HashMap<String, Object>());
        assertTrue(module.login());
        assertTrue(module.commit());
        assertFalse(subject.getPrincipals().isEmpty());
        // Abort after a commit removes the principals that commit added.
        assertTrue(module.abort());
        assertTrue(subject.getPrincipals().isEmpty());

        // Login followed by abort leaves nothing pending, so the later commit returns false and
        // adds no principals.
        assertTrue(module.login());
        assertTrue(module.abort());
        assertFalse(module.commit());
        assertTrue(subject.getPrincipals().isEmpty());
    }
}

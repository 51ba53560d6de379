package com.sl.security;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Example: does the web container's part for one user against the running stand-in for the
 * sign-in services, logs in through JAAS and asks OAuthTokenRefresher about the session.
 * Run with: mvn -q test-compile exec:java@example -Dexec.args=USER
 */
public final class SignInExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("Usage: SignInExample USER");
            return;
        }
        // A JAAS configuration given on the command line is kept. Otherwise the jaas.conf resource
        // on the class path is used, so that the SurveyorOAuth entry can be found when the
        // LoginContext is made.
        if (System.getProperty("java.security.auth.login.config") == null) {
            System.setProperty("java.security.auth.login.config",
                SignInExample.class.getResource("/jaas.conf").toExternalForm());
        }

        StandInSignIn signIn;
        try {
            signIn = StandInSignIn.signIn(args[0]);
        } catch (IOException refused) {
            System.out.println(refused.getMessage());
            return;
        }
        MockHttpServletRequest request = signIn.request();

        Subject subject = new Subject();
        // The request is in the context only for the login call. The finally block removes it
        // whether login succeeds or fails, so no request stays attached afterwards.
        OAuthRequestContext.OAUTH_REQUEST_CONTEXT.set(request);
        try {
            new LoginContext("SurveyorOAuth", subject).login();
        } catch (LoginException refused) {
            System.out.println("Login refused: " + refused.getMessage());
            return;
        } finally {
            OAuthRequestContext.OAUTH_REQUEST_CONTEXT.remove();
        }
        for (Principal principal : subject.getPrincipals()) {
            System.out.println("Principal: " + principal);
        }

        // The refresher is given the same request, so it sees the session that the sign-in filled
        // in. The response is a throwaway mock.
        OAuthTokenRefresher refresher = new OAuthTokenRefresher();
        System.out.println("checkSessionStatus: " + refresher.checkSessionStatus(request));
        System.out.println("refreshTokens: " + refresher.refreshTokens(request, new MockHttpServletResponse()));
    }
}

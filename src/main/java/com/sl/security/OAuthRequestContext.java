package com.sl.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Hands the current servlet request to SurveyorOAuthLoginModule. The web application sets it
 * before LoginContext.login() and removes it afterwards.
 */
public final class OAuthRequestContext {
    public static final ThreadLocal<HttpServletRequest> OAUTH_REQUEST_CONTEXT = new ThreadLocal<HttpServletRequest>();

    private OAuthRequestContext() {
    }
}

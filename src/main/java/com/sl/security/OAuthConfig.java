/*
 * Loads OAuth and OpenID Connect settings from a classpath properties file and serves them as
 * trimmed strings, booleans or an int. getInstance builds one instance lazily under the class
 * lock. The constructor catches any Exception, so a missing file leaves the properties empty:
 * string getters then return null and boolean getters return false. The URL getters pass their
 * value through resolve, which puts the caller's server name in place of the {serverName} marker.
 */
package com.sl.security;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * OAuth / OpenID Connect settings, read once from oauth.properties on the classpath.
 * URL settings may name the request host as {serverName}; it is replaced by the server name
 * the caller passes in.
 */
public final class OAuthConfig {
    private static final Logger logger = Logger.getLogger(OAuthConfig.class);

    private static final String CONFIG_RESOURCE = "/oauth.properties";
    private static final String SERVER_NAME_PLACEHOLDER = "{serverName}";

    /**
     * The instance is never reset, so changes to the file are not seen after the first getInstance
     * call.
     */
    private static OAuthConfig instance;

    private final Properties properties = new Properties();

    private OAuthConfig() {
        // try-with-resources skips close for a null resource, so the missing-file branch below
        // cannot fail on close.
        try (InputStream in = OAuthConfig.class.getResourceAsStream(CONFIG_RESOURCE)) {
            if (in == null) {
                logger.warn("OAuth configuration " + CONFIG_RESOURCE + " not found on the classpath - OAuth disabled");
            } else {
                properties.load(in);
                logger.info("OAuth configuration loaded from " + CONFIG_RESOURCE);
            }
        } catch (Exception e) {
            logger.error("Failed to read OAuth configuration " + CONFIG_RESOURCE, e);
        }
    }

    public static synchronized OAuthConfig getInstance() {
        if (instance == null) {
            instance = new OAuthConfig();
        }
        return instance;
    }

    public boolean isEnabled() {
        // Any value other than a case-insensitive true disables OAuth, and a missing key does too.
        return Boolean.parseBoolean(get("oauth.enabled"));
    }

    public String getUserInfoUrl(String serverName) {
        return resolve(get("oauth.userInfoUrl"), serverName);
    }

    public String getTokenUrl(String serverName) {
        return resolve(get("oauth.tokenUrl"), serverName);
    }

    public String getResolvedOAuthAgentUrl(String serverName) {
        return resolve(get("oauth.agentUrl"), serverName);
    }

    public String getRefreshEndpoint() {
        return get("oauth.agent.refreshEndpoint");
    }

    public String getLoginStatusEndpoint() {
        return get("oauth.agent.loginStatusEndpoint");
    }

    public String getLogoutBridgeStatusEndpoint() {
        return get("oauth.agent.logoutBridgeStatusEndpoint");
    }

    public String getCsrfHeaderName() {
        return get("oauth.agent.csrfHeaderName");
    }

    public String getCsrfCookieName() {
        return get("oauth.agent.csrfCookieName");
    }

    /**
     * Connect and read timeout in milliseconds.
     */
    public int getConnectionTimeout() {
        // A missing or non-numeric value throws NumberFormatException here; there is no default.
        return Integer.parseInt(get("oauth.connectionTimeout"));
    }

    public boolean isTrustAllCertificates() {
        return Boolean.parseBoolean(get("oauth.trustAllCertificates"));
    }

    public String getClientId() {
        return get("oauth.clientId");
    }

    public String getClientSecret() {
        return get("oauth.clientSecret");
    }

    private String get(String key) {
        String value = properties.getProperty(key);
        // Properties.load keeps trailing spaces in a value, so without the trim a value of "true "
        // would parse as false.
        return value == null ? null : value.trim();
    }

    private String resolve(String url, String serverName) {
        // With a null server name the marker stays in the URL. Every occurrence is replaced:
        // {serverName}/agent with server name h1 becomes h1/agent.
        if (url == null || serverName == null) {
            return url;
        }
        return url.replace(SERVER_NAME_PLACEHOLDER, serverName);
    }
}

package com.sl.security;

import java.time.Instant;
import java.util.Set;

/**
 * Claims of the signed-in user as returned by the OAuth server's userinfo endpoint.
 */
public class OAuthUserInfo {
    private String email;
    private String sub;
    private String name;
    private String givenName;
    private String surname;
    private Set<String> groups;
    // Expiration in epoch seconds, null when the response carried no exp claim.
    private Long exp;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public Set<String> getGroups() {
        return groups;
    }

    public void setGroups(Set<String> groups) {
        this.groups = groups;
    }

    public Long getExp() {
        return exp;
    }

    public void setExp(Long exp) {
        this.exp = exp;
    }

    /**
     * Valid when the user is identified by a nonblank sub or email.
     */
    public boolean isValid() {
        return (sub != null && !sub.trim().isEmpty()) || (email != null && !email.trim().isEmpty());
    }

    /**
     * Expired when an exp claim is present and is not after now. No exp claim means not expired.
     */
    public boolean isExpired() {
        return exp != null && exp.longValue() <= Instant.now().getEpochSecond();
    }
}

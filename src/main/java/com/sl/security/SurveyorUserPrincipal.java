package com.sl.security;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

/**
 * The signed-in user, named by the OAuth email (else name, else sub), with the roles it was given.
 */
public class SurveyorUserPrincipal implements Principal {
    private final String name;
    private Set<String> roles = new HashSet<String>();

    public SurveyorUserPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles == null ? new HashSet<String>() : new HashSet<String>(roles);
    }

    @Override
    public String toString() {
        return "SurveyorUserPrincipal[" + name + "]";
    }
}

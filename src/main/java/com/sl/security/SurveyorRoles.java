package com.sl.security;

import java.security.Principal;

/**
 * One application role of the signed-in user. Two role principals are equal when their names are.
 */
public class SurveyorRoles implements Principal {
    private final String name;

    public SurveyorRoles(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SurveyorRoles && name.equals(((SurveyorRoles) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "SurveyorRoles[" + name + "]";
    }
}

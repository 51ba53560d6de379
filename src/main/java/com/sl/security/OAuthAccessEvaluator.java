/*
 * Normalizes OAuth/OIDC group and role claim values and turns them into a canonical,
 * order-insensitive fingerprint string. isAccessClaimType decides which claim types carry access
 * values. normalizeGroups trims the values and collapses any of the four built-in groups to the
 * first one matched in their fixed precedence order. buildAccessFingerprint runs that
 * normalization and joins the lowercased, sorted values with '|', while normalizeAccessFingerprint
 * re-canonicalizes a stored string through the same joining step, so a stored and a freshly built
 * fingerprint can be compared as plain strings. Every member is static and keeps no state between
 * calls.
 */
package com.sl.security;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Pure, centralized access-normalization helper for OAuth / OIDC group-role claims.
 */
public final class OAuthAccessEvaluator {

    /**
     * Session attribute names only; nothing in this class reads or writes a session with them.
     */
    public static final String SESSION_EFFECTIVE_ACCESS_FINGERPRINT = "oauth.effectiveAccessFingerprint";
    public static final String SESSION_ACCESS_SNAPSHOT_SET = "oauth.accessSnapshotSet";

    private static final String PUBLIC_GROUP = "Public";
    private static final String ANALYST_GROUP = "Analyst";
    private static final String ADMINISTRATOR_GROUP = "Administrator";
    private static final String SUPER_USER_GROUP = "Super User";

    /**
     * Array position is precedence: when several built-ins match, the earliest one here becomes
     * the effective group, so claims {"super user", "ANALYST"} yield "Analyst".
     */
    private static final String[] BUILT_IN_OAUTH_ACCESS_GROUP_ORDER = new String[] {
        PUBLIC_GROUP,
        ANALYST_GROUP,
        ADMINISTRATOR_GROUP,
        SUPER_USER_GROUP
    };

    private OAuthAccessEvaluator() {
    }

    public static boolean isAccessClaimType(String claimType) {
        if (claimType == null) {
            return false;
        }

        // Trimming and lowercasing first makes " Groups " match "groups"; a blank type gives
        // false.
        String normalized = normalizeValue(claimType);
        if (normalized == null) {
            return false;
        }

        // Accepts the bare names or any namespaced type ending in a "/claims/..." suffix, such as
        // one ending in "/claims/role".
        return "group".equals(normalized)
            || "groups".equals(normalized)
            || "role".equals(normalized)
            || "roles".equals(normalized)
            || "memberof".equals(normalized)
            || "member_of".equals(normalized)
            || normalized.endsWith("/claims/group")
            || normalized.endsWith("/claims/groups")
            || normalized.endsWith("/claims/role")
            || normalized.endsWith("/claims/roles")
            || normalized.endsWith("/claims/memberof")
            || normalized.endsWith("/claims/member_of");
    }

    public static NormalizationResult normalizeGroups(Collection<String> groups) {
        // Only trimmed exact duplicates collapse here; "Ops" and "ops" both survive, since case is
        // folded only for built-in matching and fingerprinting.
        Set<String> normalizedGroups = new HashSet<String>();

        if (groups != null) {
            for (String group : groups) {
                String trimmed = trimToNull(group);
                if (trimmed != null) {
                    normalizedGroups.add(trimmed);
                }
            }
        }

        Set<String> matchedBuiltInGroups = new TreeSet<String>();
        String effectiveGroup = null;

        // Matching is case-insensitive, but the canonical spelling from the array is what gets
        // recorded, not the caller's spelling.
        for (String candidateGroup : BUILT_IN_OAUTH_ACCESS_GROUP_ORDER) {
            if (containsValueIgnoreCase(normalizedGroups, candidateGroup)) {
                matchedBuiltInGroups.add(candidateGroup);

                if (effectiveGroup == null) {
                    effectiveGroup = candidateGroup;
                }
            }
        }

        // Every spelling of every matched built-in is removed and only the effective one is added
        // back, e.g. {"ops", "PUBLIC", "analyst"} becomes {"ops", "Public"} with matched {Analyst,
        // Public}.
        if (!matchedBuiltInGroups.isEmpty()) {
            removeValuesIgnoreCase(normalizedGroups, matchedBuiltInGroups);
            normalizedGroups.add(effectiveGroup);
        }

        return new NormalizationResult(
            normalizedGroups,
            matchedBuiltInGroups,
            effectiveGroup);
    }

    /**
     * Builds a stable fingerprint from the access-relevant normalized attributes only.
     * Covers group-role claim values, including tiered normalization
     * (ex: multiple built-in groups collapse to the first matched group in the built-in order).
     *
     * The output is order-insensitive and suitable for session-only change detection.
     */
    public static String buildAccessFingerprint(Collection<String> groups) {
        // Only normalizedGroups feeds the fingerprint, so adding "Analyst" to a user already in
        // "Public" leaves it unchanged; null or all-blank input yields null.
        NormalizationResult normalizationResult = normalizeGroups(groups);
        Set<String> normalizedGroups = normalizationResult.getNormalizedGroups();
        return joinFingerprintValues(normalizedGroups);
    }

    /**
     * Normalizes a previously stored fingerprint into its canonical form,
     * or null when it holds no values.
     */
    public static String normalizeAccessFingerprint(String value) {
        String trimmed = trimToNull(value);
        if (trimmed == null) {
            return null;
        }

        TreeSet<String> fingerprintValues = new TreeSet<String>();
        // Splits on a literal pipe; empty segments such as the middle of "a||b" normalize to null
        // and are dropped.
        String[] rawValues = trimmed.split("\\|");
        for (String rawValue : rawValues) {
            String normalizedValue = normalizeValue(rawValue);
            if (normalizedValue != null) {
                fingerprintValues.add(normalizedValue);
            }
        }
        return joinFingerprintValues(fingerprintValues);
    }

    /**
     * Immutable result of group normalization.
     */
    public static final class NormalizationResult {
        private final Set<String> normalizedGroups;
        private final Set<String> matchedBuiltInGroups;
        private final String effectiveBuiltInGroup;

        private NormalizationResult(
                Set<String> normalizedGroups,
                Set<String> matchedBuiltInGroups,
                String effectiveBuiltInGroup) {
            // Copying here and in the getters means neither the caller's sets nor later edits to
            // returned sets can change this result.
            this.normalizedGroups = new HashSet<String>(normalizedGroups);
            this.matchedBuiltInGroups = new TreeSet<String>(matchedBuiltInGroups);
            this.effectiveBuiltInGroup = effectiveBuiltInGroup;
        }

        public Set<String> getNormalizedGroups() {
            return new HashSet<String>(normalizedGroups);
        }

        public Set<String> getMatchedBuiltInGroups() {
            return new TreeSet<String>(matchedBuiltInGroups);
        }

        public String getEffectiveBuiltInGroup() {
            return effectiveBuiltInGroup;
        }

        /**
         * True exactly when normalization dropped at least one lower-ranked built-in group.
         */
        public boolean hasMultipleBuiltInGroups() {
            return matchedBuiltInGroups.size() > 1;
        }
    }

    /**
     * Linear scan that normalizes each element on the fly; a null collection or blank candidate
     * gives false.
     */
    private static boolean containsValueIgnoreCase(Collection<String> values, String candidate) {
        String normalizedCandidate = normalizeValue(candidate);
        if (values == null || normalizedCandidate == null) {
            return false;
        }

        for (String value : values) {
            if (normalizedCandidate.equals(normalizeValue(value))) {
                return true;
            }
        }

        return false;
    }

    private static void removeValuesIgnoreCase(
            Set<String> values,
            Collection<String> candidates) {
        if (values == null || values.isEmpty() || candidates == null || candidates.isEmpty()) {
            return;
        }

        Set<String> normalizedCandidates = new HashSet<String>();
        for (String candidate : candidates) {
            String normalizedCandidate = normalizeValue(candidate);
            if (normalizedCandidate != null) {
                normalizedCandidates.add(normalizedCandidate);
            }
        }

        if (normalizedCandidates.isEmpty()) {
            return;
        }

        // Matches are gathered first and removed afterwards because removing from the set while
        // iterating it would throw ConcurrentModificationException.
        Set<String> toRemove = new HashSet<String>();
        for (String value : values) {
            if (normalizedCandidates.contains(normalizeValue(value))) {
                toRemove.add(value);
            }
        }

        values.removeAll(toRemove);
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }

    private static String normalizeValue(String value) {
        String trimmed = trimToNull(value);
        return trimmed == null ? null : trimmed.toLowerCase();
    }

    /**
     * Lowercases, dedupes and sorts through a TreeSet before joining, e.g. ["Public", "ops ", "
     * OPS"] gives "ops|public"; returns null when nothing non-blank remains.
     */
    private static String joinFingerprintValues(Collection<String> values) {
        if (values == null || values.isEmpty()) {
            return null;
        }

        TreeSet<String> normalizedValues = new TreeSet<String>();
        for (String value : values) {
            String normalizedValue = normalizeValue(value);
            if (normalizedValue != null) {
                normalizedValues.add(normalizedValue);
            }
        }
        if (normalizedValues.isEmpty()) {
            return null;
        }

        StringBuilder fingerprint = new StringBuilder();
        for (String value : normalizedValues) {
            if (fingerprint.length() > 0) {
                fingerprint.append('|');
            }
            fingerprint.append(value);
        }

        return fingerprint.toString();
    }
}

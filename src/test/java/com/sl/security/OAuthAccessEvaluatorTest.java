/*
 * Pins down by example how OAuthAccessEvaluator normalizes group names, builds and re-parses
 * access fingerprints, and recognizes access claim types. Each test passes literal lists or
 * strings to static methods and checks the exact result. Any change to trimming, case folding or
 * the precedence of built-in groups shows up here.
 */
package com.sl.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Job 3: group normalization and access fingerprints.
 */
class OAuthAccessEvaluatorTest {

    @Test
    void builtInGroupsCollapseToTheFirstByPrecedence() {
        // The input has a lower-case built-in name, padding, a duplicate, a blank and a null. The
        // expected result keeps one x, drops the blank and the null, and restores canonical case.
        // Of the two built-in groups matched it keeps only Administrator, but it still reports
        // both as matched.
        OAuthAccessEvaluator.NormalizationResult result =
            OAuthAccessEvaluator.normalizeGroups(Arrays.asList("super user", " Administrator ", "x", "x", " ", null));

        assertEquals(Set.of("x", "Administrator"), result.getNormalizedGroups());
        assertEquals(Set.of("Administrator", "Super User"), result.getMatchedBuiltInGroups());
        assertEquals("Administrator", result.getEffectiveBuiltInGroup());
        assertTrue(result.hasMultipleBuiltInGroups());
    }

    @Test
    void caseVariantsOfOrdinaryGroupsStayAndOfBuiltInGroupsGo() {
        OAuthAccessEvaluator.NormalizationResult result =
            OAuthAccessEvaluator.normalizeGroups(Arrays.asList("PUBLIC", "public", "Team", "team"));

        // PUBLIC and public fold into a single canonical Public. Team and team are ordinary
        // groups, so both stay as distinct entries.
        assertEquals(Set.of("Public", "Team", "team"), result.getNormalizedGroups());
        assertFalse(result.hasMultipleBuiltInGroups());
        // A null input still gives a result, and that result has no effective built-in group.
        assertNull(OAuthAccessEvaluator.normalizeGroups(null).getEffectiveBuiltInGroup());
    }

    @Test
    void fingerprintsIgnoreOrderCaseAndLowerBuiltInGroups() {
        String fingerprint = OAuthAccessEvaluator.buildAccessFingerprint(Arrays.asList("Survey Editors", "Super User", "Analyst"));

        // Super User is dropped. The remaining names are lower-cased, sorted and joined with |, so
        // Survey Editors, Analyst becomes analyst|survey editors.
        assertEquals("analyst|survey editors", fingerprint);
        assertEquals(fingerprint, OAuthAccessEvaluator.buildAccessFingerprint(Arrays.asList("analyst", "survey editors")));
        // Re-parsing trims the string, lower-cases it, drops the empty segment and the duplicate,
        // and sorts again, which gives the same fingerprint.
        assertEquals(fingerprint, OAuthAccessEvaluator.normalizeAccessFingerprint(" SURVEY EDITORS|analyst||Analyst "));
        // Input made only of blanks yields null.
        assertNull(OAuthAccessEvaluator.buildAccessFingerprint(Arrays.asList(" ", "")));
        assertNull(OAuthAccessEvaluator.normalizeAccessFingerprint(" | "));
    }

    @Test
    void accessClaimTypesMatchIgnoringCaseAndSpace() {
        assertTrue(OAuthAccessEvaluator.isAccessClaimType(" Groups "));
        assertTrue(OAuthAccessEvaluator.isAccessClaimType("member_of"));
        // A full claim-type URI is recognized as well as the short names.
        assertTrue(OAuthAccessEvaluator.isAccessClaimType("http://schemas.microsoft.com/ws/2008/06/identity/claims/role"));
        assertFalse(OAuthAccessEvaluator.isAccessClaimType("email"));
        assertFalse(OAuthAccessEvaluator.isAccessClaimType(" "));
        assertFalse(OAuthAccessEvaluator.isAccessClaimType(null));
    }
}

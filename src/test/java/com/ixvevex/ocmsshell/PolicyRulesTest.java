/*
 * Plain unit checks, run without Android, for the static URL, retention and pid policies. They
 * cover pid rewriting on the own origin, host ownership and third-party cookie rules, origin
 * extraction, the retention window, and choosing between a remote and a local pid.
 */
package com.ixvevex.ocmsshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PolicyRulesTest {
    private static final String OWN = "https://www.site.example";

    @Test
    public void pidReplacesAnyCasedPidOnlyOnTheOwnOrigin() {
        // Every existing pid is removed whatever its case or percent-encoding (%70 is p), and the
        // empty pair between && is dropped. The new value is appended percent-encoded, and the
        // fragment, including its ? and &, is left untouched.
        assertEquals("https://www.site.example/p?a=1&pid=a%20b#f?x&y",
                UrlPolicy.appendPid("https://www.site.example/p?a=1&PID=x&&%70id=z#f?x&y", "a b"));
        // Upper-case host letters and the default port 443 still match the own origin, and the
        // returned URL keeps its own spelling.
        assertEquals("https://WWW.site.example:443/?pid=p1",
                UrlPolicy.maybeAppendPid(OWN, "https://WWW.site.example:443/", "p1"));
        assertEquals("https://other.example/", UrlPolicy.maybeAppendPid(OWN, "https://other.example/", "p1"));
        // An empty pid leaves the URL as it was.
        assertEquals("https://www.site.example/", UrlPolicy.appendPid("https://www.site.example/", ""));
    }

    @Test
    public void ownershipCoversWwwAndSubdomainsButNotLookalikes() {
        assertTrue(UrlPolicy.isOwnedCleartext(OWN, "http://site.example/x"));
        assertTrue(UrlPolicy.isOwnedCleartext(OWN, "http://cdn.site.example/x"));
        assertFalse(UrlPolicy.isOwnedCleartext(OWN, "http://evilsite.example/x"));
        assertFalse(UrlPolicy.isOwnedCleartext(OWN, "https://site.example/x"));
        assertTrue(UrlPolicy.allowThirdPartyCookies(OWN, "https://pay.example/"));
        assertFalse(UrlPolicy.allowThirdPartyCookies(OWN, "https://m.site.example/"));
        assertFalse(UrlPolicy.allowThirdPartyCookies(OWN, "ftp://pay.example/"));
        // Scheme and host are lowercased, a non-default port is kept and the path is dropped.
        assertEquals("https://a.example:8443", UrlPolicy.originOf("HTTPS://A.example:8443/x"));
        assertNull(UrlPolicy.originOf("not a url"));
    }

    @Test
    public void retentionWindowIsThirtyDaysFromASetEpoch() {
        long day = 24L * 60 * 60 * 1000;
        // An epoch of 0 is expired even one day in, so an unset epoch forces a clear. From an
        // epoch of day 1, 29 elapsed days stay inside the window and 30 fall outside.
        assertTrue(RetentionPolicy.isExpired(0, day));
        assertFalse(RetentionPolicy.isExpired(day, 30 * day));
        assertTrue(RetentionPolicy.isExpired(day, 31 * day));
    }

    @Test
    public void remotePidWinsOnlyWhenNotBlank() {
        assertEquals("p1", PidPolicy.accept("  p1 "));
        assertNull(PidPolicy.accept(" \t"));
        assertNull(PidPolicy.accept(null));
        // The remote pid is trimmed and wins; a blank one falls back to the local value.
        assertEquals("remote", PidPolicy.resolve(" remote ", "ATbid"));
        assertEquals("ATbid", PidPolicy.resolve("", "ATbid"));
    }
}

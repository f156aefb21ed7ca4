/*
 * Drives the main activity under Robolectric and checks four things: startup navigation, the
 * offline failover button, probe teardown and deep-link handling. Most checks read the app log
 * through AppHarness.log() and the URL the main WebView was last asked to load. Each test launches
 * its own activity. The assertions depend on log lines appearing in order and on sensitive query
 * values being logged as ***.
 */
package com.ixvevex.ocmsshell;

import static com.ixvevex.ocmsshell.AppHarness.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {

    /**
     * Looks a string resource up by name so the tests compare against the app's own text. An
     * unknown name gives identifier 0, which getString rejects with Resources.NotFoundException.
     */
    private static String string(MainActivity activity, String name) {
        return activity.getString(activity.getResources()
                .getIdentifier(name, "string", activity.getPackageName()));
    }

    @Test
    public void launchLoadsFirstVerifiedCandidateWithAttributionParameters() {
        MainActivity activity = AppHarness.launch();
        // The shadow WebView records the requested URL without fetching it, so the test checks the
        // request rather than a page.
        Uri loaded = Uri.parse(shadowOf(AppHarness.mainWeb(activity)).getLastLoadedUrl());
        assertEquals("www.bs8833.xyz", loaded.getHost());
        assertEquals("apk", loaded.getQueryParameter("at_src"));
        assertTrue(loaded.getQueryParameterNames().containsAll(
                java.util.List.of("ad_app_token", "adid", "at_src", "gps_adid")));
        // Token values are masked in the log: only the parameter name and *** appear.
        assertTrue(log().contains("adjust-init: sdk=5.8.0"));
        assertTrue(log().contains("nav.initial: loading https://www.bs8833.xyz/?ad_app_token=***"));
    }

    @Test
    public void offlineStartEndsOnFindConnectionAndATapSearchesThenOffersSupport() {
        MainActivity activity = AppHarness.launch();
        // No validated network is set up, so the first candidate's probe reports offline and
        // failover works through to candidate 3 before the button is shown.
        assertTrue(log().contains("nav.initial-probe: candidate=1 result=offline"));
        assertTrue(log().contains("nav.auto-failover: candidate=3 result=offline"));
        Button action = AppHarness.views(AppHarness.root(activity), Button.class).get(0);
        assertEquals(string(activity, "failover_find_connection"), action.getText().toString());

        // A tap starts a search. The button changes label and stays disabled until the pairing
        // step logs, after which it offers support instead.
        action.performClick();
        assertEquals(string(activity, "failover_finding"), action.getText().toString());
        assertFalse(action.isEnabled());
        AppHarness.settleUntil(() -> log().contains("nav.pairing"));
        assertEquals(string(activity, "failover_contact_support"), action.getText().toString());

        // The support link is read from preferences at tap time, so writing it just before the
        // second click is enough. commit() makes the write synchronous.
        activity.getSharedPreferences("ocms_shell", Context.MODE_PRIVATE).edit()
                .putString("support_url", "https://help.example/support").commit();
        action.performClick();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://help.example/support", opened.getDataString());
    }

    @Test
    public void leavingBeforeTheStartupProbeAnswersDropsItsLateResults() {
        ActivityController<MainActivity> controller;
        // Setup and teardown both happen while the lock is held, so whatever the probe reports
        // comes only after the activity is destroyed.
        synchronized (LogWriter.class) {   // the probe thread waits at its first log line
            controller = Robolectric.buildActivity(MainActivity.class, AppHarness.LAUNCHER).setup();
            controller.pause().stop().destroy();
        }
        // Failover logging still reaches candidate 3, but the absent "probe failed" line shows the
        // destroyed activity did not act on the late probe answer.
        AppHarness.settleUntil(() -> log().contains("nav.auto-failover: candidate=3"));
        assertFalse(log().contains("nav.initial: probe failed"));
    }

    @Test
    public void deepLinkToRunningActivityCopiesOnlyAllowlistedAndUtmFields() {
        ActivityController<MainActivity> controller = AppHarness.start(AppHarness.LAUNCHER);
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("atocms://open?click_id=c7&utm_source=mail&utm_=x&token=secret")));
        // Waits for a failover-ui line logged after the onNewIntent line. Searching from that
        // position gives -1 while no such line exists yet.
        AppHarness.settleUntil(() ->
                log().indexOf("nav.failover-ui", log().indexOf("deeplink: onNewIntent")) > 0);
        Uri loaded = Uri.parse(shadowOf(AppHarness.mainWeb(controller.get())).getLastLoadedUrl());
        // Only click_id and proper utm_ fields are copied into the loaded URL. A bare utm_ key and
        // the unlisted token are dropped.
        assertEquals("c7", loaded.getQueryParameter("click_id"));
        assertEquals("mail", loaded.getQueryParameter("utm_source"));
        assertNull(loaded.getQueryParameter("utm_"));
        assertNull(loaded.getQueryParameter("token"));
        assertTrue(log().contains("adjust-deeplink: CALL processDeeplink uri=atocms://open?click_id=***"));
    }
}

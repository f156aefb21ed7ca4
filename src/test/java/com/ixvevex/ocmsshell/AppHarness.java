/*
 * Test helper that launches MainActivity under Robolectric and finds views by walking the content
 * tree. It pumps the main looper until a condition on the app's log file holds. start waits for
 * the nav.failover-ui log line, so callers receive an activity that has already reached that
 * point. log reads the file LogWriter writes and returns empty text when it cannot be read.
 */
package com.ixvevex.ocmsshell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as Android would and reads what it shows and logs. */
final class AppHarness {
    private AppHarness() {}

    static final Intent LAUNCHER =
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    /** Starts the activity and lets its offline start-up run to the find-connection screen. */
    static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        // setup returns before the app's start-up work has finished, so the looper is pumped until
        // the log shows the failover screen.
        settleUntil(() -> log().contains("nav.failover-ui"));
        return controller;
    }

    static MainActivity launch() {
        return start(LAUNCHER).get();
    }

    /** Runs the main looper while the app's background threads work, up to ten seconds. */
    static void settleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (true) {
            // Idling runs whatever is queued on the main looper, and the sleep gives other threads
            // time to post more. The condition is checked before the deadline, so a condition met
            // on the last pass still returns.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("app did not settle");
            try {
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    static String log() {
        try {
            return new String(Files.readAllBytes(LogWriter.getLogFile().toPath()), "UTF-8");
        } catch (Exception missing) {
            return "";
        }
    }

    static ViewGroup root(MainActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static <T extends View> List<T> views(ViewGroup group, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (type.isInstance(child)) found.add(type.cast(child));
            // A WebView's own children are not searched, so views nested inside a WebView are
            // never collected.
            if (child instanceof ViewGroup && !(child instanceof WebView)) {
                found.addAll(views((ViewGroup) child, type));
            }
        }
        return found;
    }

    /** The main surface is the root's first WebView; the full view is any WebView after it. */
    static WebView mainWeb(MainActivity activity) {
        return views(root(activity), WebView.class).get(0);
    }

    static WebView fullView(MainActivity activity) {
        List<WebView> webViews = views(root(activity), WebView.class);
        // With a single WebView there is no full view, and null is returned.
        return webViews.size() > 1 ? webViews.get(webViews.size() - 1) : null;
    }

    /**
     * A fixed request for driving the WebView client in tests: a GET with a gesture, not a
     * redirect, no headers, and the given URL and main-frame flag.
     */
    static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}

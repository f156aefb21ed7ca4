/*
 * Sets up the Adjust SDK when the application process starts and exposes static entry points that
 * the rest of the app uses for events, deeplinks and attribution. onCreate builds the config with
 * session and deferred-deeplink listeners, initializes the SDK, creates the shared
 * AdjustEventRouter, then asks asynchronously for two identifiers. The identifier callbacks store
 * values in static volatile fields and wake threads blocked in awaitAttributionIdentifiers on
 * ID_LOCK. appendAttributionParams reads whatever has arrived at call time, so a caller that wants
 * the identifiers in the URL waits first.
 */
package com.ixvevex.ocmsshell;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnDeferredDeeplinkResponseListener;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;

public final class ShellApplication extends Application {

    /**
     * Adjust identifiers.
     *  - adid          : Adjust SDK identifier.
     *  - gpsAdidResolved + gpsAdid : Google Advertising ID; the "resolved" flag is kept apart
     *    from the value so that an all-zero or empty ID can be told apart from "not fetched yet."
     * Written by the Adjust callbacks and read from other threads, hence `volatile`.
     */
    private static volatile String adid;
    /**
     * Plays for adid the role that gpsAdidResolved plays for gpsAdid; awaitAttributionIdentifiers
     * needs both flags set.
     */
    private static volatile boolean adidResolved;
    private static volatile String gpsAdid;
    private static volatile boolean gpsAdidResolved;
    /**
     * Null until onCreate creates the router; trackEvent checks for that and logs a skip instead
     * of sending.
     */
    private static volatile AdjustEventRouter eventRouter;
    /**
     * Monitor shared by awaitAttributionIdentifiers and notifyIdentifierWaiters; the identifier
     * fields themselves are written outside it.
     */
    private static final Object ID_LOCK = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        LogWriter.init(this);

        AdjustConfig config = new AdjustConfig(
                this,
                "YOUR_ADJUST_APP_TOKEN",
                AdjustConfig.ENVIRONMENT_PRODUCTION
        );
        config.setLogLevel(LogLevel.ERROR);
        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccess) {
                LogWriter.write("adjust-session", "SUCCESS");
            }
        });
        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onSessionTrackingFailed(AdjustSessionFailure sessionFailure) {
                LogWriter.write("adjust-session", "FAIL willRetry=" + sessionFailure.willRetry);
            }
        });
        config.setOnDeferredDeeplinkResponseListener(new OnDeferredDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {
                // The deeplink is logged only through SafeLog.url, and a null deeplink is passed
                // on as null rather than dereferenced.
                LogWriter.write(
                        "adjust-deferred",
                        "CALLBACK uri=" + SafeLog.url(deeplink == null ? null : deeplink.toString()) +
                                " launch=true"
                );
                // Let the Adjust SDK launch the deferred deeplink.
                return true;
            }
        });
        LogWriter.write("adjust-deferred", "listener registered launch=true");
        // All listeners are attached to config before it is handed to initSdk, and the router
        // below is created only afterwards.
        Adjust.initSdk(config);
        LogWriter.write(
                "adjust-init",
                "sdk=5.8.0"
                        + " environment=production"
                        + " site=demosite"
                        + " app_token=build-injected"
        );
        // The Sender turns each send into one Adjust.trackEvent call, and the Logger tags every
        // router line as adjust-event.
        eventRouter = new AdjustEventRouter(
                "demosite",
                "REGISTER_EVENT_TOKEN",
                "FIRST_DEPOSIT_EVENT_TOKEN",
                "DEPOSIT_EVENT_TOKEN",
                new AdjustEventRouter.Sender() {
                    @Override
                    public void send(String eventToken) {
                        Adjust.trackEvent(new AdjustEvent(eventToken));
                    }
                },
                new AdjustEventRouter.Logger() {
                    @Override
                    public void write(String message) {
                        LogWriter.write("adjust-event", message);
                    }
                }
        );
        eventRouter.logMissingConfiguration();

        // Both callbacks only write the volatile fields above and wake any thread waiting in
        // awaitAttributionIdentifiers; consumers read the values at request time.
        Adjust.getAdidWithTimeout(this, 30000L, new OnAdidReadListener() {
            @Override
            public void onAdidRead(String adidValue) {
                // The flag is set whatever value arrives, so a null adid with the flag set means
                // null was delivered, not that the value is still pending.
                adid = adidValue;
                adidResolved = true;
                // Waiters are woken only after both the value and the flag are written, so a
                // waiter that sees the flag also sees the value.
                notifyIdentifierWaiters();

                // Only whether the identifier is non-empty is logged, never the identifier itself.
                LogWriter.write(
                        "adjust-id",
                        "sdk_identifier_resolved=" + hasValue(adidValue)
                );
            }
        });
        Adjust.getGoogleAdId(this, new OnGoogleAdIdReadListener() {
            @Override
            public void onGoogleAdIdRead(String gpsAdidValue) {
                gpsAdid = gpsAdidValue;
                // Publish the resolved flag before waking waiters.
                gpsAdidResolved = true;
                notifyIdentifierWaiters();
                // The all-zero form is checked before the null-or-empty check, and only the
                // resulting category is logged, never the ID.
                if ("00000000-0000-0000-0000-000000000000".equals(gpsAdidValue)) {
                    LogWriter.write(
                            "adjust-id",
                            "device_identifier=tracking-limited"
                    );
                } else if (gpsAdidValue == null || gpsAdidValue.length() == 0) {
                    LogWriter.write(
                            "adjust-id",
                            "device_identifier=unavailable"
                    );
                } else {
                    LogWriter.write(
                            "adjust-id",
                            "device_identifier=available"
                    );
                }
            }
        });
    }

    public static void processDeeplink(Context context, Uri uri) {
        // The redacted URI is logged before the SDK call and RETURN after it, so a missing RETURN
        // line shows that the SDK call did not complete normally.
        LogWriter.write(
                "adjust-deeplink",
                "CALL processDeeplink uri=" + SafeLog.url(uri == null ? null : uri.toString())
        );
        Adjust.processDeeplink(new AdjustDeeplink(uri), context);
        LogWriter.write("adjust-deeplink", "RETURN processDeeplink");
    }

    /**
     * Sends the build-configured token for an event name. Unknown or unconfigured names are
     * logged and skipped.
     */
    public static void trackEvent(String eventName) {
        // Reads the volatile field once, so the null check and the call use the same router.
        AdjustEventRouter router = eventRouter;
        if (router == null) {
            LogWriter.write(
                    "adjust-event",
                    "SKIP site=demosite"
                            + " event=" + eventName
                            + " sdk_not_initialized; no event sent"
            );
            return;
        }
        router.track(eventName);
    }

    /**
     * Appends ad_app_token / adid / at_src / gps_adid to the start URL, reading the
     * identifiers at the moment of the call.
     */
    public static String appendAttributionParams(String baseUrl) {
        // Uri.Builder adds the four parameters after any existing query and percent-encodes the
        // values; an identifier that has not arrived yet is sent as an empty parameter such as
        // adid= rather than left out.
        String url = Uri.parse(baseUrl)
                .buildUpon()
                .appendQueryParameter("ad_app_token", "YOUR_ADJUST_APP_TOKEN")
                .appendQueryParameter("adid", adid == null ? "" : adid)
                .appendQueryParameter("at_src", "apk")
                .appendQueryParameter(
                        "gps_adid",
                        gpsAdid != null ? gpsAdid : ""
                )
                .build()
                .toString();
        // Only the redacted form is logged.
        LogWriter.write("start-url", SafeLog.url(url));
        return url;
    }

    /**
     * Waits up to timeoutMillis until both Adjust identifiers have been resolved.
     */
    public static void awaitAttributionIdentifiers(long timeoutMillis) {
        // A negative timeout is clamped to zero, so the deadline is now and the method returns at
        // once unless both identifiers are already resolved; it returns void either way and does
        // not report whether the identifiers arrived or the deadline passed.
        long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMillis);
        synchronized (ID_LOCK) {
            // Both flags are rechecked after each wake, since notifyAll fires when either
            // identifier arrives and wait can also return spuriously.
            while (!(adidResolved && gpsAdidResolved)) {
                if (System.currentTimeMillis() >= deadline) {
                    return;
                }
                try {
                    // Waits at least 1 ms because wait(0) would block with no timeout; if the
                    // clock passes the deadline between the check above and this line, the
                    // difference is zero or negative and 1 ms is used instead.
                    ID_LOCK.wait(Math.max(1L, deadline - System.currentTimeMillis()));
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag for the caller and stops waiting, treating an
                    // interrupt like a timeout.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static void notifyIdentifierWaiters() {
        synchronized (ID_LOCK) {
            // notifyAll rather than notify because several threads may be waiting, and the lock
            // must be held to call it.
            ID_LOCK.notifyAll();
        }
    }

    private static boolean hasValue(String value) {
        return value != null && value.length() > 0;
    }
}

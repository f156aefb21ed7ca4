package com.ixvevex.ocmsshell;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

/** Single full-screen WebView driven by a native:// bridge. */
public class MainActivity extends Activity {
    private static final String TAG = "OcmsShell";
    /**
     * One SharedPreferences file holds the device UUID, the support URL, the retained manifest,
     * the chosen candidate id and the retention epoch; every read and write here uses
     * MODE_PRIVATE.
     */
    private static final String PREFS = "ocms_shell";
    private static final String KEY_UUID = "device_uuid";
    private static final String KEY_SUPPORT_URL = "support_url";
    /**
     * The manifest bytes, generation, hash and candidate id are written together in a single
     * commit by rememberVerifiedNavigation, and readers treat them as one unit: verifyRetained
     * checks the stored bytes against the stored hash and generation.
     */
    private static final String KEY_MANIFEST_BYTES_B64 = "verified_manifest_ocmf_b64";
    private static final String KEY_MANIFEST_GENERATION = "verified_manifest_generation";
    private static final String KEY_MANIFEST_SHA256 = "verified_manifest_sha256";
    private static final String KEY_NAVIGATION_CANDIDATE_ID = "navigation_candidate_id";
    /**
     * Wall-clock milliseconds of the last full web-state wipe; a missing value reads as 0 and is
     * handed to RetentionPolicy.isExpired as is.
     */
    private static final String KEY_WEB_STATE_EPOCH_MS = "web_state_epoch_ms";
    private static final String DOMAIN_MANIFEST_MEDIA_TYPE =
        "application/vnd.ocms.domain-manifest";
    private static final String EXTRA_PG_EXPERIMENT_MODE = "ocms_pg_experiment_mode";
    private static final String EXTRA_WEB_SURFACE_TEST_URL = "ocms_web_surface_test_url";
    /**
     * Used as both the connect and the read timeout for config and manifest fetches, and as the
     * canary probe timeout, so one fetch can wait for each phase separately.
     */
    private static final int CONFIG_TIMEOUT_MS = 4_000;
    /** Maximum size of a JSON config response. */
    private static final int JSON_CONFIG_MAX_BYTES = 64 * 1024;
    /**
     * These request codes let onActivityResult recognise the file chooser result and
     * onRequestPermissionsResult recognise the microphone request, ignoring any other code.
     */
    private static final int REQUEST_FILE_CHOOSER = 4_101;
    private static final int REQUEST_WEB_MEDIA_PERMISSIONS = 4_102;
    /**
     * Mode bits: cookie 1, cache 2, UA 4. A mode is their OR, so 3 is cookie plus cache, 5 is
     * cookie plus UA and 7 sets all three.
     */
    private static final int PG_MODE_CONTROL = 0;
    private static final int PG_FACTOR_COOKIE = 1;
    private static final int PG_FACTOR_CACHE = 2;
    private static final int PG_FACTOR_UA = 4;
    private static final int PG_MODE_ALL = 7;

    /**
     * Main surface. rebuildWebSurface replaces it after a renderer loss, and callbacks read this
     * field when they run rather than holding the old instance.
     */
    private WebView web;
    /** Singleton full-view WebView stacked above the main surface. */
    private WebView fullView;
    /**
     * Thin bar across the top of root, shared by the main and full views; updatePageProgress lets
     * only the topmost surface drive it.
     */
    private ProgressBar pageProgress;
    private FrameLayout root;
    /** Remote PID applied to same-origin navigations. */
    private String remotePid;
    /** Same-origin scope of the Gateway currently represented by `web`. */
    private String targetOrigin;
    /**
     * Target last handed to the navigator by loadResolvedStartUrl; route derives PID-bearing
     * same-origin URLs from it with withSameOriginUrl.
     */
    private SignedDomainManifestVerifier.OwnedNavigationTarget activeTarget;
    private SignedDomainManifestVerifier manifestVerifier;
    /**
     * Per-candidate attempt history shared by every probe thread; probeWithPolicy asks it before a
     * rate-limited first probe and records each probe outcome with its timestamp.
     */
    private final CandidateHealthTracker candidateHealth = new CandidateHealthTracker();
    /**
     * State machine behind the native failover screen: it decides which screen
     * renderNativeFailover shows and whether manual pairing may start, and hideNativeFailover
     * resets it.
     */
    private final NativeFailoverState failoverState = new NativeFailoverState();
    private LinearLayout nativeFailoverView;
    private TextView nativeFailoverTitle;
    private ProgressBar nativeFailoverProgress;
    private Button nativeFailoverAction;
    /**
     * Monotonic navigation token. loadStartUrl increments it and captures the value, and every
     * posted UI step compares the captured value before acting. For example, launch captures 1 and
     * a new deep link bumps it to 2, so the launch thread's late refresh sees 1 != 2 and does
     * nothing. onDestroy bumps it as well.
     */
    private int navigationRequest;
    private Navigator navigator;
    /**
     * Last https URL whose load started in the main surface; rebuildWebSurface reloads it after a
     * renderer loss.
     */
    private String lastSafeMainUrl;
    /**
     * Last https URL started in the full view. Only one of this and lastFullViewHtml is set at a
     * time, and the HTML wins on rebuild.
     */
    private String lastSafeFullUrl;
    /** Inline document kept so the full view can be rebuilt after a renderer loss. */
    private String lastFullViewHtml;
    /**
     * At most one chooser callback is outstanding. A new chooser request, or onDestroy, answers
     * the previous one with null so the page is not left waiting.
     */
    private ValueCallback<Uri[]> pendingFileChooser;
    /**
     * The request waiting for the runtime RECORD_AUDIO decision, stored with the audio resources
     * it may be granted; clearPendingWebPermission empties both together.
     */
    private PermissionRequest pendingWebPermission;
    private String[] pendingWebPermissionResources;
    /**
     * Error overlay and the surface it belongs to; clearWebError removes it only when called for
     * that same surface.
     */
    private TextView webErrorView;
    private WebView webErrorOwner;
    private Button pgExperimentButton;
    private String pgBaselineFullUa;
    /**
     * Random 32-hex token made once per activity instance. It is spliced into the injected
     * dataLayer hook script, and AdjustEventJavascriptBridge.track ignores any call that does not
     * pass it.
     */
    private final String adjustEventBridgeNonce = UUID.randomUUID().toString()
        .replace("-", "");
    /**
     * Last logged progress bucket per surface (-1 means none yet, 0 idle, 1 loading, 100 done), so
     * the log gets one line per state change rather than one per percent.
     */
    private int mainProgressBucket = -1;
    private int fullProgressBucket = -1;
    private int pgExperimentMode = PG_MODE_CONTROL;

    /**
     * Builds the view tree, configures the main surface and the manifest verifier, then either
     * loads the fixture URL or runs retention maintenance and only afterwards handles the launch
     * intent, because cookie removal completes through an asynchronous callback.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Initialised before anything else in this method calls LogWriter.write.
        LogWriter.init(this);
        root = new FrameLayout(this);
        setContentView(root);
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The main surface starts with third-party cookies refused; only full views can be
        // configured to accept them.
        configure(web, false);
        // The bridge is registered before any load so the name exists when
        // installAdjustEventHook's script later calls it; rebuildWebSurface registers it again on
        // the replacement view.
        web.addJavascriptInterface(
            new AdjustEventJavascriptBridge(),
            "__ocmsAdjustBridge");
        navigator = new Navigator(new WebViewDestination(web));
        // The verifier is bound to the variant's site ID and decoded public key; Base64.decode
        // throws on malformed input, which would abort onCreate.
        manifestVerifier = new SignedDomainManifestVerifier(
            Variant.SITE_ID,
            Base64.decode(Variant.MANIFEST_PUBLIC_KEY_B64, Base64.DEFAULT));
        // Added after web, so the bar sits above the main surface in root's z-order.
        ensurePageProgress();
        final Intent initialIntent = getIntent();
        String debugWebSurfaceTestUrl = debugWebSurfaceTestUrl(initialIntent);
        if (debugWebSurfaceTestUrl != null) {
            targetOrigin = UrlPolicy.originOf(debugWebSurfaceTestUrl);
            lastSafeMainUrl = debugWebSurfaceTestUrl;
            LogWriter.write("web-surface.test",
                "loading HTTPS fixture origin=" + targetOrigin);
            new WebViewDestination(web).load(debugWebSurfaceTestUrl);
            return;
        }
        // The launch runs inside the maintenance callback; it may run synchronously when the
        // retention window has not expired, or later once cookie removal reports back.
        prepareRetainedWebStateBeforeLoad(new Runnable() {
            @Override public void run() {
                handleLaunchIntent(initialIntent, true);
            }
        });
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current for later reads, and handleLaunchIntent ignores an
        // intent without a deep link so the page is not reloaded.
        setIntent(intent);
        applyPgExperimentModeFromIntent(intent);

        handleLaunchIntent(intent, false);
    }

    /**
     * On the initial launch a start URL always loads, with or without a deep link; later intents
     * reload only when they carry an atocms deep link. The deep link is passed to the attribution
     * handler before its allowlisted fields are copied into the start URL.
     */
    private void handleLaunchIntent(Intent intent, boolean isInitialLaunch) {
        Uri deepLink = deepLinkFrom(intent);
        if (!isInitialLaunch && deepLink == null) return;

        if (deepLink != null) {
            LogWriter.write("deeplink", (isInitialLaunch ? "onCreate " : "onNewIntent ")
                + SafeLog.url(deepLink.toString()));
            processAdjustDeeplink(deepLink);
        }
        loadStartUrl(deepLink);
    }

    private static Uri deepLinkFrom(Intent intent) {
        // Only ACTION_VIEW intents whose data scheme is atocms, in any letter case, count as deep
        // links; anything else, including a null intent or null data, yields null.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        Uri data = intent.getData();
        return data != null && "atocms".equalsIgnoreCase(data.getScheme()) ? data : null;
    }

    /**
     * Load the last verified target immediately, then probe it in a background
     * thread and either refresh it with the remote PID or fail over.
     */
    private void loadStartUrl(final Uri deepLink) {
        // Claiming a new token and clearing the PID means threads from an earlier launch stop
        // applying, and route adds no PID until this launch resolves one.
        final int request = ++navigationRequest;
        remotePid = null;
        hideNativeFailover();
        final SignedDomainManifestVerifier.OwnedNavigationTarget initial =
            initialNavigationTarget();
        // With neither a retained candidate nor an acceptable bootstrap there is nothing to load,
        // so the native screen appears at once and no thread starts.
        if (initial == null) {
            LogWriter.write("nav.initial", "no verified bootstrap; no navigation");
            showFindConnection(request, deepLink);
            return;
        }
        // The first load carries no PID, because resolving one needs the network; attribution and
        // deep-link fields are still appended.
        final String startUrl = buildStartUrl(
            initial.url(), null, deepLink);
        loadResolvedStartUrl(request, initial.withSameOriginUrl(startUrl), "initial");
        // All network work runs on this thread: probe the shown candidate, then refresh from the
        // manifest or fail over, then resolve the PID, and post each UI effect back to the main
        // looper.
        new Thread(new Runnable() { public void run() {
            // Rate-limited probe: candidateHealth may refuse it, and an unvalidated network
            // returns offline, in both cases without any request.
            ProbeResult initialProbe = probeWithPolicy(ProbeTarget.fromOwned(initial), true);
            LogWriter.write("nav.initial-probe", "candidate=" + initial.candidateId()
                + " result=" + initialProbe.reason + " http=" + initialProbe.httpStatus);
            final SignedDomainManifestVerifier.OwnedNavigationTarget next;
            final String phase;
            if (initialProbe.passed()) {
                next = resolveStartTarget(initial);
                phase = "refresh";
            } else {
                // The load already started from the failed candidate is stopped on the UI thread,
                // but only if no newer navigation has begun meanwhile.
                new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
                    if (request != navigationRequest) return;
                    web.stopLoading();
                    LogWriter.write("nav.initial", "probe failed; stopped doomed load");
                }});
                next = findAutomaticFailover(initial);
                phase = "automatic-failover";
            }
            // resolveStartTarget falls back to the non-null initial target in every failure
            // branch, so in practice a null here comes from findAutomaticFailover and leads to the
            // native screen.
            if (next == null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() { showFindConnection(request, deepLink); }
                });
                return;
            }
            // The PID and attribution identifiers are gathered only after a target is chosen;
            // awaitAttributionIdentifiers can block this thread for up to the 2500 ms it passes.
            final String pid = resolvePid();
            awaitAttributionIdentifiers();
            final String refreshedUrl = buildStartUrl(next.url(), pid, deepLink);
            new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
                if (request != navigationRequest) return;
                remotePid = pid;
                // When candidate, PID and identifiers produce exactly the string already loading,
                // the page is left alone instead of being reloaded.
                if (refreshedUrl.equals(startUrl)) {
                    LogWriter.write("nav.refresh", "unchanged "
                        + SafeLog.url(refreshedUrl));
                } else {
                    loadResolvedStartUrl(request,
                        next.withSameOriginUrl(refreshedUrl), phase);
                }
            }});
        }}).start();
    }

    /**
     * Common end of every start path. It checks the token, drops the native screen, records the
     * target and its origin, then hands the target to the navigator. It must run on the UI thread
     * because it touches views.
     */
    private void loadResolvedStartUrl(
        int request,
        SignedDomainManifestVerifier.OwnedNavigationTarget target,
        String phase
    ) {
        if (request != navigationRequest) return;
        hideNativeFailover();
        activeTarget = target;
        // The origin is updated before navigate so that route and shouldInterceptRequest judge the
        // new load against the new gateway.
        targetOrigin = UrlPolicy.originOf(target.url());
        LogWriter.write("nav." + phase,
            "loading " + SafeLog.url(target.url()));
        LogWriter.write("ua", web.getSettings().getUserAgentString());
        navigator.navigate(target);
    }

    /**
     * Called from the UI thread, directly or posted. It stops and hides the main surface, marks
     * automatic failover as exhausted and draws the screen that failoverState now selects.
     */
    private void showFindConnection(int request, Uri deepLink) {
        if (request != navigationRequest) return;
        web.stopLoading();
        web.setVisibility(View.GONE);
        failoverState.automaticFailoverExhausted();
        renderNativeFailover(request, deepLink);
        LogWriter.write("nav.failover-ui", "automatic routes exhausted; native UI shown");
    }

    /**
     * Builds the overlay once and reuses it. Each call only updates the title, the spinner and the
     * button for failoverState.screen(). The button listener captures request and deepLink, so
     * pairing resumes the same navigation and deep link.
     */
    private void renderNativeFailover(final int request, final Uri deepLink) {
        if (nativeFailoverView == null) {
            nativeFailoverView = new LinearLayout(this);
            nativeFailoverView.setOrientation(LinearLayout.VERTICAL);
            nativeFailoverView.setGravity(Gravity.CENTER);
            nativeFailoverView.setPadding(dp(32), dp(32), dp(32), dp(32));
            nativeFailoverView.setBackgroundColor(0xFF111827);

            nativeFailoverTitle = new TextView(this);
            nativeFailoverTitle.setTextColor(0xFFFFFFFF);
            nativeFailoverTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            nativeFailoverTitle.setGravity(Gravity.CENTER);
            nativeFailoverView.addView(nativeFailoverTitle,
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            nativeFailoverProgress = new ProgressBar(this);
            LinearLayout.LayoutParams progressParams =
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progressParams.topMargin = dp(24);
            nativeFailoverView.addView(nativeFailoverProgress, progressParams);

            nativeFailoverAction = new Button(this);
            LinearLayout.LayoutParams actionParams =
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionParams.topMargin = dp(24);
            nativeFailoverView.addView(nativeFailoverAction, actionParams);
            // Added after web so it covers the page; hideNativeFailover removes it and nulls these
            // fields, so the next render builds a fresh overlay.
            root.addView(nativeFailoverView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        nativeFailoverTitle.setText(stringResource("failover_title"));
        // failoverState alone decides whether the button shows at all; the switch below only sets
        // its text, enabled state and listener.
        nativeFailoverAction.setVisibility(
            failoverState.actionButtonVisible()
                ? View.VISIBLE
                : View.GONE);
        switch (failoverState.screen()) {
        case FIND_CONNECTION:
            // Idle screen: the button starts manual pairing for the captured request.
            nativeFailoverProgress.setVisibility(View.GONE);
            nativeFailoverAction.setEnabled(true);
            nativeFailoverAction.setText(stringResource("failover_find_connection"));
            nativeFailoverAction.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    beginManualPairing(request, deepLink);
                }
            });
            break;
        case FINDING:
            // Pairing in progress: the button is disabled and has no listener, so repeated taps
            // cannot start parallel pairing threads.
            nativeFailoverProgress.setVisibility(View.VISIBLE);
            nativeFailoverAction.setEnabled(false);
            nativeFailoverAction.setText(stringResource("failover_finding"));
            nativeFailoverAction.setOnClickListener(null);
            break;
        case CONTACT_SUPPORT:
            // Every route has failed: the button opens the cached support URL, if one exists.
            nativeFailoverProgress.setVisibility(View.GONE);
            nativeFailoverAction.setEnabled(true);
            nativeFailoverAction.setText(stringResource("failover_contact_support"));
            nativeFailoverAction.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { openCachedSupportUrl(); }
            });
            break;
        default:
            break;
        }
    }

    private void beginManualPairing(final int request, final Uri deepLink) {
        // Proceeds only for the current request and when failoverState accepts the transition. The
        // FINDING screen is rendered before the worker starts, and the worker picks the
        // lowest-latency accepted candidate.
        if (request != navigationRequest || !failoverState.beginManualPairing()) return;

        renderNativeFailover(request, deepLink);

        new Thread(new Runnable() { public void run() {
            final SignedDomainManifestVerifier.OwnedNavigationTarget paired =
                findFastestPairingTarget();
            // No candidate passed or persistence failed: the state moves on to the support screen,
            // provided this request is still current.
            if (paired == null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
                    if (request != navigationRequest) return;
                    failoverState.manualPairingExhausted();
                    renderNativeFailover(request, deepLink);
                    LogWriter.write("nav.pairing", "all candidates exhausted; support shown");
                }});
                return;
            }
            final String pid = resolvePid();
            awaitAttributionIdentifiers();
            final String pairedUrl = buildStartUrl(paired.url(), pid, deepLink);
            new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
                if (request != navigationRequest) return;
                // The success state is recorded before loadResolvedStartUrl, which then calls
                // hideNativeFailover and resets the machine.
                failoverState.manualPairingSucceeded();
                remotePid = pid;
                loadResolvedStartUrl(request,
                    paired.withSameOriginUrl(pairedUrl), "manual-pairing");
            }});
        }}).start();
    }

    private void hideNativeFailover() {
        // Runs at the start of every navigation. It resets the state and restores the main surface
        // even when no overlay was ever built.
        failoverState.reset();
        if (web != null) web.setVisibility(View.VISIBLE);
        if (nativeFailoverView == null) return;
        root.removeView(nativeFailoverView);
        nativeFailoverView = null;
        nativeFailoverTitle = null;
        nativeFailoverProgress = null;
        nativeFailoverAction = null;
    }

    /** Stable resource lookup keeps displayed copy in values/strings.xml. */
    private int stringResource(String name) {
        // The lookup goes by name at run time; an absent name yields id 0, which throws instead of
        // showing blank text.
        int id = getResources().getIdentifier(name, "string", getPackageName());
        if (id == 0) throw new IllegalStateException("missing string resource " + name);
        return id;
    }

    private void openCachedSupportUrl() {
        // Reads the value cached by refreshSupportUrlAsync.
        String url = getSharedPreferences(PREFS, MODE_PRIVATE)
            .getString(KEY_SUPPORT_URL, "");
        // Without a cached HTTPS support URL this does nothing; no address is
        // fabricated or defaulted.
        String support = normalizeHttpsUrl(url, false);
        if (support == null) {
            LogWriter.write("support", "button pressed with no cached/default URL");
            return;
        }
        // CATEGORY_BROWSABLE limits the target to activities that accept browsable links; when no
        // handler exists the failure is only logged.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(support));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (Exception e) {
            LogWriter.write("support", "system browser unavailable: " + e);
        }
    }

    /** Final top-frame URL policy: PID first, then attribution identifiers, then deep-link fields. */
    private String buildStartUrl(
        String endpoint, String pid, Uri deepLink
    ) {
        // Example: given an endpoint with no query, PID P and deep link ?utm_source=s&x=1, the
        // endpoint gains the PID, then the attribution parameters, then utm_source=s, while x=1 is
        // dropped by the allowlist.
        return appendDeepLinkParams(appendAttributionParams(
            UrlPolicy.appendPid(endpoint, pid)), deepLink);
    }

    /**
     * Bottom-right LOG button. Long-press opens Android's share sheet to export
     * the log file.
     */
    private void addExportLogButton() {
        // Debug control: a tap only shows a hint toast, and a long press exports the log.
        Button b = new Button(this);
        b.setText("LOG");
        b.setTextColor(0xFFFFFFFF);
        b.setBackgroundColor(0xCC007A7A);
        b.setPadding(dp(10), dp(4), dp(10), dp(4));
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        // Anchored bottom-right, 80 dp above the bottom edge.
        fl.gravity = Gravity.END | Gravity.BOTTOM;
        fl.rightMargin = dp(8);
        fl.bottomMargin = dp(80);
        b.setLayoutParams(fl);

        b.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                exportLog();
                return true;
            }
        });
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Toast.makeText(MainActivity.this,
                    "長按 LOG 按鈕匯出日誌 / Long-press to export log",
                    Toast.LENGTH_SHORT).show();
            }
        });
        // 放在最後 → 在最上層
        root.addView(b);
    }

    private void addPgExperimentButton() {
        // Debug control pinned at the top-left. A tap opens the mode picker; a long press logs the
        // current mode, the surface and its effective cookie, cache and UA settings with the page
        // URL.
        pgExperimentButton = new Button(this);
        pgExperimentButton.setTextColor(0xFFFFFFFF);
        pgExperimentButton.setBackgroundColor(0xE6A00000);
        pgExperimentButton.setPadding(dp(10), dp(4), dp(10), dp(4));
        pgExperimentButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.leftMargin = dp(8);
        layoutParams.topMargin = dp(8);
        pgExperimentButton.setLayoutParams(layoutParams);

        pgExperimentButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showPgExperimentModePicker();
            }
        });
        pgExperimentButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                // The checkpoint describes the full view when one exists, since that is the
                // surface on top.
                WebView target = fullView != null ? fullView : web;
                String url = target == null ? null : target.getUrl();
                LogWriter.write("pg-experiment.checkpoint",
                    "mode=" + pgExperimentModeName()
                        + " surface=" + surfaceName(target)
                        + pgExperimentSurfaceSettings(target)
                        + " url=" + SafeLog.url(url));
                Toast.makeText(MainActivity.this,
                    "已標記畫面 / Checkpoint saved: " + pgExperimentModeName(),
                    Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        root.addView(pgExperimentButton);
        updatePgExperimentButton();
    }

    private void showPgExperimentModePicker() {
        // List position equals the mode value: bit 1 is cookie, bit 2 is cache and bit 4 is UA, so
        // entry 6 is cache plus UA.
        String[] items = new String[] {
            "0 控制組 / CONTROL",
            "1 Cookie only",
            "2 Cache profile only",
            "3 Cookie + Cache",
            "4 UA profile only",
            "5 Cookie + UA",
            "6 Cache + UA",
            "7 Cookie + Cache + UA"
        };
        new AlertDialog.Builder(this)
            .setTitle("PG 測試模式 / PG test mode")
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    applyPgExperimentMode(which, "picker");
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    private int pgExperimentModeFromName(String raw) {
        // Accepts a name in any case or a digit. For example "cookie_ua" or "5" gives 1|4 = 5 and
        // "both" gives 3, while null or an unknown value gives -1.
        if (raw == null) return -1;
        if ("CONTROL".equalsIgnoreCase(raw) || "0".equals(raw)) return PG_MODE_CONTROL;
        if ("COOKIE".equalsIgnoreCase(raw) || "1".equals(raw)) return PG_FACTOR_COOKIE;
        if ("CACHE".equalsIgnoreCase(raw) || "2".equals(raw)) return PG_FACTOR_CACHE;
        if ("COOKIE_CACHE".equalsIgnoreCase(raw)
                || "BOTH".equalsIgnoreCase(raw)
                || "3".equals(raw)) {
            return PG_FACTOR_COOKIE | PG_FACTOR_CACHE;
        }
        if ("UA".equalsIgnoreCase(raw) || "4".equals(raw)) return PG_FACTOR_UA;
        if ("COOKIE_UA".equalsIgnoreCase(raw) || "5".equals(raw)) {
            return PG_FACTOR_COOKIE | PG_FACTOR_UA;
        }
        if ("CACHE_UA".equalsIgnoreCase(raw) || "6".equals(raw)) {
            return PG_FACTOR_CACHE | PG_FACTOR_UA;
        }
        if ("ALL".equalsIgnoreCase(raw) || "7".equals(raw)) return PG_MODE_ALL;
        return -1;
    }

    private boolean pgExperimentUsesThirdPartyCookies() {
        return (pgExperimentMode & PG_FACTOR_COOKIE) != 0;
    }

    private boolean pgExperimentUsesDefaultCache() {
        return (pgExperimentMode & PG_FACTOR_CACHE) != 0;
    }

    private boolean pgExperimentUsesReferenceUa() {
        return (pgExperimentMode & PG_FACTOR_UA) != 0;
    }

    private String pgExperimentModeName() {
        // The default branch covers 0 and any value outside 1 to 7, so an unexpected mode is
        // reported as control.
        switch (pgExperimentMode) {
        case PG_FACTOR_COOKIE: return "1-COOKIE";
        case PG_FACTOR_CACHE: return "2-CACHE";
        case PG_FACTOR_COOKIE | PG_FACTOR_CACHE: return "3-COOKIE+CACHE";
        case PG_FACTOR_UA: return "4-UA";
        case PG_FACTOR_COOKIE | PG_FACTOR_UA: return "5-COOKIE+UA";
        case PG_FACTOR_CACHE | PG_FACTOR_UA: return "6-CACHE+UA";
        case PG_MODE_ALL: return "7-ALL";
        default: return "0-CONTROL";
        }
    }

    private void updatePgExperimentButton() {
        if (pgExperimentButton != null) {
            pgExperimentButton.setText("PG " + pgExperimentModeName());
        }
    }

    private void raisePgExperimentButton() {
        if (pgExperimentButton != null) pgExperimentButton.bringToFront();
    }

    /**
     * Reports the settings the surface really has, reading CookieManager and WebSettings, rather
     * than what the current mode asks for.
     */
    private String pgExperimentSurfaceSettings(WebView target) {
        if (target == null) {
            return " third_party_cookie=absent cache=absent ua=absent";
        }
        boolean thirdPartyCookies = CookieManager.getInstance()
                .acceptThirdPartyCookies(target);
        int cacheMode = target.getSettings().getCacheMode();
        return " third_party_cookie=" + thirdPartyCookies
                + " cache=" + cacheModeName(cacheMode)
                + " ua=" + pgExperimentUaProfile(target);
    }

    private static String pgExperimentUaProfile(WebView target) {
        if (target == null) return "absent";
        String userAgent = target.getSettings().getUserAgentString();
        // REFERENCE means an exact match with the reference UA, P7 means the suffix configure
        // appends is present at the end, and OTHER means neither.
        if (Variant.PG_REFERENCE_UA.equals(userAgent)) return "REFERENCE";
        if (userAgent != null && userAgent.endsWith(Variant.UA_SUFFIX)) {
            return "P7";
        }
        return "OTHER";
    }

    /**
     * Unknown cache modes are printed as their number.
     */
    private static String cacheModeName(int cacheMode) {
        if (cacheMode == WebSettings.LOAD_DEFAULT) return "LOAD_DEFAULT";
        if (cacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK) return "LOAD_CACHE_ELSE_NETWORK";
        if (cacheMode == WebSettings.LOAD_NO_CACHE) return "LOAD_NO_CACHE";
        return String.valueOf(cacheMode);
    }

    private int dp(int v) {
        // Density conversion truncated toward zero: at density 2.75, dp(4) gives 11.0, so 11 px,
        // and dp(10) gives 27.5, so 27 px.
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /**
     * Shares the log through a content URI whose authority is the package name plus .log, rather
     * than through a file path; FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read it. A
     * missing or empty file only shows a toast.
     */
    private void exportLog() {
        try {
            File f = LogWriter.getLogFile();
            if (f == null || !f.exists() || f.length() == 0L) {
                Toast.makeText(this, "尚無日誌 / No log yet", Toast.LENGTH_SHORT).show();
                return;
            }
            Uri uri = Uri.parse("content://" + getPackageName()
                + ".log/shell-log.txt");
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_SUBJECT,
                "OCMS Shell log — B7 — "
                    + getPackageName());
            send.putExtra(Intent.EXTRA_TEXT,
                "betso88 APK 測試日誌 (variant B7)\nbetso88 APK test log (variant B7)");
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, "分享日誌到 / Share log to");
            // NEW_TASK is set on the chooser before startActivity.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chooser);
        } catch (Exception e) {
            Log.e(TAG, "exportLog failed: " + e);
            Toast.makeText(this, "匯出失敗 / Export failed: " + e.getMessage(),
                Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("deprecation")
    private void configure(WebView w, boolean acceptThirdPartyCookies) {
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSaveFormData(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setSupportMultipleWindows(true);
        w.setBackgroundColor(0xFF000000);
        s.setAllowFileAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            s.setOffscreenPreRaster(true);
        }
        // 在預設 UA 後附加 hybrid App 標記
        s.setUserAgentString(s.getUserAgentString() + Variant.UA_SUFFIX);

        // Cookie acceptance is process-wide in CookieManager, while third-party acceptance is set
        // per WebView.
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(w, acceptThirdPartyCookies);
        // Each surface gets its own client instances; ShellDownloadListener remembers its source
        // view so download logs can name the surface.
        w.setWebViewClient(new ShellWebViewClient());
        w.setWebChromeClient(new ShellChromeClient());
        w.setDownloadListener(new ShellDownloadListener(w));
    }

    // PG experiment hooks are inactive in this build.
    private void applyPgExperimentMode(int requestedMode, String reason) {
    }

    private void applyPgExperimentModeFromIntent(Intent intent) {
    }

    private void logPgExperimentSettings(String reason) {
    }

    private String debugWebSurfaceTestUrl(Intent intent) {
        return null;
    }

    private void ensurePageProgress() {
        // Idempotent: later calls return early once the bar exists.
        if (pageProgress != null) return;
        pageProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pageProgress.setMax(100);
        pageProgress.setVisibility(ProgressBar.GONE);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(4));
        layout.gravity = Gravity.TOP;
        root.addView(pageProgress, layout);
    }

    private void updatePageProgress(WebView source, int progress) {
        // Popups are ignored, and while a full view exists the main surface is ignored too, so the
        // bar tracks the page on top.
        if (source != web && source != fullView) return;
        if (fullView != null && source != fullView) return;
        ensurePageProgress();
        pageProgress.setProgress(progress);
        pageProgress.setVisibility(progress >= 100 ? ProgressBar.GONE : ProgressBar.VISIBLE);
        // Raised on every update, because a full view added later would otherwise cover it.
        pageProgress.bringToFront();
        raisePgExperimentButton();
        // Bucket mapping: 0 stays 0, 1 to 99 becomes 1, and 100 or more becomes 100. For example
        // 0, 37, 64, 100 logs three lines, for 0, 37 and 100.
        int bucket = progress >= 100 ? 100 : (progress > 0 ? 1 : 0);
        int last = source == web ? mainProgressBucket : fullProgressBucket;
        if (bucket != last) {
            LogWriter.write("web-progress", "surface=" + surfaceName(source)
                + " progress=" + progress
                + " state=" + (progress >= 100 ? "complete" : "loading"));
            if (source == web) mainProgressBucket = bucket; else fullProgressBucket = bucket;
        }
    }

    private String surfaceName(WebView source) {
        // Any view other than the two tracked surfaces is reported as popup.
        return source == web ? "main" : source == fullView ? "full" : "popup";
    }

    /**
     * Clear the HTTP cache on every cold launch and, once the retention window
     * has expired, also remove form data, history, web storage and cookies
     * before running the callback.
     */
    private void prepareRetainedWebStateBeforeLoad(final Runnable afterMaintenance) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // A missing epoch reads as 0, and RetentionPolicy.isExpired decides what that means.
        long epoch = prefs.getLong(KEY_WEB_STATE_EPOCH_MS, 0);
        web.clearCache(true);
        if (!RetentionPolicy.isExpired(epoch, now)) {
            afterMaintenance.run();
            return;
        }
        // commit() writes synchronously before the wipe starts, so the next retention window is
        // measured from this launch.
        prefs.edit().putLong(KEY_WEB_STATE_EPOCH_MS, now).commit();
        web.clearFormData();
        web.clearHistory();
        WebStorage.getInstance().deleteAllData();
        // afterMaintenance waits for cookie removal to finish; the flush pushes the removal to
        // storage before the launch continues.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override public void onReceiveValue(Boolean removed) {
                CookieManager.getInstance().flush();
                LogWriter.write("retention", "expired web state removed; new fixed window=30d");
                afterMaintenance.run();
            }
        });
    }

    /**
     * Fetch the signed domain manifest, probe its candidates in order and
     * persist the first accepted one; otherwise keep the given target.
     */
    private SignedDomainManifestVerifier.OwnedNavigationTarget resolveStartTarget(
        SignedDomainManifestVerifier.OwnedNavigationTarget initial
    ) {
        // Runs on the background thread. Every failure, including exceptions from fetch, parse or
        // verify, returns the initial target, so the caller always has a target to load.
        try {
            String endpoint = normalizeHttpsUrl(
                "https://edge-bootstrap.example/v1/sites/betso88/domain", false);
            if (endpoint == null) {
                LogWriter.write("nav.manifest", "rejected non-HTTPS manifest endpoint");
                return initial;
            }
            byte[] envelopeBytes = fetchManifestBytes(endpoint);
            SignedDomainManifestVerifier.Envelope envelope =
                SignedDomainManifestCodec.parse(envelopeBytes);
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            // The last persisted generation and the current time in seconds are passed to verify
            // together with the envelope.
            long minimumGeneration = prefs.getLong(KEY_MANIFEST_GENERATION, 0);
            long now = System.currentTimeMillis() / 1_000L;
            SignedDomainManifestVerifier.Verification verified = manifestVerifier.verify(
                envelope, minimumGeneration, now);
            if (!verified.accepted) {
                LogWriter.write("nav.manifest", "rejected reason=" + verified.reason);
                return initial;
            }
            // Candidates are probed in manifest order, and the first one that passes the probe and
            // the gate is chosen; later candidates are not probed after that.
            for (SignedDomainManifestVerifier.OwnedNavigationTarget candidate :
                    verified.domains.targets()) {
                ProbeResult probe = probeWithPolicy(ProbeTarget.fromOwned(candidate));
                LogWriter.write("nav.probe", "candidate=" + candidate.candidateId()
                    + " result=" + probe.reason
                    + " http=" + probe.httpStatus);
                CandidateNavigationGate.Decision decision =
                    CandidateNavigationGate.evaluate(verified.domains, probe);
                if (!decision.accepted) {
                    LogWriter.write("nav.probe", "rejected reason=" + decision.reason);
                    continue;
                }
                // The pick is persisted before it is returned. If the commit fails, initial is
                // returned rather than trying the next candidate.
                if (rememberVerifiedNavigation(
                    envelopeBytes, verified.domains.generation, decision.target)) {
                    LogWriter.write("nav.manifest", "selected id="
                        + candidate.candidateId()
                        + " generation=" + candidate.generation());
                    return decision.target;
                }
                LogWriter.write("nav.manifest", "persistence failed; retaining LKG");
                return initial;
            }
            LogWriter.write("nav.manifest", "no probe-passed candidate; retaining LKG");
            return initial;
        } catch (Exception e) {
            LogWriter.write("nav.manifest", "unavailable; retaining verified LKG: " + e);
            return initial;
        }
    }

    private SignedDomainManifestVerifier.OwnedNavigationTarget findAutomaticFailover(
        SignedDomainManifestVerifier.OwnedNavigationTarget failedInitial
    ) {
        // Null only when fresh, retained and bootstrap manifests were all rejected; the caller
        // then shows the native screen.
        final VerifiedCandidates verified = loadVerifiedCandidates();
        if (verified == null) return null;
        // The selector receives the failed target, a prober doing rate-limited probes with
        // logging, and a committer that persists its pick together with the exact envelope bytes
        // it came from; a false commit is reported back to the selector.
        return AutomaticFailoverSelector.select(
            verified.domains,
            failedInitial,
            new AutomaticFailoverSelector.Prober() {
                @Override public ProbeResult probe(
                    SignedDomainManifestVerifier.OwnedNavigationTarget candidate
                ) {
                    ProbeResult result =
                        probeWithPolicy(ProbeTarget.fromOwned(candidate), true);
                    LogWriter.write("nav.auto-failover", "candidate="
                        + candidate.candidateId()
                        + " result=" + result.reason
                        + " http=" + result.httpStatus);
                    return result;
                }
            },
            new AutomaticFailoverSelector.Committer() {
                @Override public boolean commit(
                    SignedDomainManifestVerifier.OwnedNavigationTarget target
                ) {
                    boolean persisted = rememberVerifiedNavigation(
                        verified.rawEnvelope, verified.domains.generation, target);
                    if (!persisted) {
                        LogWriter.write("nav.auto-failover", "persistence failed");
                    }
                    return persisted;
                }
            });
    }

    /**
     * Probes every candidate without rate limiting and times each with the monotonic
     * elapsedRealtime clock, keeping the accepted candidate with the lowest latency; on a tie the
     * earlier one stays. Example: accepted A at 300 ms, rejected B at 120 ms, accepted C at 180 ms
     * selects C. A failed first probe adds its retry pause to the latency.
     */
    private SignedDomainManifestVerifier.OwnedNavigationTarget findFastestPairingTarget() {
        VerifiedCandidates verified = loadVerifiedCandidates();
        if (verified == null) return null;

        SignedDomainManifestVerifier.OwnedNavigationTarget selected = null;
        long fastestLatencyMs = Long.MAX_VALUE;
        for (SignedDomainManifestVerifier.OwnedNavigationTarget candidate :
                verified.domains.targets()) {
            long started = SystemClock.elapsedRealtime();
            ProbeResult result = probeWithPolicy(ProbeTarget.fromOwned(candidate), false);
            long latencyMs = SystemClock.elapsedRealtime() - started;
            CandidateNavigationGate.Decision decision =
                CandidateNavigationGate.evaluate(verified.domains, result);
            LogWriter.write("nav.manual-probe", "candidate=" + candidate.candidateId()
                + " result=" + result.reason
                + " http=" + result.httpStatus
                + " latency_ms=" + latencyMs);
            if (decision.accepted && latencyMs < fastestLatencyMs) {
                selected = decision.target;
                fastestLatencyMs = latencyMs;
            }
        }

        if (selected == null) return null;
        // The pick is persisted before it is returned; a failed commit yields null, which leads to
        // the support screen.
        if (!rememberVerifiedNavigation(
            verified.rawEnvelope, verified.domains.generation, selected)) {
            LogWriter.write("nav.manual-probe", "persistence failed");
            return null;
        }
        LogWriter.write("nav.manual-probe", "selected=" + selected.candidateId()
            + " latency_ms=" + fastestLatencyMs);
        return selected;
    }

    private VerifiedCandidates loadVerifiedCandidates() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The same generation floor applies to all three sources below.
        long minimumGeneration = prefs.getLong(KEY_MANIFEST_GENERATION, 0);
        // Prefer a fresh signed candidate set, then the retained one, then the
        // embedded bootstrap.
        try {
            String endpoint = normalizeHttpsUrl(
                "https://edge-bootstrap.example/v1/sites/betso88/domain", false);
            if (endpoint != null) {
                byte[] raw = fetchManifestBytes(endpoint);
                long now = System.currentTimeMillis() / 1_000L;
                SignedDomainManifestVerifier.Verification verification =
                    manifestVerifier.verify(SignedDomainManifestCodec.parse(raw),
                        minimumGeneration, now);
                if (verification.accepted) {
                    return new VerifiedCandidates(raw, verification.domains);
                }
                LogWriter.write("nav.candidates",
                    "fresh manifest rejected reason=" + verification.reason);
            }
        } catch (Exception e) {
            LogWriter.write("nav.candidates", "fresh manifest unavailable: " + e);
        }

        // Retained bytes must also match the stored SHA-256 hex before they are accepted.
        String cachedB64 = prefs.getString(KEY_MANIFEST_BYTES_B64, null);
        if (cachedB64 != null) {
            try {
                byte[] cached = Base64.decode(cachedB64, Base64.DEFAULT);
                long now = System.currentTimeMillis() / 1_000L;
                SignedDomainManifestVerifier.Verification verification =
                    manifestVerifier.verifyRetained(
                        SignedDomainManifestCodec.parse(cached), minimumGeneration,
                        prefs.getString(KEY_MANIFEST_SHA256, null), now);
                if (verification.accepted) {
                    return new VerifiedCandidates(cached, verification.domains);
                }
                LogWriter.write("nav.candidates",
                    "retained manifest rejected reason=" + verification.reason);
            } catch (Exception e) {
                LogWriter.write("nav.candidates", "retained manifest unreadable: " + e);
            }
        }

        // compiled holds the raw bytes that will be stored if a candidate from this set is
        // committed, while verification parses its own copy through bootstrapEnvelope.
        byte[] compiled = Base64.decode(Variant.BOOTSTRAP_MANIFEST_B64, Base64.DEFAULT);
        SignedDomainManifestVerifier.Verification verification =
            manifestVerifier.verify(bootstrapEnvelope(), minimumGeneration,
                System.currentTimeMillis() / 1_000L);
        if (!verification.accepted) {
            LogWriter.write("nav.candidates",
                "bootstrap rejected reason=" + verification.reason);
            return null;
        }
        return new VerifiedCandidates(compiled, verification.domains);
    }

    private boolean rememberVerifiedNavigation(
        byte[] rawEnvelope,
        long generation,
        SignedDomainManifestVerifier.OwnedNavigationTarget target
    ) {
        // Envelope, generation, hash and candidate id go into one editor and commit, so they
        // change together; the return value is commit's success. NO_WRAP keeps the Base64 on one
        // line, and readers decode it with DEFAULT.
        return getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit()
            .putString(KEY_MANIFEST_BYTES_B64,
                Base64.encodeToString(rawEnvelope, Base64.NO_WRAP))
            .putLong(KEY_MANIFEST_GENERATION, generation)
            .putString(KEY_MANIFEST_SHA256,
                SignedDomainManifestVerifier.sha256Hex(rawEnvelope))
            .putString(KEY_NAVIGATION_CANDIDATE_ID, target.candidateId())
            .commit();
    }

    /** Prefer the last exact candidate that passed the probe chain. */
    private SignedDomainManifestVerifier.OwnedNavigationTarget initialNavigationTarget() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String encoded = prefs.getString(KEY_MANIFEST_BYTES_B64, null);
        // Retained path: the stored envelope is checked against its stored generation and hash,
        // and then the exact stored candidate id is looked up; any miss or exception falls through
        // to the bootstrap.
        if (encoded != null) {
            try {
                byte[] cached = Base64.decode(encoded, Base64.DEFAULT);
                long generation = prefs.getLong(KEY_MANIFEST_GENERATION, 0);
                String expectedSha = prefs.getString(KEY_MANIFEST_SHA256, null);
                SignedDomainManifestVerifier.Verification verified =
                    manifestVerifier.verifyRetained(
                        SignedDomainManifestCodec.parse(cached),
                        generation, expectedSha,
                        System.currentTimeMillis() / 1_000L);
                if (verified.accepted) {
                    String candidateId = prefs.getString(
                        KEY_NAVIGATION_CANDIDATE_ID, "");
                    if (candidateId.length() > 0) {
                        SignedDomainManifestVerifier.OwnedNavigationTarget exact =
                            verified.domains.find(candidateId);
                        if (exact != null) return exact;
                    }
                    LogWriter.write("nav.lkg",
                        "cached manifest has no probe-approved candidate");
                }
                LogWriter.write("nav.lkg",
                    "cached manifest rejected reason=" + verified.reason);
            } catch (Exception e) {
                LogWriter.write("nav.lkg", "cached manifest unreadable: " + e);
            }
        }

        // Bootstrap path: its first target is used without a probe, and the persisted generation
        // still acts as the floor.
        long minimumGeneration = prefs.getLong(KEY_MANIFEST_GENERATION, 0);
        SignedDomainManifestVerifier.Verification verified =
            manifestVerifier.verify(bootstrapEnvelope(), minimumGeneration,
                System.currentTimeMillis() / 1_000L);
        if (!verified.accepted) {
            LogWriter.write("nav.bootstrap", "rejected reason=" + verified.reason);
            return null;
        }
        return verified.domains.targets().get(0);
    }

    private static SignedDomainManifestVerifier.Envelope bootstrapEnvelope() {
        // A parse failure surfaces as an unchecked IllegalStateException; neither caller in this
        // class catches it.
        try {
            return SignedDomainManifestCodec.parse(
                Base64.decode(Variant.BOOTSTRAP_MANIFEST_B64, Base64.DEFAULT));
        } catch (Exception e) {
            throw new IllegalStateException("invalid embedded OCMF1 bootstrap", e);
        }
    }

    /**
     * Keeps the exact bytes that a verified set came from, so committing a candidate stores the
     * envelope whose hash later retained verification expects.
     */
    private static final class VerifiedCandidates {
        final byte[] rawEnvelope;
        final SignedDomainManifestVerifier.VerifiedDomainSet domains;

        VerifiedCandidates(
            byte[] rawEnvelope,
            SignedDomainManifestVerifier.VerifiedDomainSet domains
        ) {
            this.rawEnvelope = rawEnvelope;
            this.domains = domains;
        }
    }

    /** HTTPS is the only accepted remote transport origin. */
    private static String normalizeHttpsUrl(String raw, boolean allowHostOnly) {
        // Returns the trimmed input unchanged when it parses as https with a non-empty host and no
        // user info, and null otherwise, also when parsing throws.
        if (raw == null) return null;
        String candidate = raw.trim();
        if (candidate.length() == 0) return null;
        if (allowHostOnly && candidate.indexOf("://") < 0) {
            if (!candidate.matches("[A-Za-z0-9.-]+(?::[0-9]{1,5})?")) return null;
            candidate = "https://" + candidate + "/";
        }
        try {
            Uri parsed = Uri.parse(candidate);
            if (!"https".equalsIgnoreCase(parsed.getScheme())
                || parsed.getHost() == null
                || parsed.getHost().length() == 0
                || parsed.getUserInfo() != null) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        return candidate;
    }

    private static String fetchJson(String endpoint) throws Exception {
        // The body is decoded as UTF-8 and capped at 64 KiB (65536 bytes).
        return new String(
            fetchBytes(endpoint, JSON_CONFIG_MAX_BYTES, "application/json"), "UTF-8");
    }

    private static byte[] fetchManifestBytes(String endpoint) throws Exception {
        // Manifests are capped at 16 KiB (16384 bytes) and requested with the domain-manifest
        // media type.
        return fetchBytes(endpoint, 16384, DOMAIN_MANIFEST_MEDIA_TYPE);
    }

    private static byte[] fetchBytes(String endpoint, int maximumBytes, String accept)
        throws Exception {
        // One GET with redirects not followed, caches off and identity encoding; any status other
        // than 200, including a redirect, throws with the code in its message.
        HttpURLConnection conn =
            (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            conn.setConnectTimeout(CONFIG_TIMEOUT_MS);
            conn.setReadTimeout(CONFIG_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            conn.setRequestProperty("Accept", accept);
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Cache-Control", "no-store");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IllegalStateException("HTTP " + code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // The limit is checked before each write. With a 16384-byte cap, four full
                // 4096-byte reads reach exactly 16384, and any further byte throws.
                if (out.size() + read > maximumBytes) {
                    in.close();
                    throw new IllegalStateException("config too large");
                }
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } finally {
            // The connection is released in finally, whether the read succeeded or threw.
            conn.disconnect();
        }
    }

    private ProbeResult probeWithPolicy(ProbeTarget target) {
        // Callers that omit the flag get rate limiting.
        return probeWithPolicy(target, true);
    }

    private ProbeResult probeWithPolicy(ProbeTarget target, boolean rateLimit) {
        // Up to two probes are made. Offline and cancelled results carry status 0 and make no
        // request, and the rate-limit check happens only before the first attempt.
        if (!isNetworkValidated()) {
            return new ProbeResult(target, "offline", 0, "");
        }

        long now = System.currentTimeMillis();
        if (rateLimit && !candidateHealth.canAttempt(target.candidateId, now)) {
            return new ProbeResult(target, "cancelled", 0, "");
        }

        HttpsCanaryProbe probe = new HttpsCanaryProbe(CONFIG_TIMEOUT_MS);
        ProbeResult result = probe.probeOnce(target);
        // The first attempt is recorded in candidateHealth before its result is examined.
        candidateHealth.record(target.candidateId, result, now);
        if (result.passed()) return result;

        try {
            // After a failed first attempt the thread pauses 75 to 225 ms, because nextInt's upper
            // bound is exclusive, before trying once more.
            Thread.sleep(ThreadLocalRandom.current().nextInt(75, 226));
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the owning thread can still see it.
            Thread.currentThread().interrupt();
            return new ProbeResult(target, "cancelled", 0, "");
        }
        // Connectivity is checked again after the pause, so a network lost meanwhile reports
        // offline instead of a second failure.
        if (!isNetworkValidated()) {
            return new ProbeResult(target, "offline", 0, "");
        }

        ProbeResult retry = probe.probeOnce(target);
        candidateHealth.record(target.candidateId, retry, System.currentTimeMillis());
        return retry;
    }

    private boolean isNetworkValidated() {
        // Below API 23 this always returns false, so every probe there reports offline. Otherwise
        // the active network must have both INTERNET and VALIDATED, which a captive portal lacks
        // before sign-in.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        ConnectivityManager connectivity =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) return false;
        Network active = connectivity.getActiveNetwork();
        if (active == null) return false;
        NetworkCapabilities capabilities =
            connectivity.getNetworkCapabilities(active);
        return capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Resolve the PID:
     *  1) request the remote config
     *  2) read the pid field from the payload
     *  3) fall back to the bootstrap PID on network or JSON failure
     *
     * The remote value is not cached.
     */
    private static String resolvePid() {
        // The bootstrap PID, filtered by PidPolicy.accept, is the fallback for every failure; only
        // PidPolicy.resolve can produce the null result that is logged as missing.
        String defaultPid = PidPolicy.accept(Variant.BOOTSTRAP_PID);
        try {
            String endpoint = normalizeHttpsUrl(
                "https://edge-bootstrap.example/v1/sites/betso88/pid", false);
            if (endpoint == null) {
                LogWriter.write("pid.config", "rejected non-HTTPS endpoint");
                return defaultPid;
            }
            JSONObject j = new JSONObject(fetchJson(endpoint));
            // A missing pid field becomes an empty string, and PidPolicy.resolve decides between
            // it and the default.
            String remote = PidPolicy.resolve(j.optString("pid", ""), defaultPid);
            if (remote == null) {
                LogWriter.write("pid.config", "missing remote and bootstrap pid");
                return null;
            }
            LogWriter.write("pid.config", "loaded pid=" + remote);
            return remote;
        } catch (Exception e) {
            LogWriter.write("pid.config", "remote unavailable; using bootstrap pid: " + e);
            return defaultPid;
        }
    }

    /** Refresh support URL asynchronously and retain the final HTTPS cache. */
    private void refreshSupportUrlAsync() {
        // Started from onPageFinished for each same-origin page, so each such page load begins one
        // thread and one request.
        new Thread(new Runnable() { @Override public void run() {
            try {
                String endpoint = normalizeHttpsUrl(
                    "https://edge-bootstrap.example/v1/sites/betso88/support", false);
                if (endpoint == null) {
                    LogWriter.write("support.config", "rejected non-HTTPS endpoint");
                    return;
                }
                JSONObject config = new JSONObject(fetchJson(endpoint));
                // Accept either `url` or `support_url`.
                String candidate = normalizeHttpsUrl(
                    config.optString("url", config.optString("support_url", "")), false);
                if (candidate == null) {
                    LogWriter.write("support.config", "missing or non-HTTPS URL; cache retained");
                    return;
                }
                // Only a URL that passed normalizeHttpsUrl is written, which is what
                // openCachedSupportUrl relies on.
                boolean committed = getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString(KEY_SUPPORT_URL, candidate).commit();
                LogWriter.write("support.config",
                    committed ? "cached" : "cache write failed");
            } catch (Exception e) {
                LogWriter.write("support.config", "unavailable; cache retained: " + e);
            }
        }}).start();
    }

    /** Append current attribution and per-installation Adjust IDs to the start URL. */
    private String appendAttributionParams(String base) {
        try {
            // Calls a static method by name through reflection; any failure, such as a missing
            // class or method or an exception thrown inside, leaves the URL unchanged.
            return (String) Class.forName("com.ixvevex.ocmsshell.ShellApplication")
                .getMethod("appendAttributionParams", String.class).invoke(null, base);
        } catch (Exception e) {
            LogWriter.write("adjust-id", "start URL parameter injection failed: " + e);
            return base;
        }
    }

    private void awaitAttributionIdentifiers() {
        try {
            // The wait bound is passed as a long of 2500; a failure is only logged, so navigation
            // continues without the identifiers.
            Class.forName("com.ixvevex.ocmsshell.ShellApplication")
                .getMethod("awaitAttributionIdentifiers", long.class)
                .invoke(null, 2500L);
        } catch (Exception e) {
            LogWriter.write("adjust-id", "identifier wait unavailable: " + e);
        }
    }

    /**
     * Names must match exactly and are case-sensitive; utm_ parameters are admitted separately by
     * prefix.
     */
    private static final Set<String> DEEP_LINK_QUERY_ALLOWLIST =
        new HashSet<String>(Arrays.asList(
            "click_id", "at_click", "adjust_reftag", "adjust_t", "adj_t"));

    /**
     * Copy only allowlisted attribution fields and `utm_*` parameters from the
     * deep link into the start URL.
     */
    private static String appendDeepLinkParams(String url, Uri deepLink) {
        // Appends and never replaces: a name already on the URL gains another occurrence, and a
        // multi-valued parameter keeps every value in order. For example
        // ?click_id=a&click_id=b&foo=1 adds click_id=a&click_id=b.
        if (deepLink == null) {
            return url;
        }
        Uri target = Uri.parse(url);
        Uri.Builder out = target.buildUpon();
        for (String name : deepLink.getQueryParameterNames()) {
            if (!isAllowedDeepLinkParameter(name)) {
                continue;
            }
            for (String value : deepLink.getQueryParameters(name)) {
                out.appendQueryParameter(name, value);
            }
        }
        return out.build().toString();
    }

    private static boolean isAllowedDeepLinkParameter(String name) {
        // The length test rejects a bare "utm_" while accepting names such as utm_source.
        return DEEP_LINK_QUERY_ALLOWLIST.contains(name)
            || (name != null && name.length() > 4 && name.startsWith("utm_"));
    }

    /** Forward the deep link to ShellApplication.processDeeplink via reflection. */
    private void processAdjustDeeplink(Uri uri) {
        try {
            // The activity itself is passed as the Context, and a failure is logged to logcat
            // only.
            Class.forName("com.ixvevex.ocmsshell.ShellApplication")
                .getMethod("processDeeplink", Context.class, Uri.class)
                .invoke(null, this, uri);
        } catch (Exception e) {
            Log.e(TAG, "Adjust deep link processing failed", e);
        }
    }

    // ------------------------------------------------------------- web errors
    private void showWebError(final WebView source, final int errorCode, String description) {
        // Popups are ignored. The overlay is drawn 150 ms later on the source's message queue, and
        // only if the source is still a tracked surface, so an error from a view replaced
        // meanwhile draws nothing.
        if (source != web && source != fullView) return;
        LogWriter.write("web-error", "surface=" + surfaceName(source)
            + " code=" + errorCode + " description=" + trunc(description, 120));
        source.postDelayed(new Runnable() { public void run() {
            if (source == web || source == fullView) {
                renderWebError(source, errorCode);
            }
        }}, 150L);
    }

    private void renderWebError(WebView owner, int errorCode) {
        // Only one overlay exists: a new error replaces the previous overlay, whichever surface
        // owned it.
        if (webErrorView != null) root.removeView(webErrorView);
        webErrorOwner = owner;
        webErrorView = new TextView(this);
        webErrorView.setText("頁面載入失敗，請稍後重試\nPage failed to load ("
            + errorCode + ")");
        webErrorView.setTextColor(0xFFFFFFFF);
        webErrorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        webErrorView.setGravity(Gravity.CENTER);
        webErrorView.setPadding(dp(28), dp(28), dp(28), dp(28));
        webErrorView.setBackgroundColor(0xEE7F1D1D);
        root.addView(webErrorView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // bringToFront keeps the overlay above a full view added before it, and the progress bar
        // is hidden so it does not show over the error.
        webErrorView.bringToFront();
        if (pageProgress != null) pageProgress.setVisibility(ProgressBar.GONE);
    }

    private void clearWebError(WebView view) {
        // Keyed on the owner, so a page start in one surface never clears another surface's error.
        if (webErrorView != null && webErrorOwner == view) {
            root.removeView(webErrorView);
            webErrorView = null;
            webErrorOwner = null;
        }
    }

    /**
     * Recreate a WebView whose renderer process is gone and reload its last
     * safe content; popup surfaces are simply discarded.
     */
    private void rebuildWebSurface(WebView view) {
        // The main surface is rebuilt at index 0 so it stays below the full view, the overlays and
        // the progress bar. The bridge and the navigator are rebound to the new instance, and the
        // last https page is reloaded.
        if (view == web) {
            root.removeView(view);
            view.destroy();
            web = new WebView(this);
            configure(web, false);
            web.addJavascriptInterface(
                new AdjustEventJavascriptBridge(),
                "__ocmsAdjustBridge");
            root.addView(web, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            navigator = new Navigator(new WebViewDestination(web));
            // The error overlay is looked up by the destroyed view, which is still recorded as its
            // owner.
            clearWebError(view);
            if (lastSafeMainUrl != null) {
                new WebViewDestination(web).load(lastSafeMainUrl);
            }
            LogWriter.write("web-renderer", "rebuilt surface=main reload="
                + (lastSafeMainUrl != null));
            return;
        }
        if (view == fullView) {
            root.removeView(view);
            view.destroy();
            fullView = new WebView(this);
            // A rebuilt full view always accepts third-party cookies, and stored HTML takes
            // priority over the stored URL.
            configure(fullView, true);
            logPgExperimentSettings("renderer-rebuild");
            root.addView(fullView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (lastFullViewHtml != null) {
                fullView.loadDataWithBaseURL("https://www.site-host.example:443/",
                        lastFullViewHtml, "text/html", "UTF-8", null);
            } else if (lastSafeFullUrl != null) {
                new WebViewDestination(fullView).load(lastSafeFullUrl);
            }
            LogWriter.write("web-renderer", "rebuilt surface=full reload="
                + (lastFullViewHtml != null || lastSafeFullUrl != null));
            return;
        }
        // Any other view is a popup from onCreateWindow that was never added to root, so it is
        // only destroyed.
        view.destroy();
        LogWriter.write("web-renderer", "discarded invisible popup surface");
    }

    // ----------------------------------------------------------------- routing
    private boolean route(WebView view, String url) {
        // Handles every top-level navigation in the main and full views: true means handled here
        // and the WebView must not load it, false lets the WebView load it. Checks run in a fixed
        // order: owned cleartext block, native bridge, intent:, http and https, then any other
        // scheme goes to the system.
        LogWriter.write("route", SafeLog.url(url));

        if (UrlPolicy.isOwnedCleartext(targetOrigin, url)) {
            LogWriter.write("cleartext", "blocked owned cleartext navigation");
            return true;
        }

        // native:// 一律攔截，絕不讓 WebView 嘗試連線；只有目前 Gateway 同源的頁面可使用 bridge
        if (url.startsWith("native://")) {
            // view.getUrl() is the page making the call, so a bridge call from any other origin is
            // swallowed without effect.
            if (UrlPolicy.sameOrigin(targetOrigin, view.getUrl())) handleNative(url);
            return true;
        }

        if (url.startsWith("intent:")) {
            try {
                // setComponent(null) together with BROWSABLE prevents the parsed intent from
                // naming an explicit component.
                Intent in = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                in.addCategory(Intent.CATEGORY_BROWSABLE);
                in.setComponent(null);
                startActivity(in);
            } catch (Exception e) { Log.w(TAG, "intent:// failed " + e); }
            return true;
        }
        if (url.startsWith("http")) {
            // contains() matches isblank=true anywhere in the URL string, including inside another
            // parameter's value, and sends it to the full view.
            if (url.contains("isblank=true")) { openFullView(url); return true; }
            // 同源 Gateway 導航若尚未帶 pid，補上後重新載入。
            if (remotePid != null && UrlPolicy.sameOrigin(targetOrigin, url)) {
                String withPid = UrlPolicy.maybeAppendPid(targetOrigin, url, remotePid);
                if (!withPid.equals(url)) {
                    LogWriter.write("route.pid", SafeLog.url(withPid));
                    // A fresh Navigator bound to the requesting view, so a PID reload inside a
                    // full view stays in the full view.
                    new Navigator(new WebViewDestination(view))
                            .navigate(activeTarget.withSameOriginUrl(withPid));
                    return true;
                }
            }
            return false;   // WebView 自己載入
        }
        // 其他 scheme（tel:、mailto: …）交系統
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { Log.w(TAG, "no handler for " + SafeLog.url(url)); }
        return true;
    }

    /** 解析並回應 native:// bridge。path 由 authority(首段)+path 組成。 */
    private void handleNative(String url) {
        Uri u = Uri.parse(url);
        String auth = u.getAuthority() == null ? "" : u.getAuthority();
        String path = auth + u.getPath();
        // The uuid route is matched by case-sensitive prefix before lower-casing, and the callback
        // name defaults to getUUID when absent or empty.
        if (path.startsWith("app/uuid")) {
            String cb = u.getQueryParameter("callback");
            if (cb == null || cb.length() == 0) cb = "getUUID";
            callback(cb, deviceUuid());
            return;
        }

        // bridge path 必須整段比對，只接受無前綴或 `v2/` 版本。
        final String p = path.toLowerCase();

        if (p.equals("webview/openfullview") || p.equals("webview/v2/openfullview")) {
            // htmlcode=true → 參數為 base64 編碼 HTML 文件；否則為（可能編碼的）網址。
            // isblank=true 的網址交系統瀏覽器。
            boolean useHtml = u.getBooleanQueryParameter("htmlcode", false);
            if (useHtml) {
                LogWriter.write("openfullview.html", "path=" + p);
                openFullViewWithHtml(decodeBridgeHtml(u));
            } else {
                String t = decodeBridgeUrl(u);
                boolean blank = u.getBooleanQueryParameter("isblank", false);
                LogWriter.write(blank ? "openExternal" : "openfullview",
                        "path=" + p + " → " + SafeLog.url(t));
                if (blank) openExternalBrowser(t); else openFullView(t);
            }
            return;
        }
        if (p.equals("webview/closefullview") || p.equals("webview/v2/closefullview")) {
            closeFullView();
            return;
        }
        // With html or htmlcode present the game is loaded as an inline document; otherwise url is
        // decoded and opened in the full view. The platform value is only logged as present or
        // absent.
        if (p.equals("webview/game/launch") || p.equals("webview/v2/game/launch")
                || p.equals("app/game/launch") || p.equals("app/v2/game/launch")) {
            final String platform = u.getQueryParameter("platform");
            final boolean hasGameHtml = u.getQueryParameter("htmlcode") != null
                    || u.getQueryParameter("html") != null;
            if (hasGameHtml) {
                LogWriter.write("game.html", "path=" + p
                        + " platform_present=" + (platform != null && platform.length() > 0));
                openFullViewWithHtml(decodeBridgeHtml(u));
                return;
            }
            String gameUrl = decodeBridgeUrl(u);
            LogWriter.write("game.url", "path=" + p
                    + " platform_present=" + (platform != null && platform.length() > 0)
                    + " → " + SafeLog.url(gameUrl));
            openFullView(gameUrl);
            return;
        }
        // Known no-op paths are acknowledged in the log; anything else is logged as unhandled and
        // otherwise ignored.
        if (NativeBridgePolicy.isNoOpPath(p)) {
            LogWriter.write("noop", p);
            return;
        }
        LogWriter.write("UNHANDLED", SafeLog.url(url));
        Log.e(TAG, "UNHANDLED native:// route -> " + SafeLog.url(url));
    }

    /** 截斷過長字串並標示被省略的長度。 */
    private static String trunc(String s, int n) {
        if (s == null) return "";
        // Example: trunc("abcdef", 4) gives "abcd…(+2)", and null gives an empty string.
        return s.length() > n ? s.substring(0, n) + "…(+" + (s.length() - n) + ")" : s;
    }

    /** 呼叫橋接預期的 window callback；名稱與值皆以 JS 字串字面值傳入。 */
    private void callback(final String fn, final String value) {
        // The name and the value are both quoted with jsQuote, so neither can end the string
        // literal. The script always runs in the main surface, and a missing window function is
        // skipped.
        final String name = jsQuote(fn);
        final String js = "javascript:try{window[" + name + "] && window[" + name + "](" + jsQuote(value) + ")}catch(e){}";
        runOnUiThread(new Runnable() { public void run() { web.evaluateJavascript(js, null); }});
    }

    private static String jsQuote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch >= 0x20 && ch <= 0x7e) sb.append(ch);
            else sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.append('"').toString();
    }

    /** 裝置 UUID：32 hex、不帶 -，首次產生後存於 SharedPreferences。 */
    private String deviceUuid() {
        // The ID is generated on first use as 32 hex digits with the dashes removed, then reused;
        // apply() saves it asynchronously.
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String u = p.getString(KEY_UUID, null);
        if (u == null) {
            u = UUID.randomUUID().toString().replace("-", "");
            p.edit().putString(KEY_UUID, u).apply();
        }
        return u;
    }

    // ------------------------------------------------------------------- 全視窗
    /** 全視窗：第二個 WebView 疊在最上層。 */
    private void openFullView(final String raw) {
        // 容錯：若返回的是 base64 編碼網址，先解回正常網址再開全視窗
        final String url = recoverIfBase64Url(raw);
        // runOnUiThread runs inline when already on the UI thread, so closeFullView's own posted
        // runnable removes the old view before the new one is created.
        runOnUiThread(new Runnable() { public void run() {
            closeFullView();
            lastFullViewHtml = null;
            // Only https URLs are remembered for a renderer rebuild.
            lastSafeFullUrl = url != null && url.startsWith("https://") ? url : null;
            fullView = new WebView(MainActivity.this);
            // Third-party cookies for the new view are decided by UrlPolicy from the gateway
            // origin and the target URL.
            configure(fullView, UrlPolicy.allowThirdPartyCookies(targetOrigin, url));
            logPgExperimentSettings("full-created");
            root.addView(fullView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            raisePgExperimentButton();
            new WebViewDestination(fullView).load(url);
        }});
    }

    /** 全視窗（文件版）：以站點 base URL 載入 inline HTML。 */
    private void openFullViewWithHtml(final String html) {
        // Null or empty HTML is ignored. The fixed base URL makes relative links and the document
        // origin resolve against that site, and the view always accepts third-party cookies.
        if (html == null || html.length() == 0) return;
        runOnUiThread(new Runnable() { public void run() {
            closeFullView();
            lastFullViewHtml = html; lastSafeFullUrl = null;
            fullView = new WebView(MainActivity.this);
            configure(fullView, true);
            logPgExperimentSettings("full-html-created");
            root.addView(fullView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            raisePgExperimentButton();
            fullView.loadDataWithBaseURL("https://www.site-host.example:443/",
                    html, "text/html", "UTF-8", null);
        }});
    }

    /** 以系統瀏覽器開啟外部網址；沒有可承接的 App 時退回站內全視窗。 */
    private void openExternalBrowser(final String raw) {
        // When no activity can take the intent, the URL opens in the in-app full view instead.
        final String url = recoverIfBase64Url(raw);
        if (url == null || url.length() == 0) return;
        try {
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            in.addCategory(Intent.CATEGORY_BROWSABLE);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
        } catch (Exception e) {
            Log.w(TAG, "openExternalBrowser failed, falling back to in-app view: " + e);
            openFullView(url);
        }
    }

    /** 解橋接 url=：依 url_format 分派 base64 / hex / 直通；失敗退回原字串。 */
    private static String decodeBridgeUrl(Uri u) {
        String url = u.getQueryParameter("url");
        if (url == null) return "";
        String fmt = u.getQueryParameter("url_format");
        if (fmt == null) return url;                       // 直通
        if ("base64".equalsIgnoreCase(fmt)) {
            try {
                // 常見吃掉 '+' 為空白 → 修回再 decode
                String b = url.replace(" ", "+");
                return new String(Base64.decode(b, Base64.DEFAULT), "UTF-8");
            } catch (Exception e) { Log.w(TAG, "base64 url decode failed: " + e); return url; }
        }
        if ("hex".equalsIgnoreCase(fmt)) {
            try {
                // 解碼後還原跳脫的 & 符號
                return new String(hexDecode(url), "UTF-8").replace("\\u0026", "&");
            } catch (Exception e) { Log.w(TAG, "hex url decode failed: " + e); return url; }
        }
        return url;
    }

    /** 解橋接 HTML：取 html= / htmlcode=，以 base64 解碼為 HTML；失敗退回原字串。 */
    private static String decodeBridgeHtml(Uri u) {
        // html is preferred over htmlcode. A decode failure returns the still-encoded text, which
        // openFullViewWithHtml then loads as the document.
        String b64 = u.getQueryParameter("html");
        if (b64 == null) b64 = u.getQueryParameter("htmlcode");
        if (b64 == null || b64.length() == 0) return "";
        try {
            return new String(Base64.decode(b64.replace(" ", "+"), Base64.DEFAULT), "UTF-8");
        } catch (Exception e) { return b64; }
    }

    /** hex decode；長度必須為偶數。 */
    private static byte[] hexDecode(String s) {
        // An odd length throws IllegalStateException and a non-hex pair throws
        // NumberFormatException. For example "0aff" gives bytes 10 and -1.
        int len = s.length();
        if ((len & 1) != 0) throw new IllegalStateException("Must have an even length");
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
        }
        return out;
    }

    /** 返回值疑似 base64 編碼網址 → 嘗試 decode 回正常 URL；否則原樣返回。 */
    private static String recoverIfBase64Url(String u) {
        if (u == null) return null;
        String t = u.trim();
        // 已是正常網址或其他已知 scheme 就原樣返回
        if (t.startsWith("http://") || t.startsWith("https://") ||
            t.startsWith("about:") || t.startsWith("javascript:") ||
            t.startsWith("data:") || t.startsWith("blob:") ||
            t.startsWith("file:")) return u;
        try {
            String b = t.replace(" ", "+");
            String dec = new String(Base64.decode(b, Base64.DEFAULT), "UTF-8");
            // decode 回的是網址才當 base64；否則（純 ID 等）保持原樣
            if (dec.startsWith("http://") || dec.startsWith("https://")) return dec;
        } catch (Exception e) { /* 非 base64，原樣 */ }
        return u;
    }

    private void closeFullView() {
        // Clears every per-full-view field together, including the progress bucket, so the next
        // full view starts logging from a clean state.
        runOnUiThread(new Runnable() { public void run() {
            if (fullView != null) {
                clearWebError(fullView);
                root.removeView(fullView);
                fullView.destroy();
                fullView = null;
                pgBaselineFullUa = null;
                lastSafeFullUrl = null;
                lastFullViewHtml = null;
                fullProgressBucket = -1;
                if (pageProgress != null) pageProgress.setVisibility(ProgressBar.GONE);
            }
        }});
    }

    /** Split, lower-case and de-duplicate accepted MIME types; default to any type. */
    private static String[] normalizedAcceptTypes(String[] raw) {
        ArrayList<String> values = new ArrayList<>();
        if (raw != null) {
            for (String item : raw) {
                if (item == null) continue;
                for (String part : item.split(",")) {
                    String token = part.trim().toLowerCase();
                    if (token.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+*-]+")
                            && !values.contains(token)) {
                        values.add(token);
                    }
                }
            }
        }
        if (values.isEmpty()) values.add("*/*");
        return values.toArray(new String[values.size()]);
    }

    @Override protected void onActivityResult(
        int requestCode, int resultCode, Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FILE_CHOOSER) return;

        // The pending callback is taken and cleared before it is answered, so it is answered only
        // once.
        ValueCallback<Uri[]> callback = pendingFileChooser;
        pendingFileChooser = null;
        if (callback == null) return;

        Uri[] result = null;
        // Multiple picks arrive in ClipData and a single pick in getData(). A cancel or empty
        // result passes null to the page's chooser.
        if (resultCode == RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null && clipData.getItemCount() > 0) {
                result = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    result[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                result = new Uri[] { data.getData() };
            }
        }
        callback.onReceiveValue(result);
        LogWriter.write("web-file", result == null
                ? "result=cancelled callback=null"
                : "result=selected count=" + result.length);
    }

    /**
     * Keep only supported resources, request the runtime microphone permission
     * when needed, then grant what is allowed.
     */
    private void beginWebPermissionRequest(PermissionRequest permission) {
        // Only one request waits at a time: the previous one is denied before this one is stored.
        PermissionRequest previous = pendingWebPermission;
        if (previous != null) previous.deny();
        clearPendingWebPermission();

        ArrayList<String> supported = new ArrayList<>();
        ArrayList<String> runtimePermissions = new ArrayList<>();
        // Only microphone capture is supported. Any other resource is logged and left out, and a
        // request with nothing supported is denied at once.
        for (String resource : permission.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                supported.add(resource);
                if (!hasRuntimePermission(Manifest.permission.RECORD_AUDIO)) {
                    runtimePermissions.add(Manifest.permission.RECORD_AUDIO);
                }
            } else {
                LogWriter.write("web-permission", "denied unsupported resource=" + resource);
            }
        }
        if (supported.isEmpty()) {
            permission.deny();
            LogWriter.write("web-permission", "denied no-supported-resources");
            return;
        }

        pendingWebPermission = permission;
        pendingWebPermissionResources = supported.toArray(new String[supported.size()]);
        // The permission is requested only on API 23 or later and only when missing; otherwise the
        // grant happens immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !runtimePermissions.isEmpty()) {
            LogWriter.write("web-permission", "runtime-request resources="
                    + Arrays.toString(pendingWebPermissionResources));
            requestPermissions(runtimePermissions.toArray(
                new String[runtimePermissions.size()]), REQUEST_WEB_MEDIA_PERMISSIONS);
        } else {
            grantPendingWebPermission();
        }
    }

    /** Show a native prompt naming the HTTPS origin before exposing the microphone. */
    private void confirmWebPermissionRequest(final PermissionRequest permission) {
        // A prompt naming the requesting host comes before any runtime request; a request whose
        // origin is not https or has no host is denied without a prompt.
        Uri originUri = permission.getOrigin();
        if (originUri == null || !"https".equalsIgnoreCase(originUri.getScheme())
                || originUri.getHost() == null) {
            permission.deny();
            LogWriter.write("web-permission", "denied non-HTTPS origin");
            return;
        }
        final String origin = originUri.getHost();
        boolean hasSupportedResource = false;
        for (String resource : permission.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                hasSupportedResource = true;
            } else {
                LogWriter.write("web-permission", "denied unsupported resource=" + resource);
            }
        }
        if (!hasSupportedResource) {
            permission.deny();
            LogWriter.write("web-permission", "denied no-supported-resources");
            return;
        }

        new AlertDialog.Builder(this)
            .setTitle("麥克風權限 / Microphone permission")
            .setMessage("允許 " + origin + " 使用麥克風？\nAllow microphone access for "
                    + origin + "?")
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    LogWriter.write("web-permission", "user-approved origin=" + origin);
                    // Approval continues into beginWebPermissionRequest, which repeats the
                    // resource filter and then asks for the runtime permission.
                    beginWebPermissionRequest(permission);
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    permission.deny();
                    LogWriter.write("web-permission", "user-denied origin=" + origin);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    permission.deny();
                    LogWriter.write("web-permission", "user-dismissed origin=" + origin);
                }
            })
            .show();
    }

    @Override public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission state is re-read in grantPendingWebPermission, so a refused runtime
        // dialog ends in deny.
        if (requestCode == REQUEST_WEB_MEDIA_PERMISSIONS && pendingWebPermission != null) {
            grantPendingWebPermission();
        }
    }

    private void grantPendingWebPermission() {
        PermissionRequest permission = pendingWebPermission;
        String[] requested = pendingWebPermissionResources;
        if (permission == null || requested == null) return;

        ArrayList<String> granted = new ArrayList<>();
        // Each resource is granted only if the runtime permission is actually held now; an empty
        // result denies the whole request.
        for (String resource : requested) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && hasRuntimePermission(Manifest.permission.RECORD_AUDIO)) {
                granted.add(resource);
            }
        }
        if (granted.isEmpty()) {
            permission.deny();
        } else {
            permission.grant(granted.toArray(new String[granted.size()]));
        }
        LogWriter.write("web-permission", "result=" + (granted.isEmpty() ? "denied" : "granted")
                + " resources=" + granted.toString());
        clearPendingWebPermission();
    }

    private void clearPendingWebPermission() {
        pendingWebPermission = null;
        pendingWebPermissionResources = null;
    }

    private boolean hasRuntimePermission(String permission) {
        // Before API 23 permissions are granted at install, so this returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** 系統返回鍵：先關全視窗，再網頁回上頁。 */
    @Override public void onBackPressed() {
        if (fullView != null) { closeFullView(); return; }
        if (web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Answers a pending chooser with null and denies a pending permission so the pages are not
        // left waiting, then destroys both surfaces.
        if (pendingFileChooser != null) {
            pendingFileChooser.onReceiveValue(null);
            pendingFileChooser = null;
            LogWriter.write("web-file", "activity-destroyed callback=null");
        }
        PermissionRequest permission = pendingWebPermission;
        if (permission != null) permission.deny();
        clearPendingWebPermission();
        if (fullView != null) { root.removeView(fullView); fullView.destroy(); fullView = null; }
        if (web != null) { root.removeView(web); web.destroy(); web = null; }
        navigationRequest++;   // start-up and pairing work posted later finds its request stale
        super.onDestroy();
    }

    /** Routes navigations and reports load errors for the main and full-view surfaces. */
    private class ShellWebViewClient extends WebViewClient {
        /**
         * Clears this surface's error overlay and records https URLs for a renderer rebuild.
         */
        @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
            super.onPageStarted(view, url, icon);
            clearWebError(view);
            if (url != null && url.startsWith("https://")) {
                if (view == web) lastSafeMainUrl = url;
                if (view == fullView) lastSafeFullUrl = url;
            }
        }
        /**
         * Both overloads go through route, so older and newer WebView versions follow the same
         * policy.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
            return route(v, url);
        }
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            return route(v, r.getUrl().toString());
        }
        @Override public WebResourceResponse shouldInterceptRequest(
            WebView view, WebResourceRequest request
        ) {
            // This may run off the UI thread and reads targetOrigin as it stands. Blocked requests
            // get an empty text/plain body instead of a network request.
            String url = request.getUrl().toString();
            if (UrlPolicy.isOwnedCleartext(targetOrigin, url)) {
                LogWriter.write("cleartext", "blocked owned cleartext subresource");
                return new WebResourceResponse("text/plain", "UTF-8",
                        new ByteArrayInputStream(new byte[0]));
            }
            return super.shouldInterceptRequest(view, request);
        }
        @Override public void onPageFinished(WebView v, String url) {
            super.onPageFinished(v, url);
            // Same-origin pages only: refresh the support URL, install the dataLayer hook, whose
            // flag stops a second install, and log whether attribution parameters are present.
            if (UrlPolicy.sameOrigin(targetOrigin, url)) {
                refreshSupportUrlAsync();
                installAdjustEventHook(v);
                // Logs only whether attribution parameters are present, never their values.
                v.evaluateJavascript(
                    "(function(){var q=new URL(location.href).searchParams;return JSON.stringify({"
                        + "source:q.has('at_src'),sdk_id:q.has('adid'),device_id:q.has('gps_adid')});})()",
                    new ValueCallback<String>() { @Override public void onReceiveValue(String v) {
                        LogWriter.write("page.attribution", v == null ? "null" : v);
                    }});
            }
        }
        @Override public void onReceivedSslError(
            WebView v, SslErrorHandler h, SslError e) {
            // Every certificate error is cancelled; the load never proceeds past one.
            Log.e(TAG, "SSL error, cancelling: primary="
                + (e == null ? "unknown" : e.getPrimaryError()));
            h.cancel();
        }

        @Override public void onReceivedError(
            WebView v, WebResourceRequest r, WebResourceError e
        ) {
            super.onReceivedError(v, r, e);
            // Only main-frame failures raise the overlay; subresource errors are ignored.
            if (r == null || !r.isForMainFrame()) return;
            showWebError(v, e == null ? -1 : e.getErrorCode(),
                e == null ? "unknown" : String.valueOf(e.getDescription()));
        }

        @Override public void onReceivedHttpError(
            WebView v, WebResourceRequest r, WebResourceResponse response
        ) {
            super.onReceivedHttpError(v, r, response);
            if (r == null || !r.isForMainFrame()) return;
            showWebError(v, response == null ? -1 : response.getStatusCode(),
                "HTTP response error");
        }

        @SuppressWarnings("deprecation")
        @Override public void onReceivedError(
            WebView v, int code, String description, String failingUrl
        ) {
            super.onReceivedError(v, code, description, failingUrl);
            // This legacy callback draws the overlay only below API 23, so newer versions, which
            // use the WebResourceError overload, do not report an error twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                showWebError(v, code, description);
            }
        }

        @Override public boolean onRenderProcessGone(
            WebView view, RenderProcessGoneDetail detail
        ) {
            String surface = surfaceName(view);
            LogWriter.write("web-renderer", "gone surface=" + surface
                + " did_crash=" + (detail != null && detail.didCrash())
                + " rebuilding=true");
            // The surface is rebuilt immediately; returning true tells WebView the loss was
            // handled.
            rebuildWebSurface(view);
            // Returning true keeps the app process alive after the renderer loss.
            return true;
        }
    }

    private class ShellChromeClient extends WebChromeClient {
        @Override public boolean onCreateWindow(
            WebView parent, boolean dialog, boolean userGesture, Message resultMsg
        ) {
            // The popup is never added to root. Its first navigation is redirected into a full
            // view and the popup is destroyed, so page-opened windows always end up as the full
            // view.
            WebView popup = new WebView(MainActivity.this);
            popup.getSettings().setJavaScriptEnabled(true);
            popup.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(
                    WebView view, String url
                ) { openFullView(url); view.destroy(); return true; }

                @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request
                ) {
                    openFullView(request.getUrl().toString());
                    view.destroy();
                    return true;
                }
            });
            // Sharing this chrome client lets the popup's close and progress events reach the same
            // handlers, where it is treated as a popup.
            popup.setWebChromeClient(this);
            WebView.WebViewTransport transport =
                (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popup);
            resultMsg.sendToTarget();
            LogWriter.write("web-window", "created full-view popup user_gesture="
                + userGesture);
            return true;
        }

        @Override public void onCloseWindow(WebView closing) {
            // Only the full view can be closed by its page; other popups are destroyed.
            if (closing == fullView) {
                LogWriter.write("web-window", "close accepted surface=full");
                closeFullView();
            } else if (closing == web) {
                // The main surface cannot be closed by the page.
                LogWriter.write("web-window", "close ignored surface=main");
            } else {
                closing.destroy();
                LogWriter.write("web-window", "close discarded surface=popup");
            }
        }

        @Override public void onProgressChanged(WebView view, int newProgress) {
            updatePageProgress(view, newProgress);
        }

        @Override public boolean onConsoleMessage(ConsoleMessage message) {
            // Only lines prefixed "I_TEST " are logged, truncated to 240 characters, and returning
            // true suppresses the default console output.
            if (message != null && message.message() != null
                    && message.message().startsWith("I_TEST ")) {
                LogWriter.write("web-test", trunc(message.message(), 240));
            }
            return true;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Posted to the UI thread because the prompt and the permission fields are UI-thread
            // state.
            runOnUiThread(new Runnable() { public void run() {
                confirmWebPermissionRequest(request);
            }});
        }

        @Override
        public void onPermissionRequestCanceled(final PermissionRequest request) {
            runOnUiThread(new Runnable() { public void run() {
                // The pending state is cleared only if the cancelled request is the one still
                // waiting.
                if (pendingWebPermission == request) clearPendingWebPermission();
                LogWriter.write("web-permission", "cancelled-by-page");
            }});
        }

        @Override
        public boolean onJsAlert(
            WebView view, String url, String message, final JsResult result
        ) {
            // Returning true means the result is settled here: OK confirms and a back dismissal
            // cancels, so the page is always released.
            new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                            LogWriter.write("web-js-alert", "result=confirmed");
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        result.cancel();
                        LogWriter.write("web-js-alert", "result=cancelled");
                    }
                })
                .show();
            return true;
        }

        @Override
        public boolean onJsConfirm(
            WebView view, String url, String message, final JsResult result
        ) {
            // OK maps to true, and both cancel and dismissal map to false.
            new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                            LogWriter.write("web-js-confirm", "result=true");
                        }
                    })
                .setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                            LogWriter.write("web-js-confirm", "result=false");
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        result.cancel();
                        LogWriter.write("web-js-confirm", "result=false dismissed=true");
                    }
                })
                .show();
            return true;
        }

        @Override
        public boolean onJsPrompt(
            WebView view, String url, String message,
            String defaultValue, final JsPromptResult result
        ) {
            final EditText input = new EditText(MainActivity.this);
            input.setSingleLine(true);
            input.setText(defaultValue == null ? "" : defaultValue);
            input.setSelection(input.getText().length());
            // OK returns the edited text, while cancel and dismissal return null to the page.
            new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            result.confirm(input.getText().toString());
                            LogWriter.write("web-js-prompt", "result=value");
                        }
                    })
                .setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                            LogWriter.write("web-js-prompt", "result=null");
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        result.cancel();
                        LogWriter.write("web-js-prompt", "result=null dismissed=true");
                    }
                })
                .show();
            return true;
        }

        @Override public boolean onShowFileChooser(
            WebView view,
            ValueCallback<Uri[]> callback,
            FileChooserParams params
        ) {
            // A chooser still waiting is answered with null before the new callback replaces it.
            if (pendingFileChooser != null) {
                pendingFileChooser.onReceiveValue(null);
                LogWriter.write("web-file", "superseded callback=null");
            }
            pendingFileChooser = callback;

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            String[] accepted = normalizedAcceptTypes(
                    params == null ? null : params.getAcceptTypes());
            if (accepted.length == 1) {
                intent.setType(accepted[0]);
            } else {
                intent.setType("*/*");
                if (accepted.length > 1) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, accepted);
                }
            }
            boolean multiple = params != null
                    && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
            LogWriter.write("web-file", "open accept="
                    + Arrays.toString(accepted) + " multiple=" + multiple);
            try {
                startActivityForResult(intent, REQUEST_FILE_CHOOSER);
            } catch (Exception e) {
                // If no activity can open documents, the callback is answered at once with null so
                // the page is not left waiting.
                pendingFileChooser = null;
                callback.onReceiveValue(null);
                LogWriter.write("web-file", "unavailable callback=null error="
                        + e.getClass().getSimpleName());
            }
            return true;
        }
    }

    /**
     * Hand page-initiated HTTP/HTTPS downloads to the platform download
     * manager. Other schemes are rejected without fallback.
     */
    private final class ShellDownloadListener implements DownloadListener {
        /**
         * The surface is kept only so the download log can name it.
         */
        private final WebView source;

        ShellDownloadListener(WebView source) {
            this.source = source;
        }

        @Override public void onDownloadStart(
            String url, String userAgent, String contentDisposition,
            String mimeType, long contentLength
        ) {
            // Only http and https downloads are queued with DownloadManager; other schemes get a
            // toast and nothing else.
            try {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (!"https".equalsIgnoreCase(scheme)
                        && !"http".equalsIgnoreCase(scheme)) {
                    LogWriter.write("web-download", "rejected unsupported scheme");
                    Toast.makeText(MainActivity.this,
                            "無法下載此連結 / Unsupported download",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                DownloadManager.Request request =
                        new DownloadManager.Request(uri);
                request.setMimeType(mimeType);
                request.setTitle(URLUtil.guessFileName(
                        url, contentDisposition, mimeType));
                request.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                if (userAgent != null && userAgent.length() > 0) {
                    request.addRequestHeader("User-Agent", userAgent);
                }
                // The page's cookies and user agent are copied into the download request, since
                // DownloadManager does not share WebView's cookie store.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null && cookie.length() > 0) {
                    request.addRequestHeader("Cookie", cookie);
                }
                DownloadManager manager = (DownloadManager)
                        getSystemService(Context.DOWNLOAD_SERVICE);
                if (manager == null) {
                    throw new IllegalStateException("DownloadManager unavailable");
                }
                long id = manager.enqueue(request);
                LogWriter.write("web-download", "surface=" + surfaceName(source)
                        + " enqueued id=" + id
                        + " mime=" + (mimeType == null ? "" : mimeType));
                Toast.makeText(MainActivity.this,
                        "已開始下載 / Download started",
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                LogWriter.write("web-download", "failed="
                        + e.getClass().getSimpleName());
                Toast.makeText(MainActivity.this,
                        "下載失敗 / Download failed",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private final class AdjustEventJavascriptBridge {
        @JavascriptInterface
        public void track(String nonce, String eventName) {
            if (!adjustEventBridgeNonce.equals(nonce)) return;
            try {
                Class.forName("com.ixvevex.ocmsshell.ShellApplication")
                    .getMethod("trackEvent", String.class)
                    .invoke(null, eventName);
            } catch (Exception e) {
                LogWriter.write("adjust-event", "FAILED site=betso88"
                    + " event=" + eventName + " bridge_error="
                    + e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Hook dataLayer.push so later signup, first-deposit and deposit events are
     * forwarded to the Adjust bridge, guarded by a per-activity nonce.
     */
    private void installAdjustEventHook(WebView target) {
        // Wraps dataLayer.push so the original runs first and its return value is kept. Each
        // pushed object whose event matches one of three names is forwarded with the nonce. A
        // non-enumerable marker property stops a second wrap, and entries pushed before
        // installation are not replayed.
        String script = "(function(){var d=window.dataLayer=window.dataLayer||[];"
            + "if(d.__ocmsAdjustHooked)return;"
            + "Object.defineProperty(d,'__ocmsAdjustHooked',{value:true});"
            + "var p=d.push;"
            + "d.push=function(){var r=p.apply(this,arguments);"
            + "for(var i=0;i<arguments.length;i++){"
            + "var x=arguments[i]||{},n=null;"
            + "if(x.event==='ocms-event/signup-success')n='register';"
            + "else if(x.event==='ocms-event/first-deposit-success')n='first_deposit';"
            + "else if(x.event==='ocms-event/deposit-success')n='deposit';"
            + "if(n)try{window.__ocmsAdjustBridge.track('" + adjustEventBridgeNonce
            + "',n);}catch(e){}}"
            + "return r;};"
            + "})()";
        target.evaluateJavascript(script, null);
        LogWriter.write("adjust-event", "HOOKED site=betso88"
            + " sources=signup-success,first-deposit-success,deposit-success");
    }

}

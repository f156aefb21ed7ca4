package com.ixvevex.ocmsshell;

import static com.ixvevex.ocmsshell.AppHarness.fullView;
import static com.ixvevex.ocmsshell.AppHarness.log;
import static com.ixvevex.ocmsshell.AppHarness.mainWeb;
import static com.ixvevex.ocmsshell.AppHarness.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    /**
     * A page on the own origin, passed as the current URL in callbacks.
     */
    private static final String HOME = "https://www.bs8833.xyz/home";

    private MainActivity activity;
    private WebView web;
    private WebViewClient client;
    private WebChromeClient chrome;

    /**
     * Captures the clients the activity installed so tests can call them as the WebView would.
     */
    private void launch() {
        activity = AppHarness.launch();
        web = mainWeb(activity);
        client = shadowOf(web).getWebViewClient();
        chrome = shadowOf(web).getWebChromeClient();
    }

    /**
     * Passes a URL through the main client's routing. true means the app consumed it and the
     * WebView must not load it.
     */
    private boolean bridge(String url) {
        return client.shouldOverrideUrlLoading(web, url);
    }

    private static String b64(String text) {
        // Base64 output can contain +, / and =, so it is percent-encoded before going into a query
        // string.
        return Uri.encode(Base64.encodeToString(text.getBytes(), Base64.NO_WRAP));
    }

    private static void click(int button) {
        // Idling the main looper after the click runs any work the button's handler posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void bridgeAnswersUuidAndLogsNoOpAndUnknownPaths() {
        launch();
        // Matches the script sent back, window["name"]("id"), where the id is 32 lowercase hex
        // digits.
        Pattern callback = Pattern.compile("window\\[\"(\\w+)\"\\]\\(\"([0-9a-f]{32})\"\\)");
        assertTrue(bridge("native://app/uuid?callback=onId"));
        Matcher first = callback.matcher(shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(first.find());
        assertEquals("onId", first.group(1));
        // With no callback parameter the answer goes to getUUID, and the id equals the first one,
        // so it stays the same across requests.
        bridge("native://app/uuid");
        Matcher second = callback.matcher(shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(second.find());
        assertEquals("getUUID", second.group(1));
        assertEquals(first.group(2), second.group(2));

        assertTrue(bridge("native://webview/v2/ready"));
        assertTrue(bridge("native://app/unknown?k=v"));
        assertTrue(log().contains("noop: webview/v2/ready"));
        // Query values are masked in the log.
        assertTrue(log().contains("UNHANDLED: native://app/unknown?k=***"));

        bridge("native://webview/openfullview?url=" + Uri.encode("https://game.example/a"));
        WebView game = fullView(activity);
        // This navigation comes from the full view's own client, and the assertion shows it loads
        // no HTML there.
        shadowOf(game).getWebViewClient().shouldOverrideUrlLoading(game,
                "native://webview/openfullview?htmlcode=" + b64("<p>own</p>"));
        assertNull(shadowOf(fullView(activity)).getLastLoadDataWithBaseURL());
        web.loadUrl("https://partner.example/page");
        // With the main view now on a foreign origin, the uuid request is still consumed, but no
        // script naming the requested callback is evaluated.
        assertTrue(bridge("native://app/uuid?callback=steal"));
        assertFalse(shadowOf(web).getLastEvaluatedJavascript().contains("steal"));
    }

    @Test
    public void bridgeOpensDecodesAndClosesTheFullView() {
        launch();
        bridge("native://webview/openfullview?url=" + Uri.encode("https://game.example/a"));
        assertEquals("https://game.example/a", shadowOf(fullView(activity)).getLastLoadedUrl());
        // url_format selects how url is decoded: plain, base64 or hex. The hex form here must
        // decode to the asserted URL.
        bridge("native://webview/openfullview?url_format=base64&url=" + b64("https://game.example/b"));
        assertEquals("https://game.example/b", shadowOf(fullView(activity)).getLastLoadedUrl());
        bridge("native://webview/openfullview?url_format=hex&url="
                + "68747470733a2f2f67616d652e6578616d706c652f633f783d315c75303032367" + "93d32");
        assertEquals("https://game.example/c?x=1&y=2", shadowOf(fullView(activity)).getLastLoadedUrl());
        // htmlcode and html carry base64 HTML, which is loaded through loadDataWithBaseURL rather
        // than as a URL.
        bridge("native://webview/openfullview?htmlcode=" + b64("<p>game</p>"));
        assertEquals("<p>game</p>", shadowOf(fullView(activity)).getLastLoadDataWithBaseURL().data);
        // The v2 game launch path also opens its url in the full view.
        bridge("native://app/v2/game/launch?platform=x&url=" + Uri.encode("https://game.example/d"));
        assertEquals("https://game.example/d", shadowOf(fullView(activity)).getLastLoadedUrl());
        bridge("native://webview/game/launch?html=" + b64("<p>lobby</p>"));
        assertEquals("<p>lobby</p>", shadowOf(fullView(activity)).getLastLoadDataWithBaseURL().data);

        bridge("native://webview/closefullview");
        assertNull(fullView(activity));
        // isblank=true sends the URL to an external browser as a BROWSABLE intent instead of
        // opening a full view.
        bridge("native://webview/openfullview?isblank=true&url=" + Uri.encode("https://pay.example/"));
        assertNull(fullView(activity));
        Intent external = nextStarted();
        assertEquals("https://pay.example/", external.getDataString());
        assertTrue(external.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void routingBlocksOwnedCleartextAndHandsOtherSchemesOn() {
        launch();
        assertTrue(bridge("http://bs8833.xyz/promo"));
        assertTrue(log().contains("blocked owned cleartext navigation"));
        // For owned cleartext subresources the client returns its own response in place of the
        // request. Other hosts get null, so the WebView fetches them normally.
        assertNotNull(client.shouldInterceptRequest(web, request("http://cdn.bs8833.xyz/a.js", false)));
        assertNull(client.shouldInterceptRequest(web, request("http://cdn.other.example/a.js", false)));

        // The intent: URI names an explicit component, yet the started intent has none and is
        // marked BROWSABLE, so only apps accepting browser links can take it.
        assertTrue(bridge("intent://scan/#Intent;scheme=zxing;component=com.evil/.Steal;end"));
        Intent started = nextStarted();
        assertNull(started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A plain http partner URL with isblank=true opens inside the full view, not externally.
        assertTrue(bridge("http://partner.example/?isblank=true"));
        assertEquals("http://partner.example/?isblank=true",
                shadowOf(fullView(activity)).getLastLoadedUrl());
        // Ordinary https pages on other sites return false, so the main view loads them itself.
        assertFalse(bridge("https://partner.example/page"));
        assertTrue(bridge("tel:123"));
        assertEquals("tel:123", nextStarted().getDataString());
    }

    @Test
    public void samePageFinishHooksEventsThatReachAdjustOnlyWithTheNonce() throws Exception {
        launch();
        // Finishing a load of the own page installs the event hook and logs it.
        client.onPageFinished(web, HOME);
        assertTrue(log().contains("adjust-event: HOOKED site=betso88"));
        // The nonce lives in a private field, so reflection reads it to act as the hooked page
        // would.
        Field nonceField = MainActivity.class.getDeclaredField("adjustEventBridgeNonce");
        nonceField.setAccessible(true);
        String nonce = (String) nonceField.get(activity);
        Object adjustBridge = shadowOf(web).getJavascriptInterface("__ocmsAdjustBridge");
        Method track = adjustBridge.getClass().getMethod("track", String.class, String.class);
        track.setAccessible(true);

        // A call with a wrong nonce is dropped before anything about the event is logged.
        track.invoke(adjustBridge, "forged", "register");
        assertFalse(log().contains("event=register"));
        track.invoke(adjustBridge, nonce, "register");
        assertTrue(log().contains("adjust-event: SENT site=demosite event=register"));
        // The right nonce is not enough for names outside the supported list: purchase is rejected
        // and logged.
        track.invoke(adjustBridge, nonce, "purchase");
        assertTrue(log().contains("REJECTED site=demosite unsupported_event=purchase"));
    }

    @Test
    public void popupsBecomeTheFullViewAndWindowsCloseAsThePageAsks() {
        launch();
        // onCreateWindow must fill the transport and send the message; the popup view is then read
        // back from the transport.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(web, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 1, transport)));
        WebView popup = transport.getWebView();
        // The popup's first navigation is moved into the full view instead of loading in the
        // popup.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://pop.example/");
        WebView full = fullView(activity);
        assertEquals("https://pop.example/", shadowOf(full).getLastLoadedUrl());

        // The main view refuses to close, a view the activity does not hold is destroyed, and
        // closing the full view removes it.
        chrome.onCloseWindow(web);
        assertTrue(log().contains("close ignored surface=main"));
        WebView stray = new WebView(activity);
        chrome.onCloseWindow(stray);
        assertTrue(shadowOf(stray).wasDestroyCalled());
        chrome.onCloseWindow(full);
        assertNull(fullView(activity));

        bridge("native://webview/openfullview?url=" + Uri.encode("https://game.example/"));
        // Back closes an open full view first, even when the main view could go back; only the
        // next back calls goBack.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertNull(fullView(activity));
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void javascriptDialogsReturnTheUsersAnswer() {
        launch();
        // The lambda stands in for the result receiver. getResult then shows whether the dialog
        // confirmed or cancelled.
        JsResult alert = new JsResult(result -> { });
        assertTrue(chrome.onJsAlert(web, HOME, "hi", alert));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.getResult());

        JsResult confirm = new JsResult(result -> { });
        chrome.onJsConfirm(web, HOME, "sure?", confirm);
        // The negative button cancels, so the JavaScript side sees false.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(confirm.getResult());

        JsPromptResult prompt = new JsPromptResult(result -> { });
        chrome.onJsPrompt(web, HOME, "name?", "guest", prompt);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("player");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("player", prompt.getStringResult());
    }

    @Test
    public void fileChooserAsksForTheAcceptedTypesAndHandsBackThePick() {
        launch();
        // Each callback value is stored by call number, so both chooser rounds can be checked
        // separately.
        final Uri[][] received = new Uri[2][];
        final int[] calls = new int[1];
        ValueCallback<Uri[]> callback = value -> received[calls[0]++] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            // Accept types may hold comma lists in any case. The picker gets them split, trimmed
            // and lowercased, and .pdf, having no slash, is left out.
            @Override public String[] getAcceptTypes() { return new String[] {"image/png, IMAGE/JPEG", ".pdf"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        chrome.onShowFileChooser(web, callback, params);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] {"image/png", "image/jpeg"},
                picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri picked = Uri.parse("content://docs/1");
        // Returning OK with one data URI hands the callback an array holding that single URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, received[0]);

        // A second chooser cancelled with no data must still call back, with null, so the page is
        // not left waiting.
        chrome.onShowFileChooser(web, callback, params);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(2, calls[0]);
        assertNull(received[1]);
    }

    /** A page's permission request that records the answer. */
    private static final class MicrophoneRequest extends PermissionRequest {
        private final Uri origin;
        String[] granted;
        boolean denied;

        MicrophoneRequest(String origin) { this.origin = Uri.parse(origin); }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void microphoneIsGrantedOnlyWhenTheUserApprovesAnHttpsOrigin() {
        launch();
        // The app already holds RECORD_AUDIO, so only the in-app dialog decides.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MicrophoneRequest approved = new MicrophoneRequest("https://voice.example");
        chrome.onPermissionRequest(approved);
        // The dialog names the requesting origin's host.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("voice.example"));
        click(DialogInterface.BUTTON_POSITIVE);
        // Approval grants exactly the audio capture resource.
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, approved.granted);

        MicrophoneRequest refused = new MicrophoneRequest("https://voice.example");
        chrome.onPermissionRequest(refused);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(refused.denied);
        assertNull(refused.granted);

        // An http origin is denied at once, with no dialog button clicked.
        MicrophoneRequest cleartext = new MicrophoneRequest("http://voice.example");
        chrome.onPermissionRequest(cleartext);
        assertTrue(cleartext.denied);
    }

    @Test
    public void httpsDownloadsAreEnqueuedAndOtherSchemesRefused() {
        launch();
        // An https link goes to DownloadManager as one request.
        shadowOf(web).getDownloadListener().onDownloadStart("https://cdn.example/app.apk", "UA",
                "attachment; filename=app.apk", "application/vnd.android.package-archive", 10);
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // An ftp link adds no request and is logged as refused.
        shadowOf(web).getDownloadListener().onDownloadStart("ftp://cdn.example/app.apk", "UA",
                "", "application/octet-stream", 10);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(log().contains("web-download: rejected unsupported scheme"));
    }

    @Test
    public void loadErrorsShowAnOverlayAndAGoneRendererIsRebuilt() {
        launch();
        // A -2 error code with a description, reported for the own page.
        client.onReceivedError(web, request(HOME, true), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net down"; }
        });
        // Advancing the main looper by 200 ms runs any delayed work before the overlay is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(errorShown());
        // A new page start hides the overlay again.
        client.onPageStarted(web, HOME, null);
        assertFalse(errorShown());

        // Returning true tells the WebView the app handled the lost renderer. A new main view
        // replaces the destroyed one and reloads the own page.
        assertTrue(client.onRenderProcessGone(web, null));
        WebView rebuilt = mainWeb(activity);
        assertNotSame(web, rebuilt);
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(HOME, shadowOf(rebuilt).getLastLoadedUrl());
    }

    private boolean errorShown() {
        // Finds the overlay by its text among all TextViews under the root.
        for (TextView text : AppHarness.views(AppHarness.root(activity), TextView.class)) {
            if (text.getText().toString().contains("Page failed to load")) return true;
        }
        return false;
    }

    @Test
    public void coldLaunchClearsCacheAndAnExpiredWindowAlsoClearsStoredState() {
        CookieManager cookies = CookieManager.getInstance();
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // One day old, well inside the retention window.
        long recent = now - 24L * 60 * 60 * 1000;
        context.getSharedPreferences("ocms_shell", Context.MODE_PRIVATE).edit()
                .putLong("web_state_epoch_ms", recent).commit();
        // A cookie set before launch shows whether stored state survives.
        cookies.setCookie("https://www.bs8833.xyz", "session=1");
        launch();
        // Every cold launch clears the cache, but inside the window history and cookies stay.
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertFalse(shadowOf(web).wasClearHistoryCalled());
        assertNotNull(cookies.getCookie("https://www.bs8833.xyz"));

        context.getSharedPreferences("ocms_shell", Context.MODE_PRIVATE).edit()
                .putLong("web_state_epoch_ms", now - 31L * 24 * 60 * 60 * 1000).commit();
        launch();
        // An expired window also clears history, form data and cookies. It then stores a new epoch
        // no earlier than the time the test read.
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertTrue(shadowOf(web).wasClearFormDataCalled());
        assertNull(cookies.getCookie("https://www.bs8833.xyz"));
        assertTrue(context.getSharedPreferences("ocms_shell", Context.MODE_PRIVATE)
                .getLong("web_state_epoch_ms", 0) >= now);
    }
}

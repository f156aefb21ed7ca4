/*
 * Runs the app once under Robolectric, either as a launcher start or a deep-link start, optionally
 * on a validated network. It waits for the app to go quiet, then prints the app log and the URL
 * the main WebView was asked to load. markNetworkValidated must run before the activity is built
 * so the first probe sees the network. settle runs again after the simulated page finish.
 */
package com.ixvevex.ocmsshell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;


import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Starts the app the way Android would, with Robolectric as its host. Not part of the test run:
 * mvn test -Dtest=ShellLauncher [-Dlaunch.link=atocms://...] [-Dlaunch.online=true]
 */
@RunWith(RobolectricTestRunner.class)
public class ShellLauncher {

    @Test
    public void launch() throws Exception {
        // Boolean.getBoolean reads a system property, so an absent property or any value but true
        // means offline.
        boolean online = Boolean.getBoolean("launch.online");
        if (online) markNetworkValidated();
        String link = System.getProperty("launch.link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        // Assumes the main WebView is the first child of the first child under the content view.
        WebView web = (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        if (online && url != null) {
            // A page that loaded would finish; the shadow WebView loads nothing, so say so.
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            settle();
        }
        File log = LogWriter.getLogFile();
        System.out.println("==== app log " + log);
        // The whole log is read at once as UTF-8 and printed, so a run can be inspected without a
        // device.
        System.out.println(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
        System.out.println("==== main WebView asked to load: " + url);
    }

    /** The device's part: the active network has internet and is validated. */
    static void markNetworkValidated() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        // These two capabilities make the shadow network report validated internet; without them
        // the app's probes see no usable network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to the active network, the one returned by
        // getActiveNetwork().
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper until the app's log has been quiet for four seconds. */
    static void settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        long lastLength = -1;
        long deadline = quietSince + 60_000L;
        // A hard 60-second cap keeps a log that never stops growing from hanging the run.
        while (System.currentTimeMillis() < deadline) {
            // Idling runs the main-thread work posted so far. Background threads keep running
            // meanwhile and may grow the log.
            shadowOf(Looper.getMainLooper()).idle();
            long length = LogWriter.getLogFile().length();
            // Any change in file length restarts the four-second quiet window. The -1 start makes
            // the first pass count as a change.
            if (length != lastLength) {
                lastLength = length;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 4_000L) {
                return;
            }
            // Sleeping between polls gives background threads time without a busy loop.
            Thread.sleep(50);
        }
    }
}

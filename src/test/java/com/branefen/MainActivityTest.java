/*
 * Checks what MainActivity does on its own across its lifecycle: the web view's settings and first
 * load, the ten-second timer that swaps the loading screen for the refresh screen, which deep
 * links are honoured, back navigation, the refresh tap, and passing pause and resume on to the web
 * view. Each test launches through Host, so Firebase is set up first, as it would be on a device.
 * The visibility helper is shared with the other test classes.
 */
package com.branefen;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Returns the VISIBLE, INVISIBLE or GONE constant of the view with the given id in the
     * activity's layout.
     */
    static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Launches a fresh activity with a VIEW intent for the URL and returns what its web view
     * loaded first.
     */
    private static String linkOpens(String url) {
        return Host.webView(Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)))).getLastLoadedUrl();
    }

    @Test
    public void startLoadsHomeBehindTheLoadingScreenAndOffersRefreshAfterTenSeconds() {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN));
        WebSettings settings = ((WebView) activity.findViewById(R.id.webView)).getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        // The app appends a space and the postfix to the default agent string. Here nothing comes
        // before them.
        assertEquals(" " + Constants.USER_AGENT_POSTFIX, settings.getUserAgentString());
        assertNotNull(Host.webView(activity).getWebChromeClient());
        assertEquals(Constants.WEBAPP_URL, Host.webView(activity).getLastLoadedUrl());
        assertEquals(VISIBLE, visibility(activity, R.id.loadingAppContainer));
        assertEquals(INVISIBLE, visibility(activity, R.id.webView));

        // 9900 ms plus the 100 ms below land exactly on 10000 ms, which pins down the timeout: at
        // one step short, no refresh screen is shown.
        Host.run(activity, 9900);
        assertEquals(INVISIBLE, visibility(activity, R.id.refreshAppContainer));
        Host.run(activity, 100);
        assertEquals(VISIBLE, visibility(activity, R.id.refreshAppContainer));
        assertEquals(INVISIBLE, visibility(activity, R.id.loadingAppContainer));
    }

    @Test
    public void deepLinkOnTheAppHostInAnyCaseIsLoadedAndAnyOtherOpensHome() {
        // A link whose host differs from the app's only in letter case is loaded unchanged.
        assertEquals("https://Sample-WebApp.example/offer", linkOpens("https://Sample-WebApp.example/offer"));
        // A host that merely contains the app's name is another site, so the app opens its home
        // page instead.
        assertEquals(Constants.WEBAPP_URL, linkOpens("https://notsample-webapp.example/offer"));
    }

    @Test
    public void backGoesBackInTheWebViewAndWithNoHistoryFinishes() {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN));
        ShadowWebView webView = Host.webView(activity);
        // Two entries give the web view one earlier page to go back to.
        webView.pushEntryToHistory(Constants.WEBAPP_URL);
        webView.pushEntryToHistory(Constants.WEBAPP_URL + "/page");
        activity.onBackPressed();
        // The first press goes back in the web view, which uses up the only earlier page. With
        // nothing left to go back to, the second press finishes the activity.
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshScreenTapClearsTheCacheAndReloadsHome() throws Exception {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN));
        File cached = new File(activity.getFilesDir(), "caweb_app.js");
        // The file stands for a cached app file, which the refresh tap must delete.
        assertTrue(cached.createNewFile());
        // Passes the ten-second mark so that the refresh screen is showing before the tap.
        Host.run(activity, 10000);

        activity.findViewById(R.id.refreshAppContainer).performClick();
        assertFalse(cached.exists());
        assertEquals(Constants.WEBAPP_URL, Host.webView(activity).getLastLoadedUrl());
        assertEquals(INVISIBLE, visibility(activity, R.id.refreshAppContainer));
        assertEquals(VISIBLE, visibility(activity, R.id.loadingAppContainer));
    }

    @Test
    public void pauseResumeAndStopReachTheWebView() {
        // setup drives the activity through create, start and resume, so the web view has already
        // heard onResume.
        ActivityController<MainActivity> controller = Host.start(new Intent(Intent.ACTION_MAIN));
        ShadowWebView webView = Host.webView(controller.get());
        assertTrue(webView.wasOnResumeCalled());
        assertFalse(webView.wasOnPauseCalled());
        controller.pause().stop();
        assertTrue(webView.wasOnPauseCalled());
    }
}

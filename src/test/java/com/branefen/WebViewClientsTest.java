/*
 * Calls the app's WebViewClient and WebChromeClient directly, as the WebView engine would, since
 * Robolectric has no engine to make these calls. The tests cover serving the app's files from a
 * cache in the files folder through shouldInterceptRequest, handing links for other sites to other
 * apps, loading new windows in the one web view, the file chooser's request and result, and the
 * responses to load errors. A class-wide shadow supplies the engine's parsing of file chooser
 * results. Each test uses a fresh activity, and the two clients are read off its web view once per
 * test instance.
 */
package com.branefen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static com.branefen.MainActivityTest.visibility;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the WebView engine asks of the clients that the app set on its WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewClientsTest.EngineFileChooserResult.class)
public class WebViewClientsTest {
    /** The WebView engine's part of reading a file chooser's result; Robolectric has no engine. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class EngineFileChooserResult {
        /**
         * Returns the chosen file's URI as a one-element array only for an OK result that has
         * data. Any cancel or missing data gives null.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    /**
     * JUnit makes a new instance for each test, so these fields belong to that test's own
     * activity.
     */
    private final MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN));
    private final ShadowWebView webView = Host.webView(activity);
    private final WebViewClient client = webView.getWebViewClient();
    private final WebChromeClient chrome = webView.getWebChromeClient();

    /**
     * Builds a main-frame request with no redirect, gesture or headers; only the URL and method
     * vary between uses.
     */
    private static WebResourceRequest request(final String url, final String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reports a failed main-frame load of the web view's current URL with the given error code, as
     * the engine does when a page cannot load.
     */
    private void loadError(final int code) {
        WebView view = activity.findViewById(R.id.webView);
        client.onReceivedError(view, request(view.getUrl(), "GET"), new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error " + code; }
        });
    }

    /**
     * A null response means the app leaves the web view to fetch the URL itself. Otherwise the
     * MIME type and body are joined by one space, as in "text/css body of /a/app.css".
     */
    private String fetch(String url, String method) throws Exception {
        WebResourceResponse response = client.shouldInterceptRequest(null, request(url, method));
        if (response == null) {
            return null;
        }
        try (InputStream data = response.getData()) {
            return response.getMimeType() + " " + new String(data.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void appFilesAreDownloadedOnceAndServedFromTheCache() throws Exception {
        final List<String> served = new ArrayList<>();
        // Port 0 lets the system pick a free port. The server answers every path with "body of"
        // followed by the path, and records each path it is asked for.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            served.add(path);
            byte[] body = ("body of " + path).getBytes("UTF-8");
            // the first download of /cut.css breaks off halfway, as the connection drops
            if (path.equals("/cut.css") && Collections.frequency(served, path) == 1) {
                // A length of 0 declares a body of unknown length, so half the bytes can be sent
                // before the handler throws and the connection drops partway through the body.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("connection dropped");
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String home = Constants.WEBAPP_URL;
        // WEBAPP_URL is a mutable static. Pointing it at the local server makes these URLs count
        // as the app's own, and the finally block restores it for later tests.
        Constants.WEBAPP_URL = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        try {
            // The site root is fetched from the server and served as HTML.
            assertEquals("text/html body of /", fetch(Constants.WEBAPP_URL + "/", "GET"));
            assertEquals("image/svg+xml body of /logo.svg", fetch(Constants.WEBAPP_URL + "/logo.svg", "GET"));
            // The root was stored under the name of /index.html, with the URL encoded after the
            // caweb_ prefix.
            assertTrue(new File(activity.getFilesDir(), "caweb_" + Uri.encode(Constants.WEBAPP_URL + "/index.html")).exists());
            assertEquals("text/css body of /a/app.css", fetch(Constants.WEBAPP_URL + "/a/app.css", "GET"));
            // The same file name in two folders gives two separate cache entries, since the cache
            // name comes from the whole URL.
            assertEquals("text/css body of /b/app.css", fetch(Constants.WEBAPP_URL + "/b/app.css", "GET"));
            // The cut-off download is not served, and the retry below downloads the full file.
            assertNull(fetch(Constants.WEBAPP_URL + "/cut.css", "GET"));
            assertEquals("text/css body of /cut.css", fetch(Constants.WEBAPP_URL + "/cut.css", "GET"));
            // The /api path, a POST and another host are all left to the web view. None of them
            // reaches the server, as the served list shows.
            assertNull(fetch(Constants.WEBAPP_URL + "/api/user", "GET"));
            assertNull(fetch(Constants.WEBAPP_URL + "/form", "POST"));
            assertNull(fetch("https://elsewhere.example/lib.js", "GET"));
            server.stop(0);
            // With the server stopped, the earlier download is served from the cache.
            assertEquals("image/svg+xml body of /logo.svg", fetch(Constants.WEBAPP_URL + "/logo.svg", "GET"));
            // Each file was downloaded once, except /cut.css, whose broken first download was not
            // kept.
            assertEquals(List.of("/", "/logo.svg", "/a/app.css", "/b/app.css", "/cut.css", "/cut.css"), served);
        } finally {
            server.stop(0);
            Constants.WEBAPP_URL = home;
        }
    }

    @Test
    public void externalLinkOpensInAnotherAppAndTheWebViewGoesBackOnePage() {
        String link = "https://elsewhere.example/article";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Registers an app that can view the link, so the app finds a handler for it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
        webView.pushEntryToHistory(Constants.WEBAPP_URL);
        webView.pushEntryToHistory(Constants.WEBAPP_URL + "/news");

        // The engine reports the start of a load of the external link, as happens when the page
        // follows that link.
        client.onPageStarted((WebView) activity.findViewById(R.id.webView), link, null);
        assertEquals(Uri.parse(link), shadowOf(activity).getNextStartedActivity().getData());
        // The web view ends on the app's home URL, the history entry before the page that led out.
        assertEquals(Constants.WEBAPP_URL, webView.getLastLoadedUrl());
        // No no-app dialog appears when an app handles the link.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void externalLinkWithNoAppForItShowsTheNoAppDialog() {
        // a host that only begins with the app's is another site too
        for (String link : new String[] {"mailto:someone@example.com", Constants.WEBAPP_URL + ".elsewhere.example/"}) {
            // Resetting first makes the latest dialog the one that this link raised.
            ShadowAlertDialog.reset();
            client.onPageStarted((WebView) activity.findViewById(R.id.webView), link, null);
            // No app is registered for either link, so nothing is started and the no-app dialog is
            // shown instead.
            assertNull(shadowOf(activity).getNextStartedActivity());
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(activity.getString(R.string.noapp_heading), dialog.getTitle().toString());
            assertEquals(activity.getString(R.string.noapp_description), dialog.getMessage().toString());
        }
    }

    @Test
    public void newWindowOpensInTheSameWebView() {
        // The app gets the new window's link by asking the opener for the href of its focused
        // node. This opener fills in the reply at once and gives a main-looper handler to reply
        // on.
        WebView opener = new WebView(activity) {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void requestFocusNodeHref(Message hrefMsg) {
                hrefMsg.getData().putString("url", Constants.WEBAPP_URL + "/popup");
            }
        };
        // Returning true claims the new window, and the link loads in the app's own web view.
        assertTrue(chrome.onCreateWindow(opener, false, true, Message.obtain()));
        assertEquals(Constants.WEBAPP_URL + "/popup", webView.getLastLoadedUrl());
    }

    @Test
    public void fileChooserCancelsThePendingOneAndHandsTheChosenFilesOnOnce() {
        final List<Uri[]> first = new ArrayList<>();
        final List<Uri[]> second = new ArrayList<>();
        // Params for picking one image; createIntent gives the intent the app starts.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        assertTrue(chrome.onShowFileChooser(null, (ValueCallback<Uri[]>) first::add, params));
        // Opening a second chooser while one is pending cancels the first one by handing it null.
        assertTrue(chrome.onShowFileChooser(null, (ValueCallback<Uri[]>) second::add, params));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        // Discards the first call's chooser start so that the next entry is the pending chooser's.
        shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SELECT_FILE, chooser.requestCode);
        Uri photo = Uri.parse("content://media/photo/1");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // A second delivery of the same result does not reach the callback again, because it takes
        // a result only once.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[] {photo}, second.get(0));

        // From here on, startActivity throws when no activity resolves the intent, as it would
        // with no file picker installed.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The chooser cannot start, so the app returns false and shows a toast.
        assertFalse(chrome.onShowFileChooser(null, (ValueCallback<Uri[]>) second::add, params));
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unsupportedSchemeErrorGoesBackAfterAMoment() {
        webView.pushEntryToHistory(Constants.WEBAPP_URL);
        // Two history entries let the web view go back.
        webView.pushEntryToHistory(Constants.WEBAPP_URL);
        loadError(WebViewClient.ERROR_UNSUPPORTED_SCHEME);
        // The go-back runs 100 ms after the error: at 99 ms it has not run, and one more
        // millisecond runs it.
        Host.run(activity, 99);
        assertEquals(0, webView.getGoBackInvocations());
        Host.run(activity, 1);
        assertEquals(1, webView.getGoBackInvocations());
    }

    @Test
    public void loadErrorOfflineShowsTheOfflineScreenUntilATapWithTheConnectionBack() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A host lookup error while a network is active does not show the offline screen.
        loadError(WebViewClient.ERROR_HOST_LOOKUP);
        assertEquals(INVISIBLE, visibility(activity, R.id.offlineContainer));

        // With no active network, the same error counts as being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        loadError(WebViewClient.ERROR_HOST_LOOKUP);
        assertEquals(VISIBLE, visibility(activity, R.id.offlineContainer));
        assertEquals(INVISIBLE, visibility(activity, R.id.webView));
        // A tap while still offline keeps the offline screen up.
        activity.findViewById(R.id.offlineContainer).performClick();
        assertEquals(VISIBLE, visibility(activity, R.id.offlineContainer));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With about:blank as the web view's current entry and the network back, a tap hides the
        // offline screen and loads the home URL again.
        webView.pushEntryToHistory("about:blank");
        activity.findViewById(R.id.offlineContainer).performClick();
        assertEquals(INVISIBLE, visibility(activity, R.id.offlineContainer));
        assertEquals(Constants.WEBAPP_URL, webView.getLastLoadedUrl());
    }
}

/*
 * Sets up the WebView that hosts the web app and routes its events. Call setupWebView before
 * loadHome so the window.android bridge and both clients are in place for the first page. The view
 * client hands URLs outside Constants.WEBAPP_URL to other apps. It turns load errors into the
 * offline panel or a back step. GET requests under the web app, except "/api/", are served through
 * UrlCache, which downloads each file once and then reads it from disk. UIManager handles the
 * loading and offline panels.
 */
package com.branefen.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.branefen.Constants;
import com.branefen.MainActivity;
import com.branefen.R;
import com.branefen.ui.UIManager;

import java.io.IOException;

public class WebViewHelper {
    private MainActivity activity;
    private UIManager uiManager;
    private WebView webView;
    private WebSettings webSettings;
    /**
     * Stores files in the activity's files directory, because the one-argument UrlCache
     * constructor uses getFilesDir.
     */
    private UrlCache urlCache;

    public WebViewHelper(MainActivity activity, UIManager uiManager) {
        this.activity = activity;
        this.uiManager = uiManager;
        urlCache = new UrlCache(activity);

        webView = activity.findViewById(R.id.webView);
        webSettings = webView.getSettings();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public String getCache() {
        return urlCache.getUrls().toString().replaceAll("\\[|\\]", "").replaceAll(",", " ");
    }

    public void clearCache() {
        // Drops every registration and deletes the "caweb_" files. Entries are registered again on
        // the next request for each URL.
        urlCache.clear();
    }

    public void setupWebView() {
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webSettings.setJavaScriptEnabled(true);
        // Makes window.open and target=_blank links reach onCreateWindow below.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        // Keeps pinch zoom but hides the on-screen zoom buttons.
        webSettings.setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSettings.setDatabasePath(activity.getApplicationContext().getFilesDir().getAbsolutePath());
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        }

        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCachePath(activity.getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Constants.ENABLE_MIXED_CONTENT) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        }

        // Example: override only gives USER_AGENT. Postfix only gives " " + USER_AGENT_POSTFIX and
        // replaces the default string completely, because newUserAgent starts empty. Both give
        // USER_AGENT + " " + USER_AGENT_POSTFIX.
        if (Constants.OVERRIDE_USER_AGENT || Constants.POSTFIX_USER_AGENT) {
            String newUserAgent = "";

            if (Constants.OVERRIDE_USER_AGENT) {
                newUserAgent = Constants.USER_AGENT;
            }

            if (Constants.POSTFIX_USER_AGENT) {
                newUserAgent += " " + Constants.USER_AGENT_POSTFIX;
            }

            webSettings.setUserAgentString(newUserAgent);
        }

        // The name "android" becomes window.android in the page; onPageFinished relies on it.
        webView.addJavascriptInterface(new JSInterface(uiManager, this), "android");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hardware layer on API 19 and newer, software layer below that.
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView wv, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Open the link target in the same web view instead of a new window
                Message hrefMessage = wv.getHandler().obtainMessage();
                // Fills the message data with the "url" of the focused link. With no link, url
                // stays null and false tells WebView no window was created.
                wv.requestFocusNodeHref(hrefMessage);

                String url = hrefMessage.getData().getString("url");

                if (url != null) {
                    webView.loadUrl(url);
                    return true;
                }

                return false;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

                // A pending callback must receive a value before it is replaced; otherwise the
                // earlier chooser request never completes.
                if (activity.uploadMessage != null) {
                    activity.uploadMessage.onReceiveValue(null);
                    activity.uploadMessage = null;
                }

                // Kept on the activity so the REQUEST_SELECT_FILE result can be delivered to the
                // page.
                activity.uploadMessage = filePathCallback;

                Intent intent = fileChooserParams.createIntent();

                try {
                    activity.startActivityForResult(intent, MainActivity.REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // Cleared so a failed launch leaves no stale callback. Returning false tells
                    // WebView no chooser was shown.
                    activity.uploadMessage = null;
                    Toast.makeText(activity, "Cannot open file chooser", Toast.LENGTH_LONG).show();
                    return false;
                }

                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(Constants.LOG_TAG, "page finished: " + url);

                // Report the current URL to the JS interface
                view.loadUrl("javascript:window.android.onUrlChange(window.location.href);");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // External URLs are caught here, at page start, because shouldOverrideUrlLoading
                // below keeps the default behaviour.
                handleUrlLoad(view, url);
                Log.d("logas", "url loaded: " + url);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("logas", "erroras 1: " + description);
                // Handled here only below API 23; newer devices use the overload below, so no
                // error is handled twice.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    handleLoadError(errorCode);
                }
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String url = request.getUrl().toString();
                    // Only errors for the main page count, so a failing image or script does not
                    // bring up the offline panel.
                    if (url.equals(view.getUrl())) {
                        handleLoadError(error.getErrorCode());
                    }
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Load cached files
                String mime = "text/html";
                String url = request.getUrl().toString();

                boolean cache = false;

                // Example: WEBAPP_URL + "/js/app.js" fetched with GET is cached. WEBAPP_URL +
                // "/api/user" and any POST are not.
                if (url.startsWith(Constants.WEBAPP_URL) && !url.startsWith(Constants.WEBAPP_URL + "/api/") && request.getMethod().equals("GET")) {
                    cache = true;
                }

                Log.d(Constants.LOG_TAG, "Request: " + url);
                if (cache) {
                    // Takes the text after the last slash. Example: ".../js/app.js" gives
                    // "app.js", and a URL ending in "/" gives "".
                    String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());

                    // if request is for the root (Url was http://host or http://host/), cache it as index.html
                    if (fileName.length() == 0) {
                        fileName = "index.html";
                    } else {
                        // With no dot, lastIndexOf returns -1 and the whole name becomes the
                        // extension. The mime type then stays text/html unless MimeTypeMap knows
                        // it.
                        String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());

                        String extensionMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                        // svg is fixed to image/svg+xml instead of using MimeTypeMap.
                        if (extension.equals("svg"))
                            mime = "image/svg+xml";
                        else if (extensionMime != null)
                            mime = extensionMime;
                    }

                    Log.d(Constants.LOG_TAG, "Request: " + url + " mime: " + mime);

                    // the file is named by the whole url, so files of one name in two folders don't share it
                    urlCache.register(url, Uri.encode(url.substring(0, url.lastIndexOf("/") + 1) + fileName), mime, "UTF-8", UrlCache.ONE_DAY * 60);
                }

                // Unregistered URLs get null, so WebView fetches them itself. On the first
                // request, load downloads the file on this thread, then serves it from disk.
                WebResourceResponse response = urlCache.load(url);

                Log.d(Constants.LOG_TAG, "Response: " + url + " " + response);

                return response;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Keeps the default behaviour; external links are handled in onPageStarted.
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
    }

    public void onPause() {
        webView.onPause();
    }

    public void onResume() {
        webView.onResume();
    }

    private void showNoAppDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.noapp_heading)
                .setMessage(R.string.noapp_description)
                .show();
    }

    private void handleLoadError(int errorCode) {
        // ERROR_UNSUPPORTED_SCHEME leads to a step back. Any other error shows the offline panel,
        // but only when the activity reports no internet; otherwise the page stays as it is.
        if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
            if (!activity.isInternetAvailable()) {
                uiManager.toggleOffline(true);
            }
        } else {
            // The 100 ms delay runs goBack on the main thread after the failed load has been
            // handled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goBack();
                }
            }, 100);
        }
    }

    private boolean handleUrlLoad(WebView view, String url) {
        if (!url.equals(Constants.WEBAPP_URL) && !url.startsWith(Constants.WEBAPP_URL + "/")) {
            view.stopLoading();

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);

                    // Reloads the previous history entry so the WebView does not stay on the
                    // stopped external page. At index 0 nothing is reloaded.
                    WebBackForwardList historyList = webView.copyBackForwardList();
                    int index = historyList.getCurrentIndex();

                    if (index > 0)
                        view.loadUrl(historyList.getItemAtIndex(index - 1).getUrl());
                } else {
                    // Shown when no installed app handles the URL, and also when parsing or
                    // launching throws.
                    showNoAppDialog(activity);
                }
            } catch (Exception e) {
                showNoAppDialog(activity);
            }

            return true;
        }

        return false;
    }

    public boolean goBack()  {
        // Returns true only if there was history to step back into.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Unlike handleUrlLoad, this checks only the http or https scheme and a case-insensitive
        // host match with WEBAPP_HOST; the path is ignored.
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host != null && host.equalsIgnoreCase(Constants.WEBAPP_HOST);
    }

    public void loadHome() throws IOException {
        webView.loadUrl(Constants.WEBAPP_URL);
        // Starts the 10-second loading timeout right after the load request.
        uiManager.waitForLoadingApp();
    }

    public void loadIntentUrl(String url) {
        // An empty URL or one on another host loads home instead; an IOException from loadHome is
        // only printed.
        if (!url.equals("") && isAppUrl(url)) {
            webView.loadUrl(url);
        } else {
            try {
                loadHome();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Holds the methods the page's JavaScript can call through window.android, the name WebViewHelper
 * registers. Each one forwards to UIManager or WebViewHelper. Replies such as tokens and log lines
 * go back through UIManager's JavaScript calls. These methods run on a WebView background thread,
 * not on the UI thread.
 */
package com.branefen.webview;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.branefen.ui.UIManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

class JSInterface {
    private UIManager uiManager;
    private WebViewHelper webViewHelper;

    public JSInterface(UIManager manager, WebViewHelper wh) {
        uiManager = manager;
        webViewHelper = wh;
    }

    @JavascriptInterface
    public void onUrlChange(String url) {
        Log.d("ChangeUrl", url);
        // Called after each page load by the onPageFinished hook in WebViewHelper. Example: a URL
        // ending in "/appdebugon" turns page logging on, and one ending in "/appdebugoff" turns it
        // off.
        if (url.endsWith("/appdebugon")) {
            uiManager.ToggleAppDebug(true);
        }
        if (url.endsWith("/appdebugoff")) {
            uiManager.ToggleAppDebug(false);
        }
    }

    @JavascriptInterface
    public void googleLogin() {
        uiManager.GoogleSignIn();
    }

    @JavascriptInterface
    public void facebookLogin() {
        uiManager.FacebookSignIn();
    }

    @JavascriptInterface
    public void testStuff() {
        // This clears the URL cache, exactly like clearCache.
        webViewHelper.clearCache();
    }

    @JavascriptInterface
    public void clearCache() {
        webViewHelper.clearCache();
    }

    @JavascriptInterface
    public void showAdReward() {
        uiManager.showAdReward();
    }

    @JavascriptInterface
    public void testThings() {
        uiManager.testThings();
    }

    @JavascriptInterface
    public void appLoaded() {
        uiManager.appLoaded();
    }

    @JavascriptInterface
    public void appLoadedAssets() {
        uiManager.appLoadedAssets();
    }

    @JavascriptInterface
    public void getNotificationToken() {
        uiManager.LogJsMessage("GetNotification token called");

        // Fetches the token asynchronously. A failure only produces a log line, which reaches the
        // page only in debug mode.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            uiManager.LogJsMessage("Firebase get instance failed " + task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        uiManager.LogJsMessage("Firebase token: " + token);
                        // Dropped silently if the page has not yet reported appLoaded.
                        uiManager.UpdateNotificationToken(token);
                    }
                });
    }
}

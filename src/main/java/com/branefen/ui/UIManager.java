/*
 * Connects the hosting activity with the web page. It swaps the loading, refresh and offline
 * panels over the WebView, starts Google and Facebook sign-in, and pushes values into the page by
 * running JavaScript through RunJS. Load state lives in appLoaded. waitForLoadingApp shows the
 * loading panel and switches to the refresh panel if the page has not called appLoaded() within 10
 * seconds. appLoaded() hides the loading panel and fetches the Firebase token.
 * UpdateNotificationToken sends that token to the page only while appLoaded is true.
 */
package com.branefen.ui;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.branefen.Constants;
import com.branefen.MainActivity;
import com.branefen.R;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Arrays;

public class UIManager {
    private MainActivity activity;

    private WebView webview;
    private LinearLayout offlineContainer;
    private LinearLayout appLoadingContainer;
    private LinearLayout refreshAppContainer;

    private GoogleSignInClient googleSignInClient;

    /**
     * Gates LogJsMessage; only ToggleAppDebug changes it, so page logging is off until the page
     * asks for debug.
     */
    private boolean logMessages = false;
    /**
     * Set true by toggleAppLoading(false), false by toggleAppLoading(true) and by
     * toggleRefreshApp(true). While it is false, UpdateNotificationToken stores the token but
     * sends nothing.
     */
    private boolean appLoaded = false;
    /**
     * The posted runnable reads this field rather than the parameter. So when several toggles are
     * queued, each of them applies the latest value.
     */
    private boolean refreshVisible = false;
    /**
     * An empty string means no token is known yet. CheckFirebaseTokenUpdateAfterLoad schedules
     * nothing in that case.
     */
    private String pushNotificationToken = "";

    public UIManager(MainActivity mainActivity) {
        activity = mainActivity;

        offlineContainer = activity.findViewById(R.id.offlineContainer);
        appLoadingContainer = activity.findViewById(R.id.loadingAppContainer);
        refreshAppContainer = activity.findViewById(R.id.refreshAppContainer);
        webview = activity.findViewById(R.id.webView);

        offlineContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap retries only when the activity reports connectivity; otherwise the offline
                // panel stays.
                if (activity.isInternetAvailable()) {
                    toggleOffline(false);
                    // Retries from the app's home URL, not from the page that failed.
                    webview.loadUrl(Constants.WEBAPP_URL);
                }
            }
        });

        refreshAppContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRefreshApp(false);
                activity.refreshApp();
            }
        });

        // Asks for an ID token issued for Constants.GOOGLE_CLIENT_ID plus the account email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(Constants.GOOGLE_CLIENT_ID)
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(activity, gso);
    }

    public void GoogleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // The result comes back to the activity under request code MainActivity.REQUEST_SIGN_IN.
        activity.startActivityForResult(signInIntent, MainActivity.REQUEST_SIGN_IN);
    }

    public void SendGoogleToken(String token) {
        // Needs the page to define window.authGoogleToken; the token is placed between single
        // quotes in the script.
        RunJS("window.authGoogleToken('" + token + "')");
    }

    public void FacebookSignIn() {
        // Requests only the "email" read permission.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email"));
    }

    public void SendFacebookToken(String accessToken) {
        RunJS("window.authFacebookToken('" + accessToken + "')");
    }

    public void ToggleAppDebug(boolean isDebugOn) {
        // Turning debug off only stops further LogJsMessage output; the page is not told.
        logMessages = isDebugOn;

        if (isDebugOn) {
            // The page's debug mode is enabled before the first log line is sent through logMsg.
            RunJS("window.useAppDebug()");
            LogJsMessage("Starting Android log");
        }
    }

    private void RunJS(final String command) {
        // post runs the load on the WebView's UI thread. Callers include JavascriptInterface
        // methods, which run on a WebView background thread.
        webview.post(new Runnable() {
            @Override
            public void run() {
                // A javascript: URL evaluates the command in the current page without navigating
                // away.
                webview.loadUrl("javascript:" + command);
            }
        });
    }

    public void testStuff() {
        LogJsMessage("testStuffExecuted");
    }

    public void testThings() {
        LogJsMessage("testThingsExecuted");
        // Logs a line, then asks the activity to load a rewarded ad.
        activity.createAndLoadRewardedAd();
    }

    public void appLoaded() {
        // This order matters: hiding the loading panel sets appLoaded true first, so the token
        // sent five seconds later is not dropped.
        toggleAppLoading(false);
        CheckFirebaseToken();
    }

    public void appLoadedAssets() {
    }

    public void showAdReward() {
        activity.createAndLoadRewardedAd();
    }

    public void testStuff(String message) {
        LogJsMessage("testStuff: " + message);
    }

    public void LogJsMessage(String message) {
        if (logMessages) {
            // Needs a global logMsg function in the page.
            RunJS("logMsg('" + message + "')");
        }
    }

    public void UpdateNotificationToken(String token) {
        // The token is stored even when the page is not ready; in that case nothing is sent.
        pushNotificationToken = token;
        if (!appLoaded) return;

        Log.d(Constants.LOG_TAG, "setAPTN fired.");
        // Retries every 2 seconds until the page has defined window.setAPNT
        RunJS("!function(){!function n(){window.setAPNT?window.setAPNT('" + token + "'):setTimeout(n,2e3)}()}();");
    }

    public void RewardStatusUpdated(String rewardStatus) {
        RunJS("rewardUpdated('" + rewardStatus + "')");
    }

    public void CheckFirebaseToken() {
        // Asynchronous and only success is handled. On failure pushNotificationToken keeps its old
        // value and nothing is scheduled.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                pushNotificationToken = instanceIdResult.getToken();
                CheckFirebaseTokenUpdateAfterLoad();
            }
        });
    }

    private void CheckFirebaseTokenUpdateAfterLoad() {
        // Example: an empty token, meaning none was obtained, schedules nothing.
        if (pushNotificationToken.equals("")) return;

        // The Handler binds to the current thread's looper, here the main thread of the success
        // listener. After 5000 ms it sends whatever the field holds then.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                UpdateNotificationToken(pushNotificationToken);
            }
        }, 5000);
    }

    public void changeRecentAppsIcon() {
        // TaskDescription with an icon and colour needs API 21 or newer; older devices keep the
        // default recents entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_appbar);

            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            // Holds the resolved colour int, because resolveAttribute follows references when its
            // last argument is true.
            int color = typedValue.data;

            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(activity.getResources().getString(R.string.app_name), icon, color);
            activity.setTaskDescription(taskDesc);
            icon.recycle();
        }
    }

    public void toggleAppLoading(final boolean visible) {
        // appLoaded changes right away on the caller's thread, while the view change is posted to
        // the UI thread.
        appLoaded = !visible;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    webview.setVisibility(View.INVISIBLE);
                    appLoadingContainer.setVisibility(View.VISIBLE);
                } else {
                    webview.setVisibility(View.VISIBLE);
                    appLoadingContainer.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void toggleRefreshApp(final boolean visible) {
        refreshVisible = visible;
        if (visible) {
            // toggleAppLoading(false) makes the WebView visible and sets appLoaded true. The next
            // line resets appLoaded to false, so a token is not sent while the refresh panel
            // shows.
            toggleAppLoading(false);
            appLoaded = false;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runnable is queued after the one from toggleAppLoading, so it hides the
                // WebView again when refresh is shown.
                if (refreshVisible) {
                    webview.setVisibility(View.INVISIBLE);
                    refreshAppContainer.setVisibility(View.VISIBLE);
                } else {
                    webview.setVisibility(View.VISIBLE);
                    refreshAppContainer.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Unlike the other toggles, this keeps no state field and leaves appLoaded untouched.
     */
    public void toggleOffline(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    webview.setVisibility(View.INVISIBLE);
                    offlineContainer.setVisibility(View.VISIBLE);
                } else {
                    webview.setVisibility(View.VISIBLE);
                    offlineContainer.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void waitForLoadingApp() {
        // Shows the loading panel and sets appLoaded false before the timeout starts.
        toggleAppLoading(true);

        // Example: if the page calls appLoaded() at 4 s, appLoaded is true at 10 s and nothing
        // happens. If there is no call by 10 000 ms, the refresh panel replaces the WebView.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!appLoaded) {
                    toggleRefreshApp(true);
                }
            }
        }, 10000);
    }
}

/*
 * Hosts the app's web view as its only screen and bridges native services to the page. onCreate
 * builds UIManager and WebViewHelper, then loads either a deep-link URL on the app's own host or
 * the home page. Results from the file chooser, Facebook login and Google sign-in arrive in
 * onActivityResult and are passed to the page through UIManager. Rewarded-ad outcomes and
 * refreshed push tokens reach the page the same way. The token receiver is registered only between
 * onResume and onPause, and cookies are flushed in onStop.
 */
package com.branefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branefen.ui.UIManager;
import com.branefen.webview.WebViewHelper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {


    /**
     * Holds the page's pending file-chooser callback until the picker result arrives;
     * onActivityResult answers it once and then clears it.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;

    public static final int REQUEST_SIGN_IN = 101;
    public static String FACEBOOK_CLIENT_ID = "YOUR_FACEBOOK_APP_ID";
    // presence of intent is handled ?
    private boolean intentHandled = false;
    private CallbackManager callbackManager;

    // logic classes
    private WebViewHelper webViewHelper;
    private RewardedAd rewardedAd;
    private UIManager uiManager;
    /**
     * Receives "firebase-token" broadcasts while the activity is resumed, forwards the "token"
     * extra to the page and logs it through UIManager.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("token");
            // this will update token in web page, making it refreshed
            uiManager.UpdateNotificationToken(token);
            uiManager.LogJsMessage("Renew token: " + token);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The three request-code checks are separate ifs rather than else-ifs, so each one is
        // tested. The exception is a null callback here: the return then ends the whole method and
        // skips the Facebook and Google checks as well.
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null)
                return;
            // parseResult turns the picker's result code and intent into the Uri array. Clearing
            // the callback afterwards keeps a later result from reaching a request that was
            // already answered.
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
        }
        // Facebook login results use the SDK's own request code. They are handed to the
        // CallbackManager registered in InitFacebook, which then calls its onSuccess.
        if (requestCode == FacebookSdk.getCallbackRequestCodeOffset()) {
            callbackManager.onActivityResult(requestCode, resultCode, intent);
        }
        if (requestCode == REQUEST_SIGN_IN) {

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            try {
                // getResult throws ApiException when sign-in failed; only the status code is then
                // logged, and no token is sent.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                uiManager.LogJsMessage("Google signup email: " + account.getEmail());
                uiManager.SendGoogleToken(account.getIdToken());
            } catch (ApiException e) {
                uiManager.LogJsMessage("Error catched google signup" + e.getStatusCode());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is built with the no-action-bar
        // theme.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        // Facebook is set up first so callbackManager exists before any login result can come back
        // through onActivityResult.
        InitFacebook();

        setContentView(R.layout.activity_main);

        // UIManager must exist first because WebViewHelper takes it, and the load calls below need
        // the web view already set up.
        uiManager = new UIManager(this);
        webViewHelper = new WebViewHelper(this, uiManager);
        webViewHelper.setupWebView();

        // update recents menu
        uiManager.changeRecentAppsIcon();

        try {

            Intent takenIntent = getIntent();

            String action = takenIntent.getAction();

            // this will open webview - activity called from other activity
            if (!intentHandled && action != null && action.equals(Intent.ACTION_VIEW)) {

                Uri intentUri = takenIntent.getData();

                final String url = intentUri != null && isAppHost(intentUri) ?
                        intentUri.toString() :
                        "";

                if (!url.equals("")) {
                    // intent is handled now
                    intentHandled = true;
                    webViewHelper.loadIntentUrl(url);
                } else {
                    webViewHelper.loadHome();
                }
            } else {
                webViewHelper.loadHome();
            }
        } catch (Exception e) {
            // Any failure while reading the intent falls back to the home page; loadHome can
            // itself throw IOException, which is only printed.
            try {
                webViewHelper.loadHome();
            } catch (IOException ec) {
                ec.printStackTrace();
            }
        }
        // Mobile Ads is initialized after the first page load has started, with a listener that
        // ignores the status.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
    }

    /**
     * Expects createAndLoadRewardedAd to have assigned rewardedAd first. Each outcome is reported
     * to the page as "closed", "earned" or "failed". An ad that is not loaded reports "failed" at
     * once.
     */
    public void showAd() {

        if (rewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {

                @Override
                public void onRewardedAdClosed() {
                    uiManager.RewardStatusUpdated("closed");
                }

                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                  uiManager. RewardStatusUpdated("earned");
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                  uiManager.RewardStatusUpdated("failed");
                }

                @Override
                public void onRewardedAdOpened() {

                }
            };
            rewardedAd.show(MainActivity.this, adCallback);
        } else {
            uiManager.RewardStatusUpdated("failed");
        }
    }




    /**
     * Builds and loads a new ad on the UI thread, so callers on other threads can use it. The ad
     * is shown as soon as it loads, not on a later request.
     */
    public void createAndLoadRewardedAd() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                RewardedAd rewardedAd = new RewardedAd(MainActivity.this,
                        Constants.AD_MOB_REWARD_ID);
                RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                    @Override
                    public void onRewardedAdLoaded() {
                        showAd();
                        // Ad successfully loaded.
                    }

                    @Override
                    public void onRewardedAdFailedToLoad(int errorCode) {
                        uiManager.RewardStatusUpdated("failed");
                    }
                };
                AdRequest adRequest = new AdRequest.Builder().build();
                rewardedAd.loadAd(adRequest, adLoadCallback);
                // The field is set right after loadAd starts. Loading finishes asynchronously, so
                // showAd, called from the load callback, sees this ad.
                MainActivity.this.rewardedAd = rewardedAd;
            }
        });

    }




    public boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetworkInfo returns null and the result is false;
        // otherwise the result is true only when that network reports connected.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /*
    Facebook login init
     */
    private void InitFacebook() {
        // The application ID is set before sdkInitialize so the SDK starts with it.
        FacebookSdk.setApplicationId(MainActivity.FACEBOOK_CLIENT_ID);
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();
                        // Only a successful login reaches the page, as its access token string;
                        // cancel and error are ignored.
                        uiManager
                                .SendFacebookToken(accessToken.getToken());
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });
    }

    @Override
    protected void onStop() {
        // save cookies
        CookieManager.getInstance().flush();
        super.onStop();
    }

    @Override
    protected void onPause() {
        webViewHelper.onPause();
        // Unregistering here and registering in onResume means token broadcasts reach the page
        // only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        webViewHelper.onResume();

        super.onResume();

        /*
        Listen for refreshed Firebase tokens while in foreground
         */
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("firebase-token"));
    }


    public void onBackPressed() {
        // if there is no previous page - quit the app
        if(!webViewHelper.goBack()){
            // The default handling runs only when the web view had no page to return to.
            super.onBackPressed();
        }
    }
    public void refreshApp() {
        // Clearing the cache before reloading makes the home page load fresh; a failed load is
        // only printed.
        webViewHelper.clearCache();
        try {
            webViewHelper.loadHome();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private boolean isAppHost(Uri uri) {
        String host = uri.getHost();
        // URIs without a host, such as mailto: links, are rejected.
        if (host == null) {
            return false;
        }
        // Both hosts are lowercased with Locale.ROOT, so the comparison ignores case without
        // locale-specific rules such as the Turkish dotless i.
        host = host.toLowerCase(Locale.ROOT);
        String appHost = Constants.WEBAPP_HOST.toLowerCase(Locale.ROOT);
        // The leading dot limits suffix matches to real subdomains: shop.sample-webapp.example
        // passes, but mysample-webapp.example does not.
        return host.equals(appHost) || host.endsWith("." + appHost);
    }
}

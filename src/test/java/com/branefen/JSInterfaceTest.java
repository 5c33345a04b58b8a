/*
 * Drives the page-facing interface the way the page would. Each test calls a method on
 * window.android through Host.call, drains the main looper with Host.run, and then checks the
 * JavaScript the app sent back and which screens are shown. Every test gets its own activity,
 * started with a main intent, so debug logging, token state and the cache folder start out empty.
 * The token and ad tests depend on what Robolectric lacks, such as Play services and a real ad
 * network, so they either replace that part with a shadow or wait on real time for answers that
 * come from outside the main looper.
 */
package com.branefen;

import android.content.Intent;

import com.branefen.services.MyFirebaseMessagingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static com.branefen.MainActivityTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The page's calls on window.android, and what the app sends back to it. */
@RunWith(RobolectricTestRunner.class)
public class JSInterfaceTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own activity. The
     * controller is kept so that a test can pause it.
     */
    private final ActivityController<MainActivity> controller = Host.start(new Intent(Intent.ACTION_MAIN));
    private final MainActivity activity = controller.get();

    /**
     * Runs only the tasks already due after the call, so timers set for later are neither fired
     * nor counted.
     */
    private List<String> call(String name, String... arguments) throws Exception {
        Host.call(activity, name, arguments);
        return Host.run(activity, 0);
    }

    private static void newToken(String token) {
        // Hands a token to the messaging service as Firebase would on renewal. Whether the page
        // hears about it depends on the activity's state at that moment.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(token);
    }

    @Test
    public void appLoadedSwapsTheLoadingScreenForTheWebViewAndKeepsRefreshAway() throws Exception {
        assertEquals(Collections.emptyList(), call("appLoaded"));
        assertEquals(VISIBLE, visibility(activity, R.id.webView));
        assertEquals(INVISIBLE, visibility(activity, R.id.loadingAppContainer));
        // Play services, which issues the token, is not here: the fetch fails and the page hears nothing.
        Thread.sleep(1500);
        // Ten seconds of looper time passes the point where the refresh screen appears after a
        // plain start (see MainActivityTest). The screen staying invisible shows that appLoaded
        // called the timer off.
        assertEquals(Collections.emptyList(), Host.run(activity, 10000));
        assertEquals(INVISIBLE, visibility(activity, R.id.refreshAppContainer));
    }

    @Test
    public void debugUrlTurnsLoggingToThePageOnAndOff() throws Exception {
        // Before debug mode is on, testThings logs nothing to the page.
        assertEquals(Collections.emptyList(), call("testThings"));
        // Visiting the /appdebugon path turns debug mode on, and the app announces this with two
        // scripts. Visiting /appdebugoff below turns it off without a word.
        assertEquals(Arrays.asList("window.useAppDebug()", "logMsg('Starting Android log')"),
                call("onUrlChange", Constants.WEBAPP_URL + "/appdebugon"));
        assertEquals(Arrays.asList("logMsg('testThingsExecuted')"), call("testThings"));
        assertEquals(Collections.emptyList(), call("onUrlChange", Constants.WEBAPP_URL + "/appdebugoff"));
        assertEquals(Collections.emptyList(), call("testThings"));
    }

    /** The ad network's answer when it has no ad to give; the real one is out of reach here. */
    @Implements(value = RewardedAd.class, isInAndroidSdk = false)
    public static class NoAdToGive {
        /**
         * Replaces loadAd so that every load fails at once with the no-fill code and makes no
         * network call.
         */
        @Implementation
        protected void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
            callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    /**
     * The package has to be instrumented for Robolectric to apply a shadow to a class outside the
     * Android SDK.
     */
    @Test
    @Config(shadows = NoAdToGive.class, instrumentedPackages = "com.google.android.gms.ads.rewarded")
    public void rewardedAdThatFailsToLoadOrIsNotLoadedAnswersFailed() throws Exception {
        assertEquals(Arrays.asList("rewardUpdated('failed')"), call("showAdReward"));
        // Asking to show an ad when none has loaded answers the page the same way as the failed
        // load does.
        activity.showAd();
        assertEquals(Arrays.asList("rewardUpdated('failed')"), Host.run(activity, 0));
    }

    @Test
    public void notificationTokenRequestLogsWhyNoTokenCame() throws Exception {
        // Debug mode has to be on for the app's log messages to reach the page.
        call("onUrlChange", Constants.WEBAPP_URL + "/appdebugon");
        // The failure comes back from Firebase's own thread, before or after the call's log is sent.
        List<String> sent = new ArrayList<>(call("getNotificationToken"));
        // Polls at most 100 times at 100 ms intervals, about ten seconds in all, and drains the
        // looper each round. The size check below then reports any shortfall.
        for (int i = 0; i < 100 && sent.size() < 2; i++) {
            Thread.sleep(100);
            sent.addAll(Host.run(activity, 0));
        }
        assertEquals(2, sent.size());
        assertEquals("logMsg('GetNotification token called')", sent.get(0));
        // Only the prefix is checked, because the rest of the message is the failure's own text.
        assertTrue(sent.get(1), sent.get(1).startsWith("logMsg('Firebase get instance failed "));
    }

    @Test
    public void refreshedTokenReachesTheLoadedPageWhileInTheForeground() throws Exception {
        // Before appLoaded the page is not ready, so the token is not passed on.
        newToken("early");
        assertEquals(Collections.emptyList(), Host.run(activity, 0));
        call("appLoaded");
        newToken("renewed");
        List<String> sent = Host.run(activity, 0);
        assertEquals(1, sent.size());
        // The check allows other script around the setAPNT call.
        assertTrue(sent.get(0), sent.get(0).contains("window.setAPNT('renewed')"));

        // Once the activity is paused, a new token no longer reaches the page.
        controller.pause();
        newToken("late");
        assertEquals(Collections.emptyList(), Host.run(activity, 0));
    }

    @Test
    public void clearCacheAndTestStuffEmptyTheCacheFolder() throws Exception {
        for (String name : new String[] {"clearCache", "testStuff"}) {
            // createNewFile returning true also shows that the previous round's call removed the
            // file.
            File cached = new File(activity.getFilesDir(), "caweb_app.js");
            assertTrue(cached.createNewFile());
            call(name);
            // The call's name serves as the failure message, telling which of the two calls left
            // the file behind.
            assertFalse(name, cached.exists());
        }
    }
}

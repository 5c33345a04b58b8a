/*
 * Runs the app once under Robolectric as a manual tool. It launches MainActivity with either a
 * launcher intent or a VIEW intent for the url property, then makes each call listed in the calls
 * property on window.android, printing the JavaScript sent back and any activities started after
 * each call. It asserts nothing and ends by naming the screen left showing.
 */
package com.branefen;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as Android would, and prints what it did:
 * mvn -q test -Dtest=Start [-Durl=link] [-Dcalls=appLoaded,onUrlChange=https://host/appdebugon,...]
 * Each of the comma-separated calls is made on window.android as the page would make it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // With no url property, the app starts as it would from the launcher.
        String url = System.getProperty("url", "");
        MainActivity activity = Host.launch(url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        System.out.println("loaded: " + Host.webView(activity).getLastLoadedUrl());
        for (String call : System.getProperty("calls", "").split(",")) {
            if (call.isEmpty()) {
                continue;
            }
            String[] nameAndArgument = call.split("=", 2);
            System.out.println("page calls android." + call);
            Host.call(activity, nameAndArgument[0], Arrays.copyOfRange(nameAndArgument, 1, nameAndArgument.length));
            // Gives work on other threads time to post its results before the looper is drained.
            Thread.sleep(1500);
            for (String js : Host.run(activity, 6000)) {
                System.out.println("app sends the page: " + js);
            }
            // Takes every activity started since the last call until none are left.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("app starts: " + started);
            }
        }
        System.out.println("screen: " + screen(activity));
    }

    private static String screen(MainActivity activity) {
        // The views are checked in this order, so when several are visible the first one listed
        // wins, and "none" is returned when no view is visible.
        int[] ids = {R.id.offlineContainer, R.id.refreshAppContainer, R.id.loadingAppContainer, R.id.webView};
        String[] names = {"offline", "refresh", "loading", "web view"};
        for (int i = 0; i < ids.length; i++) {
            if (activity.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                return names[i];
            }
        }
        return "none";
    }
}

package com.branefen;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The host's part that Android does and Robolectric doesn't, shared by the tests and Start. */
public class Host {
    /** Launches MainActivity with the intent, as Android does after running the manifest's init providers. */
    public static ActivityController<MainActivity> start(Intent intent) {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.branefen.firebaseinitprovider");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static MainActivity launch(Intent intent) {
        return start(intent).get();
    }

    public static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /** Calls window.android.name(arguments) as the page does, through the interface the app registered. */
    public static void call(MainActivity activity, String name, String... arguments) throws Exception {
        Object page = webView(activity).getJavascriptInterface("android");
        Class<?>[] types = new Class<?>[arguments.length];
        Arrays.fill(types, String.class);
        Method method = page.getClass().getMethod(name, types);
        method.setAccessible(true);
        method.invoke(page, (Object[]) arguments);
    }

    /** Lets the main looper run for the given time and returns the JavaScript the app sent the page meanwhile. */
    public static List<String> run(MainActivity activity, long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        List<String> sent = new ArrayList<>();
        String last = webView(activity).getLastLoadedUrl();
        while (!looper.isIdle() || looper.getNextScheduledTaskTime().toMillis() > 0
                && looper.getNextScheduledTaskTime().toMillis() <= end) {
            looper.runOneTask();
            String url = webView(activity).getLastLoadedUrl();
            if (url != last && url.startsWith("javascript:")) {
                sent.add(url.substring("javascript:".length()));
            }
            last = url;
        }
        looper.idleFor(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
        return sent;
    }
}

/*
 * Gathers app-wide settings as public static fields: the web app address and host, user-agent
 * options, log tag, numeric tuning values, and sign-in and ad identifiers. None are final, so any
 * of them can be reassigned at runtime.
 */
package com.branefen;

public class Constants {
    public static String WEBAPP_URL = "https://www.sample-webapp.example";
    /**
     * MainActivity accepts deep links on this host or any of its subdomains, compared
     * case-insensitively.
     */
    public static String WEBAPP_HOST = "sample-webapp.example";
    public static boolean ENABLE_MIXED_CONTENT = true;
    public static int SLIDE_EFFECT = 2200;
    public static String LOG_TAG = "Logas";
    public static int PROGRESS_THRESHOLD = 65;
    public static boolean OVERRIDE_USER_AGENT = false;
    public static String USER_AGENT = "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Mobile Safari/537.36";
    public static boolean POSTFIX_USER_AGENT = true;
    public static String USER_AGENT_POSTFIX = "AndroidApp";
    public static String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
    public static String AD_MOB_REWARD_ID = "YOUR_ADMOB_REWARDED_AD_UNIT_ID";
}

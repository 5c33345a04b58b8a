/*
 * Covers the sign-in flows that the page starts on window.android. The app starts the Google or
 * Facebook sign-in activity for a result, and the test plays the part of the sign-in app by
 * delivering that result through the shadow activity. Each test then drains the looper and checks
 * one of two outcomes: either the token reaches the page through a window call, or, when sign-in
 * failed, only a log line does.
 */
package com.branefen;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in started by the page; the sign-in apps' answers are the activity results that the host delivers. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN));

    /**
     * Turns debug mode on first so that the app's log lines also reach the page. It then makes the
     * call and drains the looper so the sign-in start runs, and returns the activity that was
     * started for a result.
     */
    private ShadowActivity.IntentForResult startSignIn(String call) throws Exception {
        Host.call(activity, "onUrlChange", Constants.WEBAPP_URL + "/appdebugon");
        Host.call(activity, call);
        Host.run(activity, 0);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void googleSignInSendsTheIdTokenToThePage() throws Exception {
        ShadowActivity.IntentForResult started = startSignIn("googleLogin");
        assertEquals(MainActivity.REQUEST_SIGN_IN, started.requestCode);
        // The account is built from JSON holding the id token and email that the assertions expect
        // to get back.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"7\",\"tokenId\":\"google-id-token\","
                + "\"email\":\"user@example.com\",\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"7\",\"grantedScopes\":[]}");
        // The returned intent carries the account and a success status as extras.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        assertEquals(Arrays.asList("logMsg('Google signup email: user@example.com')",
                "window.authGoogleToken('google-id-token')"), Host.run(activity, 0));
    }

    @Test
    public void failedGoogleSignInLogsItsStatusAndSendsNoToken() throws Exception {
        ShadowActivity.IntentForResult started = startSignIn("googleLogin");
        // No account is delivered, only a status with code 12501.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        // The status code follows the text directly with no separator, and no token script is
        // sent.
        assertEquals(Arrays.asList("logMsg('Error catched google signup12501')"), Host.run(activity, 0));
    }

    private static Intent facebookAnswer(Intent started, String token) throws Exception {
        // The Facebook login screen was started with its request inside a bundle, and the answer
        // has to be built around that same request.
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        // createTokenResult is not public, so it is found and called by reflection.
        Method tokenResult = result.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // The token names the app's own client id, a user id and the email permission; the
        // remaining fields are left null.
        AccessToken accessToken = new AccessToken(token, MainActivity.FACEBOOK_CLIENT_ID, "7",
                Arrays.asList("email"), null, null, null, null, null, null);
        return new Intent().putExtra("com.facebook.LoginFragment:Result",
                (Parcelable) tokenResult.invoke(null, request, accessToken));
    }

    @Test
    public void facebookSignInSendsTheAccessTokenToThePage() throws Exception {
        ShadowActivity.IntentForResult started = startSignIn("facebookLogin");
        // The Facebook SDK starts its login with its own callback request code offset, not with a
        // code of the app's.
        assertEquals(FacebookSdk.getCallbackRequestCodeOffset(), started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, facebookAnswer(started.intent, "fb-token"));
        // Unlike Google sign-in, a successful login here sends no log line before the token.
        assertEquals(Arrays.asList("window.authFacebookToken('fb-token')"), Host.run(activity, 0));
    }
}

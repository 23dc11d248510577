/*
 * Plays one session against the Flurry, Facebook, Google Play and HeyZap plug-ins, calling each
 * entry point as native code would and printing its return value plus the native callbacks logged
 * since the last print. A local billing store holding two products is bound as Google Play's
 * billing service before the IAP plug-in starts. Order matters: awaitNative and awaitLog only
 * match messages after those already awaited. Screens the plug-ins open are answered through the
 * activity's shadow before the callback that depends on them is awaited.
 */
package org.cocos2dx.lib;

import static org.cocos2dx.lib.GameHarness.activity;
import static org.cocos2dx.lib.GameHarness.awaitLog;
import static org.cocos2dx.lib.GameHarness.awaitNative;
import static org.cocos2dx.lib.GameHarness.call;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStore;
import com.facebook.login.LoginManager;
import com.zalrario.flurry.Constants;
import com.zalrario.flurry.FlurryCaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.facebook.FacebookHelper;
import org.cocos2dx.googleplay.IAPGooglePlay;
import org.cocos2dx.heyzap.HeyZapHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: does the part of the game's engine and native code, and prints what each plug-in
 * returns and sends to native code. Run it with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Native messages already printed, so each print shows only those that arrived since the
     * previous one.
     */
    private int printed;

    private void print(String step) {
        System.out.println("game: " + step);
        List<String> calls = GameHarness.logs("native");
        for (; printed < calls.size(); printed++) {
            System.out.println("    native got: " + calls.get(printed));
        }
    }

    private void run(Class<?> plugin, String entryPoint, Object... args) throws Exception {
        Object returned = call(plugin, entryPoint, args);
        // call returns null for void methods, so a value is printed only when a method of that
        // name declares a non-void return type.
        boolean returns = Arrays.stream(plugin.getDeclaredMethods())
                .anyMatch(m -> m.getName().equals(entryPoint) && m.getReturnType() != void.class);
        print(entryPoint + List.of(args) + (returns ? " returned " + returned : ""));
    }

    @Test
    public void play() throws Exception {
        GameHarness.start();
        InAppBillingStore store = new InAppBillingStore(activity);
        store.addProduct("coins_100", "$0.99", "USD", "100 coins");
        store.addProduct("coins_500", "$3.99", "USD", "500 coins");
        // Robolectric hands this store back as the binder when the plug-in binds to Google Play's
        // billing component, so its billing calls land in the store.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);

        run(FlurryCaller.class, "flurry_startSession", Constants.API_KEY);
        run(FlurryCaller.class, "flurry_logEvent", "table_joined", "{\"table\":7,\"vip\":false}", true);
        // Awaited so the Flurry log printed next already holds the event.
        awaitLog("FlurryAgent", "event table_joined");
        System.out.println("    Flurry got: " + GameHarness.logs("FlurryAgent"));

        run(FacebookHelper.class, "facebook_init");
        run(FacebookHelper.class, "facebook_loginReadPermission", "[\"public_profile\",\"email\"]");
        // The login call started a screen for a result; it is answered OK with an id, token, names
        // and email declined, which must end in nativeOnLoginSuccess.
        Intent loginScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(loginScreen, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "1001").putExtra(LoginManager.EXTRA_TOKEN, "token-1001")
                .putStringArrayListExtra(LoginManager.EXTRA_DECLINED_PERMISSIONS, new ArrayList<String>(List.of("email")))
                .putExtra(LoginManager.EXTRA_FIRST_NAME, "Ada").putExtra(LoginManager.EXTRA_LAST_NAME, "King")
                .putExtra(LoginManager.EXTRA_NAME, "Ada King"));
        awaitNative("nativeOnLoginSuccess");
        print("the user logged in on the login screen, declining email");
        run(FacebookHelper.class, "facebook_getAccessToken");
        run(FacebookHelper.class, "facebook_getCurrentProfile");
        run(FacebookHelper.class, "facebook_logout");
        // The profile update is awaited before the token is read again, so that read sees the
        // state after logout.
        awaitNative("nativeOnProfileUpdate");
        run(FacebookHelper.class, "facebook_getAccessToken");

        // The last argument stays a Boolean, which GameHarness.call maps to a boolean parameter.
        run(IAPGooglePlay.class, "googleplay_init", "YOUR_PUBLIC_KEY", "[\"coins_100\",\"coins_500\"]", true);
        awaitNative("nativeOnInitSuccess");
        print("billing set up");
        run(IAPGooglePlay.class, "googleplay_payForProduct", "coins_100", "{\"uid\":\"1001\"}");
        // Runs pending UI-thread work so the purchase screen has been started before the shadow is
        // asked for it.
        GameHarness.runUiThread();
        Intent purchaseScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answering RESULT_CANCELED without store.pay leaves the purchase unpaid, reported to
        // native code as nativeOnPurchaseException.
        shadowOf(activity).receiveResult(purchaseScreen, Activity.RESULT_CANCELED, null);
        awaitNative("nativeOnPurchaseException");
        print("the user closed the purchase screen, unpaid");

        run(HeyZapHelper.class, "heyzap_init", "YOUR_PUBLISHER_ID");
        run(HeyZapHelper.class, "heyzap_fetchVideoAd", "lobby");
        awaitNative("nativeOnAdAvailable");
        run(HeyZapHelper.class, "heyzap_IsAvailableVideoAd", "lobby");
        run(HeyZapHelper.class, "heyzap_displayVideoAd", "lobby");
        // Only the hide is awaited; the show and audio callbacks before it are skipped by
        // awaitNative yet still printed by the next print.
        awaitNative("nativeOnAdHide");
        run(HeyZapHelper.class, "heyzap_fetchIncentivizedAd", "bonus");
        awaitNative("nativeOnAdAvailable");
        run(HeyZapHelper.class, "heyzap_displayIncentivizedAd", "bonus", "100 chips");
        awaitNative("nativeIncentiveOnCompleted");
        print("the incentivized ad was watched");
        run(HeyZapHelper.class, "heyzap_initTestSuite");
        print("opened " + shadowOf(activity).getNextStartedActivity().getAction());
    }
}

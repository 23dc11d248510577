/*
 * Drives the social login bridge through the game harness: each test first initialises it, opens
 * the login screen with JSON permissions, answers that screen as the platform would, and checks
 * the JSON that reaches native code. The token and profile getters return null before login and
 * after logout. Native callbacks run on the GL thread, so a held GL thread delays the error
 * callback until it is released.
 */
package org.cocos2dx.facebook;

import static org.cocos2dx.lib.GameHarness.activity;
import static org.cocos2dx.lib.GameHarness.awaitNative;
import static org.cocos2dx.lib.GameHarness.call;
import static org.cocos2dx.lib.GameHarness.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.lib.GameHarness;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {

    @Before
    public void startGameAndInit() throws Exception {
        GameHarness.start();
        call(FacebookHelper.class, "facebook_init");
    }

    /** Asks for the permissions and returns the login screen that opened. */
    private static Intent openLogin(String entryPoint, String permissionJson) throws Exception {
        call(FacebookHelper.class, entryPoint, permissionJson);
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.LOGIN_REQUEST_CODE, screen.requestCode);
        return screen.intent;
    }

    /** Answers the login screen as the platform does when the user accepts. */
    private static JSONObject logIn(Intent screen, String... declined) throws Exception {
        Intent answer = new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "u1").putExtra(LoginManager.EXTRA_TOKEN, "t1")
                .putStringArrayListExtra(LoginManager.EXTRA_DECLINED_PERMISSIONS, new ArrayList<String>(List.of(declined)))
                .putExtra(LoginManager.EXTRA_FIRST_NAME, "Ada").putExtra(LoginManager.EXTRA_LAST_NAME, "King")
                .putExtra(LoginManager.EXTRA_NAME, "Ada King");
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, answer);
        awaitNative("nativeOnProfileUpdate");
        return new JSONObject(awaitNative("nativeOnLoginSuccess"));
    }

    @Test
    public void initReadsTheAppIdAndActivatesTheApp() {
        assertTrue(logs("AppEventsLogger").contains("app activated: YOUR_FACEBOOK_APP_ID"));
    }

    @Test
    public void readLoginSucceedsWithTokenAndProfile() throws Exception {
        Intent screen = openLogin("facebook_loginReadPermission", "[\"public_profile\",\"email\"]");
        assertEquals(List.of("public_profile", "email"), screen.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        // Declining email leaves public_profile as the only approved permission; the token JSON
        // lists the declined ones separately.
        JSONObject token = logIn(screen, "email");
        assertEquals("{\"userid\":\"u1\",\"appid\":\"YOUR_FACEBOOK_APP_ID\",\"token\":\"t1\","
                + "\"approved_permission\":[\"public_profile\"],\"declined_permission\":[\"email\"]}", token.toString());
    }

    @Test
    public void loginCancelledOrFailedReachesNativeAsException() throws Exception {
        Intent screen = openLogin("facebook_loginReadPermission", "[\"email\"]");
        // A cancel without data reaches native code as code 1 with an empty name and description.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
        assertEquals("{\"code\":1,\"error\":{\"name\":\"\",\"description\":\"\"}}", awaitNative("nativeOnException"));

        screen = openLogin("facebook_loginReadPermission", "[\"email\"]");
        // With the GL thread held, the error reaches native code only once it is free again.
        CountDownLatch glHeld = new CountDownLatch(1);
        // Blocks the GL thread on the latch until the test counts it down.
        activity.getGLView().queueEvent(() -> {
            try {
                glHeld.await();
            } catch (InterruptedException e) {
            }
        });
        shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED,
                new Intent().putExtra(LoginManager.EXTRA_ERROR_MESSAGE, "no connection"));
        // Only the earlier cancel has arrived; the second error waits behind the blocked GL task.
        assertEquals(1, logs("native").stream().filter(m -> m.startsWith("nativeOnException")).count());
        glHeld.countDown();
        // An error message in the reply turns the failure into code 2, named after the exception
        // class and described by that message.
        assertEquals("{\"code\":2,\"error\":{\"name\":\"class com.facebook.FacebookException\","
                + "\"description\":\"no connection\"}}", awaitNative("nativeOnException"));
    }

    @Test
    public void publishLoginAsksForPublishPermissions() throws Exception {
        Intent screen = openLogin("facebook_loginPublishPermission", "[\"publish_actions\"]");
        assertEquals(List.of("publish_actions"), screen.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        // Publish permissions given in the JSON are the ones sent to the screen and approved in
        // the token.
        assertEquals("[\"publish_actions\"]", logIn(screen).getJSONArray("approved_permission").toString());
    }

    @Test
    public void accessTokenIsNullUntilLogin() throws Exception {
        assertNull(call(FacebookHelper.class, "facebook_getAccessToken"));
        JSONObject token = logIn(openLogin("facebook_loginReadPermission", "[\"email\"]"));
        // The getter returns the same JSON text that the success callback delivered.
        assertEquals(token.toString(), call(FacebookHelper.class, "facebook_getAccessToken"));
    }

    @Test
    public void currentProfileIsNullUntilLogin() throws Exception {
        assertNull(call(FacebookHelper.class, "facebook_getCurrentProfile"));
        logIn(openLogin("facebook_loginReadPermission", "[\"email\"]"));
        assertEquals("{\"userid\":\"u1\",\"first_name\":\"Ada\",\"last_name\":\"King\",\"name\":\"Ada King\"}",
                call(FacebookHelper.class, "facebook_getCurrentProfile"));
    }

    @Test
    public void logoutClearsTokenAndProfile() throws Exception {
        logIn(openLogin("facebook_loginReadPermission", "[\"email\"]"));
        call(FacebookHelper.class, "facebook_logout");
        // Logout sends a profile update, awaited here before both getters are expected to return
        // null.
        awaitNative("nativeOnProfileUpdate");
        assertNull(call(FacebookHelper.class, "facebook_getAccessToken"));
        assertNull(call(FacebookHelper.class, "facebook_getCurrentProfile"));
    }
}

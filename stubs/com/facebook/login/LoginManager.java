// Stand-in for the Facebook SDK's login manager (a sign-in service, not rebuilt here). It starts the
// platform's login screen for result with the permissions asked; the screen's answer comes back
// through the activity's onActivityResult and the CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A single shared instance sends login to an intent action of its own and builds the token and
 * current profile from the answer's extras, where the SDK runs its own login screens.
 */
public class LoginManager {

    public static final int LOGIN_REQUEST_CODE = 0x0FB1;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_DECLINED_PERMISSIONS = "declined_permissions";
    public static final String EXTRA_FIRST_NAME = "first_name";
    public static final String EXTRA_MIDDLE_NAME = "middle_name";
    public static final String EXTRA_LAST_NAME = "last_name";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";

    private static LoginManager sInstance = null;

    private List<String> mAskedPermissions = new ArrayList<String>();

    public static LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager,
            final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                onLoginResult(resultCode, data, callback);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        mAskedPermissions = new ArrayList<String>(permissions);
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (data != null && data.getStringExtra(EXTRA_ERROR_MESSAGE) != null) {
            callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR_MESSAGE)));
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
            return;
        }

        List<String> declined = data.getStringArrayListExtra(EXTRA_DECLINED_PERMISSIONS);
        if (declined == null) {
            declined = new ArrayList<String>();
        }
        // In this stub the granted list is what was asked minus what the answer declines, not read
        // from the answer; e.g. asked email and public_profile, declined email, gives
        // public_profile.
        List<String> granted = new ArrayList<String>(mAskedPermissions);
        granted.removeAll(declined);

        String userId = data.getStringExtra(EXTRA_USER_ID);
        AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN),
                FacebookSdk.getApplicationId(), userId, granted, declined);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(userId, data.getStringExtra(EXTRA_FIRST_NAME),
                data.getStringExtra(EXTRA_MIDDLE_NAME), data.getStringExtra(EXTRA_LAST_NAME),
                data.getStringExtra(EXTRA_NAME)));
        callback.onSuccess(new LoginResult(token));
    }
}

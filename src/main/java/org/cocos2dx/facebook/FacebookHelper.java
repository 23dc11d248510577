/*
 * Bridges the game's native code to the Facebook Android SDK by keeping one shared instance that
 * owns the SDK callback manager and a profile tracker. Each private static `facebook_*` entry
 * point forwards to an `internal_*` method. That method posts a `ResultRunnable` to the activity's
 * UI thread and blocks on a private lock until the runnable calls `runEnd`, then reads any string
 * result. Login outcomes and profile changes arrive later through SDK callbacks. Those callbacks
 * are re-queued onto the GL view and reported to native code as JSON strings through the `native*`
 * methods. `facebook_init` must run first, because every other entry point reads `s_instance`
 * directly and `onActivityResult` needs the callback manager it creates.
 */
package org.cocos2dx.facebook;

import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.lang.ref.WeakReference;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.CocosActivityEventListener;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper implements CocosActivityEventListener {

    /**
     * Set only by `getInstance`; stays null until `facebook_init` or `getInstance` has run, so
     * earlier `facebook_*` calls would dereference null.
     */
    private static FacebookHelper s_instance = null;

    /**
     * Held weakly so this helper does not keep the activity alive. The `get()` calls below assume
     * the activity still exists while a request is in flight.
     */
    private WeakReference<Cocos2dxActivity> mainActivity = null;
    /**
     * Created in `internal_init`. `onActivityResult` forwards to it, so results arriving before
     * init would hit a null manager.
     */
    private CallbackManager m_callbackManager = null;
    private ProfileTracker m_tracker = null;

    /**
     * Values placed in the "code" field of the JSON sent to `nativeOnException`. Cancel sends 1
     * and SDK errors send 2.
     */
    private static final int FB_LOGIN_FAIL = 0;
    private static final int FB_LOGIN_USER_CANCEL = 1;
    private static final int FB_UNKNOWN = 2;

    public FacebookHelper(WeakReference<Cocos2dxActivity> _mainActivity) {
        mainActivity = _mainActivity;
    }

    /**
     * Lazily creates the single instance from the activity's weak reference. It also registers the
     * instance as an activity event listener, which is how login activity results reach
     * `onActivityResult` below.
     */
    public static FacebookHelper getInstance()
    {
        if (s_instance==null) {
            s_instance = new FacebookHelper(Cocos2dxActivity.getActivity());
            Log.d("cocos java", "FacebookHelper getInstance");
            Cocos2dxActivity.getActivity().get().addEventListener(s_instance);
        }

        return s_instance;
    }

    /**
     * Required first call. It builds the singleton, then runs the SDK setup synchronously on the
     * UI thread.
     */
    private static void facebook_init()
    {
        FacebookHelper.getInstance();

        s_instance.internal_init();
    }

    /**
     * Blocks the calling thread until the UI thread has initialized the SDK, created the callback
     * manager, started the tracker and registered the login callback.
     */
    private void internal_init() {
        Log.d("cocos java", "FacebookHelper internal_init");

        Object lock = new Object();
        ResultRunnable run = new ResultRunnable(lock) {
            @Override
            public void run()
            {
                // Locks the runnable itself, not the caller's lock, so this block never contends
                // with the thread parked in `lock.wait()`.
                synchronized (this) {

                    //Inital Facebook SDK
                    FacebookSdk.sdkInitialize(Cocos2dxActivity.getContext());

                    AppEventsLogger.activateApp(Cocos2dxActivity.getContext());

                    // Callback registration
                    m_callbackManager = CallbackManager.Factory.create();
                    // Fires whenever the SDK's current profile changes, including login and
                    // logout.
                    m_tracker = new ProfileTracker() {
                        protected void onCurrentProfileChanged(
                                final Profile oldProfile,
                                final Profile currentProfile) {

                            // Native callbacks are delivered on the GL view's event queue rather
                            // than the UI thread the tracker fires on.
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("cocos java", "onCurrentProfileChanged");
                                    // The profile is null once it is cleared, as at logout.
                                    if (currentProfile != null) {
                                        Log.d("cocos java", "profile.getFirstName " + currentProfile.getFirstName());
                                        Log.d("cocos java", "profile.getMiddleName " + currentProfile.getMiddleName());
                                        Log.d("cocos java", "profile.getLastName " + currentProfile.getLastName());
                                        Log.d("cocos java", "profile.getName " + currentProfile.getName());
                                    }

                                    // Sent even when `currentProfile` is null; native code must
                                    // fetch the profile itself, for example via
                                    // `facebook_getCurrentProfile`.
                                    nativeOnProfileUpdate();
                                }
                            });
                        }
                    };//ProfileTracker

                    Log.d("cocos java", "facebook startTracking");
                    // Without this the tracker receives no changes and `nativeOnProfileUpdate`
                    // never fires.
                    m_tracker.startTracking();

                    // The login result arrives here only after `onActivityResult` passes the
                    // activity result to `m_callbackManager`.
                    LoginManager.getInstance().registerCallback(m_callbackManager,
                            new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(final LoginResult loginResult) {
                                    Log.d("cocos java", "FacebookHelper onSuccess");
                                    Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                        @Override
                                        public void run() {
                                            AccessToken token = loginResult.getAccessToken();
                                            // Produces the `userid`, `appid`, `token`,
                                            // `approved_permission` and `declined_permission`
                                            // object built in `FacebookUtil`.
                                            JSONObject obj = FacebookUtil.translateAccessTokenToJson(token);
                                            nativeOnLoginSuccess(obj.toString());
                                        }
                                    });//queueEvent
                                }//onSuccess

                                @Override
                                public void onCancel() {
                                    Log.d("cocos java", "FacebookHelper onCancel");
                                    Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Cancel yields
                                            // `{"code":1,"error":{"name":"","description":""}}`,
                                            // so native code sees the same shape as an error.
                                            JSONObject obj = new JSONObject();
                                            try {
                                                obj.put("code", FB_LOGIN_USER_CANCEL);
                                                JSONObject errorObj = new JSONObject();
                                                errorObj.put("name", "");
                                                errorObj.put("description", "");
                                                obj.put("error", errorObj);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            nativeOnException(obj.toString());
                                        }
                                    });
                                }

                                @Override
                                public void onError(final FacebookException exception) {
                                    Log.d("cocos java", "FacebookHelper onError");
                                    Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                        @Override
                                        public void run() {
                                            JSONObject obj = new JSONObject();
                                            try {
                                                // Error yields code 2 with `error` holding the
                                                // exception's class and message.
                                                obj.put("code", FB_UNKNOWN);
                                                obj.put("error", FacebookUtil.translateExceptionToJson(exception));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            nativeOnException(obj.toString());
                                        }
                                    });
                                }
                            });

                    // Wakes the caller blocked in `internal_init`; it must come after all setup so
                    // the caller never proceeds before the callback manager exists.
                    runEnd();
                }
            }
        };

        // The lock is held while posting and is released by `wait()`. `runEnd` must acquire the
        // same lock to notify, so the notify cannot happen before the caller is waiting.
        try {
            synchronized(lock)
            {
                mainActivity.get().runOnUiThread(run);
                lock.wait();
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Parses a JSON array of permission names and starts a read-permission login.
     */
    private static void facebook_loginReadPermission(final String permissionJson)
    {
        s_instance.internal_loginReadPermission(permissionJson);
    }

    private void internal_loginReadPermission(final String permissionJson) {

        Log.d("cocos java", "loginReadPermission:" + permissionJson);

        Object lock = new Object();
        ResultRunnable run = new ResultRunnable(lock) {
            @Override
            public void run()
            {
                synchronized (this) {
                    List<String> list = FacebookUtil.translateFacebookPermissionToList(permissionJson);
                    // Only starts the login UI; the outcome comes back asynchronously through the
                    // registered `FacebookCallback`, not from this method.
                    LoginManager.getInstance().logInWithReadPermissions(Cocos2dxActivity.getActivity().get(), list);
                    runEnd();
                }
            }
        };

        try {
            synchronized(lock)
            {
                mainActivity.get().runOnUiThread(run);
                lock.wait();
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Same flow as the read-permission login but requests publish permissions.
     */
    private static void facebook_loginPublishPermission(final String permissionJson)
    {
        s_instance.internal_loginPublishPermission(permissionJson);
    }

    private void internal_loginPublishPermission(final String permissionJson) {

        Object lock = new Object();
        ResultRunnable run = new ResultRunnable(lock) {
            @Override
            public void run()
            {
                synchronized (this) {

                    List<String> list = FacebookUtil.translateFacebookPermissionToList(permissionJson);
                    // As with read login, success, cancel or error is reported later through the
                    // registered callback.
                    LoginManager.getInstance().logInWithPublishPermissions(Cocos2dxActivity.getActivity().get(), list);

                    runEnd();
                }
            }
        };

        try {
            synchronized(lock)
            {
                mainActivity.get().runOnUiThread(run);
                lock.wait();
            }
        } catch (InterruptedException e) {
        }

        return;
    }

    /**
     * Returns the current access token as JSON, or null when there is none.
     */
    private static String facebook_getAccessToken()
    {
        Log.d("cocos java", "facebook_getAccessToken");
        return s_instance.internal_getAccessToken();
    }

    private String internal_getAccessToken() {

        Log.d("cocos java", "internal_getAccessToken");

        Object lock = new Object();
        ResultRunnable run = new ResultRunnable(lock) {
            @Override
            public void run()
            {
                synchronized (this) {
                    Log.d("cocos java", "AccessToken running");
                    AccessToken token = AccessToken.getCurrentAccessToken();
                    // An empty string marks "no token" because the result slot holds only a
                    // string.
                    if (token == null) {
                        this.setStringResult("");
                        runEnd();
                        return;
                    }

                    JSONObject obj = FacebookUtil.translateAccessTokenToJson(token);
                    this.setStringResult(obj.toString());
                    runEnd();
                }
            }
        };

        try {
            synchronized(lock)
            {
                Log.d("cocos java", "AccessToken prepare to run");
                mainActivity.get().runOnUiThread(run);
                lock.wait();
                Log.d("cocos java", "AccessToken run end");
            }
        } catch (InterruptedException e) {
        }

        // Turns the empty-string marker back into null for the native caller.
        if (run.getStringResult().length()==0) {
            Log.d("cocos java", "AccessToken return null");
            return null;
        }

        String strResp = run.getStringResult();
        Log.d("cocos java", "AccessToken return value");
        return strResp;
    }

    /**
     * Returns the current profile as JSON, or null when no profile is loaded.
     */
    private static String facebook_getCurrentProfile()
    {
        Log.d("cocos java", "facebook_getCurrentProfile");
        return s_instance.internal_getCurrentProfile();
    }

    private String internal_getCurrentProfile() {
        Log.d("cocos java", "internal_getCurrentProfile");
        Object lock = new Object();
        ResultRunnable run = new ResultRunnable(lock) {
            @Override
            public void run()
            {
                synchronized (this) {
                    Profile p = Profile.getCurrentProfile();
                    // No profile yet (for example, not logged in) is marked with an empty string,
                    // as in the access token case.
                    if (p==null) {
                        this.setStringResult("");
                        runEnd();
                        return;
                    }

                    JSONObject obj = FacebookUtil.translateProfileToJson(p);
                    this.setStringResult(obj.toString());
                    runEnd();
                }
            }
        };

        try {
            synchronized(lock)
            {
                mainActivity.get().runOnUiThread(run);
                lock.wait();
            }
        } catch (InterruptedException e) {
        }

        // Empty marker becomes null, otherwise the JSON text from `translateProfileToJson` is
        // returned.
        if (run.getStringResult().length()==0) {
            return null;
        }

        String strResp = run.getStringResult();
        Log.d("cocos java", strResp);
        return strResp;
    }

    /**
     * Logs out through the SDK's `LoginManager`, blocking until the UI thread has done it.
     */
    private static void facebook_logout()
    {
        s_instance.internal_logout();
    }

    private void internal_logout() {
        Object lock = new Object();
        ResultRunnable run = new ResultRunnable(lock) {
            @Override
            public void run()
            {
                synchronized (this) {
                    // Clearing the login also clears the current profile, which the tracker
                    // reports as a null `currentProfile`.
                    LoginManager.getInstance().logOut();
                    runEnd();
                }
            }
        };

        try {
            synchronized(lock)
            {
                mainActivity.get().runOnUiThread(run);
                lock.wait();
            }
        } catch (InterruptedException e) {
        }

        return;
    }

    // ---------------------------------------------------------------------------//
    // facebook call back function
    // async

    private static native void nativeOnProfileUpdate();

    /**
     * Receives the JSON produced by `translateAccessTokenToJson` on login success.
     */
    private static native void nativeOnLoginSuccess(final String accesstoken);

    /**
     * Receives `{"code":..,"error":{"name":..,"description":..}}` for cancel or failure.
     */
    private static native void nativeOnException(final String error);

    // ---------------------------------------------------------------------------//
    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the login activity's result to the SDK, which then invokes the `onSuccess`,
        // `onCancel` or `onError` callback registered in `internal_init`.
        m_callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}

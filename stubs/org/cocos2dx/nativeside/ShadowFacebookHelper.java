// Stand-in for the game's native (C++) side of FacebookHelper: a Robolectric shadow that logs each
// callback that reaches native code, as "<method name> <argument>" under the tag "native".
package org.cocos2dx.nativeside;

import android.util.Log;

import org.cocos2dx.facebook.FacebookHelper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FacebookHelper.class)
public class ShadowFacebookHelper {

    public static final String TAG = "native";

    @Implementation
    protected static void nativeOnProfileUpdate() {
        Log.i(TAG, "nativeOnProfileUpdate");
    }

    @Implementation
    protected static void nativeOnLoginSuccess(String accesstoken) {
        Log.i(TAG, "nativeOnLoginSuccess " + accesstoken);
    }

    @Implementation
    protected static void nativeOnException(String error) {
        Log.i(TAG, "nativeOnException " + error);
    }
}

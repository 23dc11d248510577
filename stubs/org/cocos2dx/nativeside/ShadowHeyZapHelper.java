// Stand-in for the game's native (C++) side of HeyZapHelper: a Robolectric shadow that logs each
// callback that reaches native code, as "<method name> <argument>" under the tag "native".
package org.cocos2dx.nativeside;

import android.util.Log;

import org.cocos2dx.heyzap.HeyZapHelper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these bodies instead of HeyZapHelper's native methods of the same names, so no
 * native library has to load.
 */
@Implements(HeyZapHelper.class)
public class ShadowHeyZapHelper {

    private static final String TAG = ShadowFacebookHelper.TAG;

    @Implementation
    protected static void nativeOnAdAvailable(String tag) {
        Log.i(TAG, "nativeOnAdAvailable " + tag);
    }

    @Implementation
    protected static void nativeOnAdFailedToShow(String tag) {
        Log.i(TAG, "nativeOnAdFailedToShow " + tag);
    }

    @Implementation
    protected static void nativeOnAdShow(String tag) {
        Log.i(TAG, "nativeOnAdShow " + tag);
    }

    @Implementation
    protected static void nativeOnAdHide(String tag) {
        Log.i(TAG, "nativeOnAdHide " + tag);
    }

    /**
     * With no tag, the line holds the name alone.
     */
    @Implementation
    protected static void nativeOnAdAudioStarted() {
        Log.i(TAG, "nativeOnAdAudioStarted");
    }

    @Implementation
    protected static void nativeOnAdClicked(String tag) {
        Log.i(TAG, "nativeOnAdClicked " + tag);
    }

    @Implementation
    protected static void nativeOnAdFailedToFetch(String tag) {
        Log.i(TAG, "nativeOnAdFailedToFetch " + tag);
    }

    @Implementation
    protected static void nativeOnAdAudioFinished() {
        Log.i(TAG, "nativeOnAdAudioFinished");
    }

    @Implementation
    protected static void nativeIncentiveOnCompleted(String tag) {
        Log.i(TAG, "nativeIncentiveOnCompleted " + tag);
    }

    @Implementation
    protected static void nativeIncentiveOnInCompleted(String tag) {
        Log.i(TAG, "nativeIncentiveOnInCompleted " + tag);
    }
}

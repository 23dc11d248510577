// Stand-in for the game's native (C++) side of IAPGooglePlay: a Robolectric shadow that logs each
// callback that reaches native code, as "<method name> <argument>" under the tag "native".
package org.cocos2dx.nativeside;

import android.util.Log;

import org.cocos2dx.googleplay.IAPGooglePlay;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IAPGooglePlay.class)
public class ShadowIAPGooglePlay {

    private static final String TAG = ShadowFacebookHelper.TAG;

    @Implementation
    protected static void nativeOnInitSuccess() {
        Log.i(TAG, "nativeOnInitSuccess");
    }

    @Implementation
    protected static void nativeOnStoreProduct(String skuDetails) {
        Log.i(TAG, "nativeOnStoreProduct " + skuDetails);
    }

    @Implementation
    protected static void nativeOnPurchaseSuccess(String purchaseData) {
        Log.i(TAG, "nativeOnPurchaseSuccess " + purchaseData);
    }

    @Implementation
    protected static void nativeOnCacheResult(String purchaseData) {
        Log.i(TAG, "nativeOnCacheResult " + purchaseData);
    }

    @Implementation
    protected static void nativeOnConsumeSuccess(String purchaseData) {
        Log.i(TAG, "nativeOnConsumeSuccess " + purchaseData);
    }

    @Implementation
    protected static void nativeOnPurchaseException(String message) {
        Log.i(TAG, "nativeOnPurchaseException " + message);
    }
}

// Stand-in for the Facebook SDK's app events logger (the SDK is a sign-in service, not rebuilt
// here): it logs the app's activation.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import com.facebook.FacebookSdk;

public class AppEventsLogger {

    public static void activateApp(Context context) {
        Log.i("AppEventsLogger", "app activated: " + FacebookSdk.getApplicationId());
    }
}

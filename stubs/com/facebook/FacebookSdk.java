// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): it keeps the app id that
// the manifest's meta-data gives.
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;

public final class FacebookSdk {

    public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    private static String sApplicationId = null;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        try {
            sApplicationId = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(APPLICATION_ID_PROPERTY);
        } catch (PackageManager.NameNotFoundException e) {
            throw new FacebookException(e.getMessage());
        }
    }

    public static String getApplicationId() {
        return sApplicationId;
    }
}

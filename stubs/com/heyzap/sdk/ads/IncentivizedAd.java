// Stand-in for the Heyzap SDK's incentivized ads (an ad service, not rebuilt here): a shown ad
// counts as watched to its end.
package com.heyzap.sdk.ads;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class IncentivizedAd {

    private static final Set<String> sReadyTags = new HashSet<String>();
    private static HeyzapAds.OnStatusListener sStatusListener = null;
    private static HeyzapAds.OnIncentiveResultListener sIncentiveResultListener = null;

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        sStatusListener = listener;
    }

    public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener listener) {
        sIncentiveResultListener = listener;
    }

    public static void fetch(String tag) {
        HeyzapAds.fetch(sReadyTags, sStatusListener, tag);
    }

    public static boolean isAvailable(String tag) {
        return sReadyTags.contains(tag);
    }

    public static void display(Activity activity, String tag, String customInfo) {
        if (HeyzapAds.display(sReadyTags, sStatusListener, tag)) {
            sIncentiveResultListener.onComplete(tag);
        }
    }
}

// Stand-in for the Heyzap SDK's video ads (an ad service, not rebuilt here).
package com.heyzap.sdk.ads;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Fetched ads are ready at once; display only replays the status callbacks.
 */
public class VideoAd {

    private static final Set<String> sReadyTags = new HashSet<String>();
    private static HeyzapAds.OnStatusListener sStatusListener = null;

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        sStatusListener = listener;
    }

    public static void fetch(String tag) {
        HeyzapAds.fetch(sReadyTags, sStatusListener, tag);
    }

    public static boolean isAvailable(String tag) {
        return sReadyTags.contains(tag);
    }

    public static void display(Activity activity, String tag) {
        HeyzapAds.display(sReadyTags, sStatusListener, tag);
    }
}

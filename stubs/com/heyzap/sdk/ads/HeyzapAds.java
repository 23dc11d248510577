// Stand-in for the Heyzap ad SDK (an ad service, not rebuilt here): once started with a publisher
// id, a fetched ad is ready at once, and showing it runs through the status callbacks that a real
// ad would give.
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Set;

public class HeyzapAds {

    public static final String ACTION_TEST_ACTIVITY = "com.heyzap.sdk.ads.TEST_ACTIVITY";

    private static String sPublisherId = null;

    public interface OnStatusListener {
        void onShow(String tag);

        void onClick(String tag);

        void onHide(String tag);

        void onFailedToShow(String tag);

        void onAvailable(String tag);

        void onFailedToFetch(String tag);

        void onAudioStarted();

        void onAudioFinished();
    }

    public interface OnIncentiveResultListener {
        void onComplete(String tag);

        void onIncomplete(String tag);
    }

    public static void start(String publisherId, Activity activity) {
        sPublisherId = publisherId;
    }

    public static void startTestActivity(Context context) {
        context.startActivity(new Intent(ACTION_TEST_ACTIVITY));
    }

    static void fetch(Set<String> readyTags, OnStatusListener listener, String tag) {
        if (TextUtils.isEmpty(sPublisherId)) {
            listener.onFailedToFetch(tag);
            return;
        }
        readyTags.add(tag);
        listener.onAvailable(tag);
    }

    /**
     * Returns whether an ad was ready and shown.
     */
    static boolean display(Set<String> readyTags, OnStatusListener listener, String tag) {
        if (!readyTags.remove(tag)) {
            listener.onFailedToShow(tag);
            return false;
        }
        listener.onShow(tag);
        listener.onAudioStarted();
        listener.onAudioFinished();
        listener.onHide(tag);
        return true;
    }
}

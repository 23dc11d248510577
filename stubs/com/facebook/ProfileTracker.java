// Stand-in for the Facebook SDK's profile tracker (the SDK is a sign-in service, not rebuilt here).
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {

    private static final List<ProfileTracker> sTrackers = new ArrayList<ProfileTracker>();

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        sTrackers.add(this);
    }

    static void currentProfileChanged(Profile oldProfile, Profile currentProfile) {
        for (ProfileTracker tracker : sTrackers) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}

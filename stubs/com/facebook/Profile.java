// Stand-in for the Facebook SDK's user profile (the SDK is a sign-in service, not rebuilt here):
// a change of the current profile is told to every tracker that started.
package com.facebook;

public final class Profile {

    private static Profile sCurrentProfile = null;

    private final String mId;
    private final String mFirstName;
    private final String mMiddleName;
    private final String mLastName;
    private final String mName;

    public Profile(String id, String firstName, String middleName, String lastName, String name) {
        mId = id;
        mFirstName = firstName;
        mMiddleName = middleName;
        mLastName = lastName;
        mName = name;
    }

    public static Profile getCurrentProfile() {
        return sCurrentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile oldProfile = sCurrentProfile;
        sCurrentProfile = profile;
        ProfileTracker.currentProfileChanged(oldProfile, profile);
    }

    public String getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getMiddleName() {
        return mMiddleName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getName() {
        return mName;
    }
}

// Stand-in for the Facebook SDK's access token (the SDK is a sign-in service, not rebuilt here).
package com.facebook;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken sCurrentAccessToken = null;

    private final String mToken;
    private final String mApplicationId;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final Set<String> mDeclinedPermissions;

    public AccessToken(String token, String applicationId, String userId,
            Collection<String> permissions, Collection<String> declinedPermissions) {
        mToken = token;
        mApplicationId = applicationId;
        mUserId = userId;
        mPermissions = new HashSet<String>(permissions);
        mDeclinedPermissions = new HashSet<String>(declinedPermissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    /**
     * Here this only stores the field, unlike the Facebook SDK, which also caches the token and
     * tells access-token trackers of the change.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }

    public String getToken() {
        return mToken;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public Set<String> getDeclinedPermissions() {
        return mDeclinedPermissions;
    }
}

// Stand-in for the Facebook SDK's exception (the SDK is a sign-in service, not rebuilt here).
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}

package org.cocos2dx.googleplay;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponse()} and {@link #getMessage()}, respectively.
 * You can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure}.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null or blank message is replaced by the description of the response code. Otherwise
        // the description is appended: "Timeout" becomes "Timeout (response: <desc>)".
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        }
        else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    /** Returns the numeric response code. */
    public int getResponse() {
        return mResponse;
    }
    
    /** Returns human-readable description of the result. */
    public String getMessage() {
        return mMessage;
    }
    
    /** Returns whether the result was successful. */
    public boolean isSuccess() {
        // Only BILLING_RESPONSE_RESULT_OK counts as success, and every other code is a failure.
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
    
    /** Returns whether the result was a failure. */
    public boolean isFailure() {
        return !isSuccess();
    }
    public String toString(){
    	// Produces "IabResult code:<response>:msg:<message>", which is used in the inventory
    	// failure message.
    	return "IabResult code:"+getResponse()+":msg:"+getMessage();
    }
}

/*
 * Checks how IabResult builds its message from a response code and optional text, and how success
 * or failure follows from the code.
 */
package org.cocos2dx.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IabResultTest {

    @Test
    public void blankMessageIsTheCodesDescriptionAndOnlyOkSucceeds() {
        // Whitespace-only text acts like null: both give "code:description", as "0:OK" here and
        // "3:Billing Unavailable" below.
        IabResult ok = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, " ");
        assertEquals("0:OK", ok.getMessage());
        assertTrue(ok.isSuccess());
        assertEquals("IabResult code:3:msg:3:Billing Unavailable", new IabResult(3, null).toString());
    }

    @Test
    public void givenMessageGetsTheDescriptionAppendedAndFails() {
        // Non-blank text is kept, with " (response: code:description)" appended.
        IabResult result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, "Timeout");
        assertEquals("Timeout (response: 1:User Canceled)", result.getMessage());
        assertTrue(result.isFailure());
        assertFalse(result.isSuccess());
    }
}

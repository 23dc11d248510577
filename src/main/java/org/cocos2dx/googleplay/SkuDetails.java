package org.cocos2dx.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, read from the details JSON that the billing service returns.
 */
public class SkuDetails {
    String mSku;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        mSku = new JSONObject(mJson).optString("productId");
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mJson;
    }

    /** Returns the details as a JSON object, a copy of its own for the caller to extend. */
    public JSONObject getLoggingDetail() throws JSONException {
        return new JSONObject(mJson);
    }
}

/*
 * One purchase as the store reports it: its original JSON and signature, kept unchanged for the
 * pay server's receipt.
 */
package com.soldevel.passport.sdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        mOriginalJson = json;
        mSignature = signature;
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase:" + mOriginalJson;
    }
}

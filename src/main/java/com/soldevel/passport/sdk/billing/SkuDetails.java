/*
 * A product's details from the store: its ID, the price as shown to the user, and the amount and
 * currency that the pay server is sent.
 */
package com.soldevel.passport.sdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final long mMicros;
    private final String mCurrency;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.getString("price");
        mMicros = o.getLong("price_amount_micros");
        mCurrency = o.getString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getDisplayPrice() {
        return mPrice;
    }

    /** The price in whole units, as "0.99" or "6". */
    public String getAmount() {
        return BigDecimal.valueOf(mMicros, 6).stripTrailingZeros().toPlainString();
    }

    public String getCur() {
        return mCurrency;
    }
}

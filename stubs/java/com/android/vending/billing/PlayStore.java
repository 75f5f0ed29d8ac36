/*
 * Stand-in for Google Play's in-app billing service, a store that can't be had here. It holds a
 * small catalogue, answers product queries from it, keeps the purchases a user owns until they are
 * consumed, and answers the purchase screen. Every purchase is answered unpaid (the user backs out);
 * only code among the tests sets `paid` to drive the paid path. Purchases carry no signature.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlayStore {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Set by tests alone. */
    static boolean paid = false;

    private static final Map<String, long[]> catalogue = new LinkedHashMap<>();
    private static final Map<String, String> owned = new LinkedHashMap<>();

    static {
        // sku -> price in micros of USD
        catalogue.put("android.test.purchased", new long[] {6_000_000});
        catalogue.put("gem.60", new long[] {990_000});
        catalogue.put("gem.300", new long[] {4_990_000});
    }

    public static boolean isBillingSupported(String packageName) {
        return packageName != null;
    }

    /** The details, as JSON, of each queried product that the catalogue holds. */
    public static synchronized List<String> getSkuDetails(List<String> skus) {
        List<String> details = new ArrayList<>();
        for (String sku : skus) {
            long[] price = catalogue.get(sku);
            if (price == null) {
                continue;
            }
            details.add(new JSONObject(Map.of(
                    "productId", sku,
                    "type", "inapp",
                    "price", String.format(Locale.US, "$%.2f", price[0] / 1e6),
                    "price_amount_micros", price[0],
                    "price_currency_code", "USD")).toString());
        }
        return details;
    }

    /** Owned, unconsumed purchases as JSON. */
    public static synchronized List<String> getPurchases() {
        return new ArrayList<>(owned.values());
    }

    public static Intent getBuyIntent(String packageName, String sku, String developerPayload) {
        return new Intent(ACTION_PURCHASE)
                .putExtra("packageName", packageName)
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
    }

    /** What the store's purchase screen hands back for a buy intent. */
    public static synchronized Instrumentation.ActivityResult answer(Intent buyIntent) {
        String sku = buyIntent.getStringExtra("sku");
        if (!paid) {
            return result(Activity.RESULT_CANCELED, RESULT_USER_CANCELED);
        }
        if (!catalogue.containsKey(sku)) {
            return result(Activity.RESULT_OK, RESULT_ITEM_UNAVAILABLE);
        }
        if (owned.containsKey(sku)) {
            return result(Activity.RESULT_OK, RESULT_ITEM_ALREADY_OWNED);
        }
        long time = System.currentTimeMillis();
        String json;
        try {
            json = new JSONObject()
                    .put("orderId", "GPA." + time)
                    .put("packageName", buyIntent.getStringExtra("packageName"))
                    .put("productId", sku)
                    .put("purchaseTime", time)
                    .put("purchaseState", 0)
                    .put("developerPayload", buyIntent.getStringExtra("developerPayload"))
                    .put("purchaseToken", sku + "." + time)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(sku, json);
        Instrumentation.ActivityResult result = result(Activity.RESULT_OK, RESULT_OK);
        result.getResultData().putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "");
        return result;
    }

    public static synchronized int consumePurchase(String purchaseToken) {
        for (Map.Entry<String, String> e : owned.entrySet()) {
            if (e.getValue().contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                owned.remove(e.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Instrumentation.ActivityResult result(int resultCode, int responseCode) {
        return new Instrumentation.ActivityResult(resultCode, new Intent().putExtra("RESPONSE_CODE", responseCode));
    }
}

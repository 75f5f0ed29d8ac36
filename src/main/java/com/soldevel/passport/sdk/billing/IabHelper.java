/*
 * Talks to the store's billing service: setup, inventory queries with product details, the purchase
 * screen and its result, and consumption. Queries and consumption run off the UI thread and report
 * back on it. A purchase whose signature does not verify against the app's public key is reported
 * as IABHELPER_VERIFICATION_FAILED, together with the purchase.
 */
package com.soldevel.passport.sdk.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.PlayStore;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Wraps PlayStore for one app. startSetup answers synchronously, while queryInventoryAsync and
 * consumeAsync work on a new thread and post their listener calls to the main looper through
 * mHandler. A purchase spans two calls: launchPurchaseFlow records the request code and listener,
 * and handleActivityResult matches the activity result to them, parses the purchase and checks its
 * signature with verify before reporting. Each helper allows only one open purchase, because the
 * stored listener marks it as open until its result is handled.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own codes are negative, apart from the store's codes 0 and 3 above;
     * IabResult.isFailure treats every code but 0 as a failure.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so callbacks made from worker threads reach their listeners on the
     * UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mRequestCode;
    /**
     * Non-null exactly while a purchase is open: set in launchPurchaseFlow and cleared in
     * handleActivityResult.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept; the helper uses it just for the package name.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Answers on the calling thread, so the listener has already run by the time startSetup
        // returns.
        if (PlayStore.isBillingSupported(mContext.getPackageName())) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        } else {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."));
        }
    }

    /** Owned purchases always; details of moreSkus only when querySkuDetails is set. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        new Thread() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    for (String json : PlayStore.getPurchases()) {
                        // Owned purchases come without a signature here, so they are stored with
                        // an empty one.
                        inv.addPurchase(new Purchase(json, ""));
                    }
                    // Product details are skipped when querySkuDetails is false or moreSkus is
                    // null.
                    if (querySkuDetails && moreSkus != null) {
                        for (String json : PlayStore.getSkuDetails(moreSkus)) {
                            inv.addSkuDetails(new SkuDetails(json));
                        }
                    }
                } catch (JSONException e) {
                    // A parse error stops the loops where it happened; the listener still gets the
                    // partly filled inventory, together with IABHELPER_BAD_RESPONSE.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response.");
                }
                final IabResult r = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(r, inv);
                    }
                });
            }
        }.start();
    }

    /**
     * Opens the store's purchase screen; its result must come back through handleActivityResult.
     * Throws IllegalStateException while an earlier purchase of this helper is still open.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // The check keeps the first purchase's request code and listener from being overwritten.
        if (mPurchaseListener != null) {
            throw new IllegalStateException("A purchase is already in progress.");
        }
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult(PlayStore.getBuyIntent(mContext.getPackageName(), sku, extraData), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false and leaves any open purchase alone when the request code differs or no
        // purchase is open, so the caller can pass the result on elsewhere.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any listener call, so a listener may start a new purchase from inside its
        // callback.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as OK.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // There are three outcomes. RESULT_OK with response 0 goes on to parse and verify.
        // RESULT_OK with another code, such as 7, reports that code. Any other result code, such
        // as RESULT_CANCELED, reports IABHELPER_USER_CANCELLED.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Purchase purchase;
            try {
                purchase = new Purchase(json, signature);
            } catch (JSONException | NullPointerException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // Unlike a parse error, a failed signature check still hands over the parsed purchase,
            // so the listener can see which product it was.
            if (!verify(json, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread() {
            @Override
            public void run() {
                // The store's response code becomes the result, and 0 means the purchase was
                // consumed.
                int response = PlayStore.consumePurchase(purchase.getToken());
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }.start();
    }

    /** SHA1withRSA over the purchase JSON; with no key or no signature nothing verifies. */
    private boolean verify(String json, String signature) {
        // An empty key or signature fails at once; for example, an owned purchase from
        // queryInventoryAsync carries an empty signature.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded from base64 as X.509 on every call; a malformed key or signature
            // lands in the catch and counts as unverified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(json.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}

/*
 * Runs one Google Play in-app purchase of a single product, from billing setup to server
 * confirmation. payWithProductID creates an instance, which becomes the static current instance,
 * and calls startPayment. startPayment sets up billing and queries the product; it either
 * resubmits an owned purchase or asks the pay server for an order id on a background thread. With
 * an order id, perperPay launches the purchase flow, submit posts the receipt to the pay server,
 * and finishPay consumes the purchase and reports it to trackers. Every listener callback goes
 * through invoke, which clears the static instance on the UI thread.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.billing.IabHelper;
import com.soldevel.passport.sdk.billing.IabResult;
import com.soldevel.passport.sdk.billing.Inventory;
import com.soldevel.passport.sdk.billing.Purchase;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IabPayment {

    private IabHelper mIabHelper;
    private Inventory mInventory;
    private SkuDetails mDetails;
    private SDKTxwyPassport.PaymentListener mListener;
    private Activity mActivity;
    private boolean mSetupDone;
    private String mMark;
    private int mLevel;
    private String mProductID;
    private String mSvrID;
    private Purchase mPurchase;
    private String mOrderID;

    /**
     * Current instance, set by the constructor and cleared by invoke or finalize; getInstance lets
     * the host activity route billing results to it.
     */
    private static IabPayment ourInstance = null;

    public static IabPayment getInstance() {
        return ourInstance;
    }

    @Override
    protected void finalize() {
        // Clears the static reference only while this object is still the registered one, so a
        // newer instance stays reachable.
        if (ourInstance == this) {
            ourInstance = null;
        }
    }

    /**
     * Registers itself as the current instance, replacing any earlier one; billing is not set up
     * until startPayment runs.
     */
    public IabPayment(Activity activity) {
        ourInstance = this;
        mSetupDone = false;
        mIabHelper = new IabHelper(activity, CometUtility.getIABPubkey(activity));
        mActivity = activity;
    }

    public static void payWithProductID(Activity activity,
                                        String productID,
                                        String svrID,
                                        String mark,
                                        int level,
                                        SDKTxwyPassport.PaymentListener listener) {

        IabPayment iabPayment = new IabPayment(activity);

        // These fields must be set before startPayment, because the asynchronous billing and
        // network callbacks read them.
        iabPayment.mListener = listener;
        iabPayment.mSvrID = svrID;
        iabPayment.mMark = mark;
        iabPayment.mLevel = level;
        iabPayment.mProductID = productID;

        iabPayment.startPayment();
    }

    /**
     * Does the network request on a new thread. mDetails must already be set, because the amount
     * and currency come from it. A status of 0 means success, and the message then holds the order
     * id.
     */
    public void getOrderID() {
        new Thread() {
            @Override
            public void run() {
                // Formats with CometOptions.lang as the locale. Most text values are URL-encoded,
                // but amount, app id and xd_uname go in as they are; paytype is fixed at 47.
                String params = String.format(CometOptions.lang,
                                "amount=%s&currency=%s&gameId=%s&serverId=%s&passportid=%s&username=%s&xd_uname=%s&paytype=47&mark=%s&level=%s&sdkver=%s&version=&device_id=%s&adid=%s&pid=%s&l=%s",
                        mDetails.getAmount(),
                        CometUtility.urlencode(mDetails.getCur()),
                        SP.getString(mActivity, Constants.APPID, ""),
                        CometUtility.urlencode(mSvrID),
                        SP.getInt(mActivity, Constants.UID, 0) + "",
                        CometUtility.urlencode(SP.getString(mActivity, Constants.USERNAME, "")),
                        SP.getString(mActivity, Constants.XD_UNAME, ""),
                        CometUtility.urlencode(mMark),
                        mLevel,
                        CometUtility.urlencode(CometPassport.SDK_Ver),
                        CometUtility.urlencode(SP.getString(mActivity, Constants.DEVICEID, "")),
                        CometUtility.urlencode(SP.getString(mActivity, Constants.ADVERTISING_ID, "")),
                        CometUtility.urlencode(mProductID),
                        CometUtility.urlencode(SP.getString(mActivity, Constants.LANGUAGE, "")));

                String urlString = String.format("https://%s/srv/getorder.ashx?", CometOptions.getPayHost(mActivity));

                // When the stored app id equals "10000000", the sandbox getorder path is used
                // instead.
                if (SP.getString(mActivity, Constants.APPID, "").equals("10000000")) {
                    urlString = String.format("https://%s/pay/sandbox/getorder.ashx?", CometOptions.getPayHost(mActivity));
                }

                JSONObject jobj = HttpHelper.get(urlString + params);
                LogUtil.d("SDK", urlString + params);
                LogUtil.d("SDK", jobj.toString());

                // A missing key leaves ret at 0 and msg empty, and a value that fails to parse
                // keeps the earlier value. "code" is read after "ret", so it wins when both are
                // present; "Msg" likewise wins over "msg".
                int ret = 0;
                if (jobj.has("ret")) {
                    try {
                        ret = jobj.getInt("ret");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (jobj.has("code")) {
                    try {
                        ret = jobj.getInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String msg = "";
                if (jobj.has("msg")) {
                    try {
                        msg = jobj.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (jobj.has("Msg")) {
                    try {
                        msg = jobj.getString("Msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (ret != 0) {
                    if (ret != 0) {
                        XDHelper.showToast(mActivity, msg);
                        invoke(false);
                    }
                    return;
                }

                // On success the order id travels in msg. For example, {"ret":0,"msg":"A123"}
                // gives mOrderID "A123", while an empty id ends the payment as cancelled.
                mOrderID = msg;
                if(mOrderID.isEmpty() ) {
                    invoke(false);
                } else {
                    perperPay();
                }
            }
        }.start();
    }


    /**
     * The host activity must forward its results here for the purchase flow to complete; the
     * helper's return value is passed back.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Puts the order id into a developer payload {"orderid":...} and launches the Play purchase
     * flow with request code 0. If launchPurchaseFlow throws IllegalStateException, only a retry
     * toast is shown.
     */
    public void perperPay()
    {
        try {
            //Build developer payload
            JSONObject jo = new JSONObject();

            try {
                jo.put("orderid", mOrderID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String payload = jo.toString();

            mIabHelper.launchPurchaseFlow(mActivity, mProductID, 0, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    Log.d("SDK", String.format("Purchase finished: [%d]%s , purchase: %s", result.getResponse(), result, purchase));
                    if (result.isFailure()) {
                        // Response -1005 ends as cancelled with no toast. Other failures show code
                        // 02, except for the android.test.purchased product, whose failure falls
                        // through to submit.
                        if (result.getResponse() == -1005)
                        {
                            invoke(false);
                            return;
                        }

                        else if (!mProductID.equals("android.test.purchased"))
                        {
                            showFail("02");
                            invoke(false);
                            return;

                        }
                    }
                    // Have bought it, waiting for server verifying.
                    submit(purchase);
                }
            }, payload);
        } catch (IllegalStateException e) {
            XDHelper.showToast(mActivity, mActivity.getResources().getString(XDHelper.getIdentifier(mActivity, "MSG_PAYMENT_RETRY", "string")));
        }
    }

    public void startPayment() {
        // The flag is set before setup finishes, so a second call on the same instance does
        // nothing even if the first setup fails.
        if (!mSetupDone)
        {
            mSetupDone = true;

            mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isFailure()) {
                        Log.d("SDK", "Setup successful. Querying inventory.");
                        List<String> skuList = new ArrayList<>();
                        skuList.add(mProductID);

                        // Queries details (true) for just this product, so its SkuDetails is
                        // available afterwards.
                        mIabHelper.queryInventoryAsync(true, skuList,
                                new IabHelper.QueryInventoryFinishedListener() {
                                    public void onQueryInventoryFinished(IabResult result,
                                                                         Inventory inventory) {
                                        if (result.isFailure()) {
                                            // handle error here
                                            Log.d("SDK", "Query inventory failed: " + result);
                                            showFail("04");
                                            invoke(false);

                                        } else {

                                            mInventory = inventory;
                                            Log.d("SDK", "Query inventory success.");

                                            // Resubmit an owned purchase that was not consumed yet
                                            Purchase purchase;
                                            // An owned purchase is resubmitted before any new one
                                            // starts. The first non-null purchase is submitted and
                                            // the method returns, so no order id is requested in
                                            // that run. mDetails is still loaded so a success
                                            // callback can pass it.
                                            if (!inventory.getAllOwnedSkus().isEmpty()) {
                                                for (String sku : inventory.getAllOwnedSkus()) {
                                                    purchase = inventory.getPurchase(sku);
                                                    if (purchase != null) {
                                                        Log.d("SDK", "Show Repayment message.");
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                XDHelper.showToast(mActivity, mActivity.getResources().getString(XDHelper.getIdentifier(mActivity, "ERROR_PAY_RETRY", "string")));
                                                            }
                                                        });

                                                        mDetails = mInventory.getSkuDetails(mProductID);

                                                        submit(purchase);
                                                        return;
                                                    }
                                                }
                                            }
                                            mDetails = mInventory.getSkuDetails(mProductID);

                                            // When no details exist for the product id, the
                                            // payment fails with code 10 before any order is
                                            // requested.
                                            if (mDetails == null) {
                                                Log.d("SDK", "mDetails is null");
                                                showFail("10");
                                                invoke(false);
                                            } else
                                            {
                                                Log.d("SDK", "Getting Order ID.");
                                                getOrderID();
                                            }
                                        }
                                    }
                                });
                    } else {
                        // Oh noes, there was a problem.
                        Log.d("SDK", "Problem setting up in-app billing: " + result);
                        showFail("01");
                        invoke(false);
                    }
                }
            });
        }
    }

    /**
     * Codes used in this class: 01 setup, 02 purchase, 04 inventory query, 06 receipt JSON, 10
     * missing product details.
     */
    private void showFail(String code) {
        XDHelper.showToast(mActivity, String.format("[%s]in-app billing failed.", code));
    }

    /**
     * Stores the purchase for the later consume call. It wraps the purchase's original JSON and
     * signature into one receipt JSON and posts it on a background thread.
     */
    private void submit(final Purchase purchase) {
        mPurchase = purchase;
        JSONObject js = new JSONObject();

        try {
            js.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
            js.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
            } catch (JSONException e) {
            e.printStackTrace();
            showFail("06");
            invoke(false);
            return;
        }
        final String receipt = js.toString();
        new Thread() {
            @Override
            public void run() {
                // sandbox is 1 only for the android.test.purchased product and 0 otherwise.
                String params = String.format(CometOptions.lang,
                        "receipt=%s&sandbox=%d",
                        CometUtility.urlencode(receipt),
                        ((mProductID.equals("android.test.purchased")) ? 1 : 0));

                String urlString = String.format("https://%s/pay/googleplay/callback.ashx?format=json&", CometOptions.getPayHost(mActivity));

                // The same app-id check as getOrderID switches to the sandbox callback path.
                if (SP.getString(mActivity, Constants.APPID, "").equals("10000000")) {
                    urlString = String.format("https://%s/pay/sandbox/callback.ashx?format=json", CometOptions.getPayHost(mActivity));
                }

                JSONObject jobj = HttpHelper.post(urlString, params);
                LogUtil.d("SDK", urlString + params);
                LogUtil.d("SDK", jobj.toString());

                int ret = 0;
                if (jobj.has("ret")) {
                    try {
                        ret = jobj.getInt("ret");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (jobj.has("code")) {
                    try {
                        ret = jobj.getInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String msg = "";
                if (jobj.has("msg")) {
                    try {
                        msg = jobj.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (jobj.has("Msg")) {
                    try {
                        msg = jobj.getString("Msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A nonzero status ends as cancelled without consuming. The purchase stays owned,
                // and the inventory branch of the next startPayment resubmits it.
                if (ret != 0) {

                    XDHelper.showToast(mActivity, msg);
                    invoke(false);
                } else {

                    // price defaults to "ok" when the server omits it; a value that fails to read
                    // becomes "", which finishPay treats as failure.
                    String price = "ok";

                    if (jobj.has("price")) {
                        try {
                            price = jobj.getString("price");
                        } catch (JSONException e) {
                            price = "";
                            e.printStackTrace();
                        }
                    }
                    final String price_ui = price;

                    // finishPay, and with it the consume call and the listener, runs on the UI
                    // thread.
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            finishPay(price_ui);

                        }
                    });

                }
            }
        }.start();
    }

    /**
     * Handles three cases. An empty price is a failure. "ok" consumes and reports success with no
     * tracking. Any other value also goes to the trackers as a whole number: "5" gives 5, while
     * "4.99" fails parseInt and gives 0. The currency is always sent as "USD".
     */
    public void finishPay(String price) {

        if (price.equals("")) {
            invoke(false);
        } else {

            mIabHelper.consumeAsync(mPurchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Log.d("SDK", "Consumption finished. Purchase: " + purchase + ", result: " + result);
                }
            });

            // Success is reported without waiting for consumption; the consume result is only
            // logged.
            invoke(true);

            if (!price.equals("ok")) {
                // Report the purchase to the third-party trackers
                int amount;
                try {
                    amount = Integer.parseInt(price);
                } catch (NumberFormatException e) {
                    amount = 0;
                }
                ThirdParty.paymentSuccess(mActivity, mProductID, amount, mOrderID, "USD");
            }
        }
    }

    /**
     * Clears the static instance before the callback, so getInstance returns null afterwards.
     * Success passes mDetails; failure calls onCancel. mListener must be set.
     */
    private void invoke(boolean success) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ourInstance = null;
                if (success) {
                    mListener.onPayment(mDetails);
                } else {
                    mListener.onCancel();
                }
            }
        });
    }


}

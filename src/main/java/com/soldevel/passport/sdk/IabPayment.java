/*
 * Runs one in-app purchase from billing setup to server confirmation. payWithProductID builds an
 * instance that sets up the billing helper, queries the product, asks the pay server for an order
 * ID, launches the purchase with that ID in its payload, posts the receipt for verification,
 * consumes the item and reports to the listener. rePayment instead submits any owned, unconsumed
 * purchase. Network calls run on plain background threads, and listener callbacks go through the
 * UI thread. The newest instance is held statically so activity results can reach it, and it is
 * cleared once the outcome is reported.
 */
package com.soldevel.passport.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.soldevel.passport.sdk.billing.IabHelper;
import com.soldevel.passport.sdk.billing.IabResult;
import com.soldevel.passport.sdk.billing.Inventory;
import com.soldevel.passport.sdk.billing.Purchase;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.HttpHelper;
import com.soldevel.passport.xdsdk.ThirdParty;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>内购流程</b>
 */
public class IabPayment {

    /* 回调监听 */
    private SDKTxwyPassport.PaymentListener mListener;

    /* 购买信息 */
    private Purchase mPurchase;
    /* 商品内容 */
    private SkuDetails mDetails;
    /* 商品库存 */
    private Inventory mInventory;

    /* 监听 IAB 回调 */
    private IabHelper mIabHelper;

    /* 套餐 ID */
    private String mProductID;
    /* 服务器 ID */
    private String mSvrID;
    /* 订单标识 */
    private String mOrderID;
    /* 订单标记 */
    private String mMark;
    /* 角色等级 */
    private int mLevel;

    /* 当前实例 */
    private static IabPayment ourInstance = null;

    /* 当前Activity */
    private Activity mActivity;

    /**
     * Makes startPayment run at most once per instance; rePayment does not check it.
     */
    private boolean mSetupDone;

    /**
     * Returns the most recently created flow, or null after that flow has reported its result; the
     * host activity can use it to forward onActivityResult.
     */
    public static IabPayment getInstance() {
        return ourInstance;
    }

    /**
     * Clears the static reference only while it still points here, so a newer instance is never
     * dropped.
     */
    @Override
    protected void finalize() {
        if (ourInstance == this) {
            ourInstance = null;
        }
    }

    /**
     * Each new instance replaces the static one, so only the latest flow receives forwarded
     * activity results. The billing public key comes from CometUtility.
     */
    public IabPayment(Activity activity) {
        ourInstance = this;
        mSetupDone = false;
        mIabHelper = new IabHelper(activity, CometUtility.getIABPubkey(activity));
        mActivity = activity;
    }

    /**
     * The order context is stored before startPayment because the asynchronous callbacks read
     * these fields. The returned instance is already running.
     */
    public static IabPayment payWithProductID(Activity activity, String productID, String svrId, String mark, int level, SDKTxwyPassport.PaymentListener listener) {
        IabPayment iab = new IabPayment(activity);
        iab.mListener = listener;
        iab.mSvrID = svrId;
        iab.mMark = mark;
        iab.mLevel = level;
        iab.mProductID = productID;
        iab.startPayment();

        return iab;
    }

    /**
     * Runs on a new thread because HttpHelper.get blocks on the network. It needs mDetails from
     * startPayment, since the amount and currency come from the queried product.
     */
    public void getOrderID() {
        new Thread(){
            @Override
            public void run() {

                // Formatted with the CometOptions.lang locale. Most values are URL-encoded,
                // paytype is fixed at 47 and version is left empty, and a missing uid becomes 0
                // while missing stored strings become empty.
                String arg = String.format(CometOptions.lang,
                        "amount=%s&currency=%s&gameId=%s&serverId=%s&passportid=%s&username=%s&xd_uname=%s&paytype=47&mark=%s&level=%d" +
                        "&sdkver=%s&version=&device_id=%s&adid=%s&pid=%s&l=%s",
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
                        CometUtility.urlencode(SP.getString(mActivity, Constants.LANGUAGE, ""))
                );
                String url = String.format("https://%s/srv/getorder.ashx?", CometOptions.getPayHost(mActivity) );
                // For the app ID "10000000", the sandbox order endpoint is used instead of the
                // live one.
                if(SP.getString(mActivity, Constants.APPID, "").equals("10000000")){
                    url = String.format("https://%s/pay/sandbox/getorder.ashx?", CometOptions.getPayHost(mActivity) );
                }
                JSONObject json = HttpHelper.get(url + arg);

                LogUtil.d("SDK", url + arg);
                LogUtil.d("SDK", json.toString());
                // Either "ret" or "code" can carry the status, and "code" wins when both are
                // present; likewise "Msg" overrides "msg". A field that fails to parse leaves the
                // defaults 0 and "".
                int ret = 0;
                String msg = "";

                if( json.has("ret") ){
                    try {
                        ret = json.getInt("ret");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                if( json.has("code") ){
                    try {
                        ret = json.getInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if( json.has("msg") ){
                    try {
                        msg = json.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if( json.has("Msg") ){
                    try {
                        msg = json.getString("Msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A non-zero status shows the server's message as a toast and ends the flow with
                // onCancel.
                if (ret != 0) {
                    XDHelper.showToast(mActivity, msg);
                    invoke(false);
                    return;
                }

                // With status 0 the message field carries the order ID, so an empty message still
                // counts as failure.
                mOrderID = msg;
                if( mOrderID.isEmpty() ){
                    invoke(false);
                    return;
                }

                // The order ID is known, so the purchase screen is launched next, called from this
                // background thread.
                perperPay();
            }
        }.start();
    }

    /**
     * Returns true only when the billing helper recognised and handled the result; any other
     * request code is left to the caller.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            return false;
        }
        return true;
    }

    /**
     * Launches the purchase of mProductID with request code 0. The developer payload is
     * {"orderid":"..."}, which ties the store purchase to the server order obtained in getOrderID.
     */
    public void perperPay() {
        try {
            JSONObject obj = new JSONObject();
            try {
                obj.put("orderid", mOrderID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String payload = obj.toString();

            mIabHelper.launchPurchaseFlow(mActivity, mProductID, 0,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            Log.d("SDK", String.format("Purchase finished: [%d]%s , purchase: %s", result.getResponse(), result, purchase));

                            // Apart from user cancellation, a failure for the reserved test SKU
                            // "android.test.purchased" still falls through to submit; any other
                            // product shows code 02 and ends.
                            if (result.isFailure()) {

                                // -1005: purchase cancelled by the user
                                if(result.getResponse() == -1005) {
                                    invoke(false);
                                    return ;
                                }

                                if (!mProductID.equals("android.test.purchased")) {
                                    showFail("02");
                                    invoke(false);
                                    return ;
                                }
                            }

                            submit(purchase);
                        }
                    }, payload);

        }catch(IllegalStateException ise){
            // An IllegalStateException from the helper only shows a retry toast, and the listener
            // receives no callback on this path.
            XDHelper.showToast(mActivity, mActivity.getResources().getString(
                    XDHelper.getIdentifier(mActivity, "MSG_PAYMENT_RETRY", "string")));
        }
    }

    /**
     * Starts a new purchase: billing setup first, then an inventory query that includes details
     * for mProductID. An owned purchase found there is submitted in place of a new purchase;
     * otherwise an order ID is requested.
     */
    public void startPayment() {
        if (mSetupDone) {
            return;
        }
        mSetupDone = true;

                /* 开启 setup */
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {

                if (result.isFailure()) {
                    Log.d("SDK", "Problem setting up in-app billing: " + result);
                    showFail("01");
                    invoke(false);
                    return;
                }

                Log.d("SDK", "Setup successful. Querying inventory.");

                List<String> skuList = new ArrayList<String>();
                skuList.add(mProductID);

                mIabHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isFailure()) {
                            Log.d("SDK", "Query inventory failed: " + result);
                            showFail("04");
                            invoke(false);
                        } else {

                            mInventory = inv;

                            Log.d("SDK", "Query inventory success.");

                    /* check for pending purchase */
                            if (! inv.getAllOwnedSkus().isEmpty() ) {
                                for (String sku : inv.getAllOwnedSkus()) {
                                    Purchase purchase = inv.getPurchase(sku);
                                    if (purchase == null) {
                                        continue;
                                    }

                                    Log.d("SDK", "Show Repayment message.");

                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            XDHelper.showToast(mActivity, mActivity.getResources().getString(
                                                    XDHelper.getIdentifier(mActivity, "ERROR_PAY_RETRY", "string")));
                                        }
                                    });

                                    mDetails = mInventory.getSkuDetails(mProductID);

                                    submit(purchase); // Complete the outstanding transaction
                                    return;
                                }
                            }

                            mDetails = mInventory.getSkuDetails(mProductID);

                            // mDetails is null when the store returned no details for mProductID,
                            // so an unknown ID ends here with code 10.
                            if( mDetails == null ){
                                Log.d("SDK", "mDetails is null");
                                showFail("10");
                                invoke(false);
                                return;
                            }
                            Log.d("SDK", "Getting Order ID.");
                            getOrderID();
                        }
                    }
                });

            }
        });
    }

    /**
     * Recovery path: queries owned items without product details, switches mProductID to the first
     * owned SKU that has a purchase and submits it; with nothing owned the listener gets onCancel.
     * Unlike startPayment, it shows no failure toasts and ignores mSetupDone.
     */
    public void rePayment() {

                /* 开启 setup */
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {

                if (result.isFailure()) {
                    Log.d("SDK", "Problem setting up in-app billing: " + result);
                    invoke(false);
                    return;
                }

                Log.d("SDK", "Setup successful. Querying inventory.");

                mIabHelper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isFailure()) {
                            Log.d("SDK", "Query inventory failed: " + result);
                            invoke(false);
                        } else {

                            mInventory = inv;

                            Log.d("SDK", "Query inventory success.");

                    /* check for pending purchase */

                            Log.d("SDK", result.toString());
                            Log.d("SDK", inv.getAllOwnedSkus().toString());
                            if (! inv.getAllOwnedSkus().isEmpty() ) {
                                Log.d("SDK", "Query inventory success122.");
                                for (String sku : inv.getAllOwnedSkus()) {
                                    Purchase purchase = inv.getPurchase(sku);
                                    if (purchase == null) {
                                        continue;
                                    }

                                    Log.d("SDK", "Show Repayment message.");

                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            XDHelper.showToast(mActivity, mActivity.getResources().getString(
                                                    XDHelper.getIdentifier(mActivity, "ERROR_PAY_RETRY", "string")));
                                        }
                                    });

                                    // mProductID is switched before submit because the sandbox
                                    // flag, the consume step and the success report all read it.
                                    mProductID = sku;
                                    mDetails = mInventory.getSkuDetails(mProductID);

                                    submit(purchase); // Complete the outstanding transaction
                                    return;
                                }

                            }

                            // Reached when nothing is owned or no owned SKU has a purchase record.
                            invoke(false);

                        }
                    }
                });

            }
        });
    }

    /**
     * The code marks the failing stage: 01 setup, 04 inventory, 10 unknown product, 02 purchase,
     * 06 receipt encoding.
     */
    private void showFail( String code ) {
        XDHelper.showToast(mActivity, String.format("[%s]in-app billing failed.", code));
    }

    /**
     * Keeps the purchase for the later consume, wraps its original JSON and signature into a
     * receipt, and posts it on a new thread for server verification. On status 0 it continues with
     * finishPay on the UI thread.
     */
    private void submit(Purchase purchase) {
        mPurchase = purchase;

        final String receipt;
        try {
            JSONObject data = new JSONObject();
            data.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
            data.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
            receipt = data.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            showFail("06");
            invoke(false);
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // sandbox is 1 only for the reserved test SKU and 0 for every real product.
                String post = String.format(CometOptions.lang,
                        "receipt=%s&sandbox=%d",
                        CometUtility.urlencode(receipt),
                        mProductID.equals("android.test.purchased") ? 1 : 0
                );

                String url = String.format("https://%s/pay/googleplay/callback.ashx?format=json&", CometOptions.getPayHost(mActivity));
                // The same app ID as in getOrderID switches to the sandbox callback endpoint.
                if(SP.getString(mActivity, Constants.APPID, "").equals("10000000")){
                    url = String.format("https://%s/pay/sandbox/callback.ashx?format=json", CometOptions.getPayHost(mActivity) );
                }
                JSONObject json = HttpHelper.post(url, post);
                LogUtil.d("SDK", url + post);
                LogUtil.d("SDK", json.toString());

                // Status and message are read exactly as in getOrderID, with "code" and "Msg"
                // taking precedence.
                int ret = 0;
                String msg = "";

                if( json.has("ret") ){
                    try {
                        ret = json.getInt("ret");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                if( json.has("code") ){
                    try {
                        ret = json.getInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                if( json.has("msg") ){
                    try {
                        msg = json.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                if( json.has("Msg") ){
                    try {
                        msg = json.getString("Msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                if (ret != 0) {
                    XDHelper.showToast(mActivity, msg);
                    invoke(false);
                } else {

                    // price defaults to "ok" when the response has no price field; an empty
                    // "price" string makes finishPay report failure.
                    String price = "ok";

                    if( json.has("price") ){
                        try {
                            price = json.getString("price");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    if( json.has("storeReview") ){
                        try {
                            // A storeReview value of 1 in the server response opens the review
                            // alert.
                            if(json.getInt("storeReview") == 1){
                                XDHelper.showReviewAlert(mActivity,false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    final String price_ui = price;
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
     * An empty price means failure. Otherwise consumption starts and success is reported at once,
     * without waiting for consumeAsync to finish. A numeric price such as "6" is also passed to
     * ThirdParty.paymentSuccess in USD, while "ok" skips that report; a value like "0.99" makes
     * Integer.valueOf throw, and the error is only logged.
     */
    public void finishPay(String price) {
        if( price.equals("") ){
            invoke(false);
        } else {
            mIabHelper.consumeAsync(mPurchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Log.d("SDK", "Consumption finished. Purchase: " + purchase + ", result: " + result);
                }
            });
            invoke(true);
            if(!price.equals("ok")) {
                try {

                    ThirdParty.paymentSuccess(mActivity, mProductID, Integer.valueOf(price), mOrderID, "USD");

                } catch (Exception e) {
                    LogUtil.e("SDK", e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * The single exit of every path. On the UI thread it clears the static instance, then calls
     * onPayment with mDetails or onCancel. mDetails is null when the flow stopped before the
     * product query.
     */
    private void invoke(final boolean success) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ourInstance = null;

                if (mListener != null) {

                    if (success) {
                        LogUtil.d("sdk", "onPayment start");
                        mListener.onPayment(mDetails);
                        LogUtil.d("sdk", "onPayment end");
                    } else {
                        LogUtil.d("sdk", "onCancel start");
                        mListener.onCancel();
                        LogUtil.d("sdk", "onCancel end");
                    }
                }
            }
        });
    }

}

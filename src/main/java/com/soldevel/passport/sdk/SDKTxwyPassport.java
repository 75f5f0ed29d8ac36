/*
 * The passport SDK's calls: app info and language, Facebook sign-in and sign-out, the user and
 * service centre pages, tracker events, Google Play product queries and purchases, the Facebook
 * feed and the store-review prompt. Results come back through the delegates and listeners below.
 */
package com.soldevel.passport.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.Session;
import com.soldevel.passport.sdk.billing.IabHelper;
import com.soldevel.passport.sdk.billing.IabResult;
import com.soldevel.passport.sdk.billing.Inventory;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.FacebookHelper;
import com.soldevel.passport.xdsdk.ThirdParty;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.SP;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static entry points for a host activity; each works on values kept in SP or hands off to
 * CometPassport, FacebookHelper, XDHelper, ThirdParty, IabHelper or IabPayment, and answers
 * through the listener or delegate passed in. setAppInfo stores the app ID and device ID that
 * CometPassport.signWithFb sends to the passport server, so it belongs before signIn. A sign-in
 * ends with the user ID and session ID in SP, which getPassportInfo reads back and signOut clears.
 * Product queries use a fresh IabHelper on each call; purchases go through IabPayment.
 */
public class SDKTxwyPassport {

    /**
     * Called by CometPassport on the UI thread once a server sign-in has stored the user in SP; a
     * failed sign-in shows a toast and does not call it.
     */
    public interface SignInDelegete {
        void txwyDidPassport();
    }

    /**
     * productsDetail holds SkuDetails in the order of the requested IDs, or is null when billing
     * setup or the query failed.
     */
    public interface ProductQueringListener {
        void onQuery(List productsDetail);
    }

    /**
     * Of these, payWithProductIDv2 calls only txwyDidPay and txwyPayCancelled.
     */
    public interface PassportPayDelegete {
        void txwyWillPay(String productID, Number price, String Currency, Number level);

        void txwyDidPay(String productID, Number price, String Currency, Number level, String msg);

        void txwyDidBindAdExchange(String productID, Number price, String Currency, Number level);

        void txwyPayCancelled(String err);
    }

    public interface feedDelegete {
        void txwyDidFeed(String error);
    }

    public interface storeReviewListener {
        void onClickReview();

        void onClickWait();

        void onClickRefuse();
    }

    /**
     * details may be null; payWithProductIDv2 then reports a null price and a null currency.
     */
    public interface PaymentListener {
        void onPayment(SkuDetails details);

        void onCancel();
    }

    /** Told of the choice made in the review prompt; set by storeReview. */
    public static storeReviewListener reviewListener;

    /** Stores the app's values and starts the trackers and the Facebook session. */
    public static void setAppInfo(Activity act, String appId, String appKey, String fuid) {
        // Values read back later: signWithFb sends APPID and DEVICEID to the passport server, and
        // openPage sends APPID.
        SP.putString(act, Constants.APPID, appId);
        SP.putString(act, Constants.APPKEY, appKey);
        // ANDROID_ID is what signWithFb sends as device_id.
        SP.putString(act, Constants.DEVICEID,
                Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID));
        SP.putString(act, Constants.FACKBOOK_APP_ID, XDHelper.getThirdParty(act, ThirdParty.CONFIG_FACEBOOK_APP_ID));
        // This comes last, so the values above are already in SP when the trackers and the
        // Facebook session start.
        CometPassport.model().startUp(act, fuid);
    }

    /** A language tag such as "en" or "zh_TW". */
    public static void setLanguage(Activity act, String language) {
        SP.putString(act, Constants.LANGUAGE, language);
        // Underscores are not separators in a language tag, so "zh_TW" becomes "zh-TW" before
        // parsing; signWithFb formats its request with the resulting Locale.
        CometOptions.lang = Locale.forLanguageTag(language.replace('_', '-'));
    }

    public static void signIn(Activity act, SignInDelegete delegete) {
        // CometPassport keeps only the latest delegate, so a second signIn made before the first
        // finishes replaces it.
        CometPassport.model().signIn(act, delegete);
    }

    /** The signed-in user, or null when nobody is signed in. */
    public static SDKTxwyPassportInfo getPassportInfo(Activity act) {
        String sid = SP.getString(act, Constants.SID, "");
        // signOut empties SID, so this returns null after it; uid falls back to 0 when none was
        // stored.
        if (sid.isEmpty()) {
            return null;
        }
        SDKTxwyPassportInfo info = new SDKTxwyPassportInfo();
        info.uid = SP.getInt(act, Constants.UID, 0);
        info.sid = sid;
        return info;
    }

    public static void signOut(Activity act) {
        // Clears the same SP keys that a sign-in fills, then closes the Facebook session and drops
        // its saved token.
        SP.putInt(act, Constants.UID, 0);
        SP.putString(act, Constants.USERNAME, "");
        SP.putString(act, Constants.SID, "");
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }

    public static void userCenter(Activity act, String svrId, String roleId, String roleName) {
        openPage(act, ThirdParty.CONFIG_TXWYSDK_USER_CENTER_HOST, "usercenter", svrId, roleId, roleName);
    }

    public static void bugReport(Activity act, String svrId, String roleId, String roleName) {
        openPage(act, ThirdParty.CONFIG_TXWYSDK_SERVICE_CENTER_HOST, "service", svrId, roleId, roleName);
    }

    private static void openPage(Activity act, String hostKey, String path, String svrId, String roleId, String roleName) {
        // Every value is URL-encoded except uid, which %d writes as a number; with nobody signed
        // in, uid is 0 and sid is empty. The host is read from the config key passed in.
        String url = String.format("https://%s/%s?appid=%s&uid=%d&sid=%s&svrid=%s&roleid=%s&rolename=%s&l=%s",
                XDHelper.getThirdParty(act, hostKey), path,
                CometUtility.urlencode(SP.getString(act, Constants.APPID, "")),
                SP.getInt(act, Constants.UID, 0),
                CometUtility.urlencode(SP.getString(act, Constants.SID, "")),
                CometUtility.urlencode(svrId), CometUtility.urlencode(roleId), CometUtility.urlencode(roleName),
                CometUtility.urlencode(SP.getString(act, Constants.LANGUAGE, "")));
        // The page opens in whichever activity the system resolves for an ACTION_VIEW of this
        // https URL.
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** A new role starts at level 1; no server is known to this call. */
    public static void evtCreateRole(Activity act) {
        ThirdParty.trackAccount(act, "", 1);
    }

    /** Hands the details of each queried product to the listener, or null when the query fails. */
    public static void queryWithProducts(Activity act, final List<String> productIDs, final ProductQueringListener listener) {
        // A new helper on each call. Its setup answers at once on the calling thread, while the
        // inventory query answers later on the main looper.
        final IabHelper helper = new IabHelper(act, CometUtility.getIABPubkey(act));
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // The listener gets null both for a failed setup and for a failed query, so it
                // cannot tell the two apart.
                if (result.isFailure()) {
                    listener.onQuery(null);
                    return;
                }
                helper.queryInventoryAsync(true, productIDs, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isFailure()) {
                            listener.onQuery(null);
                            return;
                        }
                        List<SkuDetails> details = new ArrayList<>();
                        // Walks the requested IDs, not the store's answer. An ID the store
                        // returned no details for adds a null entry, and a repeated ID adds its
                        // details twice.
                        for (String id : productIDs) {
                            details.add(inv.getSkuDetails(id));
                        }
                        listener.onQuery(details);
                    }
                });
            }
        });
    }

    public static void payWithProductIDv2(Activity act, final String productID, String svrId, String mark, final int level,
                                          final PassportPayDelegete delegete) {
        IabPayment.payWithProductID(act, productID, svrId, mark, level, new PaymentListener() {
            @Override
            public void onPayment(SkuDetails details) {
                // The price comes from the store's micros: 990000 micros gives getAmount "0.99"
                // and so a BigDecimal of 0.99. msg is empty here, and level is passed back as it
                // was given.
                delegete.txwyDidPay(productID,
                        details == null ? null : new BigDecimal(details.getAmount()),
                        details == null ? null : details.getCur(), level, "");
            }

            @Override
            public void onCancel() {
                // A cancellation is reported with the fixed text "cancel".
                delegete.txwyPayCancelled("cancel");
            }
        });
    }

    public static void feedWithImage(Activity act, URL link, String message, Bitmap image, feedDelegete delegete) {
        FacebookHelper.model().feedWithImage(act, link, message, image, delegete);
    }

    public static void storeReview(Activity act, storeReviewListener listener) {
        // The field is static, so a second storeReview replaces the first one's listener.
        reviewListener = listener;
        XDHelper.showReviewAlert(act, true);
    }
}

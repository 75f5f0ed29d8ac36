/*
 * Forwards the SDK's launch, sign-in, level and payment events to analytics and attribution
 * libraries. Each tracker is switched on by a config value read with XDHelper.getThirdParty, and
 * an empty value skips that tracker. Facebook calls are made without any config check. The class
 * also holds config key names for service hosts.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import it.partytrack.sdk.Track;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ThirdParty {

    /**
     * Config key names; the value read for each key is that tracker's id or key.
     */
    public final static String CONFIG_APPSFLYER_ID = "txwysdk_appflyer";
    public final static String CONFIG_MAIN_CLOSE = "txwysdk_main_close";
    public final static String CONFIG_GOOGLE_TRACKER = "ga_trackingId";
    public final static String CONFIG_PARTY_ID = "txwysdk_party_id";
    public final static String CONFIG_PARTY_KEY = "txwysdk_party_key";
    public final static String CONFIG_XINDONG_GAME = "txwysdk_xindong";
    public final static String CONFIG_TYRANTDB_ID = "txwysdk_tyrant";
    public final static String CONFIG_PAYMENT_SK_KEY = "txwysdk_sk";
    public final static String CONFIG_FACEBOOK_APP_ID = "facebook_app_id";

    /**
     * Host-name config keys; none of them are read in this class.
     */
    public final static String CONFIG_TXWYSDK_HOST = "txwysdk_host";
    public final static String CONFIG_TXWYSDK_PAY_HOST = "txwysdk_pay_host";
    public final static String CONFIG_TXWYSDK_SERVICE_CENTER_HOST = "txwysdk_service_center_host";
    public final static String CONFIG_TXWYSDK_USER_CENTER_HOST = "txwysdk_user_center_host";
    public final static String CONFIG_TXWYSDK_FORGET_PASSWORD_HOST = "txwysdk_forget_password_host";
    public final static String CONFIG_TXWYSDK_THIRD_PAY_HOST = "txwysdk_third_pay_host";

    /**
     * Initializes every configured tracker at launch; fuid is passed to Tyrantdb as the user id.
     * Facebook activation always runs.
     */
    static void startUp(Activity ctx, String fuid)
    {
        /** [start] FaceBook init */
        AppEventsLogger.activateApp(ctx);
        /** [end] FaceBook init */

        /** [start] Partytack appid init */
        String partyID = XDHelper.getThirdParty(ctx, CONFIG_PARTY_ID);
        String partyKEY = XDHelper.getThirdParty(ctx, CONFIG_PARTY_KEY);
        // Partytrack starts only when both id and key are set. The id must be numeric, because
        // Integer.parseInt throws NumberFormatException otherwise.
        if (partyID.length() > 0 && partyKEY.length() > 0) {
            Track.start(ctx, Integer.parseInt(partyID), partyKEY);
        }
        /** [end] Partytack appid init */

        /** [start] Tyrantdb appid init */
        String tyrantID = XDHelper.getThirdParty(ctx, CONFIG_TYRANTDB_ID);
        if (tyrantID.length() > 0) {
            TyrantdbGameTracker.init(ctx, tyrantID, fuid, null);
        }
        /** [end] Tyrantdb appid init */

        /** [start] Appflyer appid init */
        String AFDev = XDHelper.getThirdParty(ctx, CONFIG_APPSFLYER_ID);
        // Starts AppsFlyer with the Application object and sends an "install" event on every
        // startUp call.
        if (AFDev.length() > 0) {
            AppsFlyerLib.getInstance().startTracking(ctx.getApplication(), AFDev);

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("install", "install");
            AppsFlyerLib.getInstance().trackEvent(ctx, "install", eventValue);
        }
        /** [end] Appflyer appid init */


        /** [start] Google Analytics appid init */
        String googleTracker = XDHelper.getThirdParty(ctx, CONFIG_GOOGLE_TRACKER);
        // Sends a Google Analytics event (category and action "login", label "login_click") on
        // every startUp call.
        if (googleTracker.length() > 0) {
            Tracker t = GoogleAnalytics.getInstance(ctx).newTracker(googleTracker);
            t.setScreenName("txwy");
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("login")
                    .setAction("login")
                    .setLabel("login_click")
                    .build());
        }
        /** [end] Google Analytics appid init */

    }

    /**
     * Registers the signed-in user with the trackers under the stored uid.
     */
    public static void didSignIn(Activity ctx)
    {
        LogUtil.d("SDK", "didSignIn");

        /** [start] Tyrantdb register init */
        String tyrantID = XDHelper.getThirdParty(ctx, CONFIG_TYRANTDB_ID);
        if (tyrantID.length() > 0) {

            // The Facebook profile is used only when name, gender and a nonzero age are all
            // stored. Gender "male" maps to male and any other nonempty value to female; otherwise
            // the sex is unknown, the age is 0 and the account username is sent.
            if (SP.getString(ctx, Constants.FB_NAME, "").length() > 0 && SP.getString(ctx, Constants.FB_GENDER, "").length() > 0 && SP.getInt(ctx, Constants.FB_AGE, 0) != 0) {
                if (SP.getString(ctx, Constants.FB_GENDER , "").equals("male") ) {
                    TyrantdbGameTracker.setUser("" + SP.getInt(ctx, Constants.UID, 0),
                            TyrantdbGameTracker.TGTUserType.TGTTypeRegistered,
                            TyrantdbGameTracker.TGTUserSex.TGTSexMale, SP.getInt(ctx, Constants.FB_AGE, 0),
                            SP.getString(ctx, Constants.FB_NAME, ""));

                } else {
                    TyrantdbGameTracker.setUser("" + SP.getInt(ctx, Constants.UID, 0),
                            TyrantdbGameTracker.TGTUserType.TGTTypeRegistered,
                            TyrantdbGameTracker.TGTUserSex.TGTSexFemale, SP.getInt(ctx, Constants.FB_AGE, 0),
                            SP.getString(ctx, Constants.FB_NAME, ""));
                }
            } else {
                TyrantdbGameTracker.setUser("" + SP.getInt(ctx, Constants.UID, 0),
                        TyrantdbGameTracker.TGTUserType.TGTTypeRegistered,
                        TyrantdbGameTracker.TGTUserSex.TGTSexUnknown, 0,
                        SP.getString(ctx, Constants.USERNAME, ""));
            }
        }

        // The Facebook registration event is sent whatever the config says.
        FacebookHelper.model().completedRegistration(ctx);

        /** [start] Appflyer accounts register init */

        String AFDev = XDHelper.getThirdParty(ctx, CONFIG_APPSFLYER_ID);
        if (AFDev.length() > 0) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            // The registration method is sent as an empty string.
            eventValue.put("af_registration_method", "");
            AppsFlyerLib.getInstance().trackEvent(ctx, "af_complete_registration", eventValue);
        }

    }

    /**
     * Reports the server and level to Tyrantdb and AppsFlyer when configured, and always to
     * Facebook.
     */
    public static void trackAccount(Activity ctx, String svrid, Integer level)
    {
        /** [start] Tyrantdb level init */
        String tyrantID = XDHelper.getThirdParty(ctx, CONFIG_TYRANTDB_ID);
        if (tyrantID.length() > 0) {
            TyrantdbGameTracker.setServer(svrid);
            TyrantdbGameTracker.setLevel(level);
        }

        /** [start] Appflyer accounts level init */
        String AFDev = XDHelper.getThirdParty(ctx, CONFIG_APPSFLYER_ID);
        if (AFDev.length() > 0) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_level", level);
            AppsFlyerLib.getInstance().trackEvent(ctx, "af_level_achieved", eventValue);
        }

        FacebookHelper.model().trackAccount(ctx, svrid, level);

        LogUtil.d("SDK", "set over");
    }

    /**
     * Empty body: nothing is tracked before a payment.
     */
    static void willPayment(Context context, String productID)
    {

    }

    /**
     * price is in whole currency units and must be non-null, since it is unboxed. Tyrantdb gets
     * price*100, so 5 becomes 500. Partytrack gets a quantity of 1 and is gated on the id alone.
     * AppsFlyer receives the price as af_revenue, unchanged.
     */
    public static void paymentSuccess(Activity ctx, String productID, Integer price, String orderid, String cur)
    {
        LogUtil.d("SDK", String.format(Locale.CHINA, "FacebookHelper.onChargeSuccess(%s, %d, %s, %s)", productID, price, orderid, cur));
        FacebookHelper.model().onChargeSuccess(ctx, price, cur);

        /** [start] Partytack Payment success */
        String partyID = XDHelper.getThirdParty(ctx, CONFIG_PARTY_ID);
        if (partyID.length() > 0) {
            LogUtil.d("SDK", String.format(Locale.CHINA, "Track.payment(%s, %d, %s, %s)", productID, price, orderid, cur));
            Track.payment(productID, price, cur, 1);
        }

        /** [start] Tyrantdb Payment success */
        String tyrantID = XDHelper.getThirdParty(ctx, CONFIG_TYRANTDB_ID);
        if (tyrantID.length() > 0) {
            LogUtil.d("SDK", String.format(Locale.CHINA, "TyrantdbGameTracker.onChargeOnlySuccess(%s, %d, %s, %s)", productID, price, orderid, cur));
            TyrantdbGameTracker.onChargeOnlySuccess(orderid, productID, price * 100, cur,
                    0L, "");
        }

        /** [start] Appflyer Payment success */
        String AFDev = XDHelper.getThirdParty(ctx, CONFIG_APPSFLYER_ID);
        if (AFDev.length() > 0) {
            LogUtil.d("SDK", String.format(Locale.CHINA, "AppsFlyerLib.trackEvent(%s, %d, %s, %s)", productID, price, orderid, cur));

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_revenue", price);
            eventValue.put("af_content_type", productID);
            eventValue.put("af_content_id", productID);
            eventValue.put("af_currency", cur);

            AppsFlyerLib.getInstance().trackEvent(ctx, "af_purchase", eventValue);
        }
    }
}

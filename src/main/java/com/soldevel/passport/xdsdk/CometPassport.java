/*
 * The passport layer: starts the trackers and the Facebook session, and signs a Facebook user in
 * at the passport server (the txwysdk_host setting). A successful sign-in stores the user and the
 * session ID in SP, reports the sign-in to the trackers and tells the waiting sign-in delegate.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import org.json.JSONObject;

public class CometPassport {
    public static final String SDK_Ver = "3.2.1";

    private static CometPassport m_obj = null;

    /** The delegate of the sign-in in progress, told once the user is stored. */
    private SDKTxwyPassport.SignInDelegete mSignInDelegete;

    public static CometPassport model() {
        if (m_obj == null) {
            m_obj = new CometPassport();
        }
        return m_obj;
    }

    public void startUp(Activity ctx, String fuid) {
        ThirdParty.startUp(ctx, fuid);
        FacebookHelper.model().onCreate(ctx, null);
    }

    public void signIn(Activity ctx, SDKTxwyPassport.SignInDelegete delegete) {
        mSignInDelegete = delegete;
        FacebookHelper.model().doLogin(ctx);
    }

    public void signWithFb(final Activity ctx, final String fbId, final String token) {
        new Thread() {
            @Override
            public void run() {
                String params = String.format(CometOptions.lang, "appid=%s&fbid=%s&token=%s&device_id=%s&sdkver=%s",
                        CometUtility.urlencode(SP.getString(ctx, Constants.APPID, "")),
                        CometUtility.urlencode(fbId),
                        CometUtility.urlencode(token),
                        CometUtility.urlencode(SP.getString(ctx, Constants.DEVICEID, "")),
                        CometUtility.urlencode(SDK_Ver));
                String url = String.format("https://%s/passport/fblogin.ashx",
                        XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_TXWYSDK_HOST));
                JSONObject json = HttpHelper.post(url, params);
                LogUtil.d("SDK", url + " " + json);
                if (json == null || json.optInt("ret", -1) != 0) {
                    XDHelper.showToast(ctx, json == null ? url : json.optString("msg"));
                    return;
                }
                SP.putInt(ctx, Constants.UID, json.optInt("uid"));
                SP.putString(ctx, Constants.USERNAME, json.optString("username"));
                SP.putString(ctx, Constants.SID, json.optString("sid"));
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ThirdParty.didSignIn(ctx);
                        if (mSignInDelegete != null) {
                            mSignInDelegete.txwyDidPassport();
                        }
                    }
                });
            }
        }.start();
    }
}

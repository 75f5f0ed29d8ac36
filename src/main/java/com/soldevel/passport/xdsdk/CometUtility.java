/*
 * Small helpers for the pay flow: the billing public key from the app's config, and URL encoding.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CometUtility {
    public static String getIABPubkey(Activity act) {
        return XDHelper.getThirdParty(act, ThirdParty.CONFIG_PAYMENT_SK_KEY);
    }

    public static String urlencode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

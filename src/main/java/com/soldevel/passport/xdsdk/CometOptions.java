/*
 * Options shared by the passport classes: the locale requests are formatted with, and the pay host.
 */
package com.soldevel.passport.xdsdk;

import android.content.Context;

import java.util.Locale;

public class CometOptions {
    /** Set by SDKTxwyPassport.setLanguage. */
    public static Locale lang = Locale.getDefault();

    public static String getPayHost(Context ctx) {
        return XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_TXWYSDK_PAY_HOST);
    }
}

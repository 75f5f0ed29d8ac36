/*
 * Stand-in for the Tyrantdb game tracker SDK, which no registry serves. It records each call it is
 * sent, one line each, so a run can show what the tracker would have reported.
 */
package com.xindong.tyrantdb;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TyrantdbGameTracker {
    public enum TGTUserType { TGTTypeRegistered }

    public enum TGTUserSex { TGTSexMale, TGTSexFemale, TGTSexUnknown }

    public static final List<String> sent = new CopyOnWriteArrayList<>();

    public static void init(Activity activity, String appId, String channel, String version) {
        sent.add("init " + appId + " " + channel);
    }

    public static void setUser(String userId, TGTUserType type, TGTUserSex sex, int age, String name) {
        sent.add("setUser " + userId + " " + type + " " + sex + " " + age + " " + name);
    }

    public static void setServer(String server) {
        sent.add("setServer " + server);
    }

    public static void setLevel(int level) {
        sent.add("setLevel " + level);
    }

    public static void onChargeOnlySuccess(String orderId, String product, long amount, String currency, long virtualCurrency, String payment) {
        sent.add("charge " + orderId + " " + product + " " + amount + " " + currency);
    }
}

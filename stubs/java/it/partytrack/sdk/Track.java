/*
 * Stand-in for the Partytrack tracker SDK, which no registry serves. It records each call it is
 * sent, one line each, so a run can show what the tracker would have reported.
 */
package it.partytrack.sdk;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Track {
    public static final List<String> sent = new CopyOnWriteArrayList<>();

    public static void start(Context context, int appId, String appKey) {
        sent.add("start " + appId + " " + appKey);
    }

    public static void payment(String itemName, int price, String currency, int quantity) {
        sent.add("payment " + itemName + " " + price + " " + currency + " x" + quantity);
    }
}

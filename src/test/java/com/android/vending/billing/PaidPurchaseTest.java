package com.android.vending.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldevel.example.AirHost;
import com.soldevel.func.TxwyFuncTest;
import com.soldevel.passport.sdk.IabPayment;
import com.soldevel.passport.xdsdk.HttpHelper;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import it.partytrack.sdk.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Key 7 and IabPayment's branches; this test (in the Play stand-in's package) sets the store to paid. */
@RunWith(RobolectricTestRunner.class)
public class PaidPurchaseTest {
    private AirHost host;

    @Before
    public void startPaidStore() {
        // The tracker lists are static, so they are cleared before the host starts to leave only
        // this test's lines in them.
        Track.sent.clear();
        TyrantdbGameTracker.sent.clear();
        host = new AirHost().start();
        host.call(0, "10000001,key,fuid,en");
        // The test sits in PlayStore's package, so it can write this package-private flag.
        PlayStore.paid = true;
    }

    @After
    public void emptyStore() {
        PlayStore.paid = false;
        // getPurchases returns a copy, so consuming inside the loop is allowed; the regex pulls
        // the purchaseToken value out of each purchase's JSON.
        for (String purchase : PlayStore.getPurchases()) {
            PlayStore.consumePurchase(purchase.replaceAll(".*\"purchaseToken\":\"([^\"]+)\".*", "$1"));
        }
    }

    private void ownPurchase(String sku, String orderId) {
        // With paid set, answer records the purchase as owned at once, and the payload carries the
        // order ID that a retry looks up. A SKU already owned is answered ALREADY_OWNED and
        // nothing changes.
        PlayStore.answer(PlayStore.getBuyIntent("com.soldevel.ane", sku, "{\"orderid\":\"" + orderId + "\"}"));
    }

    @Test
    public void testPurchaseIsConfirmedConsumedAndTracked() throws Exception {
        // A signed-in user is needed; without one the order request is refused (see
        // getOrderRefusedWithoutASignedInUser).
        TxwyFuncTest.signIn(host, 1);
        host.call(7, "android.test.purchased,s1,mark,3");
        // Event 0 is the sign-in, so a second event together with an empty store means the
        // purchase was confirmed and consumed.
        assertTrue(host.await(() -> host.events.size() > 1 && PlayStore.getPurchases().isEmpty(), 20000));
        assertEquals("ok|", host.events.get(1));
        // The catalogue's 6_000_000 micros reach Partytrack as 6 and Tyrantdb as 600, so a change
        // to either conversion breaks these assertions.
        assertTrue(Track.sent.contains("payment android.test.purchased 6 USD x1"));
        assertTrue(TyrantdbGameTracker.sent.stream().anyMatch(s -> s.matches("charge ORD\\d+ android.test.purchased 600 USD")));
    }

    @Test
    public void unsignedPurchaseOfARealProductFailsAndStaysOwned() throws Exception {
        TxwyFuncTest.signIn(host, 1);
        // Unlike android.test.purchased, this SKU fails with the store's empty signature, so the
        // purchase stays owned and no event follows the sign-in.
        host.call(7, "gem.60,s1,mark,3");
        assertTrue(host.await(() -> ShadowToast.showedToast("[02]in-app billing failed."), 20000));
        assertEquals(1, PlayStore.getPurchases().size());
        assertEquals(1, host.events.size());
    }

    @Test
    public void getOrderRefusedWithoutASignedInUser() throws Exception {
        host.call(7, "gem.60,s1,mark,3");
        assertTrue(host.await(() -> ShadowToast.showedToast("missing product, amount or user"), 10000));
        assertTrue(PlayStore.getPurchases().isEmpty());
    }

    @Test
    public void ownedPurchaseIsRetriedFirstAndRefusedWhenItNamesNoOrder() throws Exception {
        // The purchase is owned before sign-in and names an order the server does not know, so key
        // 7 first retries it and is refused.
        ownPurchase("gem.300", "ORD-unknown");
        TxwyFuncTest.signIn(host, 1);
        host.call(7, "gem.60,s1,mark,3");
        assertTrue(host.await(() -> ShadowToast.showedToast("receipt names no known order"), 20000));
        assertTrue(ShadowToast.showedToast("An earlier purchase was not finished; finishing it now."));
        // await returns false on timeout, so this shows no purchase event arrived within 1 s.
        assertFalse(host.await(() -> host.events.size() > 1, 1000));
    }

    @Test
    public void rePaymentSubmitsAndConsumesTheOwnedPurchase() throws Exception {
        String order = HttpHelper.get("https://localhost:18443/srv/getorder.ashx?pid=gem.300&amount=4.99&passportid=7").getString("msg");
        ownPurchase("gem.300", order);
        // rePayment is called directly, without key 7 or a sign-in.
        new IabPayment(host.activity).rePayment();
        assertTrue(host.await(() -> PlayStore.getPurchases().isEmpty(), 20000));
    }
}

package com.soldevel.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;

import com.soldevel.example.AirHost;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.SDKTxwyPassportInfo;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.utils.SP;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import it.partytrack.sdk.Track;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One test per key, through TxwyExtension → context → function, as AIR (the example) calls it. */
@RunWith(RobolectricTestRunner.class)
public class TxwyFuncTest {
    private AirHost host;

    @Before
    public void startApp() {
        TyrantdbGameTracker.sent.clear();
        Track.sent.clear();
        host = new AirHost().start();
        // The fields are app ID, key, a user ID checked by the key 0 test, and the language.
        host.call(0, "10000001,key,fuid-7,zh_TW");
    }

    /** Signs in through key 1 or 2 and returns the status event. */
    public static String signIn(AirHost host, int key) throws Exception {
        // Counting first makes the returned event the first new one, even after earlier sign-ins;
        // the key 2 test relies on this.
        int before = host.events.size();
        host.call(key, "");
        assertTrue("no sign-in event", host.await(() -> host.events.size() > before, 20000));
        return host.events.get(before);
    }

    /** The graph stand-in's answer to a GET, e.g. the posts made through the feed dialog. */
    static String graph(String path) throws Exception {
        try (InputStream in = new URL("https://graph.localhost:18444" + path).openStream()) {
            // The "\\A" delimiter makes Scanner return the whole stream as one token; an empty
            // body would throw NoSuchElementException.
            return new Scanner(in).useDelimiter("\\A").next();
        }
    }

    @Test
    public void key0StoresAppInfoAndLanguageAndStartsTrackers() {
        assertEquals("10000001", SP.getString(host.activity, Constants.APPID, ""));
        // This value is not among key 0's arguments, so it comes from the app's configuration.
        assertEquals("100200300", SP.getString(host.activity, Constants.FACKBOOK_APP_ID, ""));
        assertEquals("zh_TW", SP.getString(host.activity, Constants.LANGUAGE, ""));
        // The language "zh_TW" maps to Locale.TAIWAN.
        assertEquals(Locale.TAIWAN, CometOptions.lang);
        // The numbers come from configuration, not from the call arguments.
        assertEquals("start 4100 party-key-1", Track.sent.get(0));
        // The list itself is passed as the failure message.
        assertTrue(TyrantdbGameTracker.sent.get(0), TyrantdbGameTracker.sent.get(0).endsWith(" fuid-7"));
    }

    @Test
    public void key1SignsInThroughFacebookAndStoresTheUser() throws Exception {
        String event = signIn(host, 1);
        SDKTxwyPassportInfo info = SDKTxwyPassport.getPassportInfo(host.activity);
        // A sign-in event has the form "ok|uid,sid".
        assertEquals("ok|" + info.uid + "," + info.sid, event);
        assertTrue(info.uid > 0);
        assertEquals("1001", SP.getString(host.activity, Constants.FACEBOOK_ID, ""));
        assertEquals("Ann", SP.getString(host.activity, Constants.FB_NAME, ""));
        assertEquals("female", SP.getString(host.activity, Constants.FB_GENDER, ""));
        assertEquals(21, SP.getInt(host.activity, Constants.FB_AGE, 0));
        // Tyrantdb receives the same profile, with "female" mapped to TGTSexFemale.
        assertTrue(TyrantdbGameTracker.sent.contains("setUser " + info.uid + " TGTTypeRegistered TGTSexFemale 21 Ann"));
    }

    @Test
    public void key2SignsOutAndInAgainAsTheSameUserWithANewSession() throws Exception {
        String first = signIn(host, 1);
        String second = signIn(host, 2);
        // The uid part before the comma matches, while the full strings differ, so only the sid
        // changed.
        assertEquals(first.split(",")[0], second.split(",")[0]);
        assertNotEquals(first, second);
    }

    @Test
    public void key3And4OpenTheUserAndServiceCentreForTheSignedInUser() throws Exception {
        signIn(host, 1);
        SDKTxwyPassportInfo user = SDKTxwyPassport.getPassportInfo(host.activity);
        // The fields are server, role ID and role name.
        host.call(3, "s1,r9,Hero One");
        Intent page = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The space in the role name is encoded as '+', and the language is appended as l.
        assertEquals("https://localhost:18441/usercenter?appid=10000001&uid=" + user.uid + "&sid=" + user.sid
                + "&svrid=s1&roleid=r9&rolename=Hero+One&l=zh_TW", page.getDataString());
        host.call(4, "s1,r9,Hero");
        assertTrue(shadowOf(host.activity).getNextStartedActivity().getDataString()
                .startsWith("https://localhost:18441/service?appid=10000001&uid=" + user.uid + "&sid=" + user.sid));
    }

    @Test
    public void key5ReportsTheNewRoleAtLevel1() {
        host.call(5, "");
        // With no arguments the server is the empty string, which leaves a trailing space in the
        // line.
        assertTrue(TyrantdbGameTracker.sent.contains("setServer "));
        assertTrue(TyrantdbGameTracker.sent.contains("setLevel 1"));
    }

    @Test
    public void key6ListsTheKnownProductsWithTheirPrices() throws Exception {
        // unknown.sku is not in the catalogue.
        host.call(6, "gem.60,unknown.sku,gem.300");
        assertTrue(host.await(() -> !host.events.isEmpty(), 5000));
        // The requested order is kept and unknown SKUs are dropped; each entry is "sku,price#",
        // with 990_000 micros shown as $0.99.
        assertEquals("gem.60,$0.99#gem.300,$4.99#", host.events.get(0));
    }

    @Test
    public void key7UnpaidPurchaseEndsWithoutAnEvent() throws Exception {
        signIn(host, 1);
        int before = host.events.size();
        host.call(7, "gem.60,s1,mark,3");
        // The unpaid store answers user-cancelled, which ends the purchase with no event.
        assertFalse(host.await(() -> host.events.size() > before, 4000));
        // The payment instance is cleared once the purchase ends.
        assertNull(com.soldevel.passport.sdk.IabPayment.getInstance());
    }

    @Test
    public void key8UploadsTheAssetImageAndSharesIt() throws Exception {
        signIn(host, 1);
        int before = host.events.size();
        // The fields are link, text, and an image named from the assets.
        host.call(8, "http://game.example/play,Come and play,share.png");
        assertTrue(host.await(() -> host.events.size() > before, 20000));
        assertEquals("ok|", host.events.get(before));
        // Each feed line holds the Facebook ID, the link and the uploaded image's URL.
        assertTrue(graph("/feed").contains("1001 http://game.example/play https://images.example/img/"));
        assertEquals("Shared on Facebook.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void key8ImageTheHostRefusesShowsTheShareError() throws Exception {
        // Random pixels from seed 1 barely compress, so the PNG is large enough for the image host
        // to refuse; the key also accepts a file path in place of an asset name.
        Bitmap noise = Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < 1200; y++) {
            for (int x = 0; x < 1200; x++) {
                noise.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
            }
        }
        File file = File.createTempFile("noise", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            noise.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.call(8, "http://game.example/,Too big," + file.getAbsolutePath());
        assertTrue(host.await(() -> "Sharing failed.".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // A failed share gives a toast and no event.
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void key9ShowsTheReviewPromptWhoseReviewButtonOpensTheStore() throws Exception {
        host.call(9, "");
        // showReviewAlert posts the dialog with runOnUiThread, so the test gives the host a
        // zero-timeout await before looking for it.
        host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The same is done for the startActivity made by the click.
        host.await(() -> true, 0);
        assertEquals("market://details?id=com.soldevel.ane",
                shadowOf(host.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void callsWithBadFieldsReportTheErrorAndDoNothingElse() throws Exception {
        // Each bad call yields one event naming its exception, in call order: a missing third
        // field, a non-numeric fourth field, a malformed link, and a missing image file.
        host.call(3, "s1,r9");
        host.call(7, "gem.60,s1,mark,level-three");
        host.call(8, "not a url,text,share.png");
        host.call(8, "http://game.example/,text,missing.png");
        // No fifth event arrives.
        assertFalse(host.await(() -> host.events.size() > 4, 2000));
        assertTrue(host.events.get(0).startsWith("java.lang.ArrayIndexOutOfBoundsException"));
        assertTrue(host.events.get(1).startsWith("java.lang.NumberFormatException"));
        assertTrue(host.events.get(2).startsWith("java.net.MalformedURLException"));
        assertTrue(host.events.get(3).startsWith("java.io.FileNotFoundException"));
        // Nothing was opened, and nothing was posted to the feed.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        assertFalse(graph("/feed").contains("text"));
    }
}

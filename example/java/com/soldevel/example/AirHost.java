/*
 * The example: plays AIR's part under Robolectric, and no more. It creates the app's activity, loads
 * the extension (new TxwyExtension().createContext), takes its function and calls it with the
 * (key, fields) pairs of -Dcalls="key:f0,f1;key:…", printing every status event it receives.
 * The device's side is played too: the Facebook login dialog hands back -Dtoken (a user of the
 * graph stand-in), the Play purchase screen is answered by the Play stand-in, and the web feed
 * dialog is loaded from the graph stand-in. Run it with stubs/servers.sh (see the README).
 */
package com.soldevel.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.android.vending.billing.PlayStore;
import com.facebook.LoginActivity;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.soldevel.ane.TxwyExtension;
import com.soldevel.passport.sdk.IabPayment;
import com.soldevel.passport.xdsdk.FacebookHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AirHost {

    /** The app's activity; it forwards activity results as the SDK's comments ask of the host. */
    public static class HostActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            IabPayment payment = IabPayment.getInstance();
            if (payment == null || !payment.onActivityResult(requestCode, resultCode, data)) {
                FacebookHelper.model().onActivityResult(this, requestCode, resultCode, data);
            }
        }
    }

    public final List<String> events = new CopyOnWriteArrayList<>();
    public HostActivity activity;
    /** The token the Facebook login dialog hands back. */
    public String token = System.getProperty("token", "token-ann");
    private FREContext context;
    private FREFunction function;
    private Dialog answeredDialog;

    private static boolean deviceNetwork;

    /**
     * https goes through the device's own HttpURLConnection (Android's, from android-all), as on a
     * phone: the JDK's refuses the Facebook SDK's GET requests, which set chunked streaming.
     */
    private static synchronized void useDeviceNetwork() {
        if (!deviceNetwork) {
            deviceNetwork = true;
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new com.android.okhttp.HttpsHandler() : null);
        }
    }

    /** What AIR does on start: the activity, the extension's context and its function. */
    public AirHost start() {
        useDeviceNetwork();
        Settings.setFacebookDomain("localhost:18444");
        // As the device does on install, the manifest's INTERNET permission is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        activity = Robolectric.setupActivity(HostActivity.class);
        context = new TxwyExtension().createContext("");
        context.attach(activity, (code, level) -> {
            events.add(level);
            System.out.println("status event: code=\"" + code + "\" level=\"" + level + "\"");
        });
        function = context.getFunctions().get("TxwyFunc");
        return this;
    }

    public void call(int key, String fields) {
        function.call(context, new FREObject[]{FREObject.newObject(key), FREObject.newObject(fields)});
    }

    /** Runs the main looper and plays the device until done is true or timeoutMillis pass. */
    public boolean await(BooleanSupplier done, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            playDevice();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private void playDevice() throws Exception {
        ShadowActivity host = shadowOf(activity);
        ShadowActivity.IntentForResult started = host.getNextStartedActivityForResult();
        if (started != null && PlayStore.ACTION_PURCHASE.equals(started.intent.getAction())) {
            Instrumentation.ActivityResult answer = PlayStore.answer(started.intent);
            host.receiveResult(started.intent, answer.getResultCode(), answer.getResultData());
        } else if (started != null && started.intent.getComponent() != null
                && started.intent.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
            shadowOf(login.get()).setCallingPackage(activity.getPackageName());
            login.setup();
            shadowOf(Looper.getMainLooper()).idle();
            follow(ShadowDialog.getLatestDialog(), "fbconnect://success#access_token=" + token + "&expires_in=3600");
            ShadowActivity result = shadowOf(login.get());
            host.receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof WebDialog && dialog != answeredDialog && dialog.isShowing()) {
            // The web feed dialog: its page comes from the graph stand-in, which answers with the redirect.
            WebView view = ReflectionHelpers.getField(dialog, "webView");
            // The SDK's Uri.Builder encodes the port's colon in the dialog host; this browser reads it back.
            String url = shadowOf(view).getLastLoadedUrl().replaceFirst("^(https://[^/]*)%3A", "$1:");
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            page.setInstanceFollowRedirects(false);
            follow(dialog, page.getHeaderField("Location"));
        }
    }

    private void follow(Dialog dialog, String url) {
        answeredDialog = dialog;
        WebView view = ReflectionHelpers.getField(dialog, "webView");
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The start: -Dcalls="0:appid,key,fuid,en;1:;6:gem.60,gem.300", each call given -Dwait ms to answer. */
    @Test
    public void run() throws Exception {
        start();
        long wait = Long.getLong("wait", 6000);
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isBlank()) {
                continue;
            }
            String[] keyAndFields = call.split(":", 2);
            System.out.println("call " + keyAndFields[0] + " \"" + keyAndFields[1] + "\"");
            int before = events.size();
            call(Integer.parseInt(keyAndFields[0].trim()), keyAndFields[1]);
            await(() -> events.size() > before, wait);
        }
    }
}

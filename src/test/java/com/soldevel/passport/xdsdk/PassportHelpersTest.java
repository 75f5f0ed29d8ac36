/*
 * Tests the helpers behind the keys, each directly. The config lookup gives an empty string for a
 * missing value. HttpHelper gives null for a failed request but the JSON of an error status.
 * ThirdParty.didSignIn maps stored Facebook gender and age into Tyrantdb's user line. The passport
 * rejects a token that belongs to another Facebook user.
 */
package com.soldevel.passport.xdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.soldevel.example.AirHost;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.utils.SP;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PassportHelpersTest {
    private AirHost host;

    @Before
    public void startApp() {
        host = new AirHost().start();
        host.call(0, "10000001,key,fuid,en");
        // This is cleared after key 0, so the init line does not count.
        TyrantdbGameTracker.sent.clear();
    }

    @Test
    public void configValueIsEmptyWhenAbsent() {
        // No Google tracker string is configured, so the lookup gives "" and that tracker stays
        // off.
        assertEquals("", XDHelper.getThirdParty(host.activity, ThirdParty.CONFIG_GOOGLE_TRACKER));
        assertEquals("tyrant-app-1", XDHelper.getThirdParty(host.activity, ThirdParty.CONFIG_TYRANTDB_ID));
    }

    @Test
    public void failedRequestGivesNullAndAnErrorStatusGivesItsJson() throws Exception {
        // Nothing listens on port 1, so the connection fails and gives null.
        assertNull(HttpHelper.get("https://localhost:1/nothing"));
        // The 404 body is read from the error stream and still parses.
        assertEquals(404, HttpHelper.get("https://localhost:18443/nothing").getInt("ret"));
    }

    @Test
    public void signInTellsTyrantdbTheFacebookGenderAndAge() {
        // The user is written straight into preferences, with no sign-in.
        SP.putInt(host.activity, Constants.UID, 5);
        SP.putString(host.activity, Constants.USERNAME, "fb_5");
        SP.putString(host.activity, Constants.FB_NAME, "Bob");
        SP.putInt(host.activity, Constants.FB_AGE, 18);
        for (String gender : new String[]{"male", "female", ""}) {
            SP.putString(host.activity, Constants.FB_GENDER, gender);
            ThirdParty.didSignIn(host.activity);
        }
        // An empty gender gives TGTSexUnknown with age 0 and the username in place of the Facebook
        // name.
        assertEquals(List.of("setUser 5 TGTTypeRegistered TGTSexMale 18 Bob",
                "setUser 5 TGTTypeRegistered TGTSexFemale 18 Bob",
                "setUser 5 TGTTypeRegistered TGTSexUnknown 0 fb_5"), TyrantdbGameTracker.sent);
    }

    @Test
    public void passportRefusesATokenOfAnotherFacebookUser() throws Exception {
        // The ID 1002 is paired with Ann's token, and the passport refuses it: no tracker line
        // arrives and no user is stored.
        CometPassport.model().signWithFb(host.activity, "1002", "token-ann");
        assertFalse(host.await(() -> !TyrantdbGameTracker.sent.isEmpty(), 3000));
        assertNull(SDKTxwyPassport.getPassportInfo(host.activity));
    }
}

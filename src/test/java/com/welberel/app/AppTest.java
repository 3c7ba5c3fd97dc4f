/*
 * Robolectric tests that drive MainActivity and AlertsActivity through their views against a
 * StubServer that each test starts on a free port. Before each test the server's address goes into
 * welberel.server, so Api reaches it. Events are pushed with server.publish. Results are checked
 * with await, which runs the main looper between checks so that work the app posts from its stream
 * thread can reach the views. Expiry, revocation and device binding for the keys used here come
 * from the server's key file and its per-instance maps.
 */
package com.welberel.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

/** The screens as the app joins them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with port().
        server = new StubServer(0);
        System.setProperty("welberel.server", "https://localhost:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setup() takes the activity through create, start and resume; qa, when given, goes in as the
     * intent extra named qa.
     */
    private static ActivityController<MainActivity> launch(String qa) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (qa != null) i.putExtra("qa", qa);
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    /**
     * Types the key and clicks unlock. The reply arrives later and must be awaited.
     */
    private static MainActivity unlock(MainActivity a, String key) {
        ((EditText) a.findViewById(R.id.key)).setText(key);
        a.findViewById(R.id.unlock).performClick();
        return a;
    }

    /**
     * Each test has a new server, so the binding of DEMO-1111 to another-device made in
     * loginShowsEachRefusal does not carry over here.
     */
    private static MainActivity signedIn() throws Exception {
        MainActivity a = unlock(launch(null).get(), "DEMO-1111");
        // The snap has arrived once the key's expiry shows.
        await(() -> text(a, R.id.validUntil).endsWith("2100-01-01\u2069"));
        return a;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static boolean shown(MainActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 s, running the main looper each time. The
     * final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(ok.getAsBoolean());
    }

    /**
     * Formats epoch seconds as yyyy-MM-dd in the default time zone, wrapped in the left-to-right
     * isolate marks U+2066 and U+2069, as the screen is expected to show dates.
     */
    private static String day(long epochSec) {
        return "\u2066" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(epochSec * 1000L)) + "\u2069";
    }

    @Test
    public void opensOnLoginAndSwitchesToArabicRightToLeft() {
        ActivityController<MainActivity> c = launch(null);
        assertTrue(shown(c.get(), R.id.login));
        assertEquals("Unlock", text(c.get(), R.id.unlock));

        // Idling runs the work the click posted before the texts are checked.
        c.get().findViewById(R.id.langLogin).performClick();
        shadowOf(getMainLooper()).idle();
        MainActivity a = c.get();
        assertEquals("فتح", text(a, R.id.unlock));
        assertEquals("English", text(a, R.id.langLogin));
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.findViewById(R.id.login).getLayoutDirection());
        // arabic() reads the default locale, so this also shows that localized() changed it.
        assertTrue(Look.arabic());
    }

    @Test
    public void qaStateComesFromTheIntent() {
        MainActivity a = launch("usa_broken_down").get();
        assertEquals("4168.42", text(a, R.id.price));
        assertEquals("▼ Broken down", text(a.findViewById(R.id.cardUsa), R.id.cState));

        a = launch("expired").get();
        assertTrue(shown(a, R.id.login));
        // The expired state's expiry is expected exactly one day, 86400 s, before now.
        assertEquals(a.getString(R.string.err_expired, day(System.currentTimeMillis() / 1000 - 86400)),
                text(a, R.id.loginError));
    }

    @Test
    public void loginShowsEachRefusal() throws Exception {
        // These calls prepare the server. DEMO-1111 becomes bound to another-device, so the app's
        // own device is refused. Five BUSY-0000 logins fill that key's one-minute window, so the
        // app's attempt is the sixth and tooOften returns 429.
        Api.login("DEMO-1111", "another-device", 4);
        for (int i = 0; i < 5; i++) Api.login("BUSY-0000", "", 4);
        MainActivity a = launch(null).get();
        // Each row pairs a key with the message the login screen must show. The rows run in order
        // on one activity.
        String[][] cases = {
                {"nope-0000", a.getString(R.string.err_not_found)},
                {"OLD-2222", a.getString(R.string.err_expired, day(1600000000))},
                {"GONE-3333", a.getString(R.string.err_revoked)},
                {"DEMO-1111", a.getString(R.string.err_other_device)},
                {"BUSY-0000", a.getString(R.string.err_busy)},
        };
        for (String[] c : cases) {
            unlock(a, c[0]);
            // Each expected message differs from the previous row's, so await cannot pass on a
            // leftover message.
            await(() -> c[1].equals(text(a, R.id.loginError)));
            assertTrue(shown(a, R.id.login));
        }
        // A server that does not show the pinned key is not trusted.
        System.setProperty("welberel.pin", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        try {
            unlock(a, "nope-0000");
            await(() -> a.getString(R.string.err_network).equals(text(a, R.id.loginError)));
        } finally {
            // Cleared in finally, so a failure here does not leave the wrong pin for later tests.
            System.clearProperty("welberel.pin");
        }
        // No refused login, including the failed handshake, stores the key.
        assertEquals("", new Store(a).key());
    }

    @Test
    public void publishedPriceAndLevelReachTheScreen() throws Exception {
        MainActivity a = signedIn();
        assertEquals("DEMO-1111", new Store(a).key());
        // Published while the app's stream is open, so each one is sent as an event; a stream
        // opened later would get them folded into its snap.
        server.publish("feed", "\"live\"");
        server.publish("price", "{\"bid\":4170.5,\"ask\":4170.8}");
        // With l 4160 and h 4180 the mid is 4170.00, and a bid of 4170.5 is 0.50 from it, which
        // gives the 0.50 to Pre Mid line.
        server.publish("pre", "{\"on\":1,\"h\":4180,\"l\":4160,\"up\":1,\"dn\":0}");
        await(() -> text(a, R.id.price).equals("4170.50"));
        View pre = a.findViewById(R.id.cardPre);
        await(() -> text(pre, R.id.cH).equals("4180.00"));
        assertEquals("4170.00", text(pre, R.id.cM));
        // The low stands under the bar's 0% end (the start), the high under its 100% end.
        android.view.ViewGroup nums = pre.findViewById(R.id.cNums);
        assertEquals(R.id.cL, nums.getChildAt(0).getId());
        assertEquals(R.id.cH, nums.getChildAt(2).getId());
        assertEquals("▲ Broken up", text(pre, R.id.cState));
        assertEquals("0.50 to Pre Mid", text(a, R.id.toLine));
        assertEquals("● Live", text(a, R.id.state));
    }

    @Test
    public void refusedStreamReturnsToLoginWithItsReason() throws Exception {
        // A stored key with loggedIn set makes the activity open the stream at once. The server
        // answers GONE-3333 with 403 and err revoked, so Stream calls denied and the app returns
        // to login.
        Store s = new Store(RuntimeEnvironment.getApplication());
        s.key("GONE-3333");
        s.loggedIn(true);
        MainActivity a = launch(null).get();
        await(() -> shown(a, R.id.login));
        assertEquals(a.getString(R.string.err_revoked), text(a, R.id.loginError));
        assertTrue(!s.loggedIn());
    }

    @Test
    public void publishedSignalIsListedAndOpens() throws Exception {
        MainActivity a = signedIn();
        // tp holds two targets, so the detail grid has a stop cell plus two target cells: 3
        // children, with Target 2 at index 2.
        server.publish("sw", "{\"t\":1700000000,\"tf\":\"5M\",\"side\":\"BUY\",\"entry\":4167.35,"
                + "\"sl\":4163.1,\"tp\":[4170.4,4172.6]}");
        a.findViewById(R.id.tabSignals).performClick();
        await(() -> text(a, R.id.tabSignals).equals("Signals (1)"));
        assertTrue(shown(a, R.id.signalsPane));
        View row = ((android.view.ViewGroup) a.findViewById(R.id.log)).getChildAt(0);
        assertEquals("▲ Buy", text(row, R.id.sSide));
        assertEquals("4167.35", text(row, R.id.sEntry));

        android.widget.GridLayout detail = row.findViewById(R.id.sDetail);
        assertEquals(View.GONE, detail.getVisibility());
        // The detail grid starts GONE, and a click on the row shows it.
        row.performClick();
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals(3, detail.getChildCount());
        assertEquals("Stop\n4163.10", ((TextView) detail.getChildAt(0)).getText().toString());
        assertEquals("Target 2\n4172.60", ((TextView) detail.getChildAt(2)).getText().toString());
    }

    @Test
    public void versionBelowTheMinimumShowsTheUpdateWall() throws Exception {
        MainActivity a = signedIn();
        // A min_ver above the app's version replaces the main screen with the update screen.
        server.publish("ver", "{\"latest_ver\":5,\"min_ver\":5}");
        await(() -> shown(a, R.id.update));
        assertEquals(View.GONE, a.findViewById(R.id.main).getVisibility());
        a.findViewById(R.id.updateGo).performClick();
        // Returns the intent the click started, without launching the activity.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Api.updatePage(true), open.getDataString());
    }

    @Test
    public void droppedConnectionShowsTheRetryBanner() throws Exception {
        MainActivity a = signedIn();
        // Stopping the server closes its open streams, so the app's read ends, connected(false) is
        // reported, and Stream retries every 3 s.
        server.stop();
        await(() -> a.getString(R.string.banner_retry).equals(text(a, R.id.banner)));
        assertEquals("● Offline", text(a, R.id.state));

        // The stream keeps trying, so a server back on the same port is reached again.
        server = new StubServer(server.port());
        server.publish("feed", "\"live\"");
        server.publish("price", "{\"bid\":4171.25,\"ask\":4171.55}");
        await(() -> a.findViewById(R.id.banner).getVisibility() == View.GONE);
        await(() -> text(a, R.id.price).equals("4171.25"));
    }

    @Test
    public void supportLinkOpensTheContactTheStreamSent() throws Exception {
        MainActivity login = launch(null).get();
        login.findViewById(R.id.needKey).performClick();
        assertEquals("https://t.me/support_contact", shadowOf(login).getNextStartedActivity().getDataString());

        MainActivity a = signedIn();
        // The server folds ver field by field, so only contact changes in its state.
        server.publish("ver", "{\"contact\":\"gold_desk\"}");
        await(() -> text(a, R.id.help).equals(a.getString(R.string.help, "gold_desk")));
        a.findViewById(R.id.help).performClick();
        assertEquals("https://t.me/gold_desk", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void prefsReachTheServerAfterLoginAndANewToken() throws Exception {
        signedIn();
        // Prefs are sent after login without any user action; await covers that send in the
        // background.
        await(() -> server.prefs("DEMO-1111") != null);
        Map<String, String> p = server.prefs("DEMO-1111");
        assertEquals("en", p.get("lang"));
        // Every alert is on by default, so alerts lists every name of Store.ALERTS in its order.
        assertEquals(String.join(",", Store.ALERTS), p.get("alerts"));

        // A new push token makes Push send prefs again, with the token as fcm.
        Robolectric.setupService(Push.class).onNewToken("token-2");
        await(() -> "token-2".equals(server.prefs("DEMO-1111").get("fcm")));
    }

    @Test
    public void bellOpensAlertsAndASwitchTurnedOffIsStoredAndSent() throws Exception {
        MainActivity a = signedIn();
        await(() -> server.prefs("DEMO-1111") != null);
        a.findViewById(R.id.bell).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AlertsActivity.class.getName(), next.getComponent().getClassName());

        AlertsActivity alerts = Robolectric.buildActivity(AlertsActivity.class, next).setup().get();
        Switch sw5 = null;
        for (View v : alerts.getWindow().getDecorView().getTouchables()) {
            // Found by its English label, since the test runs in the default English locale.
            if (v instanceof Switch && ((Switch) v).getText().toString().equals("5-minute signals")) sw5 = (Switch) v;
        }
        assertTrue(sw5.isChecked());
        sw5.performClick();
        assertTrue(!new Store(a).alert("sw5"));
        // Turning off sw5 drops only that name from the joined list; the others keep ALERTS order.
        await(() -> server.prefs("DEMO-1111").get("alerts").equals("sw1,sw3,sw15,sw60,pre,usa,brk,exp,upd"));
    }
}

/*
 * Runs one MIDlet through logins against the gateway: a refused number and password, an expired
 * trial, a login with one friend online, a session taken over by a second login, and the exit.
 * Tests run in name order and share the session, so d's login is what e's takeover ends and f's
 * exit closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Logging in over the socket, its refusals, the session's end and the app's exit; one MIDlet, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
    static MidletHarness h;

    @BeforeClass
    public static void launch() throws Exception {
        h = new MidletHarness(null, -1, 0);
        h.launch(h.socketUrl());
    }

    @AfterClass
    public static void stop() {
        h.stop();
    }

    @Test
    public void a_numberUnder10001IsRefusedBeforeAnythingIsSent() throws Exception {
        // 10000 is refused locally, and loggingIn stays false.
        MidletHarness.login("10000", "secret1");
        Alert alert = MidletHarness.waitAlert(KQQMIDlet.strings.loginFailedText);
        assertEquals(KQQMIDlet.strings.invalidQqNumberText, alert.getString());
        assertFalse(KQQMIDlet.instance.loggingIn);
        MidletHarness.waitLoginForm();
    }

    @Test
    public void b_wrongPasswordIsRefusedByTheGateway() throws Exception {
        MidletHarness.login("10001", "wrong");
        Alert alert = MidletHarness.waitAlert(KQQMIDlet.strings.loginFailedText);
        assertEquals(KQQMIDlet.strings.loginRetryText, alert.getString());
        MidletHarness.waitLoginForm();
    }

    @Test
    public void c_expiredTrialOpensThePaymentForm() throws Exception {
        // 10006's login leads to the payment form instead of the list.
        MidletHarness.login("10006", "secret6");
        Form pay = MidletHarness.waitForm(() -> "开通服务");
        assertTrue(((StringItem) pay.get(0)).getText().contains("试用期已过"));
        MidletHarness.press("返回");
        MidletHarness.waitLoginForm();
    }

    @Test
    public void d_loginShowsTheFriendListWithNicknamesAndOnlineStatus() throws Exception {
        // Logging 10002 in first makes it online when 10001's list loads, and its client then
        // receives 10001's status change.
        GatewayClient bob = new GatewayClient(h.gateway.socketPort(), "10002", "secret2");
        bob.login();
        MidletHarness.login("10001", "secret1");
        MidletHarness.waitScreen(ListCanvas.class);
        MidletHarness.waitFor("Bob online", () -> KQQMIDlet.storage.getStatusByUin(10002) == 10
                && "Bob".equals(KQQMIDlet.storage.getNicknameByUin(10002)));
        // The list holds one friend, and the last alert reports 30 trial days left.
        assertEquals(1, KQQMIDlet.storage.friendCount);
        assertEquals(KQQMIDlet.strings.trialDaysLeftText + "30", MidletHarness.lastAlert().getString());
        assertEquals("10", GatewayClient.field(bob.next("CMD=UPDATE_STAT&RES=0&UN=10001&"), "ST"));
        // A status query from 10002 now reports SN 1.
        assertEquals("1", GatewayClient.field(bob.request("Query_Stat", "TN=50&UN=0"), "SN"));
        bob.close();
    }

    @Test
    public void d_theListsHeadIconsStayCachedOnceTheCacheIsFull() throws Exception {
        // Runs after the login test, since 'l' sorts before 't', and uses the list canvas that
        // login left.
        IconCache icons = KQQMIDlet.listCanvas.iconSet;
        Image first = icons.getHeadIcon(3, 10);
        // Asks for maxCache more faces after face 3, one more than the cache holds; with maxCache
        // 4 these are 6, 9, 12 and 15, and face 3 must still return the same image.
        for (int face = 6; face <= 3 * (IconCache.maxCache + 1); face += 3) {
            icons.getHeadIcon(face, 10);
        }
        assertSame(first, icons.getHeadIcon(3, 10));
    }

    @Test
    public void e_expiredSessionLogsOutToTheReloginForm() throws Exception {
        // A second login for 10001 from another client ends the MIDlet's session.
        GatewayClient again = new GatewayClient(h.gateway.socketPort(), "10001", "secret1");
        again.login();
        MidletHarness.waitForm(() -> KQQMIDlet.strings.disconnectedTitle);
        again.close();
        MidletHarness.press(KQQMIDlet.strings.retryCommand);
        MidletHarness.login("10001", "secret1");
        MidletHarness.waitScreen(ListCanvas.class);
        // 10002 closed its socket in d, so the new list must show it offline.
        MidletHarness.waitFor("Bob offline", () -> KQQMIDlet.storage.getStatusByUin(10002) != 10);
    }

    @Test
    public void f_exitSendsLogoutAndTheAppEndsOnItsReply() throws Exception {
        GatewayClient bob = new GatewayClient(h.gateway.socketPort(), "10002", "secret2");
        bob.login();
        MidletHarness.canvasKey(-7);
        // The key leads to a confirmation form titled qqLabel; OK confirms the exit.
        MidletHarness.waitForm(() -> KQQMIDlet.strings.qqLabel);
        MidletHarness.press(KQQMIDlet.strings.okCommand);
        MidletHarness.waitFor("the app to end", MidletHarness::ended);
        // 10002 then receives 10001's status as 20.
        assertEquals("20", GatewayClient.field(bob.next("CMD=UPDATE_STAT&RES=0&UN=10001&"), "ST"));
        bob.close();
    }
}

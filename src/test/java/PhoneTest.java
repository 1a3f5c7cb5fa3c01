import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The phone's side: pause and resume around the login, and SmsSender over the SMS stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneTest {
    static MidletHarness h;

    @BeforeClass
    public static void launch() throws Exception {
        // The seed is a copy of stubs/accounts.txt, with no redirect port (-1) and no verify-code
        // challenges (0).
        h = new MidletHarness(null, -1, 0);
        h.launch(h.socketUrl());
    }

    @AfterClass
    public static void stop() {
        h.stop();
    }

    static MIDletAccess phone() {
        return MIDletBridge.getMIDletAccess(KQQMIDlet.instance);
    }

    /** Logs in with the gateway's replies held back (its lock taken) until the progress form is up. */
    static Form loginHeld(String password) throws Exception {
        MidletHarness.login("10001", password);
        // The progress form is recognised by a Gauge as its second item, which tells it apart from
        // the login form, whose first item is the number field.
        return MidletHarness.waitFor("progress form", () -> MidletHarness.current() instanceof Form
                && ((Form) MidletHarness.current()).get(1) instanceof Gauge ? (Form) MidletHarness.current() : null);
    }

    @Test
    public void a_pauseDuringALoginThatFailsResumesToTheLoginForm() throws Exception {
        Form before = MidletHarness.waitLoginForm();
        // Holding the gateway's monitor blocks its synchronized line handling, so the login reply
        // cannot be produced until this block ends.
        synchronized (h.gateway) {
            Form progress = loginHeld("wrong");
            phone().pauseApp();
            phone().startApp();
            // A resume while the login is still pending must bring back the very same progress
            // form.
            assertSame(progress, MidletHarness.current());
            // Pausing again before the lock is released lets the failure reply arrive while the
            // MIDlet is paused.
            phone().pauseApp();
        }
        MidletHarness.waitAlert(KQQMIDlet.strings.loginFailedText);
        phone().startApp();
        // After the resume a new login form is built, not the one shown before the attempt.
        assertNotSame(before, MidletHarness.waitLoginForm());
    }

    @Test
    public void b_pauseDuringALoginThatEndsResumesToTheFriendList() throws Exception {
        synchronized (h.gateway) {
            loginHeld("secret1");
            phone().pauseApp();
        }
        // firstLoad is cleared once the first status reply is handled, so the login has finished
        // before the resume.
        MidletHarness.waitFor("first status reply", () -> !KQQMIDlet.heartbeat.firstLoad);
        phone().startApp();
        MidletHarness.waitScreen(ListCanvas.class);
    }

    @Test
    public void c_pauseAfterLoginResumesToTheSameScreen() throws Exception {
        // -6 is the left soft key as MicroEmulator sends it, and it opens the menu List.
        MidletHarness.canvasKey(-6);
        javax.microedition.lcdui.List menu = MidletHarness.waitScreen(javax.microedition.lcdui.List.class);
        phone().pauseApp();
        phone().startApp();
        assertSame(menu, MidletHarness.current());
    }

    @Test
    public void d_smsGoesToTheNumberGivenAndReportsSuccess() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        // Each report is recorded as "status id", so "2 7" below is status 2 for request id 7.
        SmsSender sms = new SmsSender((status, id) -> results.add(status + " " + id));
        assertTrue(sms.sendSms("10086", "hello 10086", 7));
        MidletHarness.waitFor("the SMS result", () -> !results.isEmpty());
        assertEquals(List.of("2 7"), results);
        assertEquals(List.of("sms://10086 hello 10086"), org.microemu.cldc.sms.Connection.SENT);
        // A number with a non-digit is refused at once, with false and no report.
        assertFalse(sms.sendSms("1008a", "hello", 8));
    }
}

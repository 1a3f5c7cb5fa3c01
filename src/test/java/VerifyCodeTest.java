/*
 * Drives the verify-code challenge. The gateway is started with threshold 2, so after two wrong
 * passwords its next login answer asks for a code instead. One MIDlet runs the tests in name
 * order, each beginning where the last ended. a ends on the entry form, b and c keep it, d gives
 * up to the login form, and e logs in again and answers with the code read from the stub.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The verify-code challenge the gateway sets after two wrong passwords; one MIDlet, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VerifyCodeTest {
    static MidletHarness h;

    @BeforeClass
    public static void launch() throws Exception {
        // -1 means no redirect, and 2 is the wrong-password count at which logins are challenged.
        h = new MidletHarness(null, -1, 2);
        h.launch(h.socketUrl());
    }

    @AfterClass
    public static void stop() {
        h.stop();
    }

    /** Types a code into the entry form and submits it. */
    static void submit(String code) throws Exception {
        Form form = MidletHarness.waitForm(() -> KQQMIDlet.strings.verifyTitle);
        ((TextField) form.get(2)).setString(code);
        MidletHarness.press(KQQMIDlet.strings.okCommand);
    }

    @Test
    public void a_challengeShowsTheCodeImageAndPausesTheLogin() throws Exception {
        // Each wrong password raises the account's count, and two reach the threshold.
        for (int i = 0; i < 2; i++) {
            MidletHarness.login("10001", "wrong");
            MidletHarness.waitAlert(KQQMIDlet.strings.loginFailedText);
        }
        MidletHarness.login("10001", "secret1");
        Form form = MidletHarness.waitForm(() -> KQQMIDlet.strings.verifyTitle);
        // The stub draws an 80x24 code image, so a width of 80 shows it was decoded.
        assertEquals(80, ((ImageItem) form.get(1)).getImage().getWidth());
        assertTrue(KQQMIDlet.instance.verifyPaused && KQQMIDlet.instance.loggingIn);
    }

    @Test
    public void b_emptyCodeIsRefused() throws Exception {
        // The refusal is an alert titled like the entry form, which the next test waits past.
        submit("");
        assertEquals(KQQMIDlet.strings.emptyVerifyCodeError, MidletHarness.waitAlert(KQQMIDlet.strings.verifyTitle).getString());
    }

    @Test
    public void c_wrongCodeShowsTheFailurePageAndANewCode() throws Exception {
        // A wrong code makes the stub pick and draw a new one, so the stored code must change.
        String old = h.gateway.challengeCode("10001");
        submit("x");
        MidletHarness.waitText(KQQMIDlet.strings.verifyFailedText);
        assertNotEquals(old, h.gateway.challengeCode("10001"));
        // OK on the failure page must lead back to the entry form that d waits for.
        MidletHarness.press(KQQMIDlet.strings.okCommand);
    }

    @Test
    public void d_givingUpReturnsToTheLoginForm() throws Exception {
        MidletHarness.waitForm(() -> KQQMIDlet.strings.verifyTitle);
        // Back on the entry form gives up, and the quit page is shown first.
        MidletHarness.press(KQQMIDlet.strings.backCommand);
        MidletHarness.waitText(KQQMIDlet.strings.verifyQuitText);
        MidletHarness.press(KQQMIDlet.strings.okCommand);
        MidletHarness.waitLoginForm();
        assertFalse(KQQMIDlet.instance.loggingIn);
    }

    @Test
    public void e_rightCodeResumesTheLoginToTheFriendList() throws Exception {
        // A wrong code never resets the count, so this login is challenged again.
        MidletHarness.login("10001", "secret1");
        MidletHarness.waitForm(() -> KQQMIDlet.strings.verifyTitle);
        // The expected code is taken from the stub, since the image is not read.
        submit(h.gateway.challengeCode("10001"));
        MidletHarness.waitScreen(ListCanvas.class);
        assertFalse(KQQMIDlet.instance.verifyPaused);
    }
}

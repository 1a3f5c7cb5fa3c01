import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Issue 2: the MIDlet starts in headless MicroEmulator, the splash gives way to the login form. */
public class StartTest {
    @Test
    public void splashGivesWayToTheLoginForm() throws Exception {
        MidletHarness h = new MidletHarness(null, -1, 0);
        Form login = h.launch(h.socketUrl());
        assertEquals("", MidletHarness.field(login, KQQMIDlet.strings.qqNumberLabel).getString());
        assertEquals("", MidletHarness.field(login, KQQMIDlet.strings.passwordLabel).getString());
        h.stop();
    }
}

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** With kqq.jad's settings the splash gives way to the login form, and after a login
 *  the friend list's left soft key, as MicroEmulator sends it (-6), opens the Options menu. */
public class StartTest {
    @Test
    public void loginFormThenTheLeftSoftKeyOpensTheOptionsMenu() throws Exception {
        MidletHarness h = new MidletHarness(null, -1, 0);
        Form login = h.launch(h.socketUrl());
        assertEquals("", MidletHarness.field(login, KQQMIDlet.strings.qqNumberLabel).getString());
        assertEquals("", MidletHarness.field(login, KQQMIDlet.strings.passwordLabel).getString());
        MidletHarness.login("10001", "secret1");
        MidletHarness.canvasKey(-6);
        List options = MidletHarness.waitScreen(List.class);
        assertEquals(KQQMIDlet.strings.mainMenuTitle, options.getTitle());
        h.stop();
    }
}

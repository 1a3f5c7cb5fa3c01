import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** With the gateway unreachable the login ends in the network-error alert. */
public class GatewayDownTest {
    @Test
    public void unreachableGatewayGivesTheNetworkErrorAlert() throws Exception {
        MidletHarness h = new MidletHarness(null, -1, 0);
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        h.launch("socket://127.0.0.1:" + closed);
        MidletHarness.login("10001", "secret1");
        // A refused connect can fail before the queued "logging in" form shows, which then covers
        // the alert (MicroEmulator shows an alert at once, a form through its event queue).
        Alert alert = MidletHarness.waitFor("the network-error alert", MidletHarness::lastAlert);
        assertEquals(KQQMIDlet.strings.loginFailedText, alert.getTitle());
        assertEquals(KQQMIDlet.strings.connectionErrorText, alert.getString());
        assertFalse(KQQMIDlet.instance.loggingIn);
        h.stop();
    }
}

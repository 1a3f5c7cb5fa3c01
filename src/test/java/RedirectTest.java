import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A LOGIN RS=2 reply sends the client to the second address, where it logs in. */
public class RedirectTest {
    @Test
    public void redirectLogsInAtTheSecondAddress() throws Exception {
        MidletHarness h = new MidletHarness(null, 0, 0);
        h.launch(h.socketUrl());
        MidletHarness.login("10001", "secret1");
        MidletHarness.waitScreen(ListCanvas.class);
        assertEquals("socket://127.0.0.1:" + h.gateway.redirectPort(), KQQMIDlet.socketUrl);
        MidletHarness.waitFor("the friend list", () -> KQQMIDlet.storage.friendCount == 1);
        h.stop();
    }
}

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** A message queued while Alice was logged out reaches her over http:// by GETMSGEX polling, and her answer reaches Bob. */
public class MessagePollTest {
    @Test
    public void queuedMessageIsPolledOverHttpAndAnswered() throws Exception {
        MidletHarness h = new MidletHarness(null, -1, 0);
        GatewayClient bob = new GatewayClient(h.gateway.socketPort(), "10002", "secret2");
        bob.login();
        assertEquals("0", GatewayClient.field(bob.request("CLTMSG", "UN=10001&MG=while%20away"), "RES"));
        h.launch("http://127.0.0.1:" + h.gateway.httpPort() + "/gateway");
        KQQMIDlet.pollSeconds = 2; // GETMSGEX every 2 s instead of every 65 s
        MidletHarness.login("10001", "secret1");
        MidletHarness.waitFor("Bob's message", () -> KQQMIDlet.messageBox.indexOfMessage(10002) >= 0);
        MidletHarness.canvasKey(Canvas.KEY_NUM5);
        MidletHarness.press(KQQMIDlet.strings.replyCommand);
        MidletHarness.waitScreen(TextBox.class).setString("back now");
        MidletHarness.press(KQQMIDlet.strings.sendCommand);
        assertEquals("back%20now", GatewayClient.field(bob.next("CMD=SERVER_MSG&RES=0&MT=9&UN=10001&"), "MG"));
        bob.close();
        MidletHarness.waitFor("Bob offline", () -> KQQMIDlet.storage.getStatusByUin(10002) == 20);
        h.stop();
    }
}

import org.junit.Test;

/** An http:// QQ-Server logs in over HTTP POST and polls the friends' status there. */
public class HttpLoginTest {
    @Test
    public void httpServerLogsInToTheFriendList() throws Exception {
        MidletHarness h = new MidletHarness(null, -1, 0);
        GatewayClient bob = new GatewayClient(h.gateway.socketPort(), "10002", "secret2");
        bob.login();
        h.launch("http://127.0.0.1:" + h.gateway.httpPort() + "/gateway");
        MidletHarness.login("10001", "secret1");
        MidletHarness.waitScreen(ListCanvas.class);
        MidletHarness.waitFor("Bob online", () -> KQQMIDlet.storage.getStatusByUin(10002) == 10);
        bob.close();
        h.stop();
    }
}

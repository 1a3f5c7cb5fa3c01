/*
 * Sends messages between the MIDlet, logged in as 10001, and gateway clients for 10002 and 10005,
 * checking what the MIDlet shows and what the clients receive. shown reads a message canvas's
 * wrapped text by reflection and paints it off-screen to detect an emoticon by colour;
 * messageCanvas waits for the canvas carrying a given command. Tests share the session and run in
 * name order, and d replaces the 10002 client used by later tests. e and g also build
 * HistoryStore, Communicator and ReceiveThread objects of their own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Messages between Alice (the MIDlet) and Bob / Eve (GatewayClient) over the socket; one MIDlet, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageTest {
    static MidletHarness h;
    static GatewayClient bob;

    @BeforeClass
    public static void launch() throws Exception {
        h = new MidletHarness(null, -1, 0);
        h.launch(h.socketUrl());
        bob = new GatewayClient(h.gateway.socketPort(), "10002", "secret2");
        bob.login();
        MidletHarness.login("10001", "secret1");
        MidletHarness.waitFor("Bob online", () -> KQQMIDlet.storage.getStatusByUin(10002) == 10);
    }

    @AfterClass
    public static void stop() {
        h.stop();
    }

    /** The text lines of the message canvas, and whether painting it draws an emoticon (the strip's colour). */
    static String shown(MessageBox.MessageCanvas canvas, boolean[] emoticon) throws Exception {
        // lines is private; setAccessible opens it, and each element is a char array holding one
        // displayed line.
        Field f = MessageBox.MessageCanvas.class.getDeclaredField("lines");
        f.setAccessible(true);
        StringBuilder s = new StringBuilder();
        for (Object line : (Vector<?>) f.get(canvas)) {
            s.append(new String((char[]) line)).append('\n');
        }
        // Painting into an image of the canvas's size lets the test read every pixel.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] px = new int[image.getWidth() * image.getHeight()];
        image.getRGB(px, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int p : px) {
            // Alpha is masked off before the compare; the flag is only ever set here, so callers
            // reset it between checks.
            emoticon[0] |= (p & 0xffffff) == 0xffc349;
        }
        return s.toString();
    }

    static MessageBox.MessageCanvas messageCanvas(String title) throws Exception {
        // Yields the canvas only once the current screen is a MessageCanvas carrying the command
        // titled title, otherwise null.
        return MidletHarness.waitFor(title, () -> MidletHarness.current() instanceof MessageBox.MessageCanvas
                && MidletHarness.command(MidletHarness.current(), title) != null ? (MessageBox.MessageCanvas) MidletHarness.current() : null);
    }

    @Test
    public void a_messageIsPushedReadLoggedAndAnswered() throws Exception {
        assertEquals("0", GatewayClient.field(bob.request("CLTMSG", "UN=10001&MG=hi%20%14O"), "RES"));
        MidletHarness.waitFor("unread mark", () -> KQQMIDlet.messageBox.getFirstMessageId() == 10002);
        MidletHarness.canvasKey(Canvas.KEY_NUM2);
        ListCanvas list = MidletHarness.waitScreen(ListCanvas.class);
        // After key 2 the list's current entry is expected to be 10002.
        assertEquals(10002, KQQMIDlet.storage.getUin(list.category, list.currentId()));
        MidletHarness.canvasKey(list.getKeyCode(Canvas.FIRE));
        boolean[] emoticon = {false};
        assertTrue(shown(messageCanvas(KQQMIDlet.strings.replyCommand), emoticon).endsWith(" Bob:\nhi \u0014O\n"));
        assertTrue("emoticon drawn", emoticon[0]);
        // Reading the message takes it out of the unread messages.
        assertEquals(-1, KQQMIDlet.messageBox.indexOfMessage(10002));

        MidletHarness.press(KQQMIDlet.strings.replyCommand);
        MidletHarness.waitScreen(TextBox.class).setString("ok ");
        MidletHarness.press(KQQMIDlet.strings.chooseEmoticonCommand);
        Canvas picker = MidletHarness.waitScreen(Canvas.class);
        // One step down in the picker puts "/:-|" into the box; sent, it goes out as %14K in MG.
        MidletHarness.key(picker, picker.getKeyCode(Canvas.DOWN));
        MidletHarness.press(KQQMIDlet.strings.okCommand);
        MidletHarness.waitFor("code in the box", () -> MidletHarness.current() instanceof TextBox
                && "ok /:-|".equals(((TextBox) MidletHarness.current()).getString()));
        MidletHarness.press(KQQMIDlet.strings.sendCommand);
        assertEquals("ok%20%14K", GatewayClient.field(bob.next("CMD=SERVER_MSG&RES=0&MT=9&UN=10001&"), "MG"));

        MidletHarness.canvasKey(-6);
        MidletHarness.choose(KQQMIDlet.strings.messageHistoryCommand);
        emoticon[0] = false;
        // History opens on the newest entry, the reply just sent; Next steps to the older one and
        // is gone on the oldest.
        assertTrue(shown(messageCanvas(KQQMIDlet.strings.nextCommand), emoticon).endsWith(" 10001:\nok \u0014K\n"));
        assertTrue("emoticon drawn", emoticon[0]);
        MidletHarness.press(KQQMIDlet.strings.nextCommand);
        MidletHarness.waitFor("older message", () -> MidletHarness.command(MidletHarness.current(), KQQMIDlet.strings.nextCommand) == null);
        assertTrue(shown((MessageBox.MessageCanvas) MidletHarness.current(), emoticon).endsWith(" Bob:\nhi \u0014O\n"));
        MidletHarness.press(KQQMIDlet.strings.backCommand);
    }

    @Test
    public void b_emptyMessageIsRefused() throws Exception {
        MidletHarness.choose(KQQMIDlet.strings.sendMessageCommand);
        TextBox box = MidletHarness.waitScreen(TextBox.class);
        MidletHarness.press(KQQMIDlet.strings.sendCommand);
        // An empty box is refused with an alert, and the same box comes back for the text to be
        // typed.
        assertEquals(KQQMIDlet.strings.emptyMessageError, MidletHarness.waitAlert(KQQMIDlet.strings.sendFailedText).getString());
        MidletHarness.waitFor("the box again", () -> MidletHarness.current() == box);
        box.setString("next");
        MidletHarness.press(KQQMIDlet.strings.sendCommand);
        // next matches any SERVER_MSG line, so the first one to reach 10002 is read.
        assertEquals("next", GatewayClient.field(bob.next("CMD=SERVER_MSG"), "MG"));
    }

    @Test
    public void c_messageFromIgnoredSenderIsNotShown() throws Exception {
        GatewayClient eve = new GatewayClient(h.gateway.socketPort(), "10005", "secret5");
        eve.login();
        eve.request("CLTMSG", "UN=10001&MG=first");
        MidletHarness.waitFor("Eve's message", () -> KQQMIDlet.messageBox.indexOfMessage(10005) >= 0);
        MidletHarness.canvasKey(Canvas.KEY_NUM2);
        MidletHarness.canvasKey(-6);
        MidletHarness.choose(KQQMIDlet.strings.readMessageCommand);
        assertTrue(shown(messageCanvas(KQQMIDlet.strings.replyCommand), new boolean[1]).endsWith("\nfirst\n"));
        MidletHarness.press(KQQMIDlet.strings.backCommand);
        MidletHarness.canvasKey(-6);
        MidletHarness.choose(KQQMIDlet.strings.buddyManagerTitle);
        MidletHarness.choose(KQQMIDlet.strings.addToIgnoreListCommand);
        MidletHarness.press(KQQMIDlet.strings.okCommand);
        MidletHarness.waitFor("Eve ignored", () -> KQQMIDlet.storage.isIgnored(10005));
        eve.request("CLTMSG", "UN=10001&MG=again");
        bob.request("CLTMSG", "UN=10001&MG=after");
        // Only 10002's later message is awaited; once it is queued, 10005's message sent before it
        // is expected to be absent.
        MidletHarness.waitFor("Bob's message", () -> KQQMIDlet.messageBox.indexOfMessage(10002) >= 0);
        assertEquals(-1, KQQMIDlet.messageBox.indexOfMessage(10005));
        eve.close();
    }

    @Test
    public void d_friendsStatusChangesArePushed() throws Exception {
        // Closing the socket is enough for 10001 to see 10002 as status 20; a fresh login brings
        // it back to 10, and the new client replaces bob.
        bob.close();
        MidletHarness.waitFor("Bob offline", () -> KQQMIDlet.storage.getStatusByUin(10002) == 20);
        bob = new GatewayClient(h.gateway.socketPort(), "10002", "secret2");
        bob.login();
        MidletHarness.waitFor("Bob online", () -> KQQMIDlet.storage.getStatusByUin(10002) == 10);
    }

    /** Reads Bob's oldest unread message through the menu and returns the canvas text. */
    static String readBobsMessage() throws Exception {
        // Waits for a queued message, selects 10002 with key 2 and reads it through the menu; back
        // then returns to the list.
        MidletHarness.waitFor("Bob's message", () -> KQQMIDlet.messageBox.indexOfMessage(10002) >= 0);
        MidletHarness.canvasKey(Canvas.KEY_NUM2);
        MidletHarness.canvasKey(-6);
        MidletHarness.choose(KQQMIDlet.strings.readMessageCommand);
        String text = shown(messageCanvas(KQQMIDlet.strings.replyCommand), new boolean[1]);
        MidletHarness.press(KQQMIDlet.strings.backCommand);
        return text;
    }

    @Test
    public void e_aMessageEndingInTheEscapeCharKeepsItsText() throws Exception {
        assertTrue(readBobsMessage().endsWith(" Bob:\nafter\n")); // left unread by c_
        bob.request("CLTMSG", "UN=10001&MG=tail%14");
        // A trailing %14 is dropped on display and the text before it kept.
        assertTrue(readBobsMessage().endsWith(" Bob:\ntail\n"));
        HistoryStore history = new HistoryStore();
        // A fresh HistoryStore takes a GETMSGEX line directly, with a null first argument; the
        // message must land at index 0.
        history.handleResult(null, "CMD=GETMSGEX&RES=0&MN=1&MT=9&UN=10002&MG=tail%14");
        assertEquals(0, history.indexOfMessage(10002));
    }

    @Test
    public void f_aTemplateThatDoesNotFitLeavesTheBoxAsItIs() throws Exception {
        MidletHarness.contactMenu(1, 10002, KQQMIDlet.strings.sendMessageCommand);
        TextBox box = MidletHarness.waitScreen(TextBox.class);
        // One character below the limit, leaving too little room for the chosen quick reply.
        String full = "a".repeat(box.getMaxSize() - 1);
        box.setString(full);
        MidletHarness.press(KQQMIDlet.strings.useTemplateCommand);
        MidletHarness.choose(KQQMIDlet.strings.quickReplies[1]);
        MidletHarness.waitFor("the box again", () -> MidletHarness.current() == box);
        assertEquals(full, box.getString());
        MidletHarness.press(KQQMIDlet.strings.backCommand);
    }

    @Test
    public void g_aLineThatDoesNotDecodeIsDroppedAndTheNextOneRead() throws Exception {
        Communicator link = new Communicator();
        java.util.List<String> lines = new java.util.ArrayList<>();
        // Records each received line, and records the disconnect as "closed".
        link.listener = new RecordHandler() {
            public boolean onReceive(Communicator from, String line) { return lines.add(line); }
            public boolean onConnect(Communicator from, boolean connected) { return connected; }
            public boolean onDisconnect(Communicator from) { return lines.add("closed"); }
            public boolean onRefused(Communicator from) { return true; }
        };
        // Setting the state directly skips a real connection; the reader takes its bytes from the
        // stream assigned below.
        link.state = Communicator.STATE_CONNECTED;
        ReceiveThread reader = new ReceiveThread(link);
        // a 4-byte UTF-8 sequence, which readUTF refuses
        reader.input = new java.io.ByteArrayInputStream(new byte[] {(byte) 0xf0, (byte) 0x9f, (byte) 0x98, (byte) 0x80, 13, 10, 'O', 'K', 13, 10});
        reader.run();
        // Only "OK" and the end-of-stream notice are expected: the undecodable first line is
        // dropped without ending the reading.
        assertEquals(java.util.Arrays.asList("OK", "closed"), lines);
    }
}

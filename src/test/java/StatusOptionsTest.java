/*
 * Checks what a logged-in friend sees of 10001's status, that the option form's choices survive a
 * fresh MainMenu reading RMS, and that the ignore list stops at ten. The seed gives 10001 ten
 * extra friends, 20001 to 20010, next to Bob (10002). Bob is driven by a GatewayClient that logs
 * in first, so he is online when the MIDlet logs in. The tests share the MIDlet and run in name
 * order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Status seen by a friend, options kept in RMS, the ignore list's limit; the MIDlet is 10001 with ten more friends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusOptionsTest {
    static MidletHarness h;
    static GatewayClient bob;
    /**
     * This is the prefix of the push Bob gets when 10001's visible status changes, with ST
     * following.
     */
    static final String MARK = "CMD=UPDATE_STAT&RES=0&UN=10001&";

    @BeforeClass
    public static void launch() throws Exception {
        String seed = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/accounts.txt")), "UTF-8");
        // Only the row whose friend field is exactly 10002 after city Shenzhen and auth 0 is
        // widened; the test treats that row as 10001's.
        h = new MidletHarness(seed.replace("|Shenzhen|0|10002|", "|Shenzhen|0|10002,20001,20002,20003,20004,20005,20006,20007,20008,20009,20010|"), -1, 0);
        h.launch(h.socketUrl());
        bob = new GatewayClient(h.gateway.socketPort(), "10002", "secret2");
        bob.login();
        MidletHarness.login("10001", "secret1");
        MidletHarness.waitFor("Bob online", () -> KQQMIDlet.storage.getStatusByUin(10002) == 10);
        // This consumes the push caused by the MIDlet's own login, so later next(MARK) calls see
        // only option changes.
        bob.next(MARK + "ST=10"); // the login
    }

    @AfterClass
    public static void stop() {
        h.stop();
    }

    /** Sets the option form's four groups (status, sound, skin, tips) and presses OK. */
    static void options(int status, int sound, int skin, int tips) throws Exception {
        MidletHarness.contactMenu(1, 10002, KQQMIDlet.strings.advancedCommand);
        Form f = MidletHarness.waitForm(() -> KQQMIDlet.strings.advancedCommand);
        // The indexes select the rows of the form's first four ChoiceGroups, in the order status,
        // sound, skin, tips.
        int[] choice = {status, sound, skin, tips};
        for (int i = 0; i < 4; i++) {
            ((ChoiceGroup) f.get(i)).setSelectedIndex(choice[i], true);
        }
        MidletHarness.press(KQQMIDlet.strings.okCommand);
        MidletHarness.waitScreen(ListCanvas.class);
    }

    @Test
    public void a_statusFromTheOptionFormReachesFriends() throws Exception {
        // Status row 1 is seen as 30, row 2 as 20 (the stub shows invisible as offline) and row 0
        // as 10 again, so the MIDlet ends online for the next tests.
        options(1, 0, 0, 0);
        assertEquals("30", GatewayClient.field(bob.next(MARK), "ST"));
        options(2, 0, 0, 0);
        assertEquals("20", GatewayClient.field(bob.next(MARK), "ST"));
        options(0, 0, 0, 0);
        assertEquals("10", GatewayClient.field(bob.next(MARK), "ST"));
    }

    @Test
    public void b_optionsAreKeptInRmsAcrossARestart() throws Exception {
        options(0, 1, 2, 1);
        MainMenu restarted = new MainMenu();
        restarted.loadSettings();
        // The expected values follow from options(0, 1, 2, 1): sound row 1 and skin row 2 read
        // back as is, and tips row 1 means tips off.
        assertEquals(1, restarted.getSoundSetting());
        assertEquals(2, restarted.getTheme());
        assertFalse(restarted.isTipsEnabled());
    }

    @Test
    public void c_theIgnoreListHoldsTen() throws Exception {
        for (long u = 20001; u <= 20011; u++) {
            // The eleventh pass uses 10002, because 20011 is not a friend and the list is already
            // full by then.
            MidletHarness.contactMenu(1, u > 20010 ? 10002 : u, KQQMIDlet.strings.buddyManagerTitle);
            MidletHarness.choose(KQQMIDlet.strings.addToIgnoreListCommand);
            if (u > 20010) {
                // The eleventh OK must raise the list-full alert, which alertOf dismisses and
                // returns.
                assertEquals(KQQMIDlet.strings.ignoreListFullText, MidletHarness.alertOf(() -> MidletHarness.press(KQQMIDlet.strings.okCommand)));
            } else {
                MidletHarness.press(KQQMIDlet.strings.okCommand);
                MidletHarness.waitScreen(ListCanvas.class);
            }
        }
        assertEquals(10, KQQMIDlet.storage.ignoreCount);
        // The refused add leaves the count at ten and Bob not ignored.
        assertFalse(KQQMIDlet.storage.isIgnored(10002));
    }
}

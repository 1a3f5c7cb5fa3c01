/*
 * Drives one MIDlet logged in as 10001 through contact handling, while gateway clients for 10002,
 * 10003 and 10005 act as the other side. Tests run in name order on shared state, and each starts
 * where the previous one left off: b makes 10003 a friend, c adds 10005, and d and e check the
 * friend list the gateway stores after those steps. Checks read the MIDlet's storage and screens,
 * the lines the other clients receive, and the gateway's stored list. g and h build their own
 * FriendRecord and ItemStore objects and use no screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Details, add, answering requests, removing, the ignore list and search; the MIDlet is 10001, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    static MidletHarness h;
    static GatewayClient bob, red, eve;
    static LocaleStrings T;

    @BeforeClass
    public static void launch() throws Exception {
        h = new MidletHarness(null, -1, 0);
        h.launch(h.socketUrl());
        T = KQQMIDlet.strings;
        // The other accounts log in before 10001 does, and launch waits until 10002 shows status
        // 10 in storage, so every test starts with it online.
        bob = client("10002", "secret2");
        red = client("10003", "secret3");
        eve = client("10005", "secret5");
        MidletHarness.login("10001", "secret1");
        MidletHarness.waitFor("Bob online", () -> KQQMIDlet.storage.getStatusByUin(10002) == 10);
    }

    static GatewayClient client(String uin, String password) throws Exception {
        GatewayClient c = new GatewayClient(h.gateway.socketPort(), uin, password);
        c.login();
        return c;
    }

    @AfterClass
    public static void stop() {
        h.stop();
    }

    /** The friend list the gateway keeps for 10001 (it writes its seed back on each change). */
    static String aliceFriends() throws Exception {
        // Takes the seed line starting with "10001|" and returns its tenth '|'-separated field,
        // such as "10002,10003"; get() throws when no such line exists.
        return java.nio.file.Files.readAllLines(h.seed).stream().filter(l -> l.startsWith("10001|")).findFirst().get().split("\\|")[9];
    }

    @Test
    public void a_detailsShowTheGetInfoReply() throws Exception {
        MidletHarness.contactMenu(1, 10002, null);
        MidletHarness.choose(T.buddyDetailsCommand);
        Form f = MidletHarness.waitForm(() -> T.userDetailsTitle);
        // One label and value per line, with the region's two parts on separate lines.
        assertEquals(T.nicknameLabel + "Bob\n" + T.numberLabel + "10002\n" + T.maleOption + "\n" + T.ageLabel + "31\n"
                + T.regionLabel + "Beijing\nBeijing", MidletHarness.text(f));
        MidletHarness.press(T.backCommand);
        // Returning to the list canvas leaves the next test on the screen it starts from.
        MidletHarness.waitScreen(ListCanvas.class);
    }

    @Test
    public void b_addByNumberRefusesSelfAndFriendsLocallyAndFollowsTheReplyCode() throws Exception {
        MidletHarness.contactMenu(1, 10002, T.buddyManagerTitle);
        MidletHarness.choose(T.addFriendCommand);
        // Self and existing friend are refused without a new menu choice, since the test types
        // again right after those alerts; after the 10004 and 99999 alerts it reopens the add
        // command.
        assertEquals(T.addSelfError, MidletHarness.alertOf(() -> MidletHarness.type("10001", T.okCommand)));
        assertEquals("10002" + T.alreadyFriendText, MidletHarness.alertOf(() -> MidletHarness.type("10002", T.okCommand)));
        assertEquals("10004" + T.ignoreAllText, MidletHarness.alertOf(() -> MidletHarness.type("10004", T.okCommand)));
        MidletHarness.choose(T.addFriendCommand);
        assertEquals(T.addFailedText, MidletHarness.alertOf(() -> MidletHarness.type("99999", T.okCommand)));
        MidletHarness.choose(T.addFriendCommand);
        MidletHarness.type("10003", T.okCommand);
        MidletHarness.waitText("10003" + T.authorizeRequiredText);
        MidletHarness.press(T.continueCommand);
        MidletHarness.type("hi there", T.okCommand);
        // The request text reaches 10003 percent-encoded, the space as %20.
        assertEquals("hi%20there", GatewayClient.field(red.next("MT=2&UN=10001&"), "MG"));
        // 10003 answers with CD=0, after which 10003 is expected among the friends on tab 1 and a
        // system message is waiting for key 5.
        red.request("Ack_AddToList", "UN=10001&CD=0&RS=");
        MidletHarness.waitFor("10003 a friend", () -> KQQMIDlet.storage.indexOf(1, 10003) >= 0);
        MidletHarness.home();
        MidletHarness.canvasKey(Canvas.KEY_NUM5);
        MidletHarness.waitText("10003" + T.authPassedText);
        MidletHarness.home();
    }

    /** Opens the queued system message with key 5 on the list canvas. */
    static Form prompt(GatewayClient from, String text) throws Exception {
        from.request("Ack_AddToList", "UN=10001&CD=2&RS=" + text);
        // Expects exactly one queued system message, so any earlier one must already have been
        // opened.
        MidletHarness.waitFor("the request", () -> KQQMIDlet.messageBox.getSysMessageCount() == 1);
        MidletHarness.canvasKey(Canvas.KEY_NUM5);
        return MidletHarness.waitForm(() -> T.systemMessageTitle);
    }

    @Test
    public void c_requestsAreViewedAcceptedAddedBackOrRejected() throws Exception {
        Form f = prompt(eve, "please");
        assertEquals("10005" + T.authRequestText + "please", MidletHarness.text(f));
        MidletHarness.press(T.getInfoCommand);
        assertTrue(MidletHarness.text(MidletHarness.waitForm(() -> T.userDetailsTitle)).startsWith(T.nicknameLabel + "Eve Li\n"));
        MidletHarness.press(T.backCommand);
        MidletHarness.press(T.acceptCommand);
        // next consumes lines, so the MT=3 line sent on accepting must be taken before the MT=1
        // line that adding back sends.
        eve.next("MT=3&UN=10001&");
        MidletHarness.press(T.addCommand);
        MidletHarness.waitText(T.addUserOkText);
        eve.next("MT=1&UN=10001&");
        assertTrue(KQQMIDlet.storage.indexOf(1, 10005) >= 0);
        MidletHarness.home();
        // RS goes out percent-encoded and is shown decoded: "me%20too" becomes "me too".
        f = prompt(red, "me%20too");
        assertEquals("10003" + T.authRequestText + "me too", MidletHarness.text(f));
        MidletHarness.press(T.rejectCommand);
        MidletHarness.type("not now", T.okCommand);
        // The rejection reason goes back to 10003 encoded in MG.
        assertEquals("not%20now", GatewayClient.field(red.next("MT=4&UN=10001&"), "MG"));
        MidletHarness.home();
    }

    /** The contact's "delete" row and its confirmation, on the given tab. */
    static void delete(int tab, long uin) throws Exception {
        MidletHarness.contactMenu(tab, uin, T.buddyManagerTitle);
        MidletHarness.choose(T.deleteFromGroupCommand);
        MidletHarness.press(T.deleteCommand);
        MidletHarness.waitScreen(ListCanvas.class);
    }

    @Test
    public void d_removeFriendsStrangersRecentAndToAndFromTheIgnoreList() throws Exception {
        FriendRecord s = KQQMIDlet.storage;
        delete(1, 10005);
        // Deleting a friend moves 10005 to tab 2 instead of removing it, and the gateway's list
        // drops it.
        MidletHarness.waitFor("Eve a stranger", () -> s.indexOf(2, 10005) >= 0);
        assertEquals("10002,10003", aliceFriends());
        delete(2, 10005);
        // A second delete, on tab 2, leaves no location for 10005 at all.
        assertEquals(null, s.findLocationByUin(10005));
        bob.request("CLTMSG", "UN=10001&MG=hello");
        // A message from 10002 puts it on tab 0; deleting it there removes only that entry.
        MidletHarness.waitFor("Bob recent", () -> s.indexOf(0, 10002) >= 0);
        delete(0, 10002);
        assertEquals(-1, s.indexOf(0, 10002));
        MidletHarness.contactMenu(1, 10002, T.buddyManagerTitle);
        MidletHarness.choose(T.addToIgnoreListCommand);
        MidletHarness.press(T.okCommand);
        // Ignoring marks 10002 ignored and moves it to tab 2, and the gateway's list keeps only
        // 10003.
        MidletHarness.waitFor("Bob ignored and deleted", () -> s.isIgnored(10002) && s.indexOf(2, 10002) >= 0);
        assertEquals("10003", aliceFriends());
        MidletHarness.contactMenu(3, 10002, T.buddyManagerTitle);
        // Adding 10002 back from tab 3 clears the ignored mark and appends it after 10003.
        MidletHarness.choose(T.addToFriendListCommand);
        MidletHarness.waitText(T.addUserOkText);
        assertFalse(s.isIgnored(10002));
        assertTrue(s.indexOf(1, 10002) >= 0);
        assertEquals("10003,10002", aliceFriends());
        MidletHarness.home();
    }

    @Test
    public void e_searchShowsMatchesPageByPageAndAddsOne() throws Exception {
        MidletHarness.contactMenu(1, 10002, T.findCommand);
        Form f = MidletHarness.waitForm(() -> T.findCommand);
        ((ChoiceGroup) f.get(0)).setSelectedIndex(7, true); // province code 9
        ((ChoiceGroup) f.get(1)).setSelectedIndex(3, true); // 31 - 40
        ((ChoiceGroup) f.get(2)).setSelectedIndex(0, true); // male
        // Results come one per page; Next from 10006 returns to 10002 and Previous from 10002 goes
        // to 10006, so paging wraps both ways.
        MidletHarness.press(T.okCommand);
        String bobPage = "Bob\n10002\n" + T.maleLabel + "\n" + T.ageLabel + "31\n" + T.regionLabel + "Beijing\n";
        MidletHarness.waitText(bobPage);
        MidletHarness.press(T.nextCommand);
        String frankPage = "Frank\n10006\n" + T.maleLabel + "\n" + T.ageLabel + "35\n" + T.regionLabel + "Beijing\n";
        MidletHarness.waitText(frankPage);
        MidletHarness.press(T.nextCommand);
        MidletHarness.waitText(bobPage);
        MidletHarness.press(T.previousCommand);
        MidletHarness.waitText(frankPage);
        // Add acts on the page shown, so 10006 is appended to the stored friend list.
        MidletHarness.press(T.addCommand);
        MidletHarness.waitText(T.addUserOkText);
        assertEquals("10003,10002,10006", aliceFriends());
        MidletHarness.home();
    }

    /** Calls tick for the given rounds of interval ticks: the scan asks for at most one uin a round. */
    static void scan(Runnable tick, int interval, int rounds) {
        // One round is interval ticks: interval 40 with 2 rounds gives 80 calls.
        for (int i = 0; i < interval * rounds; i++) {
            tick.run();
        }
    }

    @Test
    public void g_theInfoScanGoesOnAfterEntriesBehindItAreRemoved() throws Exception {
        // Fresh objects, not the MIDlet's, so both scans start from a known state.
        FriendRecord friends = new FriendRecord();
        ItemStore items = new ItemStore();
        friends.enableAutoRefresh();
        items.startPolling();
        for (String uin : new String[] {"30001", "30002"}) {
            friends.addRecord(uin, 1);
            items.addEntry(uin, 1);
        }
        scan(friends::tickRefresh, 40, 2); // asks for 30001, then 30002
        scan(items::sendNext, 70, 2);
        friends.setStatus("30002", "10");
        items.setState("30002", "10");
        // Both lists shrink under scans that have already passed 30001; the test has no assertion
        // and passes as long as the next rounds throw nothing.
        friends.removeRecord("30001");
        items.takeEntry("30001");
        scan(friends::tickRefresh, 40, 1); // nothing left to ask for, and neither scan reads past its list
        scan(items::sendNext, 70, 1);
    }

    @Test
    public void h_anUpdateResetsAndMovesAlternateEntries() throws Exception {
        ItemStore items = new ItemStore();
        RecordItem alternate = new RecordItem("30009");
        alternate.status = 10;
        // An entry with status 10 goes in under index 2.
        items.insertEntry(alternate, 2);
        // One entry is expected to change; afterwards it is found under index 1 with the text
        // "Zed".
        assertEquals(1, items.updateEntries(new String[] {"30009"}, new String[] {"Zed"}, new String[] {"3"}, new String[] {"30"}));
        assertEquals(1, items.locateEntry("30009")[0]);
        assertEquals("Zed", items.getText(1, 0));
    }
}

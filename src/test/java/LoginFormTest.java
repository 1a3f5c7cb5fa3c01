/*
 * Exercises the login form's help pages, its link command and the subscribe and unsubscribe forms,
 * whose billing requests the gateway records in billingLog. One MIDlet serves all tests in name
 * order without logging in, and each leaves the screen the next expects: e ends on a page that f
 * first leaves with the back command. dropBilling makes the gateway fail billing tries, so the
 * tests check both the addresses logged and the pages shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** The login form's help pages, link and subscription forms (billing unpaid); one MIDlet, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginFormTest {
    /**
     * Every logged billing request starts with this host and path.
     */
    static final String BILLING = "wap.mpay.qq.com /cgi-bin/";
    static MidletHarness h;

    @BeforeClass
    public static void launch() throws Exception {
        h = new MidletHarness(null, -1, 0);
        h.launch(h.socketUrl());
    }

    @AfterClass
    public static void stop() {
        h.stop();
    }

    /** Fills the login form and opens a subscription form with its command. */
    static void open(String uin, String password, String command) throws Exception {
        // The billing requests later carry the number typed here as UIN.
        Form form = MidletHarness.waitLoginForm();
        MidletHarness.field(form, KQQMIDlet.strings.qqNumberLabel).setString(uin);
        MidletHarness.field(form, KQQMIDlet.strings.passwordLabel).setString(password);
        MidletHarness.press(command);
    }

    @Test
    public void a_helpPagesLeadOneToTheNextAndBack() throws Exception {
        MidletHarness.press(KQQMIDlet.strings.helpCommand);
        MidletHarness.waitText(KQQMIDlet.strings.welcomeText);
        String[] titles = {KQQMIDlet.strings.chargeDescriptionTitle, KQQMIDlet.strings.aboutTitle, KQQMIDlet.strings.instructionsTitle};
        String[] bodies = {KQQMIDlet.strings.chargeDescriptionBody, KQQMIDlet.strings.aboutBody, KQQMIDlet.strings.instructionsBody};
        // Each Next moves one page on: charge description, then about, then instructions.
        for (int i = 0; i < 3; i++) {
            MidletHarness.press(KQQMIDlet.strings.nextCommand);
            assertEquals(titles[i], MidletHarness.waitText(bodies[i]).getTitle());
        }
        MidletHarness.press(KQQMIDlet.strings.backCommand);
        MidletHarness.waitLoginForm();
    }

    @Test
    public void b_linkHandsTheAddressToThePhone() throws Exception {
        List<String> said = new CopyOnWriteArrayList<>();
        // Collects the text of every message the emulator reports, where the link's address is
        // expected to appear.
        Message.addListener((level, title, text, e) -> said.add(text));
        Form login = MidletHarness.waitLoginForm();
        MidletHarness.press(KQQMIDlet.strings.linkCommand);
        MidletHarness.waitFor("the URL request", () -> said.stream().anyMatch(t -> t.endsWith(KQQMIDlet.httpUrl)));
        // The link leaves the login form on screen.
        assertSame(login, MidletHarness.current());
    }

    @Test
    public void c_subscribeAfterTheTrialFindsTooFewCoins() throws Exception {
        open("10006", "secret6", KQQMIDlet.strings.subscribeCommand);
        MidletHarness.waitForm(() -> "开通服务");
        MidletHarness.press("确定");
        MidletHarness.waitText("Q币余额不够");
        // The first log entry, so no earlier test may reach billing.
        assertEquals(BILLING + "sub.cgi?UIN=10006&PS=c2VjcmV0Ng==&SVCID=APP_KEY_1&TRY=N", h.gateway.billingLog.get(0));
        MidletHarness.press("返回");
    }

    @Test
    public void d_unsubscribeRetriesAFailedTryThroughTheProxy() throws Exception {
        // With dropBilling at 1 the test expects the same unsubscribe address twice, as entries 1
        // and 2 after c's entry 0.
        h.gateway.dropBilling = 1;
        open("10001", "secret1", KQQMIDlet.strings.unsubscribeCommand);
        MidletHarness.waitForm(() -> "关闭服务");
        MidletHarness.press("确定");
        MidletHarness.waitText("正处于试用期");
        assertEquals(List.of(BILLING + "unsub.cgi?UIN=10001&PS=c2VjcmV0MQ==&SVCID=APP_KEY_1&UNREG=B",
                BILLING + "unsub.cgi?UIN=10001&PS=c2VjcmV0MQ==&SVCID=APP_KEY_1&UNREG=B"), h.gateway.billingLog.subList(1, 3));
        MidletHarness.press("返回");
    }

    @Test
    public void e_twoFailedTriesShowTheFailurePage() throws Exception {
        // With two failures the failure page is expected, and back from it leads to a further
        // page.
        h.gateway.dropBilling = 2;
        open("10001", "secret1", KQQMIDlet.strings.subscribeCommand);
        MidletHarness.press("确定");
        MidletHarness.waitText("开通服务失败");
        MidletHarness.press("返回");
        MidletHarness.waitText("为该QQ号码开通服务后");
    }

    @Test
    public void f_aShortNumberIsRefusedBeforeTheForm() throws Exception {
        // Leaves the page e ended on before the form is filled.
        MidletHarness.press("返回");
        open("1000", "secret1", KQQMIDlet.strings.subscribeCommand);
        // A four-digit number is refused with an alert titled qqLabel before any form opens.
        assertEquals(KQQMIDlet.strings.invalidQqNumberText, MidletHarness.waitAlert(KQQMIDlet.strings.qqLabel).getString());
    }
}

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.function.Supplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the gateway stand-in and KQQMIDlet in headless MicroEmulator inside this JVM
 * (one MIDlet per JVM: surefire forks a JVM per test class) and works its screens as a user would.
 */
public class MidletHarness {
    public static final long WAIT_MS = 20000;
    public final GatewayStub gateway;
    public final Path seed;

    /** A gateway on free ports over a copy of the seed (stubs/accounts.txt when seedText is null);
     *  redirectPort -1: no redirect, 0: to any free port; challenge 0: no verify codes. */
    public MidletHarness(String seedText, int redirectPort, int challenge) throws Exception {
        seed = Files.createTempFile("accounts", ".txt");
        if (seedText == null) {
            Files.copy(new File("stubs/accounts.txt").toPath(), seed, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.write(seed, seedText.getBytes(StandardCharsets.UTF_8));
        }
        gateway = GatewayStub.start(0, 0, seed.toString(), redirectPort, challenge);
    }

    public String socketUrl() {
        return "socket://127.0.0.1:" + gateway.socketPort();
    }

    /** Starts the MIDlet with kqq.jad's settings, QQ-Server and QQ-Proxy pointed at this gateway; returns at its login form. */
    public Form launch(String server) throws Exception {
        File jad = File.createTempFile("kqq", ".jad");
        String settings = new String(Files.readAllBytes(new File("kqq.jad").toPath()), StandardCharsets.UTF_8);
        Files.write(jad.toPath(), settings.replaceAll("(?m)^QQ-Server: .*$", "QQ-Server: " + server)
                .replaceAll("(?m)^QQ-Proxy: .*$", "QQ-Proxy: 127.0.0.1:" + gateway.httpPort()).getBytes(StandardCharsets.UTF_8));
        Headless.main(new String[] { "--appclassloader", "system", "KQQMIDlet", "--propertiesjad", jad.getAbsolutePath() });
        return waitLoginForm();
    }

    /** The login form: titled like the "logging in" form, but it holds the number field. */
    public static Form waitLoginForm() throws InterruptedException {
        return waitFor("login form", () -> {
            Displayable d = current();
            return d instanceof Form && ((Form) d).size() > 0 && ((Form) d).get(0) instanceof TextField
                    && ((Form) d).get(0).getLabel().equals(KQQMIDlet.strings.qqNumberLabel) ? (Form) d : null;
        });
    }

    public static Displayable current() {
        return KQQMIDlet.display == null ? null : KQQMIDlet.display.getCurrent();
    }

    public static <T> T waitFor(String what, Supplier<T> probe) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            T v = probe.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + "; screen: " + describe(current()));
    }

    /** Waits for a Form whose title is the given text (read when the wait begins). */
    public static Form waitForm(Supplier<String> title) throws InterruptedException {
        return waitFor("form " + title.get(), () -> {
            Displayable d = current();
            return d instanceof Form && d.getTitle() != null && d.getTitle().equals(title.get()) ? (Form) d : null;
        });
    }

    /** The text of a Form's last item when that is a StringItem, else null. */
    public static String text(Displayable d) {
        Item last = d instanceof Form && ((Form) d).size() > 0 ? ((Form) d).get(((Form) d).size() - 1) : null;
        return last instanceof StringItem ? ((StringItem) last).getText() : null;
    }

    /** Waits for a Form with a StringItem whose text holds this one. */
    public static Form waitText(String text) throws InterruptedException {
        return waitFor("text " + text, () -> {
            Displayable d = current();
            for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                if (item instanceof StringItem && ((StringItem) item).getText().contains(text)) {
                    return (Form) d;
                }
            }
            return null;
        });
    }

    public static Alert waitAlert(String title) throws InterruptedException {
        return waitFor("alert " + title, () -> {
            Displayable d = current();
            return d instanceof Alert && title.equals(d.getTitle()) ? (Alert) d : null;
        });
    }

    /** The last alert KQQMIDlet showed, seen even where a queued screen change has covered it. */
    public static Alert lastAlert() {
        try {
            java.lang.reflect.Field alert = KQQMIDlet.class.getDeclaredField("alert");
            alert.setAccessible(true);
            return (Alert) alert.get(KQQMIDlet.instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Displayable> T waitScreen(Class<T> type) throws InterruptedException {
        return waitFor(type.getSimpleName(), () -> type.isInstance(current()) ? type.cast(current()) : null);
    }

    public static TextField field(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof TextField && label.equals(item.getLabel())) {
                return (TextField) item;
            }
        }
        throw new AssertionError("no field " + label + " on " + describe(form));
    }

    /** Fires the command with this label on the current screen, as its soft key would. */
    public static void press(String label) throws Exception {
        Displayable d = waitFor("command " + label, () -> command(current(), label) != null ? current() : null);
        listener(d).commandAction(command(d, label), d);
    }

    /** Picks the row with this text on the current List, as its select key would. */
    public static void choose(String row) throws Exception {
        List list = waitFor("row " + row, () -> current() instanceof List
                && rowOf((List) current(), row) >= 0 ? (List) current() : null);
        list.setSelectedIndex(rowOf(list, row), true);
        listener(list).commandAction(List.SELECT_COMMAND, list);
    }

    static int rowOf(List list, String row) {
        for (int i = 0; i < list.size(); i++) {
            if (row.equals(list.getString(i))) {
                return i;
            }
        }
        return -1;
    }

    public static Command command(Displayable d, String label) {
        if (d == null) {
            return null;
        }
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object c : (Vector<?>) m.invoke(d)) {
                if (label.equals(((Command) c).getLabel())) {
                    return (Command) c;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static CommandListener listener(Displayable d) throws ReflectiveOperationException {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        return (CommandListener) m.invoke(d);
    }

    /** Types number and password into the login form and presses Login. */
    public static void login(String uin, String password) throws Exception {
        Form form = waitLoginForm();
        field(form, KQQMIDlet.strings.qqNumberLabel).setString(uin);
        field(form, KQQMIDlet.strings.passwordLabel).setString(password);
        press(KQQMIDlet.strings.loginCommand);
    }

    /** A key on the list canvas, pressed and released as the emulator sends it; a first key only
     *  closes the help panel when that is up. */
    public static void canvasKey(int keyCode) throws Exception {
        ListCanvas canvas = waitScreen(ListCanvas.class);
        java.lang.reflect.Field state = ListCanvas.class.getDeclaredField("screenState");
        state.setAccessible(true);
        int presses = state.getInt(canvas) == 1 ? 2 : 1;
        for (int i = 0; i < presses; i++) {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
        }
    }

    /** A key on any canvas (keyPressed is protected in Canvas). */
    public static void key(javax.microedition.lcdui.Canvas canvas, int keyCode) throws Exception {
        Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyPressed", int.class);
        m.setAccessible(true);
        m.invoke(canvas, keyCode);
    }

    public interface Action {
        void run() throws Exception;
    }

    /** Runs the action, waits for the alert the program raises next, dismisses it and returns its text. */
    public static String alertOf(Action action) throws Exception {
        Alert before = lastAlert();
        action.run();
        long end = System.currentTimeMillis() + WAIT_MS;
        while (lastAlert() == before && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Alert a = lastAlert();
        a.setTimeout(Alert.FOREVER); // so no earlier alert's timer dismisses it under us
        waitFor("alert " + a.getString(), () -> current() == a);
        listener(a).commandAction(Alert.DISMISS_COMMAND, a);
        return a.getString();
    }

    /** Moves the list canvas to tab category (0 recent, 1 friends, 2 strangers, 3 ignore list) and onto uin. */
    public static void select(int category, long uin) throws Exception {
        ListCanvas c = waitScreen(ListCanvas.class);
        canvasKey(c.category < category ? -4 : -3); // LEFT or RIGHT, which also closes the help panel
        while (c.category != category) {
            c.keyPressed(c.category < category ? -4 : -3);
        }
        for (int i = 0; i < 20 && KQQMIDlet.storage.getUin(category, c.currentId()) != uin; i++) {
            c.keyPressed(-2);
        }
        waitFor(uin + " selected", () -> KQQMIDlet.storage.getUin(category, c.currentId()) == uin);
    }

    /** Presses Back until the list canvas shows. */
    public static void home() throws Exception {
        for (int i = 0; i < 5 && !(current() instanceof ListCanvas); i++) {
            Displayable d = current();
            press(KQQMIDlet.strings.backCommand);
            waitFor("Back on " + describe(d), () -> current() != d);
        }
        waitScreen(ListCanvas.class);
    }

    /** Opens the menu of uin on tab category with the left soft key, then the row given (none when null). */
    public static void contactMenu(int category, long uin, String row) throws Exception {
        select(category, uin);
        canvasKey(-6);
        if (row != null) {
            choose(row);
        }
    }

    /** Types the text into the TextBox on screen and presses the command. */
    public static void type(String text, String command) throws Exception {
        waitScreen(TextBox.class).setString(text);
        press(command);
    }

    /** True once the MIDlet has called notifyDestroyed and the emulator went back to its launcher. */
    public static boolean ended() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof KQQMIDlet);
    }

    public void stop() {
        gateway.stop();
    }

    public static String describe(Displayable d) {
        if (d == null) {
            return "none";
        }
        StringBuilder s = new StringBuilder(d.getClass().getSimpleName() + " '" + d.getTitle() + "'");
        if (d instanceof Alert) {
            s.append(": ").append(((Alert) d).getString());
        }
        if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                s.append(" [").append(((Form) d).get(i).getLabel()).append("]");
            }
        }
        return s.toString();
    }
}

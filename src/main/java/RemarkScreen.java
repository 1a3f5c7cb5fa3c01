/*
 * Text-box screen for composing a message of up to 100 characters to one contact and sending it.
 * open records the contact and the screen to return to, or with flag true refills the box with the
 * last text submitted. submit stores the message in the message dialog, sends it URL-encoded
 * through the session with this object as listener, and adds the contact to recent. handleResult
 * reports success, or logs out on result 20.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.AlertType;

public final class RemarkScreen implements CommandListener, ResponseListener {
    public Command okCommand = null;
    public Command backCommand = null;
    public Command resetCommand = null;
    private long friendUin = 0L;
    /**
     * Last text submitted; kept after sending so open with flag true can put it back.
     */
    private String savedText = null;
    private TextBox textBox = null;
    private Displayable previousScreen = null;

    public RemarkScreen() {
        this.okCommand = new Command(KQQMIDlet.strings.sendCommand, Command.OK, 1);
        this.backCommand = new Command(KQQMIDlet.strings.backCommand, Command.BACK, 1);
        this.resetCommand = new Command(KQQMIDlet.strings.okCommand, Command.OK, 1);
        this.textBox = new TextBox(KQQMIDlet.strings.sendMessageTitle, "", 100, TextField.ANY);
        Displayable d = this.textBox;
        d.addCommand(this.okCommand);
        d.addCommand(this.backCommand);
        d.setCommandListener(this);
    }

    /**
     * With flag true, friendUin and previousScreen keep the values from the earlier open call.
     */
    public final void open(long uin, boolean flag) {
        if (flag) {
            this.textBox.setString(this.savedText);
        } else {
            this.previousScreen = KQQMIDlet.display.getCurrent();
            this.friendUin = uin;
            this.textBox.setString("");
        }
        KQQMIDlet.display.setCurrent(this.textBox);
    }

    private void submit() {
        this.savedText = this.textBox.getString();
        if (this.savedText.length() < 1) {
            KQQMIDlet.instance.showAlert(KQQMIDlet.strings.sendFailedText, KQQMIDlet.strings.emptyMessageError, AlertType.ERROR, this.textBox);
        } else {
            KQQMIDlet.messageDialog.addSentMessage(Long.toString(this.friendUin), this.savedText);
            KQQMIDlet.session.sendMessage(Long.toString(this.friendUin),
                    StorageUtil.urlEncode(this.savedText), this);
            Heartbeat.showMainScreen();
            KQQMIDlet.storage.addRecent(this.friendUin);
            KQQMIDlet.listCanvas.reload();
        }
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == this.okCommand) {
            this.submit();
        } else if (cmd == this.resetCommand) {
            // The uin 0 has no effect, because flag true only restores the saved text.
            this.open(0L, true);
        } else if (cmd == this.backCommand) {
            if (this.previousScreen == null) {
                Heartbeat.showMainScreen();
            } else {
                KQQMIDlet.display.setCurrent(this.previousScreen);
            }
        }
    }

    public final void handleResult(String resp, String cmd) {
        String action = StorageUtil.getQueryParam("CMD", cmd).toUpperCase();
        String result = StorageUtil.getQueryParam("RES", cmd);
        if (action.equals("CLTMSG") && result.equals("0")) {
            KQQMIDlet.listCanvas.showMessage(KQQMIDlet.strings.messageSentText);
        } else if (result.equals("20")) {
            KQQMIDlet.instance.logout(true);
        }
    }

    public final void handleHttpError(String url, String message) {
    }
}

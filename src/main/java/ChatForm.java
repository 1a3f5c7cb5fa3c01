/*
 * Shows system-message screens for incoming contact requests and lets the user answer them. For
 * request states 1 and 2, showState fills one shared Form, records the number and adds the
 * matching commands. States 3 and 4 go to KQQMIDlet.instance.showForm instead. commandAction
 * routes each command by reference to the add-contact form, the user-info page, a session
 * acknowledgement or a message box. Replies to an acknowledgement arrive at handleResult or
 * handleHttpError, which only show a notice or an alert.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.AlertType;

public final class ChatForm implements CommandListener, ResponseListener {

    public Command replyCommand = null;
    public Command backCommand = null;
    public Command confirmCommand = null;
    public Command editCommand = null;
    public Command closeCommand = null;
    public Command returnCommand = null;
    public Command okCommand = null;

    private Form form = null;
    /**
     * Set only by request states 1 and 2, and read by every command that sends or opens something,
     * so those commands act on the most recent request shown.
     */
    private String currentNumber = null;
    private TextBox inputBox;
    private Command submitCommand;

    public ChatForm() {
        replyCommand = new Command(KQQMIDlet.strings.getInfoCommand, Command.SCREEN, 2);
        backCommand = new Command(KQQMIDlet.strings.addCommand, Command.SCREEN, 2);
        confirmCommand = new Command(KQQMIDlet.strings.acceptCommand, Command.SCREEN, 1);
        editCommand = new Command(KQQMIDlet.strings.rejectCommand, Command.SCREEN, 1);
        closeCommand = new Command(KQQMIDlet.strings.backCommand, Command.BACK, 3);
        returnCommand = new Command(KQQMIDlet.strings.cancelCommand, Command.BACK, 3);
        okCommand = new Command(KQQMIDlet.strings.backCommand, Command.BACK, 3);
        form = new Form(KQQMIDlet.strings.systemMessageTitle);
        // Only closeCommand stays on the form for its lifetime; the others are added per request
        // and removed again on close.
        form.addCommand(closeCommand);
        form.setCommandListener(this);
    }

    /**
     * Appends text rather than replacing it, so a second request shown before close appears
     * beneath the first; states outside 1 to 4 do nothing.
     */
    public final void showState(int state, String number, String detail) {
        switch (state) {
            case 1:
                currentNumber = number;
                form.append(number + KQQMIDlet.strings.addRequestText);
                form.addCommand(replyCommand);
                form.addCommand(backCommand);
                KQQMIDlet.display.setCurrent(form);
                return;
            case 2:
                currentNumber = number;
                form.append(number + KQQMIDlet.strings.authRequestText + detail);
                form.addCommand(confirmCommand);
                form.addCommand(editCommand);
                form.addCommand(replyCommand);
                form.addCommand(backCommand);
                KQQMIDlet.display.setCurrent(form);
                return;
            case 3:
                // Passes this listener and okCommand to showForm, so OK on that screen comes back
                // to commandAction and returns to the main screen.
                KQQMIDlet.instance.showForm(KQQMIDlet.strings.systemMessageTitle,
                    number + KQQMIDlet.strings.authPassedText, this, okCommand, null);
                return;
            case 4:
                KQQMIDlet.instance.showForm(KQQMIDlet.strings.systemMessageTitle,
                    number + KQQMIDlet.strings.authRejectedText + "\n" + detail, this, okCommand, null);
                return;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Any exception thrown while handling a command is swallowed, so a failed step ends
        // handling with no message.
        try {
            if (command == backCommand) {
                // Removed before the add-contact form opens, so the same request cannot be added
                // twice from this form.
                form.removeCommand(backCommand);
                KQQMIDlet.addContactForm.openWithNumber(form, currentNumber);
                return;
            }

            if (command == replyCommand) {
                KQQMIDlet.userInfoPage.requestInfo(currentNumber, form);
                return;
            }

            if (command == confirmCommand) {
                // Removing both choices first means a request is acknowledged only once, either
                // with code "0" and empty text here or with code "1" through submitCommand.
                form.removeCommand(confirmCommand);
                form.removeCommand(editCommand);
                KQQMIDlet.session.ackAddToList(currentNumber, "0", "", this);
                return;
            } else if (command == editCommand) {
                // Input is capped at 19 characters.
                inputBox = new TextBox(KQQMIDlet.strings.attachedMessageLabel, "", 19, TextField.ANY);
                submitCommand = new Command(KQQMIDlet.strings.sendCommand, Command.OK, 1);
                inputBox.addCommand(submitCommand);
                inputBox.addCommand(returnCommand);
                inputBox.setCommandListener(this);
                KQQMIDlet.display.setCurrent(inputBox);
                return;
            } else if (command == closeCommand) {
                // Switching away, clearing the text and dropping the per-request commands resets
                // the form, so the next showState starts empty with only closeCommand.
                Heartbeat.showMainScreen();
                StorageUtil.clearForm(form);
                form.removeCommand(backCommand);
                form.removeCommand(confirmCommand);
                form.removeCommand(replyCommand);
                form.removeCommand(editCommand);
                return;
            } else if (command == returnCommand) {
                // Leaves the message box without sending; confirm and edit stay on the form, so
                // the user can still choose.
                KQQMIDlet.display.setCurrent(form);
                return;
            } else if (command == okCommand) {
                Heartbeat.showMainScreen();
                return;
            } else if (command == submitCommand) {
                String string = inputBox.getString();
                // Sends code "1" with the box text URL-encoded, then removes both choices before
                // returning to the form.
                KQQMIDlet.session.ackAddToList(currentNumber, "1", StorageUtil.urlEncode(string), this);
                form.removeCommand(confirmCommand);
                form.removeCommand(editCommand);
                KQQMIDlet.display.setCurrent(form);
                return;
            }
        } catch (Exception e) {
            return;
        }
    }

    public final void handleResult(String url, String response) {
        // A reply counts as sent when CMD is non-empty and RES is not "3". For example, a CMD with
        // RES=0 shows requestSentText, while RES=3 or an empty CMD shows sendFailedText.
        String cmd = StorageUtil.getQueryParam("CMD", response).toUpperCase();
        String res = StorageUtil.getQueryParam("RES", response);
        if (cmd.length() != 0 && !res.equals("3")) {
            KQQMIDlet.listCanvas.showMessage(KQQMIDlet.strings.requestSentText);
        } else {
            KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel,
                    KQQMIDlet.strings.sendFailedText, AlertType.ERROR, null);
        }
    }

    /**
     * Every transport error is reported as a timeout, whatever the message.
     */
    public final void handleHttpError(String url, String message) {
        KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel,
            KQQMIDlet.strings.timeoutText, AlertType.ERROR, null);
    }
}

/*
 * Takes a contact number, either typed into a numeric text box or passed in by another screen,
 * checks it against local storage and sends an add-to-list request through the shared session. The
 * form listens both to its own screens' commands and to the replies to its requests. currentNumber
 * ties each reply to the number being added. handleResult branches on the reply's CMD, RES and CD
 * parameters. When the reply asks for authorization, a continue command opens a remark box whose
 * text is sent with ackAddToList.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 添加联络人窗口界面
 * */
public class AddContactForm implements CommandListener, ResponseListener
{
    /**
     * cancelCommand has the BACK type like backCommand, and commandAction handles the two the same
     * way.
     */
    public Command okCommand = null;
    public Command backCommand = null;
    public Command cancelCommand = null;
    /**
     * Built once in the constructor and reused; it holds at most 10 characters under the NUMERIC
     * constraint.
     */
    private TextBox numberBox = null;
    /**
     * Null means no add is in progress, and handleResult and handleHttpError then drop any reply.
     */
    private String currentNumber = null;
    /**
     * The screen that back, cancel, send and most alerts return to.
     */
    private Displayable previousScreen = null;
    /**
     * remarkBox and sendCommand are created only when remarkCommand is chosen, and remarkCommand
     * only after a CD "1" reply.
     */
    private TextBox remarkBox;
    private Command remarkCommand;
    private Command sendCommand;

    public AddContactForm()
    {
        okCommand = new Command(KQQMIDlet.strings.okCommand, Command.OK, 1);
        backCommand = new Command(KQQMIDlet.strings.backCommand, Command.BACK,
                2);
        cancelCommand = new Command(KQQMIDlet.strings.cancelCommand, Command.BACK,
                2);

        numberBox = new TextBox(KQQMIDlet.strings.qqNumberLabel, "0", 10,
                TextField.NUMERIC);
        numberBox.addCommand(okCommand);
        numberBox.addCommand(backCommand);
        numberBox.setCommandListener(this);
    }

    /**
     * A null number shows the empty entry box. Any other number skips the box and goes straight to
     * the storage checks, without the length and self checks that the OK command makes.
     */
    public void openWithNumber(Displayable previous, String number)
    {
        previousScreen = previous;
        long id;

        if (number == null)
        {
            numberBox.setString("");
            KQQMIDlet.display.setCurrent(numberBox);
        }
        else
        {
            currentNumber = number;
            try
            {
                // A number that does not parse is logged, and the method returns with the current
                // screen left unchanged.
                id = Long.parseLong(number);
            }
            catch (Exception e)
            {
                QqRecordTools.logException(e);
                return;
            }

            // A number on the ignore list is taken off it and the list is redrawn,
            // and the add request is then sent again.
            if (KQQMIDlet.storage.isIgnored(id))
            {
                KQQMIDlet.storage.removeIgnored(id);
                KQQMIDlet.listCanvas.reload();
            }
            else if (KQQMIDlet.storage.indexOf(1, id) >= 0)
            {
                // indexOf(1, id) >= 0 means the number is already in list 1. An alert returns to
                // previousScreen and no request is sent.
                KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel,
                        currentNumber + KQQMIDlet.strings.alreadyFriendText,
                        AlertType.INFO, previousScreen);
                return;
            }

            // The reply comes back to handleResult. The notice offers only cancelCommand, and
            // cancelling nulls currentNumber so the later reply is ignored.
            KQQMIDlet.session.addToList(currentNumber, this);
            KQQMIDlet.instance
                    .showForm(KQQMIDlet.strings.qqLabel, 
                    		KQQMIDlet.strings.requestSentNotice, this, 
                    		cancelCommand, null);
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == okCommand)
        {
            currentNumber = numberBox.getString();
            long id;
            try
            {
                // Empty or non-numeric text cannot be parsed, so id is set to 0, which always
                // fails the range check below.
                id = Long.parseLong(currentNumber);
            }
            catch (Exception e)
            {
                id = 0;
            }

            // "1234" fails on length, "10000" has five digits but is below 10001, and "10001"
            // passes. Error alerts return to numberBox so the number can be edited.
            if (currentNumber.length() < 5 || id < 10001)
            {
                // Invalid number
                KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.invalidQqNumberText,
                        AlertType.ERROR, numberBox);
                return;
            }
            else if (currentNumber.equals(KQQMIDlet.session.uin))
            {
                // Cannot add yourself
                KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.addSelfError,
                        AlertType.ERROR, numberBox);
                return;
            }
            else if (KQQMIDlet.storage.isIgnored(id))
            {
                // User is on the ignore list
                KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.inIgnoreListError,
                        AlertType.INFO, numberBox);
                // Here an ignored number is refused, while openWithNumber takes it off the ignore
                // list and sends the request.
                return;
            }
            else if (KQQMIDlet.storage.indexOf(1, id) >= 0)
            {
                KQQMIDlet.instance
                        .showAlert(KQQMIDlet.strings.qqLabel,
                                currentNumber + KQQMIDlet.strings.alreadyFriendText,
                                AlertType.INFO, numberBox);
                return;
            }

            KQQMIDlet.session.addToList(currentNumber, this);
            KQQMIDlet.instance
                    .showForm(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.requestSentNotice,
                            this, cancelCommand, null);
        }
        else if (c == backCommand || c == cancelCommand)
        {
            // Clearing the number makes any reply that is still on the way be dropped.
            currentNumber = null;
            KQQMIDlet.display.setCurrent(previousScreen);
        }
        else if (c == remarkCommand)
        {
            // A fresh box of up to 19 characters is built each time the continue command is
            // chosen.
            remarkBox = new TextBox(KQQMIDlet.strings.attachedMessageLabel,
                    "", 19, TextField.ANY);
            sendCommand = new Command(KQQMIDlet.strings.okCommand,
                    Command.OK, 1);
            remarkBox.addCommand(sendCommand);
            // Cancel on the remark box goes through the back/cancel branch to previousScreen.
            remarkBox.addCommand(cancelCommand);
            remarkBox.setCommandListener(this);

            KQQMIDlet.display.setCurrent(remarkBox);
        }
        else if (c == sendCommand)
        {
            String msg = remarkBox.getString();
            // Send
            KQQMIDlet.session.ackAddToList(currentNumber, "2",
                    QqRecordTools.urlEncode(msg), this);

            KQQMIDlet.display.setCurrent(previousScreen);
        }
    }

    public void handleResult(String url, String rawResponse)
    {
        try
        {
            if (currentNumber == null)
            {
                return;
            }

            String cmd = QqRecordTools.getQueryParam("CMD", rawResponse);
            String res = QqRecordTools.getQueryParam("RES", rawResponse);
            // CMD is upper-cased before it is compared, but RES and CD are compared exactly as
            // received.
            cmd = cmd.toUpperCase();

            // These checks come before the command-specific ones. An empty CMD or RES "3" gives a
            // general error, and RES "20" logs out whatever the command.
            if (cmd.length() == 0 || res.equals("3"))
            {
                KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.problemText,
                        AlertType.ERROR, previousScreen);
            }
            else if (res.equals("20"))
            {
                KQQMIDlet.instance.logout(true);
            }
            else if (cmd.equals("ADDTOLIST") && res.equals("0"))
            {
                if (QqRecordTools.getQueryParam("CD", rawResponse).equals("0"))
                {
                    // Added successfully
                    KQQMIDlet.instance.showForm(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.addUserOkText,
                            this, backCommand, null);

                    // Removing the record first and adding it back with 1 moves an existing record
                    // into list 1 and keeps its data. A new record is made only when none exists.
                    RecordItem rec = KQQMIDlet.storage
                            .removeRecord(currentNumber);
                    if (rec == null)
                    {
                        KQQMIDlet.storage.addRecord(currentNumber, 1);
                    }
                    else
                    {
                        KQQMIDlet.storage.addRecordItem(rec, 1);
                    }

                    // The new friend gets status "10", and their info is fetched with no follow-up
                    // listener.
                    Heartbeat.setFriendStatus(currentNumber,
                            "10");
                    KQQMIDlet.userInfoPage.requestInfo(currentNumber, null);
                }
                else if (QqRecordTools.getQueryParam("CD", rawResponse).equals("1"))
                {
                    // CD "1" means authorization is needed. Continue leads to the remark box, and
                    // cancel returns to previousScreen.
                    remarkCommand = new Command(KQQMIDlet.strings.continueCommand,
                            Command.SCREEN, 1);

                    KQQMIDlet.instance.showForm(KQQMIDlet.strings.qqLabel,
                            currentNumber + KQQMIDlet.strings.authorizeRequiredText,
                            this, remarkCommand, cancelCommand);
                }
                else if (QqRecordTools.getQueryParam("CD", rawResponse).equals("2"))
                {
                    // CD "2" only informs the user. Any other CD value under RES "0" shows
                    // nothing.
                    KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel,
                            currentNumber + KQQMIDlet.strings.ignoreAllText,
                            AlertType.INFO, previousScreen);
                }
            }
            else if (cmd.equals("ADDTOLIST"))
            {
                // Adding failed
                KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.addFailedText,
                        AlertType.ERROR, previousScreen);
            }
            else if (cmd.equals("ACK_ADDTOLIST"))
            {
                // The request-sent message shows only when RES is "0".
                if (res.equals("0"))
                {
                    KQQMIDlet.listCanvas.showMessage(KQQMIDlet.strings.requestSentText);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception while the reply is parsed is logged, and the screen is left as it was.
            QqRecordTools.logException(e);
        }
    }

    public void handleHttpError(String url, String message)
    {
        // An HTTP failure shows the add-failed alert only while a number is being added.
        if (currentNumber == null)
        {
            return;
        }

        KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.addFailedText,
                AlertType.ERROR, previousScreen);
    }
}

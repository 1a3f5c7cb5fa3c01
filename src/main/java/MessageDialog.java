/*
 * Keeps a bounded history of messages, each paired with the uin text it belongs to, and shows them
 * one at a time on messageBox.messageCanvas. showMessagesFor remembers the screen to return to and
 * the uin, then shows that uin's newest message. nextCommand walks to older ones through
 * lastMatchIndex, and backCommand returns to the remembered screen. The commands offered depend on
 * whether an older message for the same uin exists.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Shows stored messages for one uin, newest first. nextCommand steps to the next older message.
 */
public class MessageDialog implements CommandListener {

    public Command backCommand = null;
    public Command nextCommand = null;
    /**
     * Counts pairs, so the Vector holds twice this many elements.
     */
    private int messageCount = 0;
    /**
     * Vector index of the uin element of the message shown last; a reverse search starts two below
     * it.
     */
    private int lastMatchIndex = 0;
    private long currentUin = 0L;
    private Vector messageHistory = new Vector();
    private Displayable returnScreen = null;

    public MessageDialog() {
        backCommand = new Command(KQQMIDlet.strings.backCommand, Command.BACK, 3);
        nextCommand = new Command(KQQMIDlet.strings.nextCommand, Command.SCREEN, 1);
    }

    public void addSentMessage(String uinText, String message) {
        String formatted = null;
        Calendar cal = Calendar.getInstance();
        StringBuffer buf = new StringBuffer();
        // Calendar.MONTH counts from 0, hence the +1. The hour is written unpadded. The sender
        // shown is always the own number (session.uin).
        buf.append('(').append(cal.get(Calendar.MONTH) + 1).append('-').append(cal.get(Calendar.DAY_OF_MONTH)).append(' ').append(cal.get(Calendar.HOUR_OF_DAY)).append(':').append(QqRecordTools.twoDigits(cal.get(Calendar.MINUTE))).append(':').append(QqRecordTools.twoDigits(cal.get(Calendar.SECOND))).append(") ").append(KQQMIDlet.session.uin).append(":\n").append(message);
        formatted = buf.toString();
        storeMessage(uinText, formatted);
    }

    /**
     * Stored as given, with no timestamp or sender prefix, unlike addSentMessage.
     */
    public void addMessage(String uinText, String message) {
        storeMessage(uinText, message);
    }

    // History holds (uin, message) pairs; the oldest pair is dropped at 100 entries.
    private synchronized void storeMessage(String uinText, String message) {
        if (messageCount == 100) {
            // Index 1 is removed before index 0 so that removing the message does not shift the
            // uin first; the pairs stay aligned at even indexes.
            messageHistory.removeElementAt(1);
            messageHistory.removeElementAt(0);
            --messageCount;
        }
        messageHistory.addElement(uinText);
        messageHistory.addElement(message);
        ++messageCount;
    }

    /**
     * Walks the uin elements at even indexes downward, from the newest pair or from two below the
     * last match. It keeps the first match and only checks whether a second, older one exists.
     * Example: for history [A, m1, B, m2, A, m3], a forward search for A returns m3, sets
     * lastMatchIndex to 4 and sets the flag. The reverse search then returns m1 with the flag
     * false.
     */
    private String findMessage(long uin, boolean reverse, boolean[] multiMatch) {
        boolean matchFound = false;
        int i = reverse ? lastMatchIndex - 2 : messageHistory.size() - 2;
        multiMatch[0] = false;
        while (i >= 0) {
            String stored = (String)messageHistory.elementAt(i);
            // The match is on text, so a uin must have been stored in its plain decimal form, for
            // example "12345".
            if (stored.equals(Long.toString(uin))) {
                if (matchFound) {
                    multiMatch[0] = true;
                    break;
                }
                lastMatchIndex = i;
                matchFound = true;
            }
            i -= 2;
        }
        if (matchFound) {
            return (String)messageHistory.elementAt(lastMatchIndex + 1);
        }
        return null;
    }

    private void showNewestMessage(long uin) {
        boolean[] multiMatch = new boolean[]{false};
        String msg = findMessage(uin, false, multiMatch);
        if (msg == null) {
            // With no stored message for this uin, only the back command is offered, along with
            // the empty history text.
            KQQMIDlet.messageBox.messageCanvas.show(uin, KQQMIDlet.strings.messageHistoryTitle, KQQMIDlet.strings.emptyHistoryText, this, backCommand, null, null);
        } else if (multiMatch[0]) {
            KQQMIDlet.messageBox.messageCanvas.show(uin, KQQMIDlet.strings.messageHistoryTitle, msg, this, nextCommand, backCommand, null);
        } else {
            KQQMIDlet.messageBox.messageCanvas.show(uin, KQQMIDlet.strings.messageHistoryTitle, msg, this, backCommand, null, null);
        }
    }

    /**
     * When no older message is found, the current screen stays as it is.
     */
    private void showOlderMessage() {
        boolean[] multiMatch = new boolean[]{false};
        String msg = findMessage(currentUin, true, multiMatch);
        if (msg != null) {
            if (multiMatch[0]) {
                KQQMIDlet.messageBox.messageCanvas.show(currentUin, KQQMIDlet.strings.messageHistoryTitle, msg, this, nextCommand, backCommand, null);
            } else {
                KQQMIDlet.messageBox.messageCanvas.show(currentUin, KQQMIDlet.strings.messageHistoryTitle, msg, this, backCommand, null, null);
            }
        }
    }

    public void showMessagesFor(long uin) {
        // Saved before anything is shown so that backCommand can return to the screen that opened
        // the history.
        returnScreen = KQQMIDlet.display.getCurrent();
        currentUin = uin;
        showNewestMessage(uin);
    }

    public void commandAction(Command cmd, Displayable displayable) {
        try {
            if (cmd == backCommand) {
                if (returnScreen == null) {
                    // Used when no screen was recorded, such as when showMessagesFor found none
                    // current.
                    Heartbeat.showMainScreen();
                } else {
                    KQQMIDlet.display.setCurrent(returnScreen);
                }
            } else if (cmd == nextCommand) {
                showOlderMessage();
            }
        } catch (Exception e) {
            QqRecordTools.log("error in getmsgdlg-commandAction");
            QqRecordTools.logException(e);
        }
    }
}

/*
 * Receives polled message batches, sorts each item by its numeric code into a message queue or an
 * action queue, and later shows queued entries on screen one at a time. tick starts polling
 * through KQQMIDlet.session.fetchMessages. The reply arrives at handleResult, which splits the
 * parallel lists and passes each item to dispatchPacket. Chat text goes through logMessage, which
 * stamps it with the time and the sender nickname and hands it to storeMessage; other codes become
 * action triples through queueAction. showMessage drains the queues with pending actions first,
 * and the Back and Reply commands on the shown form return to the main screen or reply to the last
 * sender shown.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Holds incoming messages and actions until the user views them, and polls for more; as the poll's
 * ResponseListener it files each reply item into one of the two queues.
 */
public final class HistoryStore implements CommandListener, ResponseListener {
    /**
     * Added to every message form, and it is the only command on the system-message form built by
     * executeAction.
     */
    public Command backCommand = null;
    public Command replyCommand = null;
    /**
     * Even slots hold the sender id string and the next slot holds the formatted text; elements
     * are added and removed two at a time, so this pairing holds.
     */
    private Vector pendingMessages = null;   // (id, text) pairs
    /**
     * Read only from the front, three elements at a time, so actions come out in arrival order.
     */
    private Vector pendingActions = null;    // (code, id, data) triples
    /**
     * Incremented for each stored pair and decremented for each pop, clamped at zero.
     */
    private int pendingMessageCount = 0;
    public int pendingActionCount = 0;
    private int tickCount = 0;
    /**
     * With a limit of 1 every tick polls; a limit of 5 would poll on every fifth tick.
     */
    private int tickLimit = 1;
    private String lastSenderId = null;     // most recently displayed sender (for reply)
    private long lastTimestamp = 0L;          // last value returned by nextTimestamp()
    private boolean suspended = false;        // while set, tick() does not poll

    /**
     * decodeEmoticons subtracts this from the character after escapeChar, and the result must fall
     * in 0..codeRange-1 to index emoticonIndexes.
     */
    private short codeOffset = 65;
    private short codeRange = 96;
    private char escapeChar = '\u0014';
    private String[] emoticonNames = {
            ":O", ":~", ":*", ":|", "8-)", ":<", ":$", ":X", ":Z", ":'(", ":-|", ":@", ":P", ":D", ":)",
            ":(", ":+", ":#", ":Q", ":T", ";P", ";-D", ";d", ";o", ":g", "|-)", ":!", ":L", ":>", ":;",
            ";f", ":-S", "?", ":x", ";@", ":8", ";!", "!!!", "xx", "bye", "go", "shake", "love", "jump",
            "find", "&&", "pig", "cat", "dog", "hug", "$", "(!)", "cup", "cake", "li", "bome", "kn",
            "footb", "music", "shit", "coffee", "eat", "pill", "rose", "fade", "kiss", "heart", "break",
            "meeting", "gift", "phone", "time", "email", "TV", "sun", "moon", "strong", "weak",
            "share", "v", "<D>", "<J>", "<H>", "<M>", "<QQ>", "<L>", "<O>", "<B>", "<U>", "<W>",
            "<!!>", "<~>", "<Z>", "<*>", "<00>", "<11>"};
    /**
     * Maps a code index to a position in emoticonNames; it has 96 entries, matching codeRange.
     */
    private short[] emoticonIndexes = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 80,
            81, 82, 83, 84, 45, 85, 44, 43, 40, 41, 86, 42, 87, 57, 88, 52,
            89, 63, 64, 65, 66, 67, 53, 69, 90, 91, 74, 92, 93, 75, 76, 77,
            94, 95, 15, 16, 17, 18, 19, 26, 27, 28, 29, 46, 47, 48, 49, 60,
            61, 62, 68, 70, 71, 72, 73, 78, 59, 20, 21, 22, 23, 24, 25, 30,
            31, 32, 33, 34, 35, 36, 37, 38, 39, 50, 51, 54, 55, 56, 58, 79};

    /**
     * Both commands take their labels from KQQMIDlet.strings, so that field must be set before
     * construction.
     */
    public HistoryStore() {
        // The last argument is the priority.
        this.backCommand = new Command(KQQMIDlet.strings.backCommand, Command.BACK, 3);
        this.replyCommand = new Command(KQQMIDlet.strings.replyCommand, Command.SCREEN, 1);
    }

    /**
     * Unless force is set, a pending action is shown first and uses up the call; a message is
     * shown only when no action is queued or executing one fails. A timestamp of 0 selects the
     * oldest message.
     */
    public final void showMessage(boolean force, long timestamp) {
        if (!force && executeAction()) {
            return;
        }
        showNextMessage(timestamp);
    }

    private void logMessage(String id, String message) {
        // Any exception is swallowed, so a non-numeric id makes Long.parseLong throw while the
        // nickname is looked up, before storeMessage runs, and nothing is stored.
        try {
            // The stamp uses the device clock at receipt, not a time carried in the reply.
            Calendar calendar = Calendar.getInstance();
            StringBuffer buffer = new StringBuffer();
            String decoded = decodeEmoticons(message);
            // Builds "(month-day hour:minute:second)", a newline, then nickname:text;
            // Calendar.MONTH is zero-based, hence the +1, and padNumber is applied to minutes and
            // seconds but not to the hour.
            buffer.append('(').append(calendar.get(Calendar.MONTH) + 1)
                    .append('-').append(calendar.get(Calendar.DAY_OF_MONTH))
                    .append(' ').append(calendar.get(Calendar.HOUR_OF_DAY))
                    .append(':').append(StorageUtil.padNumber(calendar.get(Calendar.MINUTE)))
                    .append(':').append(StorageUtil.padNumber(calendar.get(Calendar.SECOND)))
                    .append(")\n")
                    .append(KQQMIDlet.storage.getNicknameByUin(Long.parseLong(id)))
                    .append(':').append(decoded);
            storeMessage(id, buffer.toString());
            long numericId = Long.parseLong(id);
            // The sender is marked recent and the list redrawn only after the message has been
            // queued.
            KQQMIDlet.storage.addRecent(numericId);
            KQQMIDlet.listCanvas.reload();
        } catch (Exception exception_1) {
        }
    }

    /**
     * Synchronized with popMessage, so the id and text are appended as an adjacent pair that a
     * concurrent removal cannot split.
     */
    private synchronized void storeMessage(String id, String text) {
        int[] indexes;
        if ((indexes = KQQMIDlet.storage.getLocationByUid(id)) == null) {
            // An id with no entry is added to list 2. A known entry whose status is not 30 has
            // "10" stored through setFriendStatus.
            KQQMIDlet.storage.addRecord(id, 2);
            KQQMIDlet.listCanvas.reload();
        } else {
            RecordItem item;
            if ((item = KQQMIDlet.storage.getRecord(indexes[0], indexes[1])).status != 30) {
                Heartbeat.setFriendStatus(id, "10");
            }
            // A record whose text still equals the bare id triggers a profile request for that id.
            if (item.text.equals(id)) {
                KQQMIDlet.userInfoPage.requestInfo(id, null);
            }
        }
        // The alert sound plays for every stored message.
        KQQMIDlet.instance.playMidi(1);
        if (this.pendingMessages == null) {
            this.pendingMessages = new Vector();
        }
        this.pendingMessages.addElement(id);
        this.pendingMessages.addElement(text);
        this.pendingMessageCount++;
        // The message also goes straight to the dialog, separately from the pending queue.
        KQQMIDlet.messageDialog.addMessage(id, text);
    }

    /**
     * type, id and data go in as three consecutive elements, and executeAction pops them in the
     * same order.
     */
    private synchronized void queueAction(String type, String id, String data) {
        KQQMIDlet.instance.playMidi(1);
        if (this.pendingActions == null) {
            this.pendingActions = new Vector();
        }
        this.pendingActions.addElement(type);
        this.pendingActions.addElement(id);
        this.pendingActions.addElement(data);
        this.pendingActionCount++;
    }

    /**
     * Scans only the even slots, which hold ids, and compares each with the decimal string of
     * timestamp. It returns the slot of the first match or -1, so among several messages from one
     * id the oldest is found.
     */
    public final int indexOfMessage(long timestamp) {
        int index = -1;
        if (this.pendingMessages == null) {
            return -1;
        }
        if (this.pendingMessages.size() == 0) {
            return -1;
        }
        for (int i = 0; i < this.pendingMessages.size(); i = i + 2) {
            if (((String) this.pendingMessages.elementAt(i)).equals(Long.toString(timestamp))) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Return the smallest timestamp in pendingMessages that is strictly greater than
     * lastTimestamp, then advance lastTimestamp to that value.
     * If none is greater, wraps around to the smallest one.
     * Returns 0 if pendingMessages is empty or on a parse error.
     */
    public final long nextTimestamp() {
        // Integer.MAX_VALUE is the "nothing found" sentinel for both passes.
        long minTimestamp = 2147483647L;
        long candidate;
        try {
            if (this.pendingMessages == null) {
                return 0L;
            }
            if (this.pendingMessages.size() == 0) {
                return 0L;
            }
            // Find smallest timestamp > lastTimestamp
            for (int i = 0; i < this.pendingMessages.size(); i += 2) {
                long ts;
                if ((ts = Long.parseLong((String) this.pendingMessages.elementAt(i))) > lastTimestamp && ts < minTimestamp) {
                    minTimestamp = ts;
                }
            }
            // If none found (lastTimestamp is already highest), get the overall minimum
            if (minTimestamp == 2147483647L) {
                for (int i = 0; i < this.pendingMessages.size(); i += 2) {
                    long ts;
                    if ((ts = Long.parseLong((String) this.pendingMessages.elementAt(i))) < minTimestamp) {
                        minTimestamp = ts;
                    }
                }
            }
            if (minTimestamp == 2147483647L) {
                candidate = 0L;
            } else {
                candidate = minTimestamp;
            }
            this.lastTimestamp = candidate;
            return candidate;
        } catch (Exception observed) {
        }
        return 0L;
    }

    /**
     * Removes one (id, text) pair, appends the text to buffer and keeps the id in lastSenderId for
     * the Reply command. It returns false and leaves buffer untouched when nothing matches.
     */
    private synchronized boolean popMessage(StringBuffer buffer, long timestamp) {
        if (this.pendingMessages == null) {
            return false;
        }
        int index;
        if (timestamp == 0L) {
            if (this.pendingMessages.size() == 0) {
                return false;
            }
            index = 0;
        } else if ((index = indexOfMessage(timestamp)) < 0) {
            return false;
        }
        this.lastSenderId = (String) this.pendingMessages.elementAt(index);
        // Once the id is removed, the text shifts down into the same index, so both removals use
        // index.
        this.pendingMessages.removeElementAt(index);
        String text = (String) this.pendingMessages.elementAt(index);
        this.pendingMessages.removeElementAt(index);
        buffer.append(text);
        --this.pendingMessageCount;
        if (this.pendingMessageCount < 0) {
            this.pendingMessageCount = 0;
        }
        return true;
    }

    /**
     * Pops the oldest triple and shows it: code 6 as a system-message form whose listener is this
     * object, any other code as a prompt on ackMessageScreen. Any exception yields false, so
     * showMessage falls back to showing a message.
     */
    private synchronized boolean executeAction() {
        try {
            if (this.pendingActions == null) {
                return false;
            }
            if (this.pendingActions.size() == 0) {
                return false;
            }
            int code = Integer.parseInt((String) this.pendingActions.elementAt(0));
            this.pendingActions.removeElementAt(0);
            String id = (String) this.pendingActions.elementAt(0);
            this.pendingActions.removeElementAt(0);
            String payload = (String) this.pendingActions.elementAt(0);
            this.pendingActions.removeElementAt(0);
            if (code == 6) {
                KQQMIDlet.instance.showForm(KQQMIDlet.strings.systemMessageTitle, payload, this, this.backCommand, null);
            } else {
                KQQMIDlet.ackMessageScreen.showPrompt(code, id, payload);
            }
            --this.pendingActionCount;
            if (this.pendingActionCount < 0) {
                this.pendingActionCount = 0;
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Does nothing when popMessage finds no matching pair, and the current screen stays as it is.
     */
    private void showNextMessage(long timestamp) {
        StringBuffer buffer = new StringBuffer();
        if (!popMessage(buffer, timestamp)) {
            return;
        }
        String text = new String(buffer);
        showForm(KQQMIDlet.strings.viewMessageCommand, text);
    }

    /**
     * Each call builds a new Form with Back and Reply, sets this object as its listener and makes
     * it current.
     */
    private void showForm(String title, String body) {
        Form form = new Form(title);
        Form localForm = form;
        form.append(body);
        localForm.addCommand(this.backCommand);
        localForm.addCommand(this.replyCommand);
        localForm.setCommandListener(this);
        KQQMIDlet.display.setCurrent(localForm);
    }

    /**
     * Back returns to the main screen; Reply opens chat input for lastSenderId. If no message has
     * been shown, lastSenderId is null, parseLong throws, and the swallowed exception means Reply
     * does nothing.
     */
    public final void commandAction(Command command, Displayable displayable) {
        try {
            if (command == this.backCommand) {
                Heartbeat.showMainScreen();
                return;
            }
            if (command == this.replyCommand) {
                KQQMIDlet.chatInput.showInput(Long.parseLong(this.lastSenderId), false);
            }
            return;
        } catch (Exception exception_2) {
            return;
        }
    }

    /**
     * Routes one reply item by its numeric code. Both code and id must parse as numbers, or the
     * item is dropped without notice.
     */
    private void dispatchPacket(String code, String id, String payload) {
        long numericId;
        int parsedCode;
        try {
            numericId = Long.parseLong(id);
            parsedCode = Integer.parseInt(code);
        } catch (Exception exception) {
            return;
        }
        switch (parsedCode) {
            // Moves an existing record to list 1, or creates one there and requests its profile,
            // then sets status "10".
            case 3:
                if (!id.equals("")) {
                    RecordItem item;
                    if ((item = KQQMIDlet.storage.removeRecord(id)) == null) {
                        KQQMIDlet.storage.addRecord(id, 1);
                        KQQMIDlet.userInfoPage.requestInfo(id, null);
                    } else {
                        KQQMIDlet.storage.addRecordItem(item, 1);
                        if (item.text.equals(id)) {
                            KQQMIDlet.userInfoPage.requestInfo(id, null);
                        }
                    }
                    Heartbeat.setFriendStatus(id, "10");
                }

            // Case 3 has no break, so it carries on here and is also queued as an action, like
            // codes 1, 2, 4 and 6.
            case 1:
            case 2:
            case 4:
            case 6:
                if (!id.equals("")) {
                    queueAction(code, id, payload);
                }
                return;
            // Code 9 is a chat message, and it is logged only when its text is non-empty.
            case 9:
                if (!id.equals("") && !payload.equals("")) {
                    logMessage(id, payload);
                }
                return;
            // Code 10 is logged only when the sender's record sits in list 1; ids that are unknown
            // or stored in other lists are dropped.
            case 10:
                if (!id.equals("")) {
                    int[] indexes;
                    if ((indexes = KQQMIDlet.storage.getLocationByUid(id)) != null && indexes[0] == 1) {
                        logMessage(id, payload);
                    }
                }
                return;
            // Code 99 carries a status value in payload.
            case 99:
                if (!id.equals("")) {
                    String existing;
                    // Status "10" for a contact whose text equals its id also opens the chat;
                    // setFriendStatus always receives the status.
                    if (payload.equals("10") && (existing = KQQMIDlet.storage.getNicknameByUin(numericId)).equals(id)) {
                        KQQMIDlet.userInfoPage.requestInfo(id, null);
                    }
                    Heartbeat.setFriendStatus(id, payload);
                }
                return;
            default:
                return;
        }
    }

    /**
     * RES 20 logs out whatever the CMD is. Only a GETMSGEX reply with RES 0 is processed: MN gives
     * the item count, and MT, UN and MG must each split into exactly that many entries or the
     * whole batch is dropped. Any exception, such as a non-numeric MN, is swallowed.
     */
    public final void handleResult(String source, String response) {
        try {
            String cmd = StorageUtil.getQueryParam("CMD", response).toUpperCase();
            String res;
            if ((res = StorageUtil.getQueryParam("RES", response)).equals("20")) {
                KQQMIDlet.instance.logout(true);
                return;
            }
            if (cmd.equals("GETMSGEX") && res.equals("0")) {
                int count;
                // An MN of 0 means there is nothing to dispatch.
                if ((count = Integer.parseInt(StorageUtil.getQueryParam("MN", response))) == 0) {
                    return;
                }
                String types = StorageUtil.getQueryParam("MT", response);
                String ids = StorageUtil.getQueryParam("UN", response);
                String bodies = StorageUtil.getQueryParam("MG", response);
                String[] codes = new String[count];
                String[] idArray = new String[count];
                String[] bodyArray = new String[count];
                int i = 0;
                if (count != StorageUtil.splitCsv(codes, types)) {
                    return;
                }
                if (count != StorageUtil.splitCsv(idArray, ids)) {
                    return;
                }
                if (count != StorageUtil.splitCsv(bodyArray, bodies)) {
                    return;
                }
                // Bodies are URL-decoded before dispatch, and items go out in list order, so the
                // queues keep the order of the reply.
                for (int j = 0; j < count; ++j) {
                    dispatchPacket(codes[j], idArray[j], StorageUtil.urlDecode(bodyArray[j]));
                }
                return;
            }
        } catch (Exception exception_6) {
        }
    }

    /**
     * A failed poll is ignored here; the next tick that reaches tickLimit polls again.
     */
    public final void handleHttpError(String url, String message) {
        // no-op
    }

    /**
     * Only stops polling; queued messages and actions stay in place and can still be shown.
     */
    public final void pause() {
        this.suspended = true;
    }

    public final void resume() {
        this.suspended = false;
    }

    /**
     * Polls for new messages every tickLimit ticks while not suspended.
     */
    public final void tick() {
        // tickCount advances only while not suspended and resets after each poll request.
        if (!this.suspended) {
            if (++this.tickCount >= this.tickLimit) {
                KQQMIDlet.session.fetchMessages(this);
                this.tickCount = 0;
            }
        }
    }

    /**
     * Replaces each escapeChar and the code char after it with a bracketed emoticon name. For
     * example, escape then 'A' (65) gives index 0, emoticonIndexes[0] is 0, so "[:O]" is appended.
     * A code outside 0..95 drops both chars, and all other chars are copied.
     */
    private String decodeEmoticons(String text) {
        char[] chars = text.toCharArray();
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == this.escapeChar) {
                ++i;
                if (i < chars.length) {
                    short index;
                    // The cast to short keeps the subtraction signed, so a char below codeOffset
                    // gives a negative index and fails the >= 0 check.
                    if ((index = (short) (chars[i] - this.codeOffset)) <= this.codeRange - 1 && index >= 0) {
                        short emoticon = this.emoticonIndexes[index];
                        buffer.append('[').append(this.emoticonNames[emoticon]).append(']');
                    }
                    continue;
                }
                // An escape at the end has no code char after it and is dropped.
                break;
            }

            buffer.append(chars[i]);
        }

        return buffer.toString();
    }
}

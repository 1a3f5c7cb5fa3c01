/*
 * Composes and sends a chat message to one contact. A text box collects the text. Back, emoticon
 * and quick-reply commands move between that box, an emoticon grid canvas and a template list;
 * each picker appends its choice to the box's text through pendingText and showInput(0, true).
 * showInput(id, false) must run first to set the target and the screen Back returns to. Sending
 * converts typed emoticon codes to escaped two-character codes once the grid has been built, then
 * passes the URL-encoded text to the session with this object as listener; handleResult then
 * reports success, logs out, or logs the response.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * One instance owns the text box. The template list and emoticon canvas are built on first use and
 * then reused, so every screen shares the same command objects and this listener.
 */
public class ChatInput implements CommandListener, ResponseListener {
    public Command sendCommand = null;
    public Command backCommand = null;
    public Command inputCommand = null;
    public Command emojiCommand = null;
    public Command templateCommand = null;
    public Command selectEmojiCommand = null;
    /**
     * Contact the message goes to; it is set only by showInput with keepText false.
     */
    private long targetId = 0;
    /**
     * Holds the text to put back into the box (box text plus an appended emoticon code or quick
     * reply). After a send it holds the converted outgoing text.
     */
    private String pendingText = null;
    private TextBox inputBox = null;
    private EmojiCanvas emojiCanvas;
    private List templateList = null;
    /**
     * Screen that was current when a new conversation began; Back on the text box returns there,
     * or to the main screen when this is null.
     */
    private Displayable returnScreen = null;

    public ChatInput() {
        // Command types follow MIDP: 4 is OK, 2 is BACK and 1 is SCREEN; the last argument is the
        // priority.
        this.sendCommand = new Command(KQQMIDlet.strings.sendCommand, 4, 1);
        this.backCommand = new Command(KQQMIDlet.strings.backCommand, 2, 2);
        this.inputCommand = new Command(KQQMIDlet.strings.okCommand, 4, 1);
        this.emojiCommand = new Command(KQQMIDlet.strings.chooseEmoticonCommand, 1, 3);
        this.templateCommand = new Command(KQQMIDlet.strings.useTemplateCommand, 1, 4);
        this.selectEmojiCommand = new Command(KQQMIDlet.strings.okCommand, 4, 1);
        // Text box with a 100-character limit and no input constraint (0); showInput refuses to
        // load longer text into it.
        this.inputBox = new TextBox(KQQMIDlet.strings.sendMessageTitle, "", 100, 0);
        this.inputBox.addCommand(this.sendCommand);
        this.inputBox.addCommand(this.backCommand);
        this.inputBox.addCommand(this.emojiCommand);
        this.inputBox.addCommand(this.templateCommand);
        this.inputBox.setCommandListener(this);
    }

    private void showEmojiPanel() {
        // Built once, because the canvas computes its whole layout from the screen size in its
        // constructor.
        if (this.emojiCanvas == null) {
            this.emojiCanvas = new EmojiCanvas(this);
            this.emojiCanvas.addCommand(this.selectEmojiCommand);
            this.emojiCanvas.addCommand(this.backCommand);
            this.emojiCanvas.setCommandListener(this);
        }
        KQQMIDlet.display.setCurrent(this.emojiCanvas);
    }

    private void showTemplateList() {
        if (this.templateList == null) {
            // List type 3 is IMPLICIT, so choosing an item fires List.SELECT_COMMAND into
            // commandAction.
            this.templateList = new List(KQQMIDlet.strings.useTemplateCommand, 3, KQQMIDlet.strings.quickReplies, null);
            this.templateList.addCommand(this.backCommand);
            this.templateList.setCommandListener(this);
        }
        KQQMIDlet.display.setCurrent(this.templateList);
    }

    /**
     * With keepText true, the box gets pendingText back when it fits (else it keeps its text) while
     * targetId and returnScreen stay as they were, and userId is ignored. With false, a new
     * conversation starts with an empty box.
     */
    public void showInput(long userId, boolean keepText) {
        if (keepText) {
            // Example: with the 100-character limit, a pendingText of 101 characters after
            // appending a quick reply is dropped, and the box keeps showing its earlier text.
            if (this.pendingText.length() <= this.inputBox.getMaxSize()) {
                this.inputBox.setString(this.pendingText);
            }
        } else {
            // Captured before the box becomes current, so Back leads to whatever screen opened the
            // conversation.
            this.returnScreen = KQQMIDlet.display.getCurrent();
            this.targetId = userId;
            this.inputBox.setTitle(new StringBuffer().append(KQQMIDlet.strings.sendMessageTitle).append("\n").append(this.targetId).toString());
            this.inputBox.setString("");
        }
        KQQMIDlet.display.setCurrent(this.inputBox);
    }

    private void sendMessage() {
        this.pendingText = this.inputBox.getString();
        // Empty text raises an error alert over the box and nothing is sent.
        if (this.pendingText.length() < 1) {
            KQQMIDlet.instance.showAlert(KQQMIDlet.strings.sendFailedText, KQQMIDlet.strings.emptyMessageError, AlertType.ERROR, this.inputBox);
            return;
        }
        // Emoticon codes are converted to their escaped form before sending
        if (this.emojiCanvas != null) {
            // The grid exists only after the emoticon panel has been opened once, so codes typed
            // by hand before that are sent as typed.
            this.pendingText = this.emojiCanvas.replaceEmojiCodes(this.pendingText);
        }
        // This object is passed as the listener, so the server's reply is handled by handleResult
        // or handleHttpError.
        KQQMIDlet.session.sendMessage(String.valueOf(this.targetId), QqRecordTools.urlEncode(this.pendingText), this);
        // The screen changes and the message is recorded without waiting for the server's reply;
        // the dialog receives the converted text, not the raw box text.
        Heartbeat.showMainScreen();
        KQQMIDlet.messageDialog.addSentMessage(String.valueOf(this.targetId), this.pendingText);
        KQQMIDlet.storage.addRecent(this.targetId);
        KQQMIDlet.listCanvas.reload();
    }

    public void commandAction(Command cmd, Displayable displayable) {
        if (cmd == this.sendCommand) {
            sendMessage();
            return;
        } else if (cmd == this.inputCommand) {
            showInput(0, true);
        } else if (cmd == this.backCommand) {
            // Back is added to the text box, the emoticon canvas and the template list, so the
            // source screen decides the target. From the box Back leaves the conversation; from
            // either picker it returns to the box unchanged.
            if (displayable == this.inputBox) {
                // With no screen to return to, Back goes to the main screen.
                if (this.returnScreen == null) {
                    Heartbeat.showMainScreen();
                } else {
                    KQQMIDlet.display.setCurrent(this.returnScreen);
                }
            } else {
                KQQMIDlet.display.setCurrent(this.inputBox);
            }
            return;
        } else if (cmd == this.emojiCommand) {
            showEmojiPanel();
        } else if (cmd == this.templateCommand) {
            showTemplateList();
        } else if (cmd == List.SELECT_COMMAND) {
            // Index into strings.quickReplies, because the list was built from that array.
            int index = this.templateList.getSelectedIndex();
            // The chosen reply is appended to the current box text rather than replacing it.
            this.pendingText = new StringBuffer().append(this.inputBox.getString()).append(KQQMIDlet.strings.quickReplies[index]).toString();
            showInput(0, true);
        } else if (cmd == this.selectEmojiCommand) {
            // Routed through keyPressed with the FIRE game action's key code, so the OK command
            // and the fire key share one selection path.
            this.emojiCanvas.keyPressed(this.emojiCanvas.getKeyCode(8));
        }
    }

    public void handleResult(String url, String content) {
        // The reply is parsed as query parameters; CMD is upper-cased before comparison, while RES
        // is compared as-is.
        String cmdStr = QqRecordTools.getQueryParam("CMD", content).toUpperCase();
        String res = QqRecordTools.getQueryParam("RES", content);
        if (cmdStr.equals("CLTMSG") && res.equals("0")) {
            KQQMIDlet.listCanvas.showMessage(KQQMIDlet.strings.messageSentText);
            return;
        }
        // RES 20 triggers a logout whatever the CMD; any other combination is only logged.
        if (res.equals("20")) {
            KQQMIDlet.instance.logout(true);
            return;
        }
        QqRecordTools.log(new StringBuffer().append("sendmsg-wrongresponse\uff1a").append(content).toString());
    }

    public void handleHttpError(String url, String error) {
        QqRecordTools.log(new StringBuffer().append("SendMsg-handleHttpError:").append(error).toString());
    }


    /**
     * Draws a grid of emoticon images with a movable selection and a label showing the selected
     * code; firing on a cell appends that code to the text box. It also builds the code-to-escape
     * mapping used when sending, with index i in emojiCodes, the images and emojiIndexMap all
     * referring to the same emoticon.
     */
    private class EmojiCanvas extends Canvas {
        public String[] emojiCodes;
        /**
         * For each emoticon index, its position in IconCache.mappingArray, used as the second
         * character of the escaped code.
         */
        public short[] emojiIndexMap;
        public int cellPadding;
        public int cellSize;
        /**
         * Each row is {columns, rows} for one layout. The first two rows are identical and differ
         * only in how many columns are visible on screen.
         */
        public int[][] gridSizes;
        public int firstLayout;
        public int secondLayout;
        public int thirdLayout;
        public int currentLayout;
        public int cellsPerRow;
        public int cellRows;
        public int canvasWidth;
        public int canvasHeight;
        /**
         * Cells visible on screen, which can be fewer than cellsPerRow and cellRows; paint scrolls
         * by the difference.
         */
        public int columnCount;
        public int rowCount;
        public int offsetX;
        public int offsetY;
        public int gridWidth;
        public int gridHeight;
        public int selectedColumn;
        public int selectedRow;
        private final ChatInput outer;

        EmojiCanvas(ChatInput parent) {
            this.outer = parent;
            this.emojiCodes = new String[]{"/:O", "/:~", "/:*", "/:|", "/8-)", "/:<", "/:$", "/:X", "/:Z", "/:'(", "/:-|","/:@", "/:P", "/:D", "/:)", "/:(", "/:+", "/:#", "/:Q", "/:T", "/;P", "/;-D", "/;d", "/;o","/:g", "/|-)", "/:!", "/:L", "/:>", "/:;", "/;f", "/:-S", "/?", "/:x", "/;@", "/:8", "/;!","/!!!", "/xx", "/bye", "/go", "/shake", "/love", "/jump", "/find", "/&&", "/pig", "/cat","/dog", "/hug", "/$", "/(!)", "/cup", "/cake", "/li", "/bome", "/kn", "/footb", "/music","/shit", "/coffee", "/eat", "/pill", "/rose", "/fade", "/kiss", "/heart", "/break","/meeting", "/gift", "/phone", "/time", "/email", "/TV", "/sun", "/moon", "/strong","/weak", "/share", "/v", "/<D>", "/<J>", "/<H>", "/<M>", "/<QQ>", "/<L>", "/<O>", "/<B>","/<U>", "/<W>", "/<!!>", "/<~>", "/<Z>", "/<*>", "/<00>", "/<11>"};
            this.emojiIndexMap = new short[IconCache.emojiCount];
            this.cellPadding = 1;
            this.cellSize = IconCache.baseCellSize + this.cellPadding;
            this.gridSizes = new int[][]{{8, 12}, {8, 12}, {10, 10}};
            this.firstLayout = 0;
            this.secondLayout = 1;
            this.thirdLayout = 2;
            this.currentLayout = 0;
            // Inverts mappingArray: if position i holds value v, then emojiIndexMap[v] = i. Values
            // at or above emojiCount are skipped, a value seen twice keeps its last position, and
            // an emoticon that never appears keeps 0.
            for (int i = 0; i < IconCache.mappingCount; i++) {
                short index = IconCache.mappingArray[i];
                if (index < IconCache.emojiCount) {
                    this.emojiIndexMap[index] = (short) i;
                }
            }
            this.canvasWidth = getWidth();
            this.canvasHeight = getHeight();
            // Example: with cellSize 16, a 176-pixel-wide screen fits 10 × 16 = 160 and gets the
            // 10×10 layout. A 140-pixel screen fits 8 × 16 = 128 and takes the second layout. A
            // 120-pixel screen takes the first layout with 120 / 16 = 7 visible columns.
            if (this.canvasWidth >= this.gridSizes[this.thirdLayout][0] * this.cellSize) {
                this.currentLayout = this.thirdLayout;
                this.columnCount = this.gridSizes[this.currentLayout][0];
                this.rowCount = this.canvasHeight / this.cellSize;
            } else if (this.canvasWidth >= this.gridSizes[this.secondLayout][0] * this.cellSize) {
                this.currentLayout = this.secondLayout;
                this.columnCount = this.gridSizes[this.currentLayout][0];
                this.rowCount = this.canvasHeight / this.cellSize;
            } else {
                this.currentLayout = this.firstLayout;
                // Only this branch can make columnCount smaller than cellsPerRow, which enables
                // horizontal scrolling; rowCount can fall below cellRows in any layout.
                this.columnCount = this.canvasWidth / this.cellSize;
                this.rowCount = this.canvasHeight / this.cellSize;
            }
            this.cellsPerRow = this.gridSizes[this.currentLayout][0];
            this.cellRows = this.gridSizes[this.currentLayout][1];
            this.gridWidth = this.cellsPerRow * this.cellSize;
            this.gridHeight = this.cellRows * this.cellSize;
            // Centres the whole grid when it is smaller than the screen; otherwise it starts at
            // the edge. Example: width 176 and gridWidth 160 give offsetX 8.
            this.offsetX = this.canvasWidth > this.gridWidth ? ((this.canvasWidth - this.gridWidth) / 2) - 0 : 0;
            this.offsetY = this.canvasHeight > this.gridHeight ? ((this.canvasHeight - this.gridHeight) / 2) - 0 : 0;
        }

        public void paint(Graphics g) {
            int i = 0;
            int j = 0;
            int k = 0;
            int m = 0;
            g.setColor(KQQMIDlet.listCanvas.palette[KQQMIDlet.listCanvas.theme][0]);
            g.fillRect(i, j, this.canvasWidth, this.canvasHeight);
            g.setColor(ListCanvas.highlightColor);
            int startX = this.offsetX + this.cellPadding;
            int startY = this.offsetY + this.cellPadding;
            int col = this.selectedColumn + 1;
            int row = this.selectedRow + 1;
            // Scrolling starts only once the selection passes the last visible column. Example:
            // with 7 visible columns and selectedColumn 8, col is 9, so drawing starts at grid
            // column 2 and the selection sits in the last visible column.
            int displayCol = col > this.columnCount ? col - this.columnCount : 0;
            int displayRow = row > this.rowCount ? row - this.rowCount : 0;
            int count = 0;
            for (int r = displayRow; r < this.cellRows; r++) {
                for (int c = displayCol; c < this.cellsPerRow; c++) {
                    int x = startX + ((c - displayCol) * this.cellSize);
                    int y = startY + ((r - displayRow) * this.cellSize);
                    // Cells are numbered row by row; cells at or past emojiCount stay blank.
                    int emojiIdx = (r * this.cellsPerRow) + c;
                    if (emojiIdx < IconCache.emojiCount) {
                        g.drawImage(KQQMIDlet.listCanvas.iconSet.images[emojiIdx], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // The selection frame sits one padding left of and above the cell, and one extra
            // padding further when the selection is in the last visible column (x) or at or beyond
            // the last visible row (y).
            if (col == this.columnCount) {
                if (row >= this.rowCount) {
                    g.drawRect(startX + ((this.selectedColumn - displayCol) * this.cellSize) - (this.cellPadding * 2), startY + ((this.selectedRow - displayRow) * this.cellSize) - (this.cellPadding * 2), this.cellSize, this.cellSize);
                } else {
                    g.drawRect(startX + ((this.selectedColumn - displayCol) * this.cellSize) - (this.cellPadding * 2), startY + ((this.selectedRow - displayRow) * this.cellSize) - this.cellPadding, this.cellSize, this.cellSize);
                }
            } else if (row >= this.rowCount) {
                g.drawRect(startX + ((this.selectedColumn - displayCol) * this.cellSize) - this.cellPadding, startY + ((this.selectedRow - displayRow) * this.cellSize) - (this.cellPadding * 2), this.cellSize, this.cellSize);
            } else {
                g.drawRect(startX + ((this.selectedColumn - displayCol) * this.cellSize) - this.cellPadding, startY + ((this.selectedRow - displayRow) * this.cellSize) - this.cellPadding, this.cellSize, this.cellSize);
            }
            // The code label goes just below and to the right of the selected cell. It is moved to
            // the left of, or above, the cell when it would run past the right or bottom edge.
            int labelX = startX + ((this.selectedColumn - displayCol) + 1) * this.cellSize;
            int labelY = startY + ((this.selectedRow - displayRow) + 1) * this.cellSize;
            Font font = g.getFont();
            // Uses the same row-by-row index as the images, so the label shows the code for the
            // highlighted image.
            String emojiCode = this.emojiCodes[(this.selectedRow * this.cellsPerRow) + this.selectedColumn];
            int labelWidth = font.stringWidth(emojiCode) + 4;
            int labelHeight = font.getHeight() + 4;
            if (labelX > this.canvasWidth - labelWidth) {
                labelX = (startX + ((this.selectedColumn - displayCol) * this.cellSize)) - labelWidth - 2;
            }
            if (labelY > this.canvasHeight - labelHeight) {
                labelY = (startY + ((this.selectedRow - displayRow) * this.cellSize)) - labelHeight - 2;
            }
            g.setColor(16777185);
            g.fillRect(labelX, labelY, labelWidth, labelHeight);
            g.setColor(0);
            g.drawString(emojiCode, labelX + 2, labelY + 2, 20);
            g.drawRect(labelX, labelY, labelWidth - 1, labelHeight - 1);
        }

        public void keyPressed(int keyCode) {
            int action;
            // On mobileType 0, a raw key code of -5 is treated as FIRE directly instead of going
            // through getGameAction.
            if (KQQMIDlet.mobileType == 0 && keyCode == -5) {
                action = 8;
            } else {
                action = getGameAction(keyCode);
            }
            // MIDP game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE. Moves stop at the grid
            // edges and never land on an index at or above emojiCount.
            switch (action) {
                case 1:
                    if (this.selectedRow > 0) {
                        this.selectedRow--;
                        repaint();
                        return;
                    }
                    return;
                case 2:
                    if (this.selectedColumn > 0) {
                        this.selectedColumn--;
                        repaint();
                        return;
                    }
                    return;
                case 5:
                    // Example: in row 11 of an 8-column grid, moving right from column 6 to column
                    // 7 requires 11 × 8 + 7 = 95 to be below emojiCount.
                    if (this.selectedColumn < this.cellsPerRow - 1 && (this.selectedRow * this.cellsPerRow) + (this.selectedColumn + 1) < IconCache.emojiCount) {
                        this.selectedColumn++;
                        repaint();
                        return;
                    }
                    return;
                case 6:
                    if (this.selectedRow < this.cellRows - 1 && ((this.selectedRow + 1) * this.cellsPerRow) + this.selectedColumn < IconCache.emojiCount) {
                        this.selectedRow++;
                        repaint();
                        return;
                    }
                    return;
                case 8:
                    // Selection appends the text code, not the image, to the box text and returns
                    // to the box through the keepText path.
                    ChatInput.this.pendingText = new StringBuffer().append(ChatInput.this.inputBox.getString()).append(this.emojiCodes[(this.selectedRow * this.cellsPerRow) + this.selectedColumn]).toString();
                    ChatInput.this.showInput(0, true);
                    return;
                default:
                    return;
            }
        }

        /**
         * For each emoticon, builds a two-character string of escapeChar followed by charBase plus
         * its mapping position, then passes its text code and that string to
         * QqRecordTools.replaceAll from index 0. Codes are processed in array order, so a code
         * contained in a later one is handled before the later one is checked.
         */
        public String replaceEmojiCodes(String text) {
            char[] charArray = new char[2];
            charArray[0] = QqRecordTools.escapeChar;
            for (int i = 0; i < IconCache.emojiCount; i++) {
                charArray[1] = (char) (this.emojiIndexMap[i] + IconCache.charBase);
                String iconCode = new String(charArray);
                text = QqRecordTools.replaceAll(text, 0, this.emojiCodes[i], iconCode);
            }
            return text;
        }
    }
}

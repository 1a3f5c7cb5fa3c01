/*
 * Builds and drives the implicit-choice menu opened for a contact on the main list canvas.
 * setFriend or show builds the top menu, and each menu builder fills actionCodes so that the
 * chosen list row maps to an action code. handleSelection dispatches on that code to open a
 * sub-menu, another screen, a status change or a delete confirmation. The relation, status and
 * help sub-menus reuse the same list field and actionCodes array, so Back rebuilds the top menu
 * and re-highlights the row saved in selectedRow. Deletes in category 1 go through
 * session.delFromList with this object as listener, and handleResult then moves the deleted entry
 * into group 2 of storage.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class FriendMenu implements CommandListener, ResponseListener {
    private List list = null;
    private String[] items = null;
    private String[] subMenuItems = null;
    private String[] sortItems = null;
    private String[] toolItems = null;
    /**
     * Row of the top menu that opened the current sub-menu; buildMenu re-highlights it so Back
     * returns to the same entry, and setFriend resets it to 0.
     */
    private int selectedRow = 0;
    /**
     * Maps each row of whichever list is on screen to an action code; each builder overwrites only
     * the first slots it uses (up to 7 for the top menu), so later slots keep values from earlier
     * menus and matter only if the selection goes past the list length.
     */
    private int[] actionCodes = new int[9];
    public long friendUin;
    /**
     * Group of the contact: taken from its storage location in category 0, otherwise the list
     * canvas category; buildRelationMenu chooses its entries by this value (1 or 2).
     */
    public int relation = 0;
    public Command okCommand = null;
    /**
     * Labelled as delete and attached only to the confirmation form built for code 14;
     * commandAction performs the delete when it fires.
     */
    public Command actionCommand = null;
    public Command backCommand = null;
    public Command closeCommand = null;
    private Command exitCommand = null;

    public FriendMenu() {
        this.sortItems = new String[]{KQQMIDlet.strings.onlineStatus,
                KQQMIDlet.strings.awayStatus, KQQMIDlet.strings.invisibleStatus};
        this.toolItems = new String[]{KQQMIDlet.strings.instructionsTitle,
                KQQMIDlet.strings.chargeDescriptionTitle, KQQMIDlet.strings.aboutTitle};
        this.okCommand = new Command(KQQMIDlet.strings.okCommand, Command.SCREEN, 1);
        this.actionCommand = new Command(KQQMIDlet.strings.deleteCommand, Command.SCREEN, 1);
        // backCommand, closeCommand and exitCommand share one label but differ in effect: back
        // rebuilds the top menu, close goes to the main screen, exit redisplays the list last
        // shown.
        this.backCommand = new Command(KQQMIDlet.strings.backCommand, Command.BACK, 2);
        this.closeCommand = new Command(KQQMIDlet.strings.backCommand, Command.BACK, 2);
        this.exitCommand = new Command(KQQMIDlet.strings.backCommand, Command.BACK, 2);
        this.friendUin = 0L;
    }

    private void deleteFromList(String uin) {
        KQQMIDlet.session.delFromList(uin, this);
    }

    /**
     * Commands are told apart by object identity, because several of them carry the same label.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == this.okCommand || cmd == List.SELECT_COMMAND) {
            this.handleSelection();
        } else if (cmd == this.actionCommand) {
            // Delete confirmed: category 1 asks the server and finishes in handleResult; category
            // 2 drops the contact from recent and from stored records locally; category 0 only
            // removes it from recent. The main screen is shown at once in every branch, before any
            // server reply arrives.
            if (KQQMIDlet.listCanvas.category == 1) {
                this.deleteFromList(Long.toString(this.friendUin));
            } else if (KQQMIDlet.listCanvas.category == 2) {
                KQQMIDlet.storage.removeRecent(this.friendUin);
                KQQMIDlet.storage.removeRecord(Long.toString(this.friendUin));
                KQQMIDlet.listCanvas.reload();
            } else if (KQQMIDlet.listCanvas.category == 0) {
                KQQMIDlet.storage.removeRecent(this.friendUin);
                KQQMIDlet.listCanvas.reload();
            }
            Heartbeat.showMainScreen();
        } else if (cmd == this.backCommand) {
            // Back from a sub-menu must rebuild the top menu, because the sub-menu replaced both
            // list and actionCodes.
            this.buildMenu();
        } else if (cmd == this.closeCommand) {
            Heartbeat.showMainScreen();
        } else if (cmd == this.exitCommand) {
            // Exit from a help form or the delete confirmation; show redisplays the list still
            // held, which is the menu shown just before.
            this.show();
        }
    }

    /**
     * Codes 50, 51 and 52 come from rows 0-2 of buildToolMenu; the form's only command is
     * exitCommand, which brings the help list back.
     */
    private void showHelpText(int code) {
        String title = null;
        String msg = null;
        switch (code) {
            case 50:
                title = KQQMIDlet.strings.instructionsTitle;
                msg = KQQMIDlet.strings.instructionsBody;
                break;
            case 51:
                title = KQQMIDlet.strings.chargeDescriptionTitle;
                msg = KQQMIDlet.strings.chargeDescriptionBody;
                break;
            case 52:
                title = KQQMIDlet.strings.aboutTitle;
                msg = KQQMIDlet.strings.aboutBody;
        }
        KQQMIDlet.instance.showForm(title, msg, this, this.exitCommand, null);
    }

    /**
     * Reads the highlighted row, looks its code up in actionCodes and runs it. Codes that open a
     * sub-menu first save the row in selectedRow so Back can re-highlight it, while codes 10-15
     * act on friendUin.
     */
    private void handleSelection() {
        int idx = this.list.getSelectedIndex();
        switch (this.actionCodes[idx]) {
            case 1:
                this.selectedRow = idx;
                this.buildRelationMenu();
                break;
            case 2:
                this.selectedRow = idx;
                KQQMIDlet.fingerResultScreen.showSettings();
                break;
            case 4:
                // Opens the add-contact form with no number, returning to this list.
                KQQMIDlet.addContactForm.openWithNumber(this.list, null);
                break;
            case 5:
                this.selectedRow = idx;
                this.buildSortMenu();
                break;
            case 6:
                this.selectedRow = idx;
                this.buildToolMenu();
                break;
            case 10:
                KQQMIDlet.chatInput.showInput(this.friendUin, false);
                break;
            case 11:
                KQQMIDlet.messageBox.openMessage(false, this.friendUin);
                break;
            case 12:
                Heartbeat.showMainScreen();
                // The main screen is shown first and then passed as the screen the info page
                // returns to.
                KQQMIDlet.userInfoPage.requestInfo(Long.toString(this.friendUin), Heartbeat.getMainScreen());
                break;
            case 13:
                KQQMIDlet.messageDialog.showMessagesFor(this.friendUin);
                break;
            case 14:
                // Confirmation form: actionCommand performs the delete in commandAction,
                // exitCommand goes back to the relation list.
                KQQMIDlet.instance.showForm(KQQMIDlet.strings.qqLabel,
                        KQQMIDlet.strings.confirmDeleteMessageText + this.friendUin + KQQMIDlet.strings.questionMark,
                        this, this.actionCommand, this.exitCommand);
                break;
            case 15:
                KQQMIDlet.addContactForm.openWithNumber(Heartbeat.getMainScreen(), Long.toString(this.friendUin));
                break;
            case 40:
                // Status rows 0, 1 and 2 send status 10, 30 and 40 respectively, and
                // listCanvas.level takes the same value at once; the reply reaches handleResult,
                // which only acts on DELFROMLIST.
                KQQMIDlet.session.changeStatus(Integer.toString(10), this);
                KQQMIDlet.listCanvas.level = 10;
                Heartbeat.showMainScreen();
                break;
            case 41:
                KQQMIDlet.session.changeStatus(Integer.toString(30), this);
                KQQMIDlet.listCanvas.level = 30;
                Heartbeat.showMainScreen();
                break;
            case 42:
                KQQMIDlet.session.changeStatus(Integer.toString(40), this);
                KQQMIDlet.listCanvas.level = 40;
                Heartbeat.showMainScreen();
                break;
            case 50:
            case 51:
            case 52:
                this.showHelpText(this.actionCodes[idx]);
        }
    }

    /**
     * Binds the menu to a contact and opens the top menu at row 0. In category 0 the group is
     * looked up in storage; if the uin is not found, friendUin drops to 0 so buildMenu offers only
     * the contact-free entries, and relation becomes 0.
     */
    public final void setFriend(long uin) {
        this.friendUin = uin;
        this.selectedRow = 0;
        if (KQQMIDlet.listCanvas.category == 0) {
            int[] idx;
            if ((idx = KQQMIDlet.storage.findLocationByUin(this.friendUin)) != null) {
                this.relation = idx[0];
            } else {
                this.friendUin = 0L;
                this.relation = KQQMIDlet.listCanvas.category;
            }
        } else {
            this.relation = KQQMIDlet.listCanvas.category;
        }
        this.buildMenu();
    }

    /**
     * Reuses the list already built, whatever menu it holds; builds the top menu only when none
     * exists yet.
     */
    public final void show() {
        if (this.list != null) {
            KQQMIDlet.display.setCurrent(this.list);
        } else {
            this.buildMenu();
        }
    }

    /**
     * Chooses one of four top menus. Uins below 10000 get entries without contact actions, led by
     * Read message when system messages wait. For a contact, Read message replaces Send message
     * when a message from them or a system message is pending. Example: uin 12345 with nothing
     * pending gives codes 10, 12, 13, 1, 2, 5, 6.
     */
    private void buildMenu() {
        if (this.friendUin < 10000L) {
            if (KQQMIDlet.messageBox.getSysMessageCount() > 0) {
                this.actionCodes[0] = 11;
                this.actionCodes[1] = 1;
                this.actionCodes[2] = 2;
                this.actionCodes[3] = 5;
                this.actionCodes[4] = 6;
                this.items = new String[]{KQQMIDlet.strings.readMessageCommand,
                        KQQMIDlet.strings.buddyManagerTitle, KQQMIDlet.strings.findCommand, KQQMIDlet.strings.myStateCommand, KQQMIDlet.strings.helpCommand};
            } else {
                this.actionCodes[0] = 1;
                this.actionCodes[1] = 2;
                this.actionCodes[2] = 5;
                this.actionCodes[3] = 6;
                this.items = new String[]{KQQMIDlet.strings.buddyManagerTitle,
                        KQQMIDlet.strings.findCommand, KQQMIDlet.strings.myStateCommand, KQQMIDlet.strings.helpCommand};
            }
        } else if (KQQMIDlet.messageBox.indexOfMessage(this.friendUin) >= 0 || KQQMIDlet.messageBox.getSysMessageCount() > 0) {
            this.actionCodes[0] = 11;
            this.actionCodes[1] = 12;
            this.actionCodes[2] = 13;
            this.actionCodes[3] = 1;
            this.actionCodes[4] = 2;
            this.actionCodes[5] = 5;
            this.actionCodes[6] = 6;
            this.items = new String[]{KQQMIDlet.strings.readMessageCommand, KQQMIDlet.strings.buddyDetailsCommand,
                    KQQMIDlet.strings.messageHistoryCommand, KQQMIDlet.strings.buddyManagerTitle, KQQMIDlet.strings.findCommand, KQQMIDlet.strings.myStateCommand,
                    KQQMIDlet.strings.helpCommand};
        } else {
            this.actionCodes[0] = 10;
            this.actionCodes[1] = 12;
            this.actionCodes[2] = 13;
            this.actionCodes[3] = 1;
            this.actionCodes[4] = 2;
            this.actionCodes[5] = 5;
            this.actionCodes[6] = 6;
            this.items = new String[]{KQQMIDlet.strings.sendMessageCommand, KQQMIDlet.strings.buddyDetailsCommand,
                    KQQMIDlet.strings.messageHistoryCommand, KQQMIDlet.strings.buddyManagerTitle, KQQMIDlet.strings.findCommand, KQQMIDlet.strings.myStateCommand,
                    KQQMIDlet.strings.helpCommand};
        }

        this.list = new List(KQQMIDlet.strings.mainMenuTitle, Choice.IMPLICIT, this.items, null);
        Displayable d = this.list;
        d.addCommand(this.closeCommand);
        d.setCommandListener(this);
        // Re-highlights the row that opened the last sub-menu, or row 0 after setFriend.
        this.list.setSelectedIndex(this.selectedRow, true);
        KQQMIDlet.display.setCurrent(this.list);
    }

    /**
     * Contact-management sub-menu: uins below 10000 get only Add friend (code 4); relation 1 adds
     * a delete confirmation (14); relation 2 also offers adding the contact to the friend list
     * (15).
     */
    private void buildRelationMenu() {
        if (this.friendUin < 10000L) {
            this.actionCodes[0] = 4;
            this.subMenuItems = new String[]{KQQMIDlet.strings.addFriendCommand};
        } else if (this.relation == 1) {
            this.actionCodes[0] = 14;
            this.actionCodes[1] = 4;
            this.subMenuItems = new String[]{KQQMIDlet.strings.deleteFromGroupCommand,
                    KQQMIDlet.strings.addFriendCommand};
        } else if (this.relation == 2) {
            this.actionCodes[0] = 14;
            this.actionCodes[1] = 15;
            this.actionCodes[2] = 4;
            this.subMenuItems = new String[]{KQQMIDlet.strings.deleteFromGroupCommand,
                    KQQMIDlet.strings.addToFriendListCommand, KQQMIDlet.strings.addFriendCommand};
        }
        this.list = new List(KQQMIDlet.strings.buddyManagerTitle, Choice.IMPLICIT, this.subMenuItems, null);
        Displayable d = this.list;
        d.addCommand(this.backCommand);
        d.setCommandListener(this);
        this.list.setSelectedIndex(0, true);
        KQQMIDlet.display.setCurrent(this.list);
    }

    /**
     * Status sub-menu; its rows map to codes 40-42, which handleSelection turns into status
     * changes.
     */
    private void buildSortMenu() {
        this.list = new List(KQQMIDlet.strings.myStateCommand, Choice.IMPLICIT, this.sortItems, null);
        this.actionCodes[0] = 40;
        this.actionCodes[1] = 41;
        this.actionCodes[2] = 42;
        Displayable d = this.list;
        d.addCommand(this.backCommand);
        d.setCommandListener(this);
        this.list.setSelectedIndex(0, true);
        KQQMIDlet.display.setCurrent(this.list);
    }

    /**
     * Help sub-menu; its rows map to codes 50-52, each opening one text form through showHelpText.
     */
    private void buildToolMenu() {
        this.list = new List(KQQMIDlet.strings.helpCommand, Choice.IMPLICIT, this.toolItems, null);
        this.actionCodes[0] = 50;
        this.actionCodes[1] = 51;
        this.actionCodes[2] = 52;
        Displayable d = this.list;
        d.addCommand(this.backCommand);
        d.setCommandListener(this);
        this.list.setSelectedIndex(0, true);
        KQQMIDlet.display.setCurrent(this.list);
    }

    /**
     * Callback for deleteFromList. CMD and RES are read from cmd, while the deleted uin (UN) comes
     * from resp. On success an existing RecordItem is removed and re-added in group 2, or a new
     * record is created there if none existed, and the list canvas is reloaded. With no UN only
     * the message is shown.
     */
    public final void handleResult(String resp, String cmd) {
        String action = StorageUtil.getQueryParam("CMD", cmd).toUpperCase();
        String result = StorageUtil.getQueryParam("RES", cmd);
        if (action.equals("DELFROMLIST") && result.equals("0")) {
            KQQMIDlet.listCanvas.showMessage(KQQMIDlet.strings.deletedText);
            String ids;
            if ((ids = StorageUtil.getQueryParam("UN", resp)) != null) {
                RecordItem entry;
                if ((entry = KQQMIDlet.storage.removeRecord(ids)) == null) {
                    KQQMIDlet.storage.addRecord(ids, 2);
                } else {
                    KQQMIDlet.storage.addRecordItem(entry, 2);
                }
                KQQMIDlet.listCanvas.reload();
            }
        }
    }

    /**
     * HTTP errors for requests made by this menu are dropped.
     */
    public final void handleHttpError(String url, String message) {
    }
}

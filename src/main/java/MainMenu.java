/*
 * Builds the main menu and the screens it leads to: a context menu for the contact chosen on the
 * list canvas, a contact-management list, a status list, a help list and an options form. Every
 * list builder fills actionTable with action codes in row order. commandAction and runAction then
 * turn a chosen row into an action through that table, so the table always describes whichever
 * list was built last. setCurrentId must run before the contact actions, because it sets
 * currentId, mode and level. Replies to delete, status and logout requests come back through
 * handleResult.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

/**
 * Acts as the command listener for every screen it builds and as the response listener for its own
 * session requests.
 */
public class MainMenu
    implements CommandListener, ResponseListener
{

    public MainMenu()
    {
        actionHome = 0;
        actionBrowse = 1;
        actionSearch = 2;
        actionRefresh = 3;
        actionFilter = 4;
        actionSort = 5;
        actionDetail = 6;
        actionDelete = 7;
        actionLock = 8;
        actionPlay = 10;
        actionPause = 11;
        actionStop = 12;
        actionRecord = 13;
        actionMute = 14;
        actionCopy = 15;
        actionPaste = 16;
        actionSpeedTen = 40;
        actionSpeedThirty = 41;
        actionSpeedForty = 42;
        actionOptionA = 50;
        actionOptionB = 51;
        actionOptionC = 52;
        mainList = null;
        mainItems = null;
        levelItems = null;
        statusItems = null;
        helpItems = null;
        selectedIndex = 0;
        // Nine slots cover the longest list, which fills eight.
        actionTable = new int[9];
        mode = 0;
        level = 0;
        optionForm = null;
        toggleGroupA = null;
        colorGroup = null;
        settingA = 0;
        settingB = 0;
        iconGroup = null;
        iconIndex = 0;
        toggleGroupB = null;
        settingC = 0;
        settingD = 0;
        okCommand = null;
        deleteCommand = null;
        confirmCommand = null;
        backCommand = null;
        mainBackCommand = null;
        returnCommand = null;
        cancelExitCommand = null;
        confirmExitCommand = null;
        // The order of these labels must match the icons 1, 3 and 4 in showOptionForm and
        // showStatusList, and the action codes 40, 41 and 42.
        statusItems = (new String[] {
            KQQMIDlet.strings.onlineStatus, KQQMIDlet.strings.awayStatus, KQQMIDlet.strings.invisibleStatus
        });
        helpItems = (new String[] {
            KQQMIDlet.strings.instructionsTitle, KQQMIDlet.strings.chargeDescriptionTitle, KQQMIDlet.strings.aboutTitle
        });
        // Several commands share a label but are separate
        // objects, so commandAction can tell which screen sent them.
        okCommand = new Command(KQQMIDlet.strings.okCommand, Command.SCREEN, 1);
        deleteCommand = new Command(KQQMIDlet.strings.deleteCommand, Command.SCREEN, 1);
        confirmCommand = new Command(KQQMIDlet.strings.okCommand, Command.SCREEN, 1);
        backCommand = new Command(KQQMIDlet.strings.backCommand, Command.BACK, 2);
        mainBackCommand = new Command(KQQMIDlet.strings.backCommand, Command.BACK, 2);
        returnCommand = new Command(KQQMIDlet.strings.backCommand, Command.BACK, 2);
        currentId = 0L;
        cancelExitCommand = new Command(KQQMIDlet.strings.cancelCommand, Command.BACK, 2);
        confirmExitCommand = new Command(KQQMIDlet.strings.okCommand, Command.SCREEN, 1);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // The options form runs the chosen status action first, then stores the three settings and
        // persists them. runAction(iconIndex) works because showOptionForm put codes 40, 41 and 42
        // into slots 0 to 2. For example, picking the second status row runs code 41.
        if(command == okCommand && displayable == optionForm)
        {
            iconIndex = iconGroup.getSelectedIndex();
            runAction(iconIndex);
            setSoundSetting(toggleGroupA.getSelectedIndex());
            setTheme(colorGroup.getSelectedIndex());
            setTipsSetting(toggleGroupB.getSelectedIndex());
            saveSettings();
            Heartbeat.showMainScreen();
        } else
        if(command == okCommand || command == List.SELECT_COMMAND)
            runAction(mainList.getSelectedIndex());
        else
        if(command == deleteCommand)
        {
            // What deleting does depends on the list category 0 to 3. Any other value only goes back.
            if(KQQMIDlet.listCanvas.category == 1)
                deleteFromList(Long.toString(currentId));
            else
            if(KQQMIDlet.listCanvas.category == 2)
            {
                KQQMIDlet.storage.removeRecent(currentId);
                KQQMIDlet.storage.removeRecord(Long.toString(currentId));
                KQQMIDlet.listCanvas.reload();
            } else
            if(KQQMIDlet.listCanvas.category == 3)
            {
                KQQMIDlet.storage.removeRecent(currentId);
                KQQMIDlet.storage.removeIgnored(currentId);
                KQQMIDlet.listCanvas.reload();
            } else
            if(KQQMIDlet.listCanvas.category == 0)
            {
                KQQMIDlet.storage.removeRecent(currentId);
                KQQMIDlet.listCanvas.reload();
            }
            // Goes back for every category, including values outside 0 to 3.
            Heartbeat.showMainScreen();
        } else
        if(command == confirmCommand)
        {
            // A negative result from addIgnored means the ignore list is full; the alert then
            // returns to mainList and nothing else changes.
            if(KQQMIDlet.storage.addIgnored(mode, level) < 0)
            {
                KQQMIDlet.instance.showAlert(KQQMIDlet.strings.ignoredContactsTitle, KQQMIDlet.strings.ignoreListFullText, 
                        AlertType.INFO, mainList);
            } else
            {
                // In mode 1 the contact is also removed from the server-side list before the list
                // redraws.
                if(mode == 1)
                    deleteFromList(Long.toString(currentId));
                KQQMIDlet.listCanvas.reload();
                Heartbeat.showMainScreen();
            }
        } else
        if(command == backCommand)
            showMainList();
        else
        if(command == mainBackCommand)
            Heartbeat.showMainScreen();
        else
        if(command == returnCommand)
            goBack();
        else
        if(command == cancelExitCommand)
            KQQMIDlet.display.setCurrent(KQQMIDlet.listCanvas);
        else
        if(command == confirmExitCommand)
        {
            // Refresh and polling stop before the logout request goes out. The request's reply,
            // CMD LOGOUT, then exits the app in handleResult.
            KQQMIDlet.storage.disableAutoRefresh();
            KQQMIDlet.messageBox.disablePolling();
            KQQMIDlet.heartbeat.stopPolling();
            KQQMIDlet.instance.showForm(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.logoutProcessingText, this, null, null);
            KQQMIDlet.session.logout(this);
        }
    }

    /**
     * Only runAction calls this, and only with 50, 51 or 52. Any other code would leave title and
     * body null.
     */
    private void showHelpText(int code)
    {
        String title = null;
        String body = null;
        switch(code)
        {
        case 50:
            title = KQQMIDlet.strings.instructionsTitle;
            body = KQQMIDlet.strings.instructionsBody;
            break;

        case 51:
            title = KQQMIDlet.strings.chargeDescriptionTitle;
            body = KQQMIDlet.strings.chargeDescriptionBody;
            break;

        case 52:
            title = KQQMIDlet.strings.aboutTitle;
            body = KQQMIDlet.strings.aboutBody;
            break;
        }
        KQQMIDlet.instance.showForm(title, body, this, returnCommand, null);
    }

    // Dispatches the entry at mainIndex through the action table of the list on screen
    private void runAction(int mainIndex)
    {
        switch(actionTable[mainIndex])
        {
            case 1:
                // Codes that open a sub-screen record the row, so showMainList can preselect it
                // when the user comes back.
                selectedIndex = mainIndex;
                showLevelList();
                break;
            case 2:
                selectedIndex = mainIndex;
                KQQMIDlet.fingerResultScreen.showSettings();
                break;

            case 3:
                KQQMIDlet.addContactForm.openWithNumber(mainList, null);
                break;

            case 4:
                selectedIndex = mainIndex;
                showOptionForm();
                break;

            case 5:
                selectedIndex = mainIndex;
                showStatusList();
                break;

            case 6:
                // The main screen is shown first so that Heartbeat.getMainScreen is the screen the
                // info page returns to.
                Heartbeat.showMainScreen();
                KQQMIDlet.userInfoPage.requestInfo(KQQMIDlet.session.uin, Heartbeat.getMainScreen());
                break;

            case 7:
                selectedIndex = mainIndex;
                showHelpList();
                break;

            case 8:
                KQQMIDlet.instance.openUrl(KQQMIDlet.httpUrl);
                break;

            case 10:
                KQQMIDlet.chatInput.showInput(currentId, false);
                break;

            case 11:
                KQQMIDlet.messageBox.openMessage(false, currentId);
                break;

            case 12:
                Heartbeat.showMainScreen();
                // This works like code 6, but the request is for the current contact's UIN instead
                // of the logged-in user's.
                KQQMIDlet.userInfoPage.requestInfo(Long.toString(currentId), Heartbeat.getMainScreen());
                KQQMIDlet.listCanvas.showMessage(KQQMIDlet.strings.requestSentNotice);
                break;

            case 13:
                KQQMIDlet.messageDialog.showMessagesFor(currentId);
                break;

            case 14:
                // The prompt embeds the contact number, and deleteCommand confirms it. How the
                // delete proceeds then depends on the list category in commandAction.
                String title = KQQMIDlet.strings.confirmDeleteMessageText + currentId + KQQMIDlet.strings.questionMark;
                KQQMIDlet.instance.showForm(KQQMIDlet.strings.qqLabel, title, this, deleteCommand, returnCommand);
                break;

            case 15:
                KQQMIDlet.addContactForm.openWithNumber(Heartbeat.getMainScreen(), Long.toString(currentId));
                break;

            case 16:
                KQQMIDlet.instance.showForm(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.confirmIgnorePrompt, this, confirmCommand, returnCommand);
                break;

            case 40:
                // Each status code sends its string to the server and gives the list canvas the
                // same number. The reply goes to handleResult, where RES "20" forces a logout.
                KQQMIDlet.session.changeStatus("10", this);
                KQQMIDlet.listCanvas.setLevel(10);
                Heartbeat.showMainScreen();
                break;

            case 41:
                KQQMIDlet.session.changeStatus("30", this);
                KQQMIDlet.listCanvas.setLevel(30);
                Heartbeat.showMainScreen();
                break;

            case 42:
                KQQMIDlet.session.changeStatus("40", this);
                KQQMIDlet.listCanvas.setLevel(40);
                Heartbeat.showMainScreen();
                break;

            case 50:
            case 51:
            case 52:
                // The code itself (50, 51 or 52) selects the help text.
                showHelpText(actionTable[mainIndex]);
                break;

            default:
                break;
        }
    }

    /**
     * When the canvas is on category 0, the contact's own category and position are looked up. For
     * example, a UIN found at [2, 5] gives mode 2 and level 5. An unknown UIN clears currentId, so
     * the general menu appears. Any other category is taken as it stands from the canvas.
     */
    public void setCurrentId(long id)
    {
        currentId = id;
        // A new contact always starts its menu at the top row.
        selectedIndex = 0;
        if(KQQMIDlet.listCanvas.category == 0)
        {
            int i[] = KQQMIDlet.storage.findLocationByUin(currentId);
            if(i == null)
            {
                currentId = 0L;
                mode = KQQMIDlet.listCanvas.category;
                level = KQQMIDlet.listCanvas.currentId();
            } else
            {
                mode = i[0];
                level = i[1];
            }
        } else
        {
            mode = KQQMIDlet.listCanvas.category;
            level = KQQMIDlet.listCanvas.currentId();
        }
        showMainList();
    }

    /**
     * Reshows the last built list as it stands, with its selection. The main list is rebuilt only
     * if no list exists yet.
     */
    public void goBack()
    {
        if(mainList != null)
            KQQMIDlet.display.setCurrent(mainList);
        else
            showMainList();
    }

    private void showMainList()
    {
        // There are four layouts: no contact (with or without system messages), a contact in mode
        // 3, a contact with a pending or system message, and any other contact. For example, a
        // mode 2 contact with no messages maps row 0 to code 10, which opens chat input.
        if(currentId == 0L)
            if(KQQMIDlet.messageBox.getSysMessageCount() > 0)
            {
                actionTable[0] = 11;
                actionTable[1] = 1;
                actionTable[2] = 2;
                actionTable[3] = 4;
                actionTable[4] = 7;
                actionTable[5] = 8;
                mainItems = (new String[] {
                    KQQMIDlet.strings.readMessageCommand, KQQMIDlet.strings.buddyManagerTitle, KQQMIDlet.strings.findCommand, KQQMIDlet.strings.advancedCommand, KQQMIDlet.strings.helpCommand, KQQMIDlet.strings.qqFunTitle
                });
            } else
            {
                actionTable[0] = 1;
                actionTable[1] = 2;
                actionTable[2] = 4;
                actionTable[3] = 7;
                actionTable[4] = 8;
                mainItems = (new String[] {
                    KQQMIDlet.strings.buddyManagerTitle, KQQMIDlet.strings.findCommand, KQQMIDlet.strings.advancedCommand, KQQMIDlet.strings.helpCommand, KQQMIDlet.strings.qqFunTitle
                });
            }
        else
        if(mode == 3)
        {
            // Mode 3 leaves out the send and read message entries.
            actionTable[0] = 12;
            actionTable[1] = 13;
            actionTable[2] = 1;
            actionTable[3] = 2;
            actionTable[4] = 4;
            actionTable[5] = 7;
            actionTable[6] = 8;
            mainItems = (new String[] {
                KQQMIDlet.strings.buddyDetailsCommand, KQQMIDlet.strings.messageHistoryCommand, KQQMIDlet.strings.buddyManagerTitle, KQQMIDlet.strings.findCommand, KQQMIDlet.strings.advancedCommand, KQQMIDlet.strings.helpCommand, KQQMIDlet.strings.qqFunTitle
            });
        } else
        if(KQQMIDlet.messageBox.indexOfMessage(currentId) >= 0 || KQQMIDlet.messageBox.getSysMessageCount() > 0)
        {
            actionTable[0] = 11;
            actionTable[1] = 12;
            actionTable[2] = 13;
            actionTable[3] = 1;
            actionTable[4] = 2;
            actionTable[5] = 4;
            actionTable[6] = 7;
            actionTable[7] = 8;
            mainItems = (new String[] {
                KQQMIDlet.strings.readMessageCommand, KQQMIDlet.strings.buddyDetailsCommand, KQQMIDlet.strings.messageHistoryCommand, KQQMIDlet.strings.buddyManagerTitle, KQQMIDlet.strings.findCommand, KQQMIDlet.strings.advancedCommand, KQQMIDlet.strings.helpCommand, KQQMIDlet.strings.qqFunTitle
            });
        } else
        {
            actionTable[0] = 10;
            actionTable[1] = 12;
            actionTable[2] = 13;
            actionTable[3] = 1;
            actionTable[4] = 2;
            actionTable[5] = 4;
            actionTable[6] = 7;
            actionTable[7] = 8;
            mainItems = (new String[] {
                KQQMIDlet.strings.sendMessageCommand, KQQMIDlet.strings.buddyDetailsCommand, KQQMIDlet.strings.messageHistoryCommand, KQQMIDlet.strings.buddyManagerTitle, KQQMIDlet.strings.findCommand, KQQMIDlet.strings.advancedCommand, KQQMIDlet.strings.helpCommand, KQQMIDlet.strings.qqFunTitle
            });
        }
        // Choosing a row of an IMPLICIT list sends List.SELECT_COMMAND to commandAction.
        mainList = new List(KQQMIDlet.strings.mainMenuTitle, List.IMPLICIT, mainItems, null);
        mainList.addCommand(mainBackCommand);
        mainList.setCommandListener(this);
        // selectedIndex must be below the number of rows in the layout just chosen.
        mainList.setSelectedIndex(selectedIndex, true);
        QqRecordTools.log("mainIndex=" + selectedIndex);
        KQQMIDlet.display.setCurrent(mainList);
    }

    /**
     * Fills the contact-management list by mode. Code 3, add a friend by number, is the last row
     * in each branch. Code 14 asks to delete, 15 adds the current contact by number, and 16 asks
     * to ignore.
     */
    private void showLevelList()
    {
        if(currentId == 0L)
        {
            actionTable[0] = 3;
            levelItems = (new String[] {
                KQQMIDlet.strings.addFriendCommand
            });
        } else
        if(mode == 1)
        {
            actionTable[0] = 14;
            actionTable[1] = 16;
            actionTable[2] = 3;
            levelItems = (new String[] {
                KQQMIDlet.strings.deleteFromGroupCommand, KQQMIDlet.strings.addToIgnoreListCommand, KQQMIDlet.strings.addFriendCommand
            });
        } else
        if(mode == 2)
        {
            actionTable[0] = 14;
            actionTable[1] = 15;
            actionTable[2] = 16;
            actionTable[3] = 3;
            levelItems = (new String[] {
                KQQMIDlet.strings.deleteFromGroupCommand, KQQMIDlet.strings.addToFriendListCommand, KQQMIDlet.strings.addToIgnoreListCommand, KQQMIDlet.strings.addFriendCommand
            });
        } else
        if(mode == 3)
        {
            actionTable[0] = 15;
            actionTable[1] = 14;
            actionTable[2] = 3;
            levelItems = (new String[] {
                KQQMIDlet.strings.addToFriendListCommand, KQQMIDlet.strings.deleteFromGroupCommand, KQQMIDlet.strings.addFriendCommand
            });
        }
        mainList = new List(KQQMIDlet.strings.buddyManagerTitle, List.IMPLICIT, levelItems, null);
        // backCommand leads back to the main list through showMainList.
        mainList.addCommand(backCommand);
        mainList.setCommandListener(this);
        mainList.setSelectedIndex(0, true);
        KQQMIDlet.display.setCurrent(mainList);
    }

    /**
     * Needs at least four stored values. The modulo keeps each value within its choice group's
     * range. For example, a stored theme of 5 becomes 1.
     */
    public void loadSettings()
    {
        int i[] = QqRecordTools.loadSettings();
        settingA = i[0] % 2;
        settingB = i[1] % 4;
        settingC = i[2] % 2;
        settingD = i[3] % 2;
    }

    /**
     * Slot order matches the indexes read in loadSettings.
     */
    public void saveSettings()
    {
        int i[] = new int[4];
        i[0] = settingA;
        i[1] = settingB;
        i[2] = settingC;
        i[3] = settingD;
        QqRecordTools.saveSettings(i);
    }

    /**
     * The choice groups and the form are built once and reused. On each visit their selections are
     * reset from the stored settings and iconIndex.
     */
    private void showOptionForm()
    {
        if(iconGroup == null)
        {
            IconCache emodata = KQQMIDlet.listCanvas.iconSet;
            Image icons[] = {
                emodata.getIcon(1), emodata.getIcon(3), emodata.getIcon(4)
            };
            // EXCLUSIVE: exactly one row is selected.
            iconGroup = new ChoiceGroup(KQQMIDlet.strings.myStateCommand, ChoiceGroup.EXCLUSIVE, statusItems, icons);
        }
        if(toggleGroupA == null)
        {
            String items[] = {
                KQQMIDlet.strings.soundOnLabel, KQQMIDlet.strings.soundOffLabel
            };
            toggleGroupA = new ChoiceGroup(KQQMIDlet.strings.soundSetting, ChoiceGroup.EXCLUSIVE, items, null);
        }
        if(colorGroup == null)
            colorGroup = new ChoiceGroup(KQQMIDlet.strings.skinSetting, ChoiceGroup.EXCLUSIVE, KQQMIDlet.strings.skinColorNames, null);
        if(toggleGroupB == null)
        {
            String items[] = {
                KQQMIDlet.strings.soundOnLabel, KQQMIDlet.strings.soundOffLabel
            };
            toggleGroupB = new ChoiceGroup(KQQMIDlet.strings.operationTipsTitle, ChoiceGroup.EXCLUSIVE, items, null);
        }
        if(optionForm == null)
        {
            Item items[] = {
                iconGroup, toggleGroupA, colorGroup, toggleGroupB
            };
            optionForm = new Form(KQQMIDlet.strings.advancedCommand, items);
            optionForm.addCommand(okCommand);
            optionForm.addCommand(backCommand);
            optionForm.setCommandListener(this);
        }
        iconGroup.setSelectedIndex(iconIndex, true);
        // These slots must be set here, because the OK handler dispatches iconIndex through
        // actionTable.
        actionTable[0] = 40;
        actionTable[1] = 41;
        actionTable[2] = 42;
        toggleGroupA.setSelectedIndex(settingA, true);
        colorGroup.setSelectedIndex(settingB, true);
        // The second toggle group shows and stores settingD, the tips flag, not settingC.
        toggleGroupB.setSelectedIndex(settingD, true);
        KQQMIDlet.display.setCurrent(optionForm);
    }

    public int getSoundSetting()
    {
        return settingA;
    }

    private void setSoundSetting(int i)
    {
        settingA = i;
    }

    public int getTheme()
    {
        return settingB;
    }

    public void setTheme(int i)
    {
        // Wraps the index into the four skin slots that loadSettings also allows.
        settingB = i % 4;
    }

    /**
     * 0 means enabled and 1 means disabled.
     */
    public boolean isShortcutHelpEnabled()
    {
        return settingC <= 0;
    }

    public void setShortcutHelpEnabled(boolean flag)
    {
        // The new value is persisted at once.
        if(flag)
            settingC = 0;
        else
            settingC = 1;
        saveSettings();
    }

    public boolean isTipsEnabled()
    {
        return settingD <= 0;
    }

    private void setTipsSetting(int i)
    {
        settingD = i;
    }

    /**
     * Unlike the options form, this list always starts at row 0, whatever status was picked
     * before.
     */
    private void showStatusList()
    {
        IconCache emoji = KQQMIDlet.listCanvas.iconSet;
        Image icons[] = {
            emoji.getIcon(1), emoji.getIcon(3), emoji.getIcon(4)
        };
        mainList = new List(KQQMIDlet.strings.myStateCommand, List.IMPLICIT, statusItems, icons);
        actionTable[0] = 40;
        actionTable[1] = 41;
        actionTable[2] = 42;
        mainList.addCommand(backCommand);
        mainList.setCommandListener(this);
        mainList.setSelectedIndex(0, true);
        KQQMIDlet.display.setCurrent(mainList);
    }

    private void showHelpList()
    {
        mainList = new List(KQQMIDlet.strings.helpCommand, List.IMPLICIT, helpItems, null);
        actionTable[0] = 50;
        actionTable[1] = 51;
        actionTable[2] = 52;
        mainList.addCommand(backCommand);
        mainList.setCommandListener(this);
        mainList.setSelectedIndex(0, true);
        KQQMIDlet.display.setCurrent(mainList);
    }

    /**
     * The server reply comes back to handleResult as CMD DELFROMLIST.
     */
    public void deleteFromList(String uin)
    {
        KQQMIDlet.session.delFromList(uin, this);
    }

    /**
     * For a successful delete, the UIN comes from the request, not the reply. With no UN
     * parameter, only the notice is shown.
     */
    public void handleResult(String request, String reply)
    {
        // Successful DELFROMLIST is checked first, then
        // LOGOUT, and only after that RES "20", which triggers a logout.
        String command = QqRecordTools.getQueryParam("CMD", reply).toUpperCase();
        String result = QqRecordTools.getQueryParam("RES", reply);
        String uin;
        if(command.equals("DELFROMLIST") && result.equals("0"))
        {
            KQQMIDlet.listCanvas.showMessage(KQQMIDlet.strings.deletedText);
            uin = QqRecordTools.getQueryParam("UN", request);
            if(uin.length() == 0)
            {
                return;
            } else
            {
                // The contact is moved to category 2 and keeps its stored record if one exists.
                // Otherwise a new record is added under 2.
                RecordItem record = KQQMIDlet.storage.removeRecord(uin);
                QqRecordTools.log("DELFROMLIST:" + uin);
                if(record == null)
                    KQQMIDlet.storage.addRecord(uin, 2);
                else
                    KQQMIDlet.storage.addRecordItem(record, 2);
                KQQMIDlet.listCanvas.reload();
            }
        } else
        if(command.equals("LOGOUT"))
            KQQMIDlet.instance.exitApp();
        else
        if(result.equals("20"))
            KQQMIDlet.instance.logout(true);
    }

    public void handleHttpError(String request, String message)
    {
        QqRecordTools.log("mainmenu-handleHttpError" + message);
    }

    private final int actionHome;
    private final int actionBrowse;
    private final int actionSearch;
    private final int actionRefresh;
    private final int actionFilter;
    private final int actionSort;
    private final int actionDetail;
    private final int actionDelete;
    private final int actionLock;
    private final int actionPlay;
    private final int actionPause;
    private final int actionStop;
    private final int actionRecord;
    private final int actionMute;
    private final int actionCopy;
    private final int actionPaste;
    private final int actionSpeedTen;
    private final int actionSpeedThirty;
    private final int actionSpeedForty;
    private final int actionOptionA;
    private final int actionOptionB;
    private final int actionOptionC;
    /**
     * The list most recently built by any of the list builders. goBack and the ignore-full alert
     * return to it.
     */
    private List mainList;
    private String mainItems[];
    private String levelItems[];
    private String statusItems[];
    private String helpItems[];
    private int selectedIndex;
    /**
     * Action codes indexed by row of the screen last built. Slots beyond the current row count
     * keep older values but cannot be chosen.
     */
    private int actionTable[];
    /**
     * UIN of the contact the menus act on; 0 means no contact is selected.
     */
    private long currentId;
    /**
     * The contact's category and position, from setCurrentId. mode selects the menu layout and is
     * passed to addIgnored with level.
     */
    public int mode;
    public int level;
    private Form optionForm;
    private ChoiceGroup toggleGroupA;
    private ChoiceGroup colorGroup;
    /**
     * settingA is sound (0 or 1), settingB is the skin index (0 to 3), settingC is shortcut help
     * and settingD is tips. For the last two, 0 means enabled.
     */
    private int settingA;
    private int settingB;
    private ChoiceGroup iconGroup;
    /**
     * Last status row confirmed on the options form, and the row it preselects.
     */
    private int iconIndex;
    private ChoiceGroup toggleGroupB;
    private int settingC;
    private int settingD;
    /**
     * okCommand and confirmCommand share a label. confirmCommand is used only by the ignore
     * prompt.
     */
    private Command okCommand;
    private Command deleteCommand;
    private Command confirmCommand;
    /**
     * backCommand returns to the main list, mainBackCommand to the main screen, and returnCommand
     * to the last built list.
     */
    private Command backCommand;
    private Command mainBackCommand;
    private Command returnCommand;
    /**
     * Public, so other screens can attach them to the exit prompt that commandAction handles.
     */
    public Command cancelExitCommand;
    public Command confirmExitCommand;
}

/*
 * Shows a full-screen, paged list of contacts under four category tabs, with a themed header and
 * footer, and draws everything into an off-screen image that paint copies to the screen in one
 * step. The constructor calls layout, which sets the row sizes and allocates visibleIds and the
 * buffer. reload fills itemIds from KQQMIDlet.storage, and the key handlers change selectedIndex
 * and scrollTop before calling clampScroll, which rebuilds the visible window and selectedId.
 * screenState chooses what paint draws over the list: 0 for the plain list, 1 for the scrollable
 * help panel, 2 for a hint message. tick does nothing until start has been called; after that it
 * counts frames, runs the message timers and repaints.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListCanvas extends Canvas
{
  // Layout
  private int baseY = IconCache.loadImage("/tab.png").getHeight() + 2; // top offset below tab bar
  private int rowHeight = 0; // computed in layout() from font metrics
  private final int listTop = baseY; // top Y of list region
  /**
   * Stays at 10 when the screen is too narrow for layout to leave any spare width.
   */
  private int columnWidth = 10; // computed in layout() from template string width

  private final int minLevel = 3;
  private final int bottomPad = 20;
  private final int sidePad = 15;

  /**
   * Set equal to pageSize by layout; it is also the length of visibleIds.
   */
  private int visibleRows = 0; // computed from screen size
  private int pageSize = 0; // computed from screen size
  private int screenWidth = 0; // computed in layout() from display width
  private int screenHeight = 0; // computed in layout() from display height
  // one row of four shades per theme
  public int palette[][] =
  {
  { 0xC2DAF5, 0x789EF2, 0x5688F2, 0x406EE7 },
  { 0xF4C2F5, 0xF278E2, 0xF256DD, 0xDC3CC6 },
  { 0xE2F5C2, 0xBDF489, 0xA1E760, 0x88DC3C },
  { 0xFFCEB8, 0xFFCE6B, 0xFFC349, 0xFFB519 } };

  public static int whiteColor = 0xFFFFFF;
  public static int blackColor = 0x000000;
  public static int borderColor = 0x515151;
  public static int highlightColor = 0x0000FF;

  //Theme
  public static int defaultTheme = 0;
  public static int themeOne = 1;
  public static int themeTwo = 2;
  public static int themeThree = 3;
  public static int themeCount = 4;
  /**
   * paint reads this again from settings on every frame.
   */
  public int theme = defaultTheme;

  public Command selectCommand;
  public Command backCommand;

  private int tickCount = 0;
  public int expandedMode = 1;

  public int category = 1;
  public int level = 10;
  private boolean firstReload = true;

  /**
   * Capacity passed to storage.collectIndices; only the first itemCount entries are valid, and
   * each is a record index within the current category.
   */
  private int[] itemIds = new int[500];
  /**
   * One slot per screen row; -1 marks an empty row.
   */
  private int[] visibleIds = null;
  private int visibleCount = 0;
  /**
   * The screen row of the selection, from 0 to pageSize-1, not the first visible item;
   * selectedIndex - scrollTop gives the index of the first visible item.
   */
  private int scrollTop = 0;
  private int itemCount = 0;
  private int selectedIndex = 0;
  /**
   * uin of the selected item; reload uses it to find the same contact again after the list has
   * been rebuilt.
   */
  private long selectedId = 0;
  public IconCache iconSet;
  private Image buffer = null;
  private Graphics bufferGraphics = null;

  public final int leftSoftKey = -6;
  public final int rightSoftKey = -7;
  public final int leftSoftKeyAlt = -21;
  public final int rightSoftKeyAlt = -22;
  public final int leftSoftKeyDefault = -6;
  public final int rightSoftKeyDefault = -7;
  public final int clearKey = -11;
  public final int leftSoftKeyFallback = -6;
  public final int rightSoftKeyFallback = -7;
  public int leftKeyCode = -6;
  public int rightKeyCode = -7;

  private boolean shown = false;

  public Font normalFont;
  public Font boldFont;
  public Font smallFont;
  /**
   * 0 is the plain list, 1 the help panel and 2 a hint message; the tip helpers show nothing
   * unless it is 0.
   */
  private int screenState;
  private int listScroll;
  private int listSize;
  private int visibleLines;
  public int margin;
  public int padding;
  public Vector hintLines;
  public Vector bodyLines;
  private Vector messageLines;
  private int messagePadding;
  /**
   * Net count of up and down moves; reaching pageSize in either direction shows the page-keys
   * hint.
   */
  private int hideCounter;
  /**
   * Net count of presses on keys 1 and 4; a value of ±3 shows the first/last-keys hint.
   */
  private int pressCounter;
  private boolean firstOpen;
  /**
   * The flags below start true and are cleared once the user has used the feature they hint at,
   * which stops that hint: showHint by key 5, holdPending by keys 1/4, keyPressedOnce by keys 3/6.
   */
  private boolean showHint;
  private boolean holdPending;
  private boolean keyPressedOnce;
  private boolean selectPending;
  /**
   * Ticks since the last key press; tick shows idle tips once this passes 120.
   */
  private int holdTicks;
  private boolean detailPending;
  private boolean listPending;
  /**
   * A value above 0 counts down in tick; -1 keeps the message up until a key is pressed.
   */
  private int messageTimer;
  private String message;
  /**
   * Countdown for the overlay started by showMessage; drawn only while screenState is 0.
   */
  private int messageTicks;
  private boolean started;

  public ListCanvas()
  {
    normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    screenState = 0;
    listScroll = 0;
    listSize = 0;
    visibleLines = 0;
    margin = 5;
    padding = 4;
    hintLines = null;
    bodyLines = null;
    messageLines = new Vector();
    messagePadding = 4;
    hideCounter = 0;
    pressCounter = 0;
    firstOpen = true;
    showHint = true;
    holdPending = true;
    keyPressedOnce = true;
    selectPending = true;
    holdTicks = 0;
    detailPending = true;
    listPending = true;
    messageTimer = 0;
    message = null;
    messageTicks = 0;
    started = false;
    // Soft-key codes must be set before any key event is handled.
    applyKeyLayout();
    selectCommand = new Command(KQQMIDlet.strings.optionsTitle, Command.SCREEN,
      1);
    backCommand = new Command(KQQMIDlet.strings.exitCommand, Command.BACK, 2);
    setFullScreenMode(true);
    // layout calls clampScroll, which calls rebuildVisible; itemCount is still 0 here, so it only
    // clears the rows.
    layout(getWidth(), getHeight());
    // Created after layout because only the paint methods use the icons.
    this.iconSet = new IconCache();
    this.iconSet.loadAll();
  }

  /**
   * Recomputes all UI dimensions from the passed width and height.
   * Should be called from sizeChanged.
   */
  private void layout(int width, int height)
  {
    this.screenWidth = width;
    this.screenHeight = height;
    // measure font for row height
    int fontHeight = normalFont.getHeight();
    // Example: a font height of 12 is raised to 14, giving rowHeight 20.
    if (fontHeight < 14)
    {
      fontHeight = 14; // ensure minimum height
    }
    rowHeight = fontHeight + 6;
    // measure template string width to determine column width
    int textWidth = normalFont.stringWidth(KQQMIDlet.strings.qqPlaceholderText);
    // Example: a screen width of 176 and a text width of 100 leave extra 62, so columnWidth is 20.
    // That width is used both as the icon indent and as the gap before the name.
    int extra = this.screenWidth - (textWidth + 14);
    if (extra > 0)
    {
      columnWidth = extra / 3;
    }
    // compute paging
    int usableHeight = this.screenHeight - bottomPad - listTop;
    pageSize = usableHeight / rowHeight;
    visibleRows = pageSize;
    // reallocate visible array
    this.visibleIds = new int[visibleRows];
    // ensure scroll values are valid
    clampScroll();
    // create the off-screen render buffer for the current screen dimensions
    this.buffer = Image.createImage(width, height);
    this.bufferGraphics = buffer.getGraphics();
  }

  private void applyKeyLayout()
  {
    // mobileType 0 and 2 use -6/-7, type 1 uses -21/-22, and any other value keeps the initial
    // -6/-7.
    if (KQQMIDlet.mobileType == 0)
    {
      leftKeyCode = -6;
      rightKeyCode = -7;
    }
    else if (KQQMIDlet.mobileType == 1)
    {
      leftKeyCode = -21;
      rightKeyCode = -22;
    }
    else if (KQQMIDlet.mobileType == 2)
    {
      leftKeyCode = -6;
      rightKeyCode = -7;
    }
  }

  // Recompute the layout on resize
  public void sizeChanged(int width, int height)
  {
    layout(width, height);
  }

  public void showNotify()
  {
    this.shown = true;
  }

  public void hideNotify()
  {
    this.shown = false;
  }

  public void setLevel(int value)
  {
    this.level = value;
  }

  public void keyRepeated(int keyCode)
  {
    // Only up and down auto-repeat, and they take the same path as a single press.
    switch (getGameAction(keyCode))
    {
    case UP:
    case DOWN:

      keyPressed(keyCode);
      break;
    }
  }

  public void keyPressed(int keyCode)
  {
    // Any key counts as activity and restarts the idle-tip countdown in tick.
    holdTicks = 0;
    if (screenState == 1)
    {
      switch (getGameAction(keyCode))
      {
      case UP:

        if (listScroll > 0)
        {
          listScroll--;
          repaint();
        }
        break;

      case DOWN:

        // listSize and visibleLines are worked out by drawTextPanel, so the scroll limit matches
        // the last panel drawn.
        if (listScroll < listSize - visibleLines)
        {
          listScroll++;
          repaint();
        }
        break;

      // Any other key closes the help panel and turns help off in settings, so the next reload
      // will not open it again.
      default:
        screenState = 0;
        KQQMIDlet.settings.setShortcutHelpEnabled(false);
        break;
      }
    }
    else
    {
      // Expired (0) and persistent (-1) messages close on any key; a message still counting down
      // stays. The key is handled normally in both cases.
      if (screenState == 2 && messageTimer <= 0)
      {
        screenState = 0;
        pressCounter = 0;
        hideCounter = 0;
      }
      if (!handleShortcutKey(keyCode))
      {
        // On mobileType 1 the soft keys are handled in keyReleased, so they are skipped here.
        if (KQQMIDlet.mobileType != 1 && keyCode == leftKeyCode)
        {
          onCommand(selectCommand, this);
        }
        else if (KQQMIDlet.mobileType != 1 && keyCode == rightKeyCode)
        {
          onCommand(backCommand, this);
        }
        else if (KQQMIDlet.mobileType == 2 && keyCode == clearKey)
        {
          onCommand(backCommand, this);
        }
        else if (KQQMIDlet.mobileType == 0 && keyCode == -5)
        {
          handleGameKey(getKeyCode(Canvas.FIRE));
        }
        else
        {
          handleGameKey(keyCode);
        }
      }
    }
  }

  public void keyReleased(int keyCode)
  {
    // Soft-key commands are raised on release only for mobileType 1; both signs of the key code
    // are accepted.
    if (KQQMIDlet.mobileType != 1)
    {
      return;
    }
    if (keyCode == leftKeyCode || keyCode == -leftKeyCode)
    {
      onCommand(selectCommand, this);
    }
    else if (keyCode == rightKeyCode || keyCode == -rightKeyCode)
    {
      onCommand(backCommand, this);
    }
  }

  private boolean handleShortcutKey(int keyCode)
  {
    // Returns false only for keys not listed here, which keyPressed then treats as soft keys or
    // game actions; key 8 is taken but does nothing.
    boolean handled = true;
    switch (keyCode)
    {
    case Canvas.KEY_STAR: // *
      
      // Each call to enableExpanded or disableExpanded reloads the list with the other mode.
      if (expandedMode == 0)
        enableExpanded();
      else
        disableExpanded();

      detailPending = false;
      break;

    case Canvas.KEY_POUND: // #
      // Acts as a toggle: the first press shows the session uin for 6 ticks, and a second press
      // while it is up hides it.
      if (messageTicks > 0)
      {
        messageTicks = 0;
      }
      else
      {
        showMessage(KQQMIDlet.session.uin);
      }
      listPending = false;
      break;

    case Canvas.KEY_NUM0: // 0

      // switch to the next theme
      KQQMIDlet.settings.setTheme((theme + 1) % themeCount);
      KQQMIDlet.settings.saveSettings();
      break;

    case Canvas.KEY_NUM1: // 1

      pageUp();
      // Each press of 1 lowers pressCounter and each press of 4 raises it, so mixed presses cancel
      // out. Three net presses in one direction suggest keys 3/6 instead.
      if (keyPressedOnce)
      {
        pressCounter--;
        if (pressCounter <= -3)
        {
          this.showTimedMessage(KQQMIDlet.strings.firstLastKeysHint, true);
          pressCounter = 0;
        }
      }
      holdPending = false;
      break;

    case Canvas.KEY_NUM2: // 2

      this.jumpToRecent();
      break;

    case Canvas.KEY_NUM3: // 3

      this.selectFirst();
      keyPressedOnce = false;
      break;

    case Canvas.KEY_NUM4: // 4

      pageDown();

      if (keyPressedOnce)
      {
        pressCounter++;
        if (pressCounter >= 3)
        {
          this.showTimedMessage(KQQMIDlet.strings.firstLastKeysHint, true);
          pressCounter = 0;
        }
      }
      holdPending = false;
      break;

    case Canvas.KEY_NUM5: // 5

      this.readNextMessage();
      showHint = false;
      break;

    case Canvas.KEY_NUM6: // 6

      this.selectLast();
      keyPressedOnce = false;
      break;

    case Canvas.KEY_NUM8: // 8
      break;

    default:
      handled = false;
      break;
    }

    return handled;
  }

  private void handleGameKey(int keyCode)
  {
    switch (getGameAction(keyCode))
    {
    case UP:

      // Moving scrollTop along with selectedIndex moves the highlight up the screen until it
      // reaches row 0; after that the window scrolls.
      if (this.hasPrevious() != 0)
      {
        selectedIndex--;
        if (scrollTop > 0)
        {
          scrollTop--;
        }
        clampScroll();
      }

      // Counted even at the ends of the list. Example: with pageSize 7, the seventh net move shows
      // the page-keys hint.
      if (holdPending)
      {
        hideCounter--;
        if (hideCounter <= 0 - pageSize)
        {
          this.showTimedMessage(KQQMIDlet.strings.pageKeysHint, true);
          hideCounter = 0;
        }
      }
      break;

    case DOWN:

      if (this.hasNext() != 0)
      {
        selectedIndex++;
        if (scrollTop < pageSize - 1)
        {
          scrollTop++;
        }
        clampScroll();
      }

      if (holdPending)
      {
        hideCounter++;
        if (hideCounter >= pageSize)
        {
          this.showTimedMessage(KQQMIDlet.strings.pageKeysHint, true);
          hideCounter = 0;
        }
      }
      break;

    case LEFT:

      this.previousCategory();
      break;

    case RIGHT:

      this.nextCategory();
      break;

    case FIRE:
      int current = this.currentId();
      if (current == -1)
        break;

      // Category 0 mixes types, so the item's type is looked up by uin; if the lookup fails, the
      // key does nothing.
      long id = KQQMIDlet.storage.getUin(this.category, current);

      int type = 0;
      // A category other than 0 overrides the type stored for the item.
      if (this.category == 0)
      {
        int[] item = KQQMIDlet.storage.findLocationByUin(id);
        if (item == null)
          break;
        type = item[0];
      }
      else
      {
        type = this.category;
      }

      // Type 3 opens the message dialog. Other types open a waiting message if the message box
      // holds one, and otherwise open chat input.
      if (type == 3)
      {
        KQQMIDlet.messageDialog.showMessagesFor(id);
      }
      else
      {
        if (KQQMIDlet.messageBox.indexOfMessage(id) >= 0)
        {
          KQQMIDlet.messageBox.openMessage(true, id);
          selectPending = false;
        }
        else
        {
          KQQMIDlet.chatInput.showInput(id, false);
        }
      }
      break;

    default:
      break;
    }

  }

  public void start()
  {
    this.started = true;
  }

  public void tick()
  {
    // Frames are counted only after start; the value of tickCount drives the blinking and shaking
    // in the paint methods.
    if (!this.started)
    {
      return;
    }

    this.tickCount++;
    // messageTicks counts down even while the canvas is hidden, but messageTimer and the idle tips
    // pause.
    if (this.messageTicks > 0)
    {
      this.messageTicks--;
    }
    if (this.shown)
    {

      if (this.messageTimer > 0)
      {
        this.messageTimer--;
      }
      if (KQQMIDlet.settings.isTipsEnabled())
      {
        holdTicks++;
        // After more than 120 idle ticks, the star hint is shown until key * is used and then the
        // hash hint until key # is used. Each stays up until a key is pressed, because
        // showTimedMessage with false sets the timer to -1.
        if (holdTicks > 120)
        {
          if (detailPending)
          {
            this.showTimedMessage(KQQMIDlet.strings.starKeyHint, false);
          }
          else if (listPending)
          {
            this.showTimedMessage(KQQMIDlet.strings.hashKeyHint, false);
          }
        }
      }
      this.repaint();
    }
  }

  public void reload()
  {
    // Only the first reload tries to open the help panel, and showHelp still checks the settings
    // flag.
    if (firstReload)
    {
      this.showHelp(KQQMIDlet.strings.shortcutHelpText);
    }

    this.itemCount = KQQMIDlet.storage.collectIndices(this.itemIds, this.category,
      this.expandedMode);
    // Puts the selection back on the contact with selectedId. If that contact is gone,
    // selectedIndex is kept and rebuildVisible lowers it when it is past the end.
    selectRecord(KQQMIDlet.storage.indexOf(this.category, selectedId));
    clampScroll();
    firstReload = false;
  }

  public void onCommand(Command command, Displayable target)
  {
    
    // Records the uin of the selected contact in settings, or 0 when the list is empty.
    if (command == this.selectCommand)
    {
        int id = this.currentId();
        if (id >= 0)
        {
          long messageId = 
            KQQMIDlet.storage.getUin(this.category, id);
          KQQMIDlet.settings.setCurrentId(messageId);
        }
        else
        {
          KQQMIDlet.settings.setCurrentId(0L);
        }
    }
    else if(command == this.backCommand)
    {
      // Asks for confirmation before exiting; settings is passed as the listener for the confirm
      // and cancel commands.
      KQQMIDlet.instance.showForm(KQQMIDlet.strings.qqLabel,
      KQQMIDlet.strings.confirmExitText, KQQMIDlet.settings, KQQMIDlet.settings.confirmExitCommand,KQQMIDlet.settings.cancelExitCommand);
      
    }
  }

  private void clampScroll()
  {
    // Keeps the selection row within the page, then always rebuilds the visible window.
    if (scrollTop < 0)
    {
      scrollTop = 0;
    }
    if (scrollTop >= this.pageSize)
    {
      scrollTop = this.pageSize - 1;
    }
    rebuildVisible(true);
  }

  private void rebuildVisible(boolean start)
  {
    int offset = 0;
    int length = 0;
    int newScroll = 0;
    // An empty list clears every row and the selected uin, and repaints.
    if (itemCount == 0)
    {
      visibleCount = 0;
      for (int i = 0; i < visibleRows; i++)
      {
        visibleIds[i] = -1;
      }
      selectedId = 0;
      repaint();
      return;
    }
    if (selectedIndex >= itemCount)
    {
      selectedIndex = itemCount - 1;
    }

    length = itemCount;
    // When everything fits on one page the window starts at item 0, so the selection row equals
    // selectedIndex.
    if (itemCount - offset < pageSize)
    {
      scrollTop = selectedIndex;
    }
    else
    {
      // offset is the first visible item. If the window would run past the end, it moves back and
      // scrollTop grows by the same amount. Example: with itemCount 10, pageSize 7, selectedIndex
      // 8 and scrollTop 3, offset is 5; 5+7 exceeds 10 by 2, so scrollTop becomes 5, offset 3, and
      // rows show items 3 to 9.
      offset = selectedIndex - scrollTop;
      if (offset < 0)
      {
        offset = 0;
        scrollTop = selectedIndex - offset;
      }
      if (offset + pageSize <= itemCount)
      {
        length = offset + pageSize;
      }
      else
      {
        newScroll = offset + pageSize - itemCount;
        scrollTop = scrollTop + newScroll;
        offset = itemCount - pageSize;
        length = itemCount;
      }
    }
    visibleCount = length - offset;
    for (int i = offset; i < length; i++)
    {
      visibleIds[i - offset] = itemIds[i];
    }

    // Rows past the last copied item are marked empty.
    for (int i = length; i < visibleRows; i++)
    {
      visibleIds[i] = -1;
    }

    int current = currentId();
    if (current >= 0)
      selectedId = KQQMIDlet.storage.getUin(category, current);
    else
      selectedId = 0;
    repaint();
  }

  private int hasPrevious()
  {
    if (selectedIndex > 0)
    {
      return 1;
    }
    return 0;
  }

  private int hasNext()
  { //for up down key
    if (selectedIndex + 1 < itemCount)
    {
      return 1;
    }

    return 0;
  }

  public int canScrollUp()
  { //for page down page up key
    // True when the first visible item (selectedIndex - scrollTop) is not item 0.
    if (selectedIndex - scrollTop > 0)
    {
      return 1;
    }

    return 0;
  }

  public int canScrollDown()
  { //for page down page up key
    // False once the first visible item has reached itemCount - pageSize. Example: with 10 items
    // and a page of 7, a first visible item of 3 means the window is already at the end.
    if (selectedIndex - scrollTop >= this.itemCount - this.pageSize)
    {
      return 0;
    }

    return 1;
  }

  public int currentId()
  {
    // Gives -1 for an empty list, because selectedIndex 0 is not less than an itemCount of 0.
    if (selectedIndex >= itemCount)
    {
      return -1;
    }

    return itemIds[selectedIndex];
  }

  private void selectCategory(int newCategory)
  {
    // Categories 0 to 3 match the four tabs drawn by drawTabs; a new category always starts from
    // its first item.
    if (newCategory >= 0 && newCategory <= 3)
    {
      category = newCategory;
      selectedIndex = 0;
      scrollTop = 0;
      reload();
      selectFirst();
    }
  }

  private void previousCategory()
  {
    if (this.category > 0)
    {
      selectCategory(category - 1);
    }
  }

  public void nextCategory()
  {
    if (this.category < 3)
    {
      selectCategory(category + 1);
    }
  }

  public void selectFirst()
  {
    // Does nothing when the list is empty.
    int current = this.currentId();
    if (current == -1)
      return;
    selectedIndex = 0;
    scrollTop = 0;
    clampScroll();
  }

  public void selectLast()
  {
    int current = this.currentId();
    if (current == -1)
      return;
    // Puts the highlight on the bottom row; clampScroll pulls it back when the list is shorter
    // than a page.
    selectedIndex = itemCount - 1;
    scrollTop = pageSize - 1;
    clampScroll();
  }

  public void jumpToRecent()
  {
    // lookup recent id
    long recentId = KQQMIDlet.messageBox.getNextUnreadId();
    if (recentId == 0)
      return;

    // get type & local id
    int[] loc = KQQMIDlet.storage.findLocationByUin(recentId);
    if (loc == null)
      return;

    // switch category based on type
    switch (loc[0])
    {
    case 1:
      selectCategory(1);
      // when collapsed (online only), expand to all friends unless the item state is 10 or 30
      if (expandedMode == 0)
      {
        short state = KQQMIDlet.storage.getStatus(loc[0], loc[1]);
        if (state == 10 || state == 30)
        {
          // stay collapsed
        }
        else
          this.enableExpanded();
      }
      break;
    case 2:
      selectCategory(2);
      break;
    default:
      return;
    }

    // Runs after any expand, because enableExpanded reloads itemIds and the record has to be
    // searched for in the new list.
    this.selectRecord(loc[1]);
    this.clampScroll();
    if (this.firstOpen)
    {
      this.firstOpen = false;
    }
  }

  private int selectRecord(int recordIndex)
  {
    // Linear search for the record index. selectedIndex is left unchanged when it is not found,
    // and scrollTop is not touched; clampScroll lines the window up later.
    for (int i = 0; i < itemCount; i++)
    {
      if (itemIds[i] == recordIndex)
      {
        this.selectedIndex = i;
        return 1;
      }
    }

    return 0;
  }

  public void pageUp()
  {
    if (this.canScrollUp() == 0)
    {
      return;
    }

    // Example: with pageSize 7, selectedIndex 10 and scrollTop 2, the selection moves to 3 with
    // the same row, so the window starts at item 1. If the new index falls above scrollTop, it
    // jumps straight to item 0.
    this.selectedIndex -= this.pageSize;
    if (selectedIndex < 0)
      selectedIndex = 0;
    if (this.selectedIndex < scrollTop)
    {
      scrollTop = 0;
      this.selectedIndex = 0;
    }

    clampScroll();
  }

  public void pageDown()
  {
    if (this.canScrollDown() == 0)
    {
      return;
    }

    // Example: with 10 items, pageSize 7, selectedIndex 4 and scrollTop 4, the index is capped at
    // 9. Then 10-9=1 is less than 7-4=3, so the selection goes to the last item on the bottom row.
    this.selectedIndex += this.pageSize;
    if (this.selectedIndex >= this.itemCount)
    {
      this.selectedIndex = this.itemCount - 1;
    }

    if (this.itemCount - this.selectedIndex < this.pageSize - scrollTop)
    {
      scrollTop = this.pageSize - 1;
      this.selectedIndex = this.itemCount - 1;
    }

    clampScroll();
  }

  public void enableExpanded()
  {
    this.expandedMode = 1;
    this.reload();
  }

  public void disableExpanded()
  {
    this.expandedMode = 0;
    this.reload();
  }

  public void readNextMessage()
  {
    KQQMIDlet.messageBox.openMessage(false, 0L);
  }

  public void paint(Graphics g)
  {
    // Refresh theme from settings so theme changes take effect without recreating canvas
    this.theme = KQQMIDlet.settings.getTheme();

    // Paint into the stored off-screen buffer
    this.drawTabs(this.bufferGraphics);
    this.drawItems(this.bufferGraphics);//list
    this.drawFooter(this.bufferGraphics);

    // Text panels are drawn over the list
    if (this.screenState == 1)
    {
      drawTextPanel(this.bufferGraphics);
    }
    else if (this.screenState == 2)
    {
      // A timer that has run out to 0 closes the message here and resets both hint counters; a
      // timer of -1 keeps it drawn.
      if (this.messageTimer != 0)
      {
        drawMessage(this.bufferGraphics);
      }
      else
      {
        this.screenState = 0;
        this.pressCounter = 0;
        this.hideCounter = 0;
      }
    }
    else if (this.messageTicks > 0)
    {
      drawOverlay(this.bufferGraphics);
    }

    // Copy the buffer to the screen
    g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  // Draw bottom bar and status icons
  private void drawFooter(Graphics g)
  {
    int x = 0;
    // The footer is exactly bottomPad (20) pixels tall: a 1-pixel border, a 3-pixel white strip
    // and four 4-pixel bands.
    int y = this.screenHeight - 20;

    int _x = x;
    int _y = y;
    int w = screenWidth;
    int h = 4;

    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    g.setColor(borderColor);
    g.drawLine(_x, _y, w, _y);
    _y++;

    // Alternates between 0 and 1 on each tick, so the footer icon blinks.
    int _shot = tickCount % 2;

    //bar
    g.setColor(whiteColor);
    g.fillRect(_x, _y, w, 3);
    _y += 3;

    for (int i = 0; i < 4; i++)
    {
      g.setColor(palette[theme][i]);
      g.fillRect(_x, _y, w, h);
      _y += h;
    }

    x = this.screenWidth / 2;
    y = this.screenHeight - 2;

    // Waiting system messages come first, then the first queued message's head icon; with neither,
    // the icon for level/10 is shown (level 10 gives icon 1).
    if (KQQMIDlet.messageBox.getSysMessageCount() > 0)// blinking
    {
      if ((_shot % 2) == 0)
      {
        g.drawImage(iconSet.getIcon(0), x, y, Graphics.BOTTOM | Graphics.HCENTER);

      }

      // Called on every frame while messages wait, but showTimedMessage returns unless screenState
      // is 0, so the hint comes back after each dismissal until key 5 clears showHint.
      if (this.showHint)
      {
        this.showTimedMessage(KQQMIDlet.strings.readSystemMessageHint, false);
      }
    }
    else
    {
      long msgId = KQQMIDlet.messageBox.getFirstMessageId();
      if (msgId > 0)
      {
        short iconId = KQQMIDlet.storage.getIconIdByUin(msgId);
        if (iconId < 0)
          iconId = 0;
        if ((_shot % 2) == 0)
        {
          g.drawImage(iconSet.getHeadIcon(iconId, 10),
            x, y, Graphics.BOTTOM | Graphics.HCENTER);

        }
        if (this.showHint)
        {
          this.showTimedMessage(KQQMIDlet.strings.readSystemMessageHint, false);
        }
      }
      else
      {
        int half = this.level / 10;
        g.drawImage(iconSet.getIcon(half), x, y, Graphics.BOTTOM | Graphics.HCENTER);
      }
    }

    g.drawImage(iconSet.getCornerImage(0), 0, this.screenHeight, Graphics.BOTTOM
      | Graphics.LEFT);
    g.drawImage(iconSet.getCornerImage(1), this.screenWidth, this.screenHeight,
      Graphics.BOTTOM | Graphics.RIGHT);
  }

  // Draw top bar
  private void drawTabs(Graphics g)
  {
    int x = 0;
    int y = 0;
    int width = this.screenWidth;
    int height = 3;

    int _x = x;
    int _y = y;

    g.setColor(whiteColor);
    // The background is 6 white pixels, four 3-pixel bands, a border line at y 18 and a 2-pixel
    // strip below it; the tab images are then drawn over it from the top.
    g.fillRect(_x, _y, width, 6);
    _y += 6;

    for (int i = 0; i < 4; i++)
    {
      g.setColor(palette[theme][i]);

      g.fillRect(_x, _y, width, height);
      _y += height;
    }

    g.setColor(borderColor);
    g.drawLine(_x, _y, width, _y);
    _y++;

    //sep
    g.setColor(palette[theme][0]);
    g.fillRect(_x, _y, width, 2);

    x = 0;
    y = 0;

    for (int i = 0; i < 4; i++)
    {
      //Color
      Image cache;
      // The tab for the current category gets the active image and the lightest shade.
      if (i == this.category)
      {
        cache = iconSet.getTabImage(i, true);
        g.setColor(palette[theme][0]);
      }
      else
      {
        cache = iconSet.getTabImage(i, false);
        g.setColor(palette[theme][1]);
      }
      //Draw cache
      int imageWidth = cache.getWidth();
      g.fillRect(x, y, imageWidth, IconCache.tabHeight);
      g.drawImage(cache, x, y, Graphics.TOP | Graphics.LEFT);

      //Have next
      x += imageWidth - 1;
    }

  }

  // Draw item list
  private void drawItems(Graphics g)
  {
    // Shake offsets chosen by tickCount % 4: rest, left and down, rest, right and down.
    int itemShot[][] =
    {
    { 0, 0, },
    { -3, 3, },
    { 0, 0, },
    { 3, 3, } };
    int shot = tickCount % 4;

    int _width = screenWidth;
    int _height = rowHeight;

    g.setFont(this.normalFont);

    //Foreach visible ID
    for (int row = 0; row < this.visibleCount; row++)
    {
      long id = KQQMIDlet.storage.getUin(this.category,
          visibleIds[row]);
      // A uin of 0 means storage no longer matches the cached rows; reload rebuilds them and asks
      // for another repaint, and this frame stops here.
      if (id == 0)
      {
        reload();
        return;
      }
      //Get row data
      short subType = KQQMIDlet.storage.getStatus(this.category,
          visibleIds[row]);
      short iconId = KQQMIDlet.storage.getIconId(this.category, visibleIds[row]);//icon type
      int x = this.columnWidth;
      int y = listTop + row * rowHeight;

      int _y = y;

      // scrollTop is the selection's screen row, so comparing it with row finds the highlighted
      // line.
      if (this.scrollTop == row)
      {
        g.setColor(this.palette[theme][0]);
        g.fillRect(0, _y, _width, _height);

        g.setColor(this.palette[theme][3]);
        int t = 10;
        g.fillRoundRect(1, _y, _width - 2, _height, t, t);
      }
      else
      {
        g.setColor(this.palette[theme][0]);
        g.fillRect(0, _y, _width, _height);
      }

      //Color
      y += 3;

      // shake the icon of items listed by the sync manager
      if (KQQMIDlet.messageBox.indexOfMessage(id) >= 0)
      {
        x += itemShot[shot][0];
        y += itemShot[shot][1];
      }

      //Draw icon
      g.drawImage(iconSet.getHeadIcon(iconId, subType), x, y, Graphics.TOP
        | Graphics.LEFT);
      //Draw filter
      if (subType == 30)
      {
        g.drawImage(iconSet.getOverlayImage(), x, y, Graphics.TOP | Graphics.LEFT);
      }

      if (this.scrollTop == row)
      {
        g.setColor(whiteColor);
      }
      else if (subType == 30)
      {
        g.setColor(highlightColor);
      }
      else
      {
        g.setColor(blackColor);
      }

      String str = KQQMIDlet.storage.getNickname(this.category,
          visibleIds[row]);

      // A contact with no nickname is shown by its uin.
      if (str.length() == 0)
        str = "" + id;

      g.drawString(str, x + 14 + this.columnWidth, y, Graphics.TOP
        | Graphics.LEFT);
    }

    // Fills the space between the last row and the footer, so rows left over from a longer list
    // are cleared.
    int rest = screenHeight - bottomPad - (listTop + visibleCount * rowHeight);
    if (rest > 0)
    {
      g.setColor(this.palette[theme][0]);
      g.fillRect(0, listTop + visibleCount * rowHeight, _width, rest);
    }

  }

  private void drawOverlay(Graphics g)
  {
    drawMessage(g);
  }

  private void drawTextPanel(Graphics g)
  {
    //draw pop focus
    int step = this.normalFont.getHeight();
    int x = this.margin;
    int y = this.margin;
    int width = this.screenWidth - 2 * this.margin;
    int height = this.screenHeight - 2 * this.margin;

    // Type 1 gets an opaque rounded white panel with black text; other types get a translucent
    // fill through drawRGB with alpha processing and white text.
    if (KQQMIDlet.mobileType == 1)
    {
      g.setColor(palette[theme][3]);
      int t = 10;
      g.fillRoundRect(x, y, width, height, t, t);

      g.setColor(whiteColor);
      g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, t, t);
      g.setColor(blackColor);
    }
    else
    {
      int[] shade = new int[width * height];
      for (int i = 0; i < shade.length; ++i)
      {
        // translucent background
        shade[i] = -1358954496;
      }
      g.drawRGB(shade, 0, width, x, y, width, height, true);
      g.setColor(blackColor);

      //draw edge
      g.drawRect(x, y, width - 2, height - 2);
      g.setColor(whiteColor);
    }

    //draw title
    g.setFont(this.boldFont);
    g.drawString(KQQMIDlet.strings.shortcutKeyTitle, x + width / 2, y + this.padding, Graphics.TOP | Graphics.HCENTER);
    y += (this.padding + this.boldFont.getHeight());

    //draw hint
    g.setFont(this.normalFont);
    int j = this.hintLines.size();
    // Hint lines are fixed at the bottom of the panel and the body scrolls in the space between
    // the title and the hints. visibleLines and listSize are worked out here for keyPressed to
    // use.
    int by = this.screenHeight - this.margin - this.padding - j * step;
    this.listSize = this.bodyLines.size();
    this.visibleLines = (by - y - this.padding) / step;

    //draw all line,each line
    for (int i = this.listScroll; i < this.listSize && i - this.listScroll < this.visibleLines; ++i)
    {
      g.drawString(new String((char[]) this.bodyLines.elementAt(i)), x
        + this.padding,
        y + this.padding + (i - this.listScroll) * step,
        Graphics.TOP | Graphics.LEFT);
    }

    // 255 << 16 is 0xFF0000, so the hint lines are drawn in red.
    g.setColor(255 << 16);
    for (int i = 0; i < j; ++i)
    {
      g.drawString(new String((char[]) this.hintLines.elementAt(i)), x
        + this.padding,
        by + i * step,
        Graphics.TOP | Graphics.LEFT);
    }

  }

  private void drawMessage(Graphics g)
  {//autohide message
    g.setFont(this.boldFont);
    int step = this.boldFont.getHeight();
    int lines = this.messageLines.size();

    // Calculate the size of the message
    int y = this.screenHeight - lines * step - 2 * this.messagePadding;
    int x = 0;
    int width = this.screenWidth;
    int height = this.screenHeight - y;

    // Draw the message box
    if (KQQMIDlet.mobileType == 1)
    {
      g.setColor(palette[theme][3]);

      int t = 10;
      // The extra 10 pixels of height put the lower rounded corners below the screen edge, so only
      // the top corners show.
      g.fillRoundRect(x, y, width, height + 10, t, t);
      g.setColor(whiteColor);
      g.fillRoundRect(x + 2, y + 2, width - 4, height + 10, t, t);
      g.setColor(blackColor);
    }
    else
    {

      int[] shade = new int[width * height];
      for (int i = 0; i < shade.length; ++i)
      {
        // translucent background
        shade[i] = -1358954496;
      }
      g.drawRGB(shade, 0, width, x, y, width, height, true);
      g.setColor(whiteColor);

    }

    for (int i = 0; i < lines; ++i)
    {
      //fill one line in list
      if (lines == 1)
      {
        g.drawString(new String((char[]) this.messageLines.elementAt(i)),
          width / 2, y + this.messagePadding + i * step,
          Graphics.TOP | Graphics.HCENTER);
      }
      else
      {
        g.drawString(new String((char[]) this.messageLines.elementAt(i)),
          x + this.messagePadding,
          y + this.messagePadding + i * step,
          Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  // Show a message for a few ticks
  public void showMessage(String message)
  {
    this.message = message;
    // Lasts 6 ticks and is drawn through drawOverlay only while no other panel is open.
    this.messageTicks = 6;
    this.messageLines = QqRecordTools.wrapText(this.message, this.boldFont,
      this.screenWidth - 2 * this.messagePadding,
      '\0', 0);
  }

  private void showHelp(String textBody)//show help panel
  {
    if (!KQQMIDlet.settings.isShortcutHelpEnabled())
    {
      return;
    }
    if (this.screenState != 0)
    {
      return;
    }
    // Both texts are wrapped to the panel's inner width, which is the screen minus the margins and
    // padding on each side.
    this.hintLines = QqRecordTools.wrapText(KQQMIDlet.strings.detailHelpHint,
      this.normalFont,
      this.screenWidth - 2 * (this.margin + this.padding),
      '\0', 0);
    this.bodyLines = QqRecordTools.wrapText(textBody, this.normalFont,
      this.screenWidth - 2 * (this.margin + this.padding),
      '\0', 0);
    this.screenState = 1;
  }

  private void showTimedMessage(String message, boolean dealy)
  {
    if (!KQQMIDlet.settings.isTipsEnabled())
    {
      return;
    }
    if (this.screenState != 0)
    {
      return;
    }
    // true gives a 6-tick message that paint closes when it runs out; false gives -1, which stays
    // until keyPressed closes it.
    if (dealy)
    {
      this.messageTimer = 6;
    }
    else
    {
      this.messageTimer = -1;
    }
    this.messageLines = QqRecordTools.wrapText(message, this.boldFont,
      this.screenWidth - 2 * this.messagePadding,
      '\0', 0);
    this.screenState = 2;
  }

}

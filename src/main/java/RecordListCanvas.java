/*
 * Draws a contact list for one of three categories on a Canvas, with a tab header, a scrolling
 * page of rows and a bottom status bar, and moves the selection in response to keys. reload pulls
 * the category's record indices from KQQMIDlet.storage into recordIds. refreshList then copies the
 * page window around the selection into visibleIds, which paint reads together with storage
 * status, icon and nickname data. selectedIndex is the position in recordIds and cursorOffset is
 * that row's place on screen, so selectedIndex - cursorOffset is always the first visible item.
 * After start, update must be called periodically to advance the blink tick and the message timer
 * and to repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 联系人列表画面
 * 左右方向切换分类，上下方向选择联系人
 */
public final class RecordListCanvas extends Canvas
        implements CommandListener
{
    /**
     * 构造方法
     */
    public RecordListCanvas()
    {
        // The command labels are read once here, so later changes to KQQMIDlet.strings do not
        // relabel them.
        okCommand = new Command(KQQMIDlet.strings.optionsTitle,
                                Command.SCREEN, 1);
        // Only backCommand and okCommand are added to this canvas; optionsCommand and
        // selectCommand are the cancel and confirm choices handed to the exit confirmation form in
        // commandAction.
        backCommand = new Command(KQQMIDlet.strings.exitCommand,
                                  Command.BACK, 2);
        optionsCommand = new Command(KQQMIDlet.strings.cancelCommand,
                                     Command.BACK, 2);
        selectCommand = new Command(KQQMIDlet.strings.okCommand,
                                    Command.SCREEN, 1);
        // 初始化
        layout();
        // 注册命令按钮
        this.addCommand(backCommand);
        this.addCommand(okCommand);
        // Commands on this canvas are routed to commandAction below.
        this.setCommandListener(this);
    }

    /**
     * 设置画面布局参数
     */
    private void layout()
    {
        // 获取画面宽度
        width = this.getWidth();
        // 获取画面高度
        height = this.getHeight();
        // 递推画面布局参数
        // 获取字体高度
        int fh = font.getHeight();
        // 每行高度
        if( fh < 14 )
        {
            // Rows are at least 16 pixels tall, and larger fonts get two pixels of padding, e.g. a
            // 15-pixel font gives 17-pixel rows.
            rowHeight = 16;
        }
        else
        {
            rowHeight = fh + 2;
        }
        // 底端栏高度
        bottomBarHeight = rowHeight;
        // 顶端分类栏高度
        if( fh < IconCache.tabHeight )
        {
            // The header must hold a tab icon, so it is one pixel taller than IconCache.tabHeight
            // when the font is shorter than a tab; otherwise it is the font height plus 4.
            headerHeight = IconCache.tabHeight + 1;
        }
        else
        {
            headerHeight = fh + 4;
        }
        // 计算列表项左侧边距
        int w = width
                - ( 14
                + font.stringWidth( KQQMIDlet.strings.qqPlaceholderText ) );
        // itemX is a third of the width left after a 14-pixel head column and the placeholder
        // text, e.g. width 176 and text width 80 leave 82, giving itemX 27; if nothing is left,
        // itemX keeps its previous value (10 at first).
        if( w > 0 )
        {
            itemX = w / 3;
        }
        // 浏览按钮链左侧边距
        w = width - ( IconCache.tabWidth * 3 + 2
                      + font.stringWidth( KQQMIDlet.strings.strangersGroupLabel ) );
        if( w > 0 )
        {
            // Half the leftover width centres the three tabs, a 2-pixel gap and the strangers
            // label; if they do not fit, leftMargin keeps its previous value (0 at first).
            leftMargin = w / 2;
        }
        // 屏幕行数
        pageSize = ( height - bottomBarHeight - headerHeight ) / rowHeight;
        // 屏幕行缓冲区大小
        rowBufferSize = pageSize;
        // The visible buffer holds exactly one page, and the page is the space between header and
        // bottom bar divided by rowHeight, e.g. (208 - 16 - 19) / 16 = 10 rows.
        visibleIds = new int[rowBufferSize];
    }
    /**
     * 设置消息框的消息内容
     * @param msg String
     */
    public final void setMessage( String msg )
    {
        message = msg;
        // Because update decrements messageTimer once per call, the text replaces the status icon
        // for MESSAGE_TIMEOUT updates.
        messageTimer = MESSAGE_TIMEOUT;
    }

    /**
     * 在底端栏居中绘制带红色描边的提示文字
     * @param g Graphics
     * @param y int
     */
    private void drawOutlinedText( Graphics g, int y )
    {
        // Red copies offset one pixel left, right, up and down, with white drawn last on top, give
        // white text with a red outline.
        g.setColor( colorRed );
        g.drawString( KQQMIDlet.strings.readMessageCommand, width / 2 - 1, y,
                      Graphics.HCENTER | Graphics.TOP );
        g.drawString( KQQMIDlet.strings.readMessageCommand, width / 2 + 1, y,
                      Graphics.HCENTER | Graphics.TOP );
        g.drawString( KQQMIDlet.strings.readMessageCommand, width / 2, y - 1,
                      Graphics.HCENTER | Graphics.TOP );
        g.drawString( KQQMIDlet.strings.readMessageCommand, width / 2, y + 1,
                      Graphics.HCENTER | Graphics.TOP );
        g.setColor( colorWhite );
        g.drawString( KQQMIDlet.strings.readMessageCommand, width / 2, y,
                      Graphics.HCENTER | Graphics.TOP );
    }


    /**
     * 屏幕描画
     * @param g Graphics
     */
    public final void paint( Graphics g )
    {
        // 设置字体
        g.setFont( font );
        // 起始横坐标
        int liX = leftMargin;
        // 当前聚焦按钮的横坐标
        int focusX = liX + category * IconCache.tabWidth;
        // 顶端分类栏分界线的纵坐标
        int top = headerHeight - 2;

        // 绘制顶端分类栏背景
        g.setColor( colorTable[theme][2] );
        // Each colorTable row is one theme; column 2 fills the header, the bottom bar and the
        // selected row, and column 0 fills the list background.
        g.fillRect( 0, 0, width, top );

        // 绘制按钮链分界线
        g.setColor( colorLine );
        g.fillRect( 0, top, width, 1 );

        // 绘制列表背景部分
        g.setColor( colorTable[theme][0] );
        // The list area runs from just below the header line down to the bottom separator.
        g.fillRect( 0, top + 1, width, height - bottomBarHeight - ( top + 1 ) );

        // 绘制底端分界线
        g.setColor( colorLine );
        g.fillRect( 0, height - bottomBarHeight, width, 1 );

        // 绘制底端命令栏背景色
        g.setColor( colorTable[theme][1 + 1] );
        g.fillRect( 0, height - bottomBarHeight + 1, width, bottomBarHeight - 1 );

        // 绘制当前聚焦按钮的背景
        g.setColor( colorTable[theme][0] );
        // The focused tab cell is filled in the list background colour so it joins the list below,
        // and focusX steps by tabWidth per category, e.g. category 2 starts 2 * tabWidth right of
        // leftMargin.
        g.fillRect( focusX, headerHeight - IconCache.tabHeight,
                    IconCache.tabWidth, IconCache.tabHeight );
        // 三个小图标
        g.drawImage( KQQMIDlet.listCanvas.iconSet.tabIcons,
                     liX + 3, top - 1, Graphics.LEFT | Graphics.BOTTOM );
        // 聚焦小图标
        g.drawImage( KQQMIDlet.listCanvas.iconSet.tabImage,
                     focusX, top + 1, Graphics.LEFT | Graphics.BOTTOM );
        // 聚焦小标题
        int tx = liX + IconCache.tabWidth * 3 + 2;
        // The category label sits right of the three tabs with a 2-pixel gap, bottom-anchored 4
        // pixels above the header's lower edge.
        int ty = headerHeight - 4;
        g.setColor( colorBlack );
        // Only categories 0 to 2 have a label; any other value draws none.
        switch( category )
        {
        case 0:
            g.drawString( KQQMIDlet.strings.onlinesGroupLabel, tx, ty,
                          Graphics.LEFT | Graphics.BOTTOM );
            break;
        case 1:
            g.drawString( KQQMIDlet.strings.myFriendsGroupLabel, tx, ty,
                          Graphics.LEFT | Graphics.BOTTOM );
            break;
        case 2:
            g.drawString( KQQMIDlet.strings.strangersGroupLabel, tx, ty,
                          Graphics.LEFT | Graphics.BOTTOM );
            break;
        }

        // 显示底端消息(或图标做动画)
        // 闪烁标记
        int blink = tick % 4;
        // 底端栏的纵坐标
        int statusy = height - bottomBarHeight;
        // 可以显示消息，则显示消息，否则显示图标
        if( messageTimer > 0 )
        {
            // A message set through setMessage takes priority over the status icon until its timer
            // runs out.
            g.setColor( colorWhite );
            g.drawString( message, width / 2, statusy + 1,
                          Graphics.HCENTER | Graphics.TOP );
        }
        // 可以显示图标动画
        else if( iconEnabled > 0 )
        {
            // Pending system messages come next: blink is even on two of every four ticks, so icon
            // 0 and the outlined read prompt alternate on each update.
            if( KQQMIDlet.messageBox.getSysMessageCount() > 0 )
            {
                if( blink % 2 == 0 )
                {
                    g.drawImage( KQQMIDlet.listCanvas.iconSet.getIcon( 0 ),
                                 width / 2, statusy + 1, Graphics.HCENTER | Graphics.TOP );
                }
                else
                {
                    drawOutlinedText( g, statusy + 1 );
                }
            }
            else
            {
                // With no system message, a positive first message id shows that sender's head
                // icon, alternating with the read prompt in the same way.
                long id = KQQMIDlet.messageBox.getFirstMessageId();
                if( id > 0 )
                {
                    // 显示最近一次聊过的人的头像
                    short flag = KQQMIDlet.storage.getIconIdByUin( id );
                    // A negative icon id from storage falls back to head icon 0.
                    if( flag < 0 )
                    {
                        flag = 0;
                    }
                    if( blink % 2 == 0 )
                    {
                        g.drawImage( KQQMIDlet.listCanvas.iconSet.getHeadIcon(
                                             flag,
                                             (short) 10 ), width / 2, statusy + 1,
                                     Graphics.HCENTER | Graphics.TOP );
                    }
                    else
                    {
                        drawOutlinedText( g, statusy + 1 );
                    }
                }
                else
                {
                    // When no message is waiting, the status icon is picked by level / 10, e.g.
                    // the initial level 10 selects icon 1.
                    Image img = KQQMIDlet.listCanvas.iconSet.getIcon(
                                        level / 10 );
                    g.drawImage( img, width / 2, statusy + 1, Graphics.HCENTER | Graphics.TOP );
                }
            }
        }

        // 闪烁时头像的偏移量
        int[][] col = {
                          {
                          0, 0}
                          ,
                          {
                          -2, 2}
                          ,
                          {
                          0, 0}
                          ,
                          {
                          2, 2}
                          };
        // 绘制列表内容
        // 每一行
        for( int i = 0; i < visibleCount; i++ )
        {
            // 列表项x,y坐标
            int posX = this.itemX;
            // Row i starts at headerHeight + i * rowHeight, e.g. row 2 with a 19-pixel header and
            // 16-pixel rows starts at y 51.
            int posY = headerHeight + i * rowHeight;
            // 状态
            short state = KQQMIDlet.storage.getStatus( category, visibleIds[i] );
            // 头像标记
            short flag = KQQMIDlet.storage.getIconId( category, visibleIds[i] );

            // 当前项是否聚焦了？
            boolean selected = cursorOffset == i;
            // The selected row gets a band in the header colour, and its text is later drawn
            // white.
            if( selected )
            {
                g.setColor( colorTable[theme][2] );
                g.fillRect( 0, posY - 1, this.width, rowHeight );
            }
            posY += 2;
            // 显示头像
            long id = KQQMIDlet.storage.getUin( category, visibleIds[i] );
            // Contacts with a waiting message wobble: col[blink] shifts the head icon by (0,0),
            // (-2,2), (0,0) and (2,2) over four ticks.
            if( KQQMIDlet.messageBox.indexOfMessage( id ) >= 0 )
            {
                // 如果当前用户在上一次聊过的用户中
                posX += col[blink][0];
                posY += col[blink][1];
            }
            g.drawImage( KQQMIDlet.listCanvas.iconSet.getHeadIcon( flag, state ),
                         posX, posY - 2, Graphics.TOP | Graphics.LEFT );
            // 设置文本颜色
            if( selected )
            {
                g.setColor( colorWhite );
            }
            else
            {
                // Unselected rows with status 30 are drawn blue, all other unselected rows black.
                if( state == 30 )
                {
                    g.setColor( colorBlue );
                }
                else
                {
                    g.setColor( colorBlack );
                }
            }
            // 显示文本
            String t = KQQMIDlet.storage.getNickname( category, visibleIds[i] );
            // A contact with an empty nickname is shown by its numeric uin instead.
            if( t.length() == 0 )
            {
                t = "" + id;
            }
            // The text starts past the 14-pixel head column plus itemX once more, and it moves
            // with the wobble because posX and posY already include the shift.
            g.drawString( t, posX + 14 + this.itemX,
                          posY - 1, Graphics.TOP | Graphics.LEFT );
        }
        System.gc();
    }

    /**
     * 长时间按键事件
     * @param keyCode int
     */
    public final void keyRepeated( int keyCode )
    {
        // Holding a key repeats only UP and DOWN movement; the digit keys, paging, category
        // switching and FIRE act once per press in keyPressed.
        int action = getGameAction( keyCode );

        // 分析游戏操作
        switch( action )
        {
        case Canvas.UP:
            if( canMoveUp() != 0 )
            {
                // 选择上一个项目
                selectedIndex--;
                // The cursor row moves up with the selection until it reaches the top row; after
                // that the page scrolls instead, because refreshList takes the first visible item
                // as selectedIndex - cursorOffset.
                if( cursorOffset > 0 )
                {
                    cursorOffset--;
                }
                // 更新可视区域内容
                refreshList();
            }
            break;
        case Canvas.DOWN:
            if( canMoveDown() != 0 )
            {
                // 选择下一个项目
                selectedIndex++;
                // The cursor stops at the last page row, pageSize - 1, and further moves scroll
                // the page down.
                if( cursorOffset < pageSize - 1 )
                {
                    cursorOffset++;
                }
                // 更新可视区域内容
                refreshList();
            }
            break;
        }
    }

    /**
     * 处理按键事件
     */
    public final void keyPressed( int keyCode )
    {
        // 记录按键
        switch( keyCode )
        {
        // 数字&字符键
        case '0':
            // Key '0' cycles the theme through the themeCount rows of colorTable, wrapping from 3
            // back to 0; the change shows on the next repaint from update.
            theme = ( theme + 1 ) % themeCount;
            return;
        // The digit keys return here so that getGameAction, which can also map digits to
        // directions or FIRE, never handles them a second time.
        case Canvas.KEY_NUM1:
            pageUp();
            return;
        case Canvas.KEY_NUM3:
            selectFirst();
            return;
        case Canvas.KEY_NUM4:
            pageDown();
            return;
        case Canvas.KEY_NUM6:
            selectLast();
            return;
        case Canvas.KEY_NUM2:
            jumpToRecent();
            return;
        case Canvas.KEY_NUM5:
            readNextMessage();
            return;
        case Canvas.KEY_NUM8:
            // Key 8 is consumed without effect, so it is not turned into a game action below.
            return;
        case Canvas.KEY_STAR:
            // Star toggles expandedMode, and the current category is reloaded with the other mode.
            if( expandedMode == 0 )
            {
                enableExpanded();
            }
            else
            {
                disableExpanded();
            }
            return;
        }

        // 分析游戏操作
        switch( getGameAction( keyCode ) )
        {
        // Same one-step movement as in keyRepeated.
        case Canvas.UP:
            if( canMoveUp() != 0 )
            {
                // 选择上一个项目
                selectedIndex--;
                if( cursorOffset > 0 )
                {
                    cursorOffset--;
                }
                // 更新可视区域内容
                refreshList();
            }
            break;
        case Canvas.DOWN:
            if( canMoveDown() != 0 )
            {
                // 选择下一个项目
                selectedIndex++;
                if( cursorOffset < pageSize - 1 )
                {
                    cursorOffset++;
                }
                // 更新可视区域内容
                refreshList();
            }
            break;
        // LEFT and RIGHT switch category one step at a time without wrapping.
        case Canvas.LEFT:
            previousCategory();
            break;
        case Canvas.RIGHT:
            nextCategory();
            break;
        case Canvas.FIRE:
            int index;
            // 如果没有选中任何项目
            if( ( index = getSelectedRecord() ) == -1 )
            {
                break;
            }
            long id = KQQMIDlet.storage.getUin( category, index );
            // FIRE opens the entry's waiting message when the message box holds one, otherwise
            // opens the chat input for it.
            if( KQQMIDlet.messageBox.indexOfMessage( id ) >= 0 )
            {
                KQQMIDlet.messageBox.openMessage(
                        true, id );
            }
            else
            {
                KQQMIDlet.chatInput.showInput(
                        id, false );
            }
            break;
        }
    }

    /**
     * 启动定时器
     */
    public final void start()
    {
        // update returns at once until this runs, so the tick and the message timer stay frozen
        // before start.
        running = true;
    }

    /**
     * 定时刷新画面
     */
    public final void update()
    {
        if( !running )
        {
            return;
        }

        // tick drives the four-step blink cycle in paint; messageTimer counts down the updates
        // left for the current message.
        tick++;
        if( messageTimer > 0 )
        {
            --messageTimer;
        }

        // 画面重绘
        this.repaint();
    }

    /**
     * 判断指定用户是否位于第1分类中
     * @param uin String
     * @return boolean true:是的，false:不是
     */
    public static boolean isFriend( String uin )
    {
        // 查找用户所在的分类及位置
        int[] pos = KQQMIDlet.storage.getLocationByUid( uin );
        if( pos != null )
        {
            // pos[0] is compared as the category; a null location returns false.
            if( pos[0] == 1 )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 重新载入当前分类
     */
    public final void reload()
    {
        // 选择指定分类的成员
        itemCount = KQQMIDlet.storage.collectIndices( recordIds,
                category, expandedMode );
        // 选择指定用户为选择项
        selectRecord( KQQMIDlet.storage.indexOf( category, selectedId ) );
        // 更新列表画面
        refreshList();

        /// 首次调用阶段不作用
        initialized = false;
    }

    /**
     * 处理命令事件
     * @param c Command
     * @param d Displayable
     */
    public final void commandAction( Command c, Displayable d )
    {
        // Any exception from the calls below is caught and ignored, so the screen stays as it was.
        try
        {
            if( c == okCommand )
            {
                int id;
                // okCommand stores the selected contact's uin as the current id, or 0 when nothing
                // is selected.
                if( ( id = getSelectedRecord() ) >= 0 )
                {
                    KQQMIDlet.settings.setCurrentId(
                            KQQMIDlet.storage.
                            getUin( category, id ) );
                    return;
                }
                KQQMIDlet.settings.setCurrentId( 0L );
            }
            else if( c == backCommand )
            {
                // backCommand shows an exit confirmation form with selectCommand to confirm and
                // optionsCommand to cancel, returning here afterwards.
                KQQMIDlet.instance.showForm( KQQMIDlet.strings.qqLabel,
                                             KQQMIDlet.strings.confirmExitText, this, selectCommand,
                                             optionsCommand );
            }
            else if( c == optionsCommand )
            {
                // Cancelling the exit form returns to this list.
                KQQMIDlet.display.setCurrent( this );
            }
            else if( c == selectCommand )
            {
                // 停止定时器
                KQQMIDlet.storage.disableAutoRefresh();
                // 不再需要保持聊天状态
                KQQMIDlet.messageBox.disablePolling();
                // 停止心跳任务
                KQQMIDlet.heartbeat.stopPolling();

                // Storage refresh, message polling and the heartbeat are stopped before the logout
                // request starts, and the progress form is given no commands.
                KQQMIDlet.instance.showForm( KQQMIDlet.strings.qqLabel,
                                             KQQMIDlet.strings.logoutProcessingText, this, null, null );

                // 指定网络连接处理器
                KQQMIDlet.session.logout(
                        KQQMIDlet.settings );
            }
        }
        catch( Exception e )
        {}
    }

    /**
     * 刷新可视区域内容
     */
    private void refreshList()
    {
        int start;
        int end;

        // An empty list marks every buffer slot -1 and drops the remembered selection.
        if( itemCount == 0 )
        {
            visibleCount = 0;
            for( int i = 0; i < rowBufferSize; i++ )
            {
                visibleIds[i] = -1;
            }

            // 清除选择项
            selectedId = 0;
            this.repaint();
            return;
        }

        // 重新设置合法范围
        if( selectedIndex >= itemCount )
        {
            // Clamps the selection after the list shrinks, e.g. index 12 with 10 items becomes 9.
            selectedIndex = itemCount - 1;
        }

        start = 0;
        end = itemCount;
        // When all items fit on one page, the window starts at 0 and the cursor row equals
        // selectedIndex.
        if( itemCount - start < pageSize )
        {
            // 可视行数小于一屏
            // 移动滚动条到选择项
            cursorOffset = selectedIndex;
        }
        else
        {
            // 可视行数大于等于一屏

            // 计算
            start = selectedIndex - cursorOffset;
            // 恢复下界
            if( start < 0 )
            {
                // A cursor row deeper than the selection would start the window before item 0, so
                // the window starts at 0 and the cursor is set to the selection.
                start = 0;
                cursorOffset = selectedIndex - start;
            }

            // 计算成员索引范围
            if( ( end = start + pageSize ) <= itemCount )
            {
                end = start + pageSize;
            }
            else
            {
                // A window that would run past the end is pulled back to end at itemCount, and the
                // cursor moves down by the overshoot, e.g. 20 items, page 6, selectedIndex 17 and
                // cursorOffset 0 give start 17 and overshoot 3, so start becomes 14 and
                // cursorOffset 3.
                cursorOffset += start + pageSize - itemCount;
                start = itemCount - pageSize;
                end = itemCount;
            }
        }

        // 更新可视行数
        visibleCount = end - start;

        // 将可视行范围内的成员索引放入列表缓存区
        for( int i = start; i < end; i++ )
        {
            // Each row slot holds a storage record index, which paint passes to storage with the
            // current category.
            visibleIds[i - start] = recordIds[i];
        }
        for( int i = end; i < rowBufferSize; i++ )
        {
            // Slots after the last visible item are marked -1.
            visibleIds[i] = -1;
        }

        // 记录选择项(首次reload完成前不执行)
        if( !initialized )
        {
            // initialized starts true and reload clears it after its first refreshList, so
            // selectedId is tracked only from then on; reload uses it to reselect the same contact
            // after rebuilding the list.
            int id;
            if( ( id = getSelectedRecord() ) >= 0 )
            {
                selectedId = KQQMIDlet.storage.getUin( category, id );
            }
            else
            {
                selectedId = 0;
            }
        }

        this.repaint();
    }

    /**
     * 是否能向上移动列表的聚焦项(非循环移动，以首行和末行做边界)
     * @return int
     */
    private int canMoveUp()
    {
        // Returns 1 or 0 instead of a boolean; callers compare the result with 0.
        if( selectedIndex > 0 )
        {
            return 1;
        }
        return 0;
    }

    /**
     * 是否能向下移动列表的聚焦项(非循环移动，以首行和末行做边界)
     * @return int
     */
    private int canMoveDown()
    {
        if( selectedIndex + 1 < itemCount )
        {
            return 1;
        }
        return 0;
    }

    /**
     * 是否能向上翻页(以首页和末页做边界)
     * @return int
     */
    private int canPageUp()
    {
        // Paging up is possible only when the first visible item, selectedIndex - cursorOffset, is
        // not item 0.
        int pageStart = selectedIndex - cursorOffset;
        if( pageStart > 0 )
        {
            return 1;
        }
        return 0;
    }

    /**
     * 是否能向下翻页(以首页和末页做边界)
     * @return int
     */
    private int canPageDown()
    {
        // Paging down is allowed only while the first visible item is before itemCount - pageSize,
        // e.g. 20 items and a page of 6 block it once the window starts at 14; a list shorter than
        // a page never allows it.
        int pageEnd = selectedIndex - cursorOffset;
        if( pageEnd >= itemCount - pageSize )
        {
            return 0;
        }
        return 1;
    }

    /**
     * Returns a storage record index, not a list position; callers pair it with the current
     * category when they query storage.
     */
    public final int getSelectedRecord()
    {
        // Returns the record index from recordIds, or -1 when the list is empty or the index
        // is out of range.
        if( selectedIndex >= itemCount )
        {
            return -1;
        }
        return recordIds[selectedIndex];
    }

    /**
     * 设置当前分类
     * @param category int
     */
    private void setCategory( int category )
    {
        // Out-of-range categories are ignored. The selection is reset before reload so an old
        // position is not reused, and selectFirst then returns to the top even if reload
        // reselected the previous contact.
        if( ( category >= 0
              && category < 3 ) )
        {
            this.category = category;
            selectedIndex = 0;
            cursorOffset = 0;
            reload();
            selectFirst();
        }
    }

    private void previousCategory()
    {
        // Category changes do not wrap: LEFT at category 0 and RIGHT at category 2 do nothing.
        if( category > 0 )
        {
            setCategory( category - 1 );
        }
    }

    private void nextCategory()
    {
        if( category < 2 )
        {
            setCategory( category + 1 );
        }
    }

    /**
     * 选定第一个成员
     */
    public final void selectFirst()
    {
        // 如果没有可选的项目
        {
            int id;
            // The -1 check skips the reset when the list is empty.
            if( ( id = getSelectedRecord() ) == -1 )
            {
                return;
            }

            selectedIndex = 0;
            cursorOffset = 0;
            refreshList();
        }
    }

    /**
     * 选定最后一个成员
     */
    private void selectLast()
    {
        // 如果没有可选的项目
        {
            int id;
            if( ( id = getSelectedRecord() ) == -1 )
            {
                return;
            }
            selectedIndex = itemCount - 1;
            // Putting the cursor on the last page row makes refreshList show the last full page;
            // when every item fits on one page, refreshList sets the cursor to the selection
            // instead.
            cursorOffset = pageSize - 1;
            refreshList();
        }
        return;
    }

    /**
     * 选中最近聊过的用户
     */
    private void jumpToRecent()
    {
        long id = KQQMIDlet.messageBox.getFirstMessageId();
        // A zero first message id leaves the list unchanged.
        if( id == 0 )
        {
            return;
        }
        // 查找该ID
        int[] pos = KQQMIDlet.storage.findLocationByUin( id );
        if( pos == null )
        {
            return;
        }
        // 切换到该用户所在的分类
        switch( pos[0] )
        {
        // Only contacts in categories 1 and 2 are jumped to; any other category returns without
        // changing the list.
        case 1:
            setCategory( 1 );
            if( expandedMode == 0 )
            {
                // In category 1 with expanded mode off, a status other than 10 or 30 switches
                // expanded mode on, which reloads the list before the contact is selected.
                short state = KQQMIDlet.storage.getStatus( pos[0], pos[1] );
                if( state != 10 &&
                    state != 30 )
                {
                    enableExpanded();
                }
            }
            break;
        case 2:
            setCategory( 2 );
            break;
        default:
            return;
        }
        // setCategory left the cursor on row 0, so the contact appears at the top of the page
        // unless refreshList pulls the window back; if it is not in recordIds, the first item
        // stays selected.
        selectRecord( pos[1] );
        refreshList();
    }

    /**
     * 在成员索引中查找指定记录并选中
     */
    private int selectRecord( int recordIndex )
    {
        // Linear search over the current items; selectedIndex changes only on a match, and
        // cursorOffset is left for refreshList to correct.
        for( int i = 0; i < itemCount; i++ )
        {
            if( recordIds[i] == recordIndex )
            {
                selectedIndex = i;
                return 1;
            }
        }
        return 0;
    }

    /**
     * 向上翻一页
     */
    private void pageUp()
    {
        if( canPageUp() == 0 )
        {
            return;
        }

        // 选择向上翻一页的项目
        selectedIndex -= pageSize;

        // 恢复合法范围
        if( selectedIndex < 0 )
        {
            // Clamps to the first item when fewer than a page of items lie above.
            selectedIndex = 0;
        }

        // 重新定位滚动条
        if( selectedIndex < cursorOffset )
        {
            // If the new index is above the cursor row, the window would start before item 0, so
            // selection and cursor both go to the top, e.g. selectedIndex 4, cursor 2 and page 6
            // give -2, clamped to 0, then both become 0.
            cursorOffset = 0;
            selectedIndex = cursorOffset;
        }

        // 画面重绘
        refreshList();
    }

    /**
     * 向下翻一页
     */
    private void pageDown()
    {
        if( canPageDown() == 0 )
        {
            return;
        }

        // 选择向下翻一页的项目
        selectedIndex += pageSize;

        // 恢复合法范围
        if( selectedIndex >= itemCount )
        {
            // Clamps to the last item when fewer than a page of items lie below.
            selectedIndex = itemCount - 1;
        }

        // 重新定位滚动条
        if( itemCount - selectedIndex < pageSize -
            cursorOffset )
        {
            // If fewer items remain below the new index than rows below the cursor, the last item
            // is selected on the bottom row, e.g. 20 items, page 6, index 10 and cursor 0 give 16,
            // and 4 < 6, so index becomes 19 and cursor 5.
            cursorOffset = pageSize - 1;
            selectedIndex = itemCount - 1;
        }

        // 画面重绘
        refreshList();
        return;
    }

    /**
     * 进入展开模式
     */
    private void enableExpanded()
    {
        // reload collects the category again with the new mode and tries to keep selectedId
        // selected.
        expandedMode = 1;
        reload();
    }

    /**
     * 退出展开模式
     */
    private void disableExpanded()
    {
        expandedMode = 0;
        reload();
    }


    /**
     * 显示下一条消息（先显示待读的系统消息）
     */
    private static void readNextMessage()
    {
        // With false and id 0, messageBox chooses which message to open.
        KQQMIDlet.messageBox.openMessage(
                false, 0L );
    }

    /** 每行高度 */
    private int rowHeight = 16;
    /** 顶端分类栏高度 */
    private int headerHeight = 19;
    /** 图标的x坐标 */
    private int itemX = 10;
    /** 底端栏高度 */
    private int bottomBarHeight = 14;
    /** 按钮链的左侧边距 */
    private int leftMargin = 0;

    /** 可视区缓冲区 */
    private int rowBufferSize = 10;
    /** 页尺寸 */
    private int pageSize = 6;

    /** 屏幕宽度 */
    public int width = 160;
    /** 屏幕高度 */
    public int height = 120;

    /** 确定按钮 */
    public Command okCommand = null;
    /** 返回按钮 */
    public Command backCommand = null;
    /** 取消按钮 */
    public Command optionsCommand = null;
    /** 选择按钮 */
    public Command selectCommand = null;

    /** 定时器刻度 */
    private int tick = 0;

    /** 展开模式(1:展开, 0:收起) */
    public int expandedMode = 1;

    /** 当前分类 */
    public int category = 1;
    /** 状态栏图标等级 */
    public int level = 10;
    /** 状态栏图标显示标志 */
    private int iconEnabled = 1;
    /** 底端栏消息 */
    private String message = null;
    /** 消息显示计时器 */
    private int messageTimer = 0;
    /** 初始化完成标志 */
    private boolean initialized = true;

    /** 成员索引缓冲 */
    public int[] recordIds = new int[500];
    /** 可视区缓冲 */
    public int[] visibleIds = null;

    /// 可视行数及聚焦行在可视区中的位置
    private int visibleCount = 0;
    /**
     * Row of the selection within the page, from 0 to pageSize - 1.
     */
    private int cursorOffset = 0;
    /// 项目数量
    private int itemCount = 0;
    /// 项目被选择位置索引,id
    private int selectedIndex = 0;
    /**
     * Uin of the selected contact, used by reload to reselect it; 0 means none.
     */
    private long selectedId = 0;

    /** 字体 */
    public Font font = Font.getFont( Font.FACE_SYSTEM,
                                     Font.STYLE_PLAIN, Font.SIZE_SMALL );

    /** 颜色表 */
    public int[][] colorTable =
              {
              // 明快蓝
              {
              0xC2DAF5, 0x789EF2, 0x5688F2, 0x406EE7}
              ,
              // 渐变粉
              {
              0xF4C2F5, 0xF278E2, 0xF256DD, 0xDC3CC6}
              ,
              // 清新绿
              {
              0xE2F5C2, 0xBDF489, 0xA1E760, 0x88DC3C}
              ,
              // 金色年华
              {
              0xFFCEB8, 0xFFCE6B, 0xFFC349, 0xFFB519}

    };

    /** 白色 */
    public static int colorWhite = 0xFFFFFF;
    public static int colorBlack = 0x000000;
    /** 分割线的颜色   */
    public static int colorLine = 0x515151;

    public static int colorBlue = 0x0000FF;
    public static int colorRed = 0xFF0000;

    // 默认色彩
    public static int themeDefault = 0;
    // 保存风格色彩的数量
    public static int themeCount = 4;
    // 当前风格的色彩
    public int theme = themeDefault;

    // 接收消息的措辞的显示
    private static final int MESSAGE_TIMEOUT = 6;


    // 定时器启动标志
    private boolean running = false;
}

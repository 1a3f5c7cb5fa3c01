/*
 * Takes message responses from the server, sorts them into a chat queue and a system-message
 * queue, and shows them one at a time on an inner scrollable canvas. handleResult reads the CMD
 * and RES fields of a response and passes each message to onMessage. onMessage dispatches on the
 * numeric type: chat text goes through handleComMessage to storeMessage, notices go to
 * queueSysMessage, and status changes go to Heartbeat. openMessage later drains the queues, and
 * readMessage removes the pair it shows. While polling is enabled, tick calls
 * session.fetchMessages, and every method that adds to or removes from a queue is synchronized.
 */
import java.util.Calendar;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 消息显示框
public class MessageBox implements CommandListener , ResponseListener
{                     
  /**
   * backCommand is built as Command.BACK and leads back to the account screen; replyCommand is
   * built as Command.SCREEN and opens the reply box for the sender. commandAction matches them by
   * reference, so keep these instances.
   */
  public Command  backCommand = null ;
  public Command  replyCommand = null ;

  private Timer timer = null;

  // 存储所有消息队列：uin+msg
  private Vector messageQueue = null ;
  /**
   * Flat queue read in threes (type, sender number, text); readSysMessage takes from the front, so
   * prompts come out in arrival order.
   */
  private Vector sysMessageQueue = null ;
  // 消息个数
  private int messageCount = 0 , sysMessageCount = 0 ;
  // 计数器
  private int tickCounter = 0 ;
  // 当前显示消息的UIN
  private long currentMessageId ;
  // 上一条读信息的UIN
  private long lastReadId = 0 ;        
  // 上一个显示框
  private Displayable currentDisplayable = null ;

  // 显示消息的画布
  public MessageCanvas messageCanvas ;

  // 系统信息面板
  private AckAdMsg sysMessagePanel = null ;

  // 是否是空闲状态
  private boolean idleFlag = false ;
  // 状态常量
  private final int stateOne = 1 ;
  private final int stateTwo = 2 ;
  private final int stateThree = 3 ;

  // 是否轮询
  private boolean polling = false ;

  // 构造函数
  public MessageBox()
  {
    // A lower priority number ranks higher, so where the device orders commands, reply (1) comes
    // before back (3).
    backCommand = new Command( KQQMIDlet.strings.backCommand , Command.BACK , 3 ) ;
    replyCommand = new Command( KQQMIDlet.strings.replyCommand , Command.SCREEN , 1 ) ;

    // 初始化消息显示画布
    messageCanvas = new MessageCanvas() ;
  }

  // 消息显示画布
  public class MessageCanvas extends Canvas
  {
      // TextBox lines
      private Vector lines ;
      /**
       * firstLine is the index of the top wrapped line on screen and lineCount is the total from
       * wrapText; visibleLines is recomputed by each paint and limits downward scrolling.
       */
      private int firstLine , lineCount , visibleLines ;
      private int lineHeight ;

      /**
       * Slots 0 to 2 hold the commands added by the last show so they can be removed before the
       * next ones are added.
       */
      private Command [] commands = new Command [3] ;
      private int commandCount = 0 ;
      /**
       * Read once at construction and kept current by sizeChanged; used for fitting the title,
       * wrapping and painting.
       */
      private int canvasWidth = getWidth() , canvasHeight = getHeight() ;

      // Header information（标题信息）
      private String titleText ;
      private int titleWidth , titleHeight ;
      private short iconType , status ;
      private String nickname ;
      /**
       * Zero means the header still has to be drawn; after drawing it holds the y where content
       * starts, which is the title height plus the one-pixel border.
       */
      private int headerHeight = 0 ;

      /**
       * Replaced in show by the medium plain system font, which is then used both to wrap and to
       * draw, so measured and drawn widths agree.
       */
      private Font normalFont = KQQMIDlet.listCanvas.normalFont ;

      private Font boldFont = KQQMIDlet.listCanvas.boldFont ;

      /**
       * Clearing headerHeight makes the first paint after the canvas is shown again redraw the
       * header.
       */
      public void hideNotify()
      {
        headerHeight = 0 ;
      }

      public void sizeChanged( int width , int height )
      {
        canvasWidth = width ;
        canvasHeight = height ;
      }
      // 真正设置消息的地方
      public void show( long uin , String title , String message ,
                        CommandListener listener ,
                        Command c1 , Command c2 , Command c3 )
      {
        // Reset so the first paint of this message draws the new header.
        headerHeight = 0 ;

        // Status and icon id choose the head icon in drawHeader; status 30 also adds the overlay
        // image.
        status = KQQMIDlet.storage.getStatusByUin( uin ) ;
        iconType = KQQMIDlet.storage.getIconIdByUin( uin ) ;
        nickname = KQQMIDlet.storage.getNicknameByUin( uin ) ;

        titleText = nickname + " - " + title ;
        // 标题信息
        titleWidth = boldFont.stringWidth( titleText ) ;
        // The title is drawn at x=18, so it fits only if its width plus 18 stays within the
        // canvas; e.g. width 100 on a 110-pixel canvas gives 118 > 110, so the nickname is
        // dropped.
        if( titleWidth + 14 + 4 > canvasWidth )
        {
          titleText = " - " + title ;
          titleWidth = boldFont.stringWidth( titleText ) ;
        }
        titleHeight = boldFont.getHeight() ;
        // The bar is at least 17 pixels tall: bold font height 12 gives 17, height 16 gives 19.
        if( titleHeight > 14 )
          titleHeight = titleHeight + 3 ;
        else titleHeight = 17 ;

        normalFont = Font.getFont( Font.FACE_SYSTEM , Font.STYLE_PLAIN , Font.SIZE_MEDIUM ) ;
        lineHeight = normalFont.getHeight() ;
        // 对消息进行分行处理
        lines = QqRecordTools.wrapText( message , normalFont , canvasWidth ,
                           QqRecordTools.escapeChar , IconCache.emojiWidth ) ;
        // Rows are at least as tall as an emoji icon, so icons on adjacent rows do not run into
        // each other.
        if( lineHeight < IconCache.emojiWidth )
          lineHeight = IconCache.emojiWidth ;

        // Initialize state
        firstLine = 0 ;
        lineCount = lines.size() ;
        visibleLines = 0 ;

        // 设置显示的信息对应的按键
        // 删除所有位于底部的按键：设置为初始化
        for( int i = 0; i < commandCount; i++ )
        {
          // Commands from the previous show are removed before the new ones are added.
          removeCommand( commands [i] ) ;
        }
        commandCount = 0 ;                                                                     
        if( c1 != null )
        {
          addCommand( c1 ) ;
          commands [0] = c1 ;
          commandCount++ ;
        }
        if( c2 != null )
        {
          addCommand( c2 ) ;
          commands [1] = c2 ;
          commandCount++ ;
        }
        if( c3 != null )
        {
          addCommand( c3 ) ;
          commands [2] = c3 ;
          commandCount++ ;
        }
        // Set command listener
        setCommandListener( listener ) ;

        repaint() ;
        // The canvas becomes current here, and its first paint draws the header because
        // headerHeight was reset above.
        KQQMIDlet.display.setCurrent( this ) ;
      }

      /**
       * Fills the title bar, draws the border line below it, then the head icon at (2,2) and the
       * bold title at x=18; it returns the y just below the border, which paint stores as
       * headerHeight.
       */
      private int drawHeader( Graphics g )
      {
        int x = 0 ;
        int y = 0 ;

        // Paint header（画面标题）
        g.setColor( KQQMIDlet.listCanvas.palette [KQQMIDlet.listCanvas.theme][0] ) ;
        g.fillRect( x , y , canvasWidth , titleHeight ) ;
        y += titleHeight ;

        // Draw border to seperate header from content
        g.setColor( ListCanvas.borderColor ) ;
        g.drawLine( x , y , canvasWidth , y );
        y++ ;

        g.drawImage( KQQMIDlet.listCanvas.iconSet.getHeadIcon( iconType , status ) ,
                   2 , 2 , Graphics.LEFT | Graphics.TOP ) ;
        if( status == 30 )
          g.drawImage( KQQMIDlet.listCanvas.iconSet.getOverlayImage() ,
                     2 , 2 , Graphics.LEFT | Graphics.TOP ) ;

        g.setFont( boldFont ) ;
        g.setColor( ListCanvas.blackColor ) ;

        g.drawString( titleText , 18 , 2 , Graphics.LEFT | Graphics.TOP ) ;
        return y ;
      }

      /**
       * The header is painted only while headerHeight is 0; later repaints such as scrolling
       * refill just the area below it and draw the rows from firstLine on.
       */
      public void paint( Graphics g )
      {
        char [] chars ;
        int x = 0 ;
        Image emojiImage ;
        int emojiY ;

        // Draw header
        if( headerHeight == 0 ) headerHeight = drawHeader( g ) ;

        // Paint content（画布背景）
        g.setColor( KQQMIDlet.listCanvas.palette
                  [KQQMIDlet.listCanvas.theme][0] ) ;
        g.fillRect( x , headerHeight , canvasWidth , canvasHeight - headerHeight ) ;

        // Draw lines
        visibleLines = ( canvasHeight - headerHeight ) /
                       lineHeight ;

        // 画消息内容
        g.setFont( normalFont ) ;
        g.setColor( ListCanvas.blackColor ) ;
        int length ;
        char c ;
        for( int i = firstLine;
           i < firstLine + visibleLines && i < lineCount;
           i++ )
        {
          // Draw each line
          chars = ( char [] )lines.elementAt( i ) ;
          // x restarts at the left edge for every row; chars are drawn one by one so emoji codes
          // can be replaced by icons.
          x = 0 ;  length = chars.length ;
          for( int j = 0; j < length; j++ )
          {
            c = chars [j] ;
            // 获取emoji表情
            if( c == QqRecordTools.escapeChar )
            {
              // The escape char names an emoji by the char after it; an escape with nothing after
              // it ends the row.
              if( j + 1 == length ) break ;
              emojiImage = KQQMIDlet.listCanvas.iconSet.getEmojiIcon( chars [j + 1] ) ;
              emojiY = headerHeight + lineHeight * ( i - firstLine ) ;
              if( emojiImage != null )
                g.drawImage( emojiImage , x , emojiY , Graphics.LEFT | Graphics.TOP ) ;
              // The pen moves by emojiWidth even when no icon exists for the code, and j++ skips
              // the code char.
              x += IconCache.emojiWidth ;
              j++ ;
            }
            else
            {
              // Row y is headerHeight plus lineHeight for each row below firstLine; e.g. header 18
              // and lineHeight 16 put the third visible row at 50.
              g.drawChar( c , x , headerHeight + lineHeight * ( i - firstLine ) ,
                        Graphics.LEFT | Graphics.TOP ) ;
              x += normalFont.charWidth( c ) ;
            }
          }
        }
      }

      // 按键消息
      public void keyPressed( int keyCode )
      {
        // Only the UP and DOWN game actions scroll; other keys are ignored.
        switch( getGameAction( keyCode ) )
        {
          case UP:
            if( firstLine > 0 )
            {
              firstLine-- ;
              repaint() ;
            }
            break ;
          case DOWN:
            // Scrolling stops once the last line reaches the bottom: with 10 lines and 4 visible,
            // firstLine can go up to 6.
            if( firstLine < lineCount - visibleLines )
            {
              firstLine++ ;
              repaint() ;
            }
            break ;
        }
      }
  }

  // 打开消息框
  public void openMessage( boolean hasMore , long uin )
  {
    // When the caller reports no more chat, a queued system prompt is shown first; the chat queue
    // is read only if none was shown.
    if( !hasMore ) // 没有新消息了
    {
      // 先显示系统消息
      if( readSysMessage() )
        return ;
    }
    openMessageFrom( uin ) ;
  }

  // 获取系统消息总数
  public int getSysMessageCount()
  {
    return sysMessageCount ;
  }

  // 处理命令消息
  private void handleComMessage( String sn , String message )
  {
    try
    {
      // The prefix uses the phone clock at arrival; Calendar.MONTH counts from 0, so March is
      // printed as 3, and minutes and seconds pass through twoDigits.
      Calendar currentTime = Calendar.getInstance() ;
      StringBuffer output = new StringBuffer() ;
      output.append( '(' ).append( currentTime.get( Calendar.MONTH ) + 1 )
       .append( '-' ).append( currentTime.get( Calendar.DAY_OF_MONTH ) )
       .append( ' ' ).append( currentTime.get( Calendar.HOUR_OF_DAY ) )
       .append( ':' ).append( QqRecordTools.twoDigits(
        currentTime.get( Calendar.MINUTE ) ) )
       .append( ':' ).append( QqRecordTools.twoDigits(
        currentTime.get( Calendar.SECOND ) ) ).append( ')' ).append( ' ' ) ;
      // A non-numeric sn throws here, so the outer catch logs it and nothing is stored.
      output.append( KQQMIDlet.storage.getNicknameByUin( Long.parseLong( sn ) ) ).append( ':' ).append( '\n' ).append( message ) ;

      // 保存消息
      storeMessage( sn , output.toString() ) ;

      // 更新最近登录联系人列表
      try
      {
        long uin = Long.parseLong( sn ) ;

        // The sender is made recent and the list reloaded; only failures here reach the inner
        // catch, and the message is already stored by then.
        KQQMIDlet.storage.addRecent( uin ) ;
        KQQMIDlet.listCanvas.reload() ;
      }catch( Exception e )
      {
        QqRecordTools.log( "error in getmsgdlg-doRecvComMsg:wrong numberformat" ) ;
        QqRecordTools.logException( e ) ;
      }

    }catch( Exception e )
    {
      QqRecordTools.logException( e ) ;
    }
  }

  // 存储消息：这是存储联系人曾经发过的消息
  // 并不是存储登录者所发的消息
  private synchronized void storeMessage(
               String sn , String message )
  {
    // null means the sender is not in the contact list; it is added to list 2 and the list is
    // reloaded.
    int [] index = KQQMIDlet.storage.getLocationByUid( sn ) ;
    if( index == null )
    {
      KQQMIDlet.storage.addRecord( sn , 2 ) ;
      KQQMIDlet.listCanvas.reload() ;
    }
    else
    {
      // For a known sender whose status is not 30, the status is set to "10"; if its text still
      // equals the number, its info is requested.
      RecordItem record = KQQMIDlet.storage.getRecord( index [0] , index [1] ) ;
      // not robot
      if( record.status != 30 )
        Heartbeat.setFriendStatus( sn , "10" ) ;
      // update ListCanvas
      if( record.text.equals( sn ) )
        KQQMIDlet.userInfoPage.requestInfo( sn , null ) ;
    }

    // Sound 1 plays for every stored chat message.
    KQQMIDlet.instance.playMidi( 1 ) ;

    // Created on first use; indexOfMessage and readMessage treat null as an empty queue.
    if( messageQueue == null )
      messageQueue = new Vector() ;

    // Each message takes two slots, sender number then text, so every even index holds a sender;
    // all readers step by this pairing.
    messageQueue.addElement( sn ) ;
    messageQueue.addElement( message ) ;

    messageCount++ ;

    // Besides the in-memory queue, the message is also handed to messageDialog.addMessage.
    KQQMIDlet.messageDialog.addMessage( sn , message ) ;

  }

  // 将系统消息加入队列
  private synchronized void queueSysMessage( String type , String sn ,
                            String message )
  {
    // Sound 1 also plays for each queued system message.
    KQQMIDlet.instance.playMidi( 1 ) ;

    if( sysMessageQueue == null )
      sysMessageQueue = new Vector() ;

    sysMessageQueue.addElement( type ) ;
    sysMessageQueue.addElement( sn ) ;
    sysMessageQueue.addElement( message ) ;

    sysMessageCount++ ;
  }

  // 查找指定id的消息
  public int indexOfMessage( long uin )
  {
    int index = -1 ;
    if( messageQueue == null )
      return -1 ;
    if( messageQueue.size() == 0 )
      return -1 ;

    // Steps over the even (sender) slots only and returns the index of the first, oldest pair from
    // that sender, or -1.
    for( int i = 0; i < messageQueue.size(); i = i + 2 )
    {
      if( ( ( String )messageQueue.elementAt( i ) ).equals( Long.toString( uin ) ) )
      {
        index = i ;
        break ;
      }
    }
    return index ;
  }

  // 获取最开始的ID
  public long getFirstMessageId()
  {
  // Returns 0 for a missing or empty queue and for a first sender that is not a number, so 0 means
  // no id.
  if( messageQueue == null )
      return 0 ;
    if( messageQueue.size() == 0 )
      return 0 ;

    long uin = 0 ;
    try
    {
      uin = Long.parseLong( ( String )messageQueue.elementAt( 0 ) ) ;
    }catch( NumberFormatException e )
    {
      uin = 0 ;
    }
    return uin ;
  }

  // 获取下一个未读取的ID
  public long getNextUnreadId()
  {
    try
    {
      // Integer.MAX_VALUE stands for not found in both passes below.
      long min = Integer.MAX_VALUE ;
      if( messageQueue == null )
        return 0 ;
      if( messageQueue.size() == 0 )
        return 0 ;

      // 遍历信息队列 找出最小的信息ID 且比上一次ID大
      long uin ;
      // First pass finds the smallest non-ignored sender above lastReadId: with senders 300, 100,
      // 200 and lastReadId 100 it picks 200, and the next call picks 300.
      for( int i = 0; i < messageQueue.size(); i = i + 2 )
      {
        uin = Long.parseLong( ( String )messageQueue.elementAt( i ) ) ;
        if( !KQQMIDlet.storage.isIgnored( uin ) &&
          uin > lastReadId &&
          uin < min )
          min = uin ;
      }
      // 如果还没有找到 那么就直接找
      if( min == Integer.MAX_VALUE )
      {       
      // Second pass wraps around to the smallest non-ignored sender, so after 300 the next call
      // returns 100.
      for( int i = 0; i < messageQueue.size(); i = i + 2 )
      {
        uin = Long.parseLong( ( String )messageQueue.elementAt( i ) ) ;
        if( !KQQMIDlet.storage.isIgnored( uin ) &&
          uin < min )
          min = uin ;
        }    
      }
      
      // 实在没有了
      if( min == Integer.MAX_VALUE )
        min = 0 ;

      // lastReadId is updated even when the result is 0, and nothing is removed from the queue.
      lastReadId = min ;
      return min ;
    }catch( Exception e )
    {
      QqRecordTools.log( "error in getmsgdlg-getNextNeedRead:wrong" ) ;
      QqRecordTools.logException( e ) ;
    }
    return 0 ;
  }

  // Read messageQueue in queue（在消息队列中读取相应的消息）
  private synchronized boolean readMessage( StringBuffer buffer , long uin )
  {
    int index ;
    String message ;

    if( messageQueue == null )
      return false ;

    // 如果传入的ID是0
    // 就是将整个消息队列第一条消息放入buffer中
    // 就从队列的首部开始读取消息
    if( uin == 0 )
    {
      if( messageQueue.size() == 0 )
        return false ;
      index = 0 ;
      // 取出消息的ID
      try
      {
        uin = Long.parseLong( ( String )messageQueue.elementAt( index ) ) ;
      }catch( Exception e )
      {
        QqRecordTools.log( "error in getmsgdlg-onMessage:wrong numberformat" ) ;
        QqRecordTools.logException( e ) ;
        return false ;
      }
    }
    else
    // 如果传入的ID是有效的，那么就利用ID取出消息队列中的该条消息
    {
      // With a sender number, the oldest pair from that sender is read.
      index = indexOfMessage( uin ) ;
      if( index < 0 ) return false ;
    }

    // Remembered so displayMessage and the reply command both target this sender.
    currentMessageId = uin ;                                            

    // 获取消息队列节点的信息，同时删除该节点
    messageQueue.removeElementAt( index ) ;
    // Once the sender slot is removed, the text moves down to the same index, so it is read and
    // removed at index again.
    message = ( String )messageQueue.elementAt( index ) ;
    messageQueue.removeElementAt( index ) ;
    buffer.append( message  ) ;

    // 更新消息总数
    messageCount-- ;
    // Clamped so the count never goes below zero.
    if( messageCount < 0 ) messageCount = 0 ;

    return true ;
  }

  /**
   * Shows the oldest queued system message on ackMessageScreen and removes its three slots;
   * returns false when the queue is empty or the entry cannot be read.
   */
  private synchronized boolean readSysMessage()
  {
    try
    {
      // 按 类型、号码、消息 三项存储在队列中
      if( sysMessageQueue == null )
        return false ;
      if( sysMessageQueue.size() == 0 )
        return false ;

      // The type is parsed before anything is removed, so a non-numeric type leaves the queue as
      // it was.
      int type = Integer.parseInt( ( String )sysMessageQueue.elementAt( 0 ) ) ;
      sysMessageQueue.removeElementAt( 0 ) ;  

      String sn = ( String )sysMessageQueue.elementAt( 0 ) ;
      sysMessageQueue.removeElementAt( 0 ) ;

      String message = ( String )sysMessageQueue.elementAt( 0 ) ;
      sysMessageQueue.removeElementAt( 0 ) ;

      KQQMIDlet.ackMessageScreen.showPrompt( type , sn , message ) ;

      // 更新系统消息的总数
      sysMessageCount-- ;
      if( sysMessageCount < 0 ) sysMessageCount = 0 ;

      return true ;
    }catch( Exception e )
    {
      QqRecordTools.log( "error in getmsgdlg-readSysMsg:wrong numberformat" ) ;
      QqRecordTools.logException( e ) ;
    }
    return false ;
  }

  // Display a message from Vector
  private void openMessageFrom( long uin )
  {
    // If readMessage finds no matching message, nothing is shown and the current screen stays.
    StringBuffer oBuffer = new StringBuffer() ;
    // 读取消息队列中的消息
    if( readMessage( oBuffer , uin ) )
    {
      String message = new String( oBuffer ) ;
      displayMessage( KQQMIDlet.strings.viewMessageCommand , message ) ;
    }
  }

  // Display a message
  public void displayMessage( String title , String message )
  {
    // The header uses currentMessageId from the last readMessage, and back and reply are the only
    // commands.
    messageCanvas.show( currentMessageId , title , message , this ,
              backCommand , replyCommand , null ) ;
  }

  /**
   * Back returns to the main screen through Heartbeat, and reply opens chat input for
   * currentMessageId; any exception from either is logged and swallowed.
   */
  public void commandAction( Command c , Displayable d )
  {
    try
    {
      if( c == backCommand ) // 返回上层
        Heartbeat.showMainScreen() ;
      else if( c == replyCommand )
        KQQMIDlet.chatInput.showInput( currentMessageId , false ) ;
    } catch( Exception e )
    {
      QqRecordTools.log( "error in getmsgdlg-commandAction" ) ; 
      QqRecordTools.logException( e ) ;
    }

  }

  /**
   * Dispatches one incoming message by its numeric type after dropping ignored or non-numeric
   * senders: types 1, 2, 4 and 6 join the system queue; type 3 first refreshes the sender's record
   * in list 1; types 9 and 10 become chat messages; type 99 is a status change; type 513 goes to
   * the AckAdMsg panel. Any other type is ignored.
   */
  public void onMessage( String mtype , String sn , String message )
  {
    long uin = 0 ;
    int type = 0 ;
    String nickname ;

    try
    {
      uin = Long.parseLong( sn ) ;
      if( KQQMIDlet.storage.isIgnored( uin ) )
        return ;
      type = Integer.parseInt( mtype ) ;
    }catch( Exception e )
    {
      QqRecordTools.log( "error in getmsgdlg-onMessage:wrong numberformat" ) ;
      QqRecordTools.logException( e ) ;
      return ;
    }

    switch( type )
    {
      // 处理单个命令
      case 3:
        // 操作命令
        if( sn.equals( "" ) ) break ;
        // The record is removed and added back to list 1, or created there if missing; after its
        // status is set to "10" the message falls through to the system queue.
        RecordItem record = KQQMIDlet.storage.removeRecord( sn ) ;
        // not found，new user
        if( record == null )
        {
          KQQMIDlet.storage.addRecord( sn , 1 ) ;
          KQQMIDlet.userInfoPage.requestInfo( sn , null ) ;
        }
        else
        {
          // 更新状态信息
          KQQMIDlet.storage.addRecordItem( record , 1 ) ;
          // 更新显示情况
          // update ListCanvas
          if( record.text.equals( sn ) )
            KQQMIDlet.userInfoPage.requestInfo( sn , null ) ;
        }
        Heartbeat.setFriendStatus( sn , "10" ) ;
        // 继续作为普通消息加入队列
      case 1:
      case 2:
      case 4:
      case 6:
        // Normal（正常的信息）
        if( sn.equals( "" ) ) break ;
        queueSysMessage( mtype , sn , message ) ;
        break ;
      case 9: 
        if( sn.equals( "" ) ) break ;
        handleComMessage( sn , message ) ;
        break ;  
      case 10:    
        if( sn.equals( "" ) ) break ;
        // Type 10 is shown as chat only when the sender is found in list 1; otherwise it is
        // dropped.
        int [] index = KQQMIDlet.storage.getLocationByUid( sn ) ;
        if( index != null )
        {
          if( index [0] == 1 )
            handleComMessage( sn , message ) ;
          break ;
        }
        break ;
      case 99:    
        if( sn.equals( "" ) ) break ;
        // For type 99 the message text is the new status; a change to "10" from another status
        // plays sound 2.
        if( message.equals( "10" ) )
        {
          nickname = KQQMIDlet.storage.getNicknameByUin( uin ) ;
          if( KQQMIDlet.storage.getStatusByUin( uin ) != 10 )
            KQQMIDlet.instance.playMidi( 2 ) ;
          if( nickname.equals( sn ) )
            KQQMIDlet.userInfoPage.requestInfo( sn , null ) ;     
        }
        Heartbeat.setFriendStatus( sn , message ) ;
        break ;
      case 513:
        // The panel is created on first use, and tick later drives it through onTimer.
        if( sysMessagePanel == null )
        sysMessagePanel = new AckAdMsg() ;      
        sysMessagePanel.receivePackage( message ) ;
        break ;
    } // end switch
  }

  // receiveHttpResponse
  public void handleResult( String responseType , String response )
  {
    try
    {
      String status , sn , sub_cmd , sub_result , sm_type , sn_text , msg_text ;
      String [] sn_ ;
      String [] mtype_ ;
      String [] msg_text_ ;
      int number ;
      // CMD is upper-cased so it matches whatever its case, and RES "0" marks success for each
      // command handled below.
      sub_cmd = QqRecordTools.getQueryParam( "CMD" , response ).toUpperCase() ;
      sub_result = QqRecordTools.getQueryParam( "RES" , response ) ;

      // kconn->mconn
      if( sub_result.equals( "20" ) )
      {
        // RES "20" logs the user out at once, whatever the command.
        QqRecordTools.log( "==error! kconn-mconn====" ) ;
        KQQMIDlet.instance.logout( true ) ;
        return ;
      }
      // Type: MT  SN: UN  Message: MG
      if( sub_cmd.equals( "SERVER_MSG" ) && sub_result.equals( "0" ) )
      {
        // SERVER_MSG carries a single message: text in MG (URL-decoded here), type in MT, sender
        // in UN.
        msg_text = QqRecordTools.getQueryParam( "MG" , response ) ;
        msg_text = QqRecordTools.urlDecode( msg_text ) ;
        sm_type = QqRecordTools.getQueryParam( "MT" , response ) ;
        sn_text = QqRecordTools.getQueryParam( "UN" , response ) ;
        onMessage( sm_type , sn_text , msg_text ) ;
        return ;
      }
      // update status
      if( sub_cmd.equals( "UPDATE_STAT" ) && sub_result.equals( "0" ) )
      {
      
        sn = QqRecordTools.getQueryParam( "UN" , response ) ;
        status = QqRecordTools.getQueryParam( "ST" , response ) ;

        // A change to status "10" from another status shows the nickname with an up arrow and
        // plays sound 2; Heartbeat gets the new status in every case.
        if( status.equals( "10" ) )
        {
          long uin =  Long.parseLong( sn )  ;         
          String nickname = KQQMIDlet.storage.getNicknameByUin( uin ) ;
          if( KQQMIDlet.storage.getStatusByUin( uin ) != 10 )
          {
          KQQMIDlet.listCanvas.showMessage( nickname  + '↑' ) ;
          KQQMIDlet.instance.playMidi( 2 ) ;
          }
          if( nickname.equals( sn ) )
            KQQMIDlet.userInfoPage.requestInfo( sn , null ) ; 
        }
      
        Heartbeat.setFriendStatus( sn , status ) ;
        return ;
      }
      // sys info
      if( sub_cmd.equals( "SVRSMS" ) && sub_result.equals( "0" ) )
      {
        // Only MT 0 is handled, and its MG text goes to handleComMessage without URL decoding.
        sm_type = QqRecordTools.getQueryParam( "MT" , response ) ;
        int type = Integer.parseInt( sm_type ) ;
        sn_text = QqRecordTools.getQueryParam( "UN" , response ) ;
        msg_text = QqRecordTools.getQueryParam( "MG" , response ) ;
      // add to queue
        if( type != 0 ) return ;
        handleComMessage( sn_text , msg_text );
        return ;
      }
      // MsgsEx
      if( sub_cmd.equals( "GETMSGEX" ) && sub_result.equals( "0" ) )
      {
        // GETMSGEX packs MN messages as parallel lists in MT, UN and MG, split by splitCsv; MN 0
        // returns early.
        number = Integer.parseInt( QqRecordTools.getQueryParam( "MN" , response ) ) ;
        if( number == 0 ) return ;     
        sm_type = QqRecordTools.getQueryParam( "MT" , response ) ;
        sn_text = QqRecordTools.getQueryParam( "UN" , response ) ;
        msg_text = QqRecordTools.getQueryParam( "MG" , response ) ;
        mtype_ = new String [number] ;
        sn_ = new String [number] ;
        msg_text_ = new String [number] ;

        // Each list must split into exactly MN items, or the whole batch is dropped with a log
        // line; e.g. MN 3 with only two UN items delivers none.
        int sn_num = QqRecordTools.splitCsv( mtype_ , sm_type ) ;
        if( number != sn_num )
        {
          QqRecordTools.log( "getmsgex return " + " wrong number mt:" + number + sn_num ) ;
          return ;
        }
        sn_num = QqRecordTools.splitCsv( sn_ , sn_text ) ;
        if( number != sn_num )
        {
          QqRecordTools.log( "getmsgex return " + " wrong number un:" + number + sn_num ) ;
          return ;
        }
        sn_num = QqRecordTools.splitCsv( msg_text_ , msg_text ) ;
        if( number != sn_num )
        {
          QqRecordTools.log( "getmsgex return " + " wrong number mg:" + number + sn_num ) ;
          return ;
        }

        // Items are passed on in list order, each text URL-decoded.
        for( int i = 0; i < number; i++ )
          onMessage( mtype_ [i] , sn_ [i] , QqRecordTools.urlDecode( msg_text_ [i] ) ) ;
        return ;
      }
      // hello
      if( sub_cmd.equals( "HELLO" ) && sub_result.equals( "0" ) )
      {
        return ;
      }

      // Any response not matched above, including one with a failing RES, is only logged.
      QqRecordTools.log( "getmsgdlg,wrong response：" + response ) ;  
    }catch( Exception e )
    {
      QqRecordTools.log( "error in getmsgdlg-receiveHttpResponse:wrong numberformat" ) ;
      QqRecordTools.logException( e ) ;
    }
  }

  /**
   * Transport errors are only logged; the periodic poll in tick continues.
   */
  public void handleHttpError( String name , String message )
  {
    QqRecordTools.log( "getmsgdlg" + message ) ;
  }

  // 开始轮询
  public void enablePolling()
  {
    polling = true ;
  }
  
  // 停止轮询
  public void disablePolling()
  {
    polling = false ;
  }

  // 轮询体现在计时器上，每进行一定时间就请求一次服务器
  public void tick() 
  {  
    if( polling ) // 如果轮询开始了
    {
      // Counts only while polling. A request is sent every pollSeconds × 2 ticks, e.g. pollSeconds 5
      // polls on every 10th tick.
      tickCounter++ ;
      // 连接上服务器
      if( tickCounter % ( KQQMIDlet.pollSeconds * 2 ) == 0 ) 
        KQQMIDlet.session.fetchMessages( this ) ;
    }
    
    // The system-message panel is ticked on every call, even while polling is off.
    if( sysMessagePanel != null )
      sysMessagePanel.onTimer() ;
  }

  }

/*
 * Shows logoCount images, loaded as /logo0.png, /logo1.png and so on, centered on a white
 * full-screen canvas, then opens the login form. Repeated calls to advanceFrame move to the next
 * logo every frameDelay*2 calls while the canvas is running. A key press jumps to the next logo at
 * once, and a pointer press ends the splash.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas 
{
  // 画布大小
  private int canvasWidth , canvasHeight ;

  // 显示的系列图片
  private Image[] logoImages ;  
  // 当前图片号
  private int logoIndex = 0 ;
  // 计数器
  private int frameCounter = 0 ;
  /**
   * Set by start and showNotify and cleared by hideNotify and finishSplash; advanceFrame does
   * nothing while it is false.
   */
  private boolean running = false ;

  // logo的数目
  private static int logoCount = 1 ;
  // 每张图片跨过的时间，数值越大，跨度越大
  private static int frameDelay = 2 ;

  public SplashCanvas() 
  {
    setFullScreenMode( true ) ;
    canvasWidth = getWidth() ;
    canvasHeight = getHeight();

    // 按照logo的数目，读取相应的图片
    // 即：图片名是有规律的 logo + n + .png格式
    logoImages = new Image[ logoCount ] ;
    for( int i = 0 ; i < logoCount ; i++ )
    {
      logoImages[ i ] = IconCache.loadImage( "/logo" + i + ".png" ) ;
    }
  }

  public void sizeChanged( int w , int h ) 
  {
    canvasWidth = w;
    canvasHeight = h;
  }  

  // 由主窗口的计时器调用，控制图片的切换
  public void advanceFrame()
  {
    // 只有在运行时才有效
    if( ! running ) return ;

    // The counter must reach frameDelay*2 exactly, so with frameDelay 2 a logo changes or the
    // splash ends on the fourth call.
    frameCounter++ ;

    // 用计数器来控制 看图片开始跳转到什么地方
    if( frameCounter == frameDelay * 2 )
    {
      // 如果还没有显示到最后一张
      if( logoIndex < logoCount - 1 )
      {
          logoIndex++ ;
          // The counter restarts so each logo gets the same number of calls.
          frameCounter = 0 ;
          repaint() ;
      }
      else  // 已经是最后一张，开始登录
      {
        finishSplash() ;
      }
    }
  }

  public void start()
  {
    running = true ;
  }

  public void showNotify() 
  {
    // 只有在前台运行的时候我们才去操作程序
    running = true ;      
  }

  public void hideNotify() 
  {
    // 在后台运行我们就停止操作
    running = false ;
  }

  public void finishSplash() 
  {
    running = false ;
    // 启动登录表格
    KQQMIDlet.instance.showLoginForm() ;
  }

  public void pointerPressed( int x , int y ) 
  {
    frameCounter = 0 ;
    finishSplash() ;
  }

  public void keyRepeated( int keyCode ) 
  {
    keyPressed( keyCode ) ;
  }

  // 按键消息
  public void keyPressed( int keyCode ) 
  {
    // A key resets the wait and shows the next logo, or ends the splash when the last logo is
    // already showing.
    frameCounter = 0 ;
    if( logoIndex < logoCount - 1 )
    {
      logoIndex++ ;
      repaint() ;
    }
    else
    {
      finishSplash() ;
    }
  }

  /**
   * Clears to white on every paint, then draws the current logo centered.
   */
  public void paint( Graphics g ) 
  {

    // 画布背景
    g.setColor( ListCanvas.whiteColor ) ;
    g.fillRect( 0 , 0 , canvasWidth , canvasHeight ) ; 

    // 把当前图片在画布上居中显示，直至切换至另一张图片
    g.drawImage( logoImages[ logoIndex ] ,
                 canvasWidth / 2 , canvasHeight / 2,
                 Graphics.HCENTER | Graphics.VCENTER ) ;
  }
}

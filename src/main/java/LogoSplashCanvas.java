/*
 * Shows a sequence of logo images centred on a white screen. It moves to the next image after a
 * fixed number of ticks, or at once on any key, and opens the login form after the last one. Ticks
 * come from outside and count only while running is set by start or showNotify, so a hidden canvas
 * does not advance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoSplashCanvas extends Canvas {
   private int screenWidth;
   private int screenHeight;
   private Image[] logoImages;
   private int frameIndex = 0;
   private int tickCount = 0;
   private boolean running = false;
   private static int logoCount = 1;
   /**
    * Each image is held for 2 * holdTicks ticks, which is 4 with the value here.
    */
   private static int holdTicks = 2;

   public LogoSplashCanvas() {
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.logoImages = new Image[logoCount];

      for(int index = 0; index < logoCount; ++index) {
         // Loaded once at construction, as /logo0.png up to /logo(logoCount-1).png.
         this.logoImages[index] = IconCache.loadImage("/logo" + index + ".png");
      }

   }

   public final void tick() {
      if (this.running) {
         ++this.tickCount;
         // With a single logo, frameIndex stays 0 and the fourth tick calls finish.
         if (this.tickCount == 2 * holdTicks) {
            if (this.frameIndex < logoCount - 1) {
               ++this.frameIndex;
               this.tickCount = 0;
               this.repaint();
            } else {
               this.finish();
            }
         }
      }

   }

   public final void start() {
      this.running = true;
   }

   public final void showNotify() {
      this.running = true;
   }

   public final void hideNotify() {
      this.running = false;
   }

   /**
    * Clearing running stops further ticks from reaching finish again.
    */
   private void finish() {
      this.running = false;
      KQQMIDlet.instance.showLoginForm();
   }

   public final void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   public final void keyPressed(int keyCode) {
      // Resetting the count gives the newly shown image its full hold time.
      this.tickCount = 0;
      if (this.frameIndex < logoCount - 1) {
         ++this.frameIndex;
         this.repaint();
      } else {
         this.finish();
      }
   }

   public final void paint(Graphics graphics) {
      graphics.setColor(ListCanvas.whiteColor);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.drawImage(this.logoImages[this.frameIndex], this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
   }
}

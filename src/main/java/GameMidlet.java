import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it shows the one GameScreen and starts its thread on the first
 * start, and shuts the game down before it leaves.
 */
public final class GameMidlet extends MIDlet {
   private GameScreen screen;

   protected void startApp() {
      // startApp runs again after every pauseApp; the null check keeps one screen and starts its
      // thread only once.
      if (screen == null) {
         screen = new GameScreen(this);
         Display.getDisplay(this).setCurrent(screen);
         GameScreen.gameThread.start();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      GameScreen.shutdown();
      notifyDestroyed();
   }
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and runs Game.runLoop on its own thread. When runLoop returns
 * the MIDlet ends.
 */
public class GameMidlet extends MIDlet implements Runnable {

    public static GameCanvas2 canvas;

    protected void startApp() {
        // startApp can be called again after a pause; the canvas and its thread are made only
        // once.
        if (canvas == null) {
            GameCanvas2.midlet = this;
            canvas = new GameCanvas2();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void run() {
        Game.runLoop();
        // Returning from runLoop ends the MIDlet.
        notifyDestroyed();
    }
}

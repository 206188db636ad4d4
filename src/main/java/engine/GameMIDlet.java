/*
 * Starts the game on first launch by loading config, showing a new GameCanvas and running it on
 * its own thread; any exception during this setup ends the MIDlet.
 */
package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameConfig;

public class GameMIDlet
        extends MIDlet {

    private GameCanvas canvas;

    public void startApp() {
        // The null check keeps later startApp calls, such as a resume after pauseApp, from
        // building a second canvas.
        if (canvas == null) {
            try {
                GameConfig.loadConfig();
                canvas = new GameCanvas(this);
                Display.getDisplay(this).setCurrent(canvas);
                new Thread(canvas).start();
            } catch (Exception e) {
                notifyDestroyed();
            }
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

}

/*
 * Runs the game loop on its own thread. Each frame it creates the MainGame if there is none, calls
 * update, forces a synchronous repaint, then sleeps to aim at targetFps. Key events go to
 * KeyState. Hiding and showing the canvas toggle a background flag that idles the loop and clears
 * keys. paint draws a loading screen while the loading flag is set or no game exists, and
 * otherwise hands off to the game. The static volume and proxy settings are read from the "config"
 * store on construction. stop() writes them back and ends the loop, after which run() destroys the
 * MIDlet.
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * J2ME Canvas implementation.
 * Handles rendering, input, and game loop timing.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private GameMIDlet midlet;           // Parent MIDlet
    private MainGame game;               // Game instance
    public static boolean paused;
    /**
     * SoundPlayer receives volume * 33, so levels 0..3 become 0, 33, 66 and 99.
     */
    public static int volume = 2;        // Volume level (0-3)
    public static boolean useProxy = true; // Connection mode: direct or proxy
    private boolean running;             // Main loop control
    private boolean inBackground;        // App backgrounded
    private boolean loading;             // Loading overlay visible
    private int loadingMode;             // Loading screen mode (1: with a hint)
    /**
     * Time of the last setLoading call, used to keep a mode 1 overlay up for a minimum time.
     */
    private long loadingSince;
    /**
     * Counts paint calls, loading paints included, and triggers a GC every targetFps * 10 paints.
     */
    private int frameCounter;
    private int targetFps = 14;          // Target frames per second

    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.running = true;
        loadConfig();
        // loadConfig runs first so the stored level is applied. With the default level of 2, the
        // player gets 66.
        SoundPlayer.getInstance().setVolume(volume * 33);
    }

    // Input handlers

    public final void keyPressed(int keyCode) {
        KeyState.setKeyState(true, keyCode);
    }

    public final void keyReleased(int keyCode) {
        KeyState.setKeyState(false, keyCode);
    }

    // Lifecycle

    public final void hideNotify() {
        this.inBackground = true;
        // Clearing keys here keeps a key that was held when the canvas went away from staying down
        // in KeyState after it returns.
        KeyState.clearKeys();
        SoundPlayer.getInstance().stop();
    }

    public final void showNotify() {
        this.inBackground = false;
        KeyState.clearKeys();
    }

    // Main game loop

    public final void run() {
        try {
            while (this.running) {
                if (!this.inBackground) {
                    long frameStart = System.currentTimeMillis();

                    // The game is built on the loop thread. Until it exists, paint shows the
                    // loading screen.
                    if (this.game == null) {
                        this.game = new MainGame(this);
                    }

                    this.game.update();
                    repaint();
                    // serviceRepaints blocks until paint has run, so update and paint never
                    // overlap and rendering time counts toward the frame budget.
                    serviceRepaints();

                    // Frame timing to hit target FPS
                    long sleepTime = 1000 / this.targetFps - System.currentTimeMillis() + frameStart;
                    // sleepTime is the frame budget minus time already spent, and 7 ms more is
                    // held back. At 14 fps the budget is 1000/14 = 71 ms. A 40 ms frame sleeps 71
                    // - 40 - 7 = 24 ms; a frame of 64 ms or more does not sleep.
                    if (sleepTime - 7L > 0L) {
                        try {
                            Thread.sleep(sleepTime - 7L);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    try {
                        // While backgrounded there is no update or paint; the flag is polled every
                        // 100 ms.
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached once stop() clears running or an exception escapes the loop.
        this.midlet.notifyDestroyed();
        this.midlet.destroyApp(true);
    }

    // Rendering

    public final void paint(Graphics g) {
        g.setFont(Resources.font);

        if (this.loading || this.game == null) {
            // Loading screen
            g.setColor(0);
            // The screen is treated as a fixed 176x208 area throughout.
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.drawString("\u8BFB\u53D6\u4E2D", 125, 185, 0);  // "读取中" = "Loading"
            if (this.loadingMode == 1 && GameConfig.hints.length > 0) {
                // A hint is picked again on every paint, so it can change with each repaint while
                // the overlay stays up.
                String hint = GameConfig.hints[Util.randomInt(GameConfig.hints.length)];
                Util.drawText(hint, 160, 0, 3, g, 8, 86);
            }
        } else {
            this.game.render(g);
        }

        // Periodic GC cleanup (~once per 10 seconds)
        this.frameCounter++;
        // At 14 fps, 140 paints is about ten seconds.
        if (this.frameCounter == this.targetFps * 10) {
            this.frameCounter = 0;
            System.gc();
        }
    }

    // Loading state

    public final void setLoading(boolean loading, int mode) {
        // Keep mode 1 on screen for at least 3 seconds before leaving it
        if (!loading && this.loadingMode == 1) {
            // A negative value means mode 1 has been up for less than 3 s. If it started 1200 ms
            // ago, elapsed is -1800, and the calling thread sleeps 1800 ms before the overlay is
            // dropped.
            long elapsed = System.currentTimeMillis() - this.loadingSince - 3000L;
            if (elapsed < 0L) {
                try {
                    Thread.sleep(-elapsed);
                } catch (Exception e) {
                }
            }
        }

        this.loading = loading;
        this.loadingMode = mode;
        // Reset on every call, including when loading is turned off.
        this.loadingSince = System.currentTimeMillis();

        // Only entering the loading state forces an immediate paint, so the overlay is on screen
        // before the caller starts slow work. Leaving it waits for the next loop frame.
        if (loading) {
            repaint();
            serviceRepaints();
        }
    }

    // Cleanup

    public final void releaseResources() {
        ResourceCache.clearAll();
        // With game null, the next loop frame builds a new MainGame.
        this.game = null;
        System.gc();
    }

    public final void stop() {
        this.running = false;
        // Settings are written only here, so changes made in menus persist only through stop().
        saveConfig();
    }

    private static void saveConfig() {
        // Byte 0 holds the volume and byte 1 holds 1 for proxy or 0 for direct, the order
        // loadConfig reads back.
        byte[] config = new byte[]{(byte) volume, (byte) (useProxy ? 1 : 0)};
        Util.saveStore("config", config, config.length);
    }

    private static void loadConfig() {
        byte[] config = Util.loadStore("config");
        if (config != null && config.length > 0) {
            volume = config[0];
            useProxy = config[1] != 0;
        }
    }

    public final boolean openUrl(String url) {
        try {
            // Returns platformRequest's result; any exception is reported as false.
            return this.midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }
}

package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import engine.GameMIDlet;

/**
 * Test helper: MicroEmulator's phone set up as its Headless launcher does (record stores in memory),
 * and the game driven frame by frame as GameCanvas.run drives it, with keys pressed on the canvas.
 */
public final class Phone {
    /**
     * Negative codes are what the canvas receives for the navigation and soft keys; number keys
     * arrive as their character codes, so 55 is the 7 key.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, MENU = -7;
    /**
     * Set by the emulator's platformRequest instead of opening anything; tests clear it before the
     * action they check.
     */
    public static String requestedUrl;
    private static boolean booted;

    public GameMIDlet midlet;
    public GameCanvas canvas;
    public Image screen = Image.createImage(176, 208);

    static {
        boot();
    }

    private static void boot() {
        // The emulator is set up once per JVM; the flag keeps a second call from setting it up
        // again.
        if (booted) {
            return;
        }
        booted = true;
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent display = new NoUiDisplayComponent();
            private InputMethod input = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // A name without a leading slash resolves inside this class's package.
            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requestedUrl = url;
                return true;
            }
        };
        // With memory record stores nothing outlives the JVM, yet stores survive between start
        // calls, which start(false) relies on.
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        new Common(context).initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    /** A fresh start of the MIDlet: no saved games, the settings of the last run, a new game from the intro. */
    public static Phone start(boolean wipe) throws Exception {
        if (wipe) {
            // listRecordStores answers null, not an empty array, when there are no stores.
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) {
                RecordStore.deleteRecordStore(stores[i]);
            }
        }
        Phone phone = new Phone();
        GameConfig.loadConfig();
        // Statics outlive a Phone, so each start resets those a previous test may have changed.
        KeyState.clearKeys();
        TitleScreen.started = false;
        GameCanvas.volume = 2;        // as in a new JVM; the "config" store, if any, overrides them
        GameCanvas.useProxy = true;
        phone.midlet = new GameMIDlet();
        phone.canvas = new GameCanvas(phone.midlet);
        phone.canvas.releaseResources();
        return phone;
    }

    public MainGame game() {
        // Null until the first frame creates the game.
        return (MainGame) get(canvas, "game");
    }

    /** One pass of GameCanvas.run's loop: a new MainGame when there is none, update, paint. */
    public void frame() {
        if (game() == null) {
            set(canvas, "game", new MainGame(canvas));
        }
        game().update();
        // The screen is a 176x208 off-screen image that pixel() and the tests read back.
        Graphics g = screen.getGraphics();
        canvas.paint(g);
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Holds a key for two frames, as a quick press on the phone does, then lets go for a few. */
    public void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(3);
    }

    public void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Runs frames until the dialog box closes by itself or a key dismisses it. */
    public void closeDialogs() {
        // Capped at 400 presses so a dialog that never closes ends the loop instead of hanging; no
        // failure is raised here.
        for (int i = 0; i < 400 && !game().dialogBox.isIdle(); i++) {
            press(OK);
        }
    }

    /** The state on show: 0 StateManager, 1 InventoryScreen, 2 ShopScreen, 3 BattleScene, 4 TileMap. */
    public int state() {
        return ((Integer) get(game(), "stateIndex")).intValue();
    }

    /** TitleScreen, IntroScreen or EndScreen while StateManager shows. */
    public Object screen() {
        // States[0] is the StateManager; with no game yet this answers null.
        return game() == null ? null : get(((GameState[]) get(game(), "states"))[0], "current");
    }

    /** Starts the MIDlet and answers the sound prompt (enable or not), leaving the title's menu on show. */
    public static Phone atTitle(boolean sound) throws Exception {
        return start(true).toTitle(sound);
    }

    /** Runs the intro to the title and answers the sound prompt. */
    public Phone toTitle(boolean sound) {
        // Capped at 200 frames, and no error is raised if the title never shows.
        for (int i = 0; i < 200 && !(screen() instanceof TitleScreen); i++) {
            frame();
        }
        // Two frames give the title its first updates before any key reaches it.
        frames(2);
        if (!sound) {
            // DOWN moves the sound prompt off its first answer, turning sound off.
            press(DOWN);
        }
        press(OK);
        return this;
    }

    /** Moves the cursor of the menu on show to the entry at this place and picks it. */
    public void pick(ScrollableMenu menu, int index) {
        // No cap: the index must exist at the menu's current depth, or this never ends.
        while (menu.indexOfLevel(menu.depth) != index) {
            press(DOWN);
        }
        press(OK);
    }

    /** Picks title entry n (counted from the top) from wherever the cursor stands. */
    public void choose(int entry) {
        int at = ((ScrollableMenu) get(screen(), "mainMenu")).indexOfLevel(0);
        // Adding the length keeps the left side non-negative, since % keeps the dividend's sign;
        // with 9 entries, cursor at 7 and entry 2: (2 - 7 + 9) % 9 = 4 presses, wrapping past the
        // bottom.
        press(DOWN, (entry - at + GameConfig.entryNames.length) % GameConfig.entryNames.length);
        press(OK);
    }

    /** A new game from the title, run until the town stands still with no dialog or command pending. */
    public static Phone inTown() throws Exception {
        Phone phone = atTitle(true);
        phone.choose(0);
        phone.settle();
        return phone;
    }

    /** Goes to the field (battle pictures are loaded on maps with foes), with no random encounter. */
    public void toField() {
        run("map 2 5 5 2;");
        settle();
        // Pushes the next random encounter far off so field tests are not interrupted.
        game().sceneMap.respawnTimer = 999;
    }

    /** Runs frames, closing dialogs, until the map shows with nothing pending. */
    public void settle() {
        for (int i = 0; i < 2000; i++) {
            if (!game().dialogBox.isIdle()) {
                press(OK);
            } else if (state() == 4 && game().blackDepth == 0 && ((java.util.Vector) get(game(), "commands")).size() == 0) {
                return;
            } else {
                frame();
            }
        }
        // 2000 passes without settling fail the test instead of hanging it.
        throw new AssertionError("the game did not settle");
    }

    public Actor player() {
        return game().sceneMap.getActor(0);
    }

    /** Walks a tile at a time in the direction of the key. */
    public void walk(int keyCode, int steps) {
        for (int i = 0; i < steps; i++) {
            press(keyCode);
            frames(2);
        }
    }

    /** The text of the dialog on show. */
    public String dialog() {
        // Null while no dialog is on show.
        return game().dialogBox.isIdle() ? null : (String) get(game().dialogBox, "text");
    }

    public void run(String script) {
        // Commands are split on ';', their words on ' '.
        game().pushCommands(Util.splitTable(script, ';', ' '), false);
    }

    public int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Dropping the alpha byte lets colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    private static Field field(Object owner, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the search climbs to superclasses;
        // past the last one the NoSuchFieldException is thrown.
        for (Class type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** A private field of the game's own classes, read as the tests need to see it. */
    public static Object get(Object owner, String name) {
        // Checked reflection exceptions are wrapped so tests need not declare them.
        try {
            return field(owner, name).get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            // A primitive field takes its boxed value here.
            field(owner, name).set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

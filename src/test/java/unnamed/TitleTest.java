/*
 * Starts the MIDlet through Phone and works the title screen: the intro pictures, the sound
 * prompt, the settings pages, help, more games, continue and the save slots, a new or doubled
 * game, and exit. Title entries are picked by number through Phone.choose, which wraps the cursor
 * round the entry list. As the tests use them, 0 is a new game, 1 continue, 2 the slots, 3 double,
 * 4 volume, 5 connection, 6 help, 7 more games and 8 exit. Checks read private fields by
 * reflection, pixels of the 176x208 screen image, and the static settings on GameCanvas. The
 * restart tests call Phone.start(false), so whatever the earlier run saved is read back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up and the title screen's jobs, from the MIDlet's start. */
public class TitleTest {

    @Test
    public void startShowsTheThreeIntroPicturesThenTheTitle() throws Exception {
        // start(true) deletes every record store, so no config or save is left over from earlier
        // tests.
        Phone phone = Phone.start(true);
        StringBuffer seen = new StringBuffer();
        int last = -1;
        // The cap of 200 frames ends the loop if the intro never reaches the title, and the
        // assertion below then reports it.
        for (int i = 0; i < 200 && !(phone.screen() instanceof TitleScreen); i++) {
            phone.frame();
            // (88, 104) is the centre of the 176x208 screen.
            int colour = phone.pixel(88, 104);
            // A colour is logged only when it changes while the intro shows, so a picture held for
            // many frames counts once and the title's colours are left out.
            if (colour != last && phone.screen() instanceof IntroScreen) {
                seen.append(Integer.toHexString(colour)).append(' ');
            }
            last = colour;
        }
        // The trailing space comes from the append after each logged colour.
        assertEquals("c04040 40c040 4040c0 ", seen.toString());
        assertTrue(phone.screen() instanceof TitleScreen);
    }

    @Test
    public void soundPromptSetsTheVolume() throws Exception {
        Phone phone = Phone.atTitle(false);
        // Answering no, which toTitle does with DOWN then OK, puts the player's volume level at 0.
        assertEquals(0, ((Integer) Phone.get(SoundPlayer.getInstance(), "volumeLevel")).intValue());
        assertTrue(TitleScreen.started);
        phone = Phone.atTitle(true);
        // Answering yes sets the level to GameCanvas.volume times 33, so the default of 2 gives
        // 66.
        assertEquals(GameCanvas.volume * 33, ((Integer) Phone.get(SoundPlayer.getInstance(), "volumeLevel")).intValue());
    }

    @Test
    public void volumeAndConnectionChoicesComeBackAfterARestart() throws Exception {
        Phone phone = Phone.atTitle(true);
        phone.choose(4);          // volume page, opened at the volume in force (中等)
        phone.press(Phone.DOWN);
        phone.press(Phone.OK);    // 较大
        phone.choose(5);          // connection page, opened at 代理
        phone.press(Phone.UP);
        phone.press(Phone.OK);    // 直连
        assertEquals(3, GameCanvas.volume);
        assertFalse(GameCanvas.useProxy);
        phone.choose(8);          // exit: the settings are saved
        // The statics go back to their defaults, so only the saved config store can bring back 3
        // and false when start(false) loads it.
        GameCanvas.volume = 2;
        GameCanvas.useProxy = true;
        Phone.start(false);
        assertEquals(3, GameCanvas.volume);
        assertFalse(GameCanvas.useProxy);
    }

    @Test
    public void helpTextScrollsUpAndDown() throws Exception {
        Phone phone = Phone.atTitle(true);
        phone.choose(6);
        phone.frames(2);
        // One int per pixel, copied row by row with a stride of 176.
        int[] top = new int[176 * 208];
        phone.screen.getRGB(top, 0, 176, 0, 0, 176, 208);
        for (int i = 0; i < 10; i++) {
            // The key is held through ten frames with no release, so the scrolling comes from the
            // held key on each frame.
            phone.canvas.keyPressed(Phone.DOWN);
            phone.frame();
        }
        phone.canvas.keyReleased(Phone.DOWN);
        phone.frames(2);
        int[] scrolled = new int[176 * 208];
        phone.screen.getRGB(scrolled, 0, 176, 0, 0, 176, 208);
        assertFalse(java.util.Arrays.equals(top, scrolled));
        // Thirty frames of UP is three times the DOWN run, so the text must stop at its top for
        // the screen to match the first snapshot exactly.
        for (int i = 0; i < 30; i++) {
            phone.canvas.keyPressed(Phone.UP);
            phone.frame();
        }
        phone.canvas.keyReleased(Phone.UP);
        phone.frames(2);
        phone.screen.getRGB(scrolled, 0, 176, 0, 0, 176, 208);
        assertTrue(java.util.Arrays.equals(top, scrolled));
    }

    @Test
    public void moreGamesOpensTheConfiguredUrlAndEnds() throws Exception {
        Phone phone = Phone.atTitle(true);
        // Cleared so the check sees only the URL this pick sends through platformRequest, which
        // Phone's context records.
        Phone.requestedUrl = null;
        phone.choose(7);
        assertEquals(GameConfig.moreGamesUrl, Phone.requestedUrl);
        // running false is what makes the canvas loop stop.
        assertFalse(((Boolean) Phone.get(phone.canvas, "running")).booleanValue());
    }

    @Test
    public void continueAndEachSlotSayThereIsNoSave() throws Exception {
        Phone phone = Phone.atTitle(true);
        phone.choose(1);
        // Continue with no save shows a dialog, and once it closes the title is still on show.
        assertFalse(phone.game().dialogBox.isIdle());
        phone.closeDialogs();
        assertTrue(phone.screen() instanceof TitleScreen);
        phone.press(Phone.UP);
        phone.choose(2);          // the slot list
        // Each of the three slots in turn: OK tries to load it and gets the no-save dialog, then
        // DOWN moves to the next slot.
        for (int slot = 0; slot < 3; slot++) {
            phone.press(Phone.OK);
            assertFalse(phone.game().dialogBox.isIdle());
            phone.closeDialogs();
            assertTrue(phone.screen() instanceof TitleScreen);
            phone.press(Phone.DOWN);
        }
    }

    @Test
    public void newGameRunsEventZero() throws Exception {
        Phone phone = Phone.atTitle(true);
        phone.choose(0);
        phone.frames(3);
        assertTrue(ResourceCache.isEventTaken(0));
        assertEquals(2, phone.game().activePlayers.size());
        assertEquals(0, phone.game().doubleExp);
        // The new game has two party members and starts on stage 1.
        assertEquals(1, phone.game().sceneMap.stageId);
    }

    @Test
    public void doubleEntryStoresDoubleLevelAndContinueKeepsDoubleExp() throws Exception {
        Phone phone = Phone.atTitle(true);
        phone.choose(3);
        phone.frames(3);
        assertTrue(ResourceCache.isEventTaken(0));
        assertEquals(1, phone.game().doubleExp);
        // The doubled choice is also stored under "last" as 1.
        assertEquals(1, Util.loadInt("last"));
        assertEquals(2, phone.game().expMultiplier);
        phone.settle();
        // The test takes null from saveGame as a successful save into slot 1.
        assertEquals(null, phone.game().saveGame(1, null));
        // Restarts without wiping, so continue can find the slot 1 save.
        phone = Phone.start(false).toTitle(true);
        phone.choose(1);                           // 继续游戏
        phone.settle();
        phone.toField();
        phone.run("fight 0 0 20 1 11;");
        phone.frames(2);
        // Slot 3 of the states array is the battle scene, and unit 2 of its ring buffer is taken
        // as the foe.
        Fighter foe = (Fighter) ((RingBuffer) Phone.get(((GameState[]) Phone.get(phone.game(), "states"))[3], "units")).get(2);
        foe.setStat(3, 0, 1, true);
        foe.setStat(12, 3, -1, true);              // it never dodges
        phone.press(55);                           // the party attacks by itself
        // OK is pressed until the game leaves the battle state (3), with a cap of 3000 presses.
        for (int i = 0; i < 3000 && phone.state() == 3; i++) {
            phone.press(Phone.OK);
        }
        Fighter hero = (Fighter) phone.game().activePlayers.elementAt(0);
        assertEquals(2, hero.getStat(0, 0));       // 24 experience, 12 doubled: past the 20 of level 1
    }

    @Test
    public void exitEndsTheGame() throws Exception {
        Phone phone = Phone.atTitle(true);
        phone.choose(8);
        assertFalse(((Boolean) Phone.get(phone.canvas, "running")).booleanValue());
        phone.canvas.run();       // the loop ends at once and destroys the MIDlet
        // destroyed is the MIDlet's flag that the loop's shutdown has run.
        assertTrue(((Boolean) Phone.get(phone.midlet, "destroyed")).booleanValue());
    }
}

/*
 * Drives the game through the Phone test harness, starting from the title or straight in town,
 * then feeding key presses, frames and script strings and checking map, actor, dialog, money and
 * screen state. Each test builds its own Phone, while items and events are read through static
 * ResourceCache calls rather than through the phone. Many checks trace one walk: the player starts
 * at (5,5) in stage 1, the elder stands at (3,3) and the town exit is at (15,7). Tests call settle
 * after anything that opens a dialog or changes the scene, before reading the result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game, walking the map, talking, regions and event scripts. */
public class MapTest {

    @Test
    public void newGameShowsAHintThenTheTownWithTheLeader() throws Exception {
        Phone phone = Phone.atTitle(true);
        // The clock is read before choose, so the elapsed check covers the whole call; it only
        // passes if choose blocks until the hint screen has been shown for at least 3000 ms.
        long start = System.currentTimeMillis();
        phone.choose(0);                           // the loading screen with a hint stays 3 seconds
        assertTrue(System.currentTimeMillis() - start >= 3000);
        phone.settle();
        assertEquals(1, phone.game().sceneMap.stageId);
        assertEquals("云飞", phone.player().name);
        assertEquals(5, phone.player().tileX);
        assertEquals(5, phone.player().tileY);
    }

    @Test
    public void arrowsWalkATileAtATimeAndWallsAndActorsBlock() throws Exception {
        Phone phone = Phone.inTown();
        Actor player = phone.player();
        // From the start tile x=5, one step right gives 6; the following six steps left would
        // reach 0 without the wall, and the view must not have scrolled at that edge.
        phone.walk(Phone.RIGHT, 1);
        assertEquals(6, player.tileX);
        phone.walk(Phone.LEFT, 6);                 // the wall at x 0 stops it at 1
        assertEquals(1, player.tileX);
        assertEquals(0, phone.game().sceneMap.offsetX);
        // Two steps up give (1,3), so one step right reaches (2,3), the tile beside the elder.
        phone.walk(Phone.UP, 2);
        phone.walk(Phone.RIGHT, 1);
        assertEquals(2, player.tileX);
        phone.walk(Phone.RIGHT, 1);                // the elder stands at (3,3)
        assertEquals(2, player.tileX);
        // Bumping into the elder opens his talk, as the next test shows, so settle lets it end
        // before the walk goes on; the long walk right then has to push offsetX below zero.
        phone.settle();
        phone.walk(Phone.DOWN, 5);
        phone.walk(Phone.RIGHT, 12);               // the view follows
        assertTrue(phone.game().sceneMap.offsetX < 0);
    }

    @Test
    public void otherActorsMoveAsTheirMoversSay() throws Exception {
        Phone phone = Phone.inTown();
        TileMap map = phone.game().sceneMap;
        Actor wanderer = map.getActor(2);
        Actor walker = map.getActor(3);
        Actor elder = map.getActor(1);
        boolean wandered = false;
        int walkerMaxX = walker.tileX;
        // Over 300 frames the wanderer, which starts at (10,4), must stay within two tiles on each
        // axis yet move at least once, the walker's furthest x must be exactly 7, and the elder
        // must not leave (3,3).
        for (int i = 0; i < 300; i++) {
            phone.frame();
            wandered |= wanderer.tileX != 10 || wanderer.tileY != 4;
            assertTrue(Math.abs(wanderer.tileX - 10) <= 2 && Math.abs(wanderer.tileY - 4) <= 2);
            walkerMaxX = Math.max(walkerMaxX, walker.tileX);
        }
        assertTrue(wandered);
        assertEquals(7, walkerMaxX);
        assertEquals(3, elder.tileX);
        assertEquals(3, elder.tileY);
    }

    @Test
    public void talkingTurnsTheActorAndAnIfReadsTheAnswer() throws Exception {
        Phone phone = Phone.inTown();
        Actor elder = phone.game().sceneMap.getActor(1);
        // Two steps up reach (5,3); of the two steps left, the first reaches (4,3) and the second
        // bumps the elder at (3,3), which starts the talk.
        phone.walk(Phone.UP, 2);
        phone.walk(Phone.LEFT, 2);                 // into the elder from the east
        phone.frames(20);
        assertEquals("(村长：)最近野外不太平。", phone.dialog());
        // Talking sets the elder's facing to 1.
        assertEquals(1, elder.facing);
        phone.press(Phone.OK);
        phone.frames(20);
        assertEquals("(村长：)你愿意去看看吗？", phone.dialog());
        phone.press(Phone.RIGHT);                  // 不愿意
        phone.press(Phone.OK);
        phone.frames(20);
        assertEquals("(村长：)那就先歇歇吧。", phone.dialog());
        phone.settle();
        // Declining the question must leave item 30 unknown to the inventory.
        assertFalse(ResourceCache.hasItem(30, 1));
        // The player is still at (4,3), so one more step left bumps the elder again and repeats
        // the talk, this time answered with the default first choice.
        phone.walk(Phone.LEFT, 1);
        phone.frames(20);
        phone.press(Phone.OK);
        phone.frames(20);
        phone.press(Phone.OK);                     // 愿意
        phone.frames(20);
        assertEquals("(村长：)把这封信带上，出村时给守卫看。", phone.dialog());
        phone.settle();
        assertTrue(ResourceCache.hasItem(30, 1));
        // Money starts at 200 in town; accepting adds the 100 reward together with item 30.
        assertEquals(200 + 100, phone.game().money);
    }

    @Test
    public void regionsLeadToTheFieldAndBack() throws Exception {
        Phone phone = Phone.inTown();
        Actor player = phone.player();
        // Two steps down give (5,7) and ten steps right reach the exit at (15,7); without item 30
        // a villager's line shows and, after the frames, the player stands one tile back at x=14,
        // still in stage 1.
        phone.walk(Phone.DOWN, 2);
        phone.walk(Phone.RIGHT, 10);              // onto the exit at (15,7) without the letter
        phone.frames(2);
        assertEquals("(村民：)先去见村长吧。", phone.dialog());
        phone.settle();
        phone.frames(8);
        assertEquals(14, phone.player().tileX);    // stepped back
        assertEquals(1, phone.game().sceneMap.stageId);
        // The item script command gives item 30, so the next step onto the exit moves to stage 2
        // at (1,7).
        phone.run("item 30 1;");
        phone.walk(Phone.RIGHT, 1);
        phone.settle();
        assertEquals(2, phone.game().sceneMap.stageId);
        assertEquals(1, phone.player().tileX);
        assertEquals(7, phone.player().tileY);
        phone.game().sceneMap.respawnTimer = 99;   // no encounter on the way back
        // Stepping left from (1,7) leads back to stage 1 at (14,7); the player is a new Actor
        // there, so the old reference no longer matches.
        phone.walk(Phone.LEFT, 1);
        phone.settle();
        assertEquals(1, phone.game().sceneMap.stageId);
        assertEquals(14, phone.player().tileX);
        assertNotEquals(player, phone.player());
    }

    @Test
    public void eightKeyRunsEventSixEachTime() throws Exception {
        Phone phone = Phone.inTown();
        // Key code 56 is the character '8'; each press runs event 6, which swaps the player's
        // picture between sprite_1 and sprite_0.
        phone.press(56);
        phone.settle();
        assertEquals("sprite_1", phone.player().pictureName);
        phone.press(56);
        phone.settle();
        assertEquals("sprite_0", phone.player().pictureName);
    }

    @Test
    public void oneTimeEventsRunOnceAndRepeatingOnesEachTime() throws Exception {
        Phone phone = Phone.inTown();
        // In town, events 0 and 1 already count as taken, so takeEvent gives null for them.
        assertNull(ResourceCache.takeEvent(1));
        assertNull(ResourceCache.takeEvent(0));
        // Event 6 repeats: takeEvent returns it each time and flips its taken flag, true after the
        // first take and false after the second.
        assertNotNull(ResourceCache.takeEvent(6));
        assertTrue(ResourceCache.isEventTaken(6));
        assertNotNull(ResourceCache.takeEvent(6));
        assertFalse(ResourceCache.isEventTaken(6));
    }

    @Test
    public void scriptCommandsDoWhatTheirPartsDo() throws Exception {
        Phone phone = Phone.inTown();
        MainGame game = phone.game();
        TileMap map = game.sceneMap;
        // Semicolon-separated commands run in one go; traced below, money 5 turns 200 into 205,
        // join 2 makes a party of three, tile 2 6 6 7 writes 7 into topLayer at row 6, column 6
        // (index 6 * width + 6), freeze 1 stops the player updating and hide 3 takes actor 3 off
        // the map.
        phone.run("money 5;item 2 2;join 2;skill 2 22;exp 3;random 1;hero 4;place 1 2 2 1;tile 2 6 6 7;"
                + "anim 1 4*2*3;freeze 1;hide 3;before \"a\";after \"b\";music 0.mid;");
        phone.frames(2);
        assertEquals(205, game.money);
        assertTrue(ResourceCache.hasItem(2, 2));
        assertEquals(3, game.activePlayers.size());
        Fighter second = (Fighter) game.activePlayers.elementAt(1);
        assertEquals(22, second.skillCodes[2]);
        assertEquals(3, game.expMultiplier);
        assertEquals(0, game.randomResult);
        assertEquals("sprite_4", map.player.pictureName);
        assertEquals(2, map.getActor(1).tileX);
        assertEquals(1, map.getActor(1).facing);
        assertEquals(7, map.topLayer[6 * map.width + 6]);
        assertFalse(map.player.updating);
        assertNull(map.getActor(3));
        // freeze 0 and show 3 undo the freeze and the hide.
        phone.run("freeze 0;show 3;");
        phone.frames(2);
        assertTrue(map.player.updating);
        assertNotNull(map.getActor(3));
        // The script given to actor 2 ends with over, which the test expects to set scriptOver
        // within 30 frames.
        phone.run("script 2 \"xmove 1,over,\";");
        phone.frames(30);
        assertTrue(map.getActor(2).scriptOver);
        int x = map.player.tileX;
        phone.walk(Phone.RIGHT, 1);
        // back must undo the step just taken, putting the player on the x read before it.
        phone.run("back;");
        phone.frames(10);
        assertEquals(x, map.player.tileX);
        // scroll puts blackDepth at 1 at first, and it is back to 0 after 60 more frames.
        phone.run("scroll 12 10 8;");
        phone.frames(2);
        assertEquals(1, game.blackDepth);
        phone.frames(60);
        assertEquals(0, game.blackDepth);
    }

    @Test
    public void conditionsReadTheGameState() throws Exception {
        Phone phone = Phone.inTown();
        MainGame game = phone.game();
        ConditionEvaluator conditions = new ConditionEvaluator(game);
        // choice, result and random in the expressions below must read 1, 1 and 2 after these
        // assignments, and money reads the starting 200.
        game.tickCounter = 1;
        game.battleResult = 1;
        game.randomResult = 2;
        assertTrue(conditions.evaluate("event[0]&event[1]&!event[2]"));
        assertTrue(conditions.evaluate("item[1,3]&!item[1,4]"));
        assertTrue(conditions.evaluate("(choice=1)&(result=1)&(random=2)&(money=200)"));
        assertTrue(conditions.evaluate("(x[0]=5)&(y[0]=5)&(x[1]=3)"));
        assertTrue(conditions.evaluate("!verify&!pay&!last&!double&part"));
        assertTrue(conditions.evaluate("!trade&!sms1&!sms2"));
        assertTrue(conditions.evaluate("money>100&money<300"));
        assertFalse(conditions.evaluate("money>100|choice=0"));      // '=' binds loosest: (1|1)=0
        // With brackets each comparison is worked out first, so 1|0 gives true.
        assertTrue(conditions.evaluate("(money>100)|(choice=0)"));
    }

    @Test
    public void clearingTheGameShowsTheEndThenTheIntro() throws Exception {
        Phone phone = Phone.inTown();
        // The map command jumps straight to stage 2, near the place where the game can be cleared.
        phone.run("map 2 17 8 1;");
        phone.settle();
        phone.walk(Phone.UP, 1);                   // the traveller moves the rock and leaves
        phone.settle();
        phone.walk(Phone.RIGHT, 2);
        // Up to 300 frames, OK is pressed whenever a dialog is open, until the end screen shows;
        // its result field, read by name, must then be 1, and within 60 more frames the intro
        // screen must follow.
        for (int i = 0; i < 300 && !(phone.screen() instanceof EndScreen); i++) {
            if (!phone.game().dialogBox.isIdle()) {
                phone.press(Phone.OK);
            }
            phone.frame();
        }
        assertEquals(1, ((Integer) Phone.get(phone.screen(), "result")).intValue());
        for (int i = 0; i < 60 && !(phone.screen() instanceof IntroScreen); i++) {
            phone.frame();
        }
        assertTrue(phone.screen() instanceof IntroScreen);
    }
}

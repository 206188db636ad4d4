/*
 * Plays whole battles through the Phone harness. Each test starts a new game, reaches the field,
 * and either runs a script ending in "fight" or steps into an encounter, then presses keys and
 * advances frames as a player would. The helpers read BattleScene fields by name through
 * Phone.get: the unit ring, active unit, action, log and command menu. For one command, turn waits
 * for a party member's menu, pick moves the cursor and selects, and resolve plays the action out.
 * Stats are set directly with setStat so outcomes are fixed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Battles, from a command of the game's own scripts or a step on the field. */
public class BattleTest {
    private Phone phone;

    /** A new game on the field (battle pictures are loaded on maps with foes), no random encounter. */
    private Phone inField() throws Exception {
        // Starts in town and walks out to the field map.
        phone = Phone.inTown();
        phone.toField();
        return phone;
    }

    /** A new game, then the script (ending in a fight) run on the field; every fighter hits, none dodges or crits. */
    private Phone fight(String script) throws Exception {
        inField();
        fightNow(script);
        return phone;
    }

    /** As fight, from the game already started. */
    private void fightNow(String script) {
        phone.run(script);
        phone.frames(2);
        // State index 3 is BattleScene.
        assertEquals(3, phone.state());
        // The same three setStat calls go to party and foes alike, so no outcome rests on chance.
        for (int i = 0; i < units().size; i++) {
            Fighter fighter = unit(i);
            fighter.setStat(11, 3, 0, true);
            fighter.setStat(12, 3, -1, true);
            fighter.setStat(13, 3, 0, true);
        }
    }

    /** Gives the fighter 999 HP, enough to outlast the test. */
    private static void tough(Fighter fighter) {
        // Stat 2 in mode 3 is what the victory test reads as the HP cap, and stat 3 in mode 0 is
        // the current HP.
        fighter.setStat(2, 3, 999, true);
        fighter.setStat(3, 0, 999, true);
    }

    private BattleScene battle() {
        return (BattleScene) ((GameState[]) Phone.get(phone.game(), "states"))[3];
    }

    private RingBuffer units() {
        return (RingBuffer) Phone.get(battle(), "units");
    }

    /** The party comes first (0 the hero, 1 the heroine), then the foes. */
    private Fighter unit(int i) {
        return (Fighter) units().get(i);
    }

    private Fighter active() {
        return (Fighter) Phone.get(battle(), "activeUnit");
    }

    private RingBuffer log() {
        return (RingBuffer) Phone.get(battle(), "battleLog");
    }

    private ScrollableMenu menu() {
        return (ScrollableMenu) Phone.get(battle(), "commandMenu");
    }

    /** Runs the fight, clearing its log and dialogs, until a party member waits for a command. */
    private Fighter turn() {
        // Bounded at 3000 iterations, so a stuck battle ends the loop instead of hanging the test.
        for (int i = 0; i < 3000 && phone.state() == 3; i++) {
            // Log lines and dialogs are cleared with OK first, since they hold the battle until
            // dismissed.
            if (log().size > 0 || !phone.game().dialogBox.isIdle()) {
                phone.press(Phone.OK);
            } else if (active() != null && !active().isEnemy && menu().depth == 0
                    && ((Integer) Phone.get(battle(), "action")).intValue() == 0) {
                return active();
            } else {
                phone.frame();
            }
        }
        // null when the battle ends or the limit is hit before any party member is ready.
        return null;
    }

    /** Moves the cursor (which stands where it was left last time) to the entry and picks it. */
    private void pick(Object entry) {
        Vector items = menu().pageItems(menu().depth);
        int at = menu().indexOfLevel(menu().depth);
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (item == entry || item instanceof IntBox && ((IntBox) item).value == ((Integer) entry).intValue()) {
                // The menu wraps, so the cursor moves downward only. With 5 entries, the cursor at
                // 3 and the entry at 1, it takes (1-3+5)%5 = 3 presses: 3, 4, 0, 1.
                phone.press(Phone.DOWN, (i - at + items.size()) % items.size());
                phone.press(Phone.OK);
                return;
            }
        }
        // Fails the test when the entry is not on the current page.
        throw new AssertionError("not listed: " + entry);
    }

    /** Runs the action under way to its end, before the next fighter moves. */
    private void resolve() {
        for (int i = 0; i < 300; i++) {
            phone.frame();
            // Done once no unit is active and the action is back to 0.
            if (active() == null && ((Integer) Phone.get(battle(), "action")).intValue() == 0) {
                return;
            }
        }
    }

    private void finish() {
        for (int i = 0; i < 3000 && phone.state() == 3; i++) {
            phone.press(Phone.OK);
        }
    }

    @Test
    public void stepsOnTheFieldMeetOneToThreeFoes() throws Exception {
        inField();
        // With the timer at -1, the first step meets foes.
        phone.game().sceneMap.respawnTimer = -1;
        phone.walk(Phone.DOWN, 1);
        assertEquals(3, phone.state());
        // Two party members plus one to three foes.
        assertTrue(units().size >= 3 && units().size <= 5);
        assertFalse(unit(0).isEnemy || unit(1).isEnemy);
        assertTrue(unit(2).isEnemy);
    }

    @Test
    public void attacksHurtAndAFoeAtNoHpIsGone() throws Exception {
        fight("fight 1 1 20 1 11;");
        Fighter foe = unit(2);
        foe.setStat(3, 0, 25, true);
        assertEquals(unit(0), turn());
        // LEFT then OK twice is the key sequence these tests use for a plain attack on the first
        // foe.
        phone.press(Phone.LEFT);
        phone.press(Phone.OK);
        phone.press(Phone.OK);
        assertEquals(unit(1), turn());
        // (22-5)*12/10 = 204/10 = 20 in integer division, so the hero's hit leaves 25-20 = 5 HP
        // and the heroine's hit finishes the foe.
        assertEquals(25 - (22 - 5) * 12 / 10, foe.getStat(3, 0));
        phone.press(Phone.LEFT);
        phone.press(Phone.OK);
        phone.press(Phone.OK);
        for (int i = 0; i < 100 && !foe.knockedOut; i++) {
            phone.frame();
        }
        assertEquals(0, foe.getStat(3, 0));
        assertTrue(foe.knockedOut);
        assertFalse(foe.visible);
    }

    @Test
    public void magicHurtsOneOrAllFoesHealsAndCostsMp() throws Exception {
        fight("skill 1 24;fight 0 0 20 2 11 11;");
        Fighter hero = unit(0);
        Fighter heroine = unit(1);
        assertEquals(hero, turn());
        // With 5 MP the menu stays on page 1 and does not open the skill list; MENU backs out.
        hero.setStat(5, 0, 5, true);               // less than any of the hero's skills costs
        phone.press(Phone.UP);
        phone.press(Phone.OK);
        phone.press(Phone.OK);
        assertEquals(1, menu().pageOf(menu().depth));
        phone.press(Phone.MENU);
        hero.setStat(5, 0, 40, true);
        phone.press(Phone.UP);
        phone.press(Phone.OK);
        pick(new Integer(24));                     // 雷暴 on all foes
        phone.press(Phone.OK);
        assertEquals(heroine, turn());
        // 60 HP less 20 damage to each foe, and 12 MP for the storm.
        assertEquals(40, unit(2).getStat(3, 0));
        assertEquals(40, unit(3).getStat(3, 0));
        assertEquals(40 - 12, hero.getStat(5, 0));
        hero.setStat(3, 0, 50, true);
        phone.press(Phone.UP);
        phone.press(Phone.OK);
        pick(new Integer(20));                     // 回春术 on the hero
        pick(hero);
        resolve();
        // 50 + 60 healed gives 110, and the heroine paid 5 MP.
        assertEquals(110, hero.getStat(3, 0));
        assertEquals(60 - 5, heroine.getStat(5, 0));
        assertEquals(hero, turn());
        phone.press(Phone.UP);
        phone.press(Phone.OK);
        pick(new Integer(23));                     // 火球术 on one foe
        pick(unit(3));
        resolve();
        // Only the chosen foe takes 30: 40 - 30 = 10.
        assertEquals(40, unit(2).getStat(3, 0));
        assertEquals(10, unit(3).getStat(3, 0));
    }

    @Test
    public void potionsHealAndReviveItemsRaiseTheFallen() throws Exception {
        inField();
        Fighter heroine = (Fighter) phone.game().activePlayers.elementAt(1);
        // The heroine is down before the fight starts, so the revive item has a target.
        heroine.setStat(3, 0, 0, true);
        heroine.knockedOut = true;
        fightNow("fight 0 0 20 1 11;");
        Fighter hero = unit(0);
        hero.setStat(3, 0, 50, true);
        assertEquals(hero, turn());
        phone.press(Phone.DOWN);
        phone.press(Phone.OK);
        pick(new Integer(1));                      // 金创药
        pick(hero);
        resolve();
        // 50 + 50 healed. The new game gave three of item 1, so two are left.
        assertEquals(100, hero.getStat(3, 0));
        assertEquals(2, ResourceCache.getItemDef(1).count);
        assertEquals(hero, turn());
        phone.press(Phone.DOWN);
        phone.press(Phone.OK);
        pick(new Integer(3));                      // 还魂丹: only the fallen are offered
        // The hero is standing, so the fallen heroine is the only target offered.
        assertEquals(1, menu().pageItems(menu().depth).size());
        pick(heroine);
        resolve();
        assertFalse(heroine.knockedOut);
        // Half of the heroine's 90 maximum HP.
        assertEquals(45, heroine.getStat(3, 0));
        assertFalse(ResourceCache.hasItem(3, 1));
    }

    @Test
    public void fleeingWorksByChanceInRandomFightsOnly() throws Exception {
        inField();
        phone.walk(Phone.DOWN, 3);
        // Region (8,8) runs event 7, whose fight forbids fleeing.
        phone.walk(Phone.RIGHT, 3);                // onto the ambush at (8,8): a scripted fight
        phone.press(Phone.OK);                     // the log of who came
        phone.frames(20);
        assertEquals("山贼：此路是我开！", phone.dialog());
        assertEquals(0, phone.game().canFlee);
        unit(0).setStat(13, 3, 100, true);
        assertEquals(unit(0), turn());
        phone.press(Phone.RIGHT);
        phone.press(Phone.OK);
        phone.frames(5);
        // The flee choice does nothing here; the hero keeps the turn.
        assertEquals(unit(0), active());           // no way out of a scripted fight
        // A 1 HP foe, so one attack ends the fight and the after-battle line can be looked for.
        unit(2).setStat(3, 0, 1, true);
        unit(2).setStat(12, 3, -1, true);
        phone.press(Phone.LEFT);
        phone.press(Phone.OK);
        phone.press(Phone.OK);
        boolean after = false;
        for (int i = 0; i < 3000 && phone.state() == 3; i++) {
            after |= "山贼：好汉饶命！".equals(phone.dialog());
            phone.press(Phone.OK);
        }
        assertTrue(after);
        // This fight allows fleeing; the hero fails with stat 13 at 0, then the heroine succeeds
        // with it at 100.
        fightNow("fight 1 1 20 1 11;");
        unit(0).setStat(13, 3, 0, true);
        unit(1).setStat(13, 3, 100, true);
        unit(2).setStat(13, 3, 0, true);
        assertEquals(unit(0), turn());
        phone.press(Phone.RIGHT);
        phone.press(Phone.OK);
        phone.frames(2);
        assertEquals("逃跑失败", Phone.get(battle(), "overlayText"));
        assertEquals(unit(1), turn());
        phone.press(Phone.RIGHT);
        phone.press(Phone.OK);
        finish();
        assertEquals(4, phone.state());
        // A fled fight leaves battleResult at 0.
        assertEquals(0, phone.game().battleResult);
    }

    @Test
    public void foesFollowTheirCodesWithRandomChoicesAndFleeing() throws Exception {
        fight("fight 0 0 20 2 11 12;");
        Fighter bandit = unit(2);
        Fighter wolf = unit(3);
        tough(bandit);
        tough(wolf);
        turn();
        // Key code 55 is the '7' key, which turns on automatic attacks for the party.
        phone.press(55);                           // the party attacks by itself
        StringBuffer codes = new StringBuffer();
        int last = 0;
        // Runs until the wolf has left the fight, recording each change in the bandit's
        // actionStep.
        for (int i = 0; i < 3000 && !wolf.dead; i++) {
            phone.frame();
            if (log().size > 0 || !phone.game().dialogBox.isIdle()) {
                phone.press(Phone.OK);
            }
            if (bandit.actionStep != last) {
                last = bandit.actionStep;
                codes.append(last).append(' ');
            }
        }
        assertTrue(wolf.dead);                     // its third code: -1, flee
        assertTrue(codes.toString().startsWith("1 4 "));   // the -2 picks one of the next two and skips them
    }

    @Test
    public void keySevenAttacksAndKeyNineFleesByItself() throws Exception {
        fight("fight 1 1 20 1 11;");
        Fighter foe = unit(2);
        tough(foe);
        turn();
        // The second press of '7' turns automatic attacks off, so turn can stop at a menu again.
        phone.press(55);
        phone.frames(200);
        assertTrue(foe.getStat(3, 0) < 999);
        phone.press(55);
        unit(0).setStat(13, 3, 100, true);
        unit(1).setStat(13, 3, 100, true);
        turn();
        // Key code 57 is the '9' key, which flees by itself.
        phone.press(57);
        finish();
        assertEquals(4, phone.state());
        assertEquals(0, phone.game().battleResult);
    }

    @Test
    public void victoryGivesExpMoneyDropsAndLevelsUp() throws Exception {
        fight("fight 0 0 20 1 11;");
        Fighter hero = unit(0);
        unit(2).setStat(3, 0, 1, true);
        // The hero's role needs 20 experience at level 1, so the bandit's 12 lifts him to level 2.
        hero.setStat(1, 4, 19, true);              // one short of level 2
        int potions = ResourceCache.getItemDef(1).count;
        turn();
        phone.press(Phone.LEFT);
        phone.press(Phone.OK);
        phone.press(Phone.OK);
        for (int i = 0; i < 200 && log().size == 0; i++) {
            phone.frame();
        }
        StringBuffer lines = new StringBuffer();
        for (int i = 0; i < log().size; i++) {
            lines.append(log().get(i)).append('\n');
        }
        String text = lines.toString();
        // The player starts with 200 money, so the bandit's 30 makes 230.
        assertTrue(text, text.contains("获得经验12点") && text.contains("获得银币30枚"));
        assertTrue(text, text.contains("云飞(等级提升") && text.contains("习得(雷暴"));
        // The potion drop is a 50% chance, so the expected count follows what the log reports.
        assertEquals(text.contains("获得(金创药") ? potions + 1 : potions, ResourceCache.getItemDef(1).count);
        assertEquals(230, phone.game().money);
        assertEquals(2, hero.getStat(0, 0));
        // Level 2 of the hero's level table gives 150 maximum HP, and the level-up fills HP to it.
        assertEquals(150, hero.getStat(2, 3));
        assertEquals(150, hero.getStat(3, 0));
        // The skill unlock table gives role 1 skill 24 at level 2.
        assertEquals(24, hero.skillCodes[1]);
        finish();
        assertEquals(4, phone.state());
        assertTrue(new ConditionEvaluator(phone.game()).evaluate("result=1"));
    }

    @Test
    public void defeatShowsTheEndThenTheIntro() throws Exception {
        fight("fight 0 0 20 1 11;");
        unit(0).setStat(3, 0, 1, true);
        unit(1).setStat(3, 0, 1, true);
        tough(unit(2));
        turn();
        // Automatic attack keeps the battle running while OK clears the log, until the 1 HP party
        // falls.
        phone.press(55);
        for (int i = 0; i < 3000 && !(phone.screen() instanceof EndScreen); i++) {
            phone.press(Phone.OK);
        }
        // The end screen records a result of 0 for a lost battle.
        assertEquals(0, ((Integer) Phone.get(phone.screen(), "result")).intValue());
        phone.frames(40);
        assertTrue(phone.screen() instanceof IntroScreen);
    }
}

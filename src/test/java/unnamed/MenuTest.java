/*
 * Opens the party menu with the menu key and steps through its pages, checking equipment, item and
 * skill use, saving, loading, exit and a save that does not match the game. The helpers read the
 * ScrollableMenu out of the game's states array by field name on every call, so each check sees
 * the list currently on show. pickEntry finds an entry by identity for fighters or by IntBox value
 * for item and skill codes. The save tests write store record1 and build a fresh Phone, so only
 * stored data carries state across the restart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

/** The party menu (right soft key on the map) and saved games. */
public class MenuTest {
    private Phone phone;

    private ScrollableMenu menu() {
        // Index 1 of states is the state the menu key opens, the one state() reports as 1; the
        // field names states and menu are looked up as strings, so renaming them breaks these
        // tests.
        return (ScrollableMenu) Phone.get(((GameState[]) Phone.get(phone.game(), "states"))[1], "menu");
    }

    private int page() {
        // Tests compare this page number against the pages they expect, such as 1 for the party
        // list and 7 for the exit question.
        return menu().pageOf(menu().depth);
    }

    private Fighter member(int i) {
        return (Fighter) phone.game().activePlayers.elementAt(i);
    }

    /** Picks the entry holding this item (or this fighter) in the list on show. */
    private void pickEntry(Object entry) {
        Vector items = menu().pageItems(menu().depth);
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            // && binds tighter than ||, so the cast to IntBox is reached only after the instanceof
            // check.
            if (item == entry || item instanceof IntBox && ((IntBox) item).value == ((Integer) entry).intValue()) {
                phone.pick(menu(), i);
                return;
            }
        }
        throw new AssertionError("not listed: " + entry);
    }

    @Test
    public void equippingChangesStatsAndOnlyTheRightRoleIsOffered() throws Exception {
        phone = Phone.inTown();
        Fighter hero = member(0);
        phone.press(Phone.MENU);
        assertEquals(1, phone.state());
        phone.pick(menu(), 0);                     // 装备
        phone.pick(menu(), 0);                     // the weapon slot
        assertEquals(5, page());
        pickEntry(new Integer(5));                 // 铁剑
        // Stat (6,3) goes from 22 to 32 with item 5 on, and the item counts one copy as equipped.
        assertEquals(32, hero.getStat(6, 3));
        assertEquals(5, hero.equipment[0]);
        assertEquals(1, ResourceCache.getItemDef(5).equipped);
        phone.pick(menu(), 0);
        phone.pick(menu(), 0);                     // take it off
        assertEquals(22, hero.getStat(6, 3));
        assertEquals(0, hero.equipment[0]);
        // Pressing the menu key backs out one page at a time until the party list on page 1.
        while (page() != 1) {
            phone.press(Phone.MENU);
        }
        phone.press(Phone.RIGHT);                  // the heroine
        phone.pick(menu(), 0);
        // The heroine's weapon slot offers only 卸下, because item 5 is for the hero's role.
        assertEquals(1, menu().pageItems(menu().depth).size());   // only 卸下: the sword is the hero's
    }

    @Test
    public void itemsHealReviveOnlyTheFallenAndEquipmentIsNotUsed() throws Exception {
        phone = Phone.inTown();
        Fighter hero = member(0);
        Fighter heroine = member(1);
        // The hero's stat (3,0) is dropped to 50; item 1 brings it back to 100 and leaves two of
        // that item.
        hero.setStat(3, 0, 50, true);
        phone.press(Phone.MENU);
        phone.pick(menu(), 1);                     // 物品
        pickEntry(new Integer(1));                 // 金创药
        assertEquals(6, page());
        pickEntry(hero);
        assertEquals(100, hero.getStat(3, 0));
        assertEquals(2, ResourceCache.getItemDef(1).count);
        pickEntry(new Integer(3));                 // 还魂丹: nobody has fallen
        // Item 3 without a fallen member stays on page 2 with no target list.
        assertEquals(2, page());
        heroine.setStat(3, 0, 0, true);
        heroine.knockedOut = true;
        pickEntry(new Integer(3));
        // Once the heroine is knocked out, only she is offered as a target, and reviving her sets
        // stat (3,0) to 45.
        assertEquals(1, menu().pageItems(menu().depth).size());
        pickEntry(heroine);
        assertFalse(heroine.knockedOut);
        assertEquals(45, heroine.getStat(3, 0));
        phone.press(Phone.RIGHT);                  // equipment
        pickEntry(new Integer(5));
        // Equipment is not used from this list, so the target page never opens and the count stays
        // 1.
        assertTrue(page() != 6);                   // no one to use it on
        assertEquals(1, ResourceCache.getItemDef(5).count);
    }

    @Test
    public void healSkillsWorkHereAndAttackSkillsDoNot() throws Exception {
        phone = Phone.inTown();
        Fighter hero = member(0);
        phone.press(Phone.MENU);
        phone.pick(menu(), 2);                     // 法术, the hero's first
        pickEntry(new Integer(23));                // 火球术
        // The hero's attack skill 23 keeps the menu on page 3 because there is no target step on
        // the map.
        assertEquals(3, page());
        phone.press(Phone.RIGHT);                  // the heroine's
        hero.setStat(3, 0, 50, true);
        pickEntry(new Integer(20));                // 回春术
        pickEntry(hero);
        // The heroine's skill 20 lifts the hero from 50 to 110 and leaves her stat (5,0) at 55.
        assertEquals(110, hero.getStat(3, 0));
        assertEquals(55, member(1).getStat(5, 0));
    }

    /** From the map: menu, 系统, then the entry. */
    private void system(int entry) {
        phone.press(Phone.MENU);
        phone.pick(menu(), 3);
        phone.pick(menu(), entry);
    }

    @Test
    public void aSaveComesBackAfterARestartByContinueOrTheSlotList() throws Exception {
        phone = Phone.inTown();
        // The script adds 77 to the starting 200, and the test expects 100 more by the time of
        // loading; trigger 2 marks event 2 as taken.
        phone.run("money 77;item 2 1;skill 2 22;trigger 2;");
        phone.settle();
        member(0).equip(ResourceCache.getItemDef(5), true);
        // Two steps right put the player at (7,5) with facing 1, the place the load must restore.
        phone.walk(Phone.RIGHT, 2);
        system(0);                                 // 保存记录
        assertEquals("存档成功", phone.dialog());
        phone.settle();
        for (int how = 1; how <= 2; how++) {
            // how 1 picks 继续游戏 and how 2 picks 读取存档, where OK then takes slot 1; both paths must
            // restore the same money, equipment, skills, items, event and position.
            phone = Phone.start(false).toTitle(true);
            phone.choose(how);                     // 继续游戏, or 读取存档 and slot 1
            if (how == 2) {
                phone.press(Phone.OK);
            }
            phone.settle();
            assertEquals(200 + 77 + 100, phone.game().money);
            assertEquals(32, member(0).getStat(6, 3));
            assertEquals(5, member(0).equipment[0]);
            assertEquals(22, member(1).skillCodes[2]);
            assertEquals(1, ResourceCache.getItemDef(2).count);
            assertEquals(1, ResourceCache.getItemDef(5).equipped);
            assertTrue(ResourceCache.isEventTaken(2));
            assertEquals(1, phone.game().sceneMap.stageId);
            assertEquals(7, phone.player().tileX);
            assertEquals(5, phone.player().tileY);
            assertEquals(1, phone.player().facing);
        }
    }

    @Test
    public void loadingFromTheMenuBringsBackTheSave() throws Exception {
        phone = Phone.inTown();
        system(0);
        phone.settle();
        // Money and position change after the save, and loading from the menu must bring back 200
        // and x=5.
        phone.run("money 50;");
        phone.walk(Phone.RIGHT, 2);
        system(1);                                 // 读取记录
        phone.settle();
        assertEquals(200, phone.game().money);
        assertEquals(5, phone.player().tileX);
    }

    @Test
    public void exitAsksFirst() throws Exception {
        phone = Phone.inTown();
        system(2);                                 // 退出游戏
        // Exit asks first on page 7; 取消 returns to the system page 4, and 确定 clears the canvas
        // running flag.
        assertEquals(7, page());
        phone.pick(menu(), 1);                     // 取消
        assertEquals(4, page());
        phone.pick(menu(), 2);
        phone.pick(menu(), 0);                     // 确定
        assertFalse(((Boolean) Phone.get(phone.canvas, "running")).booleanValue());
    }

    @Test
    public void aSaveThatDoesNotFitGivesAMessage() throws Exception {
        phone = Phone.atTitle(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The record holds only three ints, and the 99 written as the event flag count is what the
        // game must reject with 存档与游戏不符, leaving the title screen up.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(100);                         // money
        out.writeInt(0);                           // no party
        out.writeInt(99);                          // event flags of another game
        Util.saveStore("record1", bytes.toByteArray(), bytes.size());
        phone.choose(1);
        assertEquals("存档与游戏不符", phone.dialog());
        phone.closeDialogs();
        assertTrue(phone.screen() instanceof TitleScreen);
    }
}

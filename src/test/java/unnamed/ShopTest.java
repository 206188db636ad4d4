/*
 * Drives the shop through Phone and checks coins, item counts and the goods list after buying,
 * refusing, selling and cancelling. One test walks into the merchant, and the others open the shop
 * with the money, item, shop and sell script commands. The helpers read ShopScreen from slot 2 of
 * the game's state array and press DOWN on its menu until the wanted goods stand under the cursor.
 * Each test starts from Phone.inTown, so the record stores are wiped and a fresh game has settled
 * in town first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The shop, opened by the merchant's script or the shop and sell commands. */
public class ShopTest {

    /**
     * Slot 2 of the states array is the shop, matching the number Phone.state reports for it.
     */
    private static ShopScreen shop(Phone phone) {
        return (ShopScreen) ((GameState[]) Phone.get(phone.game(), "states"))[2];
    }

    /** Moves the cursor to the goods with this id and chooses them. */
    private static void choose(Phone phone, int id) {
        // goodsList holds IntBox entries whose value is an item id, and the menu's level-0 index
        // points into it.
        Vector goods = shop(phone).goodsList;
        ScrollableMenu menu = (ScrollableMenu) Phone.get(shop(phone), "shopMenu");
        // The id must be on the list, because the loop only ends when the entry under the cursor
        // carries it.
        while (((IntBox) goods.elementAt(menu.indexOfLevel(0))).value != id) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.OK);
    }

    @Test
    public void buyingFromTheMerchantTakesThePriceAndAddsACopy() throws Exception {
        Phone phone = Phone.inTown();
        phone.walk(Phone.DOWN, 3);
        phone.walk(Phone.RIGHT, 7);
        phone.walk(Phone.DOWN, 2);                 // into the merchant at (12,10)
        // Twenty frames let the merchant's script run until its question is on show.
        phone.frames(20);
        assertEquals("(商人：)要买点什么？", phone.dialog());
        phone.press(Phone.OK);                     // 购买
        phone.frames(2);
        assertEquals(2, phone.state());
        choose(phone, 1);
        phone.press(Phone.OK);                     // 购买
        // Item 1 costs 20 here, so the 200 coins a new game starts with drop to 180.
        assertEquals(200 - 20, phone.game().money);
        // A count of 4 after one purchase means the new game already holds three copies.
        assertEquals(4, ResourceCache.getItemDef(1).count);
    }

    @Test
    public void tooFewCoinsOrTooManyCopiesBuyNothing() throws Exception {
        Phone phone = Phone.inTown();
        // Leaves 25 coins and raises item 1 from three copies to nine, then opens a shop whose
        // goods include ids 1 and 4.
        phone.run("money -175;item 1 6;shop 1 4;");
        phone.frames(2);
        choose(phone, 4);
        // The refusal is read from the dialog text straight after the pick, before closeDialogs
        // clears it.
        assertEquals("银币不足", Phone.get(phone.game().dialogBox, "text"));
        phone.closeDialogs();
        choose(phone, 1);
        assertEquals("已达该物品上限", Phone.get(phone.game().dialogBox, "text"));
        phone.closeDialogs();
        // Neither refusal touches the coins or the counts.
        assertEquals(25, phone.game().money);
        assertEquals(9, ResourceCache.getItemDef(1).count);
        assertEquals(0, ResourceCache.getItemDef(4).count);
    }

    @Test
    public void sellingGivesSixTenthsBackAndSkipsWhatIsAllEquipped() throws Exception {
        Phone phone = Phone.inTown();
        ((Fighter) phone.game().activePlayers.elementAt(0)).equip(ResourceCache.getItemDef(5), true);
        // The sword was equipped just above, so with its copies all in use it has to drop out of
        // the sell list.
        phone.run("sell;");
        phone.frames(2);
        Vector goods = shop(phone).goodsList;
        boolean sword = false;
        for (int i = 0; i < goods.size(); i++) {
            sword |= ((IntBox) goods.elementAt(i)).value == 5;
        }
        assertTrue(!sword && goods.size() == 3);    // 金创药, 还魂丹, 布衣
        choose(phone, 6);
        phone.press(Phone.OK);                     // 卖出
        // Item 6 is worth 60, and six tenths of that is 60 * 60 / 100 = 36, for 236 in all.
        assertEquals(200 + 60 * 60 / 100, phone.game().money);
        assertEquals(0, ResourceCache.getItemDef(6).count);
        // goods is the Vector read before the sale, so the shop has to remove the sold-out line
        // from that same list.
        assertEquals(2, goods.size());
    }

    @Test
    public void cancelGoesBackToTheMap() throws Exception {
        Phone phone = Phone.inTown();
        phone.run("shop 1 2;");
        phone.frames(2);
        assertEquals(2, phone.state());
        // MENU (-7) leaves the shop, and state 4 is the map again.
        phone.press(Phone.MENU);
        assertEquals(4, phone.state());
    }
}

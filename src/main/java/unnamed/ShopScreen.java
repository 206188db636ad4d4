/*
 * Shop state built on one ScrollableMenu with three pages: the goods list, a Buy/Cancel page and a
 * Sell/Cancel page. On activation the goods list is rebuilt as IntBox item ids, either from
 * goodsIds or from owned items, and the gold icon sprite is loaded; it is removed again on
 * deactivation. update reads menu input and applies purchases and sales to host.money and
 * ResourceCache counts. handleEvent draws the price and money panel for goods rows, and drawItem
 * adds stars and spare counts to each row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shop screen for buying and selling items.
 * Supports both buy and sell modes with gold tracking.
 */
public final class ShopScreen extends GameState {
    /**
     * Read only in onActiveChange, so it must be set before the state is activated.
     */
    public boolean buyMode = true;             // true = buying, false = selling
    /**
     * Must be set before activation in buy mode; loadBuyList reads it directly.
     */
    public int[] goodsIds;                      // Available goods IDs for buying
    public Vector goodsList = new Vector();     // Listed goods
    private Vector buyChoices = new Vector();   // "Buy/Cancel" options
    private Vector sellChoices = new Vector();  // "Sell/Cancel" options
    // 购买/取消 = "Buy/Cancel", 卖出/取消 = "Sell/Cancel"

    private ScrollableMenu shopMenu = new ScrollableMenu(
            new Vector[]{goodsList, buyChoices, sellChoices},
            new short[][]{
                    {162, 6, 2, 1, 0, 7, 10},
                    {51, 2, 0, 0, 1, -1, -1},
                    {51, 2, 0, 0, 1, -1, -1}
            });
    /**
     * Item kinds passed to collectOwned when building the sell list.
     */
    private short[] sellableKinds = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};

    public ShopScreen(MainGame game) {
        super(game);
        // In both confirm lists index 0 is the action and index 1 cancels; update acts only on
        // index 0.
        Util.fillItems(buyChoices, new String[]{"\u8D2D\u4E70", "\u53D6\u6D88"}, null, null);
        Util.fillItems(sellChoices, new String[]{"\u5356\u51FA", "\u53D6\u6D88"}, null, null);
        shopMenu.padding = 5;
    }

    public final void onActiveChange(boolean activated) {
        if (activated) {
            shopMenu.reset();
            if (this.buyMode) {
                loadBuyList();
            } else {
                loadSellList();
            }
            // Focus returns to the first goods row each time the screen opens.
            shopMenu.setIndex(0, 0);
            ResourceCache.loadSprite("/other/25.png", "gold");
        } else {
            ResourceCache.removeSprite("gold");
        }
    }

    private void loadBuyList() {
        goodsList.removeAllElements();
        for (int i = 0; i < goodsIds.length; i++) {
            Item item = ResourceCache.getItemDef(goodsIds[i]);
            // page is set to 1, the index of the Buy/Cancel list in shopMenu.
            item.page = 1;
            goodsList.addElement(new IntBox(item.id));
        }
    }

    private void loadSellList() {
        ResourceCache.collectOwned(sellableKinds, this.goodsList, 2);
        for (int i = 0; i < this.goodsList.size(); i++) {
            Item item = ResourceCache.getItemDef(((IntBox) this.goodsList.elementAt(i)).value);
            // Remove if nothing to sell (owned == equipped)
            if (item.count == item.equipped) {
                // i is stepped back after removal so the element that shifts into slot i is
                // checked as well.
                this.goodsList.removeElementAt(i--);
            }
        }
    }

    public final void update() {
        // Input is ignored while a dialog is showing.
        if (host.dialogBox.isIdle()) {
            int category = shopMenu.handleInput();
            int level = shopMenu.pageOf(shopMenu.depth);
            int index = shopMenu.indexOfLevel(shopMenu.depth);
            // The item focused on page 0; the confirm pages use it as the item being bought or
            // sold.
            Item chosen = (Item) shopMenu.itemAt(0);

            switch (level) {
                case 0:  // Item selection
                    // Price and stock limit are checked when a good is picked in buy mode, not at
                    // confirmation. A blocked pick sets pendingMoves = 1 and shows a self-closing
                    // message.
                    if (category == 2 && this.buyMode) {
                        if (host.money < chosen.price) {
                            // "银币不足" = "Not enough coins"
                            shopMenu.pendingMoves = 1;
                            host.showDialog(-1, "\u94F6\u5E01\u4E0D\u8DB3", null, true);
                        } else if (chosen.count > 8) {
                            // "已达该物品上限" = "Item limit reached"
                            shopMenu.pendingMoves = 1;
                            host.showDialog(-1, "\u5DF2\u8FBE\u8BE5\u7269\u54C1\u4E0A\u9650", null, true);
                        }
                    }
                    // Category 3 on the goods page leaves the shop for state 4.
                    if (category == 3) {
                        host.switchState(4, 0);
                        return;
                    }
                    break;

                case 1:  // "Buy/Cancel"
                case 2:  // "Sell/Cancel"
                    if (category == 2) {
                        // Cancel (index 1) only sets pendingMoves below.
                        if (index == 0) {
                            if (this.buyMode) {
                                // Buy the item
                                host.money -= chosen.price;
                                ResourceCache.addItem(chosen.id, 1);
                            } else {
                                // Sell at 60% price (rounded down)
                                host.money += chosen.price * 60 / 100;
                                ResourceCache.addItem(chosen.id, -1);
                                // The list is rebuilt so an item drops out once no unequipped copy
                                // is left.
                                loadSellList();
                            }
                        }
                        shopMenu.pendingMoves = 1;
                    }
            }
        }
    }

    public final void render(Graphics g) {
        g.setColor(0x682A00);
        g.fillRect(0, 0, 176, 208);
        this.shopMenu.paint(this, g);
    }

    public final boolean handleEvent(Graphics g, int index) {
        int level;
        // The compact style is used only while the goods page is drawn.
        if ((level = this.shopMenu.pageOf(index)) == 0) {
            this.shopMenu.compact = true;
        } else {
            this.shopMenu.compact = false;
        }

        // The price panel is drawn only for goods rows.
        if (level > 0) {
            return false;
        }

        // Draw price panel
        Object priceItem = null;
        Item item;
        try {
            // A failed lookup or cast means the panel is skipped for this call.
            item = (Item) this.shopMenu.itemAt(index);
        } catch (Exception e) {
            return false;
        }

        // The panel starts 10 px below the area of one padded row.
        int y = this.shopMenu.itemHeight + this.shopMenu.padding * 2 + 10;
        int x = this.shopMenu.listX;

        ScrollableMenu.drawFrame(g, 5, 5, 166, 197, 0);

        if (item != null) {
            // Draw separator line
            g.setColor(0xE0C821);
            g.drawLine(3, y, 171, y);

            SpriteImage goldIcon = ResourceCache.getSprite("gold");
            goldIcon.draw(g, x, y + 2);
            g.setColor(0xFFFFFF);
            String label;
            int priceValue;
            if (this.buyMode) {
                // "买入价格" = "Buy Price"
                label = "\u4E70\u5165\u4EF7\u683C";
                priceValue = item.price;
            } else {
                // "卖出价格" = "Sell Price"
                label = "\u5356\u51FA\u4EF7\u683C";
                priceValue = item.price * 60 / 100;
            }
            g.drawString(label, x + 32, y + 5 - 2, 0);
            // The price uses the same value as update: full price in buy mode, 60 percent in sell
            // mode.
            Util.drawNumber(priceValue, false, 2, g, 168, y + 5);
        }

        // Draw total money
        y += 27;
        g.setColor(0xE0C821);
        g.drawLine(3, y, 171, y);
        SpriteImage goldIcon = ResourceCache.getSprite("gold");
        goldIcon.draw(g, x, y + 2);
        g.setColor(0xFFFFFF);
        // "剩余金钱" = "Remaining Money"
        g.drawString("\u5269\u4F59\u91D1\u94B1", x + 32, y + 5 - 2, 0);
        Util.drawNumber(this.host.money, false, 2, g, 168, y + 5);
        ScrollableMenu.drawBorder(g, 5, 5, 166, 197, 0);

        return false;
    }

    public final void drawItem(Graphics g, int level, Object item,
                               int x, int y) {
        int pageLevel = this.shopMenu.pageOf(level);
        switch (pageLevel) {
            case 0:  // Item row
                Item menuItem = (Item) item;
                Util.drawStars(menuItem, g,
                        x + this.shopMenu.itemWidth - this.shopMenu.padding - this.shopMenu.scrollbarWidth - 2, y);
                if (!this.buyMode) {
                    // Only unequipped copies count as sellable. Count 4 with 1 equipped gives 3,
                    // shown as goodsnum frame 2; a single spare shows no number.
                    int extraOwned = menuItem.count - menuItem.equipped;
                    if (extraOwned > 1) {
                        SpriteImage numberSprite = ResourceCache.getSprite("goodsnum");
                        numberSprite.drawFrame(g, extraOwned - 1, x + 8, y + 6);
                        g.setClip(0, 0, 176, 208);
                    }
                }
        }
    }
}

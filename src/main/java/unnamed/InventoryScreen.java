/*
 * Runs the in-game pause menu: a party overview with four menu tabs, equipment changing, item use,
 * skill casting and save, load and quit. Eight item lists are handed to one ScrollableMenu, and a
 * list's position in that array is its page number. update reads the page at the menu's current
 * depth and refills the list the player is about to enter. It also applies the chosen item, skill
 * or equipment. The paint hooks below draw each page's background and rows from the same selection
 * fields, so the refresh steps in update must run before the next page is painted.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps one Vector per menu page plus the selection indices shared by update and the paint hooks;
 * the lists are cleared and refilled in place, never replaced, because the menu holds the same
 * Vector references.
 */
public final class InventoryScreen extends GameState {
   private int screenWidth = 176;
   private int screenHeight = 208;
   /**
    * Page 0: the four top-level menu entries.
    */
   private Vector mainItems = new Vector();
   private Vector equippedItems = new Vector();
   private Vector bagItems = new Vector();
   private Vector skillItems = new Vector();
   private Vector systemItems = new Vector();
   private Vector equipChoices = new Vector();
   private Vector characterItems = new Vector();
   private Vector confirmItems = new Vector();
   /**
    * Only clamped in onActiveChange; the shown code reads no other value from it.
    */
   private int selectedCharIndex;
   /**
    * Party member whose equipment is shown and changed on pages 1 and 5.
    */
   private int selectedIndex;
   /**
    * Bag tab, 0 to tabRows.length - 1, wrapped by the left and right keys on page 2.
    */
   private int selectedTab;
   /**
    * Party member whose skills are listed on page 3; they are also the caster who pays the cost on
    * page 6.
    */
   private int selectedTarget;
   private ScrollableMenu menu;
   /**
    * One code array per bag tab, passed to ResourceCache.collectOwned to choose which owned items
    * fill page 2; its length, 4, is also the tab count hard-coded in paintGoods.
    */
   private short[][] tabRows = new short[][]{
    new short[]{0, 1, 2, 3}, new short[]{10, 11}, new short[]{12, 13, 14}, new short[]{30}
   };
   /**
    * One code array per equipment slot, indexed by selectedSlot; its five rows line up with the
    * five equipTypeNames.
    */
   private short[][] tabSlots = new short[][]{new short[]{10}, new short[]{11}, new short[]{12}, new short[]{13}, new short[]{14}};
   /**
    * Shared placeholder for empty equipment slots; refreshEquipped sets its page each time it is
    * reused.
    */
   private Item emptyItem = new Item(0, (byte)0, "", "", (short)0, null, null);
   /**
    * Always put first in equipChoices, so index 0 on page 5 means unequip; drawItem picks it out
    * by its name.
    */
   private Item unequipItem = new Item(0, (byte)0, "卸下当前的装备", "", (short)0, null, new short[]{19});
   private String[] equipTypeNames = new String[]{"武器", "护甲", "饰品", "法宝", "护卫"};
   /**
    * The value returned by the last Util.drawText call in paintItemDetail, used to tell when the
    * description scroll has run past the text.
    */
   private int scrollOffset;
   /**
    * Equipment slot picked on page 1; it indexes tabSlots, fighter.equipment and the slot whose
    * description is shown.
    */
   private int selectedSlot;
   private String[] menuTitles = new String[]{"装备", "物品", "法术", "系统"};

   public InventoryScreen(MainGame game) {
      super(game);
      // The order of these Vectors fixes the page numbers used throughout: 0 main, 1 equipped, 2
      // bag, 3 skills, 4 system, 5 equip choices, 6 character targets, 7 confirm; each short row
      // configures the matching page.
      this.menu = new ScrollableMenu(
         new Vector[]{
            this.mainItems,
            this.equippedItems,
            this.bagItems,
            this.skillItems,
            this.systemItems,
            this.equipChoices,
            this.characterItems,
            this.confirmItems
         },
         new short[][]{
            new short[]{40, 4, 0, 1, 1, 4, 4},
            new short[]{162, 5, 2, 1, 0, -1, -1},
            new short[]{162, 5, 2, 1, 0, -1, -1},
            new short[]{162, 5, 2, 1, 0, -1, -1},
            new short[]{70, 3, 0, 1, 1, -1, -1},
            new short[]{162, 5, 2, 0, 0, -1, -1},
            new short[]{80, 4, 0, 0, 0, -1, -1},
            new short[]{48, 2, 0, 0, 1, -1, -1}
         }
      );
      // The last array gives the page each entry opens, so the four main entries lead to pages 1
      // to 4.
      Util.fillItems(this.mainItems, this.menuTitles, null, new int[]{1, 2, 3, 4});
      // Only the third system entry opens a page, the quit confirmation on page 7; save and load
      // are handled directly in update.
      Util.fillItems(this.systemItems, new String[]{"保存记录", "读取记录", "退出游戏"}, null, new int[]{-1, -1, 7});
      Util.fillItems(this.confirmItems, new String[]{"确定", "取消"}, null, null);
      this.menu.padding = 5;
      this.enabled = false;
   }

   /**
    * On activation, clamps the remembered indices so they still point into a party that may have
    * shrunk, then loads the panel sprites; on deactivation, frees them again.
    */
   public final void onActiveChange(boolean active) {
      if (active) {
         this.menu.reset();
         int playerCount = this.host.activePlayers.size();
         // With an empty party playerCount - 1 is -1, so the later elementAt calls need at least
         // one active player.
         if (this.selectedCharIndex >= playerCount) {
            this.selectedCharIndex = playerCount - 1;
         }

         if (this.selectedIndex >= playerCount) {
            this.selectedIndex = playerCount - 1;
         }

         if (this.selectedTab >= this.tabRows.length) {
            this.selectedTab = this.tabRows.length - 1;
         }

         if (this.selectedTarget >= playerCount) {
            this.selectedTarget = playerCount - 1;
         }

         ResourceCache.loadSpriteSized("/other/51.png", "itemface", 32, 32);
         ResourceCache.loadSprite("/other/28.png", "mainpanel");
         ResourceCache.loadSpriteSized("/other/29.png", "charname", 38, 14);
         ResourceCache.loadSpriteSized("/other/30.png", "property", 26, 14);
         ResourceCache.loadSprite("/other/31.png", "goodspanel");
      } else {
         // The removal list also includes "menuborder", which is not loaded here.
         this.menu.tallScreen = false;
         ResourceCache.removeSprite("itemface");
         ResourceCache.removeSprite("mainpanel");
         ResourceCache.removeSprite("charname");
         ResourceCache.removeSprite("property");
         ResourceCache.removeSprite("goodspanel");
         ResourceCache.removeSprite("menuborder");
      }
   }

   /**
    * Rebuilds page 1 with one row per equipment slot, in slot order, so a row index is a slot
    * index.
    */
   private void refreshEquipped(Fighter fighter) {
      this.equippedItems.removeAllElements();

      for (int slot = 0; slot < fighter.equipment.length; slot++) {
         Item item = this.emptyItem;
         if (fighter.equipment[slot] > 0) {
            item = ResourceCache.getItemDef(fighter.equipment[slot]);
         }

         // Page 5 makes every slot row open the equip-choices list.
         item.page = 5;
         this.equippedItems.addElement(item);
      }
   }

   /**
    * Fills page 2 with the owned items of one tab; the 6 passed along matches the character-target
    * page.
    */
   private void refreshBag(int tab) {
      ResourceCache.collectOwned(this.tabRows[tab], this.bagItems, 6);

      for (int index = 0; index < this.bagItems.size(); index++) {
         Item item;
         // Drops an item once count equals equipped, meaning every copy is worn; index-- keeps the
         // loop from skipping the element that shifts into the removed spot.
         if ((item = ResourceCache.getItemDef(((IntBox)this.bagItems.elementAt(index)).value)).count == item.equipped) {
            this.bagItems.removeElementAt(index--);
         } else if (item.kind > 4) {
            // A page of -1 leaves kinds above 4 in the list without opening the target page.
            item.page = -1;
         }
      }
   }

   /**
    * Fills page 3 with a fighter's skills and blocks any skill the fighter cannot cast now.
    */
   private void refreshSkills(Fighter fighter) {
      ResourceCache.collectItems(fighter.skillCodes, this.skillItems, 6);

      for (int index = 0; index < this.skillItems.size(); index++) {
         Item item;
         // effects[2] is the skill's cost, checked against stat 5; for example, a cost of 12
         // against a stat 5 value of 10 blocks the skill.
         if ((item = ResourceCache.getItemDef(((IntBox)this.skillItems.elementAt(index)).value)).effects[2] > fighter.getStat(5, 0)) {
            item.page = -1;
         }

         // A knocked-out fighter can cast nothing, and kinds above 23 are never usable from this
         // menu.
         if (fighter.knockedOut || item.kind > 23) {
            item.page = -1;
         }
      }
   }

   /**
    * Lists the owned items that fit one equipment slot and that this fighter may wear.
    */
   private void refreshEquip(Fighter fighter, int slot) {
      ResourceCache.collectOwned(this.tabSlots[slot], this.equipChoices, -1);

      for (int index = 0; index < this.equipChoices.size(); index++) {
         Item item;
         short restriction;
         // A restriction of 0 lets anyone wear the item; any other value must equal fighter.level,
         // so restriction 2 on a level 3 fighter removes the item.
         if ((restriction = (item = ResourceCache.getItemDef(((IntBox)this.equipChoices.elementAt(index)).value)).effects[1]) != 0 && restriction != fighter.level
            || item.count == item.equipped) {
            this.equipChoices.removeElementAt(index--);
         }
      }

      // the first entry lets the player take off the current equipment
      this.equipChoices.insertElementAt(this.unequipItem, 0);
   }

   /**
    * Filter 0 keeps every party member, 1 only conscious ones, and 2 only knocked-out ones.
    */
   private void refreshCharacters(int filter) {
      this.characterItems.removeAllElements();

      for (int index = 0; index < this.host.activePlayers.size(); index++) {
         Fighter character = (Fighter)this.host.activePlayers.elementAt(index);
         if (filter == 0 || filter == 1 && !character.knockedOut || filter == 2 && character.knockedOut) {
            character.kind = -1;
            this.characterItems.addElement(character);
         }
      }
   }

   /**
    * Runs only while no dialog is active, so dialog text and menu input never share the same keys.
    */
   public final void update() {
      if (this.host.dialogBox.isIdle()) {
         int action = this.menu.handleInput();
         // page, index and selected all describe the list at the current depth, which is the list
         // the player is acting on.
         int page = this.menu.pageOf(this.menu.depth);
         int index = this.menu.indexOfLevel(this.menu.depth);
         Object selected = this.menu.itemAt(this.menu.depth);
         switch (page) {
            case 0:
               // Before the menu enters the chosen page, its list is refilled for the current
               // selection; the system page needs no refresh because its entries are fixed.
               if (action == 2) {
                  switch (index) {
                     case 0:
                        this.refreshEquipped((Fighter)this.host.activePlayers.elementAt(this.selectedIndex));
                        break;
                     case 1:
                        this.refreshBag(this.selectedTab);
                        break;
                     case 2:
                        this.refreshSkills((Fighter)this.host.activePlayers.elementAt(this.selectedTarget));
                  }
               }

               if (action == 3) {
                  // Action 3 on the top level leaves the menu by switching the host to state 4.
                  this.host.switchState(4, 0);
               }
               return;
            case 1:
               boolean charChanged = false;
               // Keys 3 and 1 step to the previous or next party member, wrapping at both ends.
               if (KeyState.isKeyPressed(3)) {
                  if (--this.selectedIndex < 0) {
                     this.selectedIndex = this.host.activePlayers.size() - 1;
                  }

                  charChanged = true;
               } else if (KeyState.isKeyPressed(1)) {
                  if (++this.selectedIndex >= this.host.activePlayers.size()) {
                     this.selectedIndex = 0;
                  }

                  charChanged = true;
               }

               if (charChanged) {
                  // Clears the keys so a single press moves only one member.
                  KeyState.clearKeys();
                  this.refreshEquipped((Fighter)this.host.activePlayers.elementAt(this.selectedIndex));
               }

               if (action == 2) {
                  // Both branches of the conditional give index, so the row index is the slot
                  // index.
                  this.selectedSlot = index == 0 ? 0 : index;
                  this.refreshEquip((Fighter)this.host.activePlayers.elementAt(this.selectedIndex), this.selectedSlot);
               }
               return;
            case 2:
               boolean tabChanged = false;
               if (KeyState.isKeyPressed(3)) {
                  if (--this.selectedTab < 0) {
                     this.selectedTab = this.tabRows.length - 1;
                  }

                  tabChanged = true;
               } else if (KeyState.isKeyPressed(1)) {
                  if (++this.selectedTab >= this.tabRows.length) {
                     this.selectedTab = 0;
                  }

                  tabChanged = true;
               }

               if (tabChanged) {
                  KeyState.clearKeys();
                  // A new tab means different contents, so the list cursor returns to the top.
                  this.menu.setIndex(page, 0);
                  this.refreshBag(this.selectedTab);
               }

               if (action == 2) {
                  Item usedItem = (Item)selected;
                  // An odd kind marks an item for the whole listed party. For kind 3: 3 % 2 = 1
                  // gives a party-wide use, and 3 % 4 = 3 > 1 lists knocked-out members; kind 1
                  // lists only conscious members.
                  this.menu.setSelected(this.menu.depth + 1, usedItem.kind % 2 > 0);
                  if (usedItem.kind % 4 > 1) {
                     this.refreshCharacters(2);
                  } else {
                     this.refreshCharacters(1);
                  }

                  // With no valid target the switch breaks out to the pendingMoves step at the end
                  // instead of opening the target page.
                  if (this.characterItems.size() < 1) {
                     break;
                  }
               }
               return;
            case 3:
               boolean targetChanged = false;
               if (KeyState.isKeyPressed(3)) {
                  if (--this.selectedTarget < 0) {
                     this.selectedTarget = this.host.activePlayers.size() - 1;
                  }

                  targetChanged = true;
               } else if (KeyState.isKeyPressed(1)) {
                  if (++this.selectedTarget >= this.host.activePlayers.size()) {
                     this.selectedTarget = 0;
                  }

                  targetChanged = true;
               }

               if (targetChanged) {
                  KeyState.clearKeys();
                  this.menu.setIndex(page, 0);
                  this.refreshSkills((Fighter)this.host.activePlayers.elementAt(this.selectedTarget));
               }

               if (action == 2) {
                  Item skill = (Item)selected;
                  this.menu.setSelected(this.menu.depth + 1, skill.kind % 2 > 0);
                  if (skill.kind % 4 > 1) {
                     this.refreshCharacters(2);
                  } else {
                     this.refreshCharacters(1);
                  }

                  if (this.characterItems.size() < 1) {
                     break;
                  }
               }
               return;
            case 4:
               if (action == 2) {
                  switch (index) {
                     case 0:
                        String saveError;
                        // saveGame returns null on success and an error message otherwise; only
                        // success queues the stage command.
                        if ((saveError = this.host.saveGame(1, (DataOutputStream)null)) == null) {
                           this.host.showDialog(-1, "存档成功", null, true);
                           this.host.pushCommands(new String[]{"stage", "4", "0"}, true);
                        } else {
                           this.host.showDialog(-1, saveError, null, true);
                        }
                        break;
                     case 1:
                        String loadError;
                        if ((loadError = this.host.loadGame(1, (DataInputStream)null)) != null) {
                           this.host.showDialog(-1, loadError, null, true);
                        }
                  }
               }
               return;
            case 5:
               Fighter owner = (Fighter)this.host.activePlayers.elementAt(this.selectedIndex);
               if (action == 2) {
                  Item chosen = (Item)selected;
                  // Index 0 is the unequip row; it only takes something off if the slot is
                  // occupied, meaning its code is greater than 0.
                  if (index > 0) {
                     owner.equip(chosen, true);
                  } else if (owner.equipment[this.selectedSlot] > 0) {
                     owner.equip(ResourceCache.getItemDef(owner.equipment[this.selectedSlot]), false);
                  }

                  // Refreshes the slot rows so page 1 shows the new gear.
                  this.refreshEquipped(owner);
                  this.menu.pendingMoves = 1;
               }

               if (action == 3) {
                  this.refreshEquipped(owner);
               }
               return;
            case 6:
               if (action == 2) {
                  // The item or skill being used is the one chosen one level above this target
                  // list, and its page tells which of the two it is.
                  int sourcePage = this.menu.pageOf(this.menu.depth - 1);
                  Item sourceItem = (Item)this.menu.itemAt(this.menu.depth - 1);
                  if (sourcePage == 2) {
                     if (sourceItem.kind % 2 > 0) {
                        for (int member = 0; member < this.characterItems.size(); member++) {
                           ((Fighter)this.characterItems.elementAt(member)).applyItem(sourceItem);
                        }
                     } else {
                        ((Fighter)selected).applyItem(sourceItem);
                     }

                     // Uses up one copy only after it has been applied, then refreshes the bag so
                     // an item at zero copies disappears.
                     ResourceCache.addItem(sourceItem.id, -1);
                     this.refreshBag(this.selectedTab);
                  } else {
                     Fighter caster;
                     (caster = (Fighter)this.host.activePlayers.elementAt(this.selectedTarget)).setStat(5, 0, -sourceItem.effects[2], false);
                     if (sourceItem.kind % 2 > 0) {
                        for (int member = 0; member < this.characterItems.size(); member++) {
                           ((Fighter)this.characterItems.elementAt(member)).applySkill(caster, sourceItem);
                        }
                     } else {
                        ((Fighter)selected).applySkill(caster, sourceItem);
                     }

                     // Re-checks every skill against the caster's reduced stat 5.
                     this.refreshSkills(caster);
                  }

                  this.menu.pendingMoves = 1;
               }
               return;
            case 7:
               if (action != 2) {
                  return;
               }

               if (index == 0) {
                  // Row 0 of the confirm page quits; any other row falls through to the
                  // pendingMoves step.
                  this.host.quit();
                  return;
               }
               break;
            default:
               return;
         }

         // Reached by a cancelled quit or a use with no valid target.
         this.menu.pendingMoves = 1;
      }
   }

   public final void render(Graphics graphics) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(6826496);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      // Passes this screen to the menu painter so it can reach the per-page hooks below.
      this.menu.paint(this, graphics);
   }

   /**
    * Sets per-page menu modes, draws the page background, and returns true only for the main
    * panel.
    */
   public final boolean handleEvent(Graphics graphics, int level) {
      int page;
      if ((page = this.menu.pageOf(level)) == 0) {
         this.menu.repeatMode = true;
      } else {
         this.menu.repeatMode = false;
      }

      // Pages 1, 2, 3 and 5 draw compact rows; every other page does not.
      if (page != 1 && page != 5 && page != 2 && page != 3) {
         this.menu.compact = false;
      } else {
         this.menu.compact = true;
      }

      if (page == 0) {
         this.paintMainPanel(graphics);
         return true;
      } else {
         if (page == 1) {
            this.paintStatus(graphics);
         } else if (page == 2) {
            this.paintGoods(graphics);
         } else if (page == 3) {
            this.paintCharacterList(graphics);
         } else if (page == 5) {
            this.paintItemDetail(graphics);
         }

         return false;
      }
   }

   /**
    * Shows the description of the item in the selected slot above the list of replacements.
    */
   private void paintItemDetail(Graphics graphics) {
      this.menu.listY = 52;
      Fighter fighter = (Fighter)this.host.activePlayers.elementAt(this.selectedIndex);
      short itemCode;
      String description = null;
      if ((itemCode = fighter.equipment[this.selectedSlot]) != 0) {
         description = ResourceCache.getItemDef(itemCode).desc;
      }

      int textX = this.menu.listX + 0;
      ScrollableMenu.drawFrame(graphics, 5, 5, this.screenWidth - 10, this.screenHeight - 11, 0);
      graphics.setColor(16777215);
      if (description != null) {
         // restart scrolling once it has passed the end of the text
         int scroll = 0;
         if (this.menu.descScroll <= this.scrollOffset) {
            scroll = this.menu.descScroll;
         }

         // The text is drawn with a scroll position taken from the menu, and the returned value
         // becomes the limit for the next frame.
         this.scrollOffset = Util.drawText(description, this.menu.itemWidth, scroll, 2, graphics, textX, 8);
      } else {
         graphics.drawString("当前位置为空", textX, 6, 0);
      }

      graphics.setColor(14731297);
      graphics.drawLine(3, 47, this.screenWidth - 5, 47);
      ScrollableMenu.drawBorder(graphics, 5, 5, this.screenWidth - 10, this.screenHeight - 11, 0);
   }

   /**
    * Draws each party member with two status bars and outlines the caster chosen for the skills
    * page.
    */
   private void paintCharacterList(Graphics graphics) {
      this.menu.listY = 64;
      ScrollableMenu.drawFrame(graphics, 5, 5, this.screenWidth - 10, this.screenHeight - 11, 0);
      SpriteImage faces = ResourceCache.getSprite("charface");
      SpriteImage flags = ResourceCache.getSprite("flag");
      SpriteImage bars = ResourceCache.getSprite("statebar");

      for (int index = 0; index < this.host.activePlayers.size(); index++) {
         // Members sit 60 pixels apart, and their bars start 40 pixels right of the face: member 0
         // at x = 6 has bars at 46 and 56.
         int x = 6 + index * 60;
         Fighter fighter = (Fighter)this.host.activePlayers.elementAt(index);
         if (index == this.selectedTarget) {
            graphics.setColor(10053188);
            Util.drawFrame(graphics, x, 11, 37, 44);
         }

         faces.drawFrame(graphics, fighter.pictureId, x - 1, 12);
         graphics.setColor(2495236);
         Util.drawBox(graphics, ResourceCache.getSprite("otherborder"), x + 1, 13, 35, 40);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         int barX = x + 60 - 20;
         flags.drawFrame(graphics, 0, barX, 13);
         flags.drawFrame(graphics, 1, barX + 10, 13);
         bars.draw(graphics, barX, 23);
         bars.draw(graphics, barX + 10, 23);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         Util.drawBarSimple(fighter, true, graphics, barX + 2, 24, 5, 25);
         Util.drawBarSimple(fighter, false, graphics, barX + 12, 24, 5, 25);
      }

      graphics.setColor(14731297);
      graphics.drawLine(3, 60, this.screenWidth - 5, 60);
      ScrollableMenu.drawBorder(graphics, 5, 5, this.screenWidth - 10, this.screenHeight - 11, 0);
   }

   /**
    * Draws the four bag tab icons, 42 pixels apart at x = 7, 49, 91 and 133, and outlines the
    * current tab.
    */
   private void paintGoods(Graphics graphics) {
      this.menu.listY = 60;
      ResourceCache.getSprite("goodspanel").draw(graphics, 0, 0);
      ScrollableMenu.drawFrame(graphics, 5, 55, this.screenWidth - 10, this.screenHeight - 61, 0);
      SpriteImage icons = ResourceCache.getSprite("itemface");

      for (int index = 0; index < 4; index++) {
         int x = 7 + index * 42;
         if (index == this.selectedTab) {
            graphics.setColor(10053188);
            Util.drawFrame(graphics, x, 5, 35, 35);
         }

         icons.drawFrame(graphics, index, x + 2, 7);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      }

      ScrollableMenu.drawBorder(graphics, 5, 55, this.screenWidth - 10, this.screenHeight - 61, 0);
   }

   /**
    * Draws the party faces and five stats of the member chosen for equipping.
    */
   private void paintStatus(Graphics graphics) {
      this.menu.listY = 64;
      ScrollableMenu.drawFrame(graphics, 5, 5, this.screenWidth - 10, this.screenHeight - 11, 0);
      Fighter current = (Fighter)this.host.activePlayers.elementAt(this.selectedIndex);
      SpriteImage faces = ResourceCache.getSprite("charface");

      for (int index = 0; index < this.host.activePlayers.size(); index++) {
         int x = 6 + index * 37;
         Fighter fighter = (Fighter)this.host.activePlayers.elementAt(index);
         if (index == this.selectedIndex) {
            graphics.setColor(10053188);
            Util.drawFrame(graphics, x, 12, 37, 44);
         }

         faces.drawFrame(graphics, fighter.pictureId, x - 1, 12);
         graphics.setColor(2495236);
         Util.drawBox(graphics, ResourceCache.getSprite("otherborder"), x + 1, 14, 35, 40);
         graphics.setClip(0, 0, 176, 208);
      }

      SpriteImage digits = ResourceCache.getSprite("statenum");
      int rowY = 17;

      // Stats 2 to 6 read getStat(statIndex + 4, 3). Even stats go at x 107 and odd ones at x 151,
      // and the row moves 13 pixels down after each odd stat: 2 and 3 at y 17, 4 and 5 at y 30, 6
      // at y 43.
      for (int statIndex = 2; statIndex < 7; statIndex++) {
         int valueX = statIndex % 2 == 0 ? 107 : 151;
         ResourceCache.getSprite("property").drawFrame(graphics, statIndex, valueX - 25, rowY - 4);
         Util.drawNumberWithFont(current.getStat(statIndex + 4, 3), 0, digits, graphics, valueX, rowY);
         if (statIndex % 2 == 1) {
            rowY += 13;
         }
      }

      graphics.setColor(14731297);
      graphics.drawLine(3, 60, this.screenWidth - 5, 60);
      ScrollableMenu.drawBorder(graphics, 5, 5, this.screenWidth - 10, this.screenHeight - 11, 0);
   }

   /**
    * Draws the top-level panel: the four menu tabs, then a block of stats for each party member,
    * then the money.
    */
   private void paintMainPanel(Graphics graphics) {
      // With padding 5 this gives 176 - 10 - 4 = 162 pixels.
      int panelWidth = this.screenWidth - this.menu.padding * 2 - 4;
      ResourceCache.getSprite("mainpanel").draw(graphics, 0, 0);
      ScrollableMenu.drawFrame(graphics, 7, 50 + this.menu.padding, panelWidth, this.screenHeight - 50 - 3 - this.menu.padding * 2, 2);
      graphics.setColor(10319941);
      graphics.fillRect(6, 51 + this.menu.padding, panelWidth + 2, this.screenHeight - 52 - 1 - this.menu.padding * 2);
      int selectedMenu = this.menu.indexOfLevel(0);
      int tabX = 6;

      // Tabs sit 23 pixels apart at x 6, 29, 52 and 75, so every menu title needs at least two
      // characters.
      for (int tab = 0; tab < 4; tab++) {
         if (selectedMenu == tab) {
            graphics.setColor(12749155);
            Util.drawFrame(graphics, tabX + 1, 7, 16, 33);
         }

         String title = this.menuTitles[tab];
         graphics.setColor(16777215);

         // titles are drawn vertically, one character per row
         for (int charIndex = 0; charIndex < 2; charIndex++) {
            graphics.drawChar(title.charAt(charIndex), tabX + 2, 5 + charIndex * 16, 0);
         }

         tabX += 23;
      }

      for (int playerIndex = 0; playerIndex < this.host.activePlayers.size(); playerIndex++) {
         Fighter fighter = (Fighter)this.host.activePlayers.elementAt(playerIndex);
         // Each member's block is 74 pixels lower than the one before.
         int offsetY = playerIndex * 74;
         Util.drawBar(fighter, true, true, false, graphics, 57, 58 + offsetY, 44, 2);
         Util.drawBar(fighter, false, true, false, graphics, 118, 58 + offsetY, 44, 2);
         SpriteImage sprite;
         (sprite = ResourceCache.getSprite("flag")).drawFrame(graphics, 0, 47, 62 + offsetY);
         sprite.drawFrame(graphics, 1, 108, 62 + offsetY);
         (sprite = ResourceCache.getSprite("charface")).drawFrame(graphics, fighter.pictureId, 6, 59 + offsetY);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         graphics.setColor(2495236);
         Util.drawBox(graphics, ResourceCache.getSprite("otherborder"), 8, 61 + offsetY, 35, 40);
         (sprite = ResourceCache.getSprite("charname")).drawFrame(graphics, fighter.pictureId, 8, 108 + offsetY);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         sprite = ResourceCache.getSprite("statenum");
         int rowY = 78 + offsetY;

         for (int statIndex = 0; statIndex < 7; statIndex++) {
            int valueX = statIndex % 2 == 0 ? 76 : 126;
            ResourceCache.getSprite("property").drawFrame(graphics, statIndex, valueX - 28, rowY - 4);
            switch (statIndex) {
               case 0:
                  Util.drawNumberWithFont(fighter.getStat(0, 0), 0, sprite, graphics, valueX, rowY);
                  break;
               case 1:
                  // Stat 1 is drawn as two numbers, getStat(1, 4) and getStat(1, 0), with digit
                  // frame 10 between them.
                  Util.drawNumberWithFont(fighter.getStat(1, 4), 0, sprite, graphics, valueX, rowY);
                  sprite.drawFrame(graphics, 10, valueX + 20, rowY);
                  Util.drawNumberWithFont(fighter.getStat(1, 0), 0, sprite, graphics, valueX + 24, rowY);
                  break;
               default:
                  Util.drawNumberWithFont(fighter.getStat(statIndex + 4, 3), 0, sprite, graphics, valueX, rowY);
            }

            if (statIndex % 2 == 1) {
               rowY += 13;
            }
         }

         graphics.setColor(5782551);
         graphics.drawLine(7, 128, this.screenWidth - 6, 128);
         graphics.drawLine(7, 129, this.screenWidth - 6, 129);
      }

      ScrollableMenu.drawBorder(graphics, 7, 50 + this.menu.padding, panelWidth, this.screenHeight - 50 - 3 - this.menu.padding * 2, 2);
      Util.drawNumber(this.host.money, false, 2, graphics, 166, 23);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * On page 1, each row gets its slot type, item name and stars and returns true. On page 6, each
    * fighter row gets two small bars and returns false. The slot type comes from
    * equipTypeNames[index], so fighters may have at most five slots.
    */
   public final boolean handleItemEvent(Graphics graphics, int level, Object entry, int index, int x, int y) {
      int page;
      if ((page = this.menu.pageOf(level)) == 1) {
         Item item = (Item)entry;
         graphics.setColor(16773250);
         graphics.drawString(this.equipTypeNames[index], x, y - 2, 0);
         graphics.setColor(16777215);
         graphics.drawString(item.name, x + 38, y - 2, 0);
         Util.drawStars(item, graphics, x + this.menu.itemWidth - this.menu.padding - this.menu.scrollbarWidth - 2, y);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         return true;
      } else if (page == 6) {
         Fighter fighter;
         Util.drawBar(fighter = (Fighter)entry, true, false, false, graphics, x + 48 + 4, y + 5, 20, 2);
         Util.drawBar(fighter, false, false, false, graphics, x + 48 + 4, y + 10, 20, 2);
         graphics.setColor(16777215);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         return false;
      } else {
         return false;
      }
   }

   /**
    * Adds a count or cost to rows on the bag, skills and equip-choice pages only.
    */
   public final void drawItem(Graphics graphics, int level, Object entry, int x, int y) {
      int page;
      if ((page = this.menu.pageOf(level)) != 2 && page != 3 && page != 5) {
         return;
      }

      Item item;
      // Only copies not worn count: count 5 with 2 equipped gives 3, drawn as goodsnum frame 2;
      // single copies show no number.
      int available = (item = (Item)entry).count - item.equipped;
      int numberOffset = this.menu.itemWidth - this.menu.scrollbarWidth - 6;
      if (page == 2 || page == 5) {
         if (item.name.equals("卸下当前的装备")) {
            return;
         }

         if (available > 1) {
            ResourceCache.getSprite("goodsnum").drawFrame(graphics, available - 1, x + 8, y + 6);
         }

         Util.drawStars(item, graphics, x + this.menu.itemWidth - this.menu.padding - this.menu.scrollbarWidth - 2, y);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      } else {
         // skills show their cost instead of a count
         Util.drawNumber(item.effects[2], false, 2, graphics, x + numberOffset, y);
      }
   }

   /**
    * Lets a level other than the current one accept drawing: the item or skill list stays visible
    * under the target list, and the main panel stays visible under the system and confirm pages.
    */
   public final boolean accepts(int level) {
      int currentPage = this.menu.pageOf(this.menu.depth);
      int page;
      if (((page = this.menu.pageOf(level)) == 2 || page == 3) && currentPage == 6) {
         return true;
      } else if (page == 0 && (currentPage == 4 || currentPage == 7)) {
         return true;
      } else {
         return level == this.menu.depth;
      }
   }
}

/*
 * Title state with two phases. Until the static started flag is set, only the sound prompt in
 * volumeMenu is drawn and handled; because the flag is static, the prompt appears once per run
 * even across new instances. After that, mainMenu drives five pages: top entries, save slots, help
 * text, volume and connection mode. Each top entry is mapped through GameConfig.entryActions to
 * starting, loading, opening a subpage, a link or quitting. The menu calls back handleEvent and
 * handleItemEvent to draw the focus box, animated arrows, outlined labels and the scrolling help
 * page.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Title and main menu screen.
 * Handles the sound prompt, save slot selection and settings.
 */
public final class TitleScreen extends GameState {
    // Menu item lists
    private Vector slotList = new Vector();
    private Vector archiveList = new Vector();
    /**
     * noItem has page -1 and fills the single row of the help page.
     */
    private Vector itemList = new Vector();      // Holds only the placeholder item
    private Vector sizeList = new Vector();
    private Vector connectionList = new Vector();
    private Item noItem = new Item(0, (byte) 0, "\u65E0", "", (short) 0, null, null);
    // "无" = "None"

    // Main menu pages: entries, save slots, intro text, volume, connection mode
    private ScrollableMenu mainMenu = new ScrollableMenu(
            new Vector[]{slotList, archiveList, itemList, sizeList, connectionList},
            new short[][]{
                    {70, 3, 0, 1, 1, -1, -1},
                    {104, 3, 0, 1, 0, -1, -1},
                    {0, 1, 0, 0, 0, -1, -1},
                    {48, 4, 0, 1, 1, -1, -1},
                    {48, 2, 0, 1, 1, -1, -1}
            });

    private String helpPage = GameConfig.helpPage;
    /**
     * Kept between visibleLines - totalHeight and 0, so it is never positive.
     */
    private int scrollOffset;        // Intro text scroll offset
    private int scrollDirection;     // Scroll step: -1, 0 or 1
    /**
     * update sets this to 3 on a fresh press and then increments it to 4. handleEvent applies one
     * step when it exceeds 3 and resets it to 1. The next update then sees a nonzero delay and
     * clears it to 0, so a held key scrolls one step every other frame.
     */
    private int scrollDelay;
    private int introTimer;
    /**
     * Static, so the sound prompt is answered once per run and not once per TitleScreen.
     */
    public static boolean started;
    private int frameCount;

    private Vector volumeList = new Vector();
    private ScrollableMenu volumeMenu = new ScrollableMenu(
            new Vector[]{volumeList},
            new short[][]{{80, 2, 0, 1, 1, -1, -1}});
    // "开启声音" = "Enable Sound", "关闭声音" = "Disable Sound"

    private int timer;

    public TitleScreen(MainGame game) {
        super(game);

        // Mark the first entry flagged 1 as -1
        for (int i = 0; i < GameConfig.entryPages.length; i++) {
            // The shared GameConfig array itself is changed, so a later construction marks the
            // next entry flagged 1, if there is one.
            if (GameConfig.entryPages[i] == 1) {
                GameConfig.entryPages[i] = -1;
                break;
            }
        }

        Util.fillItems(slotList, GameConfig.entryNames, null, GameConfig.entryPages);
        Util.fillItems(archiveList, new String[]{"\u5B58\u6863\u4E00", "\u5B58\u6863\u4E8C", "\u5B58\u6863\u4E09"}, null, null);
        // "存档一", "存档二", "存档三" = "Save One", "Save Two", "Save Three"
        noItem.page = -1;
        itemList.addElement(noItem);
        Util.fillItems(sizeList, new String[]{"\u5173\u95ED", "\u8F83\u5C0F", "\u4E2D\u7B49", "\u8F83\u5927"}, null, null);
        // 关闭, 较小, 中等, 较大 = Off, Smaller, Medium, Larger
        Util.fillItems(connectionList, new String[]{"\u76F4\u8FDE", "\u4EE3\u7406"}, null, null);
        // 直连, 代理 = Direct, Proxy
        Util.fillItems(volumeList, new String[]{"\u5F00\u542F\u58F0\u97F3", "\u5173\u95ED\u58F0\u97F3"}, null, null);
        // 开启声音, 关闭声音 = Enable Sound, Disable Sound
        volumeMenu.setIndex(0, GameCanvas.volume == 0 ? 1 : 0);
        mainMenu.padding = 5;
    }

    public final void onActiveChange(boolean activated) {
        if (activated) {
            ResourceCache.loadSprite("/other/3.png", "title");
            // title3 frames 0 and 1 are drawn above and below the focus box; title2 frames are the
            // side arrows in handleItemEvent.
            ResourceCache.loadSpriteScaled("/other/4.png", "title2", 6);
            ResourceCache.loadSpriteScaled("/other/5.png", "title3", 2);

            // On the first visit the music starts only after the sound prompt is answered in
            // update.
            if (started) {
                SoundPlayer.getInstance().play("0.mid", -1);
            }

            // If any save exists, preselect the second entry
            if (Util.loadStore("record1") != null ||
                    Util.loadStore("record2") != null ||
                    Util.loadStore("record3") != null) {
                // If any of the three records exists, focus starts on the second top entry;
                // otherwise it stays where it was.
                mainMenu.setIndex(0, 1);
            }
            KeyState.clearKeys();
            mainMenu.compact = true;
        } else {
            // Release resources on exit
            SoundPlayer.getInstance().stop();
            ResourceCache.removeSprite("title");
            ResourceCache.removeSprite("title2");
            ResourceCache.removeSprite("title3");
            // flatStyle is static on ScrollableMenu, so it is cleared on exit to keep it from
            // carrying over to other menus.
            ScrollableMenu.flatStyle = false;
        }
    }

    public final void update() {
        timer--;
        frameCount++;

        // Show volume selection before game starts
        if (!started) {
            if (host.dialogBox.isIdle()) {
                int category = volumeMenu.handleInput();
                int index = volumeMenu.indexOfLevel(0);
                // Below 2 means nothing was picked yet. Any other pick that is not a confirm on
                // index 0 mutes the sound, for example category 2 on index 1.
                if (category < 2)
                    return;
                if (category == 2 && index == 0) {
                    // Enable sound
                    if (GameCanvas.volume == 0) {
                        // A stored level of 0 becomes 2 so that enabling sound is audible; a
                        // nonzero level is kept.
                        GameCanvas.volume = 2;  // "中等" = Medium
                    }
                    SoundPlayer.getInstance().setVolume(GameCanvas.volume * 33);
                } else {
                    SoundPlayer.getInstance().setVolume(0);
                }
                started = true;
                // Matches the flat style used for the top page, which is shown next.
                ScrollableMenu.flatStyle = true;
                SoundPlayer.getInstance().play("0.mid", -1);
                KeyState.clearKeys();
            }
            return;
        }

        if (host.dialogBox.isIdle()) {
            int category = mainMenu.handleInput();
            int level = mainMenu.pageOf(mainMenu.depth);
            int index = mainMenu.indexOfLevel(mainMenu.depth);

            // Compact flat style only on the top page
            if (level == 0) {
                mainMenu.compact = true;
                ScrollableMenu.flatStyle = true;
            } else {
                mainMenu.compact = false;
                ScrollableMenu.flatStyle = false;
            }

            switch (level) {
                case 0:
                    if (category == 2) {
                        // Actions are looked up by the focused entry's index, so entryActions must
                        // be at least as long as entryNames.
                        switch (GameConfig.entryActions[index]) {
                            case 1:  // Start from trigger 0
                                Util.setElapsed(0L);
                                host.pushCommands(new String[]{"trigger", "0"}, false);
                                // When GameConfig.part is "0", the double-experience flag and the
                                // "last" store are left alone.
                                if (!GameConfig.part.equals("0")) {
                                    host.doubleExp = 0;
                                    Util.saveUtf("last", "0");
                                }
                                break;
                            case 2:  // Load save slot 1
                                String slotHint;
                                // A non-null result from loadGame is shown as a centered,
                                // self-closing message.
                                if ((slotHint = host.loadGame(1, null)) != null) {
                                    host.showDialog(-1, slotHint, null, true);
                                }
                                break;
                            case 3:  // Open the volume page
                                // Opens the volume page with the current level focused, so index
                                // 0..3 lines up with Off, Smaller, Medium and Larger.
                                mainMenu.setIndex(3, GameCanvas.volume);
                                break;
                            case 4:
                                host.pushCommands(new String[]{"stage",
                                        String.valueOf(0), String.valueOf(7)}, false);
                                break;
                            case 5:
                                break;
                            case 6:
                                break;
                            case 7:  // Open the connection mode page
                                // Opens the connection page focused on Proxy (1) or Direct (0).
                                mainMenu.setIndex(4, GameCanvas.useProxy ? 1 : 0);
                                break;
                            case 8:  // Start from trigger 0 with level 1
                                Util.setElapsed(0L);
                                host.pushCommands(new String[]{"trigger", "0"}, false);
                                if (!GameConfig.part.equals("0")) {
                                    host.doubleExp = 1;
                                    Util.saveUtf("last", "1");
                                }
                                break;
                            case 9:
                                introTimer = 1;
                                break;
                            case 10:
                                host.openUrl(GameConfig.moreGamesUrl);
                                try {
                                    // Waits one second after the URL request before quitting.
                                    Thread.sleep(1000L);
                                } catch (Exception e) {
                                }
                                host.quit();
                                break;
                            case 11:
                                host.quit();
                                break;
                        }
                        return;
                    }
                    break;

                case 1:  // Save slot selection
                    if (category == 2) {
                        String slotHint;
                        // Slot rows 0..2 load records 1..3.
                        if ((slotHint = host.loadGame(index + 1, null)) != null) {
                            host.showDialog(-1, slotHint, null, true);
                            return;
                        }
                    }
                    break;

                case 2:  // Intro text
                    // Key 0 steps the offset by +1 and key 2 by -1; the step itself is applied in
                    // handleEvent.
                    if (KeyState.isKeyPressed(0) && scrollDelay == 0) {
                        scrollDirection = 1;
                        scrollDelay = 3;
                    } else if (KeyState.isKeyPressed(2) && scrollDelay == 0) {
                        scrollDirection = -1;
                        scrollDelay = 3;
                    } else {
                        scrollDirection = 0;
                    }
                    if (scrollDirection != 0) {
                        scrollDelay++;
                        introTimer = 2;
                    } else {
                        scrollDelay = 0;
                    }
                    if (category == 2) {
                        mainMenu.pendingMoves = 1;
                        return;
                    }
                    break;

                case 3:  // Volume selection
                    if (category == 2) {
                        // Medium (index 2) gives 66. The music is restarted so the new level can
                        // be heard at once.
                        SoundPlayer.getInstance().setVolume(index * 33);
                        SoundPlayer.getInstance().stop();
                        SoundPlayer.getInstance().play("0.mid", -1);
                        GameCanvas.volume = index;
                        mainMenu.pendingMoves = 1;
                        return;
                    }
                    break;

                case 4:  // Connection mode selection
                    if (category == 2) {
                        // Only stored to the config store when GameCanvas.stop() runs.
                        GameCanvas.useProxy = index != 0;
                        mainMenu.pendingMoves = 1;
                    }
                    break;
            }
        }
    }

    public final void render(Graphics g) {
        g.setClip(0, 0, 176, 208);
        // The sound prompt is drawn alone on black.
        if (!started) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            volumeMenu.paint(this, g);
            return;
        }

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 208);

        // The title image is the backdrop for every page except the help text.
        if (mainMenu.pageOf(mainMenu.depth) != 2) {
            ResourceCache.getSprite("title").draw(g, 0, 0);
        }
        mainMenu.paint(this, g);
    }

    public final boolean handleEvent(Graphics g, int itemIndex) {
        // Shifts the menu's list Y down by 56; the focus box and arrows below are placed from the
        // shifted value.
        mainMenu.listY += 56;
        int level = mainMenu.pageOf(itemIndex);

        // Selection box around focused item
        if (started && level == 0) {
            ScrollableMenu.drawFrame(g,
                    mainMenu.listX - 28, mainMenu.listY - 7,
                    mainMenu.itemWidth + 56, mainMenu.itemHeight + 13, 0);
            ScrollableMenu.drawBorder(g,
                    mainMenu.listX - 28, mainMenu.listY - 7,
                    mainMenu.itemWidth + 56, mainMenu.itemHeight + 13, 0);
            SpriteImage arrows = ResourceCache.getSprite("title3");
            // bounce cycles 0, 0, 1, 1, 2, 2, moving the arrows apart by up to 2 px.
            int bounce = frameCount % 6 / 2;
            arrows.drawFrame(g, 0, 83, mainMenu.listY - 14 - bounce);
            arrows.drawFrame(g, 1, 83, mainMenu.listY + mainMenu.itemHeight + 7 + bounce);
            g.setClip(0, 0, 176, 208);
        }

        if (level == 2) {
            // Scrollable intro text
            int textLeft = 167 - mainMenu.padding * 2;
            int visibleHeight = 199 - mainMenu.padding * 2;
            int imageX = mainMenu.padding + 5;
            int imageY = mainMenu.padding + 5;
            int scrollbarX = imageX + textLeft + 2;
            int visibleLines = visibleHeight / 18;

            int totalHeight;

            Graphics gfx = g;
            introTimer = 1;
            if (introTimer == 1) {
                gfx.setClip(0, 0, 176, 208);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 176, 208);
                ScrollableMenu.drawFrame(g, 5, 5, 166, 197, 0);
                // The value returned by drawText is compared with visibleLines below, so both are
                // handled in the same unit for scrolling.
                totalHeight = Util.drawText(helpPage, textLeft - 4, -scrollOffset, 10, gfx, imageX, imageY + 3);
                ScrollableMenu.drawBorder(g, 5, 5, 166, 197, 0);
            } else {
                totalHeight = Util.drawText(helpPage, textLeft - 4, 99, 10, gfx, imageX, imageY + 3);
            }

            // Handle scrolling
            if (scrollDelay > 3) {
                scrollOffset += scrollDirection;
                // With totalHeight 25 and visibleLines 10, the offset is clamped to the range
                // -15..0.
                if (scrollOffset < visibleLines - totalHeight)
                    scrollOffset = visibleLines - totalHeight;
                if (scrollOffset > 0)
                    scrollOffset = 0;
                scrollDelay = 1;
            }

            // Draw scrollbar
            if (introTimer == 1) {
                gfx.setClip(0, 0, 176, 208);
                gfx.setColor(0x666666);
                gfx.fillRect(scrollbarX - 3, imageY, 3, visibleHeight);
                gfx.setColor(0xAAAAAA);
                // At offset -15 with totalHeight 25, thumbY = 15 * 189 / 25 = 113 and thumbHeight
                // = 10 * 189 / 25 = 75. Their sum of 188 is within 2 of 189, so the height becomes
                // 76 and the thumb meets the bottom exactly.
                int thumbY = -scrollOffset * visibleHeight / totalHeight;
                int thumbHeight = visibleLines * visibleHeight / totalHeight;
                if (Math.abs(thumbY + thumbHeight - visibleHeight) < 2) {
                    thumbHeight = visibleHeight - thumbY;
                }
                gfx.fillRect(scrollbarX - 3, imageY + thumbY, 3, thumbHeight);
            }

            if (introTimer > 0)
                introTimer--;

            return true;
        } else {
            return false;
        }
    }

    public final boolean handleItemEvent(Graphics g, int level, Object item,
                                         int indexInLevel, int x, int y) {
        int pageLevel = mainMenu.pageOf(level);
        int focusLevel = mainMenu.indexOfLevel(level);

        if (started && pageLevel == 0) {
            SpriteImage arrows = ResourceCache.getSprite("title2");
            Item menuItem = (Item) item;
            y -= 2;

            // Draw animated arrows around focused item
            if (focusLevel == indexInLevel) {
                // pulse cycles 0, 2, 4. The left arrow uses frame pulse + 1 and the right arrow
                // frame pulse.
                int pulse = frameCount % 3 * 2;
                arrows.drawFrame(g, pulse + 1, x - 28, y - 1);
                arrows.drawFrame(g, pulse, x + 68, y - 1);
                g.setClip(0, 0, 176, 208);
            }

            // Four copies offset by one pixel form an outline, and the white label is drawn on
            // top.
            g.setColor(0x824310);  // Dark brown shadow
            g.drawString(menuItem.name, x - 1, y, 0);
            g.drawString(menuItem.name, x + 1, y, 0);
            g.drawString(menuItem.name, x, y - 1, 0);
            g.drawString(menuItem.name, x, y + 1, 0);
            g.setColor(0xFFFFFF);
            g.drawString(menuItem.name, x, y, 0);
            return true;
        }
        return false;
    }

    public final boolean accepts(int level) {
        // Only the page at the menu's current depth is accepted.
        return level == mainMenu.depth;
    }
}

/*
 * Keeps a stack of nested list menus, where each level shows one page (a Vector of entries)
 * through a scrolling window with a highlighted row and an optional description box. handleInput
 * is meant to be called once per frame: it first applies any queued descend or go-back steps, then
 * reads keys through KeyState to move the cursor, queue entering the page an entry points to, or
 * queue going back. paint draws every level from 0 up to depth, and a GameState can skip a level
 * or draw it instead. Each level keeps four ints in cursorStack, while the current level's cursor
 * lives in page, index, topIndex and bottomIndex.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollableMenu
{

    /**
     * Sizes both cursorStack and selected. At four slots per level, cursorStack holds levels 0 to
     * 4.
     */
    private static final int MAX_DEPTH = 20;

    // Per-page layout entries
    private static final int LAYOUT_WIDTH = 0;
    /**
     * Number of visible rows. paint draws 18 pixels per row, and clampWindow uses this value as
     * the window size.
     */
    private static final int LAYOUT_HEIGHT = 1;
    /**
     * A non-zero value adds a description box under the rows and sets how far one CORE_DESC press
     * scrolls it.
     */
    private static final int LAYOUT_DESC_LINES = 2;
    /**
     * A non-zero value makes restoredIndex return the page's saved index instead of 0.
     */
    private static final int LAYOUT_PERSIST_FLAG = 3;
    /**
     * 0 draws labels left-aligned after any icon; any other value centres them in the width not
     * taken by the scrollbar.
     */
    private static final int LAYOUT_MSG_ALIGN = 4;
    /**
     * -1 in LAYOUT_X or LAYOUT_Y centres the box on the 176-pixel width or the cutoff height used
     * by paint.
     */
    private static final int LAYOUT_X = 5;
    private static final int LAYOUT_Y = 6;

    // Each menu level takes four slots in the cursor stack
    private static final int CURSOR_PAGE = 0;
    private static final int CURSOR_INDEX = 1;
    private static final int CURSOR_TOP = 2;
    private static final int CURSOR_BOTTOM = 3;

    /**
     * Key codes passed to KeyState.isKeyPressed. BTN_LEFT and BTN_RIGHT only count while
     * repeatMode is set.
     */
    private static final int CORE_LEFT = 0;
    private static final int BTN_RIGHT = 1;
    private static final int CORE_RIGHT = 2;
    private static final int BTN_LEFT = 3;
    private static final int CORE_FIRE = 4;
    private static final int CORE_CANCEL = 5;
    private static final int CORE_DESC = 9;

    private static final String LABEL_ITEM_ICON = "itemicon";

    public int padding;

    /**
     * Set by paint from the return value of Util.drawText, and compared in handleInput to decide
     * when the description scroll wraps.
     */
    private int descScrollLimit;
    public int descScroll;

    private Vector[] pages;
    private short[][] layout;

    /**
     * One entry per page, holding the last index there. It is written on fire, on cancel and by
     * setIndex.
     */
    private int[] savedIndices;
    private int[] cursorStack;
    /**
     * Per-level flag. paint highlights every row of a selected level, and navigate clears the flag
     * when that level is left.
     */
    private boolean[] selected;

    public int itemWidth;
    public int itemHeight;

    public int listX;
    public int listY;

    public int descLines;

    public int scrollbarWidth;

    public int depth;
    /**
     * Live cursor of the top level. handleInput copies index into cursorStack after applying
     * pending navigation.
     */
    private int page;
    private int index;

    /**
     * Extra go-back steps. handleInput turns each one into a pendingAction of -1.
     */
    public int pendingMoves;
    /**
     * Positive means enter pendingTarget, negative means go back one level, and zero means nothing
     * is queued. A negative target is ignored.
     */
    private int pendingAction;
    private int pendingTarget;

    /**
     * Visible window: topIndex is inclusive and bottomIndex is exclusive.
     */
    private int topIndex, bottomIndex;

    /**
     * Key-repeat phase and held-frame count for each direction. Both are zeroed when the key is
     * released.
     */
    private int leftState, leftCount;
    private int rightState, rightCount;

    public boolean repeatMode;
    public boolean compact;
    public boolean tallScreen;
    /**
     * Static, so it is shared by every menu and by the static drawFrame.
     */
    public static boolean flatStyle = false;

    public ScrollableMenu(Vector[] pages, short[][] layout)
    {
        this.padding = 5;
        this.descScrollLimit = 0;
        this.descScroll = 0;
        this.cursorStack = new int[MAX_DEPTH];
        this.selected = new boolean[MAX_DEPTH];
        this.pages = pages;
        this.layout = layout;
        this.savedIndices = new int[pages.length];

        // Starts at level 0 on page 0, with the index restored if that page persists it.
        reset();
    }

    private int restoredIndex(int pageNo)
    {
        if (layout[pageNo][LAYOUT_PERSIST_FLAG] == 0)
        {
            return 0;
        }

        return savedIndices[pageNo];
    }

    public final void reset()
    {
        page = 0;
        depth = 0;

        // Only level 0 is written here. Deeper slots are filled by navigate when they are entered.
        cursorStack[0 + CURSOR_PAGE] = cursorStack[0 + CURSOR_INDEX] = 0;

        pendingAction = 0;
        pendingMoves = 0;

        index = restoredIndex(page);
        clampWindow();
    }

    /**
     * Reads level i's page from its four-slot block in cursorStack.
     */
    public final int pageOf(int i)
    {
        return cursorStack[i * 4 + CURSOR_PAGE];
    }

    public final Vector pageItems(int i)
    {
        return pages[cursorStack[i * 4 + CURSOR_PAGE]];
    }

    public final int indexOfLevel(int i)
    {
        return cursorStack[i * 4 + CURSOR_INDEX];
    }

    /**
     * Returns the entry at level i's stored index, resolving an IntBox through
     * ResourceCache.getItemDef. Returns null when that page is empty.
     */
    public final Object itemAt(int i)
    {
        Vector items;

        if ((items = pages[cursorStack[i * 4 + CURSOR_PAGE]]).size() > 0)
        {
            Object entry;

            if ((entry = items.elementAt(cursorStack[i * 4 + CURSOR_INDEX])) instanceof IntBox)
            {
                return ResourceCache.getItemDef(((IntBox) entry).value);
            }

            return entry;
        }

        return null;
    }

    /**
     * Points every stacked level that shows pageNo, and the page's saved index, at the new index.
     * If pageNo is the current page, the live index is also moved and the window restarts at the
     * top, so clampWindow scrolls it just far enough to show the row.
     */
    public final void setIndex(int pageNo, int index)
    {
        for (int i = 0; i <= depth; i++)
        {
            if (pageNo == cursorStack[i * 4 + CURSOR_PAGE])
            {
                cursorStack[i * 4 + CURSOR_INDEX] = index;
            }

        }
        savedIndices[pageNo] = index;

        if (page == pageNo)
        {
            this.index = index;

            topIndex = 0;
            clampWindow();
        }
    }

    public final void setSelected(int slot, boolean value)
    {
        this.selected[slot] = value;
    }

    public final boolean isSelected(int slot)
    {
        return selected[slot];
    }

    /**
     * Applies one queued step. Descending saves the current window, pushes a new level and
     * restores its index. Going back pops to the level below and restores its cursor and window
     * from cursorStack.
     */
    private void navigate()
    {
        if (pendingAction > 0 && pendingTarget >= 0)
        {
            // The window is saved here because the current level's window is only kept in fields.
            // Going back and paint both read these slots for lower levels.
            cursorStack[(depth * 4) + CURSOR_TOP] = topIndex;
            cursorStack[(depth * 4) + CURSOR_BOTTOM] = bottomIndex;

            depth++;

            page = pendingTarget;
            index = restoredIndex(page);

            cursorStack[depth * 4 + CURSOR_PAGE] = page;
            cursorStack[depth * 4 + CURSOR_INDEX] = index;

            topIndex = 0;
            clampWindow();
        }

        if (pendingAction < 0)
        {
            setSelected(depth, false);
            depth--;

            page = cursorStack[depth * 4 + CURSOR_PAGE];
            index = cursorStack[depth * 4 + CURSOR_INDEX];
            topIndex = cursorStack[depth * 4 + CURSOR_TOP];
            bottomIndex = cursorStack[depth * 4 + CURSOR_BOTTOM];
        }

        pendingAction = 0;
        descScroll = 0;
    }

    /**
     * Moves with wrap-around: with size 5 and index 0, delta -1 gives (0 - 1 + 5) % 5 = 4. Adding
     * size keeps Java's % non-negative for steps no larger than the page. handleInput only calls
     * this on non-empty pages, since a size of zero would divide by zero.
     */
    private void moveBy(int delta)
    {
        index = (index + delta + pages[page].size()) % pages[page].size();

        clampWindow();
        descScroll = 0;
    }

    /**
     * Keeps index inside the page and the window around it. Example with 4 rows, size 10, index 7
     * and top 0: the window resets to 0..4, then index >= 4 gives bottom 8 and top 4, so rows 4 to
     * 7 are shown.
     */
    private void clampWindow()
    {
        int size = pages[page].size();

        if (index < 0)
        {
            index = 0;
        }

        // An index past the end goes back to 0, not to the last row.
        if (index >= size)
        {
            index = 0;
        }

        if (topIndex <= 0)
        {
            topIndex = 0;
            bottomIndex = layout[page][LAYOUT_HEIGHT];
        }

        // Slides the window up when the page has shrunk. With top 6, bottom 10 and size 8, it ends
        // at top 4 and bottom 8.
        while (topIndex > 0 && size < bottomIndex)
        {
            topIndex--;
            bottomIndex = topIndex + layout[page][LAYOUT_HEIGHT];
        }

        if (index < topIndex)
        {
            topIndex = index;
            bottomIndex = topIndex + layout[page][LAYOUT_HEIGHT];
        }

        if (index >= bottomIndex)
        {
            bottomIndex = index + 1;
            topIndex = bottomIndex - layout[page][LAYOUT_HEIGHT];
        }
    }

    /**
     * Returns 0 if nothing happened, 1 if the cursor or description moved, 2 on fire and 3 on
     * cancel. Fire only queues the descent, and the descent is applied at the start of the next
     * call.
     */
    public final int handleInput()
    {
        // Drains pending work. With pendingMoves 2 and nothing queued, the first pass only queues
        // -1, and the next two passes each go back a level, so two levels are popped.
        while (pendingAction != 0 || pendingMoves > 0)
        {
            navigate();

            if (pendingMoves > 0)
            {
                pendingAction = -1;
                --pendingMoves;
            }
        }

        clampWindow();

        // Publishes the live index so indexOfLevel and itemAt see it.
        cursorStack[depth * 4 + CURSOR_INDEX] = index;

        if (pages[page].size() > 0)
        {
            // Held keys move once, then pause, then repeat
            if (KeyState.isKeyPressed(CORE_LEFT) || (repeatMode && KeyState.isKeyPressed(BTN_LEFT)))
            {
                // Repeat trace from the first held frame: state goes 0→1 and moves, then goes to
                // 2, then holds at 2 while leftCount reaches 3, then wraps to 0 and then 1, moving
                // on frame 7. Because leftCount is not reset until release, later moves come every
                // third frame (10, 13 and so on).
                if (leftState >= 2 && ++leftCount <= 3)
                {

                }
                else
                {
                    leftState = ++leftState % 3;
                }

                if (leftState == 1)
                {
                    moveBy(-1);

                    // Returning here means right, fire and the other keys are not checked this
                    // frame.
                    return 1;
                }
            }
            else
            {
                leftState = 0;
                leftCount = 0;
            }

            if (KeyState.isKeyPressed(CORE_RIGHT) || (repeatMode && KeyState.isKeyPressed(BTN_RIGHT)))
            {
                if (rightState >= 2 && ++rightCount <= 3)
                {

                }
                else
                {
                    rightState = ++rightState % 3;
                }

                if (rightState == 1)
                {
                    moveBy(1);

                    return 1;
                }
            }
            else
            {
                rightState = 0;
                rightCount = 0;
            }

            // clearKeys consumes the press. The target page comes from the entry: Fighter.kind,
            // Item.page, or otherwise the item definition that the IntBox resolves to.
            if (KeyState.isKeyPressed(CORE_FIRE))
            {
                KeyState.clearKeys();
                Object entry;
                pendingAction = 1;

                if ((entry = pages[page].elementAt(index)) instanceof Fighter)
                {
                    pendingTarget = (((Fighter) entry).kind);
                }
                else if (entry instanceof Item)
                {
                    pendingTarget = (((Item) entry).page);
                }
                else
                {
                    pendingTarget = (ResourceCache.getItemDef(((IntBox) entry).value).page);
                }

                savedIndices[page] = index;

                return 2;
            }
        }

        // Cancel is checked even on an empty page. At depth 0 it only saves the index and returns
        // 3, without queuing a go-back.
        if (KeyState.isKeyPressed(CORE_CANCEL))
        {
            KeyState.clearKeys();

            if (depth > 0)
            {
                pendingAction = -1;
            }

            savedIndices[page] = index;

            return 3;
        }

        // Pages the description by LAYOUT_DESC_LINES and wraps to 0. With 3 lines and a limit of
        // 7, it goes 0→3→6→0.
        if (KeyState.isKeyPressed(CORE_DESC))
        {
            KeyState.clearKeys();

            if (descScroll + layout[page][LAYOUT_DESC_LINES] < descScrollLimit)
            {
                descScroll += layout[page][LAYOUT_DESC_LINES];
            }
            else
            {
                descScroll = 0;
            }

            return 1;
        }

        return 0;
    }

    /**
     * Draws levels from the bottom up, so deeper menus are drawn over the ones below. pe.accepts
     * filters levels, and pe.handleEvent returning true means the GameState drew the level itself.
     * Exceptions are printed and not rethrown.
     */
    public final void paint(GameState pe, Graphics g)
    {
        // Usable screen height, used for vertical centring and for the clip after an icon is
        // drawn.
        int cutoff = tallScreen ? 220 : 208;

        try
        {
            for (int i = 0; i <= depth; i++)
            {
                if (pe.accepts(i))
                {
                    int pageNo = cursorStack[i * 4 + CURSOR_PAGE];
                    // The top level reads the live fields, because its cursor and window are only
                    // written to cursorStack when it is left.
                    int index = i == depth ? this.index : cursorStack[i * 4 + CURSOR_INDEX];
                    int top = i == depth ? topIndex : cursorStack[i * 4 + CURSOR_TOP];
                    int bottom = i == depth ? bottomIndex : cursorStack[i * 4 + CURSOR_BOTTOM];
                    Vector items = pages[pageNo];
                    itemWidth = layout[pageNo][LAYOUT_WIDTH];
                    // Box height in pixels. With 5 rows, 2 description lines and padding 5, it is
                    // 90 + 36 + 10 = 136.
                    itemHeight = layout[pageNo][LAYOUT_HEIGHT] * 18;
                    descLines = layout[pageNo][LAYOUT_DESC_LINES];

                    if (descLines != 0)
                    {
                        itemHeight += descLines * 18 + padding * 2;
                    }

                    listX = layout[pageNo][LAYOUT_X];
                    listY = layout[pageNo][LAYOUT_Y];

                    if (listX == -1)
                    {
                        listX = (176 - itemWidth) / 2;
                    }

                    if (listY == -1)
                    {
                        listY = (cutoff - itemHeight) / 2;
                    }

                    Object entry = null;

                    if (!pe.handleEvent(g, i))
                    {
                        if (!compact)
                        {
                            drawFrame(g, listX, listY, itemWidth, itemHeight, padding);
                        }

                        if (!flatStyle)
                        {
                            // The scrollbar only appears when there are more entries than visible
                            // rows, and its width is taken out of highlights and centred labels.
                            scrollbarWidth = items.size() > layout[pageNo][LAYOUT_HEIGHT] ? 5 : 0;

                            if (scrollbarWidth > 0)
                            {
                                int right = listX + itemWidth;
                                int h;

                                right -= compact ? 3 : 0;

                                h = layout[pageNo][LAYOUT_HEIGHT] * 18;
                                g.setColor(0x666666);
                                g.fillRect(right, listY, 3, h);

                                g.setColor(0xaaaaaa);

                                // With 4 rows, track height 72, 12 entries and top 4, the thumb
                                // starts at 24 and is 24 pixels tall.
                                int thumbY = top * h / items.size();
                                int sh = layout[pageNo][LAYOUT_HEIGHT] * h / items.size();

                                // Integer division can leave the thumb just short of the track
                                // end. Within 2 pixels, it is stretched to the bottom.
                                if (Math.abs((thumbY + sh) - h) < 2)
                                {
                                    sh = h - thumbY;
                                }

                                g.fillRect(right, listY + thumbY, 3, sh);
                            }
                        }

                        // j walks the page entries in the window, and k counts screen rows.
                        for (int j = top, k = 0; j < items.size() && j < bottom; j++, k++)
                        {
                            int itemY = k * 18;
                            int textX = listX + 3;

                            int textY = listY + itemY;

                            Object item;

                            if ((item = items.elementAt(j)) instanceof IntBox)
                            {
                                item = ResourceCache.getItemDef(((IntBox) item).value);
                            }

                            // The matching row, or every row of a selected level, is highlighted.
                            // Its entry is kept for the description box.
                            if (index == j || isSelected(i))
                            {
                                if (flatStyle)
                                {
                                    g.setColor(0xf8b610);
                                }
                                else
                                {
                                    g.setColor(0xc28963);
                                }

                                Util.drawFrame(g, listX, listY + itemY, layout[pageNo][LAYOUT_WIDTH] - scrollbarWidth - 1, 17);

                                entry = item;
                            }

                            g.setColor(0xffffff);

                            // If pe.handleItemEvent returns true, the default label is skipped.
                            // Otherwise any entry that is not an Item is cast to Fighter.
                            if (!pe.handleItemEvent(g, i, item, j, textX, textY))
                            {
                                String msg = item instanceof Item ? ((Item) item).name : ((Fighter) item).name;
                                short[] frames = item instanceof Item ? ((Item) item).effects : null;

                                final int w0 = textX;
                                int x1 = 0;

                                if (frames != null)
                                {
                                    SpriteImage alist = ResourceCache.getSprite(LABEL_ITEM_ICON);
                                    int x0 = 1;

                                    // Draws the first frame of effects as an icon, resets the clip
                                    // to the full width and cutoff height, and shifts the label 16
                                    // pixels right.
                                    alist.drawFrame(g, frames[0], w0 - x0, textY + x0);

                                    g.setClip(0, 0, 176, cutoff);

                                    x1 = 16;
                                }

                                if (layout[pageNo][LAYOUT_MSG_ALIGN] == 0)
                                {
                                    Util.drawText(msg, 999, 0, 99, g, textX + x1, textY);

                                }
                                else
                                {
                                    // Centres the label. With itemWidth 120, scrollbar 5 and text
                                    // width 55, x is 30.
                                    int x = (itemWidth - scrollbarWidth - Util.textWidth(msg)) / 2;

                                    Util.drawText(msg, 999, 0, 99, g, listX + x + 1, textY);
                                }
                            }

                            // Called for every visible row, whether or not handleItemEvent drew
                            // the label.
                            pe.drawItem(g, i, item, textX, textY);
                        }

                        // The description box sits 2 pixels below the rows, under a separator
                        // line. Text is only shown for Item entries with a non-null desc.
                        if (entry != null && descLines > 0)
                        {
                            int dbY = listY + layout[pageNo][LAYOUT_HEIGHT] * 18 + 2;

                            g.setColor(0xe0c821);
                            g.drawLine(listX - 2 - 1, dbY + 1, listX + itemWidth + 2, dbY + 1);

                            String desc = null;

                            if (entry instanceof Item)
                            {
                                desc = ((Item) entry).desc;
                            }

                            if (desc != null)
                            {
                                g.setColor(0xffffff);

                                descScrollLimit = Util.drawText(desc, itemWidth, descScroll, descLines, g, listX + 0, dbY + 4 - 1);
                            }
                        }

                        if (!compact)
                        {
                            drawBorder(g, listX, listY, itemWidth, itemHeight, padding);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Places the four corner frames of the "border" sprite 5 pixels outside the padded box, then
     * resets the clip to 176 by 208.
     */
    public static void drawBorder(Graphics g, int x, int y, int w, int h, int padding)
    {
        SpriteImage sprite = ResourceCache.getSprite("border");

        int w0 = sprite.getWidth();
        int h0 = sprite.getHeight();

        sprite.drawFrame(g, 0, x - padding - 5, y - padding - 5);
        sprite.drawFrame(g, 1, x + w + padding + 5 - w0, y - padding - 5);
        sprite.drawFrame(g, 2, x - padding - 5, y + h + 6 + padding - h0);
        sprite.drawFrame(g, 3, x + w + padding + 5 - w0, y + h + 6 + padding - h0);

        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws a padded panel as five nested rectangles, each one pixel further out. The fill is
     * skipped in flatStyle, so only the outlines are drawn.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int padding)
    {
        int fillColor = 0x682a00;
        int colorShadow = 0xe0c821;
        int colorBorder = 0x583c17;
        int p2 = padding * 2;

        if (!flatStyle)
        {
            g.setColor(fillColor);
            g.fillRect(x - padding + 1, y - padding + 3, w + p2 - 2, h + p2 - 5);
        }

        g.setColor(colorBorder);
        g.drawRect(x - padding, y - padding + 2, w + p2 - 1, h + p2 - 4);

        g.setColor(0x000000);
        g.drawRect(x - padding - 1, y - padding + 1, w + p2 + 1, h + p2 - 2);

        g.setColor(colorShadow);
        g.drawRect(x - padding - 2, y - padding + 0, w + p2 + 3, h + p2 + 0);

        g.setColor(0x000000);
        g.drawRect(x - padding - 3, y - padding - 1, w + p2 + 5, h + p2 + 2);

        g.setColor(0x000000);
        g.drawRect(x - padding - 4, y - padding - 2, w + p2 + 7, h + p2 + 4);
    }
}

/*
 * Dialog overlay owned by MainGame. show() builds the text, sizes the box and splits the choices.
 * update() handles closing and choice keys each frame, while render() draws the box and also
 * advances the reveal. In full-box mode a centered box shows its text at once and closes itself
 * after 22 updates. In bar mode the text appears two characters per render, wraps to at most two
 * lines per page, and waits for key 4 to page on or close. While a box is open, the game's
 * blackDepth and fadeDepth are each raised by one; the chosen option index is written to
 * game.tickCounter on close.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Message dialog box with typewriter text effect.
 * Supports a highlighted speaker name and optional choices.
 */
public final class MessageBox {
    public MainGame game;
    private boolean active;        // Dialog currently showing
    public int boxX;               // Top-left X of dialog box
    public int boxY;               // Top-left Y of dialog box
    private String text;           // Message text
    private String options;        // Option string (pipe-separated)
    private Vector optionList = new Vector();  // Parsed options
    private int selectedOption;    // Currently selected option
    /**
     * Index where the current page begins. Characters before it are not drawn, but their color
     * markers are still applied.
     */
    private int textStart;         // Start index for current line
    /**
     * Reveal limit. render also cuts it back to where a page fills its two lines.
     */
    private int visibleChars;      // Characters currently visible
    private boolean fullBox;       // Centered box vs bottom bar
    /**
     * render clears this when a page fills or the text ends; key 4 in update sets it again to show
     * the next page.
     */
    private boolean revealing;      // True while text is still being revealed
    private int blinkTimer;        // Prompt blink counter
    private int openTimer;         // Auto-close timer (full box)
    private int boxWidth;
    private int boxHeight;

    public MessageBox(MainGame game) {
        this.game = game;
    }

    /** Returns true if dialog is not active. */
    public final boolean isIdle() {
        if (!this.active) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a dialog box with optional speaker name and text.
     */
    public final void show(String speaker, String message, String choices, boolean fullBox) {
        // A show during an open dialog is dropped whole, without touching the depth counters.
        if (this.active) {
            // Ignore while a message is showing
            return;
        }

        // Matched by the decrements at close, so the counters stay balanced as long as every
        // opened box closes.
        this.game.blackDepth++;
        this.game.fadeDepth++;

        StringBuffer fullText = new StringBuffer();
        if (speaker != null) {
            // Format: (Speaker：)message
            fullText.append('(').append(speaker).append('\uFF1A').append(')');
        }
        if (message.length() > 0) {
            fullText.append(message);
        }

        this.text = fullText.toString();
        this.options = choices;
        this.fullBox = fullBox;
        this.revealing = true;
        this.active = true;
        this.openTimer = 0;
        this.visibleChars = 0;
        this.textStart = 0;

        if (fullBox) {
            // Centered dialog
            this.boxWidth = Util.textWidth(this.text) + 5;
            this.boxHeight = 22;
            this.boxX = (176 - this.boxWidth) / 2;
            this.boxY = (208 - this.boxHeight) / 2;
            // Full-box render draws the whole text directly and does not use visibleChars.
            this.visibleChars = message.length();  // Show all instantly
        } else {
            // Bottom bar dialog
            this.boxWidth = 162;
            this.boxHeight = 38;
            this.boxX = 7;
            // 208 - 38 - 8 = 162, leaving the bar 8 px above the bottom edge.
            this.boxY = 208 - this.boxHeight - 8;
        }

        // Parse options (pipe-separated)
        if (choices != null) {
            // The option list and selection are rebuilt only when choices are given.
            this.selectedOption = 0;
            this.optionList.removeAllElements();
            int start = 0;
            for (int i = 0; i < choices.length(); i++) {
                if (choices.charAt(i) == '|') {
                    this.optionList.addElement(choices.substring(start, i));
                    start = i + 1;
                }
            }
            // Adds the text after the last pipe. "A|B" gives A and B, a string without pipes gives
            // one option, and a trailing pipe gives an empty last option.
            this.optionList.addElement(choices.substring(start, choices.length()));
        }
    }

    /** Updates dialog state and handles input. */
    public final void update() {
        if (!this.active) {
            return;
        }

        boolean shouldClose = false;

        // Keys are ignored in this mode. openTimer reaches 23 on the 23rd update, and that update
        // closes the box.
        if (this.fullBox) {
            // Auto-close full box after 22 frames
            if (++this.openTimer > 22) {
                shouldClose = true;
            }
        } else if (!this.revealing) {
            // Handle input once the text has stopped
            if (KeyState.isKeyPressed(4)) {
                this.revealing = true;
                this.textStart = this.visibleChars;
                if (this.visibleChars == this.text.length()) {
                    shouldClose = true;
                }
                // Clearing keys stops the same press from also counting as a choice move or being
                // seen again next frame.
                KeyState.clearKeys();
            }
            if (this.options != null) {
                if (KeyState.isKeyPressed(3)) {
                    // The selection is clamped at both ends and does not wrap.
                    if (--this.selectedOption < 0) {
                        this.selectedOption = 0;
                    }
                    KeyState.clearKeys();
                }
                if (KeyState.isKeyPressed(1)) {
                    if (++this.selectedOption >= this.optionList.size()) {
                        this.selectedOption = this.optionList.size() - 1;
                    }
                    KeyState.clearKeys();
                }
            }
        }

        if (shouldClose) {
            if (this.options != null) {
                // A choice dialog returns its selection only through this field, and it closes
                // only through key 4 after the last page.
                this.game.tickCounter = this.selectedOption;  // Return choice
            }
            this.active = false;
            this.game.blackDepth--;
            this.game.fadeDepth--;
        }

        // Drives the 0..3 pixel bob of the continue prompt.
        this.blinkTimer++;
    }

    /** Renders the dialog box. */
    public final void render(Graphics g) {
        if (!this.active) {
            return;
        }

        // Draw box border
        ScrollableMenu.drawFrame(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, 2);

        int lineCount = 0;
        int boxLeft = this.boxX + 1;
        int paddingY = this.boxY + 2;

        g.setColor(0xFFFFFF);

        if (!this.fullBox) {
            // Bottom bar mode: line wrapping with typewriter effect
            SpriteImage ascii = ResourceCache.getSprite("ascii");
            int charX = boxLeft + 0;
            int y = paddingY;

            // The scan always starts from 0 so the color state set by '(' and ')' on earlier pages
            // still holds.
            for (int pos = 0; pos < this.visibleChars; pos++) {
                char ch;
                if ((ch = this.text.charAt(pos)) == '(') {
                    g.setColor(0xFFF082);
                } else if (ch == ')') {
                    g.setColor(0xFFFFFF);
                } else if (ch == '|' && pos >= this.textStart) {
                    // Pushing charX a full box width ahead forces a wrap at the next drawn
                    // character.
                    charX += this.boxWidth;
                } else if (ch != '"' && pos >= this.textStart) {
                    // The wrap limit for the bar is 162 - 16 = 146 px from boxX. The second wrap
                    // on a page stops the reveal at this character, which then starts the next
                    // page.
                    if (charX - this.boxX > this.boxWidth - 16 - 0) {
                        if (++lineCount >= 2) {
                            this.visibleChars = pos;
                            this.revealing = false;
                            break;
                        }
                        charX = this.boxX + 0;
                        y += 18;
                    }

                    // Characters above 255 are drawn with the font at a 16 px step. Others use
                    // ascii sprite frame ch - 33, starting at '!', at an 8 px step. Space and
                    // control characters only advance the position.
                    if (ch > 255) {
                        g.drawChar(ch, charX, y - 2, 0);
                        charX += 16;
                    } else {
                        if (ch > 32) {
                            ascii.drawFrame(g, ch - 33, charX, y + 1);
                            g.setClip(0, 0, 176, 208);
                        }
                        charX += 8;
                    }
                }
            }

            // Show prompt (arrow or options)
            if (!this.revealing) {
                if (this.options == null) {
                    // Prompt frame at x 83, bobbing between y 199 and 202.
                    ResourceCache.getSprite("flag").drawFrame(g, 2, 83, 199 + this.blinkTimer % 4);
                } else {
                    // Options sit side by side on a row below the text. The selected one gets a
                    // filled background w + 8 px wide.
                    y += 18;
                    int optX = this.boxX + 0;
                    for (int opt = 0; opt < this.optionList.size(); opt++) {
                        String option = (String) this.optionList.elementAt(opt);
                        int w = Util.textWidth(option);
                        if (opt == this.selectedOption) {
                            g.setColor(0xC28963);
                            g.fillRect(optX, y, w + 8, 18);
                        }
                        g.setColor(0xFFFFFF);
                        g.drawString(option, optX + 4, y - 2, 0);
                        optX += w + 8;
                    }
                }
            }

            // Animate text appearance (2 chars per frame)
            if (this.revealing) {
                // The reveal advances once per render, not per update, and is clamped to the text
                // length. The render after the length is reached clears revealing.
                int len = this.text.length();
                if (this.visibleChars < len) {
                    this.visibleChars += 2;
                    if (this.visibleChars >= len) {
                        this.visibleChars = len;
                    }
                } else {
                    this.revealing = false;
                }
            }
        } else {
            // Centered mode: draw the whole text
            Util.drawText(this.text, 0, 0, 0, g, boxLeft + 2, paddingY + 1);
        }

        ScrollableMenu.drawBorder(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, 2);
    }
}

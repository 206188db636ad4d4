package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Static resources shared across the game.
 */
public interface Resources {
    public static final Font font = Font.getFont(0, 0, 0);  // Default font

    public static final byte[] shiftTable = new byte[]{0, 2, 4, 8, 16};

    public static final byte[] indexTable = new byte[]{0, 1, 2, 3, 4};
}

/*
 * Loads the game's settings from /cfg.bin into static fields. loadConfig reads a length-prefixed
 * block, XORs it in place with a repeating text key, then parses it with a DataInputStream in one
 * fixed order. Values carry no tags and are read purely by position, so every read must match the
 * file layout exactly; one reordered or missing read shifts all later values. The fields hold
 * their defaults until loadConfig has run without throwing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class GameConfig {
    public static String[] entryNames;
    public static int[] entryPages;
    public static int[] entryActions;
    public static String helpPage;
    public static String moreGamesUrl;
    public static String developer;
    public static String publisher;
    public static String homeUrl;
    public static String contactEmail;
    public static boolean musicEnabled;
    public static boolean sfxEnabled;
    public static boolean vibrationEnabled;
    public static boolean fullScreen;
    public static String part;
    public static String endMessage;
    public static String helpText;
    public static short[][] skillUnlocks;
    public static String[] speakerNames;
    public static int maxLevel;
    public static int[][] levelTables;
    public static String[] hints;

    public static void loadConfig() throws Exception {
        byte[] key = "GodLegend".getBytes();
        Util.openResource("/cfg.bin", -1);
        // The resource starts with a 4-byte length and exactly that many bytes are read; readFully
        // throws if the stream ends sooner.
        byte[] data = new byte[Util.dataStream.readInt()];
        Util.dataStream.readFully(data);
        Util.dataStream.close();
        // Decoding must happen before parsing, since the length prefix above is the only part read
        // unencoded.
        xorDecrypt(data, key);
        int count;
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        // Menu entries are stored as name, page and action triples and kept in three parallel
        // arrays of the same length.
        entryNames = new String[count = stream.readInt()];
        entryPages = new int[count];
        entryActions = new int[count];

        for (int i = 0; i < count; i++) {
            entryNames[i] = stream.readUTF();
            entryPages[i] = stream.readInt();
            entryActions[i] = stream.readInt();
        }

        helpPage = stream.readUTF();
        moreGamesUrl = stream.readUTF();
        developer = stream.readUTF();
        publisher = stream.readUTF();
        homeUrl = stream.readUTF();
        contactEmail = stream.readUTF();
        musicEnabled = stream.readBoolean();
        sfxEnabled = stream.readBoolean();
        vibrationEnabled = stream.readBoolean();
        fullScreen = stream.readBoolean();
        part = stream.readUTF();
        endMessage = stream.readUTF();
        helpText = stream.readUTF();
        // index 0 is left empty; entries start at 1
        skillUnlocks = new short[stream.readInt() + 1][];
        for (int i = 1; i < skillUnlocks.length; i++) {
            short[] values = new short[stream.readInt()];

            // Each row carries its own count of shorts, so rows may differ in length.
            for (int j = 0; j < values.length; j++) values[j] = stream.readShort();

            skillUnlocks[i] = values;
        }

        // Speaker names also leave index 0 null, so they are looked up with 1-based ids like
        // skillUnlocks.
        speakerNames = new String[stream.readInt() + 1];
        for (int i = 1; i < speakerNames.length; i++) speakerNames[i] = stream.readUTF();

        maxLevel = stream.readInt();
        // Level tables, unlike the two arrays above, are 0-based; each row is prefixed with its
        // own int count.
        levelTables = new int[stream.readInt()][];
        for (int i = 0; i < levelTables.length; i++) {
            int[] values = new int[stream.readInt()];
            for (int j = 0; j < values.length; j++) values[j] = stream.readInt();

            levelTables[i] = values;
        }

        hints = new String[stream.readInt()];
        for (int i = 0; i < hints.length; i++) hints[i] = stream.readUTF();
    }

    // repeating-key XOR, applied in place
    private static void xorDecrypt(byte[] data, byte[] key) {
        int dataLength = data.length;
        int keyLength = key.length;
        int keyIndex = 0;

        // The key index wraps to 0 after the last key byte, e.g. with a 9-byte key, data byte 9
        // uses key byte 0 again; because XOR is its own inverse the same routine also encodes.
        for (int i = 0; i < dataLength; i++) {
            data[i] ^= key[keyIndex];
            if(++keyIndex == keyLength) keyIndex = 0;
        }
    }
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class GameConfig {
    public static String[] names;
    public static int[] entryWidths;
    public static int[] entryHeights;
    public static String gameName;
    public static String gameVersion;
    public static String developer;
    public static String publisher;
    public static String homeUrl;
    public static String contactEmail;
    public static boolean musicEnabled;
    public static boolean sfxEnabled;
    public static boolean vibrationEnabled;
    public static boolean fullScreen;
    public static String startMessage;
    public static String endMessage;
    public static String helpText;
    public static short[][] levelTables;
    public static String[] stringTable;
    public static int maxLevel;
    public static int[][] rewardTables;
    public static String[] hints;

    public static void loadConfig() throws Exception {
        byte[] key = "GodLegend".getBytes();
        Util.openResource("/cfg.bin", -1);
        byte[] data = new byte[Util.dataStream.readInt()];
        Util.dataStream.readFully(data);
        Util.dataStream.close();
        xorDecrypt(data, key);
        int count;
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        names = new String[count = stream.readInt()];
        entryWidths = new int[count];
        entryHeights = new int[count];

        for (int i = 0; i < count; i++) {
            names[i] = stream.readUTF();
            entryWidths[i] = stream.readInt();
            entryHeights[i] = stream.readInt();
        }

        gameName = stream.readUTF();
        gameVersion = stream.readUTF();
        developer = stream.readUTF();
        publisher = stream.readUTF();
        homeUrl = stream.readUTF();
        contactEmail = stream.readUTF();
        musicEnabled = stream.readBoolean();
        sfxEnabled = stream.readBoolean();
        vibrationEnabled = stream.readBoolean();
        fullScreen = stream.readBoolean();
        startMessage = stream.readUTF();
        endMessage = stream.readUTF();
        helpText = stream.readUTF();
        // index 0 is left empty; entries start at 1
        levelTables = new short[stream.readInt() + 1][];
        for (int i = 1; i < levelTables.length; i++) {
            short[] values = new short[stream.readInt()];

            for (int j = 0; j < values.length; j++) values[j] = stream.readShort();

            levelTables[i] = values;
        }

        stringTable = new String[stream.readInt() + 1];
        for (int i = 1; i < stringTable.length; i++) stringTable[i] = stream.readUTF();

        maxLevel = stream.readInt();
        rewardTables = new int[stream.readInt()][];
        for (int i = 0; i < rewardTables.length; i++) {
            int[] values = new int[stream.readInt()];
            for (int j = 0; j < values.length; j++) values[j] = stream.readInt();

            rewardTables[i] = values;
        }

        hints = new String[stream.readInt()];
        for (int i = 0; i < hints.length; i++) hints[i] = stream.readUTF();
    }

    // repeating-key XOR, applied in place
    private static void xorDecrypt(byte[] data, byte[] key) {
        int dataLength = data.length;
        int keyLength = key.length;
        int keyIndex = 0;

        for (int i = 0; i < dataLength; i++) {
            data[i] ^= key[keyIndex];
            if(++keyIndex == keyLength) keyIndex = 0;
        }
    }
}

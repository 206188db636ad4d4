/*
 * Holds the program's shared tables in static fields: sprites, animations and movers by name;
 * actor definitions, events, item definitions and owned items by number; and effect and frame byte
 * tables. Loaders clear a table and refill it from a DataInputStream, and each save/restore pair
 * writes and reads the same layout, checking a count before restoring. Owned items are recorded as
 * keys in ownedIds, while their count and equipped values live on the item definitions themselves.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceCache {

    /**
     * Reused by every numeric lookup to avoid allocating; entries are stored under fresh IntBox
     * objects so later lookups don't change stored keys.
     */
    private static IntBox lookupKey = new IntBox();
    private static Hashtable sprites = new Hashtable();
    private static Hashtable animations = new Hashtable();
    private static Hashtable movers = new Hashtable();
    private static Hashtable actorDefs = new Hashtable();
    private static Hashtable events = new Hashtable(179);
    private static Hashtable itemDefs = new Hashtable();
    private static Hashtable storedItemDefs = new Hashtable();
    /**
     * Keys are ids of items held with a count of at least 1; the values are unused empty strings.
     */
    private static Hashtable ownedIds = new Hashtable();
    public static String[] effectNames;
    public static byte[] effectFlags;
    /**
     * Indexed by frame id from 1, with index 0 left null; layer 0 of each entry holds width,
     * height and then per-frame values.
     */
    public static byte[][][] frameData;

    public static SpriteImage getSprite(String key) {
        return (SpriteImage) sprites.get(key);
    }

    public static void loadSprite(String file, String key) {
        // Loads once per key; the key's numeric suffix goes to openResource, and the shared stream
        // is closed before any other load.
        if (!sprites.containsKey(key)) {
            Util.openResource(file, Util.parseSuffixNumber(key));
            sprites.put(key, new SpriteImage(Util.dataStream, Util.sceneId));
            Util.closeResource();
        }
    }

    public static void loadSpriteSized(String file, String key, int width, int height) {
        if (!sprites.containsKey(key)) {
            Util.openResource(file, Util.parseSuffixNumber(key));
            sprites.put(key, new SpriteImage(Util.dataStream, Util.sceneId, width, height));
            Util.closeResource();
        }
    }

    public static void loadSpriteScaled(String file, String key, int scale) {
        if (!sprites.containsKey(key)) {
            Util.openResource(file, Util.parseSuffixNumber(key));
            sprites.put(key, new SpriteImage(Util.dataStream, Util.sceneId, scale));
            Util.closeResource();
        }
    }

    public static void removeSprite(String key) {
        sprites.remove(key);
    }

    public static Animation getAnimation(String key) {
        return (Animation) animations.get(key);
    }

    public static void putAnimation(String key, Animation anim) {
        // The first registration under a key wins; later puts are ignored.
        if (!animations.containsKey(key)) {
            animations.put(key, anim);
        }
    }

    public static Mover getMover(String key) {
        return (Mover) movers.get(key);
    }

    public static void putMover(String key, Mover mover) {
        if (!movers.containsKey(key)) {
            movers.put(key, mover);
        }
    }

    public static ActorDef getActorDef(int id) {
        lookupKey.value = id;
        return (ActorDef) actorDefs.get(lookupKey);
    }

    public static void loadActorDefs(DataInputStream in) {
        // Any read failure is rethrown as an unchecked RuntimeException, leaving the table partly
        // filled.
        actorDefs.clear();
        try {
            int count;
            int i;
            count = in.readInt();
            for (i = 0; i < count; i++) {
                int id;
                String name;
                int[] data;
                short[] args;
                short[] menu3;
                short[] menu2;
                id = in.readInt();
                name = Util.readString(in);
                data = Util.readIntArray(in);
                menu3 = Util.readShortArray(in);
                menu2 = Util.readShortArray(in);
                args = Util.readShortArray(in);
                actorDefs.put(new IntBox(id), new ActorDef(name, data, menu3, menu2, args));
            }
        } catch (IOException ex) {
            throw new RuntimeException();
        }
    }

    public static void loadEvents(DataInputStream in) {
        events.clear();
        try {
            int count;
            int i;
            int type;
            count = in.readInt();
            for (i = 0; i < count; i++) {
                IntBox id;
                boolean repeating;
                boolean taken;
                Object[] data;
                type = in.readInt();
                id = new IntBox(type);
                // Each record is an id, a repeating flag, an initial taken flag and a row from
                // readSplitRow.
                repeating = in.readBoolean();
                taken = in.readBoolean();
                data = Util.readSplitRow(in);
                events.put(id, new Event(type, repeating, taken, data));
            }
        } catch (IOException ex) {
            throw new RuntimeException();
        }
    }

    public static void saveEvents(DataOutputStream out, boolean full)
            throws Exception {
        Event item;
        // A full save writes only a zero count, from which restoreEvents applies nothing;
        // otherwise each event's key and taken flag are written in Hashtable order.
        if (full) {
            out.writeInt(0);
        } else {
            out.writeInt(events.size());
            Enumeration keys = events.elements();
            while (keys.hasMoreElements()) {
                item = (Event) keys.nextElement();
                out.writeInt(item.key);
                out.writeBoolean(item.taken);
            }

        }
    }

    public static void restoreEvents(DataInputStream in, boolean full)
            throws Exception {
        System.gc();
        int count;
        int i;
        Event item;
        count = in.readInt();
        // A partial restore needs the saved count to equal the loaded event count, so events must
        // be loaded before restoring.
        if (full || count == events.size()) {
            for (i = 0; i < count; i++) {
                lookupKey.value = in.readInt();
                item = (Event) events.get(lookupKey);
                item.taken = in.readBoolean();
            }

        } else {
            throw new RuntimeException();
        }
        System.gc();
    }

    /**
     * Example: a non-repeating event returns its data once and then null; a repeating one returns
     * data every call while taken flips true, false, true. Unknown ids throw.
     */
    public static Object[] takeEvent(int id) {
        lookupKey.value = id;
        Event item;
        if ((item = (Event) events.get(lookupKey)) != null) {
            boolean next;
            // non-repeating entries can be taken only once; repeating ones toggle
            if (!item.repeating && item.taken) {
                return null;
            }
            if (!item.repeating) {
                next = true;
            } else {
                next = !item.taken;
            }
            item.taken = next;
            return item.data;
        }
        throw new RuntimeException();
    }

    /**
     * Unknown ids throw instead of returning false.
     */
    public static boolean isEventTaken(int id) {
        lookupKey.value = id;
        Event item;
        if ((item = (Event) events.get(lookupKey)) != null) {
            return item.taken;
        }
        throw new RuntimeException();
    }

    private static Item readItemDef(DataInputStream in)
            throws Exception {
        int id = in.readInt();
        byte kind = in.readByte();
        String name = Util.readString(in);
        String desc = Util.readString(in);
        short price = in.readShort();
        short[] effects = Util.readShortArray(in);
        short[] buffs = Util.readShortArray(in);
        return new Item(id, kind, name, desc, price, effects, buffs);
    }

    public static void loadItemDefs(DataInputStream in) {
        Item item;
        try {
            itemDefs.clear();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                if ((item = readItemDef(in)) != null) {
                    itemDefs.put(new IntBox(item.id), item);
                }
            }
            // Stored definitions are reloaded after each stream load; getItemDef searches the
            // stream table first, so a stored item with the same id is shadowed.
            loadItemDefsFromStore(null);
        } catch (Exception ex) {
            throw new RuntimeException();
        }
    }

    /**
     * With no stream given, reads the record store named item, and a missing record leaves the
     * stored table empty; this layout uses readUTF and readShorts as saveItemDefs writes them.
     */
    private static void loadItemDefsFromStore(DataInputStream defaultIn)
            throws Exception {
        storedItemDefs.clear();
        byte[] data;
        DataInputStream in;
        if (defaultIn == null) {
            if ((data = Util.loadStore("item")) == null) {
                return;
            }
            in = new DataInputStream(new ByteArrayInputStream(data));
        } else {
            in = defaultIn;
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int id = in.readInt();
            byte kind = in.readByte();
            String name = in.readUTF();
            String desc = in.readUTF();
            short price = in.readShort();
            short[] effects = Util.readShorts(in);
            short[] buffs = Util.readShorts(in);
            storedItemDefs.put(new IntBox(id), new Item(id, kind, name, desc, price, effects, buffs));
        }
    }

    /**
     * Rewrites every stored definition to the item record in the layout loadItemDefsFromStore
     * reads; 10240 is only the buffer's starting size.
     */
    public static void saveItemDefs()
            throws Exception {
        byte[] data;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);
        DataOutputStream out = new DataOutputStream(buffer);
        Enumeration items = storedItemDefs.elements();
        Vector list = new Vector();
        while (items.hasMoreElements()) {
            list.addElement(items.nextElement());
        }
        out.writeInt(list.size());
        for (int i = 0; i < list.size(); i++) {
            Item item = (Item) list.elementAt(i);
            out.writeInt(item.id);
            out.writeByte(item.kind);
            out.writeUTF(item.name);
            out.writeUTF(item.desc);
            out.writeShort(item.price);
            Util.writeShorts(out, item.effects);
            Util.writeShorts(out, item.buffs);
        }
        data = buffer.toByteArray();
        Util.saveStore("item", data, data.length);
    }

    public static Item getItemDef(int id) {
        lookupKey.value = id;
        Item item;
        if ((item = (Item) itemDefs.get(lookupKey)) != null) {
            return item;
        }
        Item stored;
        if ((stored = (Item) storedItemDefs.get(lookupKey)) != null) {
            return stored;
        }
        return null;
    }

    /**
     * Each positive id adds one entry, so repeated ids appear repeatedly, and tags its definition
     * with page; ids of 0 or less are skipped.
     */
    public static void collectItems(short[] mapData, Vector results, int page) {
        results.removeAllElements();
        for (int i = 0; i < mapData.length; i++) {
            if (mapData[i] > 0) {
                Item resultItem;
                (resultItem = getItemDef(mapData[i])).page = (byte) page;
                results.addElement(new IntBox(mapData[i]));
            }
        }

    }

    public static void addItem(int id, int delta) {
        lookupKey.value = id;
        Item item;
        item = getItemDef(id);
        // Example: adding 3 of an unowned item resets count and equipped, giving 3; adding -4 then
        // reaches -1, which is clamped to 0 and drops ownership.
        if (!ownedIds.containsKey(lookupKey) && delta > 0) {
            item.count = 0;
            item.equipped = 0;
            ownedIds.put(new IntBox(id), "");
        }
        item.count += delta;
        if (item.count < 1) {
            item.count = 0;
            ownedIds.remove(lookupKey);
        }
    }

    public static boolean hasItem(int id, int minCount) {
        lookupKey.value = id;
        Item item;
        // Ownership is checked first, so a count left on an item no longer owned is ignored.
        if (ownedIds.containsKey(lookupKey) && (item = getItemDef(id)).count >= minCount) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Here mapData lists kinds: each owned item whose kind appears anywhere in it is added once
     * and tagged with page, in Hashtable order.
     */
    public static void collectOwned(short[] mapData, Vector results, int page) {
        results.removeAllElements();
        Enumeration statuses = ownedIds.keys();
        while (statuses.hasMoreElements()) {
            IntBox key;
            Item item;
            item = getItemDef((key = (IntBox) statuses.nextElement()).value);
            for (int i = 0; i < mapData.length; i++) {
                if (item.kind != mapData[i]) {
                    continue;
                }
                item.page = (byte) page;
                results.addElement(key);
                break;
            }
        }

    }

    public static void saveOwned(DataOutputStream out)
            throws Exception {
        // The definition count comes first as a check for loadOwned; count and equipped are single
        // bytes, so they round-trip only within -128 to 127.
        out.writeInt(itemDefs.size());
        out.writeInt(ownedIds.size());
        Enumeration keys = ownedIds.keys();
        while (keys.hasMoreElements()) {
            Item item = getItemDef(((IntBox) keys.nextElement()).value);
            out.writeInt(item.id);
            out.writeByte(item.count);
            out.writeByte(item.equipped);
        }

    }

    public static void loadOwned(DataInputStream in, boolean full) {
        System.gc();
        try {
            Item item;
            int count;
            int i;
            count = in.readInt();
            // Unless full is set, the saved definition count must match the loaded one; the owned
            // set is then rebuilt from scratch.
            if (full || count == itemDefs.size()) {
                count = in.readInt();
                ownedIds.clear();
                for (i = 0; i < count; i++) {
                    (item = getItemDef(in.readInt())).count = in.readByte();
                    item.equipped = in.readByte();
                    ownedIds.put(new IntBox(item.id), "");
                }
            } else {
                throw new RuntimeException();
            }
        } catch (Exception ex) {
            throw new RuntimeException();
        }
        System.gc();
    }

    public static void loadEffectsAndFrames(DataInputStream in) {
        releaseEffects();
        try {
            short count;
            int i;
            byte index;
            byte flag;
            String name;
            // Sizes are the stored highest index plus one; indexes not listed keep a null name and
            // a zero flag.
            effectNames = new String[in.readShort() + 1];
            effectFlags = new byte[effectNames.length];
            count = in.readShort();
            for (i = 0; i < count; i++) {
                index = in.readByte();
                flag = in.readByte();
                name = "effect_" + index;
                effectFlags[index] = flag;
                effectNames[index] = name;
            }
            frameData = new byte[in.readShort() + 1][][];
            // Each frame is a layer count followed by length-prefixed byte layers; a zero length
            // leaves the layer null.
            for (i = 1; i < frameData.length; i++) {

                count = in.readShort();
                byte[][] layers;
                short j;
                layers = new byte[count][];
                for (j = 0; j < layers.length; j++) {
                    // count is reused for the layer length, which is safe because the outer loop
                    // re-reads it for each frame.
                    if ((count = in.readShort()) > 0) {
                        layers[j] = new byte[count];
                        for (int k = 0; k < layers[j].length; k++) {
                            layers[j][k] = in.readByte();
                        }
                    }
                }
                frameData[i] = layers;
            }
        } catch (Exception ex) {
            throw new RuntimeException();
        }
    }

    public static void releaseEffects() {
        // effectFlags stays allocated; only the names and frame tables are dropped.
        effectNames = null;
        frameData = null;
        System.gc();
    }

    public static int getFrameWidth(int frameId) {
        return frameData[frameId][0][0];
    }

    public static int getFrameHeight(int frameId) {
        return frameData[frameId][0][1];
    }

    public static int getFrameCount(int frameId) {
        // The first two header bytes are width and height, so the count excludes them and
        // getFrameValue(id, 0) reads the third byte.
        return frameData[frameId][0].length - 2;
    }

    public static int getFrameValue(int frameId, int index) {
        return frameData[frameId][0][index + 2];
    }

    public static byte[] getFrameData(int frameId, int index) {
        byte[][] layers;
        byte[] data;
        // The index is shifted past the header layer: getFrameData(id, 0) returns layer 1.
        if ((data = (layers = frameData[frameId])[index + 1]) == null) {
            return null;
        }
        // a one-byte entry refers to another layer by index
        if (data.length == 1) {
            // Example: a layer holding {3} returns layers[4], the same target as index 3; that
            // target is not checked for a further reference.
            return layers[data[0] + 1];
        }
        return data;
    }

    /**
     * Empties every table and drops effect data, so sprites, definitions and ownership must all be
     * loaded again.
     */
    public static void clearAll() {
        sprites.clear();
        animations.clear();
        movers.clear();
        itemDefs.clear();
        storedItemDefs.clear();
        actorDefs.clear();
        events.clear();
        ownedIds.clear();
        releaseEffects();
    }

}

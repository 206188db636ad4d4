package unnamed;

/**
 * Definition of an item, piece of equipment, skill or menu entry,
 * with the counts that the party holds of it.
 */
public final class Item {
    public int id;
    public byte kind;           // 0-3 consumables, 10-14 equipment by slot, 20-25 skills, 30 key items
    public String name;
    public String desc;
    public short price;
    public short[] effects;     // [0] icon, then values by kind
    public short[] buffs;       // groups of stat, mode, change, turns
    public byte page;           // menu page that choosing the entry opens, -1 none
    /**
     * A byte, so at most 127 copies fit.
     */
    public byte count;          // copies owned
    public byte equipped;       // copies equipped

    /**
     * count, equipped and page are not set here and start at 0; the arrays are kept as given.
     */
    public Item(int id, byte kind, String name, String desc, short price, short[] effects, short[] buffs) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.desc = desc;
        this.price = price;
        this.effects = effects;
        this.buffs = buffs;
    }
}

package unnamed;

/**
 * Definition of a party member or an enemy, as read by ResourceCache.loadActorDefs.
 */
public final class ActorDef {
    public String name;
    public int[] stats;         // [0] picture id, [1] role, [2..20] the 19 stats
    public short[] skillCodes;  // skills known, or an enemy's action codes
    public short[] drops;        // drops: pairs of item id and chance in percent

    public ActorDef(String name, int[] stats, short[] skillCodes, short[] reserved, short[] drops) {
        this.name = name;
        // The arrays are stored as given, not copied, so changes made through any holder of them
        // show up in this definition.
        this.stats = stats;
        this.skillCodes = skillCodes;
        this.drops = drops;
    }
}

/*
 * Scans a list of two-number keys and returns the stored values array when any key matches.
 */
package unnamed;

public final class PairLookup {

    private Object[] keys;
    private Object[] values;

    public PairLookup(Object[] keys, Object[] values) {
        this.keys = keys;
        this.values = values;
    }

    public final Object[] find(int first, int second) {
        for (int i = 0; i < keys.length; i++) {
            short[] key;
            // Each key must be a short array holding at least two entries; if no key matches, find
            // returns null.
            if ((key = (short[]) keys[i])[0] == first && key[1] == second) {
                return values;
            }
        }
        return null;
    }

}

/**
 * Holds two small int arrays, three triple slots and two pair slots, which callers set and read by
 * index; clearAll zeroes both. An index outside 0-2 or 0-1 throws ArrayIndexOutOfBoundsException.
 */
public final class IntBuffers {
    private int[] triples;
    private int[] pairs;
    

    public IntBuffers(GameState s) {
        triples = new int[3];
        pairs = new int[2];
    }

    public final void setPair(int index, int v) {
        pairs[index] = v;
    }

    public final void setTriple(int index, int v) {
        triples[index] = v;
    }

    public final void clearAll() {
        
        for (byte i = 0; i < triples.length; i++) {
            triples[i] = 0;
        }
        
        for (byte i = 0; i < pairs.length; i++) {
            pairs[i] = 0;
        }
    }

    public final int getTriple(int index) {
        return triples[index];
    }

    public final int getPair(int index) {
        return pairs[index];
    }
}

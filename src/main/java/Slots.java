public final class Slots {
    public boolean awaitingKeys;
    public boolean showingText;
    public byte stepCount;
    public short[][] keySequences;
    public int[] promptTexts;
    public int[] followTexts;
    public byte[] keyProgress;
    public byte step;
    public short textWidth = 120;

    /**
     * kind is not used; there are always 3 slots.
     */
    Slots(byte kind) {
        stepCount = 3;
        keySequences = new short[stepCount][];
        promptTexts = new int[stepCount];
        followTexts = new int[stepCount];
        keyProgress = new byte[stepCount];
        step = 0;
    }

    public final void init() {
        for (int i = 0; i < stepCount; i++) {
            // Template layout: id 1, parameter -1, then the remaining 8 values form the shape.
            // Each slot gets its own copy.
            short[] empty = new short[]{1, -1, 1, 2, 3, 4, 5, 6, 7, 20};
            promptTexts[i] = empty[0];
            followTexts[i] = empty[1];
            keySequences[i] = new short[empty.length - 2];
            System.arraycopy(empty, 2, keySequences[i], 0, empty.length - 2);
        }
        awaitingKeys = true;
        showingText = false;
    }
}

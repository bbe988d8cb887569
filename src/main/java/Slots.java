/**
 * Holds a three-step key input sequence. Each step has a prompt text id, a follow text id, a key
 * sequence and a progress counter. The constructor only sizes the arrays. init then gives each
 * step its own copy of one template, with texts 1 and -1 and eight key values, and sets the flags
 * to wait for keys with no text shown.
 */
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
            // Template layout: prompt text 1, follow text -1, then the 8 key bits of the sequence.
            // Each slot gets its own copy.
            short[] template = new short[]{1, -1, 1, 2, 3, 4, 5, 6, 7, 20};
            promptTexts[i] = template[0];
            followTexts[i] = template[1];
            keySequences[i] = new short[template.length - 2];
            System.arraycopy(template, 2, keySequences[i], 0, template.length - 2);
        }
        awaitingKeys = true;
        showingText = false;
    }
}

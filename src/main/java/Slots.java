public final class Slots {
    public boolean ready;
    public boolean busy;
    public byte slotCount;
    public short[][] slotShapes;
    public int[] slotIds;
    public int[] slotParams;
    public byte[] slotFlags;
    public byte cursor;
    public short centerX = 120;

    /**
     * kind is not used; there are always 3 slots.
     */
    Slots(byte kind) {
        slotCount = 3;
        slotShapes = new short[slotCount][];
        slotIds = new int[slotCount];
        slotParams = new int[slotCount];
        slotFlags = new byte[slotCount];
        cursor = 0;
    }

    public final void init() {
        for (int i = 0; i < slotCount; i++) {
            // Template layout: id 1, parameter -1, then the remaining 8 values form the shape.
            // Each slot gets its own copy.
            short[] empty = new short[]{1, -1, 1, 2, 3, 4, 5, 6, 7, 20};
            slotIds[i] = empty[0];
            slotParams[i] = empty[1];
            slotShapes[i] = new short[empty.length - 2];
            System.arraycopy(empty, 2, slotShapes[i], 0, empty.length - 2);
        }
        ready = true;
        busy = false;
    }
}

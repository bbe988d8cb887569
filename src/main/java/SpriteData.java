/*
 * Loads a sprite from a binary stream and draws its frames part by part. load reads, in order, the
 * module sizes, the frames with their parts and up to three boxes each, the animation sequences
 * and a final list of boxes. draw then walks the parts of one frame, applies flips, clips each
 * part to the screen and paints it. It paints through renderer when that public field is set, and
 * otherwise through GameCanvas.drawClippedImage. load must run before draw.
 */
import java.io.DataInputStream;

public final class SpriteData {
    private boolean shortCoords;
    private short[] coords;
    public byte[] frameBoxes;
    private byte[] partCounts;
    private short[] partStarts;
    private byte[] partData;
    public byte[] stepCounts;
    public byte[][] sequences;
    public byte[] loops;
    public short[] boxes;
    public Npc renderer;
    public static int[] indices;
    public static long[] masks;
    public int frameCount;

    public final void load(DataInputStream dis) {
        // Header: the frame count, then one unsigned short that is read and discarded, then the
        // module count.
        this.frameCount = GameCanvas.readInt(dis);
        GameCanvas.readUnsignedShort(dis);
        int rect_amount = GameCanvas.readUnsignedShort(dis);
        coords = new short[rect_amount << 1];
        // Forced true, so each module stores only its width and height as two shorts, which
        // matches the coords size of twice the module count.
        shortCoords = true;
        int len = shortCoords ? 2 : 4;
        for (int i = 0; i < rect_amount; i++) {
            for (int j = 0; j < len; j++) {
                coords[i * len + j] = GameCanvas.readShort(dis);
            }
        }
        int frame_amount = GameCanvas.readUnsignedShort(dis);
        // Each frame has 12 box bytes in three groups of 4. A group is read only when flag
        // bit 7, 6 or 5 of boxFlags is set; otherwise it stays 0.
        frameBoxes = new byte[frame_amount * 12];
        partCounts = new byte[frame_amount];
        partStarts = new short[frame_amount];
        // Running total of parts so far; a frame's part bytes start at partStarts[i] * 4. Because
        // it is a short, the part total is limited to 32767.
        short partTotal = 0;
        int pool = GameCanvas.readUnsignedShort(dis);
        // Allows 4 bytes per part, so the part counts in the stream must add up to no more than
        // pool.
        partData = new byte[pool << 2];
        int boxFlags;
        int partCount;
        int out;
        for (int i = 0; i < frame_amount; i++) {
            boxFlags = GameCanvas.readUnsignedByte(dis);
            partCount = GameCanvas.readUnsignedByte(dis);
            partCounts[i] = (byte) partCount;
            partStarts[i] = partTotal;
            out = partTotal << 2;
            partTotal += partCount;
            int c = partCount << 2;
            while (--c >= 0) {
                partData[out++] = GameCanvas.readByte(dis);
            }
            if ((boxFlags & 1 << 7) != 0) {
                frameBoxes[i * 12] = GameCanvas.readByte(dis);
                frameBoxes[i * 12 + 1] = GameCanvas.readByte(dis);
                frameBoxes[i * 12 + 2] = GameCanvas.readByte(dis);
                frameBoxes[i * 12 + 3] = GameCanvas.readByte(dis);
            }
            if ((boxFlags & 1 << 6) != 0) {
                frameBoxes[i * 12 + 4] = GameCanvas.readByte(dis);
                frameBoxes[i * 12 + 5] = GameCanvas.readByte(dis);
                frameBoxes[i * 12 + 6] = GameCanvas.readByte(dis);
                frameBoxes[i * 12 + 7] = GameCanvas.readByte(dis);
            }
            if ((boxFlags & 1 << 5) != 0) {
                frameBoxes[i * 12 + 8] = GameCanvas.readByte(dis);
                frameBoxes[i * 12 + 9] = GameCanvas.readByte(dis);
                frameBoxes[i * 12 + 10] = GameCanvas.readByte(dis);
                frameBoxes[i * 12 + 11] = GameCanvas.readByte(dis);
            }
        }
        int seq_amount = GameCanvas.readUnsignedShort(dis);
        stepCounts = new byte[seq_amount];
        sequences = new byte[seq_amount][];
        loops = new byte[seq_amount];
        // Each sequence is a step count, then two bytes per step, then a loop byte.
        for (int i = 0; i < seq_amount; i++) {
            int frameAmount = GameCanvas.readUnsignedByte(dis);
            stepCounts[i] = (byte) frameAmount;
            sequences[i] = new byte[frameAmount << 1];
            try {
                GameCanvas.readBytes(dis, sequences[i], 0, frameAmount << 1);
                loops[i] = (byte) GameCanvas.readUnsignedByte(dis);
            } catch (Exception e) {
            }
        }
        // Stored as the count minus one, so a byte of 0 means one box; each box is four shorts.
        int n = GameCanvas.readUnsignedByte(dis) + 1;
        boxes = new short[n << 2];
        for (int i = 0; i < n; i++) {
            boxes[i << 2] = GameCanvas.readShort(dis);
            boxes[(i << 2) + 1] = GameCanvas.readShort(dis);
            boxes[(i << 2) + 2] = GameCanvas.readShort(dis);
            boxes[(i << 2) + 3] = GameCanvas.readShort(dis);
        }
    }

    public final void draw(int palette, int frame, int x, int y, boolean flipX, boolean flipY) {
        byte[] data = this.partData;
        int start;
        // This frame's part bytes run from partStarts * 4 for partCounts * 4 bytes.
        int end = (start = this.partStarts[frame] << 2) + (this.partCounts[frame] << 2);

        for (int pos = start; pos < end; pos += 4) {
            // The top two bits of byte 1 give the transform: bit 1 mirrors across x and bit 0
            // across y, matching what the flip code toggles.
            int transform = (data[pos + 1] & 255) >> 6;
            int index;
            short srcX;
            short srcY;
            short width;
            short height;
            if (this.shortCoords) {
                // The + binds before <<, so the module number is byte 0 plus the low 6 bits of
                // byte 1 as its high byte, doubled to index coords. Example: bytes 5 and 0x41 give
                // transform 1, module 261 and index 522.
                index = (data[pos] & 255) + ((data[pos + 1] & 63) << 8) << 1;
                srcX = 0;
                srcY = 0;
                width = this.coords[index];
                height = this.coords[index + 1];
            } else {
                index = (data[pos] & 255) << 2;
                srcX = this.coords[index];
                srcY = this.coords[index + 1];
                width = this.coords[index + 2];
                height = this.coords[index + 3];
            }

            int drawX;
            if (flipX) {
                // Flipping negates the signed offset and toggles the mirror bit, so a part that is
                // already mirrored is drawn unmirrored.
                drawX = x - data[pos + 2];
                transform ^= 2;
            } else {
                drawX = x + data[pos + 2];
            }

            int drawY;
            if (flipY) {
                drawY = y - data[pos + 3];
                transform ^= 1;
            } else {
                drawY = y + data[pos + 3];
            }

            // A mirrored part is shifted back by its size, so it extends from the anchor the other
            // way.
            if ((transform & 2) != 0) {
                drawX -= width;
            }

            if ((transform & 1) != 0) {
                drawY -= height;
            }

            int left = drawX;
            int top = drawY;
            int right = drawX + width;
            int bottom = drawY + height;
            // Clamp to the 240x320 screen
            if (right > 240) {
                right = 240;
            }

            if (bottom > 320) {
                bottom = 320;
            }

            // Only right and bottom are clamped, and this test skips parts that lie wholly off any
            // edge. Example: left 250 gives right 240 and a width of -10.
            if (right > 0 && bottom > 0 && right - left > 0 && bottom - top > 0) {
                GameCanvas.screenGraphics.setClip(left, top, right - left, bottom - top);
                if (this.renderer != null) {
                    this.renderer.setPalette(palette);
                    if (this.shortCoords) {
                        // index >> 1 turns the coords index back into the module number.
                        this.renderer.paintModule(GameCanvas.screenGraphics, index >> 1, drawX, drawY, transform);
                    } else {
                        this.renderer.paintModule(GameCanvas.screenGraphics, index >> 2, drawX, drawY, transform);
                    }
                } else {
                    try {
                        GameCanvas.drawClippedImage(null, srcX, srcY, width, height, transform, drawX, drawY, 20);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Restores the full-screen clip for any drawing that follows.
                GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
            }
        }

    }
}

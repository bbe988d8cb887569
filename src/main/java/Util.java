/*
 * Static helpers: bounded random numbers, overlap tests and moves for rectangles held in short
 * arrays, bulk fetching of property arrays from GameCanvas, and parsing of separated number lists.
 * A single Random, created when the class loads, serves every call.
 */
import java.util.Random;

public final class Util {
    private static Random random;

    static {
        random = new Random();
    }

    /**
     * Both ends are inclusive: randomInt(1, 5) takes a remainder mod 5, from 0 to 4, and adds 1.
     * max must not be below min.
     */
    public static int randomInt(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Rectangles are stored as left, top, right, bottom. A rectangle of zero width never overlaps,
     * and edges that only touch do not count as overlapping.
     */
    static boolean rectsIntersect(short[] r1, short[] r2) {
        if (r1[0] == r1[2] || r2[0] == r2[2]) {
            return false;
        }
        if (!(r1[0] < r2[2] && r1[2] > r2[0] && 
        		r1[1] < r2[3] && r1[3] > r2[1])) {
            return false;
        }
        return true;
    }

    /**
     * Moves the rectangle in place by dx and dy.
     */
    static void moveRect(short[] r, int dx, int dy) {
        r[0] += dx;
        r[2] += dx;
        r[1] += dy;
        r[3] += dy;
    }

    /**
     * Returns count arrays read from consecutive ids beginning at start, calling clearProperty on
     * each id right after reading it.
     */
    static short[][] loadPropertyArrays(int start, int count) {
        short[][] result = new short[count][];
        for (int i = 0; i < count; i++) {
            result[i] = GameCanvas.getPropertyArray(start + i);
            GameCanvas.clearProperty(start + i);
        }
        return result;
    }

    /**
     * Counts the commas first to size the array, then parses each field, so "3,-1,20" gives {3,
     * -1, 20}. Only the whole line is trimmed, so spaces inside a field or an empty field throw
     * NumberFormatException. Values are cut to 16 bits.
     */
    static short[] parseShorts(String line) {
        line = line.trim();
        short[] ret = null;
        int chNum = 0;
        int st = 0;
        int ed = 0;
        while ((ed = line.indexOf(",", st)) != -1) {
            st = ed + 1;
            chNum++;
        }
        chNum++;

        ret = new short[chNum];
        st = 0;
        ed = 0;
        int i = 0;
        while ((ed = line.indexOf(",", st)) != -1) {
            ret[i] = (short) Integer.parseInt(line.substring(st, ed));
            st = ed + 1;
            i++;
        }
        ed = line.length();
        ret[i] = (short) Integer.parseInt(line.substring(st, ed));
        return ret;
    }

    static int[] parseInts(String line) {
        line = line.trim();
        int[] ret = null;
        int chNum = 0;
        int st = 0;
        int ed = 0;
        while ((ed = line.indexOf(",", st)) != -1) {
            st = ed + 1;
            chNum++;
        }
        chNum++;
        ret = new int[chNum];

        st = 0;
        ed = 0;
        int i = 0;
        while ((ed = line.indexOf(",", st)) != -1) {
            ret[i] = Integer.parseInt(line.substring(st, ed));
            st = ed + 1;
            i++;
        }
        ed = line.length();
        ret[i] = Integer.parseInt(line.substring(st, ed));
        return ret;
    }

    /**
     * Uses the same scheme with a separator given by the caller. The separator must be a single
     * character, since the scan resumes one past each match.
     */
    static byte[] parseBytes(String line, String sign) {
        line = line.trim();
        byte[] ret = null;
        int chNum = 0;
        int st = 0;
        int ed = 0;
        while ((ed = line.indexOf(sign, st)) != -1) {
            st = ed + 1;
            chNum++;
        }
        chNum++;
        ret = new byte[chNum];
        st = 0;
        ed = 0;
        int i = 0;
        while ((ed = line.indexOf(sign, st)) != -1) {
            ret[i] = Byte.parseByte(line.substring(st, ed));
            st = ed + 1;
            i++;
        }
        ed = line.length();
        ret[i] = Byte.parseByte(line.substring(st, ed));
        return ret;
    }
}

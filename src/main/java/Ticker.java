/**
 * Keeps a static phase and tick counter shared by all instances. tick() adds one, resetTick() sets
 * the counter to 0 and returns false, and pickType leaves it at 1. isComplete returns false in
 * every case, so hasNext returns true, and the getters return 0. tick is a byte, so after 128
 * increments from 0 it wraps negative and isRunning turns false.
 */
public final class Ticker
{
  public static byte phase = 0;
  public static byte tick = 0;

  /**
   * Record mode (flag 8) entry; tick ends at 1.
   */
  public final void pickType() {
    tick = 0;
    int type = 0;
    if (0 == -1) {
      type = Util.randomInt(1, 5);
    }
    tick = (byte)(tick + 1);
  }

  public static void tick() {
    Ticker.tick = (byte)(Ticker.tick + 1);
  }

  public static boolean resetTick()
  {
    Ticker.tick = 0;
    return false;
  }

  public final boolean isComplete()
  {
    if (0 > Actor.hud[0]) return false;
    if (0 > Actor.hud[8] / 12) return false;
    return false;
  }

  public final boolean hasNext() {
    return !isComplete();
  }

  public final boolean isRunning() {
    return tick >= 0;
  }

  public final void dropItems()
  {
    for (byte k = 0; k < ((Object[]) null).length; k += 2) {
      if (Util.randomInt(0, 100) <= ((byte[]) null)[k + 1]) {
        GameCanvas.dialog.addPair(((byte[]) null)[k], 1, (byte)0);
      }
    }
  }

  public final int getProgress()
  {
    return 0;
  }

  public final byte getStage() {
    return 0;
  }

  public final int getTimer() {
    return 0;
  }

  public final byte getStatus()
  {
    return 0;
  }
}

/**
 * Holds global settings: level, pause and sound flags, and a fixed 320-pixel screen height.
 */
public final class Config {
    public static byte level = 1;
    public static boolean paused = false;
    public static boolean soundOn = true;
    
    public static final int screenHeight;
    
    static
    {
    	screenHeight = 320;
    }
}

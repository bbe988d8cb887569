import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stands in for the handset/carrier platform kit the game reaches as Keys (outside code that
 * can't be had): its start-up dialog, its "more games" page and its exit page, each a plain panel.
 * No network and no billing. Only the members the game calls.
 */
public class Keys extends Canvas {
    /** Set once the kit is ready; the game's loop paints nothing before. */
    public static boolean loaded;
    /** The kit asks the game to save and quit. */
    public boolean exitRequested;
    // 0 before init, 1 start-up dialog waiting for a soft key, 2 dialog answered.
    private static int mode;

    private MIDlet midlet;
    private int width;
    private int height;
    private int leftKey;
    private int rightKey;
    // The left soft key was passed on: setActive(true) shows the "more games" page.
    private boolean moreGames;
    // The exit page was reached: closing the kit's page then asks the game to quit.
    private boolean finished;
    private Displayable back;

    public Keys(MIDlet midlet, int width, int height) {
        this.midlet = midlet;
        this.width = width;
        this.height = height;
        setFullScreenMode(true);
    }

    public void init() {
        mode = 1;
    }

    public void setSoftKeys(int left, int right) {
        leftKey = left;
        rightKey = right;
    }

    public static int getMode() {
        return mode;
    }

    /** Called every frame; there is nothing to fetch here, so the kit is ready at once. */
    public void update() {
        loaded = true;
    }

    /** A soft key answers the start-up dialog. */
    public void handleKey(int key) {
        if (key == leftKey || key == rightKey) {
            mode = 2;
        }
    }

    public void paintDialog(Graphics g) {
        panel(g, "是否开启声音？", "是", "否");
    }

    /** The exit page (state 136): left soft key for more games, right to quit. */
    public void paintMenu(Graphics g) {
        panel(g, "谢谢游玩", "更多游戏", "退出");
    }

    public void finish() {
        finished = true;
    }

    public void pressKey(int key) {
        moreGames = key == leftKey;
    }

    /** true shows the kit's page over the game; false (any key on the page) gives the screen back. */
    public void setActive(boolean active) {
        Display display = Display.getDisplay(midlet);
        if (active) {
            if (moreGames) {
                back = display.getCurrent();
                display.setCurrent(this);
            }
        } else {
            moreGames = false;
            display.setCurrent(back);
            exitRequested = finished;
        }
    }

    protected void paint(Graphics g) {
        panel(g, "更多游戏：此版本不提供", null, "返回");
    }

    protected void keyPressed(int key) {
        setActive(false);
    }

    private void panel(Graphics g, String text, String left, String right) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString(text, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
        if (left != null) {
            g.drawString(left, 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        g.drawString(right, width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }
}

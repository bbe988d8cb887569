/**
 * Stands in for the handset/carrier platform kit's Platform (outside code that can't be had):
 * only the flag the game reads.
 */
public class Platform {
    /**
     * The handset runs the kit's own page beside the game, so 更多游戏 hands over to Keys and
     * the game's exit shows the kit's exit page (state 136). Without it, 更多游戏 has no target.
     */
    public static boolean multiTask = true;
}

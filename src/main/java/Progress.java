/**
 * Story progress mark. The story loader calls unlock(1, 3) while loading any level past the third
 * (kind 1 is the story, the only caller). The highest level reached opens the brawl mode
 * (GameState.isBrawlUnlocked), and GameState keeps it in the record store.
 */
public final class Progress {
	static int level;

	static void unlock(int kind, int reached) {
		if (reached > level) {
			level = reached;
		}
	}
}

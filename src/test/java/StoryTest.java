import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 剧情模式: a won fight leads through the score screen to the next opponent of the story; a lost
 * fight that is left is the one continue loads again.
 */
public class StoryTest {
	@Test
	public void winMovesOnAndContinueResumesTheLostFight() throws Exception {
		Host.modeSelect();
		Host.key(-2);
		Host.key(-5); // 剧情模式
		Host.waitStatus(131);
		Host.waitIdle();
		Host.key(-5); // 新的游戏
		Host.waitStatus(72);
		Host.key(-7); // skip the intro
		Host.waitStatus(10);
		assertEquals(2, slot()); // the first opponent

		Host.winMatch();
		Host.waitStatus(76);
		Host.waitIdle();
		Host.key(-5); // the score screen
		Host.waitStatus(10);
		assertEquals(1, slot()); // the second opponent
		assertEquals(2, choice());

		// The opponent wins two rounds.
		for (int round = 0; round < 2; round++) {
			((short[]) Host.get("Actor", "hud"))[0] = 0;
			Host.waitStatus(66);
			if (round == 0) {
				Host.waitStatus(10);
			}
		}
		Host.waitFor("the second lost round", () -> hud(16) == 2);
		assertEquals(2, hud(16));
		Host.key(-7); // leave
		Host.waitStatus(67);
		Host.waitIdle();
		Host.key(-5); // 剧情模式
		Host.waitStatus(131);
		Host.waitIdle();
		Host.key(-2);
		Host.key(-5); // 继续游戏
		Host.waitStatus(10);
		assertEquals(1, slot());
		assertEquals(2, choice());
	}

	private static int hud(int index) throws Exception {
		return ((short[]) Host.get("Actor", "hud"))[index];
	}

	private static int slot() throws Exception {
		return ((Integer) Host.get("GameCanvas", "activeSlot")).intValue();
	}

	private static int choice() throws Exception {
		return ((Byte) Host.get("GameCanvas", "storyStage")).intValue();
	}
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 教学模式: the hero select leads to the tutorial fight, whose steps advance on the asked key only. */
public class TutorialTest {
	@Test
	public void stepAdvancesOnItsKeyOnly() throws Exception {
		Host.tutorialFight();
		assertEquals(0, step());
		Host.key('9'); // the first step asks for 6
		assertEquals(0, step());
		Host.key('6');
		assertEquals(1, step());
	}

	private static int step() throws Exception {
		return ((Integer) Host.get("GameCanvas", "tutorialStep")).intValue();
	}
}

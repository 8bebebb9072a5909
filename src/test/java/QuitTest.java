import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** Runs in a JVM of its own, since Quit Game ends the MIDlet. */
public class QuitTest {
	@Test
	public void quitGameEndsTheMidletAndStopsTheController() throws Exception {
		GameTest.startMidlet();
		GameTest.startLevel(0);
		GameTest.inGameMenu(3);
		Field running = Controller.class.getDeclaredField("running");
		running.setAccessible(true);
		assertFalse((Boolean) running.get(GameTest.factory.controller));
		int time = GameTest.num("elapsedTime");
		Thread.sleep(1500);
		assertEquals(time, GameTest.num("elapsedTime"));
	}
}

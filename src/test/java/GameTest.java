/*
 * Starts the MIDlet once, headless, and plays it from the test thread by queuing the menu's and
 * GameCanvas's key methods on the display's event thread, then reading or writing GameCanvas's
 * private fields by reflection. Every test shares the static factory and canvas set in
 * startMidlet. Most tests start a level from the main menu and then freeze the Controller so they
 * can step tick() themselves. backToMenu then returns to the main menu, which leaves the selection
 * at 0 for the next startLevel.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** Starts Hyperfactory the way MicroEmulator does and plays it through its own key methods. */
public class GameTest {
	static Hyperfactory factory;
	static GameCanvas canvas;

	@BeforeClass
	public static void startMidlet() {
		// The system class loader loads the MIDlet, so the Hyperfactory.instance the test reads is
		// the one the MIDlet's constructor set; records are kept in memory only.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Hyperfactory" });
		factory = Hyperfactory.instance;
		canvas = factory.canvas;
	}

	/** Runs r on the display's event thread, in turn with the host's key, paint and tick events. */
	static void onEvents(Runnable r) {
		// The latch makes the queued call synchronous: the test thread waits until r has run, and
		// the finally releases it even when r throws.
		CountDownLatch done = new CountDownLatch(1);
		factory.display.callSerially(() -> {
			try {
				r.run();
			} finally {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static int key(int gameAction) {
		// The canvas maps the game action to a device key code, and keyPressed maps it back
		// through getGameAction.
		return canvas.getKeyCode(gameAction);
	}

	static void press(Canvas screen, int keyCode) {
		onEvents(() -> {
			if (screen == factory.menu) factory.menu.keyPressed(keyCode);
			else canvas.keyPressed(keyCode);
		});
	}

	/** The current screen, once the display has shown what was set. */
	static Object current() {
		onEvents(() -> {});
		return factory.display.getCurrent();
	}

	static void release(int keyCode) {
		onEvents(() -> canvas.keyReleased(keyCode));
	}

	/** Chooses level n from the main menu and starts it. */
	static void startLevel(int n) {
		// The selection starts at row 0, so n presses of DOWN pick the 0-based level n; for
		// example, startLevel(2) gives menu.level 2.
		for (int i = 0; i < n; i++) press(factory.menu, key(Canvas.DOWN));
		press(factory.menu, key(Canvas.FIRE));
		assertSame(canvas, current());
	}

	/** Stops the controller's ticks so that a test steps tick() itself. */
	static void freeze() {
		// This is set on the event thread, so no step already queued runs between freezing and the
		// test's own ticks; the Controller keeps queuing steps, but they skip tick() while state
		// is 0.
		onEvents(() -> factory.controller.state = 0);
	}

	static void tick(int n) {
		for (int i = 0; i < n; i++) canvas.tick();
	}

	static Object get(String name) {
		try {
			// getDeclaredField sees only fields declared in GameCanvas itself; a bad name becomes
			// a RuntimeException.
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(canvas);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static int num(String name) {
		return (Integer) get(name);
	}

	static boolean flag(String name) {
		return (Boolean) get(name);
	}

	static void set(String name, Object value) {
		try {
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(canvas, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void paint() {
		// Paints into an offscreen image of screen size, so the drawing code runs without the
		// display showing it.
		canvas.paint(Image.createImage(factory.width, factory.height).getGraphics());
	}

	/** Opens the in-game menu and picks row n: 0 Continue, 1 New Game, 2 Main Menu, 3 Quit Game. */
	static void inGameMenu(int n) {
		// Rows start at 0, so n presses of DOWN reach row n.
		press(canvas, '*');
		for (int i = 0; i < n; i++) press(canvas, key(Canvas.DOWN));
		press(canvas, key(Canvas.FIRE));
	}

	@After
	public void backToMenu() {
		// The flags are cleared first, because while paused '*' is ignored and on the score screen
		// it leaves straight to the menu.
		if (current() != canvas) return;
		onEvents(() -> {
			set("paused", false);
			set("finished", false);
			set("showingScore", false);
		});
		inGameMenu(2);
	}

	@Test
	public void startShowsTheMainMenu() {
		assertSame(factory.menu, current());
		assertEquals(1, factory.menu.mode);
		assertEquals(176, factory.width);
		assertEquals(220, factory.height);
	}

	@Test
	public void choosingALevelStartsItAndTheClockRuns() throws InterruptedException {
		startLevel(2);
		assertEquals(2, factory.menu.level);
		assertEquals(405, num("playerX"));
		assertEquals(545, num("playerY"));
		assertEquals(1722, num("mapWidth"));
		assertEquals(1098, num("mapHeight"));
		assertEquals(43, canvas.hudBar.getHeight());
		assertEquals(5, factory.menu.leftFrames.length);
		paint();
		// Waits up to 50 × 100 ms for the Controller's own ticks to advance the clock.
		for (int i = 0; i < 50 && num("elapsedTime") == 0; i++) Thread.sleep(100);
		assertTrue(num("elapsedTime") > 0);
	}

	@Test
	public void anArrowHeldWalksEverySecondTickAndTheCameraFollows() {
		startLevel(1);
		freeze();
		int x = num("playerX"), mapX = num("mapX");
		press(canvas, key(Canvas.RIGHT));
		tick(1);
		// The first tick does not move; the second moves 7 pixels, and the camera moves by the
		// same amount.
		assertEquals(x, num("playerX"));
		tick(1);
		assertEquals(x + 7, num("playerX"));
		assertEquals(mapX + 7, num("mapX"));
		tick(2);
		assertEquals(x + 14, num("playerX"));
		release(key(Canvas.RIGHT));
		assertEquals(0, num("moveDir"));
		// Releasing the key clears moveDir, but lastKey keeps direction 3.
		assertEquals(3, num("lastKey"));
		tick(4);
		assertEquals(x + 14, num("playerX"));
		paint();
	}

	@Test
	public void poundPausesAndResumes() {
		startLevel(1);
		freeze();
		press(canvas, key(Canvas.DOWN));
		press(canvas, '#');
		int y = num("playerY"), time = num("elapsedTime");
		tick(22);
		assertEquals(y, num("playerY"));
		assertEquals(time, num("elapsedTime"));
		paint();
		press(canvas, '#');
		tick(22);
		// 22 ticks give 11 steps of 7 pixels, which is 77, and the clock advances by 2.
		assertEquals(y + 77, num("playerY"));
		assertEquals(time + 2, num("elapsedTime"));
	}

	@Test
	public void inGameMenuContinuesRestartsAndReturnsToTheMenu() {
		startLevel(3);
		freeze();
		press(canvas, '*');
		assertTrue(flag("menuOpen"));
		paint();
		press(canvas, key(Canvas.FIRE));
		assertFalse(flag("menuOpen"));
		press(canvas, key(Canvas.LEFT));
		tick(30);
		assertNotEquals(850, num("playerX"));
		inGameMenu(1);
		// New Game puts the player back at level 3's start and resets the clock.
		assertEquals(850, num("playerX"));
		assertEquals(182, num("playerY"));
		assertEquals(0, num("elapsedTime"));
		inGameMenu(2);
		assertSame(factory.menu, current());
		assertEquals(1, factory.menu.mode);
		assertEquals(0, factory.menu.selection);
		assertEquals(0, factory.controller.state);
		assertNull(factory.menu.upFrames);
		startLevel(0);
		assertEquals(0, factory.menu.level);
		assertEquals(525, num("playerX"));
	}

	@Test
	public void reachingTheGoalShowsTheWinImageThenTheScore() {
		startLevel(5);
		freeze();
		set("playerX", 840);
		set("playerY", 1000);
		set("elapsedTime", 450);
		// With the player placed on level 5's goal, one tick finishes the level; FIRE then shows
		// the score for a time of 450.
		tick(1);
		assertTrue(flag("finished"));
		paint();
		assertNotNull(get("winImage"));
		press(canvas, key(Canvas.FIRE));
		assertFalse(flag("finished"));
		assertTrue(flag("showingScore"));
		assertEquals(450, num("finalTime"));
		assertEquals(625, num("score"));
		paint();
		press(canvas, '*');
		assertSame(factory.menu, current());
		assertEquals(1, factory.menu.mode);
	}

	@Test
	public void scoreBandsFollowTheFinishTime() {
		startLevel(0);
		freeze();
		// Each pair is a finish time and the score expected for it; loadLevel resets the level
		// before each round.
		int[][] timeScore = { { 1500, 50 }, { 900, 162 }, { 450, 625 }, { 200, 1166 }, { 0, 2000 } };
		for (int[] ts : timeScore) {
			canvas.loadLevel();
			set("playerX", 1120);
			set("playerY", 700);
			set("elapsedTime", ts[0]);
			tick(1);
			assertEquals("time " + ts[0], ts[1], num("score"));
		}
	}

	@Test
	public void aWallTileStopsThePlayerBeforeTheFirstPaint() {
		for (int i = 0; i < 4; i++) press(factory.menu, key(Canvas.DOWN));
		int[] x = new int[1];
		// Everything runs as one event, so no paint comes between the level start and the ticks;
		// walking left stops at x 379.
		onEvents(() -> {
			factory.menu.keyPressed(key(Canvas.FIRE));
			factory.controller.state = 0;
			canvas.keyPressed(key(Canvas.LEFT));
			tick(20);
			x[0] = num("playerX");
		});
		assertEquals(379, x[0]);
	}

	@Test
	public void walkingFarScrollsTheTileWindowAndReleasesTiles() {
		startLevel(4);
		freeze();
		// The same array object is kept and read again later, so the test sees slot 24 emptied
		// once the window has scrolled.
		Image[] tiles = (Image[]) get("tileImages");
		assertNotNull(tiles[24]);
		press(canvas, key(Canvas.RIGHT));
		tick(10);
		// After 10 ticks the six entries cover tile columns 2 and 3 of rows 1 to 3; two more ticks
		// shift them to columns 3 and 4.
		assertArrayEquals(new int[] { 102, 103, 202, 203, 302, 303 }, (int[]) get("tileIndices"));
		tick(2);
		assertArrayEquals(new int[] { 103, 104, 203, 204, 303, 304 }, (int[]) get("tileIndices"));
		assertNull(tiles[24]);
		release(key(Canvas.RIGHT));
		press(canvas, key(Canvas.DOWN));
		tick(22);
		assertArrayEquals(new int[] { 203, 204, 303, 304, 403, 404 }, (int[]) get("tileIndices"));
	}

	@Test
	public void eachLevelStartsWithTheCameraColumnAtTheTileWindowsLeft() {
		startLevel(0);
		freeze();
		for (int level = 0; level < 12; level++) {
			factory.menu.level = level;
			onEvents(() -> canvas.loadLevel());
			// Taking mapX/128 as the camera's tile column, the test expects it to match the last
			// two digits of the third entry.
			assertEquals("level " + level, num("mapX") / 128, ((int[]) get("tileIndices"))[2] % 100);
		}
	}

	@Test
	public void keysThatDoNothingWhilePausedOnTheScoreScreenAndInTheMenu() {
		startLevel(6);
		freeze();
		// While paused, '*', UP and FIRE do nothing.
		press(canvas, '#');
		press(canvas, '*');
		press(canvas, key(Canvas.UP));
		press(canvas, key(Canvas.FIRE));
		assertFalse(flag("menuOpen"));
		assertEquals(0, num("moveDir"));
		press(canvas, '#');
		press(canvas, '*');
		press(canvas, key(Canvas.LEFT));
		// Time does not run while the menu is open, and LEFT does not move the player.
		tick(22);
		assertEquals(0, num("elapsedTime"));
		for (int i = 0; i < 5; i++) press(canvas, key(Canvas.DOWN));
		// The menu selection stops at row 3 going down and at row 0 going up.
		assertEquals(3, num("menuSel"));
		for (int i = 0; i < 5; i++) press(canvas, key(Canvas.UP));
		assertEquals(0, num("menuSel"));
		press(canvas, key(Canvas.FIRE));
		set("showingScore", true);
		// On the score screen the arrows neither set moveDir nor move the player from 710,410.
		press(canvas, key(Canvas.LEFT));
		press(canvas, key(Canvas.UP));
		tick(4);
		assertEquals(0, num("moveDir"));
		assertEquals(710, num("playerX"));
		assertEquals(410, num("playerY"));
	}
}

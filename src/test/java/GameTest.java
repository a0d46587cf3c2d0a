/*
 * Runs the whole MIDlet on MicroEmulator. It waits for play, checks pause and resume on the live
 * loop, then steps frames by hand to check scrolling and record streaming, stage progress through
 * the credits back to the logo, and the confirm screen after a fall. The tests share static state
 * and depend on NAME_ASCENDING order: t2 leaves the loop paused and creates the screen that
 * frame() paints on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game as MicroEmulator runs it. After the pause test the loop stays paused and the tests
 * run its frames themselves: keys, handleInput, tick and paint.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	static Game game;
	static Image screen;
	static int right;

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.startMidlet();
		// Waits up to 400 × 50 ms for the play screen.
		for (int i = 0; i < 400 && Game.screenState != Game.screenPlay; i++) {
			Thread.sleep(50);
		}
		game = cMIDlet.game;
		right = game.getKeyCode(Canvas.RIGHT);
	}

	static Actor player() {
		// Slot 0 holds the player, as t1 checks with kind 0.
		return Level.entities[0];
	}

	/**
	 * One pass of the loop done by hand, in the same order: input, then tick, then paint.
	 */
	static void frame() {
		game.handleInput();
		game.tick();
		game.paint(screen.getGraphics());
	}

	static void runUntil(int screenState) {
		// A screen not reached within 2000 frames fails the test instead of hanging.
		for (int i = 0; Game.screenState != screenState; i++) {
			assertTrue("screen " + screenState + " not reached", i < 2000);
			frame();
		}
	}

	@Test
	public void t1_startReachesPlayWithThePlayerAtItsRecord() {
		assertEquals(Game.screenPlay, Game.screenState);
		assertEquals(0, player().kind);
		assertTrue(player().flags[3]);
		// Positions carry 8 fractional bits, so >> 8 gives pixels: (40, 300).
		assertEquals(40, player().posX >> 8);
		assertEquals(300, player().posY >> 8);
	}

	@Test
	public void t2_pauseStopsTheTicksAndStartResumes() throws Exception {
		game.keyPressed(right);
		// The sleeps let the live loop run ticks with the key held.
		Thread.sleep(300);
		cMIDlet.instance.pauseApp();
		Thread.sleep(200);
		int x = player().posX;
		assertTrue(x > 40 << 8);
		Thread.sleep(300);
		// While paused, the position stays unchanged.
		assertEquals(x, player().posX);
		cMIDlet.instance.startApp();
		Thread.sleep(300);
		assertTrue(player().posX > x);
		// Paused again, so the later tests drive every frame themselves.
		cMIDlet.instance.pauseApp();
		game.keyReleased(right);
		Thread.sleep(200);
		// Created only here, so frame() fails if this test has not run.
		screen = Image.createImage(240, 320);
	}

	@Test
	public void t3_holdingRightMovesThePlayerAndTheCameraAndStreamsRecords() {
		Game.startStage(0);
		int camera = Level.cameraX;
		// Record 5 is not loaded at the start and appears once walking brings it near, with kind 2
		// at x 420.
		assertNotNull(Level.entities[4]);
		assertNull(Level.entities[5]);
		game.keyPressed(right);
		for (int i = 0; Level.entities[5] == null; i++) {
			assertTrue(i < 500);
			frame();
		}
		assertEquals(2, Level.entities[5].kind);
		assertEquals(420, Level.entities[5].posX >> 8);
		assertTrue(player().posX > 40 << 8);
		assertTrue(Level.cameraX > camera);
		// Walking on until record 4 is released moves the camera past x 450.
		for (int i = 0; Level.entities[4] != null; i++) {
			assertTrue(i < 500);
			frame();
		}
		assertTrue(Level.cameraX > 300 + 150);
		game.keyReleased(right);
	}

	@Test
	public void t4_stagesLeadThroughTheCaptionAndTheCreditsBackToTheLogo() {
		Game.startStage(0);
		game.keyPressed(right);
		runUntil(Game.screenNextStage);
		// Reaching the end of stage 0 raises the progress to 1 and starts a transition.
		assertEquals(1, Game.stageProgress);
		assertTrue(Game.transitionActive);
		game.keyReleased(right);
		runUntil(Game.screenPlay);
		assertEquals(2, Game.stageProgress);
		assertFalse(Game.transitionActive);
		// The new stage's width of 50 and the player's y of 400 come from its own data.
		assertEquals(50, Game.mapWidth[0]);
		assertEquals(400, player().posY >> 8);

		game.keyPressed(right);
		runUntil(Game.screenEnding);
		assertEquals(4, Game.stageProgress);
		game.keyReleased(right);
		// Sixty frames later the credits are still running.
		for (int i = 0; i < 60; i++) {
			frame();
		}
		assertEquals(Game.screenEnding, Game.screenState);
		// Soft key -7 cuts the credits short. The logo follows, and then play restarts from
		// progress 0 with a width of 60.
		game.keyPressed(-7);
		frame();
		game.keyReleased(-7);
		for (int i = 0; Game.screenState == Game.screenEnding; i++) {
			assertTrue("the soft key cuts the credits short", i < 40);
			frame();
		}
		assertEquals(Game.screenLogo, Game.screenState);
		runUntil(Game.screenPlay);
		assertEquals(0, Game.stageProgress);
		assertEquals(60, Game.mapWidth[0]);
	}

	@Test
	public void t5_aFallAsksYesRewindsTheStageNoEndsTheMidlet() throws Exception {
		Game.startStage(0);
		int down = game.getKeyCode(Canvas.DOWN);
		game.keyPressed(down);
		runUntil(Game.screenConfirm);
		game.keyReleased(down);
		assertTrue(player().dead);
		int y = player().posY;
		// The fall goes more than 64 pixels below y 480 (30 × 16).
		assertTrue((y >> 8) - 64 > 30 * 16);
		frame();
		// While the confirm screen is up, frames no longer move the player.
		assertEquals(y, player().posY);

		// Soft key -6 answers yes: the player is revived at y 300 and the camera y is 300 - 160 =
		// 140.
		game.keyPressed(-6);
		frame();
		game.keyReleased(-6);
		assertEquals(Game.screenPlay, Game.screenState);
		assertFalse(player().dead);
		assertEquals(300, player().posY >> 8);
		assertEquals(300 - 160, Level.cameraY);

		game.keyPressed(down);
		runUntil(Game.screenConfirm);
		game.keyReleased(down);
		// Soft key -7 answers no: running becomes false and the loop thread ends within 2 seconds.
		game.keyPressed(-7);
		frame();
		assertFalse(Game.running);
		Game.loop.join(2000);
		assertFalse(Game.loop.isAlive());
	}
}

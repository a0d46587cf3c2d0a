/*
 * Loads sprite 0 once into a shared static AnimatedSprite, then checks it from several sides: the
 * parsed tables field by field, sheet selection against Game's static images, action entry
 * look-ups, frame drawing with mirroring, flipping and turning, the number counter and the
 * spinner. After loading, the sprite's sheet is swapped for a coordinate image, so every drawn
 * pixel names the source texel it came from. The tests read the state that load() leaves, so they
 * depend on @BeforeClass running first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** AnimatedSprite, with sprite 0 of sprites.bin: the player, drawn from a sheet whose pixels tell where they come from. */
public class AnimatedSpriteTest {

	/**
	 * Filled by load() and read by every test except selectImage, which makes its own sprite.
	 */
	static AnimatedSprite player;
	/**
	 * The count that load() reports it consumed.
	 */
	static int bytesRead;
	/**
	 * The count the stream actually lost, measured through available(), so that the reported count
	 * can be checked.
	 */
	static int bytesTaken;

	@BeforeClass
	public static void load() throws Exception {
		// The headless device has to exist before any Image is created.
		TestSupport.device();
		InputStream is = AnimatedSpriteTest.class.getResourceAsStream("/sprites.bin");
		// Two bytes are passed over before load() reads.
		is.skip(2);
		int before = is.available();
		player = new AnimatedSprite();
		bytesRead = player.load(is);
		bytesTaken = before - is.available();
		// Replaces the loaded sheet only after load(), so the draw tests sample a 32 by 32
		// coordinate image.
		player.spriteImage = TestSupport.coordinates(32, 32);
	}

	/**
	 * The coordinate images keep the source x in the red byte, so dividing by the glyph width
	 * gives the digit cell: with 15-wide glyphs, red 105 to 119 gives 7.
	 */
	static int digitAt(Image screen, int x, int y, int width) {
		return (TestSupport.rgb(screen, x, y) >> 16) / width;
	}

	@Test
	public void loadReadsCountsPiecesBoxesActionsAndParams() {
		assertEquals(bytesTaken, bytesRead);
		assertEquals(0, player.sheetType);
		// Three rectangles of x, y, width, height: (0,0,16,16), (16,0,16,16) and (0,16,32,16).
		assertArrayEquals(new byte[] {0, 0, 16, 16, 16, 0, 16, 16, 0, 16, 32, 16}, player.frameRects);
		assertEquals(3, player.framePieces.length);
		assertArrayEquals(new byte[] {0, 0, -8, -32, 1, 1, 8, -16}, player.framePieces[1]);
		assertArrayEquals(new byte[] {-1, -8, -1, -32, 0, 16, 0, 32}, new byte[] {player.frameBoxes[16], player.frameBoxes[17],
				player.frameBoxes[18], player.frameBoxes[19], player.frameBoxes[20], player.frameBoxes[21], player.frameBoxes[22],
				player.frameBoxes[23]});
		// Two entries in each of the two actions, which is why entry index 2 is out of range
		// below.
		assertArrayEquals(new byte[] {2, 2}, player.frameCounts);
		// Action 1 holds frame and tick pairs: entry 0 is frame 2 for 4 ticks.
		assertArrayEquals(new byte[] {2, 4, 0, 4}, player.actionEntries[1]);
		assertArrayEquals(new short[] {0, 0, 0, 0, 8, -24, 16, 16}, player.actionBoxes);
	}

	@Test
	public void selectImagePicksThePlainOrTheGroupSheetAndKeepsItForOtherTypes() {
		AnimatedSprite s = new AnimatedSprite();
		// selectImage reads Game's static sheets, so they are set before sheetType is.
		Game.spriteSheet5 = Image.createImage(1, 1);
		Game.spriteSheetGroup[8] = Image.createImage(1, 1);
		s.sheetType = 5;
		s.selectImage();
		assertSame(Game.spriteSheet5, s.spriteImage);
		s.sheetType = 43;
		assertTrue(s.selectImage());
		assertSame(Game.spriteSheetGroup[8], s.spriteImage);
		// An unmatched type leaves the previously chosen image in place.
		s.sheetType = 99;
		s.selectImage();
		assertSame(Game.spriteSheetGroup[8], s.spriteImage);
	}

	@Test
	public void entriesGiveAnActionsFrameAndTicksAndMinusOneOutOfRange() {
		assertEquals(1, player.getEntryFrame(0, 1));
		assertEquals(6, player.getEntryTicks(0, 1));
		assertEquals(2, player.getEntryFrame(1, 0));
		assertEquals(4, player.getEntryTicks(1, 0));
		// An action index outside 0 to 1 or an entry index outside 0 to 1 gives -1 instead of
		// throwing.
		assertEquals(-1, player.getEntryFrame(2, 0));
		assertEquals(-1, player.getEntryFrame(-1, 0));
		assertEquals(-1, player.getEntryTicks(0, 2));
		assertEquals(-1, player.getEntryTicks(0, -1));
	}

	@Test
	public void drawFramePutsPlainMirroredFlippedAndTurnedPiecesInsideTheScreenBand() {
		// The image is 340 tall, but the drawing is clipped to the 320-pixel screen band, as the
		// last case shows.
		Image screen = TestSupport.screen(240, 340, 0);
		player.drawFrame(100, 200, false, false, 0, 0);
		// Frame 0 at (100, 200) spans x 92 to 107 and y 168 to 199: rectangle 0 on top and
		// rectangle 1 below, shifted by (-8, -32).
		assertEquals(TestSupport.source(0, 0), TestSupport.rgb(screen, 92, 168));
		assertEquals(TestSupport.source(31, 15), TestSupport.rgb(screen, 107, 199));
		// One column past the right edge stays background.
		assertEquals(0, TestSupport.rgb(screen, 108, 199));

		screen = TestSupport.screen(240, 340, 0);
		player.drawFrame(100, 200, false, false, 1, 0);
		// With 1 in this argument, the lower half reads rectangle 1 right to left: source x 31
		// lands at the left edge.
		assertEquals(TestSupport.source(31, 0), TestSupport.rgb(screen, 92, 184));
		assertEquals(TestSupport.source(16, 15), TestSupport.rgb(screen, 107, 199));

		screen = TestSupport.screen(240, 340, 0);
		player.drawFrame(100, 200, false, true, 0, 0);
		// With the flip flag, rectangle 0 is drawn upside down below y 200: row 15 at y 216 and
		// row 0 at y 231.
		assertEquals(TestSupport.source(0, 15), TestSupport.rgb(screen, 92, 216));
		assertEquals(TestSupport.source(0, 0), TestSupport.rgb(screen, 92, 231));

		// Rectangle (0, 16, 32, 16) turned a quarter clockwise stands 16 wide and 32 tall.
		screen = TestSupport.screen(240, 340, 0);
		player.drawFrame(100, 200, false, false, 2, 0);
		// Source column 0 now runs along the top row, from y 31 at the left to y 16 at the right.
		assertEquals(TestSupport.source(0, 31), TestSupport.rgb(screen, 92, 168));
		assertEquals(TestSupport.source(0, 16), TestSupport.rgb(screen, 107, 168));
		assertEquals(TestSupport.source(31, 16), TestSupport.rgb(screen, 107, 199));

		screen = TestSupport.screen(240, 340, 0);
		// The top would be 330 - 32 = 298, and rectangle 1 starts at 314, so row 319 shows its row
		// 5. Row 320 falls outside the band.
		player.drawFrame(100, 330, false, false, 0, 0);
		assertEquals(TestSupport.source(16, 5), TestSupport.rgb(screen, 92, 319));
		assertEquals(0, TestSupport.rgb(screen, 92, 320));
		// The top would be 20 - 32 = -12, so screen row 0 shows row 12 of rectangle 0.
		player.drawFrame(100, 20, false, false, 0, 0);
		assertEquals(TestSupport.source(0, 12), TestSupport.rgb(screen, 92, 0));
	}

	@Test
	public void theCounterShowsTwoToFourDigitsUpTo9999AndNothingAtOffset0() {
		// Ten glyphs each: 150 / 10 gives 15-wide small digits, and 200 / 10 gives 20-wide large
		// digits.
		Game.digitImage = TestSupport.coordinates(150, 15);
		Game.largeDigitImage = TestSupport.coordinates(200, 22);
		Level.cameraX = 0;
		Level.cameraY = 0;
		AnimatedSprite s = new AnimatedSprite();
		Image screen = TestSupport.screen(240, 320, 0);
		// The value 7 is shown as two small digits, 0 then 7, starting at x 86 and x 101, with
		// blank columns on either side.
		s.setCounter(7, 100, 50, 0, 0, 0);
		s.drawCounter(Game.graphics, 0, 10, 0);
		assertEquals(0, digitAt(screen, 86, 61, 15));
		assertEquals(7, digitAt(screen, 101, 61, 15));
		assertEquals(0, TestSupport.rgb(screen, 84, 61));
		assertEquals(0, TestSupport.rgb(screen, 115, 61));

		// The value is clamped to 9999 and drawn as four large digits about x 60 to 140. The x of
		// 100 stays in counter[1].
		s.setCounter(12345, 100, 50, 0, 0, 0);
		s.drawCounter(Game.graphics, 0, 10, 1);
		assertEquals(9999, s.counter[0]);
		assertEquals(9, digitAt(screen, 61, 61, 20));
		assertEquals(9, digitAt(screen, 139, 81, 20));
		assertEquals(100, s.counter[1]);

		screen = TestSupport.screen(240, 320, 0);
		// 10000 is clamped the same way, but with 0 in place of 10 nothing is drawn.
		s.setCounter(10000, 100, 50, 0, 0, 0);
		s.drawCounter(Game.graphics, 0, 0, 0);
		assertEquals(9999, s.counter[0]);
		assertEquals(0, TestSupport.rgb(screen, 101, 51));
	}

	@Test
	public void theSpinnerDrawsThreeQuartersOfAnEllipse() {
		Image screen = TestSupport.screen(240, 320, 16777215);
		Level.cameraX = 10;
		Level.cameraY = 0;
		// Coordinates are given in 8-bit fixed point. The camera x of 10 shifts the drawing, and
		// of the three sampled points only (150, 110) stays white.
		new AnimatedSprite().drawSpinner(60 << 8, 60 << 8);
		assertEquals(0, TestSupport.rgb(screen, 50, 110));
		assertEquals(0, TestSupport.rgb(screen, 150, 60));
		assertEquals(16777215, TestSupport.rgb(screen, 150, 110));
	}
}

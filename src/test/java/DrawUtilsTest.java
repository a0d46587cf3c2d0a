/*
 * Exercises the static helpers of ui.render.DrawUtils on the headless device: the stepwise logo
 * stage, fade transitions, palette swapping, nearest-neighbour scaling, aligned number drawing,
 * blended fills, and region, framed-rectangle and whole-image drawing. Coordinate images show
 * where each pixel was copied from. FillSpy, a Graphics subclass, records the alpha of each fill
 * where the emulator gives no blended pixels to read. Several checks confirm that the clip width
 * is back to 240 afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import ui.render.DrawUtils;

public class DrawUtilsTest {

	@BeforeClass
	public static void device() {
		TestSupport.device();
	}

	/**
	 * Keeps the colour of the last fill. MicroEmulator's drawRGB copies translucent pixels without
	 * blending them, so a fade is read here rather than from an image.
	 */
	static class FillSpy extends Graphics {
		/**
		 * The array last passed to drawRGB, kept for inspection.
		 */
		int[] pixels;
		int alpha;

		/**
		 * Any plain fill counts as fully opaque.
		 */
		public void fillRect(int x, int y, int width, int height) {
			alpha = 255;
		}

		public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
			pixels = rgb;
			// The unsigned shift keeps an alpha byte of 0xFF as 255 rather than -1.
			alpha = rgb[offset] >>> 24;
		}
	}

	/** The alpha of each call's fill (0: none) until runTransition returns true. */
	static int[] transition(boolean fadeOut) {
		// Capped at 60 calls, so a transition that never returns true still ends the loop.
		FillSpy spy = new FillSpy();
		int[] seen = new int[60];
		int n = 0;
		boolean done;
		do {
			// Cleared before each call, so a call that fills nothing records 0.
			spy.alpha = 0;
			done = DrawUtils.runTransition(spy, fadeOut, 0);
			seen[n++] = spy.alpha;
		} while (!done && n < seen.length);
		// Trimmed to the number of calls made.
		int[] result = new int[n];
		System.arraycopy(seen, 0, result, 0, n);
		return result;
	}

	static int glyph(Image screen, int x, int y) {
		// Ten 10-wide glyphs in a 100-wide image, so red / 10 is the digit.
		return (TestSupport.rgb(screen, x, y) >> 16) / 10;
	}

	@Test
	public void drawStageEndsAfterItsLastCellAndStartsAgain() {
		Image logo = TestSupport.coordinates(206, 166);
		Image screen = TestSupport.screen(240, 320, 0);
		int calls = 0;
		// drawStage returns true once it has finished. At most 40 calls are allowed, and at least
		// 13 are expected.
		while (!DrawUtils.drawStage(Game.graphics, logo)) {
			assertTrue(++calls < 40);
		}
		assertTrue(calls >= 13);
		// Both sample points map with the same shift, x - 35 and y + 16, so the logo is drawn
		// unscaled.
		assertEquals(TestSupport.source(104, 122), TestSupport.rgb(screen, 69, 138));
		assertEquals(TestSupport.source(205, 165), TestSupport.rgb(screen, 170, 181));
		// The call after completion starts over, returns false, and covers that pixel with the
		// colour 15395305.
		assertFalse(DrawUtils.drawStage(Game.graphics, logo));
		assertEquals(15395305, TestSupport.rgb(screen, 69, 138));
	}

	@Test
	public void transitionsFadeInHoldAndFadeOut() {
		int[] out = transition(true);
		for (int i = 0; i < 16; i++) {
			// Fade out falls in 16 steps of 17, from 255 down to 0.
			assertEquals(17 * (15 - i), out[i]);
		}
		int hold = 16;
		// This stops on the last zero before the ramp back up. The ramp's own first value is 0, so
		// it is where the ramp starts.
		while (out[hold] == 0 && out[hold + 1] == 0) {
			hold++;
		}
		assertTrue(hold > 16 && hold <= 22);
		for (int i = 0; i < 16; i++) {
			assertEquals(17 * i, out[hold + i]);
		}
		// After the ramp reaches 255, one more call at 255 ends the transition.
		assertEquals(255, out[hold + 16]);
		assertEquals(hold + 17, out.length);

		// Fade in starts fully covered, reaches 0 by call 15 and ends on 0 within 17 to 22 calls.
		int[] in = transition(false);
		assertEquals(255, in[0]);
		assertEquals(0, in[15]);
		assertEquals(0, in[in.length - 1]);
		assertTrue(in.length > 16 && in.length <= 22);
	}

	@Test
	public void loadPaletteImageSwapsAPaletteColour() throws Exception {
		// The class comes from the MIDlet loader so that its resource reads are rewritten, and it
		// is therefore reached by reflection.
		Class drawUtils = TestSupport.midletClass("ui.render.DrawUtils");
		int length = DrawUtilsTest.class.getResourceAsStream("/palette.png").available();
		// Every 0xFF0000 pixel becomes 0x00FF00, and 0x0000FF pixels are left as they are.
		Image image = (Image) drawUtils.getMethod("loadPaletteImage", String.class, int.class, int[].class, int[].class)
				.invoke(null, "palette", length, new int[] {0xFF0000}, new int[] {0x00FF00});
		assertEquals(0x00FF00, TestSupport.rgb(image, 0, 0));
		assertEquals(0x0000FF, TestSupport.rgb(image, 2, 0));
		assertEquals(0x0000FF, TestSupport.rgb(image, 0, 1));
		assertEquals(0x00FF00, TestSupport.rgb(image, 3, 1));
	}

	@Test
	public void makeScaledImageResizesNearestNeighbour() {
		Image source = TestSupport.coordinates(10, 10);
		// Doubling maps each target pixel i to source i / 2, so each source pixel appears twice.
		Image big = DrawUtils.makeScaledImage(null, source, 20, 20);
		for (int i = 0; i < 20; i++) {
			assertEquals(TestSupport.source(i / 2, 0), TestSupport.rgb(big, i, 0));
			assertEquals(TestSupport.source(1, i / 2), TestSupport.rgb(big, 3, i));
		}
		Image small = DrawUtils.makeScaledImage(null, source, 5, 5);
		// Halving takes every second source pixel: target (1, 2) reads source (2, 4).
		assertEquals(TestSupport.source(2, 4), TestSupport.rgb(small, 1, 2));
		assertEquals(TestSupport.source(8, 8), TestSupport.rgb(small, 4, 4));
	}

	@Test
	public void drawNumberAlignsLeftRightAndCentre() {
		Image digits = TestSupport.coordinates(100, 12);
		Image screen = TestSupport.screen(240, 320, 0);
		Graphics g = Game.graphics;
		// The value 305 is drawn with 10 by 12 glyphs. Left alignment puts 3, 0 and 5 at x 50, 60
		// and 70, and x 80 stays empty.
		DrawUtils.drawNumber(g, digits, 305, 50, 100, 10, 12, 0);
		assertEquals(3, glyph(screen, 51, 100));
		assertEquals(0, glyph(screen, 61, 100));
		assertEquals(5, glyph(screen, 79, 111));
		assertEquals(0, TestSupport.rgb(screen, 80, 100));
		// Right alignment ends at x 49, so the digits start at 20.
		DrawUtils.drawNumber(g, digits, 305, 50, 150, 10, 12, 1);
		assertEquals(3, glyph(screen, 20, 150));
		assertEquals(5, glyph(screen, 49, 150));
		assertEquals(0, TestSupport.rgb(screen, 50, 150));
		// Centred alignment spans 35 to 64 around x 50.
		DrawUtils.drawNumber(g, digits, 305, 50, 200, 10, 12, 2);
		assertEquals(3, glyph(screen, 35, 200));
		assertEquals(5, glyph(screen, 64, 200));
		assertEquals(0, TestSupport.rgb(screen, 65, 200));
		// A negative value draws a single 0.
		DrawUtils.drawNumber(g, digits, -5, 50, 250, 10, 12, 0);
		assertEquals(0, glyph(screen, 51, 250));
		assertEquals(0, TestSupport.rgb(screen, 61, 250));
		assertEquals(240, g.getClipWidth());
	}

	@Test
	public void fillRectBlendFillsOpaqueBlendsTranslucentAndSkipsClear() {
		Image screen = TestSupport.screen(240, 320, 16777215);
		DrawUtils.fillRectBlend(Game.graphics, 0, 0, 10, 10, 0xFF000000);
		DrawUtils.fillRectBlend(Game.graphics, 40, 0, 10, 10, 0x00000000);
		// A width of 0 draws nothing, just as an alpha of 0 does.
		DrawUtils.fillRectBlend(Game.graphics, 60, 0, 0, 10, 0xFF000000);
		assertEquals(0, TestSupport.rgb(screen, 9, 9));
		assertEquals(16777215, TestSupport.rgb(screen, 10, 9));
		assertEquals(16777215, TestSupport.rgb(screen, 45, 5));
		assertEquals(16777215, TestSupport.rgb(screen, 60, 5));

		FillSpy spy = new FillSpy();
		// A translucent colour goes through drawRGB as 10 × 7 = 70 pixels, each carrying the full
		// ARGB value.
		DrawUtils.fillRectBlend(spy, 20, 0, 10, 7, 0x88123456);
		assertEquals(70, spy.pixels.length);
		for (int i = 0; i < 70; i++) {
			assertEquals(0x88123456, spy.pixels[i]);
		}
	}

	@Test
	public void regionFramedRectAndImageAtDrawInsideTheirClip() {
		Image source = TestSupport.coordinates(50, 50);
		Image screen = TestSupport.screen(240, 320, 0);
		Graphics g = Game.graphics;
		// Copies a 10 by 10 region from source (20, 30) to screen (100, 100); pixels outside it
		// stay black.
		DrawUtils.drawRegion(g, source, 100, 100, 10, 10, 20, 30);
		assertEquals(TestSupport.source(20, 30), TestSupport.rgb(screen, 100, 100));
		assertEquals(TestSupport.source(29, 39), TestSupport.rgb(screen, 109, 109));
		assertEquals(0, TestSupport.rgb(screen, 110, 100));
		assertEquals(240, g.getClipWidth());

		// A 20 by 10 rectangle has a red one-pixel border around a green inside, and x 30 is past
		// its right edge.
		DrawUtils.drawFramedRect(g, 10, 10, 20, 10, 0xFF0000, 0x00FF00);
		assertEquals(0xFF0000, TestSupport.rgb(screen, 10, 10));
		assertEquals(0x00FF00, TestSupport.rgb(screen, 11, 11));
		assertEquals(0xFF0000, TestSupport.rgb(screen, 29, 19));
		assertEquals(0, TestSupport.rgb(screen, 30, 19));

		DrawUtils.drawImageAt(g, source, 150, 200);
		assertEquals(TestSupport.source(0, 0), TestSupport.rgb(screen, 150, 200));
		assertEquals(TestSupport.source(49, 49), TestSupport.rgb(screen, 199, 249));
		assertEquals(240, g.getClipWidth());
	}
}

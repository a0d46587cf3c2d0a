import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageDitherTest {

	@BeforeClass
	public static void device() {
		TestSupport.device();
	}

	@Test
	public void aOneTapFilterKeepsTheImageAndAWiderOneSpreadsALonePixel() {
		Image image = TestSupport.coordinates(8, 6);
		Image same = ImageDither.applyFilter(image, new int[] {4096}, 256);
		for (int y = 0; y < 6; y++) {
			for (int x = 0; x < 8; x++) {
				assertEquals(TestSupport.source(x, y), TestSupport.rgb(same, x, y));
			}
		}

		int[] pixels = new int[49];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xFF000000;
		}
		pixels[3 * 7 + 3] = 0xFFFFFFFF;
		Image spread = ImageDither.applyFilter(Image.createRGBImage(pixels, 7, 7, false), new int[] {4096, 2048}, 256);
		// Half of 255 reaches each neighbour's tap, and a quarter of that is kept.
		assertEquals(0xFFFFFF, TestSupport.rgb(spread, 3, 3));
		assertEquals(0x1F1F1F, TestSupport.rgb(spread, 2, 3));
		assertEquals(0x1F1F1F, TestSupport.rgb(spread, 4, 3));
		assertEquals(0x1F1F1F, TestSupport.rgb(spread, 3, 2));
		assertEquals(0x1F1F1F, TestSupport.rgb(spread, 3, 4));
		assertEquals(0, TestSupport.rgb(spread, 4, 4));
		assertEquals(0, TestSupport.rgb(spread, 5, 3));

		// On a white image the spread from the neighbours adds to a full centre: it stays white.
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xFFFFFFFF;
		}
		Image white = ImageDither.applyFilter(Image.createRGBImage(pixels, 7, 7, false), new int[] {4096, 2048}, 256);
		assertEquals(0xFFFFFF, TestSupport.rgb(white, 3, 3));
	}
}

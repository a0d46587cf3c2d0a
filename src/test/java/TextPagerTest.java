import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import ui.render.TextPager;
import ui.render.UiConstants;

public class TextPagerTest {

	static Font font;
	static Image screen;
	static Graphics g;

	@BeforeClass
	public static void device() {
		TestSupport.device();
		font = UiConstants.smallFont;
	}

	static void blank() {
		screen = TestSupport.screen(240, 320, 0);
		g = Game.graphics;
	}

	/** The first row from y0 to y1 with a drawn pixel in columns x0 to x1, or -1. */
	static int firstInkedRow(int x0, int x1, int y0, int y1) {
		int[] pixels = new int[(x1 - x0) * (y1 - y0)];
		screen.getRGB(pixels, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) != 0) {
				return y0 + i / (x1 - x0);
			}
		}
		return -1;
	}

	@Test
	public void wrapTextBreaksAtTheWidthAndOnControlCharacters() {
		int wide = font.charWidth('\u54c8');
		assertArrayEquals(new String[] {"哈哈哈", "哈哈"}, TextPager.wrapText("哈哈哈哈哈", font, 3 * wide));
		assertArrayEquals(new String[] {"ab", "下一页", "c\u3000\u3000d", "ef"}, TextPager.wrapText("ab\n\fc\td\ne\rf", font, 200));
		assertArrayEquals(new String[] {"ab", "下一页", "cd"}, TextPager.wrapText("ab\fcd", font, 200));
		// A marker inside a line keeps the text before it, takes no width and lets the next character count.
		assertArrayEquals(new String[] {"哈哈哈", "哈"}, TextPager.wrapText("哈哈\u0003哈哈", font, 4 * wide - 2));

		assertArrayEquals(new String[] {"ab"}, TextPager.wrapText("\u000bab", font, 200));
		assertEquals(13, TextPager.getControlCode());
		assertTrue(TextPager.isWrapFlag());
		assertArrayEquals(new String[] {"ab cd"}, TextPager.wrapText("\u0003ab cd", font, 200));
		assertEquals(3, TextPager.getControlCode());
		assertFalse(TextPager.isWrapFlag());
	}

	@Test
	public void paginateEndsPagesByRowsAndByPageBreaks() {
		String[][] pages = TextPager.paginate(new String[] {"a", "b", "c", "d", "e"}, 2);
		assertEquals(3, pages.length);
		assertArrayEquals(new String[] {"c", "d"}, pages[1]);
		assertArrayEquals(new String[] {"e"}, pages[2]);
		pages = TextPager.paginate(new String[] {"下一页", "a", "下一页", "b", "c"}, 5);
		assertEquals(2, pages.length);
		assertArrayEquals(new String[] {"a"}, pages[0]);
		assertArrayEquals(new String[] {"b", "c"}, pages[1]);
	}

	@Test
	public void theTypewriterRevealsALetterACallAndPagesMove() {
		blank();
		TextPager.clearText(false);
		for (int i = 0; i < 5; i++) {
			TextPager.drawTypewriter(g, "ab\ncd\n\fef", 16777215, 10, 20, 200, 100);
			assertFalse(TextPager.isTextDone());
		}
		TextPager.drawTypewriter(g, "ab\ncd\n\fef", 16777215, 10, 20, 200, 100);
		assertTrue(TextPager.isTextDone());
		assertTrue(firstInkedRow(10, 40, 20 + UiConstants.lineHeight, 20 + 2 * UiConstants.lineHeight) > 0);
		assertTrue(TextPager.hasNextPage());
		assertTrue(TextPager.nextPage());
		assertFalse(TextPager.isTextDone());
		TextPager.showAllLines();
		assertTrue(TextPager.isTextDone());
		assertFalse(TextPager.hasNextPage());
		assertFalse(TextPager.nextPage());
		TextPager.previousPage();
		assertFalse(TextPager.isTextDone());
		assertTrue(TextPager.hasNextPage());

		blank();
		TextPager.clearText(false);
		TextPager.drawStaticText(g, "ab\ncd", 16777215, 10, 20, 200, 100);
		assertTrue(TextPager.isTextDone());
		assertTrue(firstInkedRow(10, 40, 20 + UiConstants.lineHeight, 20 + 2 * UiConstants.lineHeight) > 0);
		assertEquals(-1, firstInkedRow(0, 240, 20 + 2 * UiConstants.lineHeight, 300));
	}

	@Test
	public void creditsEndAfterScrollingAndSlideOutCutsThemShort() {
		blank();
		String[] lines = {"一", "二", "三"};
		int calls = 1;
		while (!TextPager.drawScrollingCredits(g, lines)) {
			assertTrue(++calls < 400);
		}
		assertTrue(calls > 150);
		for (int i = 0; i < 40; i++) {
			TextPager.drawScrollingCredits(g, lines);
		}
		TextPager.startSlideOut();
		calls = 1;
		while (!TextPager.drawScrollingCredits(g, lines)) {
			assertTrue(++calls <= 31);
		}
	}

	@Test
	public void listsPageAndScroll() {
		String[] items = new String[30];
		for (int i = 0; i < items.length; i++) {
			items[i] = "项" + i;
		}
		// 17 items a page from y 50: row 15 is filled on the first page only.
		int row15 = 50 + 15 * (UiConstants.lineHeight + 2);
		TextPager.resetListPage();
		TextPager.previousListPage();
		blank();
		TextPager.drawPagedList(g, items, 120, 50, null, null);
		assertTrue(firstInkedRow(0, 240, row15, row15 + UiConstants.lineHeight) > 0);
		TextPager.nextListPage();
		TextPager.nextListPage();
		blank();
		TextPager.drawPagedList(g, items, 120, 50, null, null);
		assertEquals(-1, firstInkedRow(0, 240, row15, row15 + UiConstants.lineHeight));
		TextPager.previousListPage();
		blank();
		TextPager.drawPagedList(g, items, 120, 50, null, null);
		assertTrue(firstInkedRow(0, 240, row15, row15 + UiConstants.lineHeight) > 0);

		String[] labels = {"a", "b", "c", "d", "e", "f"};
		int[] expected = {1, 2, 3, 4, 5, 5, 4, 3, 2, 1, 0, 0};
		TextPager.resetScroll();
		for (int i = 0; i < expected.length; i++) {
			if (i < 6) {
				TextPager.requestScrollDown();
			} else {
				TextPager.requestScrollUp();
			}
			TextPager.drawScrollList(g, labels, new int[] {1, 2, 3, 4, 5, 6}, null, 10, 10, 200, 3);
			assertEquals("step " + i, expected[i], TextPager.getScrollIndex());
		}
	}

	@Test
	public void splitTextByDelimiterAndByLength() {
		assertArrayEquals(new String[] {"a", "b", "", "c"}, TextPager.splitText("a,b,,c", ","));
		assertArrayEquals(new String[] {"a", "b"}, TextPager.splitText("a::b", "::"));
		assertArrayEquals(new String[] {"abc"}, TextPager.splitText("abc", ","));
		assertArrayEquals(new String[] {"abc", "def", "g"}, TextPager.splitByLength("abcdefg", 3));
	}

	@Test
	public void aScrollingLineRisesInsideItsClipAndStartsAgainAtTheBottom() {
		TextPager.resetText();
		for (int call = 1; call <= 70; call++) {
			blank();
			TextPager.drawScrollingLine(g, "ab", 0, 100, 240, 50);
			if (call == 30) {
				int top = firstInkedRow(0, 240, 0, 320);
				assertTrue(top >= 120 && top < 120 + UiConstants.lineHeight);
			} else if (call == 55) {
				assertEquals(100, firstInkedRow(0, 240, 0, 320));
			}
		}
		// Past the clip's top the line started again from its bottom edge.
		int top = firstInkedRow(0, 240, 0, 320);
		assertTrue(top >= 150 - 8 && top < 150);
		assertEquals(-1, firstInkedRow(0, 240, 150, 320));
	}
}

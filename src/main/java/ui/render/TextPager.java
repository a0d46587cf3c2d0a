package ui.render;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ======================================================================
 *  TextPager
 * ======================================================================
 *
 * Utilities for rendering paginated text.
 *
 * Supports:
 * - Newlines
 * - Tab insertion
 * - Page breaks
 * - Typewriter-style text animation
 * - Simple text scrolling
 *
 * Text content is expected to use internal control characters to represent these events.
 */

public final class TextPager {

    // === Scrolling credits state ===
    static int slideFrames = 0;
    static int scrollOffset = 0;
    static int slideState = 0;

    // === Paged text state ===
    private static int charIndex = 0;
    private static byte visibleLines = 0;
    private static byte pageIndex = 0;
    private static boolean keepPosition = false;
    private static String[][] pages = null;
    public static final byte unitStep = 1;
    public static byte pageMark = 0;
    public static final String pageBreak = "下一页";

    /** Last decoded control-character value. */
    static int controlCode;
    static boolean inControlCode;

    // === Paged list state ===
    static int pageNumber = 0;
    static int pageCount;

    // === Scroll list state ===
    private static int selectedRow = 0;
    private static int scrollTop = 0;
    private static boolean scrollUpRequested = false;
    private static boolean scrollDownRequested = false;

    // === Scroll text state ===
    static int textScroll = 0;

    /**
     * Draw scrolling credit lines between letterbox bars.
     *
     * Two-phase behavior:
     * 1. The bars grow from the top and bottom edges, then the lines scroll upward
     *    from the bottom of the text window.
     * 2. Once all lines have scrolled past, the bars shrink back.
     *
     * @return True once the bars have fully retracted and the caller should advance
     *         to the next screen element.
     */
    public static boolean drawScrollingCredits(Graphics g, String[] lines) {
        int margin = 30;
        int visibleLineCount = (UiConstants.screenHeight - margin * 2) / (UiConstants.lineHeight + 2) + 2;

        if (slideState == 0) {
            if (slideFrames < margin) {
                slideFrames++;
            } else {
                g.setClip(0, 15, UiConstants.screenWidth, UiConstants.screenHeight - margin * 2);
                g.setFont(UiConstants.smallFont);
                g.setColor(16777215);

                int startLine = 0;
                if (margin - (UiConstants.screenHeight - margin - scrollOffset) > 0) {
                    startLine = (margin - (UiConstants.screenHeight - margin - scrollOffset)) / (UiConstants.lineHeight + 2);
                }

                int endLine = startLine + visibleLineCount > lines.length ? lines.length : startLine + visibleLineCount;

                for (int i = startLine; i < endLine; i++) {
                    drawOutlinedString(g, lines[i], -1, UiConstants.screenHeight - margin - scrollOffset + i * (UiConstants.lineHeight + 2), 16777215, 0, 20);
                }

                scrollOffset += 2;

                if (scrollOffset > (lines.length + 1) * (UiConstants.lineHeight + 2) + UiConstants.screenHeight - margin * 2) {
                    slideState = 1;
                }
            }
        } else {
            if (slideFrames <= 0) {
                slideState = 0;
                scrollOffset = 0;
                return true;
            }
            slideFrames--;
        }

        DrawUtils.setClipRect(g, 0, 0, UiConstants.screenWidth, UiConstants.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, UiConstants.screenWidth, slideFrames);
        g.fillRect(0, UiConstants.screenHeight - slideFrames, UiConstants.screenWidth, slideFrames);
        drawFooterButtons(g, null, "跳过");
        return false;
    }

    /**
     * Force the credit panel into the slide-out phase.
     */
    public static void startSlideOut() {
        slideState = 1;
    }

    // ======================================================================
    // Typewriter text rendering
    // ======================================================================

    /**
     * Render a string with a progressive typewriter effect.
     *
     * Characters and lines reveal over time.
     * Calls setText() automatically if the page buffer has not yet been initialized.
     *
     * @param g         Graphics context
     * @param text      Source string
     * @param width     Maximum display width in pixels
     * @param height    Maximum display height in pixels
     */
    public static void drawTypewriter(Graphics g, String text, int color, int x, int y, int width, int height) {
        if (pages == null) {
            setText(text, width, height);
        }

        int lineLength = charIndex / unitStep;
        g.setFont(UiConstants.smallFont);
        g.setColor(color);

        for (int i = 0; i < pages[pageIndex].length; i++) {
            if (i < visibleLines) {
                g.drawString(pages[pageIndex][i], x, y + UiConstants.lineHeight * i, 20);
            }
        }

        if (visibleLines < pages[pageIndex].length) {
            if (lineLength > 0) {
                g.drawSubstring(pages[pageIndex][visibleLines], 0, lineLength, x, y + UiConstants.lineHeight * visibleLines, 20);
            }

            if (lineLength < pages[pageIndex][visibleLines].length()) {
                charIndex++;
            } else {
                charIndex = 0;
                visibleLines++;
            }
        }
    }

    /**
     * Render a typewriter string with outlined text for contrast.
     *
     * @param g             Graphics context
     * @param text          Source string
     * @param width         Maximum display width
     * @param height        Maximum display height
     * @param textColor     Foreground color
     * @param outlineColor  Outline color
     */
    public static void drawTypewriterOutlined(Graphics g, String text, int textColor, int outlineColor, int x, int y, int width, int height) {
        if (pages == null) {
            setText(text, width, height);
        }

        int lineLength = charIndex / unitStep;
        g.setFont(UiConstants.smallFont);
        g.setColor(textColor);

        // Draw already-completed lines with an outline.
        for (int i = 0; i < pages[pageIndex].length; i++) {
            if (i < visibleLines) {
                drawOutlinedString(g, pages[pageIndex][i], x, y + UiConstants.lineHeight * i, textColor, outlineColor, 20);
            }
        }

        // Draw the current partially revealed line.
        if (visibleLines < pages[pageIndex].length) {
            if (lineLength > 0) {
                // Outline pass
                g.setColor(outlineColor);
                g.drawSubstring(pages[pageIndex][visibleLines], 0, lineLength, x + 1, y + UiConstants.lineHeight * visibleLines, 20);
                g.drawSubstring(pages[pageIndex][visibleLines], 0, lineLength, x - 1, y + UiConstants.lineHeight * visibleLines, 20);
                g.drawSubstring(pages[pageIndex][visibleLines], 0, lineLength, x, y + UiConstants.lineHeight * visibleLines + 1, 20);
                g.drawSubstring(pages[pageIndex][visibleLines], 0, lineLength, x, y + UiConstants.lineHeight * visibleLines - 1, 20);

                // Foreground pass
                g.setColor(textColor);
                g.drawSubstring(pages[pageIndex][visibleLines], 0, lineLength, x, y + UiConstants.lineHeight * visibleLines, 20);
            }

            if (lineLength < pages[pageIndex][visibleLines].length()) {
                charIndex++;
            } else {
                charIndex = 0;
                visibleLines++;
            }
        }
    }

    // ======================================================================
    // Static text rendering
    // ======================================================================

    /**
     * Render an entire string immediately without animation.
     *
     * @param g         Graphics context
     * @param text      Source string
     * @param color     Text color
     * @param x         Screen X coordinate
     * @param y         Screen Y coordinate
     * @param width     Maximum display width
     * @param height    Maximum display height
     */
    public static void drawStaticText(Graphics g, String text, int color, int x, int y, int width, int height) {
        if (pages == null) {
            setText(text, width, height);
        }

        visibleLines = (byte) pages[pageIndex].length;
        g.setFont(UiConstants.smallFont);
        g.setColor(color);

        for (int i = 0; i < pages[pageIndex].length; i++) {
            if (i < visibleLines) {
                g.drawString(pages[pageIndex][i], x, y + UiConstants.lineHeight * i, 20);
            }
        }
    }

    // ======================================================================
    // Text-page state management
    // ======================================================================

    public static void setText(String text, int width, int height) {
        pages = paginate(wrapText(text, UiConstants.smallFont, width), height / UiConstants.lineHeight);
        pageIndex = 0; // first page
        visibleLines = 0;
        charIndex = 0;
        if (keepPosition) {
            showAllLines();
        }
        keepPosition = false;
        pageMark = 0;
    }

    public static void showAllLines() {
        visibleLines = (byte) pages[pageIndex].length;
    }

    public static boolean isTextDone() {
        return (visibleLines >= pages[pageIndex].length);
    }

    public static boolean nextPage() {
        if (pageIndex < pages.length - 1) {
            pageIndex++;
            charIndex = 0;
            visibleLines = 0;
            return true;
        } else {
            return false;
        }
    }

    public static void previousPage() {
        if (pageIndex > 0) {
            pageIndex--;
            charIndex = 0;
            visibleLines = 0;
        }
    }

    public static boolean hasNextPage() {
        if (pageIndex < pages.length - 1) {
            return true;
        } else {
            return false;
        }
    }

    public static void clearText(boolean bKeepPosition) {
        pages = null;
        keepPosition = bKeepPosition;
    }

    // ======================================================================
    // Pagination
    // ======================================================================

    /**
     * Split a list of wrapped text lines into discrete display pages.
     *
     * Pages end either when the configured number of lines has been accumulated
     * or when the special "下一页" page-break marker is encountered.
     *
     * @param lines   Pre-wrapped input lines (should not contain literal '\n')
     * @param maxRows Maximum number of lines that fit in the viewing region
     * @return 2-D array: pages[pageNumber][lineNumber]
     */
    public static final String[][] paginate(String[] lines, int maxRows) {
        // First pass - count how many pages will be generated.
        int lineCount = 0;
        int pageCountLocal = 0;

        for (int i = 0; i < lines.length; i++) {
            if (lines[i].equals(pageBreak)) { // not a content line; just a page marker
                if (lineCount != 0) {
                    pageCountLocal++;
                    lineCount = 0;
                }
            } else {
                lineCount++;
                if (lineCount % maxRows == 0 || i == lines.length - 1) {
                    pageCountLocal++;
                    lineCount = 0;
                }
            }
        }

        if (pageCountLocal == 0) {
            pageCountLocal = 1; // prevent empty-array allocation
        }

        // Second pass - slice lines into page buffers.
        Vector lineBuffer = new Vector();
        String[][] result = new String[pageCountLocal][];
        int pageIdx = 0;
        lineCount = 0;

        for (int i = 0; i < lines.length; i++) {
            if (lines[i].equals(pageBreak)) {
                if (lineCount != 0) {
                    result[pageIdx] = new String[lineBuffer.size()];
                    lineBuffer.copyInto(result[pageIdx]);
                    lineBuffer.removeAllElements();
                    pageIdx++;
                    lineCount = 0;
                }
            } else {
                lineCount++;
                lineBuffer.addElement(lines[i]);
                if (lineCount % maxRows == 0 || i == lines.length - 1) {
                    result[pageIdx] = new String[lineBuffer.size()];
                    lineBuffer.copyInto(result[pageIdx]);
                    lineBuffer.removeAllElements();
                    pageIdx++;
                    lineCount = 0;
                }
            }
        }

        Runtime.getRuntime().gc();
        return result;
    }

    // Returns the last control-code value set by wrapText().
    public static int getControlCode() {
        return controlCode;
    }

    /**
     * Wrap text to the given pixel width.
     *
     * Handles both regular text and control-character sequences:
     * - '\n' (0x0A) - mandatory line break
     * - '\f' (0x0C) - a "下一页" page-break marker line is added.
     * - '\t' (0x09) - expanded to two full-width spaces
     * - '\r' (0x0D), '\b' (0x08) - discarded
     * - '\1'-'\7', '\u000b', '\u000e', '\u000f', '\u0011' - control-code markers
     *
     * Control-code markers set the static fields `controlCode` and `inControlCode`.
     * The flag is reset to false at every space.
     *
     * @param raw            Input text (may contain newlines, tabs, control-chars)
     * @param font           The Font used for width measurement.
     * @param maxWidth       Maximum pixel width per line.
     * @return               An array of lines
     */
    public static final String[] wrapText(String raw, Font font, int maxWidth) {
        if (raw == null) {
            return null;
        }

        // A line is at least one full-width character wide.
        if (maxWidth < font.charWidth('\u54c8')) {
            maxWidth = font.charWidth('\u54c8');
        }

        int charIndex = 0;
        int x = 0;
        Vector lines = new Vector();

        while (raw.length() > charIndex) {
            char ch = raw.charAt(charIndex);

            if (ch == ' ') {
                inControlCode = false;
            }

            switch (ch) {

                // ---- Control-code markers ----
                case '\u0001': // 1
                case '\u0002': // 2
                case '\u0003': // 3
                case '\u0004': // 4
                case '\u0005': // 5
                case '\u0006': // 6
                case '\u0007': // 7
                case '\u000b': // 11
                case '\u000e': // 14
                case '\u000f': // 15
                case '\u0011': // 17
                    // The marker is taken out of the text and takes no width; the control flag
                    // stays set until the next space.
                    raw = raw.substring(0, charIndex) + raw.substring(charIndex + 1);

                    if (ch == '\u0001') {
                        controlCode = 1;
                    }
                    if (ch == '\u0002') {
                        controlCode = 2;
                    }
                    if (ch == '\u0003') {
                        controlCode = 3;
                    }
                    if (ch == '\u0004') {
                        controlCode = 4;
                    }
                    if (ch == '\u0005') {
                        controlCode = 5;
                    }
                    if (ch == '\u0006') {
                        controlCode = 6;
                    }
                    if (ch == '\u0007') {
                        controlCode = 7;
                    }
                    if (ch == '\u000b') {
                        controlCode = 13;
                    }
                    if (ch == '\u000f') {
                        controlCode = 17;
                    }
                    if (ch == '\u0011') {
                        controlCode = 21;
                    }
                    if (ch == '\u000e') {
                        controlCode = 16;
                    }
                    inControlCode = true;
                    break;

                case '\n': {
                    // mandatory line break
                    lines.addElement(raw.substring(0, charIndex));
                    raw = raw.substring(charIndex + 1);
                    x = 0;
                    charIndex = 0;
                    break;
                }

                case '\f': {
                    // page-break marker
                    StringBuffer sb = new StringBuffer(raw);
                    sb.deleteCharAt(charIndex);
                    raw = sb.toString();
                    // Text before it on the line ends that line first.
                    if (charIndex > 0) {
                        lines.addElement(raw.substring(0, charIndex));
                        raw = raw.substring(charIndex);
                        x = 0;
                        charIndex = 0;
                    }
                    // Insert a "下一页" page-break marker line.
                    lines.addElement(pageBreak);
                    break;
                }

                case '\r': {
                    // Carriage return discard
                    StringBuffer sb = new StringBuffer(raw);
                    sb.deleteCharAt(charIndex);
                    raw = sb.toString();
                    break;
                }

                case '\b': {
                    // Backspace discard
                    StringBuffer sb = new StringBuffer(raw);
                    sb.deleteCharAt(charIndex);
                    raw = sb.toString();
                    break;
                }

                case '\t': {
                    // A tab expands to two full-width space characters.
                    StringBuffer sb = new StringBuffer(raw);
                    sb.deleteCharAt(charIndex);
                    sb.insert(charIndex, "\u3000\u3000"); // IDEOGRAPHIC SPACE * 2
                    raw = sb.toString();
                    break;
                }

                default: {
                    if (x + font.charWidth(ch) > maxWidth) {
                        lines.addElement(raw.substring(0, charIndex));
                        raw = raw.substring(charIndex);
                        x = 0;
                        charIndex = 0;
                    } else {
                        x += font.charWidth(ch);
                        charIndex++;
                    }
                    break;
                }
            }
        }

        // Flush the final accumulated segment.
        lines.addElement(raw);

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // ======================================================================
    // Low-level drawing helpers used by all UI screen classes
    // ======================================================================

    /**
     * Render text with a 1-pixel outline (shadow) to improve legibility.
     *
     * The shadow is drawn four times at Manhattan offsets, then the foreground
     * text is drawn on top.
     *
     * @param g          Graphics context
     * @param text       The string segment to draw.
     * @param x          X coordinate; -1 centers the text horizontally
     * @param y          Y coordinate
     * @param textColor  RGB foreground color
     * @param shadowColor RGB shadow color; negative skips the shadow
     * @param anchor     Anchor passed to drawString
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int textColor, int shadowColor, int anchor) {
        if (x == -1) {
            x = (UiConstants.screenWidth - UiConstants.smallFont.stringWidth(text)) / 2;
        }
        g.setFont(UiConstants.smallFont);
        g.setClip(0, 0, UiConstants.screenWidth, UiConstants.screenHeight);

        // Draw the shadow at the four neighbouring offsets.
        if (shadowColor >= 0) {
            g.setColor(shadowColor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
        }

        // Draw foreground text
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Render text with a single-pixel shadow drop (shadow drawn at 4 Manhattan offsets, then foreground on top).
     *
     * Unlike drawOutlinedString(), always anchors at the top-left and never centers.
     */
    public static void drawShadowedString(Graphics g, String text, int x, int y, int textColor, int shadowColor) {
        g.setFont(UiConstants.smallFont);
        g.setClip(0, 0, UiConstants.screenWidth, UiConstants.screenHeight);

        if (shadowColor >= 0) {
            g.setColor(shadowColor);
            g.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
            g.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
            g.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
            g.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(textColor);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Render footer soft-key labels.
     *
     * @param g          Graphics context
     * @param leftLabel  Label for the left soft key, or null to skip
     * @param rightLabel Label for the right soft key, or null to skip
     */
    public static void drawFooterButtons(Graphics g, String leftLabel, String rightLabel) {
        if (leftLabel != null) {
            drawOutlinedString(g, leftLabel, 3, UiConstants.screenHeight - UiConstants.lineHeight, 15597476, 6362880, Graphics.TOP | Graphics.LEFT);
        }
        if (rightLabel != null) {
            drawOutlinedString(g, rightLabel, UiConstants.screenWidth - UiConstants.smallFont.stringWidth(rightLabel) - 2, UiConstants.screenHeight - UiConstants.lineHeight, 15597476, 6362880,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    // ======================================================================
    // Paged list rendering
    // ======================================================================

    /**
     * Render a list broken into multiple pages.
     *
     * Uses the module-level pageNumber and pageCount fields for navigation.
     *
     * @param g        Graphics context
     * @param items    String array of list items
     * @param x        Center X of the items
     * @param y        Top edge Y
     * @param bgImage  Background image (may be null; if non-null is drawn first)
     * @param overlayImage First overlay image (may be null)
     */
    public static void drawPagedList(Graphics g, String[] items, int x, int y, Image bgImage, Image overlayImage) {
        int startX = x;
        int startY = y;
        int itemsPerPage = (UiConstants.screenHeight - startY) / (UiConstants.lineHeight + 2) - 1;
        int totalPages = items.length % itemsPerPage == 0 ? items.length / itemsPerPage : items.length / itemsPerPage + 1;

        pageCount = totalPages;

        int displayCount;
        if ((pageNumber + 1) * itemsPerPage >= items.length) {
            displayCount = items.length - itemsPerPage * pageNumber;
        } else {
            displayCount = itemsPerPage;
        }

        DrawUtils.clearScreen(g, 0);

        if (bgImage != null) {
            DrawUtils.drawImageAt(g, bgImage, 0, 0);
        }
        if (overlayImage != null) {
            DrawUtils.drawImageAt(g, overlayImage, 0, 0);
        }

        g.setFont(UiConstants.smallFont);
        for (int i = 0; i < displayCount; i++) {
            g.setColor(16777215);
            g.drawString(items[i + pageNumber * itemsPerPage], startX, startY + i * (UiConstants.lineHeight + 2), Graphics.TOP | Graphics.HCENTER);
        }

        drawFooterButtons(g, String.valueOf(pageNumber + 1) + "/" + String.valueOf(pageCount), "返回");
    }

    public static void previousListPage() {
        if (pageNumber > 0) {
            pageNumber--;
        }
    }

    public static void nextListPage() {
        if (pageNumber < pageCount - 1) {
            pageNumber++;
        }
    }

    public static void resetListPage() {
        pageNumber = 0;
    }

    // ======================================================================
    // Scrollable selection list
    // ======================================================================

    /**
     * Draw a scrollable selection list with highlighted selection bar.
     *
     * Supports optional value display on the right-hand side (left-aligned labels,
     * right-aligned values/text), and a vertical scrollbar.
     *
     * Scroll requests are set by requestScrollUp() / requestScrollDown() and are
     * consumed inside this method.
     *
     * @param g        Graphics context
     * @param labels   Primary label strings (required)
     * @param values   Numeric values to display (optional; may be null)
     * @param times    Text strings for right-aligned display (optional; may be null)
     * @param x        Left edge X
     * @param y        Top edge Y
     * @param width    Total pixel width of the list
     * @param maxRows  Maximum number of visible rows
     */
    public static void drawScrollList(Graphics g, String[] labels, int[] values, String[] times, int x, int y, int width, int maxRows) {
        if (labels == null) {
            return;
        }

        if (labels.length < maxRows) {
            maxRows = labels.length;
        }

        // List background box
        DrawUtils.drawFramedRect(g, x, y, width, maxRows * (UiConstants.lineHeight + 4) + 4, 16777215, 6505252);

        // Highlight bar behind the currently selected row
        DrawUtils.drawFramedRect(g, x + 2, y + 2 + selectedRow * (UiConstants.lineHeight + 4), width - 9, UiConstants.lineHeight + 4, 16241725, 9207808);

        for (int i = 0; i < maxRows; i++) {
            // Label text
            if (labels != null) {
                if (i == selectedRow) {
                    drawOutlinedString(g, labels[i + scrollTop], x + 5, y + 4 + i * (UiConstants.lineHeight + 4), 15597476, 6362880, 20);
                } else {
                    drawOutlinedString(g, labels[i + scrollTop], x + 5, y + 4 + i * (UiConstants.lineHeight + 4), 13352448, 6362880, 20);
                }
            }
            // Secondary value text (right-aligned)
            if (values != null) {
                if (i == selectedRow) {
                    drawOutlinedString(g, String.valueOf(values[i + scrollTop]), x + width - 10 - UiConstants.smallFont.stringWidth(String.valueOf(values[i + scrollTop])), y + 4 + i
                            * (UiConstants.lineHeight + 4), 15597476, 6362880, 20);
                } else {
                    drawOutlinedString(g, String.valueOf(values[i + scrollTop]), x + width - 10 - UiConstants.smallFont.stringWidth(String.valueOf(values[i + scrollTop])), y + 4 + i
                            * (UiConstants.lineHeight + 4), 13352448, 6362880, 20);
                }
            }
            // Tertiary text (right-aligned)
            if (times != null) {
                if (i == selectedRow) {
                    drawOutlinedString(g, times[i + scrollTop], x + width - 10 - UiConstants.smallFont.stringWidth(times[i + scrollTop]), y + 4 + i * (UiConstants.lineHeight + 4), 15597476,
                            6362880, 20);
                } else {
                    drawOutlinedString(g, times[i + scrollTop], x + width - 10 - UiConstants.smallFont.stringWidth(times[i + scrollTop]), y + 4 + i * (UiConstants.lineHeight + 4), 13352448,
                            6362880, 20);
                }
            }

            // Divider line between rows
            g.setColor(16777215);
            g.drawLine(x + 4, y + (i + 1) * (UiConstants.lineHeight + 4), x + width - 4, y + (i + 1) * (UiConstants.lineHeight + 4));
        }

        // Scrollbar track
        g.setColor(332822);
        g.fillRect(x + width - 5, y + 2, 2, maxRows * (UiConstants.lineHeight + 4));

        // Scrollbar thumb - height proportional to visible fraction
        int thumbTop = y + 2 + (scrollTop + selectedRow) * maxRows * (UiConstants.lineHeight + 4) / labels.length;
        int thumbHeight = maxRows * (UiConstants.lineHeight + 4) / labels.length;
        g.setColor(10790144);
        g.fillRect(x + width - 5, thumbTop, 2, thumbHeight);

        // ---- Consume pending scroll requests ----
        // Scroll up
        if (scrollUpRequested) {
            if (selectedRow > 0) {
                // Normal case: cursor moves within the visible window.
                selectedRow--;
            } else if (selectedRow == 0 && scrollTop > 0) {
                // Cursor is at the top row; scroll the list view.
                scrollTop--;
            }
            scrollUpRequested = false;
        }

        // Scroll down
        if (scrollDownRequested) {
            if (selectedRow < maxRows - 1) {
                // Normal case: cursor moves within the visible window.
                selectedRow++;
            } else if (selectedRow == maxRows - 1 && scrollTop + selectedRow < labels.length - 1) {
                // Cursor is at the bottom row; scroll the list view.
                scrollTop++;
            }
            scrollDownRequested = false;
        }
    }

    // ---- Scroll request API ----
    public static void requestScrollUp() {
        scrollUpRequested = true;
    }

    public static void requestScrollDown() {
        scrollDownRequested = true;
    }

    public static void resetScroll() {
        selectedRow = 0;
        scrollTop = 0;
    }

    public static int getScrollIndex() {
        return scrollTop + selectedRow;
    }

    // ======================================================================
    // Text splitting utilities
    // ======================================================================

    /**
     * Split a string by a delimiter string.
     *
     * @param src   Source string
     * @param delim Delimiter (non-empty)
     * @return Array of substrings
     */
    public static final String[] splitText(String src, String delim) {
        Vector items = new Vector();
        int start = 0;
        int pos = 0;
        int length = src.length();

        while (pos <= length) {
            if (pos + delim.length() > length) {
                // No further delimiters - emit the remainder as the last item.
                items.addElement(src.substring(start));
                break;
            } else if (src.substring(pos, pos + delim.length()).equals(delim)) {
                items.addElement(src.substring(start, pos));
                start = pos + delim.length();
                pos = start;
            } else {
                pos++;
            }
        }

        String[] result = new String[items.size()];
        items.copyInto(result);
        return result;
    }

    /**
     * Split a string into fixed-character-count chunks.
     *
     * @param src     Source string
     * @param maxLen  Maximum number of characters per chunk
     * @return Array of substrings, each at most maxLen characters.
     */
    public static final String[] splitByLength(String src, int maxLen) {
        Vector items = new Vector();
        int current = 0;
        int start = 0;
        int length = src.length();

        while (current <= length) {
            if (current - start >= maxLen) {
                items.addElement(src.substring(start, current));
                start = current;
            } else {
                current += maxLen;
            }
            if (current > length && start < length) {
                items.addElement(src.substring(start, length));
            }
        }

        String[] result = new String[items.size()];
        items.copyInto(result);
        return result;
    }

    // ======================================================================
    // Scrolling single-line text
    // ======================================================================

    /**
     * Render text with a rising (upward-scrolling) effect.
     * Scroll offset decreases by 1 each call and resets
     * when the text has scrolled past the top of the clipping rect.
     *
     * @param g      Graphics context
     * @param text   Source string
     * @param x      Clip rect X
     * @param y      Clip rect Y
     * @param width  Clip rect width
     * @param height Clip rect height
     */
    public static void drawScrollingLine(Graphics g, String text, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        textScroll--;

        drawTypewriter(g, text, 16777215, x, y + height + textScroll, width, 200);

        // Reset when the drawing Y has scrolled above the clip rect.
        if (y + height + textScroll + UiConstants.lineHeight * visibleLines < y) {
            textScroll = 0;
        }
    }

    /** Reset scroll accumulator and text state in one call. */
    public static void resetText() {
        clearText(false);
        textScroll = 0;
    }

    public static void clearWrapFlag(boolean clear) {
        inControlCode = false;
    }

    /** Returns whether a control-code flag is active. */
    public static boolean isWrapFlag() {
        return inControlCode;
    }

}

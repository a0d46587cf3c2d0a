/*
 * Static drawing helpers for a MIDP lcdui screen: a stepped sprite-sheet animation, a black fade
 * transition, PNG palette recolouring before decoding, nearest-neighbour scaling, glyph-strip
 * number drawing and alpha-blended fills. The animation and the transition each keep their
 * progress in package-level static fields, so callers invoke them once per frame until they return
 * true, and only one run of each can be in progress at a time. Palette recolouring runs as a
 * pipeline: read the resource bytes, locate the PLTE chunk, rewrite matching entries, recompute
 * that chunk's CRC, then decode. Most helpers that narrow the clip restore it to the full screen
 * before returning.
 */
package ui.render;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtils {
    /**
     * Step index of runTransition's state machine, offset by the caller's phaseOffset. It is reset
     * to 0 whenever runTransition returns true.
     */
    static int phase = 0;
    /**
     * Fade progress from 0 to 15. Each fade step goes back to 0 after its sixteenth frame.
     */
    static int counter = 0;
    /**
     * Set after the case 4 fade finishes. Nothing in this class clears it, so later case 4 calls
     * draw nothing.
     */
    static boolean fadeComplete;
    /**
     * Frame index for drawStage. Stage 0 falls to default and shows only the cleared background.
     */
    static int stage;

    // Draws one frame of the sprite-sheet animation; returns true once the last frame is shown.
    public static final boolean drawStage(Graphics g, Image sheet) {
        // The whole screen is repainted every frame, so earlier frames never show through the
        // clipped window.
        clearScreen(g, 15395305);
        int cx = 69;
        int cy = 138;
        // Each case clips to one window and shifts the sheet so that a single cell falls inside
        // it. Anchor 20 is TOP|LEFT. In case 3, with cx=69, the clip starts at x=41 and the sheet
        // is drawn at x=-26, so sheet columns 67 to 133 appear.
        switch (stage) {
            case 1:
                g.setClip(cx - 79, cy - 29, 67, 69);
                g.drawImage(sheet, cx - 79, cy - 29, 20);
                break;
            case 2:
                g.setClip(cx - 37, cy - 29, 67, 69);
                g.drawImage(sheet, cx - 37, cy - 29, 20);
                break;
            case 3:
                g.setClip(cx - 28, cy - 30, 67, 69);
                g.drawImage(sheet, (cx - 28) - 67, cy - 30, 20);
                break;
            case 4:
                g.setClip(cx - 28, cy - 30, 67, 69);
                g.drawImage(sheet, (cx - 28) - 135, cy - 30, 20);
                break;
            case 5:
                g.setClip(cx - 16, cy - 20, 48, 47);
                g.drawImage(sheet, cx - 16, (cy - 20) - 70, 20);
                break;
            case 6:
                g.setClip(cx - 6, cy - 8, 108, 53);
                g.drawImage(sheet, (cx - 6) - 48, (cy - 8) - 70, 20);
                break;
            case 7:
                g.setClip(cx - 2, cy - 2, 104, 46);
                g.drawImage(sheet, cx - 2, (cy - 2) - 122, 20);
                break;
            // Stages 8 to 13 all show the same final cell, so the last pose is held for several
            // steps before the run ends.
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                g.setClip(cx, cy, 102, 44);
                g.drawImage(sheet, cx - 104, cy - 122, 20);
                break;
            case 13:
                g.setClip(cx, cy, 102, 44);
                g.drawImage(sheet, cx - 104, cy - 122, 20);
                // Returns without advancing, so the next call starts again from the blank stage 0.
                stage = 0;
                return true;
            default:
                break;
        }
        // How fast the animation runs depends on how often everyNthTick(2) returns true, not on
        // how often drawStage is called.
        if (FrameTimer.everyNthTick(2)) {
            stage++;
        }
        return false;
    }

    // Screen fade sequence; the alpha nibble is duplicated into the top byte of the fill colour.
    public static final boolean runTransition(Graphics g, boolean fadeOut, int phaseOffset) {
        // Cases 0 and 1 fade in from black and wait. Cases 2 and 3 then fade back to black when
        // fadeOut is true. Case 4 is a one-shot fade-in reached by passing phaseOffset 4, and once
        // phase has moved on, later calls with that offset land in default.
        switch (phase + phaseOffset) {
            case 0:
                // The alpha nibble goes from 15 down to 0. At counter 5, the nibble is 10 and the
                // colour is 0xAA000000, which is black at 10/15 strength. At counter 15 the colour
                // is fully transparent, so fillRectBlend skips it.
                int vByte = 15 - counter;
                fillRectBlend(g, 0, 0, UiConstants.screenWidth, UiConstants.screenHeight, (vByte << 28) | (vByte << 24) | 0);
                if (counter >= 15) {
                    counter = 0;
                    phase++;
                } else {
                    counter++;
                }
                break;
            case 1:
                if (FrameTimer.everyNthTick(6)) {
                    if (!fadeOut) {
                        phase = 0;
                        return true;
                    }
                    phase++;
                }
                break;
            case 2:
                // The alpha nibble rises from 0 to 15 instead, so the screen darkens to opaque
                // black.
                int vByte2 = counter;
                fillRectBlend(g, 0, 0, UiConstants.screenWidth, UiConstants.screenHeight, (vByte2 << 28) | (vByte2 << 24) | 0);
                if (counter >= 15) {
                    counter = 0;
                    phase++;
                } else {
                    counter++;
                }
                break;
            case 3:
                // Case 2 left counter at 0, so this draws an opaque black frame and the sequence
                // ends covered.
                int vByte3 = 15 - counter;
                fillRectBlend(g, 0, 0, UiConstants.screenWidth, UiConstants.screenHeight, (vByte3 << 28) | (vByte3 << 24) | 0);
                phase = 0;
                return true;
            case 4:
                if (!fadeComplete) {
                    int vByte4 = 15 - counter;
                    fillRectBlend(g, 0, 0, UiConstants.screenWidth, UiConstants.screenHeight, (vByte4 << 28) | (vByte4 << 24) | 0);
                    if (counter >= 15) {
                        counter = 0;
                        phase++;
                        fadeComplete = true;
                        break;
                    } else {
                        counter++;
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    // Loads a PNG resource and swaps palette entries before decoding it.
    public static Image loadPaletteImage(String name, int length, int[] fromColors, int[] toColors) {
        byte[] raw = readResourceBytes(name, length);
        byte[] pixels = new byte[raw.length];
        System.arraycopy(raw, 0, pixels, 0, raw.length);
        Image image = null;
        int[] info = {0, 0, 0};
        findPaletteChunk(pixels, info);
        for (int i = 0; i < fromColors.length; i++) {
            replacePaletteColor(pixels, info, fromColors[i], toColors[i]);
        }
        writeChunkCrc(pixels, info);
        try {
            // A decoding failure is swallowed and null is returned.
            image = Image.createImage(pixels, 0, raw.length);
        } catch (Exception e) {
        }
        return image;
    }

    public static byte[] readResourceBytes(String resName, int length) {
        try {
            byte[] out = new byte[length];
            // The resource path is built as "/" + resName + ".png". If the resource is missing or
            // unreadable, the exception lands in the catch and the method returns null.
            InputStream in = "s".getClass().getResourceAsStream("/" + resName + ".png");
            // A read may return fewer bytes than asked, so reads go on until length bytes or the
            // end of the stream. Whatever is left over stays zero.
            int count = 0;
            while (count < length) {
                int n = in.read(out, count, length - count);
                if (n < 0) {
                    break;
                }
                count += n;
            }
            in.close();
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    // Walks the PNG chunks until "PLTE"; stores data start, CRC offset and entry count.
    private static void findPaletteChunk(byte[] pixels, int[] info) {
        // Chunks start after the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte
        // type, the data and a 4-byte CRC. If there is no PLTE chunk, the walk runs past the end
        // of the array and throws.
        int pos = 8;
        int size = readInt32(pixels, 8);
        while (true) {
            if (pixels[pos + 4] == 80 && pixels[pos + 5] == 76 && pixels[pos + 6] == 84 && pixels[pos + 7] == 69) {
                // For example, a 48-byte palette gives 16 entries. info[0] is where the data
                // starts and info[1] is where the CRC sits after it.
                info[2] = size / 3;
                info[0] = pos + 8;
                info[1] = pos + 8 + size;
                return;
            }
            pos = pos + 8 + size + 4;
            size = readInt32(pixels, pos);
        }
    }

    private static int readInt32(byte[] pixels, int offset) {
        // Reads a big-endian value. The & 255 masks stop byte sign extension from spilling into
        // higher bits.
        return ((pixels[offset] & 255) << 24) | ((pixels[offset + 1] & 255) << 16) | ((pixels[offset + 2] & 255) << 8) | (pixels[offset + 3] & 255);
    }

    // Replaces the first palette entry matching fromRgb with toRgb.
    private static void replacePaletteColor(byte[] pixels, int[] info, int fromRgb, int toRgb) {
        byte r1 = (byte) ((fromRgb >> 16) & 255);
        int i = 0;
        byte g1 = (byte) ((fromRgb >> 8) & 255);
        byte b1 = (byte) (fromRgb & 255);
        int pos = info[0];
        while (true) {
            // If no entry matches, the palette is left unchanged.
            if (i >= info[2]) {
                return;
            }
            if (r1 == pixels[pos] && g1 == pixels[pos + 1] && b1 == pixels[pos + 2]) {
                break;
            }
            pos += 3;
            i++;
        }
        pixels[pos] = (byte) ((toRgb >> 16) & 255);
        pixels[pos + 1] = (byte) ((toRgb >> 8) & 255);
        pixels[pos + 2] = (byte) (toRgb & 255);
    }

    // Recomputes the CRC over the PLTE chunk type and data.
    private static void writeChunkCrc(byte[] pixels, int[] info) {
        // The PNG CRC covers the chunk type and data but not the length, so it starts 4 bytes
        // before the data and spans size + 4 bytes.
        int crc = crc32(pixels, info[0] - 4, (info[2] * 3) + 4);
        pixels[info[1]] = (byte) ((crc >> 24) & 255);
        pixels[info[1] + 1] = (byte) ((crc >> 16) & 255);
        pixels[info[1] + 2] = (byte) ((crc >> 8) & 255);
        pixels[info[1] + 3] = (byte) (crc & 255);
    }

    private static int crc32(byte[] data, int offset, int length) {
        // This is the table-driven CRC-32 that PNG uses, with the usual initial value of -1 and
        // final inversion. The table is rebuilt on every call.
        int crc = -1;
        int[] crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) == 1 ? (c >>> 1) ^ -306674912 : c >>> 1;
            }
            crcTable[i] = c;
        }
        for (int i2 = offset; i2 < length + offset; i2++) {
            // data[i2] is sign-extended, but the & 255 after the xor discards the extended bits.
            crc = crcTable[(crc ^ data[i2]) & 255] ^ (crc >>> 8);
        }
        return crc ^ -1;
    }

    public static final void clearScreen(Graphics g, int color) {
        g.setClip(0, 0, UiConstants.screenWidth, UiConstants.screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, UiConstants.screenWidth, UiConstants.screenHeight);
    }

    /**
     * The border is one pixel wide. For a 10×6 rectangle, the inner fill is 8×4 at (x+1, y+1). The
     * clip is left at the rectangle rather than the full screen.
     */
    public static final void drawFramedRect(Graphics g, int x, int y, int w, int h, int borderColor, int fillColor) {
        g.setClip(x, y, w, h);
        g.setColor(borderColor);
        g.fillRect(x, y, w, h);
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    public static final void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
        g.setClip(x, y, w, h);
        // The image origin is offset by (srcX, srcY), so the point (srcX, srcY) of img is
        // drawn at screen position (x, y).
        g.drawImage(img, x - srcX, y - srcY, 20);
        setClipRect(g, 0, 0, UiConstants.screenWidth, UiConstants.screenHeight);
    }

    /**
     * Works in two passes. The first stretches columns into a width × source-height image, and the
     * second stretches that image's rows to the final height. The g argument is not used.
     */
    public static final Image makeScaledImage(Graphics g, Image src, int width, int height) {
        int w = src.getWidth();
        int srcH = src.getHeight();
        Image tmp = Image.createImage(width, srcH);
        Graphics tmp2 = tmp.getGraphics();
        for (int i = 0; i < width; i++) {
            tmp2.setClip(i, 0, 1, srcH);
            // Draws the image so that source column i*w/width lands at x=i. With w=100 and
            // width=50, column 10 shows source column 20.
            tmp2.drawImage(src, i - i * w / width, 0, 20);
        }
        Image scaled = Image.createImage(width, height);
        Graphics scaled2 = scaled.getGraphics();
        for (int j = 0; j < height; j++) {
            scaled2.setClip(0, j, width, 1);
            scaled2.drawImage(tmp, 0, j - j * srcH / height, 20);
        }
        return scaled;
    }

    // Draws a number from a horizontal strip of digit glyphs; align 1 = right, 2 = centre.
    public static final void drawNumber(Graphics g, Image digitImg, int number, int x, int y, int digitWidth, int h, int align) {
        int i = number;
        // Values outside 0 to 99999999 are drawn as 0, because only eight digit slots exist.
        if (i > 99999999 || i < 0) {
            i = 0;
        }
        int[] digits = new int[8];
        digits[7] = (i / 10000000) % 10;
        digits[6] = (i / 1000000) % 10;
        digits[5] = (i / 100000) % 10;
        digits[4] = (i / 10000) % 10;
        digits[3] = (i / 1000) % 10;
        digits[2] = (i / 100) % 10;
        digits[1] = (i / 10) % 10;
        digits[0] = i % 10;
        int digitCount = 8;
        // Trims leading zeros but keeps at least one digit. So 405 gives digitCount 3, and 0 gives
        // 1.
        while (true) {
            if (digitCount <= 1) {
                break;
            }
            if (digits[digitCount - 1] > 0) {
                break;
            }
            digitCount--;
        }
        int x2 = x;
        // With align 1, x is the right edge. With align 2, x is the centre. Any other value treats
        // x as the left edge.
        if (align == 1) {
            x2 -= digitCount * digitWidth;
        } else if (align == 2) {
            x2 -= (digitCount * digitWidth) / align;
        }
        int i3 = 0;
        while (i3 < digitCount) {
            g.setClip(x2 + (i3 * digitWidth), y, digitWidth, h);
            // Glyph d occupies pixels d*digitWidth onward in the strip. For 405 with digitWidth 8,
            // slot 0 draws the strip at x2-32, so glyph 4 fills the window at x2. Digits are taken
            // most significant first.
            g.drawImage(digitImg, x2 + ((i3 - digits[(digitCount - 1) - i3]) * digitWidth), y, 20);
            i3++;
        }
        setClipRect(g, 0, 0, UiConstants.screenWidth, UiConstants.screenHeight);
    }

    // Opaque colours use fillRect; translucent ones are blended via drawRGB; fully transparent draws nothing.
    public static final void fillRectBlend(Graphics g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // The mask selects the alpha byte. Only a fully opaque colour takes the fillRect path.
        if ((color & -16777216) == -16777216) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        } else if ((color & -16777216) != 0) {
            // Allocates w*h ints on every translucent call, which for a full-screen fade is one
            // int per screen pixel.
            int[] buf = new int[(w * h)];
            buf[0] = color;
            int total = 1;
            // Fills the buffer by doubling the copied run. For 10 entries, the copies are 1, 2 and
            // 4, then a final 3.
            while (total < buf.length) {
                int len = total;
                if (total + len > buf.length) {
                    len = buf.length - total;
                }
                System.arraycopy(buf, 0, buf, total, len);
                total += len;
            }
            g.drawRGB(buf, 0, w, x, y, w, h, true);
        }
    }

    public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static final void resetClip(Graphics g) {
        g.setClip(0, 0, UiConstants.screenWidth, UiConstants.screenHeight);
    }

    public static final void drawImageAt(Graphics g, Image img, int x, int y) {
        g.setClip(x, y, img.getWidth(), img.getHeight());
        g.drawImage(img, x, y, 20);
        setClipRect(g, 0, 0, UiConstants.screenWidth, UiConstants.screenHeight);
    }
}

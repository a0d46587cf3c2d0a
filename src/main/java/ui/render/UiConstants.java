/*
 * Provides the fixed 240 by 320 screen size, the shared small font and its line height, which
 * TextPager uses to wrap, paginate and position text. It also holds flag, bit-mask and state
 * constants. Any implementing class inherits all of these and must supply the four methods
 * declared at the end.
 */
package ui.render;

import javax.microedition.lcdui.Font;

/**
 * Rendering and interaction constants for screen UI modules.
 */
public interface UiConstants {

    // === Feature flags ===
    static final boolean debugMode = false;
    static final byte speedLevel = 1;
    static final boolean soundEnabled = true;

    // === Bit masks ===
    static final int maskBits5And14 = 16416;
    static final int maskBit15 = 32768;
    static final int maskBit16 = 65536;
    /**
     * Each paired mask is the sum of two single-bit values, for example 2304 = 2048 + 256 for bits
     * 11 and 8.
     */
    static final int maskBits8And11 = 2304;
    static final int maskBits2And10 = 1028;
    static final int maskBits4And12 = 4112;
    static final int maskBits6And13 = 8256;

    // === Single-bit flags ===
    static final int bit0 = 1;
    static final int bit1 = 2;
    static final int bit2 = 4;
    static final int bit3 = 8;
    static final int bit4 = 16;
    static final int bit5 = 32;
    static final int bit6 = 64;
    static final int bit7 = 128;
    static final int bit8 = 256;
    static final int bit9 = 512;
    static final int bit18 = 262144;
    static final int bit19 = 524288;

    // === States ===
    static final int stateIdle = 0;
    static final int stateOpening = 1;
    static final int stateActive = 2;
    static final int stateClosing = 3;
    static final int stateDone = 4;
    static final int stateWaiting = 5;
    static final int stateError = 6;
    static final int stateBusy = 7;
    static final int stateFinal = 8;
    static final int stateRetry = 9;
    static final int stateJump = 10;
    static final int stateSkip = 11;
    static final int stateHidden = 12;

    // === Modes ===
    static final int mode16 = 16;
    static final int mode17 = 17;

    // === Screen dimensions ===
    static final int screenWidth = 240;
    /**
     * TextPager subtracts margins from this height and divides by lineHeight + 2 to decide how
     * many credit or list rows fit.
     */
    static final int screenHeight = 320;

    // === Layout metrics ===
    public static final Font smallFont = Font.getFont(64, 0, 8);
    /**
     * This is measured from the font once, when the interface is initialized. TextPager uses it
     * for row spacing and gets rows per page as height / lineHeight.
     */
    public static final short lineHeight = (short) smallFont.getHeight();

    public int computeOffset(int elapsed);
    public void tick();
    public void draw();
    public void handleInput();

}

/*
 * Loads and draws a sprite built from rectangles cut out of one shared sprite sheet, and also
 * draws a small number counter and an arc. load reads a binary layout into byte tables:
 * rectangles, frames made of placed pieces of those rectangles, and actions that list frames with
 * timings and extra shorts. selectImage must run after load, because drawFrame reads spriteImage
 * both to trim rectangles and to blit pieces. drawFrame sets the Graphics clip for each piece and
 * leaves the last one set. setCounter stores the counter's state in counter, which drawCounter
 * reads, shifts and then restores.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {

    /**
     * Sheet chosen by selectImage from sheetType; drawFrame needs it to be non-null.
     */
    Image spriteImage;
    /**
     * Sheet index, read first by load; it stays -1 until then, which selectImage matches to no
     * sheet.
     */
    int sheetType;
    /**
     * Four unsigned bytes per rectangle: x, y, width and height within the sheet; rectangle n
     * starts at n*4.
     */
    byte[] frameRects;
    /**
     * Eight bytes per frame, read after that frame's pieces and stored at frame*8.
     */
    byte[] frameBoxes;
    /**
     * Per frame, four bytes per piece: rectangle index and orientation (read unsigned), then
     * signed x and y offsets from the draw point.
     */
    byte[][] framePieces;
    /**
     * Per action, two bytes per entry: a frame byte, then a tick byte; getEntryFrame and
     * getEntryTicks read them back.
     */
    byte[][] actionEntries;
    /**
     * Entry count of each action, the bound that both getters check j against.
     */
    byte[] frameCounts;
    /**
     * One flags byte per action, read right after that action's entries.
     */
    byte[] actionFlags;
    byte flags;

    /**
     * Up to four shorts per action, starting at action*4, filled from the tail of each action
     * record.
     */
    short[] actionBoxes;
    /**
     * Counter state set by setCounter: value, x, y, scale, vertical align, horizontal align, and a
     * copy of x that drawCounter writes back into slot 1.
     */
    int[] counter;

    public AnimatedSprite() {
        counter = new int[]{0, 0, 0, 0, 0, 0, 0};
        sheetType = -1;
    }

    /**
     * Reads the sheet in a fixed order and returns the bytes consumed. Each short counts as 2 and
     * each single byte as 1, and each block adds what Game.readBytes reports. Every count comes
     * from the stream, so a count of zero gives empty tables.
     */
    public int load(InputStream is) throws Exception {
        int k, ix, jx;
        sheetType = Game.readShort(is);
        int totalBytesRead = 0;
        totalBytesRead += 2;
        int numRects = Game.readShort(is);
        totalBytesRead += 2;
        frameRects = new byte[numRects * 4];
        totalBytesRead += Game.readBytes(is, frameRects, 0, numRects * 4);
        int numFrames = Game.readShort(is);
        totalBytesRead += 2;
        frameBoxes = new byte[numFrames * 8];
        framePieces = new byte[numFrames][];

        for (int i = 0; i < numFrames; i++) {
            // The first byte of each frame record is read and dropped, but it is still included in
            // the 2 added below.
            Game.readByte(is);
            k = Game.readByte(is);
            ix = i * 8;
            totalBytesRead += 2;
            // Example: a piece count of 3 gives 12 piece bytes.
            framePieces[i] = new byte[k * 4];
            totalBytesRead += Game.readBytes(is, framePieces[i], 0, k * 4);
            totalBytesRead += Game.readBytes(is, frameBoxes, ix, 8);
        }

        // numFrames is reused here as the number of actions, and every action table is sized from
        // it.
        numFrames = Game.readShort(is);
        totalBytesRead += 2;
        frameCounts = new byte[numFrames];
        actionEntries = new byte[numFrames][];
        actionFlags = new byte[numFrames];
        actionBoxes = new short[numFrames * 4];
        for (jx = 0; jx < numFrames; jx++) {
            // The record length covers the count byte, the entries, the flags byte and the
            // trailing shorts, but not the length byte itself; the itemCount formula below relies
            // on this.
            int recordLength = Game.readByte(is);
            k = Game.readByte(is);
            totalBytesRead += 2;
            frameCounts[jx] = (byte) k;
            actionEntries[jx] = new byte[k * 2];
            totalBytesRead += Game.readBytes(is, actionEntries[jx], 0, k * 2);
            actionFlags[jx] = (byte) Game.readByte(is);
            totalBytesRead += 1;
            // Bytes left in the record after the count byte, the offsets and the flags byte, read
            // as shorts. Example: length 10 with k=2 gives (10-1-4-1)/2 = 2 params. More than 4
            // would overflow actionBoxes.
            int itemCount = (recordLength - 1 - k * 2 - 1) / 2;
            for (int i = 0; i < itemCount; i++) {
                actionBoxes[jx * 4 + i] = (short) Game.readShort(is);
                totalBytesRead += 2;
            }
        }
        return totalBytesRead;
    }

    /**
     * Picks the sheet by sheetType; unknown types keep the current image. It always returns true.
     */
    boolean selectImage() {
        switch (sheetType) {
            default: {
                break;
            }
            case 0: {
                spriteImage = Game.spriteSheet0;
                break;
            }
            case 1: {
                spriteImage = Game.spriteSheet1;
                break;
            }
            case 2: {
                spriteImage = Game.spriteSheet2;
                break;
            }
            case 3: {
                spriteImage = Game.spriteSheet3;
                break;
            }
            case 4: {
                spriteImage = Game.spriteSheet4;
                break;
            }
            case 5: {
                spriteImage = Game.spriteSheet5;
                break;
            }
            case 6: {
                spriteImage = Game.spriteSheet6;
                break;
            }
            case 7: {
                spriteImage = Game.spriteSheet7;
                break;
            }
            case 8: {
                spriteImage = Game.spriteSheet8;
                break;
            }
            case 9: {
                spriteImage = Game.spriteSheet9;
                break;
            }
            case 10: {
                spriteImage = Game.spriteSheet10;
                break;
            }
            case 11: {
                spriteImage = Game.spriteSheet11;
                break;
            }
            case 12: {
                spriteImage = Game.spriteSheet12;
                break;
            }
            case 13: {
                spriteImage = Game.spriteSheet13;
                break;
            }
            case 14: {
                spriteImage = Game.spriteSheet14;
                break;
            }
            case 15: {
                spriteImage = Game.spriteSheet15;
                break;
            }
            case 16: {
                spriteImage = Game.spriteSheet16;
                break;
            }
            case 17: {
                spriteImage = Game.spriteSheet17;
                break;
            }
            case 18: {
                spriteImage = Game.spriteSheet18;
                break;
            }
            case 19: {
                spriteImage = Game.spriteSheet19;
                break;
            }
            case 20: {
                spriteImage = Game.spriteSheet20;
                break;
            }
            case 21: {
                spriteImage = Game.spriteSheet21;
                break;
            }
            case 22: {
                spriteImage = Game.spriteSheet22;
                break;
            }
            case 23: {
                spriteImage = Game.spriteSheet23;
                break;
            }
            case 24: {
                spriteImage = Game.spriteSheet24;
                break;
            }
            case 25: {
                spriteImage = Game.spriteSheet25;
                break;
            }
            case 26: {
                spriteImage = Game.spriteSheet26;
                break;
            }
            case 27: {
                spriteImage = Game.spriteSheet27;
                break;
            }
            case 28: {
                spriteImage = Game.spriteSheet28;
                break;
            }
            case 29: {
                spriteImage = Game.spriteSheet29;
                break;
            }
            case 30: {
                spriteImage = Game.spriteSheet30;
                break;
            }
            case 31: {
                spriteImage = Game.spriteSheet31;
                break;
            }
            case 32: {
                spriteImage = Game.spriteSheet32;
                break;
            }
            case 33: {
                spriteImage = Game.spriteSheet33;
                break;
            }
            case 34: {
                spriteImage = Game.spriteSheet34;
                break;
            }
            case 35: {
                spriteImage = Game.spriteSheet35;
                break;
            }
            case 36: {
                spriteImage = Game.spriteSheet36;
                break;
            }
            case 37: {
                spriteImage = Game.spriteSheet37;
                break;
            }
            case 38: {
                spriteImage = Game.spriteSheet38;
                break;
            }
            case 39: {
                spriteImage = Game.spriteSheet39;
                break;
            }
            case 40: {
                spriteImage = Game.spriteSheet40;
                break;
            }
            // Types 41 to 45 come from spriteSheetGroup at the type minus 35, so type 41 gives
            // index 6.
            case 41: {
                spriteImage = Game.spriteSheetGroup[6];
                break;
            }
            case 42: {
                spriteImage = Game.spriteSheetGroup[7];
                break;
            }
            case 43: {
                spriteImage = Game.spriteSheetGroup[8];
                break;
            }
            case 44: {
                spriteImage = Game.spriteSheetGroup[9];
                break;
            }
            case 45: {
                spriteImage = Game.spriteSheetGroup[10];
                break;
            }
            case 46: {
                spriteImage = Game.spriteSheet46;
                break;
            }
            case 47: {
                spriteImage = Game.spriteSheet47;
                break;
            }
            case 48: {
                spriteImage = Game.spriteSheet48;
                break;
            }
        }
        return true;
    }

    /**
     * Returns the tick byte of entry j of action i, or -1 when either index is out of range. The
     * byte is signed, so a stored -1 cannot be told apart from a miss.
     */
    public int getEntryTicks(int i, int j) {
        if (i < 0 || i >= frameCounts.length) {
            return -1;
        }
        if (j < 0 || j >= frameCounts[i]) {
            return -1;
        }
        return actionEntries[i][j * 2 + 1];
    }

    /**
     * Same range checks as getEntryTicks, but returns the first byte of the pair, the frame byte.
     */
    public int getEntryFrame(int i, int j) {
        if (i < 0 || i >= frameCounts.length) {
            return -1;
        }
        if (j < 0 || j >= frameCounts[i]) {
            return -1;
        }
        return actionEntries[i][j * 2];
    }

    public void reset(int f, int p, int fx) {
        return;
    }

    /**
     * Draws every piece of frame at (x, y). mirrorX mirrors horizontally and mirrorY vertically;
     * both also negate the piece offsets.
     */
    public void drawFrame(int x, int y, boolean mirrorX, boolean mirrorY, int frame, int entityIndex) {
        // frame must be a valid index and spriteImage must already be set, or this line or the
        // next throws.
        byte[] byteSeq = framePieces[frame];

        int imgWidth = spriteImage.getWidth();
        int imgHeight = spriteImage.getHeight();

        for (int i1 = 0; i1 < byteSeq.length; i1 += 4) {
            int realX, realY, realWidth, realHeight, scaledX, scaledY;
            int rectNum = byteSeq[i1] &0xFF;
            int orientation = byteSeq[i1 + 1] &0xFF;
            int rcOffset = rectNum * 4;
            int offsetX = frameRects[rcOffset] &0xFF;
            int offsetY = frameRects[rcOffset + 1] &0xFF;
            int spriteWidth = frameRects[rcOffset + 2] &0xFF;
            int spriteHeight = frameRects[rcOffset + 3] &0xFF;

            // A rectangle that runs past the sheet edge is trimmed. One that starts at or beyond
            // the edge ends with a width or height of zero or less and is skipped.
            if (offsetX + spriteWidth > imgWidth) {
                spriteWidth = imgWidth - offsetX;
            }
            if (offsetY + spriteHeight > imgHeight) {
                spriteHeight = imgHeight - offsetY;
            }
            if (spriteWidth <= 0 || spriteHeight <= 0) {
                continue;
            }
            int dstX = x, dstY = y;

            // Mirroring flips the sign of the offset and toggles the matching flip bit, so a piece
            // already flipped horizontally draws unflipped when mirrorX is set.
            if (mirrorX) {
                dstX -= byteSeq[i1 + 2];
                orientation ^= 1;
            } else {
                dstX += byteSeq[i1 + 2];
            }
            if (mirrorY) {
                dstY -= byteSeq[i1 + 3];
                orientation ^= 2;
            } else {
                dstY += byteSeq[i1 + 3];
            }

            // Bit 4 marks a quarter-turned piece, whose drawn width and height are the rectangle's
            // height and width. The shifts move the top-left corner left or up by the drawn size.
            // In the turned case the horizontal shift applies when bit 1 is clear. Example: an
            // unturned piece 16 wide with bit 1 set at dstX 100 spans 84 to 100.
            if ((orientation &4) != 0) {
                realX = offsetX;
                realY = offsetY;
                realWidth = spriteHeight;
                realHeight = spriteWidth;

                if ((orientation & 1) == 0) {
                    dstX -= realWidth;
                }
                if ((orientation & 2) != 0) {
                    dstY -= realHeight;
                }
            } else {
                realX = offsetX;
                realY = offsetY;
                realWidth = spriteWidth;
                realHeight = spriteHeight;

                if ((orientation & 1) != 0) {
                    dstX -= realWidth;
                }
                if ((orientation & 2) != 0) {
                    dstY -= realHeight;
                }
            }

            // flip flags (8192 horizontal, 16384 vertical) combined with rotation in degrees
            int orientDeg;
            // Each case moves the source rectangle to where it lies in the transformed sheet,
            // since the whole sheet is drawn transformed and then offset. Example: case 1 on a
            // sheet 64 wide, with x 10 and width 16, gives realX = 64 - 10 - 16 = 38. 8462 and
            // 16654 are 8192 and 16384, each plus 270.
            switch (orientation) {
                default: {
                    orientDeg = 0;
                    break;
                }
                case 1: {
                    orientDeg = 8192;
                    realX = imgWidth - realX - realWidth;
                    break;
                }
                case 2: {
                    orientDeg = 16384;
                    realY = imgHeight - realY - realHeight;
                    break;
                }
                case 3: {
                    orientDeg = 180;
                    realX = imgWidth - realX - realWidth;
                    realY = imgHeight - realY - realHeight;
                    break;
                }
                case 4: {
                    orientDeg = 270;
                    int tmp = realX;
                    realX = imgHeight - realY - spriteHeight;
                    realY = tmp;
                    break;
                }
                case 5: {
                    orientDeg = 8462;
                    int tmp = realX;
                    realX = realY;
                    realY = tmp;
                    break;
                }
                case 6: {
                    orientDeg = 16654;
                    int tmp = realX;
                    realX = imgHeight - realY - spriteHeight;
                    realY = imgWidth - tmp - spriteWidth;
                    break;
                }
                case 7: {
                    orientDeg = 90;
                    int tmp = realX;
                    realX = realY;
                    realY = imgWidth - tmp - spriteWidth;
                    break;
                }
            }
            scaledX = dstX;
            scaledY = dstY;

            // Pieces wholly above or below the screen are skipped; otherwise the clip is cut to
            // the visible rows. Example: scaledY -5 with height 20 gives a clip starting at row 0
            // with height 15. No horizontal trimming is done here.
            if (scaledY + realHeight >= 0 && scaledY < Game.screenHeight) {
                if (scaledY < 0) {
                    Game.graphics.setClip(scaledX, 0, realWidth, realHeight - (0 - scaledY));
                    Game.graphics.clipRect(scaledX, 0, realWidth, realHeight - (0 - scaledY));
                } else if (((scaledY + realHeight)) > Game.screenHeight) {
                    Game.graphics.setClip(scaledX, scaledY, realWidth, (Game.screenHeight - scaledY));
                    Game.graphics.clipRect(scaledX, scaledY, realWidth, (Game.screenHeight - scaledY));
                } else {
                    Game.graphics.setClip(scaledX, scaledY, realWidth, realHeight);
                    Game.graphics.clipRect(scaledX, scaledY, realWidth, realHeight);
                }

                // The sheet is drawn at the piece position minus the source offset, so only the
                // source rectangle falls inside the clip. Transformed pieces go through
                // Game.directGraphics with the orientation value.
                if (orientDeg == 0) {
                    Game.graphics.drawImage(spriteImage, scaledX - realX, scaledY - realY, Graphics.TOP | Graphics.LEFT);
                } else {
                    Game.directGraphics.drawImage(spriteImage, scaledX - realX, scaledY - realY, Graphics.TOP | Graphics.LEFT, orientDeg);
                }
            }
        }
    }

    /**
     * Stores the counter's value and placement. posX is kept twice so that drawCounter can shift
     * slot 1 to centre the number and then put it back.
     */
    public void setCounter(int num, int posX, int posY, int scale, int verticalAlign, int horizontalAlign) {
        counter[0] = num;
        counter[1] = posX;
        counter[2] = posY;
        counter[3] = scale;
        counter[4] = verticalAlign;
        counter[5] = horizontalAlign;
        counter[6] = posX;
    }

    /**
     * Draws counter[0] as up to four digits centred on counter[1], in world coordinates offset by
     * the camera. digitStyle 0 uses 15 by 15 cells from Game.digitImage; any other value uses 20
     * by 22 cells from Game.largeDigitImage with a 20 pixel step.
     */
    public void drawCounter(Graphics g, int player, int offsetY, int digitStyle) {
        // The clamp writes back into counter, so it lasts for later calls even when the offsetY
        // check below skips drawing.
        if (counter[0] > 9999) {
            counter[0] = 9999;
        }
        // An offsetY of zero draws nothing.
        if (offsetY == 0) {
            return;
        }

        int originalY = counter[2];
        int digitCount;
        int[] digits = new int[4];
        digits[3] = counter[0] / 1000;
        digits[2] = (counter[0] / 100) % 10;
        digits[1] = (counter[0] / 10) % 10;
        digits[0] = counter[0] % 10;
        digitCount = 4;
        // Leading zero digits are dropped but at least two remain, so 7 draws as 07 and 305 as
        // three digits.
        while ((digitCount > 2) && (digits[(digitCount) - 1] <= 0)) {
            digitCount--;
        }

        // Shifts left by half the total width: three style-0 digits give 45 / 2 = 22.
        counter[1] -= (digitCount * (digitStyle == 0 ? 15 : 20)) / 2;
        int tempX = counter[1];

        // Digits are drawn most significant first. Each pass clips one cell and draws the whole
        // image shifted left by the digit times the cell width, so the glyph at digit*15 (or
        // digit*20) in the image lands in cell i. Example: digit 3 in cell 1 draws the image at
        // tempX + (1 - 3) * 15 = tempX - 30.
        for (int i = 0; i < digitCount; i++) {
            if (digitStyle == 0) {
                Game.graphics.setClip((counter[1] + (i * 15)) - Level.cameraX, (counter[2] + (offsetY)) - Level.cameraY, 15, 15);
                Game.graphics.drawImage(Game.digitImage, (tempX + ((i - digits[(digitCount) - 1 - i]) * 15)) - Level.cameraX, (originalY + (offsetY)) - Level.cameraY, 0);
            } else {
                Game.graphics.setClip((counter[1] + (i * 20)) - Level.cameraX, (counter[2] + (offsetY)) - Level.cameraY, 20, 22);
                Game.graphics.drawImage(Game.largeDigitImage, (tempX + ((i - digits[(digitCount) - 1 - i]) * 20)) - Level.cameraX, (originalY + (offsetY)) - Level.cameraY, 0);
            }
        }
        // Restores the stored x so that repeated calls centre from the same point instead of
        // drifting left.
        counter[1] = counter[6];
    }

    /**
     * Draws a black arc starting at 45 degrees and sweeping 270 degrees, in a 200 by 100 box. The
     * box's top-left is (n, n2) read as fixed point with 8 fraction bits, so 2560 means 10 pixels,
     * minus the camera. The clip is first reset to the full screen, because drawFrame and
     * drawCounter leave a narrow clip.
     */
    public void drawSpinner(int n, int n2) {
        Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Game.graphics.setColor(0);
        Game.graphics.drawArc((n >> 8) - Level.cameraX, (n2 >> 8) - Level.cameraY, 200, 100, 45, 270);
    }
}

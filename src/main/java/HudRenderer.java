/*
 * Draws the game's HUD pieces onto a MIDP Graphics. These include digits and glyphs cut from image
 * strips in GameDataLoader.uiImages, an 11-by-11 bitmap font decoded pixel by pixel from a
 * resource read in the static initializer, sprite regions with flips and rotations, bars, labels
 * and outlined text. Strip images are cut by setting a one-cell clip window and sliding the whole
 * strip under it. Most methods reset the clip afterwards, to the 640x360 screen or to a
 * 30000x30000 rectangle, so callers need not restore it. An extra clip rectangle stored by
 * setClipRect narrows the two sprite-region methods while setClipEnabled has it switched on.
 */
import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;

public final class HudRenderer {
    /**
     * clipX, clipY, clipWidth and this field hold the rectangle from setClipRect; the
     * sprite-region methods apply it only while clipEnabled is true.
     */
    private static int clipHeight;
    /**
     * Scratch copy of the number drawNumber measures; dividing this copy by ten per digit leaves
     * the argument intact for the drawing loop.
     */
    private static int numberValue;
    /**
     * Byte cursor into fontData while drawFontGlyph decodes one glyph; glyphX and glyphY hold the
     * pixel being plotted.
     */
    private static int fontOffset;
    private static int glyphX;
    private static int glyphY;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;

    private static boolean clipEnabled = false;

    /**
     * One row per image in GameDataLoader.uiImages: cell width (the stride between cells in the
     * strip and the clip width), cell height, and the horizontal advance used for alignment and
     * digit spacing; row 0, for instance, has 17-pixel cells 21 high.
     */
    private static final byte[][] metrics = new byte[][]{
        {17, 21, 17}, {6, 8, 7}, {6, 7, 5}, {15, 15, 15}, {10, 13, 10}, {5, 7, 4}, {24, 26, 24}
    };

    /**
     * Per-row colours for drawFontGlyph, indexed by glyph row 0..10; rows beyond a palette's
     * length reuse its last entry, so the three one-entry palettes draw in a single colour.
     */
    private static final int[][] palettes = new int[][]{
        {16710624, 16710624, 16510922, 16112550, 16112550, 15577193, 15577193, 15577193, 14909011, 14241873, 14241873},
        {11009530, 11009530, 11009530, 5961978, 3142650, 253943, 253943, 253943, 46320, 298474, 298474},
        {16727454, 16727454, 16727454, 16588409, 16588409, 16725760, 16725760, 16725760, 16725760, 16725760, 16725760},
        {15531987},
        {9552538},
        {8888263}
    };

    /**
     * Packed 1-bit glyph bitmaps, 18 bytes per glyph, filled by the static initializer.
     */
    private static byte[] fontData;

    public static void drawAnswerLabels(Graphics g) {
        // Green yes and no labels, anchored top-left at the left edge and top-right at the right
        // edge, one font height above row 354.
        drawLabel(g, "是", 0, 354 - KeyMap.fontHeight, 20, 65280);
        drawLabel(g, "否", 640, 354 - KeyMap.fontHeight, 24, 65280);
    }

    /**
     * Draws a triangle 5 pixels wide at column x over rows 176 to 186; direction 0 points left, 1
     * points right, and any other value draws nothing.
     */
    public static void drawArrow(Graphics g, int x, int y, int extra, int direction) {
        switch (direction) {
            case 0:
                g.fillTriangle(x, 176, x - 5, 181, x, 186);
                break;
            case 1:
                g.fillTriangle(x, 176, x + 5, 181, x, 186);
        }
    }

    public static void drawGlyphAligned(Graphics g, int glyphPage, int x, int y, int glyphIndex, int anchor) {
        // Anchors are Graphics flag sums: 3 HCENTER|VCENTER, 6 VCENTER|LEFT, 10 VCENTER|RIGHT, 17
        // HCENTER|TOP, 24 RIGHT|TOP, 33 HCENTER|BOTTOM, 36 LEFT|BOTTOM, 40 RIGHT|BOTTOM; any other
        // value, such as 20, leaves (x, y) as the top-left corner. Horizontal shifts use the
        // advance, vertical ones the cell height.
        switch (anchor) {
            case 3:
                x -= metrics[glyphIndex][2] >> 1;
                y -= metrics[glyphIndex][1] >> 1;
                break;
            case 6:
                y -= metrics[glyphIndex][1] >> 1;
                break;
            case 10:
                x -= metrics[glyphIndex][2];
                y -= metrics[glyphIndex][1] >> 1;
                break;
            case 17:
                x -= metrics[glyphIndex][2] >> 1;
                break;
            case 24:
                x -= metrics[glyphIndex][2];
                break;
            case 33:
                x -= metrics[glyphIndex][2] >> 1;
                y -= metrics[glyphIndex][1];
                break;
            case 36:
                y -= metrics[glyphIndex][1];
                break;
            case 40:
                x -= metrics[glyphIndex][2];
                y -= metrics[glyphIndex][1];
        }

        // Clipping to one cell and sliding the strip left by (glyphPage + 10) cell widths shows
        // cell glyphPage + 10, past the ten digit cells drawNumber uses; for glyphIndex 0 and
        // glyphPage 2 the strip is drawn 12 * 17 = 204 pixels left of x.
        g.setClip(x, y, metrics[glyphIndex][0], metrics[glyphIndex][1]);
        g.drawImage(GameDataLoader.uiImages[glyphIndex], x - (glyphPage + 10) * metrics[glyphIndex][0], y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 640, 360);
    }

    public static void drawProgressBar(Graphics g, int value, int maxValue, int x, int y, int barColor, int edgeColor) {
        // x and y are world coordinates; subtracting the camera offset gives screen pixels, and
        // the bar spans 12 pixels either side of x.
        g.setClip(0, 0, 640, 360);
        g.setColor(0);
        g.drawRect(x - GameScene.cameraX - 13, y - GameScene.cameraY - 2, 25, 3);
        g.setColor(4473924);
        g.fillRect(x - GameScene.cameraX - 12, y - GameScene.cameraY - 1, 24, 2);
        g.setColor(barColor);
        // Fill width is value * 24 / maxValue in integer division, so 5 of 10 fills 12 pixels;
        // maxValue must be non-zero or the division throws ArithmeticException. barColor takes the
        // top row and edgeColor the row below it.
        g.fillRect(x - GameScene.cameraX - 12, y - GameScene.cameraY - 1, value * 24 / maxValue, 1);
        g.setColor(edgeColor);
        g.fillRect(x - GameScene.cameraX - 12, y - GameScene.cameraY, value * 24 / maxValue, 1);
        g.setClip(0, 0, 30000, 30000);
    }

    /**
     * Draws the image at column 320 and row y with the given anchor inside the 640x360 clip, then
     * opens the clip again.
     */
    public static void drawSprite(Graphics g, javax.microedition.lcdui.Image image, int ignoredX, int ignoredY, int y, int anchor) {
        g.setClip(0, 0, 640, 360);
        g.drawImage(image, 320, y, anchor);
        g.setClip(0, 0, 30000, 30000);
    }

    /**
     * Empty sizes draw nothing. Transform 0 draws the image shifted so (srcX, srcY) lands on
     * (dstX, dstY), clipped to the w by h region there; other values go through toTransform.
     */
    public static void drawSpriteRegion(Graphics g, javax.microedition.lcdui.Image image, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY) {
        // Zero or negative sizes skip drawing and leave the clip as it was.
        if (w > 0 && h > 0) {
            if (clipEnabled) {
                // setClip replaces any earlier clip, so the stored rectangle becomes the outer
                // bound; clipRect then narrows it to the destination.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            if (transform == 0) {
                g.clipRect(dstX, dstY, w, h);

                // The whole image is drawn offset by the source corner, and the w by h clip leaves
                // only the requested region visible.
                g.drawImage(image, dstX - srcX, dstY - srcY, 0);
            } else {
                // drawRegion crops to the region itself, so this path needs no extra clipRect.
                g.drawRegion(image, srcX, srcY, w, h, toTransform(transform), dstX, dstY, 0);
            }

            // The 30000-square clip is the open state the other sprite methods also restore.
            g.setClip(0, 0, 30000, 30000);
        }
    }

    public static void drawLabel(Graphics g, String label, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(label, x, y, anchor);
    }

    /**
     * Draws the label eight times in white at the offsets around (320, 356), then once in red at
     * that centre, giving a one-pixel outline near the bottom of the screen; position and colours
     * are fixed.
     */
    public static void drawOutlinedLabel(Graphics g, String label, int style, int x, int y, int fontSize, int shadow) {
        g.setFont(KeyMap.font);
        g.setColor(16777215);

        g.drawString(label, 320, 355, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(label, 319, 356, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(label, 319, 355, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(label, 319, 357, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(label, 321, 355, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(label, 320, 357, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(label, 321, 356, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(label, 321, 357, Graphics.BASELINE | Graphics.HCENTER);

        g.setColor(16711680);
        g.drawString(label, 320, 356, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Lays glyphs out in 12-pixel cells (11-pixel glyph plus a 1-pixel gap). align 1 centres
     * vertically on y, 2 also centres horizontally on x, 3 centres horizontally with y as the
     * bottom, and other values treat (x, y) as the top-left; three glyphs at x 320 with align 2
     * start at 302, 314 and 326.
     */
    public static void drawGlyphRow(Graphics g, short[] glyphs, int paletteIndex, int x, int y, int align) {
        int glyphX;
        int glyphY;

        switch (align) {
            case 1:
                glyphY = y - 6;
                glyphX = x;
                break;
            case 2:
                glyphX = x - glyphs.length * 6;
                glyphY = y - 6;
                break;
            case 3:
                glyphX = x - glyphs.length * 6;
                glyphY = y - 12;
                break;
            default:
                glyphY = y;
                glyphX = x;
        }

        for (int i = 0; i < glyphs.length; i++) {
            drawFontGlyph(g, glyphs[i], paletteIndex, glyphX, glyphY);
            glyphX += 12;
        }
    }

    /**
     * Takes effect on the next drawSpriteRegion or drawClippedSprite call and stays until switched
     * off.
     */
    public static void setClipEnabled(boolean enabled) {
        clipEnabled = enabled;
    }

    /**
     * Only stores the rectangle; the rectangle is not used until setClipEnabled(true).
     */
    public static void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    /**
     * Draws number in decimal from strip set, digit d taking cell d. The first pass moves x to the
     * number's right edge, one advance (or half an advance for centred anchors) per digit, and the
     * drawing loop then steps left one advance per digit. For 305 in set 0 with anchor 33 at (100,
     * 50), x goes 100, 108, 116, 124, y becomes 29, and 5, 0, 3 are drawn at x 107, 90, 73.
     */
    public static void drawNumber(Graphics g, int number, int x, int y, int set, int align) {
        numberValue = number;
        switch (align) {
            case 0:
            case 20:
                // The do-while counts at least one digit, so zero still takes one cell.
                do {
                    x += metrics[set][2];
                } while ((numberValue /= 10) != 0);
                break;
            case 3:
                do {
                    x += metrics[set][2] >> 1;
                } while ((numberValue /= 10) != 0);

                y -= metrics[set][1] >> 1;
                break;
            case 6:
                do {
                    x += metrics[set][2];
                } while ((numberValue /= 10) != 0);

                y -= metrics[set][1] >> 1;
                break;
            // Right anchors 10 and 40 need no width pass because x is already the right edge;
            // unlisted anchors, 24 among them, also keep x as the right edge and y as the top.
            case 10:
                y -= metrics[set][1] >> 1;
                break;
            case 17:
                do {
                    x += metrics[set][2] >> 1;
                } while ((numberValue /= 10) != 0);
                break;
            case 33:
                do {
                    x += metrics[set][2] >> 1;
                } while ((numberValue /= 10) != 0);

                y -= metrics[set][1];
                break;
            case 36:
                do {
                    x += metrics[set][2];
                } while ((numberValue /= 10) != 0);

                y -= metrics[set][1];
                break;
            case 40:
                y -= metrics[set][1];
        }

        // digits are drawn right to left
        do {
            x -= metrics[set][2];
            g.setClip(x, y, metrics[set][0], metrics[set][1]);
            // Offsetting the strip by number % 10 cell widths puts that digit's cell under the
            // one-cell clip.
            g.drawImage(GameDataLoader.uiImages[set], x - number % 10 * metrics[set][0], y, Graphics.TOP | Graphics.LEFT);
        } while ((number /= 10) != 0);

        g.setClip(0, 0, 640, 360);
    }

    public static void drawClippedSprite(Graphics g, javax.microedition.lcdui.Image image, int srcX, int srcY, int w, int h, int transform, int x, int y) {
        if (w > 0 && h > 0) {
            // Starts from a clip widened to the right by GameCanvas.renderLayer, then intersects
            // the stored rectangle when it is enabled.
            g.setClip(0, 0, GameCanvas.renderLayer + 640, 360);
            if (clipEnabled) {
                g.clipRect(clipX, clipY, clipWidth, clipHeight);
            }

            if (transform == 0) {
                if (clipEnabled) {
                    if (x + w > clipX + clipWidth) {
                        w -= x - (clipX + clipWidth);
                    }

                    if (y + h > clipY + clipHeight) {
                        h -= y - (clipY + clipHeight);
                    }
                }

                // The image is drawn whole, shifted so (srcX, srcY) lands on (x, y), and the clip
                // keeps only the w by h region.
                g.clipRect(x, y, w, h);
                g.drawImage(image, x - srcX, y - srcY, 0);
            } else {
                if (!clipEnabled) {
                    // Codes 4 and above turn the region a quarter, so it is drawn h wide and w
                    // tall and the clip swaps to match; with the stored clip enabled, that
                    // rectangle alone bounds the draw.
                    if (transform < 4) {
                        g.clipRect(x, y, w, h);
                    } else {
                        g.clipRect(x, y, h, w);
                    }
                }

                g.drawRegion(image, srcX, srcY, w, h, toTransform(transform), x, y, 0);
            }

            g.setClip(0, 0, 30000, 30000);
        }
    }

    /**
     * Maps internal codes to the MIDP Sprite transform values drawRegion expects: 1 mirror, 2
     * mirror rotated 180, 3 rotate 180, 4 rotate 90, 5 mirror rotated 90, 6 mirror rotated 270, 7
     * rotate 270; any other value means no transform. Codes 4 to 7 are the quarter turns that swap
     * width and height.
     */
    private static final int toTransform(int rotation) {
        int transform;
        switch (rotation) {
            case 1:
                transform = 2;
                break;
            case 2:
                transform = 1;
                break;
            case 3:
                transform = 3;
                break;
            case 4:
                transform = 5;
                break;
            case 5:
                transform = 7;
                break;
            case 6:
                transform = 4;
                break;
            case 7:
                transform = 6;
                break;
            default:
                transform = 0;
        }

        return transform;
    }

    /**
     * Kinds 0..2 draw a positive value bottom-centred with number sets 3, 0 and 4; zero or
     * negative draws nothing. Kind 3 draws an image region for 0 and fixed text for anything else.
     */
    public static void drawFloatingNumber(Graphics g, int kind, int value, int x, int y) {
        switch (kind) {
            case 0:
                if (value > 0) {
                    // Anchor 33 makes (x, y) the bottom centre of the number.
                    drawNumber(g, value, x, y, 3, 33);
                }
                break;
            case 1:
                if (value > 0) {
                    drawNumber(g, value, x, y, 0, 33);
                }
                break;
            case 2:
                if (value > 0) {
                    drawNumber(g, value, x, y, 4, 33);
                }
                break;
            case 3:
                switch (value) {
                    case 0:
                        // Shows the 40 by 22 region at x 180 of strip 0, centred on x with its top
                        // 20 pixels above y.
                        drawClippedSprite(g, GameDataLoader.uiImages[0], 180, 0, 40, 22, 0, x - 20, y - 20);
                        return;
                    case 1:
                    default:
                        // Blue text with its baseline centred on (x, y).
                        g.setColor(255);
                        g.drawString("其他状态", x, y, Graphics.BASELINE | Graphics.HCENTER);
                        return;
                }
        }
    }

    public static void drawColorRect(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * Decodes glyph glyphIndex, starting at byte glyphIndex * 18, into 11 rows of 11 pixels and
     * plots each set bit as a one-pixel line. Each pair of rows uses three bytes: an even row
     * takes all eight bits of one byte and the top three of the next, and the odd row takes the
     * low four bits of that shared byte and the top seven of the third. Bits run most significant
     * first, left to right.
     */
    public static void drawFontGlyph(Graphics g, int glyphIndex, int paletteIndex, int x, int y) {
        fontOffset = glyphIndex * 18;

        for (int row = 0; row < 11; row++) {
            // Palette -1 keeps the colour the caller set, so every row draws in that colour.
            if (paletteIndex != -1) {
                if (row > palettes[paletteIndex].length - 1) {
                    g.setColor(palettes[paletteIndex][palettes[paletteIndex].length - 1]);
                } else {
                    g.setColor(palettes[paletteIndex][row]);
                }
            }

            if ((row & 1) == 0) {
                for (int col = 0; col < 8; col++) {
                    if ((fontData[fontOffset] & 1 << 7 - col) != 0) {
                        glyphX = x + col;
                        glyphY = y + row;
                        g.drawLine(glyphX, glyphY, glyphX, glyphY);
                    }
                }

                // The cursor stops on the shared byte, which the following odd row reads again for
                // its first four pixels.
                fontOffset++;

                for (int col = 0; col < 3; col++) {
                    if ((fontData[fontOffset] & 1 << 7 - col) != 0) {
                        glyphX = x + col + 8;
                        glyphY = y + row;
                        g.drawLine(glyphX, glyphY, glyphX, glyphY);
                    }
                }
            } else {
                for (int col = 0; col < 4; col++) {
                    if ((fontData[fontOffset] & 1 << 3 - col) != 0) {
                        glyphX = x + col;
                        glyphY = y + row;
                        g.drawLine(glyphX, glyphY, glyphX, glyphY);
                    }
                }

                fontOffset++;

                for (int col = 0; col < 7; col++) {
                    if ((fontData[fontOffset] & 1 << 7 - col) != 0) {
                        glyphX = x + col + 4;
                        glyphY = y + row;
                        g.drawLine(glyphX, glyphY, glyphX, glyphY);
                    }
                }

                // After an odd row the cursor moves past both bytes, so each row pair consumes
                // three; row 10 reads bytes 15 and 16 of the 18-byte record.
                fontOffset++;
            }
        }
    }

    static {
        if (fontData == null) {
            // Reads a big-endian int length, then exactly that many bytes, from /u/font.hy through
            // the IntroScreen instance's class. Any exception prints its trace; if the length
            // could not be read, fontData stays null.
            DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream(IntroScreen.getInstance().getClass(), "/u/font.hy"));

            try {
                fontData = new byte[stream.readInt()];
                stream.readFully(fontData);
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

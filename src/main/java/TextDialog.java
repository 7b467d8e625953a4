/*
 * Keeps one shared dialog box that shows game text in several layouts chosen by a mode byte. A
 * configure method sets the mode, text and colours, works out how many characters fit on a line,
 * and sets GameScene.messageOpen. Each frame, render draws the current layout; for paged text it
 * also reveals one more character until two full lines or the end are shown, then blinks a prompt.
 * advance, driven by key 4112, either finishes the page at once or turns to the next, clearing
 * messageOpen after the last. lookupEffect prepares the portrait animation in
 * GameScreen.secondaryTiles, and the title banner holds GameScene.paused until its timer runs out.
 */
import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;

public final class TextDialog {
    /**
     * Rows loaded from /s/nh.hy; lookupEffect reads each one as effect id, effect type, animation
     * number and facing direction.
     */
    public static byte[][] dataTable;
    /**
     * 0 while characters are still being revealed, 1 once the page is complete and waiting for a
     * key.
     */
    private int phase = 0;
    /**
     * Frame counter 0..10 for the page prompt, which shows while the counter exceeds 5.
     */
    private int cursorBlink = 0;
    /**
     * textColor is the colour a page starts in; baseColor follows the latest colour escape and is
     * copied into textColor when the page turns, so a colour change carries across pages.
     */
    private int textColor = 16777215;
    private int accentColor = 16777215;
    private int baseColor = 16777215;
    private byte mode = 0;
    private String caption = "";
    private int timer = 0;
    private int titleColor;
    private String text;
    private int pageCount;
    /**
     * Visible characters revealed so far, not counting colour escapes; a page ends whenever this
     * count reaches a multiple of wrapInterval.
     */
    private int charCount;
    private char[] mainText;
    /**
     * Characters per line; wrapInterval is two lines' worth, the page size, and marginX centres
     * the leftover width.
     */
    private int columns;
    private int wrapInterval;
    private int marginX;
    /**
     * readPos is the index in mainText just past the last revealed character; lineStart is the
     * index where the current page begins.
     */
    private int readPos;
    private char[] subText;
    private char[] extraText;
    private short[] icons;
    private int lineStart;

    private static TextDialog instance;

    /**
     * Effect id 0 turns effect types 0, 1 and 2 into dialog modes 2, 3 and 1, and any other type
     * into 0. Any other id is looked up in dataTable. On a match, animation /f/<number> is loaded
     * into GameScreen.secondaryTiles unless that animation is already loaded, its animation is set
     * to flagType and its direction is copied, and -1 is returned, the mode render uses to draw
     * the portrait. No match returns 0.
     */
    public static byte lookupEffect(byte effectId, byte effectType, byte flagType) {
        byte mode = 0;
        switch (effectId) {
            case 0:
                switch (effectType) {
                    case 0:
                        mode = (byte) 2;
                        break;
                    case 1:
                        mode = (byte) 3;
                        break;
                    case 2:
                        mode = (byte) 1;
                        break;
                    }
                break;
            default:
                for (int i = 0; i < dataTable.length; i++) {
                    if (dataTable[i][0] == effectId && dataTable[i][1] == effectType) {
                        // flagIndex records which animation number is loaded, so repeated lookups
                        // for the same one reuse it instead of reloading.
                        if (GameScreen.secondaryTiles == null || GameScreen.secondaryTiles.flagIndex != dataTable[i][2]) {
                            GameScreen.secondaryTiles = AnimatedSprite.loadAnimated("/f/" + dataTable[i][2]);
                            GameScreen.secondaryTiles.flagIndex = (short) dataTable[i][2];
                        }
                        GameScreen.secondaryTiles.setAnimation(flagType);
                        GameScreen.secondaryTiles.direction = dataTable[i][3];
                        return (byte) -1;
                    }
                }
                break;
        }
        return (byte) mode;
    }

    /**
     * dataTable is static and loaded only once, so later instances reuse it; a read failure prints
     * the trace.
     */
    private TextDialog() {
        if (dataTable == null) {
            DataInputStream dis = new DataInputStream(MIDPHelper.getResourceAsStream(getClass(), "/s/nh.hy"));
            try {
                dataTable = MathUtil.readByteTable(dis);
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lazily created single instance, so every caller shares one dialog state.
     */
    public static TextDialog getInstance() {
        if (instance == null) instance = new TextDialog();
        return instance;
    }

    /**
     * Modes 2 and 3 start with red and yellow text, other modes with white. Mode 6 shows the whole
     * text at once (phase 1) in a grid 160 pixels wide; the rest page through a 610-pixel line.
     * With 24-pixel characters that gives 25 columns, a margin of (610 - 600) / 2 = 5 and 50
     * characters per page, while mode 6 gets 6 columns and a margin of 8.
     */
    public final void configure(int dialogMode, char[] text) {
        this.mode = (byte) dialogMode;
        switch (dialogMode) {
            case 2: this.textColor = 16711680; break;
            case 3: this.textColor = 16776960; break;
            case 6:
                this.textColor = 16777215;
                this.mainText = text;
                this.phase = 1;
                this.cursorBlink = this.charCount = this.pageCount = this.readPos = 0;
                this.columns = 160 / KeyMap.fontCharWidth;
                this.marginX = (160 - this.columns * KeyMap.fontCharWidth) >> 1;
                this.wrapInterval = this.columns << 1;
                GameScene.messageOpen = true;
                return;
            default: this.textColor = 16777215; break;
        }
        this.mainText = text;
        this.baseColor = this.textColor;
        this.cursorBlink = this.charCount = this.pageCount = this.readPos = this.lineStart = 0;
        this.phase = 0;
        this.columns = 610 / KeyMap.fontCharWidth;
        this.marginX = (610 - this.columns * KeyMap.fontCharWidth) >> 1;
        this.wrapInterval = this.columns << 1;
        GameScene.messageOpen = true;
    }

    /**
     * The caption stays in the field for later configure calls too, until another
     * configureWithCaption replaces it.
     */
    public final void configureWithCaption(int dialogMode, char[] text, String caption) {
        this.caption = caption;
        configure(dialogMode, text);
    }

    public final void render(Graphics g) {
        switch (this.phase) {
            case 0:
                // a backslash starts a two-character colour code
                if (this.mainText[this.readPos] == '\\') this.readPos += 2;
                // The escape is skipped together with the character after it, so one step reveals
                // one visible character and charCount ignores escapes.
                this.readPos++;
                this.charCount++;
                // Revealing stops when the page holds two full lines (charCount a multiple of
                // wrapInterval) or the text ends; with wrapInterval 50, the 50th visible character
                // ends the first page.
                if (this.charCount % this.wrapInterval != 0 && this.readPos != this.mainText.length) break;
                this.phase = 1;
                break;
            case 1:
                // Counts 1..10 and then wraps to 0, an 11-frame cycle.
                this.cursorBlink = ++this.cursorBlink > 10 ? 0 : this.cursorBlink;
                break;
        }

        switch (this.mode) {
            // Portrait mode from lookupEffect: the animation sits at the left edge for direction 0
            // and at the right edge for 1, is drawn, and advances one tick per frame.
            case -1:
                if (GameScreen.secondaryTiles != null) {
                    switch (GameScreen.secondaryTiles.direction) {
                        case 0: GameScreen.secondaryTiles.setPosition(0, 300); break;
                        case 1: GameScreen.secondaryTiles.setPosition(640, 300); break;
                    }
                    GameScreen.secondaryTiles.drawFrames(g);
                    GameScreen.secondaryTiles.tick();
                }
                // falls through to draw the caption and text box
            case 0:
                // With a portrait, direction 0 puts the caption box at the right edge and
                // direction 1 at the left; without a portrait it goes on the left. The box is the
                // caption's character count times fontCharWidth plus 10 wide, and the label
                // anchored HCENTER|TOP (17) is centred in it, at 635 minus half the text width on
                // the right side.
                if (!this.caption.equals("") && GameScreen.secondaryTiles != null) {
                    switch (GameScreen.secondaryTiles.direction) {
                        case 0:
                            GameScreen.getInstance().drawStyledBox(g, 28, 640 - this.caption.length() * KeyMap.fontCharWidth - 10, 269, this.caption.length() * KeyMap.fontCharWidth + 10, 26, true);
                            HudRenderer.drawLabel(g, this.caption, 635 - (this.caption.length() * KeyMap.fontCharWidth >> 1), 283 - KeyMap.halfFontHeight, 17, 16777215);
                            break;
                        case 1:
                            GameScreen.getInstance().drawStyledBox(g, 28, 0, 269, this.caption.length() * KeyMap.fontCharWidth + 10, 26, true);
                            HudRenderer.drawLabel(g, this.caption, 5 + (this.caption.length() * KeyMap.fontCharWidth >> 1), 283 - KeyMap.halfFontHeight, 17, 16777215);
                            break;
                    }
                } else if (!this.caption.equals("")) {
                    GameScreen.getInstance().drawStyledBox(g, 28, 0, 269, this.caption.length() * KeyMap.fontCharWidth + 10, 26, true);
                    HudRenderer.drawLabel(g, this.caption, 5 + (this.caption.length() * KeyMap.fontCharWidth >> 1), 283 - KeyMap.halfFontHeight, 17, 16777215);
                }
                // falls through to draw the text box
            case 2:
            case 3:
                // Modes 2 and 3 draw only this box. Characters from lineStart up to readPos are
                // placed by visible index: column (col - lineStart) % columns and row (col -
                // lineStart) / columns, with rows 25 pixels apart.
                GameScreen.getInstance().drawStyledBox(g, 28, 0, 295, 640, 65, true);
                int col;
                col = this.lineStart;
                // Each page begins in textColor, which advance refreshes from baseColor.
                g.setColor(this.textColor);
                int p = this.lineStart;
                while (p < this.readPos) {
                    // An escape switches the colour and is stepped over without advancing col.
                    if (this.mainText[p] == '\\') {
                        this.baseColor = KeyMap.colorOf(this.mainText[p + 1], this.textColor);
                        g.setColor(this.baseColor);
                        p+=2;
                    }
                    g.drawChar(this.mainText[p], 15 + this.marginX + (col - this.lineStart) % this.columns * KeyMap.fontCharWidth, (317 - KeyMap.halfFontHeight) + (col - this.lineStart) / this.columns * 25, Graphics.TOP | Graphics.LEFT);
                    col++;
                    p++;
                }
                // The green prompt triangle below the text blinks only once the page is complete.
                if (this.phase == 1 && this.cursorBlink > 5) {
                    g.setColor(65280);
                    g.fillTriangle(320, 355, 315, 352, 325, 352);
                }
                break;
            case 1:
                // num counts the characters of colour escapes, a backslash and a code each, which
                // are not drawn.
                int num = 0;
                for (int m = 0; m < this.mainText.length; m++) {
                    num = this.mainText[m] == '\\' ? num + 2 : num;
                }
                // More than 9 visible characters take two rows: the first 9 are centred as a block
                // of 9 and the rest are centred on the lower row. Otherwise the text is one
                // centred row in a shorter box. For 12 visible characters, the second row holds 3,
                // offset by 3 * fontCharWidth / 2 from the centre.
                if (this.mainText.length - num > 9) {
                    GameScreen.getInstance().drawStyledBox(g, 28, 32, 180 - KeyMap.fontHeight - 5, 576, 10 + KeyMap.fontHeight * 2, false);
                } else {
                    GameScreen.getInstance().drawStyledBox(g, 28, 32, 148, 576, 52, false);
                }
                g.setColor(this.textColor);
                int y = 0;

                for (int n = 0; n < this.mainText.length; n++) {
                    if (this.mainText[n] == '\\') {
                        this.baseColor = KeyMap.colorOf(this.mainText[n + 1], this.textColor);
                        g.setColor(this.baseColor);
                        // Steps past the backslash and code; y counts only visible characters, so
                        // positions ignore escapes.
                        n++;
                        n++;
                    }

                    if (this.mainText.length - num > 9) {
                        if (y < 9) {
                            g.drawChar(this.mainText[n], 320 - (KeyMap.fontCharWidth * 9 >> 1) + KeyMap.fontCharWidth * y, 178 - KeyMap.fontHeight, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawChar(this.mainText[n], 320 - (KeyMap.fontCharWidth * (this.mainText.length - num - 9) >> 1) + (y - 9) * KeyMap.fontCharWidth, 182, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        g.drawChar(this.mainText[n], 320 - (KeyMap.fontCharWidth * (this.mainText.length - num) >> 1) + KeyMap.fontCharWidth * y, 182 - KeyMap.halfFontHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    y++;
                }
                break;
            case 4:
                // Two lines centred at column 320, mainText above subText.
                GameScreen.getInstance().drawStyledBox(g, 28, 0, 143, 640, 72, false);
                g.setColor(this.textColor);
                g.drawChars(this.mainText, 0, this.mainText.length, 320, 168 - KeyMap.halfFontHeight, Graphics.TOP | Graphics.HCENTER);
                g.drawChars(this.subText, 0, this.subText.length, 320, 192 - KeyMap.halfFontHeight, Graphics.TOP | Graphics.HCENTER);
                break;
            case 5:
                // A single centred line in a narrow box.
                GameScreen.getInstance().drawStyledBox(g, 28, 203, 151, 214, 56, false);
                g.setColor(this.textColor);
                g.drawChars(this.mainText, 0, this.mainText.length, 320, 180 - KeyMap.halfFontHeight, Graphics.TOP | Graphics.HCENTER);
                break;
            case 6:
                GameScreen.getInstance().drawStyledBox(g, 28, 233, 126, 174, 101, true);
                g.setColor(this.textColor);
                // A grid of columns characters per row, rows one font height apart; escapes are
                // not interpreted in this mode.
                for (short i = 0; i < this.mainText.length; i++) {
                    g.drawChar(this.mainText[i], this.marginX + 240 + i % this.columns * KeyMap.fontCharWidth, 140 + i / this.columns * KeyMap.fontHeight, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 7:
                // Icon glyphs are centred under the text in accentColor; palette -1 makes
                // drawFontGlyph keep that colour.
                GameScreen.getInstance().drawStyledBox(g, 28, 0, 143, 640, 72, false);
                g.setColor(this.textColor);
                g.drawChars(this.mainText, 0, this.mainText.length, 320, 168 - KeyMap.halfFontHeight, Graphics.TOP | Graphics.HCENTER);
                g.setColor(this.accentColor);
                HudRenderer.drawGlyphRow(g, this.icons, -1, 320, 192, 2);
                break;
            case 9:
                // lineStart selects a row of GameDataLoader.stageData here; each entry's three
                // values go to drawItemNameWithCount, and the box grows 12 pixels per entry.
                int itemCount = GameDataLoader.stageData[this.lineStart].length;
                GameScreen.getInstance().drawStyledBox(g, 28, 232, 170, 176, 12 + 12 * itemCount, false);
                g.setColor(16777215);
                g.drawString("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd,\u03b4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:", 320, 184, Graphics.TOP | Graphics.HCENTER);

                for (byte rewardIndex = 0; rewardIndex < itemCount; rewardIndex++) {
                    // Entries are (3 + fontHeight) apart plus 13 pixels per completed pair, since
                    // rewardIndex >> 1 rises every two entries: entries 2 and 3 move 13 pixels
                    // further down, entries 4 and 5 move 26.
                    GameScreen.getInstance().drawItemNameWithCount(g, GameDataLoader.stageData[this.lineStart][rewardIndex][0], GameDataLoader.stageData[this.lineStart][rewardIndex][1], 285, 186 + (3 + KeyMap.fontHeight) * (rewardIndex + 1) + (rewardIndex >> 1) * 13, GameDataLoader.stageData[this.lineStart][rewardIndex][2], 0);
                }

                break;
            case 10:
                // Like mode 7, with extraText drawn in textColor beside the icons at x 368.
                GameScreen.getInstance().drawStyledBox(g, 28, 0, 143, 640, 72, false);
                g.setColor(this.textColor);
                g.drawChars(this.mainText, 0, this.mainText.length, 320, 168 - KeyMap.halfFontHeight, Graphics.TOP | Graphics.HCENTER);
                g.setColor(this.accentColor);
                HudRenderer.drawGlyphRow(g, this.icons, -1, 320, 192, 2);
                g.setColor(this.textColor);
                g.drawChars(this.extraText, 0, this.extraText.length, 368, 183, Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }

    /**
     * Sets mode 4 with two fixed lines; columns and wrapInterval are sized for the 610-pixel line
     * as in configure.
     */
    public final void configureDual(char[] text1, char[] text2) {
        this.mode = (byte) 4;
        this.pageCount = this.readPos = this.phase = this.cursorBlink = 0;
        this.mainText = text1;
        this.subText = text2;
        this.textColor = 16777215;
        this.columns = 610 / KeyMap.fontCharWidth;
        this.wrapInterval = this.columns << 1;
        GameScene.messageOpen = true;
    }

    /**
     * Opens mode 7, with the icon glyphs drawn in red through accentColor.
     */
    public final void configureIcons(char[] text, short[] icons, int misc) {
        this.mode = (byte) 7;
        this.pageCount = this.readPos = this.phase = this.cursorBlink = 0;
        this.mainText = text;
        this.icons = icons;
        this.textColor = 16777215;
        this.accentColor = this.baseColor = 16777215;
        this.accentColor = 16711680;
        this.columns = 610 / KeyMap.fontCharWidth;
        this.wrapInterval = this.columns << 1;
        GameScene.messageOpen = true;
    }

    /**
     * Opens mode 10; the accentColor argument colours the icon row.
     */
    public final void configureIconsText(char[] mainText, short[] icons, char[] extraText, int accentColor) {
        this.mode = (byte) 10;
        this.pageCount = this.readPos = this.phase = this.cursorBlink = 0;
        this.mainText = mainText;
        this.icons = icons;
        this.extraText = extraText;
        this.textColor = 16777215;
        this.baseColor = 16777215;
        this.accentColor = accentColor;
        this.columns = 610 / KeyMap.fontCharWidth;
        this.wrapInterval = this.columns << 1;
        GameScene.messageOpen = true;
    }

    /**
     * Draws the title in a box eight characters wide centred near the top and counts timer down
     * once per call; at zero the count stops and GameScene.paused is cleared, so showTitle(text,
     * 30) keeps the game paused for 30 calls.
     */
    public final void drawTitle(Graphics g) {
        GameScreen.getInstance().drawStyledBox(g, 28, 320 - (KeyMap.fontCharWidth << 2), 11, KeyMap.fontCharWidth << 3, 30, true);
        g.setColor(this.titleColor);
        g.drawString(this.text, 320, 26 - KeyMap.halfFontHeight, Graphics.TOP | Graphics.HCENTER);

        this.timer--;
        if (this.timer <= 0) {
            this.timer = 0;
            GameScene.paused = false;
        }
    }

    public final void advance() {
        // Acts only when GameCanvas.consumeKey(4112) returns true.
        if (GameCanvas.consumeKey(4112)) {
            switch (this.phase) {
                case 0:
                    // Reveals the rest of the page at once, using the same stepping and stop rule
                    // that render applies one frame at a time.
                    do {
                        if (this.mainText[this.readPos] == '\\') this.readPos += 2;
                        this.readPos++;
                        this.charCount++;
                    } while (this.charCount % this.wrapInterval != 0 && this.readPos != this.mainText.length);
                    this.phase = 1;
                    break;
                case 1:
                    // After the last page the message closes; otherwise lineStart moves to readPos
                    // so the next page starts where this one ended, in the colour the last escape
                    // set.
                    if (this.readPos == this.mainText.length) GameScene.messageOpen = false;
                    this.lineStart = this.readPos;
                    this.pageCount++;
                    this.textColor = this.baseColor;
                    this.phase = 0;
                    break;
            }
        }
    }

    /**
     * Sets the banner text and frame count and pauses GameScene until drawTitle counts down to
     * zero.
     */
    public final void showTitle(String text, int timer) {
        this.titleColor = 16777215;
        this.text = text;
        this.timer = timer;
        GameScene.paused = true;
    }
}

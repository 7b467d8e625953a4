/*
 * Runs the title menu and its sub-screens as a small state machine. State 0 is the menu, and
 * choosing an entry switches to the state number stored in menuOrder; draw and nextFrame both
 * dispatch on that state. onEnter builds menuOrder once, loads the cover image, the overlay pixel
 * strip and the text tables, and loads the "gw_lv" record, while onExit drops the images.
 * nextFrame reads keys through GameCanvas.consumeKey, and draw paints the menu with the current
 * state's panel on top. Save-slot choices hand control to GameScene, and the exit confirmation
 * stops GameCanvas.
 */
import me.gall.verdandi.APIBridge;

import javax.microedition.lcdui.Graphics;

/**
 * Title screen / main menu handler
 */
public final class TitleScreen implements FrameUpdatable {
    private static TitleScreen instance;
    /**
     * Menu entries in display order. Each value is the state changeState switches to, and it also
     * indexes menuFrames and menuFrameIndex. onEnter builds it and keeps it for the life of the
     * class.
     */
    private static byte[] menuOrder;
    public static short[][] menuFrames = null;
    /**
     * Frame used for a menu entry that is not under the cursor. The 13 entries cover state values
     * 0 to 12.
     */
    private static final byte[] menuFrameIndex = new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
    /**
     * Info screen text. nextFrame caps its scroll index at length minus 5, which is 12 for these
     * 17 entries.
     */
    public static String[] infoLines = new String[]{
        "<游戏名称>", "神仙传-", "  灭世狂刀",
        "版本：1.00", "",
        "本产品", "android", "版本由",
        "星海互娱", "提供开发", "技术支持", "并代理",
        "发行", "", "<客服邮箱>", "service@", "studio.example"
    };
    /**
     * When set, the next onEnter keeps the current state instead of returning to the menu, and
     * clears the flag.
     */
    public static boolean skipIntro = false;
    /**
     * Step within the save-slot screen: 0 picks a slot, 1 chooses between loading it and clearing
     * it, and 2 confirms clearing.
     */
    private byte subState;
    private byte cursor;
    private int[] overlayPixels;
    /**
     * Highlighted option or scroll index, depending on the state. changeState resets it to 0.
     */
    private int selection;
    private int animTick;
    public byte state;
    public boolean pendingRefresh = false;
    /**
     * Set on every menu choice and cleared only after a frame in state 4, which then calls
     * APIBridge.a once.
     */
    private boolean sdkInitPending = false;

    private TitleScreen() {}

    public static TitleScreen getInstance() {
        if (instance == null) {
            instance = new TitleScreen();
        }
        return instance;
    }

    @Override
    public final void draw(Graphics g) {
        // A state other than 0 redraws the menu background only when pendingRefresh is set,
        // falling through into case 0. Otherwise the earlier frame stays under the panel.
        switch (this.state) {
            default:
                if (!this.pendingRefresh) break;
                this.pendingRefresh = false;
            case 0:
                HudRenderer.drawColorRect(g, 0, 0, 0, 640, 360);
                if (IntroScreen.coverImage != null) {
                    HudRenderer.drawSprite(g, IntroScreen.coverImage, 0, 320, 180, 3);
                }
                // The 10x360 pixel strip is drawn with alpha across the full width in 64 steps.
                for (int i = 0; i < 640; i += 10) {
                    g.drawRGB(this.overlayPixels, 10, 0, i, 0, 10, 360, true);
                }
                GameScreen.getInstance().drawStyledBox(g, 27, 187, 44, 266, 272, true);
                for (byte row = 0; row < TitleScreen.menuOrder.length; ++row) {
                    if (this.cursor == row) {
                        // Menu rows spread over 230 pixels from y 83. With five entries they sit
                        // at 83, 129, 175, 221 and 267.
                        GameScreen.uiTiles.drawPartsAt(g, 35, 320, row * 230 / TitleScreen.menuOrder.length + 83);
                    } else {
                        GameScreen.uiTiles.drawPartsAt(g, 8, 320, row * 230 / TitleScreen.menuOrder.length + 83);
                    }
                    // The row under the cursor uses frame 3, and the other rows use their
                    // menuFrameIndex entry.
                    byte frameIdx = this.cursor == row ? (byte)3 : TitleScreen.menuFrameIndex[TitleScreen.menuOrder[row]];
                    HudRenderer.drawGlyphRow(g, TitleScreen.menuFrames[TitleScreen.menuOrder[row]], frameIdx, 320, row * 230 / TitleScreen.menuOrder.length + 84, 2);
                }
                break;
        }
        // Second pass: paints the current state's panel over the menu.
        switch (this.state) {
            case 1:
                GameScreen.getInstance().drawSaveSlots(g, this.subState, this.selection);
                break;
            case 2:
                GameScreen.getInstance().drawVolume(g);
                break;
            case 3:
                GameScreen.getInstance().drawHelp(g, this.selection);
                break;
            case 4:
                GameScreen.getInstance().drawInfo(g, this.selection);
                break;
            case 5:
                GameScreen.getInstance().drawStyledBox(g, 28, 232, 76, 176, 208, true);
                GameScreen.getInstance().drawPopupFrame(g, 232, 76, 176, 208);
                HudRenderer.drawGlyphRow(g, GameScreen.texts[7][12], 0, 320, 170, 2);
                break;
        }
    }

    /**
     * Requests a redraw and clears subState and selection, so every screen starts at its first
     * option.
     */
    public final void changeState(int newState) {
        GameScreen.needsRedraw = true;
        this.state = (byte)newState;
        this.subState = 0;
        this.selection = 0;
    }

    @Override
    public final void onExit() {
        // Drops the cover image and the overlay strip; onEnter creates them again.
        IntroScreen.coverImage = null;
        this.overlayPixels = null;
    }

    @Override
    public final void nextFrame() {
        int idx = 0;
        if (GameCanvas.keyState != 0) {
            GameScreen.needsRedraw = true;
        }
        // animTick counts from 0 to 31 and then wraps to 0.
        this.animTick = ++this.animTick > 31 ? 0 : this.animTick;
        switch (this.state) {
            case 0:
                if (GameCanvas.consumeKey(8)) {
                    // Key 8 moves the cursor up and key 4 moves it down, each wrapping at the
                    // ends.
                    this.cursor = --this.cursor < 0 ? (byte)(TitleScreen.menuOrder.length - 1) : this.cursor;
                    break;
                }
                if (GameCanvas.consumeKey(4)) {
                    this.cursor = ++this.cursor < TitleScreen.menuOrder.length ? this.cursor : (byte)0;
                    break;
                }
                // Choosing an entry enters the state stored for that row.
                if (GameCanvas.consumeKey(16) || GameCanvas.consumeKey(4096)) {
                    this.sdkInitPending = true;
                    this.changeState(TitleScreen.menuOrder[this.cursor]);
                }
                break;
            case 1:
                switch (this.subState) {
                    case 0:
                        if (GameCanvas.consumeKey(8)) {
                            this.selection = 0;
                            break;
                        }
                        if (GameCanvas.consumeKey(4)) {
                            this.selection = 1;
                            break;
                        }
                        if (GameCanvas.consumeKey(4112)) {
                            GameDataLoader.saveSlotIndex = (byte)this.selection;
                            // A slot whose first summary value is 0 starts a new game at once.
                            // Otherwise subState 1 offers loading the slot or clearing it.
                            if (GameDataLoader.slotSummaries[GameDataLoader.saveSlotIndex][0] == 0) {
                                GameDataLoader.getInstance().loadSettings();
                                GameState.reset();
                                GameCanvas.getInstance().setNextScreen(GameScene.getInstance());
                                GameScene.getInstance().changeState(0);
                                break;
                            }
                            this.selection = 0;
                            this.subState = 1;
                            break;
                        }
                        if (!GameCanvas.consumeKey(8192)) break;
                        this.changeState(0);
                        break;
                    case 1:
                        if (GameCanvas.consumeKey(8)) {
                            this.selection = 0;
                            break;
                        }
                        if (GameCanvas.consumeKey(4)) {
                            this.selection = 1;
                            break;
                        }
                        if (GameCanvas.consumeKey(8192)) {
                            this.subState = 0;
                            this.selection = GameDataLoader.saveSlotIndex;
                            break;
                        }
                        if (!GameCanvas.consumeKey(4112)) break;
                        // Option 0 loads the slot's record and starts GameScene. Option 1 moves to
                        // the clearing confirmation with option 1 preselected, and that option
                        // returns here.
                        switch (this.selection) {
                            case 0:
                                switch (GameDataLoader.saveSlotIndex) {
                                    case 0:
                                        GameDataLoader.getInstance().loadRecord("gw_1");
                                        break;
                                    case 1:
                                        GameDataLoader.getInstance().loadRecord("gw_2");
                                        break;
                                }
                                GameCanvas.getInstance().setNextScreen(GameScene.getInstance());
                                GameScene.getInstance().changeState(0);
                                break;
                            case 1:
                                this.subState = 2;
                                this.selection = 1;
                                break;
                        }
                        break;
                    case 2:
                        if (GameCanvas.consumeKey(8)) {
                            this.selection = 0;
                            break;
                        }
                        if (GameCanvas.consumeKey(4)) {
                            this.selection = 1;
                            break;
                        }
                        if (GameCanvas.consumeKey(8192)) {
                            this.selection = 0;
                            this.subState = 1;
                            break;
                        }
                        if (!GameCanvas.consumeKey(4112)) break;
                        switch (this.selection) {
                            case 0:
                                // Clearing the first stat makes this slot start a new game next
                                // time. The table is saved as "gw_lv", the record onEnter loads.
                                GameDataLoader.slotSummaries[GameDataLoader.saveSlotIndex][0] = 0;
                                GameDataLoader.getInstance().saveRecord("gw_lv");
                                this.selection = GameDataLoader.saveSlotIndex;
                                this.subState = 0;
                                break;
                            case 1:
                                this.subState = 1;
                                this.selection = 1;
                                break;
                        }
                        break;
                }
                break;
            case 2:
                // On the volume screen, consumeKey(12304) returns to the menu, and the volume is
                // updated every frame.
                if (GameCanvas.consumeKey(12304)) {
                    this.changeState(0);
                }
                GameScreen.getInstance();
                GameScreen.updateVolume();
                break;
            case 3:
                if (GameCanvas.consumeKey(4)) {
                    // Scrolling down stops at helpLines.length - 5, or at 0 when there are five
                    // lines or fewer. With 12 lines the limit is 7.
                    this.selection = ++this.selection > GameScreen.getInstance().helpLines.length - 5 ? (GameScreen.getInstance().helpLines.length - 5 > 0 ? (int)(byte)(GameScreen.getInstance().helpLines.length - 5) : 0) : this.selection;
                    break;
                }
                if (GameCanvas.consumeKey(8)) {
                    // idx stays 0, so scrolling up stops at the top.
                    this.selection = --this.selection < 0 ? idx : this.selection;
                    break;
                }
                if (!GameCanvas.consumeKey(8192)) break;
                this.changeState(0);
                break;
            case 4:
                if (GameCanvas.consumeKey(4)) {
                    this.selection = ++this.selection > TitleScreen.infoLines.length - 5 ? (TitleScreen.infoLines.length - 5 > 0 ? (int)(byte)(TitleScreen.infoLines.length - 5) : 0) : this.selection;
                } else if (GameCanvas.consumeKey(8)) {
                    this.selection = --this.selection < 0 ? 0 : this.selection;
                } else if (GameCanvas.consumeKey(8192)) {
                    this.changeState(0);
                }
                // The first frame spent in state 4 after any menu choice calls APIBridge.a once.
                // Exceptions are printed, and the flag is cleared either way.
                if (this.sdkInitPending) {
                    try {
                        APIBridge.a();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    this.sdkInitPending = false;
                    break;
                }
                break;
            case 5:
                // On the exit confirmation, key 4096 or 16 stops GameCanvas, and key 8192 returns
                // to the menu.
                if (GameCanvas.consumeKey(4096) || GameCanvas.consumeKey(16)) {
                    GameCanvas.getInstance().stop();
                    break;
                }
                if (!GameCanvas.consumeKey(8192)) break;
                this.changeState(0);
                break;
            case 6:
                // These states return to the menu at once. They forward GameMenu.pendingText
                // (state 6) or GameMenu.statusText (states 7, 8 and 11) to GameCanvas.onCommand
                // when that text is non-empty.
                this.changeState(0);
                if (GameMenu.pendingText == null || GameMenu.pendingText.equals("")) break;
                GameCanvas.getInstance().onCommand(GameMenu.pendingText);
                break;
            case 7:
            case 8:
            case 11:
                this.changeState(0);
                if (GameMenu.statusText == null || GameMenu.statusText.equals("")) break;
                GameCanvas.getInstance().onCommand(GameMenu.statusText);
                break;
        }
    }

    @Override
    public final void onEnter() {
        int secondIndex;
        // menuOrder is built only once, and entries 1 to 5 are always present, giving five to
        // seven rows. Entry 6 is added when GameMenu.pendingText is non-empty. Entry 7 is added
        // when statusText is non-empty, or entry 11 if statusText contains a fixed substring.
        if (TitleScreen.menuOrder == null) {
            secondIndex = 7;
            if (GameMenu.statusText.indexOf("sohu") >= 0) {
                secondIndex = 11;
            }
            if (GameMenu.pendingText.equals("")) {
                if (GameMenu.statusText.equals("")) {
                    TitleScreen.menuOrder = new byte[]{1, 2, 3, 4, 5};
                } else {
                    TitleScreen.menuOrder = new byte[]{1, (byte)secondIndex, 2, 3, 4, 5};
                }
            } else if (GameMenu.statusText.equals("")) {
                TitleScreen.menuOrder = new byte[]{1, 6, 2, 3, 4, 5};
            } else {
                TitleScreen.menuOrder = new byte[]{1, 6, (byte)secondIndex, 2, 3, 4, 5};
            }
        }
        if (IntroScreen.coverImage == null) {
            IntroScreen.coverImage = MathUtil.loadImage("/l/cv");
        }
        // The 3600 pixels form the 10-pixel-wide, 360-pixel-high strip that draw expects, all set
        // to one colour.
        this.overlayPixels = new int[3600];
        for (int i = 0; i < this.overlayPixels.length; ++i) {
            this.overlayPixels[i] = -1728053197;
        }
        GameScreen.needsRedraw = true;
        // The text tables load only when missing. loadAcInfo, loadWorldNames and the "gw_lv"
        // record run on every entry.
        if (TitleScreen.menuFrames == null) {
            GameDataLoader.loadWordInfoMenu();
        }
        if (GameScreen.texts == null) {
            GameDataLoader.loadWordInfo();
        }
        if (GameScreen.statIcons == null) {
            GameDataLoader.loadAcName();
        }
        GameDataLoader.loadAcInfo();
        GameDataLoader.getInstance().loadWorldNames();
        GameDataLoader.getInstance().loadRecord("gw_lv");
        if (TitleScreen.skipIntro) {
            TitleScreen.skipIntro = false;
        } else {
            this.changeState(0);
        }
    }
}

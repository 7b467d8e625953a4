/*
 * Runs the game loop, merges key and touch input into one shared bitmask, and draws each frame
 * with an optional block-wipe transition and on-screen touch buttons. run calls updateFrame twice,
 * then repaints and waits for the paint, keeping each pass to at least 80 ms unless frames are
 * unlimited. Key and pointer handlers set and clear bits in the static keyState, which screens
 * read through isKeyHeld and consumeKey. Screen changes queued by setNextScreen take effect at the
 * start of the next update, with onExit called before onEnter. hideNotify and showNotify pause and
 * resume the loop, and a pause screen stays up until any key is pressed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Single canvas, built by the first getInstance call.
     */
    private static GameCanvas instance;
    /**
     * Volatile so that a stop call from another thread reaches the run loop, which exits once this
     * is false.
     */
    private volatile boolean running = true;
    /**
     * Running total of pass times, counting at least 80 ms per throttled pass; resetMemory sets it
     * back to zero.
     */
    private long frameTime;
    /**
     * While true, run keeps looping but neither updates nor draws.
     */
    private static volatile boolean paused = false;
    /**
     * While true, paint shows only the pause text and updateFrame waits for a key to dismiss it.
     */
    private static boolean showPauseScreen = false;
    private static boolean unlimitedFrames = false;
    /**
     * Bitmask of held inputs: bits come from keyToMask for keys and from column 0 of buttonRects
     * for touch, so a key and its touch button share one bit.
     */
    public static int keyState;
    /**
     * Counts updates that got past the pause screen, so it advances by two per loop pass.
     */
    public static int frameCount;

    private FrameUpdatable currentScreen;
    private FrameUpdatable nextScreen;
    public boolean transitioning = false;
    public boolean fadingIn = false;
    /**
     * [0] cell size in pixels, [1] cell count down the screen, [2] direction (+1 or -1), [3] wipe
     * pattern 0-7, [4] step that paint advances by 2.
     */
    private int[] transitionParams = new int[5];

    // Touch UI
    public static int renderLayer = 200;
    public static int mode = 0;
    public static Graphics graphics = null;
    /**
     * Pointer position stored on press; -1 means no press pending, and handlePointerRelease resets
     * it to -1.
     */
    private static int pointerX = -1;
    private static int pointerY = -1;
    /**
     * Index into buttonRects of the touch button held down, drawn with its pressed frame; -1 after
     * release.
     */
    private static byte lastButton = -1;

    /**
     * Sprite frame for each buttonRects row when not pressed; the index matches buttonRects.
     */
    private static final byte[] idleFrames =
            {0, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0, 2};

    private static final byte[] pressedFrames =
            {1, 2, 3, 4, 5, 6, 16, 17, 18, 19, 1, 3};

    /**
     * Each row is {mask, x, y, width, height}; rows 0-9 are drawn with padSprite and rows 10-11,
     * the two soft-key bits, with actionSprite.
     */
    private static final short[][] buttonRects =
            {{16, 518, 220, 120, 120}, {32, 580, 148, 60, 60}, {64, 523, 158, 60, 60},
             {128, 468, 185, 60, 60}, {256, 453, 243, 60, 60}, {512, 460, 300, 60, 60},
             {8, 45, 200, 80, 55}, {4, 45, 305, 80, 55}, {2, 0, 240, 55, 80},
             {1, 115, 240, 55, 80}, {4096, 0, 0, 66, 66}, {8192, 574, 0, 66, 66}};

    private static boolean touchActive = true;
    /**
     * Both sprites are loaded on first use from paint by loadSprites.
     */
    private AnimatedSprite padSprite;
    private AnimatedSprite actionSprite;

    private GameCanvas() {
        setFullScreenMode(true);
    }

    public static void setFrameUnlimited(boolean value) {
        unlimitedFrames = value;
    }

    public static boolean isAnyKeyPressed() {
        return keyState != 0;
    }

    /**
     * Clears every given bit if any is held, so a press is reported once: with keyState 18 (16|2),
     * consumeKey(16) returns true and leaves 2, and a second call returns false.
     */
    public static boolean consumeKey(int key) {
        boolean pressed;
        if (isKeyHeld(key)) {
            keyState &= ~key;
            pressed = true;
        } else {
            pressed = false;
        }
        return pressed;
    }

    // Digit keys, the soft keys (-6, -7), '#' and '*' pass through; everything else maps to a game action
    private int toGameAction(int key) {
        // The absolute-value tests mean codes 6 and 7 also skip getGameAction along with -6 and
        // -7.
        return (key < 48 || key > 57) && Math.abs(key) != Math.abs(-6) && Math.abs(key) != Math.abs(-7)
                && key != 35 && key != 42 ? getGameAction(key) : key;
    }

    /**
     * Maps MIDP game actions and raw key codes to one bit each: UP or key 50 gives 8, LEFT or 52
     * gives 2, RIGHT or 54 gives 1, DOWN or 56 gives 4, FIRE or 53 gives 16. Unknown codes give 0
     * and so set nothing.
     */
    private static int keyToMask(int key) {
        switch (key) {
            case -7: return 8192;
            case -6: return 4096;
            case 1:
            case 50: return 8;
            case 2:
            case 52: return 2;
            case 5:
            case 54: return 1;
            case 6:
            case 56: return 4;
            case 8:
            case 53: return 16;
            case 35: return 2048;
            case 42: return 1024;
            case 48: return 512;
            case 49: return 32;
            case 51: return 64;
            case 55: return 128;
            case 57: return 256;
        }
        if (Math.abs(key) == Math.abs(-6)) return 4096;
        if (Math.abs(key) == Math.abs(-7)) return 8192;
        return 0;
    }

    private static boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
        // Bounds are inclusive, so the rectangle 0,310,50,50 accepts x from 0 to 50 and y from 310
        // to 360.
        return x - rx >= 0 && x - rx <= rw && y - ry >= 0 && y - ry <= rh;
    }

    public static boolean isKeyHeld(int mask) {
        return (keyState & mask) != 0;
    }

    private void updateFrame() {
        if (showPauseScreen) {
            // Any held input dismisses the pause screen. The game is redrawn, music restarts, and
            // keyState is cleared so the dismissing key does not also act in the game.
            if (keyState != 0) {
                showPauseScreen = false;
                GameScreen.needsRedraw = true;
                GameScene.requestRedraw();
                BgmPlayer.play(BgmPlayer.musicId);
                keyState = 0;
            } else {
                // Returns before counting a frame, so the game stays still while the pause screen
                // is up.
                return;
            }
        }

        frameCount++;
        // The swap happens here, between frames, so onExit and onEnter never run while the current
        // screen is in nextFrame.
        if (nextScreen != null) {
            if (currentScreen != null) {
                currentScreen.onExit();
                currentScreen = null;
            }
            currentScreen = nextScreen;
            nextScreen = null;
            currentScreen.onEnter();
        }
        // currentScreen is never null here, because getInstance sets the intro screen before the
        // loop can run.
        currentScreen.nextFrame();
    }

    public static GameCanvas getInstance() {
        if (instance == null) {
            GameCanvas canvas = new GameCanvas();
            // instance is set before the setup calls, so any of them that call getInstance get
            // this canvas rather than building another.
            instance = canvas;
            GameMenu.resetState();
            canvas.currentScreen = IntroScreen.getInstance();
            canvas.currentScreen.onEnter();
            GameScreen.getInstance().init();
            GameMenu.isSmsSupported();
            GameDataLoader.loadArgs();
        }
        return instance;
    }

    private void loadSprites() {
        padSprite = AnimatedSprite.loadAnimated("/u/vk");
        actionSprite = AnimatedSprite.loadAnimated("/u/vk1");
        padSprite.setPosition(320, 360);
    }

    private void handlePointerRelease() {
        // The coordinates tested are the ones stored on press, because pointerReleased ignores its
        // own arguments. This clears the same bit that pointerPressed set even if the finger
        // moved.
        if (pointerX != -1 && pointerY != -1) {
            short[][] buttons = buttonRects;
            // In story mode the bottom-right 50x50 corner acts as the right soft key and the rest
            // of the screen as fire (16).
            if (GameScreen.storyActive) {
                if (inRect(pointerX, pointerY, 590, 310, 50, 50)) {
                    keyState &= ~8192;
                } else if (inRect(pointerX, pointerY, 0, 0, 640, 360)) {
                    keyState &= ~16;
                }
            } else {
                GameScene.getInstance();
                if (GameScene.state == 6 && GameScene.messageOpen || showPauseScreen) {
                    if (inRect(pointerX, pointerY, 0, 0, 640, 360)) {
                        keyState &= ~16;
                    }
                } else if (getInstance().currentScreen == IntroScreen.getInstance()) {
                    if (IntroScreen.phase == 2) {
                        if (inRect(pointerX, pointerY, 0, 310, 50, 50)) {
                            keyState &= ~4096;
                        } else if (inRect(pointerX, pointerY, 295, 310, 50, 50)) {
                            keyState &= ~16;
                        } else if (inRect(pointerX, pointerY, 590, 310, 50, 50)) {
                            keyState &= ~8192;
                        }
                    } else if (IntroScreen.phase == 3) {
                        if (inRect(pointerX, pointerY, 0, 0, 640, 360)) {
                            keyState &= ~16;
                        }
                    }
                } else if ((GameScreen.getInstance().state != 5 || GameScene.state != 7) && !GameScene.popupOpen || GameMenu.getInstance().screenState == 0) {
                    for (byte idx = 0; idx < buttons.length; idx++) {
                        if (inRect(pointerX, pointerY, buttons[idx][1], buttons[idx][2], buttons[idx][3], buttons[idx][4])) {
                            keyState &= ~buttons[idx][0];
                            lastButton = -1;
                            touchActive = true;
                            int index = KeyMap.flagToIndex(buttons[idx][0]);
                            // When the released button is the one a press recorded in timers[0],
                            // and no release has been marked yet, this flags the release and
                            // stamps its time, as keyReleased does.
                            if (index == KeyMap.timers[0] && KeyMap.timers[1] == 0L) {
                                KeyMap.setFlag(index, 0);
                                KeyMap.timers[1] = 1L;
                                KeyMap.timers[2] = System.currentTimeMillis();
                            }
                            break;
                        }
                    }
                } else if (GameScene.messageOpen && inRect(pointerX, pointerY, 0, 0, 640, 360)) {
                    keyState &= ~16;
                } else if (inRect(pointerX, pointerY, 0, 310, 50, 50)) {
                    keyState &= ~4096;
                } else if (inRect(pointerX, pointerY, 590, 310, 50, 50)) {
                    keyState &= ~8192;
                }
            }
        }
        pointerX = -1;
        pointerY = -1;
    }

    public final void setNextScreen(FrameUpdatable screen) {
        this.nextScreen = screen;
        // Clears keyState so that keys held for the old screen are not seen by the new one.
        keyState = 0;
    }

    public final void startTransition(int speed) {
        transitionParams[0] = 80;
        // 359 / 80 + 1 = 5 cells, so 5 * 80 = 400 pixels covers the 360-pixel height; 8 cells
        // across cover the 640-pixel width.
        transitionParams[1] = 359 / transitionParams[0] + 1;
        transitionParams[2] = speed;
        // Picks one of the eight wipe patterns that paint handles.
        transitionParams[3] = MathUtil.randomRange(0, 7);
        transitionParams[4] = 0;
        this.transitioning = true;
    }

    public final void onCommand(String command) {
        try {
            // A true result from platformRequest means the MIDlet must exit before the request is
            // served, so the loop stops. Otherwise the game pauses, and any exception is ignored.
            if (Midlet.instance.platformRequest(command)) {
                stop();
            } else {
                hideNotify();
            }
        } catch (Exception ex) {
        }
    }

    public final void stop() {
        BgmPlayer.stop();
        // run sees this, leaves its loop and destroys the MIDlet.
        running = false;
    }

    @Override
    protected final void hideNotify() {
        // While a purchase is in progress the game is not paused, but music still stops and held
        // keys are cleared.
        if (!GameMenu.purchasing) {
            paused = true;
            showPauseScreen = true;
        }
        BgmPlayer.stop();
        keyState = 0;
    }

    @Override
    public final void keyPressed(int key) {
        // Ends any pending touch press first, so a key press clears a stale touch bit.
        handlePointerRelease();
        // Example: key 53 is a digit and passes through unchanged, giving 16; an arrow key maps
        // through getGameAction to UP (1), giving 8.
        int mask = keyToMask(toGameAction(key));
        keyState |= mask;
        int index = KeyMap.flagToIndex(mask);
        // flagToIndex returns -1 for masks with no KeyMap slot, and those skip the trigger and
        // timing.
        if (index != -1) {
            KeyMap.setTrigger(index, 0);
            if (GameScene.state == 1 && keyState != 5 && keyState != 6) {
                // In GameScene state 1, records which key went down and when, and marks it as not
                // yet released (timers[1] = 0).
                KeyMap.timers[0] = index;
                KeyMap.timers[1] = 0L;
                KeyMap.timers[2] = System.currentTimeMillis();
            }
        }
    }

    @Override
    public final void keyReleased(int key) {
        int mask = keyToMask(toGameAction(key));
        keyState &= ~mask;
        if (GameScene.state == 1 && keyState != 5 && keyState != 6) {
            int index = KeyMap.flagToIndex(mask);
            // Only the release of the recorded key counts, and only once, because timers[1]
            // becomes 1.
            if (index == KeyMap.timers[0] && KeyMap.timers[1] == 0L) {
                KeyMap.setFlag(index, 0);
                KeyMap.timers[1] = 1L;
                KeyMap.timers[2] = System.currentTimeMillis();
            }
        }
    }

    public final void resetMemory() {
        System.gc();
        frameTime = 0L;
    }

    @Override
    protected final void paint(Graphics gfx) {
        // Keeps the latest Graphics in the static field for code outside paint.
        graphics = gfx;
        gfx.setFont(KeyMap.font);
        if (showPauseScreen) {
            // The pause text is drawn only while the loop is still running.
            if (running) {
                HudRenderer.drawColorRect(gfx, 0, 0, 0, 640, 360);
                HudRenderer.drawLabel(gfx, "\u6e38\u620f\u6682\u505c", 320, 180 - KeyMap.fontHeight, 17, 16777215);
                HudRenderer.drawLabel(gfx, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 320, 180, 17, 16777215);
            }
        } else {
            currentScreen.draw(gfx);
            // Same as fadingIn || transitioning.
            if (fadingIn || !fadingIn && this.transitioning) {
                gfx.setClip(0, 0, 640, 360);
                gfx.setColor(0);
                int size = 0;
                // row moves the square across the 8 cells of the width and col moves it down the
                // transitionParams[1] cells of the height, as the fillRect below shows.
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < transitionParams[1]; col++) {
                        // The base size is 0 for direction -1 (squares grow) and the full cell for
                        // +1 (squares shrink).
                        switch (transitionParams[2]) {
                            case -1: size = 0; break;
                            case 1: size = transitionParams[0]; break;
                        }
                        switch (transitionParams[3]) {
                            case 0:
                                // Example: direction +1, pattern 0, step 10, col 3 gives 80 + (3 -
                                // 10) = 73, a 73-pixel square offset (80 - 73) >> 1 = 3 inside its
                                // cell.
                                size += (col - transitionParams[4]) * transitionParams[2];
                                if (size < 0) { size = 0; }
                                else if (size > transitionParams[0]) { size = transitionParams[0]; }
                                break;
                            case 1:
                                size += (transitionParams[1] - col - transitionParams[4]) * transitionParams[2];
                                if (size < 0) { size = 0; }
                                else if (size > transitionParams[0]) { size = transitionParams[0]; }
                                break;
                            case 2:
                                size += (row - transitionParams[4]) * transitionParams[2];
                                if (size < 0) { size = 0; }
                                else if (size > transitionParams[0]) { size = transitionParams[0]; }
                                break;
                            case 3:
                                size += (8 - row - transitionParams[4]) * transitionParams[2];
                                if (size < 0) { size = 0; }
                                else if (size > transitionParams[0]) { size = transitionParams[0]; }
                                break;
                            case 4:
                                // Patterns 4-7 average the row and column offsets to make diagonal
                                // sweeps; the others sweep along one axis.
                                size += ((row + col >> 1) - transitionParams[4]) * transitionParams[2];
                                if (size < 0) { size = 0; }
                                else if (size > transitionParams[0]) { size = transitionParams[0]; }
                                break;
                            case 5:
                                size += ((8 - row + col >> 1) - transitionParams[4]) * transitionParams[2];
                                if (size < 0) { size = 0; }
                                else if (size > transitionParams[0]) { size = transitionParams[0]; }
                                break;
                            case 6:
                                size += ((transitionParams[1] + row - col >> 1) - transitionParams[4]) * transitionParams[2];
                                if (size < 0) { size = 0; }
                                else if (size > transitionParams[0]) { size = transitionParams[0]; }
                                break;
                            case 7:
                                size += ((8 - row + transitionParams[1] - col >> 1) - transitionParams[4]) * transitionParams[2];
                                if (size < 0) { size = 0; }
                                else if (size > transitionParams[0]) { size = transitionParams[0]; }
                                break;
                        }
                        // Centres a square of the clamped size, 0 to 80, in its cell.
                        gfx.fillRect(transitionParams[0] * row + (transitionParams[0] - size >> 1), transitionParams[0] * col + (transitionParams[0] - size >> 1), size, size);
                    }
                }
                transitionParams[4] += 2;
                // The step reaches 42 on the 21st paint and ends the transition. fadingIn is
                // cleared only when the direction is +1.
                if (transitionParams[4] > 40) {
                    if (transitionParams[2] == 1) {
                        fadingIn = false;
                    }
                    this.transitioning = false;
                }
                // Resets the clip to a very large area after drawing the cells.
                gfx.setClip(0, 0, 30000, 30000);
            }

            // renderLayer is 400 while the touch buttons are drawn and 0 afterwards.
            renderLayer = 400;
            if (TitleScreen.getInstance().state != 12 && TitleScreen.getInstance().state != 10 && GameScene.state != 6 && (getInstance().currentScreen != GameScene.getInstance() || GameScene.state != 0) && getInstance().currentScreen != IntroScreen.getInstance() && (GameScreen.getInstance().state != 5 && !GameScene.popupOpen || GameMenu.getInstance().screenState == 0) || GameScene.state == 6 && GameScene.dialogOpen) {
                if (this.padSprite == null) {
                    loadSprites();
                }
                // Covers slots 0-9; slots 10 and 11 belong to actionSprite below.
                for (int slot = 0; slot < idleFrames.length - 2; slot++) {
                    // choiceIndex 1 hides the pad buttons.
                    if (GameScreen.getInstance().choiceIndex != 1) {
                        // For slots 1-5 the pressed look comes from GameState.slots, not from
                        // touch. The mapping traced here is slot 1 to row 0, 2 to 1, 3 to 3, 4 to
                        // 4 and 5 to 2, and a positive column 2 in that row shows the pressed
                        // frame.
                        if (slot > 0 && slot <= 5) {
                            AnimatedSprite pad = this.padSprite;
                            short[][] slotTable = GameState.slots;
                            int frame;
                            if (slot == 5) {
                                frame = 3;
                            } else if (slot >= 3) {
                                frame = slot + 1;
                            } else {
                                frame = slot;
                            }
                            frame--;
                            // Each frame is drawn at its button's centre, e.g. slot 1 at 580 + 60
                            // / 2 = 610, 148 + 60 / 2 = 178.
                            pad.drawPartsAt(gfx, slotTable[frame][2] > 0 ? pressedFrames[slot] : idleFrames[slot], buttonRects[slot][1] + buttonRects[slot][3] / 2, buttonRects[slot][2] + buttonRects[slot][4] / 2);
                        } else {
                            this.padSprite.drawPartsAt(gfx, lastButton == slot ? pressedFrames[slot] : idleFrames[slot], buttonRects[slot][1] + buttonRects[slot][3] / 2, buttonRects[slot][2] + buttonRects[slot][4] / 2);
                        }
                    }
                }
            }

            if (TitleScreen.getInstance().state != 12 && TitleScreen.getInstance().state != 10 && (GameScene.state != 6 || !GameScreen.storyActive) && (getInstance().currentScreen != GameScene.getInstance() || GameScene.state != 0) && getInstance().currentScreen != IntroScreen.getInstance() && (GameScreen.getInstance().state != 5 && !GameScene.popupOpen || GameMenu.getInstance().screenState == 0) || GameScene.state == 6 && GameScene.dialogOpen) {
                if (this.actionSprite == null) {
                    loadSprites();
                }
                if (GameScreen.getInstance().choiceIndex != 1) {
                    // Outside GameScene state 1 the soft-key frames are offset by 4, so idle frame
                    // 0 becomes 4.
                    this.actionSprite.drawPartsAt(gfx, (lastButton == 10 ? pressedFrames[10] : idleFrames[10]) + (GameScene.state == 1 ? 0 : 4), buttonRects[10][1] + buttonRects[10][3] / 2, buttonRects[10][2] + buttonRects[10][4] / 2);
                    AnimatedSprite action = this.actionSprite;
                    int frameId = (lastButton == 11 ? pressedFrames[11] : idleFrames[11]) + (GameScene.state == 1 ? 0 : 4);
                    int centerX = buttonRects[11][1] + buttonRects[11][3] / 2;
                    short baseY = buttonRects[11][2];
                    action.drawPartsAt(gfx, frameId, centerX, buttonRects[11][4] / 2 + baseY);
                }
            }
            renderLayer = 0;
        }
    }

    @Override
    public final void pointerPressed(int x, int y) {
        // The coordinates are kept so that handlePointerRelease can clear the bit set here.
        pointerX = x;
        pointerY = y;
        if (pointerX != -1 && pointerY != -1) {
            short[][] buttons = buttonRects;
            if (GameScreen.storyActive) {
                if (inRect(pointerX, pointerY, 590, 310, 50, 50)) {
                    keyState |= 8192;
                } else if (inRect(pointerX, pointerY, 0, 0, 640, 360)) {
                    keyState |= 16;
                }
            } else {
                GameScene.getInstance();
                if (GameScene.state == 6 && GameScene.messageOpen || showPauseScreen) {
                    if (inRect(pointerX, pointerY, 0, 0, 640, 360)) {
                        keyState |= 16;
                    }
                } else if (getInstance().currentScreen == IntroScreen.getInstance()) {
                    if (IntroScreen.phase == 2) {
                        if (inRect(pointerX, pointerY, 0, 310, 50, 50)) {
                            keyState |= 4096;
                        } else if (inRect(pointerX, pointerY, 295, 310, 50, 50)) {
                            keyState |= 16;
                        } else if (inRect(pointerX, pointerY, 590, 310, 50, 50)) {
                            keyState |= 8192;
                        }
                    } else if (IntroScreen.phase == 3 && inRect(pointerX, pointerY, 0, 0, 640, 360)) {
                        keyState |= 16;
                    }
                } else {
                    if ((GameScreen.getInstance().state != 5 || GameScene.state != 7) && !GameScene.popupOpen || GameMenu.getInstance().screenState == 0) {
                        for (byte idx = 0; idx < buttons.length; idx++) {
                            if (inRect(pointerX, pointerY, buttons[idx][1], buttons[idx][2], buttons[idx][3], buttons[idx][4])) {
                                keyState |= buttons[idx][0];
                                // Records the button for its pressed frame and, in GameScene state
                                // 1, starts the same press timing as keyPressed. Only the first
                                // matching button counts.
                                lastButton = idx;
                                touchActive = true;
                                int index = KeyMap.flagToIndex(buttons[idx][0]);
                                KeyMap.setTrigger(index, 0);
                                if (GameScene.state == 1 && keyState != 5 && keyState != 6) {
                                    KeyMap.timers[0] = index;
                                    KeyMap.timers[1] = 0L;
                                    KeyMap.timers[2] = System.currentTimeMillis();
                                }
                                return;
                            }
                        }
                        // While the button layout is in use, a touch outside every button does
                        // nothing; the corner soft keys below apply only when it is not.
                        return;
                    }
                    if (GameScene.messageOpen && inRect(pointerX, pointerY, 0, 0, 640, 360)) {
                        keyState |= 16;
                    } else if (inRect(pointerX, pointerY, 0, 310, 50, 50)) {
                        keyState |= 4096;
                    } else if (inRect(pointerX, pointerY, 590, 310, 50, 50)) {
                        keyState |= 8192;
                    }
                }
            }
        }
    }

    @Override
    public final void pointerReleased(int x, int y) {
        handlePointerRelease();
    }

    @Override
    public final void run() {
        System.currentTimeMillis();
        while (running) {
            if (!paused) {
                long start = System.currentTimeMillis();
                // Two updates per repaint, so game logic advances twice per drawn frame.
                updateFrame();
                updateFrame();
                repaint();
                // Waits for paint to finish before timing, so the measured time includes drawing.
                serviceRepaints();
                if (!unlimitedFrames) {
                    long elapsed = System.currentTimeMillis() - start;
                    // Example: a 30 ms pass sleeps 50 ms and adds 80; a 120 ms pass does not sleep
                    // and adds 120.
                    frameTime += elapsed > 80L ? elapsed : 80L;
                    if (elapsed < 80L) {
                        try {
                            Thread.sleep(80L - elapsed);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
        // Runs only after stop has ended the loop.
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }

    @Override
    protected final void showNotify() {
        // Resumes the loop, but showPauseScreen stays set, so the pause screen remains until a key
        // is pressed.
        paused = false;
        keyState = 0;
    }
}

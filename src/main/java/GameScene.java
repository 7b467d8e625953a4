/*
 * Runs one game stage as a single scene object with a static state byte: 0 loads the stage, 1 is
 * free play, 6 runs scripts, and 2, 3, 4 and 7 show menus, prompts or the game-over path over a
 * frozen world. nextFrame advances the logic and draw renders, and both switch on the same state,
 * which only changeState assigns. Loading takes one phase per frame from 0 to 10, then enters
 * state 6 and runs the script once. Units and projectiles live in shared static arrays and are
 * reordered by index lists sorted on depth, which drawWorld merges back to front. Prompts,
 * floating numbers, screen effects and a circular notice queue are stored here and drawn on top of
 * the world each frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Implements the frame contract used by the canvas: onEnter allocates and starts loading,
 * nextFrame and draw run every frame, and onExit releases stage data and the tile map.
 */
public final class GameScene implements FrameUpdatable {
    /**
     * Single shared scene, created on first getInstance call and reused across stages.
     */
    private static GameScene instance;

    /**
     * Chest sprite being bought; its variant picks the cost rows in stageData and its flagIndex is
     * the flag set once the purchase succeeds.
     */
    private FlaggedSprite pendingPurchase;

    /**
     * Current fill of the progress bar drawn in state 1; the bar width is progressValue * 606 /
     * progressMax.
     */
    private int progressValue;

    /**
     * Divisor of the progress bar width, so it must be non-zero whenever progressVisible is set.
     */
    private int progressMax;

    /**
     * Kind 1 draws both rows of the progress fill in one colour; any other kind uses the two red
     * tones.
     */
    private int progressKind;

    /**
     * Total computed by beginPurchase and compared with GameState.gold when the player confirms.
     */
    private int purchaseCost;

    /**
     * Every sprite of the stage; only the first unitCount entries are live, and unitOrder and
     * visibleUnitIds hold indices into this array.
     */
    public static Sprite[] units;

    /**
     * Indices of on-screen units in depth order, valid up to visibleUnitCount; allocated in
     * loading phase 4 with the length of units.
     */
    public short[] visibleUnitIds;

    public static int unitCount = 0;

    /**
     * Fixed pool of 300 battle units; the first itemCount entries are live and removeUnit shifts
     * later entries down to keep them packed.
     */
    public static BattleUnit[] items = new BattleUnit[300];

    public static int itemCount;

    public static int visibleItemCount;

    /**
     * Indices into items that were on screen at the last filter pass, valid up to
     * visibleItemCount.
     */
    public static short[] visibleItemIds = new short[300];

    /**
     * Permutation of 0..unitCount-1 kept sorted by the depth key posY + drawLayer * 1024.
     */
    public short[] unitOrder;

    /**
     * Forces sortAndFilterUnits to run even on an even frame; it is cleared as soon as the pass
     * starts.
     */
    private boolean unitRemoved;

    public static int visibleUnitCount;

    /**
     * Loading step for state 0, advanced once per frame, and also passed to the loading screen
     * drawer.
     */
    private byte phase;

    /**
     * Scene state shared by nextFrame and draw; the shown code uses 0, 1, 2, 3, 4, 6 and 7.
     */
    public static byte state = 0;

    public static boolean paused = false;

    /**
     * In states 2, 3, 4 and 7 the world is drawn only when this is set and it is cleared right
     * after, so the picture behind a menu is drawn once.
     */
    private static boolean needsRedraw = false;

    /**
     * In states 1 and 6, draw paints GameScreen instead of the world, effects and HUD while this
     * is set.
     */
    public static boolean dialogOpen = false;

    /**
     * When set, TextDialog renders on top in every state; states 3 and 4 wait for it to be
     * cleared.
     */
    public static boolean messageOpen = false;

    public static byte tipIndex;

    public static boolean showingTip = false;

    public static boolean popupOpen = false;

    public static boolean sceneFlag = false;

    public static boolean eventFlag = false;

    /**
     * Loading tips kept as char arrays; changeState(0) picks tipIndex at random from them.
     */
    public static final char[][] tips = { "强化武器能够提高一定的攻击力".toCharArray(), "关闭音乐可以使游戏更加流畅".toCharArray(), "镶嵌不同属性的宝石能增加相应的属性".toCharArray(), "特殊物品收集一定数量会有意外惊喜".toCharArray(), "达到成就能够获得称号与奖励".toCharArray(), "某些等级的装备商店有出售".toCharArray(), "开启宝箱，能够获得特殊物品".toCharArray(), "装备等级越高，生命与防御都会提高".toCharArray() };

    /**
     * Frames left for the full-screen effect; -1 keeps it running without a countdown, and when a
     * positive count reaches 0 the particles are dropped.
     */
    private int effectTimer = 0;

    private byte effectKind;

    /**
     * One row per particle, with columns whose meaning depends on effectKind; in every kind column
     * 0 is the life, and 0 makes draw respawn that particle.
     */
    private short[][] effectParticles;

    private byte menuChoice;

    /**
     * Kind 0 uses it as the slant of the streaks, kind 4 holds the total timer, and kind 1
     * overwrites it every particle as a scratch inner radius.
     */
    private int effectParam;

    /**
     * Shake offset currently added to the camera; draw removes it before picking the next one so
     * the camera returns to its base.
     */
    private int shakeX;

    private int shakeY;

    public int shakeTimer = 0;

    public int backgroundColor = -1;

    /**
     * Offset of the screen centre point that clampCamera keeps the target near.
     */
    private static int scrollX = 0;

    private static int scrollY = 0;

    public int overlayColor = 0;

    /**
     * Allocated and filled in onEnter and dropped in onExit.
     */
    private int[] overlayPixels;

    /**
     * World pixel of the top-left screen corner; floating texts and the hero beam subtract it to
     * get screen positions.
     */
    public static int cameraX;

    public static int cameraY;

    public static int heroIndex;

    /**
     * Lets draw skip the floating text loop when no entry was alive on the previous frame.
     */
    private boolean hasFloatingText = false;

    /**
     * Rows of [life, kind, value, x, y, vx, vy]; a row with life 0 or less is free, and the table
     * grows by five rows when all are busy.
     */
    private int[][] floatingTexts = new int[10][7];

    /**
     * Set by setProgress and cleared at the end of each state-1 tick; while set, the combo payout
     * is four times larger.
     */
    private boolean progressDirty = false;

    public boolean progressVisible = false;

    /**
     * Hits counted by onComboHit; paid out as energy once comboTimer runs down to 0.
     */
    private int comboCount = 0;

    private int comboTimer = 0;

    /**
     * Top edge of the status bar, slid between -50 (hidden above the screen) and 0.
     */
    private short menuY = 0;

    /**
     * Animation counter for a growing HUD bar, running from -10 to 9 and then reset.
     */
    private int barGrowthStep = -10;

    public ByteSprite helperSprite;

    /**
     * Set when a purchase was confirmed without enough gold; decides whether dismissing the
     * message opens the GameMenu popup.
     */
    private boolean cannotAfford = false;

    public static boolean overlayVisible = false;

    private boolean purchasePending = false;

    public static boolean helperVisible = false;

    private boolean spareFlag = false;

    private ByteSprite monsterSprite;

    /**
     * Rows of four shorts; a row whose column 1 is 0 counts as free to updateBonusSlots.
     */
    public static short[][] bonusSlots = new short[5][4];

    /**
     * Number of wrapped prompt lines in tipLines; tipPending makes draw show the prompt and
     * pollMenuChoice clears it on confirm.
     */
    private byte tipLineCount = 0;

    private boolean tipPending = false;

    /**
     * Wrapped lines of the current prompt, with room for five lines.
     */
    private char[][] tipLines = new char[5][];

    private String[] menuLabels = new String[2];

    private GameDataLoader dataLoader;

    /**
     * Circular queue of 40 notice records; head equal to tail means empty, and queueAction refuses
     * a record when 39 are waiting.
     */
    private short[][] effectQueue;

    private byte queueHead = 0;

    private byte queueTail = 0;

    private int queueCount = 0;

    /**
     * Countdown before the head notice is dismissed; reset to 25 for each new head.
     */
    private byte queueTimer = 25;

    /**
     * Private so the only instance comes from getInstance.
     */
    private GameScene() {
        this.effectQueue = new short[40][];
        this.dataLoader = GameDataLoader.getInstance();
    }

    /**
     * Returns the index in items of the closest entry that can collide with target and can move,
     * or -1 when none qualifies; distances of 30000 or more are never picked, and on equal
     * distance the lower index wins because the comparison is strict.
     */
    public static int findNearestItem(BattleUnit target) {
        int bestDist = 30000;
        int bestIdx = -1;
        for (int idx = 0; idx < itemCount; ++idx) {
            if (BattleUnit.canCollide(target, items[idx]) && items[idx].canMove()) {
                int dist;
                if ((dist = target.distanceTo(items[idx])) < bestDist) {
                    bestIdx = idx;
                    bestDist = dist;
                }
            }
        }
        return bestIdx;
    }

    /**
     * Sets the screen centre offset used by clampCamera.
     */
    public static void setScrollOrigin(int scrollX, int scrollY) {
        GameScene.scrollX = scrollX;
        GameScene.scrollY = scrollY;
    }

    /**
     * Mode 0 clears every row equal to all four values, so duplicates are all removed; mode 1
     * stores the values in the first row whose column 1 is 0; other modes do nothing.
     */
    public static void updateBonusSlots(int slot0, int slot1, int mode, int slot2, int slot3) {
        switch (mode) {
            case 0:
                // Rows are compared on all four columns, so a row differing only in slot3 is kept.
                for (int i = 0; i < bonusSlots.length; ++i) {
                    if (bonusSlots[i][0] == slot0 && bonusSlots[i][1] == slot1 && bonusSlots[i][2] == slot2 && bonusSlots[i][3] == slot3) {
                        bonusSlots[i][0] = 0;
                        bonusSlots[i][1] = 0;
                        bonusSlots[i][2] = 0;
                        bonusSlots[i][3] = 0;
                    }
                }
                break;

            case 1:
                // A stored row with slot1 of 0 still looks free afterwards and can be overwritten
                // by the next mode-1 call.
                for (int i = 0; i < bonusSlots.length; ++i) {
                    if (bonusSlots[i][1] == 0) {
                        bonusSlots[i][0] = (short) slot0;
                        bonusSlots[i][1] = (short) slot1;
                        bonusSlots[i][2] = (short) slot2;
                        bonusSlots[i][3] = (short) slot3;
                        break;
                    }
                    // Reached only after row i was found busy, so on the last row this means every
                    // row is taken.
                    if (i == bonusSlots.length - 1) {
                        // no free slot left: grow the table and append
                        short[][] tempSlotsB = new short[bonusSlots.length + 5][4];
                        // The new row is written at the old length first; arraycopy then fills the
                        // lower rows with the old row arrays. Example: five busy rows give a
                        // ten-row table with the record at index 5.
                        tempSlotsB[bonusSlots.length][0] = (short) slot0;
                        tempSlotsB[bonusSlots.length][1] = (short) slot1;
                        tempSlotsB[bonusSlots.length][2] = (short) slot2;
                        tempSlotsB[bonusSlots.length][3] = (short) slot3;
                        System.arraycopy(bonusSlots, 0, tempSlotsB, 0, bonusSlots.length);
                        bonusSlots = tempSlotsB;
                        break;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws the background, then units and projectiles in one back-to-front pass. When
     * backgroundColor is 0 or more, the tile map is not drawn and that colour fills the screen.
     */
    private void drawWorld(Graphics graphics) {
        // drawIdx walks visibleUnitIds and projIdx walks the active projectile list during the
        // merge below.
        int drawIdx = 0;
        int projIdx = 0;
        // Both branches first fill the 640 by 360 screen so nothing from the previous frame shows
        // through.
        if (this.backgroundColor >= 0) {
            HudRenderer.drawColorRect(graphics, this.backgroundColor, 0, 0, 640, 360);
        } else {
            HudRenderer.drawColorRect(graphics, 0, 0, 0, 640, 360);
            // The tile map scrolls to the camera before its buffer is copied, so units drawn later
            // with the same camera line up with the tiles.
            TileMap.getInstance().setScrollPosition(cameraX, cameraY);
            TileMap.getInstance().drawBuffer(graphics, 0, 0);
        }
        // The projectile count is read once; the merge and the two tail loops use this snapshot.
        int projCount = ProjectilePool.getInstance().activeCount;
        ProjectilePool proj = ProjectilePool.getInstance();
        // merge the depth-sorted units and projectiles so both are drawn back to front
        while (drawIdx < visibleUnitCount && projIdx < projCount) {
            // Units are keyed by posY plus drawLayer times 1024, and projectiles by drawX plus
            // drawY, the same keys the two sorts use. A unit is drawn first only when its key is
            // strictly smaller, so on a tie the projectile goes first and the unit is drawn over
            // it. Both lists must already be sorted ascending or the merge draws out of order.
            if (units[this.visibleUnitIds[drawIdx]]
                .posY + (units[this.visibleUnitIds[drawIdx]]
                .drawLayer << 10) < proj
                .pool[proj
                .activeIndices[projIdx]]
                .posY + proj
                .pool[proj
                .activeIndices[projIdx]]
                .rate) {
                units[this.visibleUnitIds[drawIdx]]
                    .drawWithCamera(graphics);
                drawIdx++;
            } else {
                proj
                    .pool[proj
                    .activeIndices[projIdx]]
                    .draw(graphics);
                projIdx++;
            }
        }
        // Projectiles are exhausted here, so the remaining units are drawn in their sorted order.
        while (drawIdx < visibleUnitCount) {
            units[this.visibleUnitIds[
        drawIdx]].drawWithCamera(graphics);
            drawIdx++;
        }
        // Units are exhausted here, so the remaining projectiles are drawn in their sorted order.
        while (projIdx < projCount) {
            proj
                .pool[proj.activeIndices[projIdx]]
                .draw(graphics);
            projIdx++;
        }
    }

    /**
     * Draws the prompt built by showMessage: two panels, the wrapped lines spaced fontHeight + 2
     * apart, and two choice boxes 34 pixels apart with the box at menuChoice using style 5 and the
     * other style 6.
     */
    private void drawTips(Graphics graphics) {
        GameScreen.getInstance().drawStyledBox(graphics, 7, 232, 78, 176, 204, true);
        GameScreen.getInstance().drawStyledBox(graphics, 1, 240, 94, 160, 105, true);
        graphics.setColor(0xffffff);
        for (byte tipIdx = 0; tipIdx < this.tipLineCount; ++tipIdx) {
            graphics.drawChars(this.tipLines[tipIdx], 0, this.tipLines[tipIdx].length, 320, (KeyMap.fontHeight + 2) * tipIdx + 96, Graphics.TOP | Graphics.HCENTER);
        }
        for (byte i = 0; i < 2; ++i) {
            GameScreen.getInstance().drawStyledBox(graphics, i == this.menuChoice ? 5 : 6, 240, i * 34 + 205, 160, 24, true);
            graphics.setColor(0xffffff);
            graphics.drawString(this.menuLabels[i], 320, 217 - KeyMap.halfFontHeight + i * 34, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Keeps the target near the screen centre and the camera inside the map bounds.
    public static void clampCamera(int targetX, int targetY) {
        // A dead zone of 8 pixels each side of the centre lets the target move without scrolling.
        // Example: scrollX 0, cameraX 0, targetX 340: 340 exceeds 328, so cameraX becomes 340 - 8
        // - 320 = 12 and the target sits at 328 on screen.
        if (targetX - cameraX < scrollX + 320 - 8) {
            cameraX = targetX + 8 - (scrollX + 320);
        } else if (targetX - cameraX > scrollX + 320 + 8) {
            cameraX = targetX - 8 - (scrollX + 320);
        }
        // The vertical dead zone works the same way around scrollY + 180, keeping the target
        // between 172 and 188 below the camera.
        if (targetY - cameraY < scrollY + 180 - 8) {
            cameraY = targetY + 8 - (scrollY + 180);
        } else if (targetY - cameraY > scrollY + 180 + 8) {
            cameraY = targetY - 8 - (scrollY + 180);
        }
        // The camera is then clamped to 0..levelPixelWidth - 640; a level narrower than the screen
        // gives a negative limit, so cameraX falls to 0. Example: width 500 gives limit -140, and
        // cameraX becomes 0.
        cameraX = cameraX < 0 ? 0 : cameraX;
        cameraX = cameraX > TileMap.getInstance().levelPixelWidth - 640 ? TileMap.getInstance().levelPixelWidth - 640 > 0 ? TileMap.getInstance().levelPixelWidth - 640 : 0 : cameraX;
        // Same clamp vertically against levelPixelHeight - 360.
        cameraY = cameraY < 0 ? 0 : cameraY;
        cameraY = cameraY > TileMap.getInstance().levelPixelHeight - 360 ? TileMap.getInstance().levelPixelHeight - 360 > 0 ? TileMap.getInstance().levelPixelHeight - 360 : 0 : cameraY;
    }

    /**
     * Makes the next draw in state 1, 2, 3, 4, 6 or 7 call drawWorld once.
     */
    public static void requestRedraw() {
        needsRedraw = true;
    }

    /**
     * Creates the scene on first use; the constructor fetches the GameDataLoader instance.
     */
    public static GameScene getInstance() {
        if (instance == null) {
            instance = new GameScene();
        }
        return instance;
    }

    // Every other frame and after a removal: insertion-sort units by depth, then collect the
    // visible units and items.
    private void sortAndFilterUnits() {
        // Odd frames run the pass; an even frame runs it only after removeUnit set unitRemoved.
        if ((GameCanvas.frameCount & 1) != 0 || this.unitRemoved) {
            this.unitRemoved = false;
            short i;
            // Stable insertion sort on the same key the world merge uses (posY + drawLayer *
            // 1024). An out-of-order neighbour is moved back to just after the last entry whose
            // key is not greater, so equal keys keep their order. Example keys 5, 9, 7: 7 is moved
            // between 5 and 9.
            for (i = 0; i < unitCount - 1; i++) {
                // Only a neighbour pair out of order triggers the inner scan; a list already
                // sorted costs one comparison per entry.
                if (units[this.unitOrder[i]].posY + (units[this.unitOrder[i]].drawLayer << 10) > units[this.unitOrder[i + 1]].posY + (units[this.unitOrder[i + 1]].drawLayer << 10)) {
                    short v = this.unitOrder[i + 1];
                    // p scans leftwards from i for the first entry whose key does not exceed that
                    // of v; the entries after it shift right one place and v goes in behind it.
                    for (int p = i; p >= 0; --p) {
                        if (units[v].posY + (units[v].drawLayer << 10) >= units[this.unitOrder[p]].posY + (units[this.unitOrder[p]].drawLayer << 10)) {
                            for (int q = i + 1; q > p + 1; --q) {
                                this.unitOrder[q] = this.unitOrder[q - 1];
                            }
                            short[] s = this.unitOrder;
                            int n = p + 1;
                            s[n] = v;
                            break;
                        }
                        // No earlier key is small enough, so everything up to i shifts right and v
                        // becomes the first entry.
                        if (p == 0) {
                            for (int q = i + 1; q > p; --q) {
                                this.unitOrder[q] = this.unitOrder[q - 1];
                            }
                            this.unitOrder[p] = v;
                        }
                    }
                }
            }
            // The visible id lists are rebuilt only on odd frames as well, or after a removal. On
            // other frames the world is drawn from the lists built last.
            for (visibleUnitCount = 0, i = 0; i < unitCount; ++i) {
                // The visible list keeps unitOrder's depth order, which drawWorld's merge relies
                // on.
                if (units[this.unitOrder[i]].isOnScreen()) {
                    this.visibleUnitIds[visibleUnitCount++] = this.unitOrder[i];
                }
            }
            for (visibleItemCount = 0, i = 0; i < itemCount; ++i) {
                // Items are filtered in their array order; this list gets no depth sort.
                if (items[i].isOnScreen()) {
                    visibleItemIds[visibleItemCount++] = i;
                }
            }
        }
    }

    /**
     * Each call handles at most one key: 8 selects the first choice, 4 the second, and 4112
     * confirms. Returns the confirmed choice and hides the prompt, or -1 while nothing is
     * confirmed.
     */
    public final int pollMenuChoice() {
        if (GameCanvas.consumeKey(8)) {
            this.menuChoice = 0;
        } else if (GameCanvas.consumeKey(4)) {
            this.menuChoice = 1;
        } else if (GameCanvas.consumeKey(4112)) {
            this.tipPending = false;
            return this.menuChoice;
        }
        return -1;
    }

    /**
     * Kind -1 stops the effect and drops the particles. Otherwise timer sets the length in frames,
     * where -1 runs until stopped and 0 never draws, since draw only runs the effect while the
     * timer is positive or -1.
     */
    public final void setEffectMode(byte kind, int timer) {
        if (kind == -1) {
            this.effectTimer = 0;
            this.effectParticles = null;
        } else {
            this.effectTimer = timer;
            this.effectKind = kind;
            switch (this.effectKind) {
                case 0:
                    // Kind 0 starts with every life at 0, so draw spawns all 160 streaks on the
                    // first frame.
                    this.effectParticles = new short[160][4];
                    this.effectParam = 6;
                    break;

                case 1:
                    this.effectParticles = new short[160][5];
                    break;

                case 2:
                    // Kind 2 is seeded here so the screen starts full instead of filling in over
                    // the first frames.
                    this.effectParticles = new short[160][5];
                    this.effectParam = 6;
                    for (int i = 0; i < this.effectParticles.length; ++i) {
                        this.effectParticles[i][0] = (short) MathUtil.randomRange(300, 500);
                        this.effectParticles[i][1] = (short) MathUtil.randomRange(1, 5);
                        this.effectParticles[i][2] = (short) MathUtil.randomRange(0, 1000);
                        // A random 0..1000 is split between the top edge (x up to 640) and the
                        // right edge (y beyond it). Example: 800 gives x 640 and y 160; both are
                        // then jittered by up to 30.
                        this.effectParticles[i][3] = this.effectParticles[i][2] < 640 ? (short) 0 : (short) (this.effectParticles[i][2] - 640);
                        this.effectParticles[i][2] = this.effectParticles[i][2] > 640 ? (short) 640 : this.effectParticles[i][2];
                        this.effectParticles[i][3] = (short) (this.effectParticles[i][3] + MathUtil.randomRange(-30, 30));
                        this.effectParticles[i][2] = (short) (this.effectParticles[i][2] + MathUtil.randomRange(-30, 30));
                        // Column 4 starts at the size and acts as the wobble counter read in draw.
                        this.effectParticles[i][4] = this.effectParticles[i][1];
                    }
                    break;

                case 3:
                    // Kind 3 uses five beams.
                    this.effectParticles = new short[5][5];
                    this.effectParam = 6;
                    break;

                case 4:
                    this.effectParticles = new short[1][5];
                    // Kind 4 uses a single beam and keeps the timer so draw can spread the 12
                    // radius steps over it.
                    this.effectParam = timer;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Each stageData row of the chest variant is [kind, id, count]. Kind 9 adds count directly;
     * any other kind adds itemDefs[kind][id][2] * 20 * count. Example: value 15 and count 2 add
     * 600. The prompt is shown and state 3 handles the answer.
     */
    public final void beginPurchase(FlaggedSprite sprite) {
        this.purchasePending = true;
        this.pendingPurchase = sprite;
        this.purchaseCost = 0;
        for (int i = 0; i < GameDataLoader.stageData[sprite.variant].length; ++i) {
            short kind = GameDataLoader.stageData[sprite.variant][i][0];
            short itemId = GameDataLoader.stageData[sprite.variant][i][1];
            if (kind != 9) {
                this.purchaseCost = this.purchaseCost + GameData.itemDefs[kind][itemId][2] * 20 * GameDataLoader.stageData[sprite.variant][i][2];
            } else {
                this.purchaseCost += GameDataLoader.stageData[sprite.variant][i][2];
            }
        }
        showMessage("是否花费" + this.purchaseCost + "金钱开启神秘宝箱，获取强力隐藏装备", "是", "否");
        changeState(3);
    }

    /**
     * Renders the current state. World states 1 and 6 draw the world, effects, HUD or script
     * dialog, the pause title, overlay, prompt and notice queue in that order; the menu states
     * redraw the world only on request and paint their screen over it. Any open message or popup
     * is drawn last in every state.
     */
    @Override
    public final void draw(Graphics graphics) {
        switch (state) {
            case 0:
                GameScreen.getInstance();
                GameScreen.drawLoading(graphics, this.phase);
                break;

            // States 1 and 6 share the world, effect and queue drawing; only the inner switch
            // below tells them apart.
            case 1:
            case 6:
                // A pending redraw is served here as well, before the dialog check, so a dialog
                // frame still has the world behind it.
                if (needsRedraw) {
                    drawWorld(graphics);
                    needsRedraw = false;
                }
                // The dialog replaces the rest of this state's drawing; only the message and popup
                // overlays after the main switch still run.
                if (dialogOpen) {
                    GameScreen.getInstance().paint(graphics);
                    break;
                }
                // Odd frames pick a new offset of -1..1 horizontally and 3..4 vertically, even
                // frames mirror it, so the camera shakes about its base point for shakeTimer
                // frames.
                if (this.shakeTimer > 0) {
                    cameraX -= this.shakeX;
                    cameraY -= this.shakeY;
                    if ((GameCanvas.frameCount & 0x1) == 1) {
                        this.shakeX = MathUtil.randomRange(-1, 1);
                        this.shakeY = MathUtil.randomRange(3, 4);
                    } else {
                        this.shakeX = -this.shakeX;
                        this.shakeY = -this.shakeY;
                    }
                    cameraX += this.shakeX;
                    cameraY += this.shakeY;
                    this.shakeTimer--;
                }
                // The story screen takes over; world, effects and HUD are skipped.
                if (GameScreen.storyActive) {
                    GameScreen.getInstance().paintStory(graphics);
                    break;
                }
                HudRenderer.drawColorRect(graphics, 0, 0, 640, 360, 0);
                drawWorld(graphics);
                // Each live text is drawn relative to the camera, moved by its velocity and loses
                // one frame of life; the flag stays set while any entry was alive at the start of
                // this frame.
                if (this.hasFloatingText) {
                    this.hasFloatingText = false;
                    for (int i = 0; i < this.floatingTexts.length; i++) {
                        if (this.floatingTexts[i][0] > 0) {
                            HudRenderer.drawFloatingNumber(graphics, this.floatingTexts[i][1], this.floatingTexts[i][2], this.floatingTexts[i][3] - cameraX, this.floatingTexts[i][4] - cameraY);
                            this.floatingTexts[i][3] += this.floatingTexts[i][5];
                            this.floatingTexts[i][4] += this.floatingTexts[i][6];
                            this.floatingTexts[i][0]--;
                            this.hasFloatingText = true;
                        }
                    }
                }
                // Effect particles are in screen coordinates and are updated while they are drawn,
                // so effects advance once per drawn frame.
                if (this.effectTimer > 0 || this.effectTimer == -1) {
                    // Beam colours from outer to inner; kinds 3 and 4 draw four nested bars, each
                    // narrower than the last.
                    int[] trailColors = {0xf7a54a, 0xffe75a, 0xffffde, 0xffffff};
                    switch (this.effectKind) {
                        // Streaks with columns [life, x, y, length]. Each spawns on the top or
                        // right edge with life 13..17 and length 4..20, and falls down-left until
                        // it leaves the screen or its life runs out.
                        case 0:
                            graphics.setColor(0xffffff);
                            for (int i = 0; i < this.effectParticles.length; ++i) {
                                if (this.effectParticles[i][0] == 0) {
                                    // Same edge split as in setEffectMode: a random value past 640
                                    // moves onto the right edge with y equal to the excess.
                                    this.effectParticles[i][0] = (short) MathUtil.randomRange(13, 17);
                                    this.effectParticles[i][1] = (short) MathUtil.randomRange(0, 1000);
                                    this.effectParticles[i][2] = (short) (this.effectParticles[i][1] - 640);
                                    this.effectParticles[i][2] = this.effectParticles[i][2] < 0 ? (short) 0 : this.effectParticles[i][2];
                                    this.effectParticles[i][1] -= this.effectParticles[i][2];
                                    this.effectParticles[i][3] = (short) MathUtil.randomRange(4, 20);
                                } else if (this.effectParticles[i][2] > 360 || this.effectParticles[i][1] < 0) {
                                    this.effectParticles[i][0] = 0;
                                } else {
                                    // For the last four frames the streak becomes a widening
                                    // ellipse of width (length >> life) * 2. Example: length 16
                                    // gives widths 2, 4, 8 and 16 at lives 4, 3, 2, 1.
                                    if (this.effectParticles[i][0] < 5) {
                                        graphics.drawArc(this.effectParticles[i][1] - (this.effectParticles[i][3] >> this.effectParticles[i][0]), this.effectParticles[i][2] - (this.effectParticles[i][3] >> this.effectParticles[i][0] >> 1), this.effectParticles[i][3] >> this.effectParticles[i][0] << 1, this.effectParticles[i][3] >> this.effectParticles[i][0], 0, 360);
                                    } else {
                                        // The line slants by length * effectParam / 16 across and
                                        // length up. Example: length 16 with effectParam 6 draws 6
                                        // across and 16 up, then the streak moves 12 left and 32
                                        // down.
                                        graphics.drawLine(this.effectParticles[i][1], this.effectParticles[i][2], this.effectParticles[i][1] + (this.effectParticles[i][3] * this.effectParam >> 4), this.effectParticles[i][2] - this.effectParticles[i][3]);
                                        this.effectParticles[i][1] -= this.effectParticles[i][3] * this.effectParam >> 3;
                                        this.effectParticles[i][2] += this.effectParticles[i][3] << 1;
                                    }
                                    this.effectParticles[i][0]--;
                                }
                            }
                            break;

                        // Drops with columns [life, size, x, y, wobble counter]. Each lives 45
                        // frames, starts above the screen, and falls by its size each frame.
                        case 1:
                            for (int i = 0; i < this.effectParticles.length; ++i) {
                                if (this.effectParticles[i][0] == 0) {
                                    this.effectParticles[i][0] = 45;
                                    this.effectParticles[i][1] = (short) MathUtil.randomRange(4, 8);
                                    this.effectParticles[i][2] = (short) MathUtil.randomRange(-80, 720);
                                    this.effectParticles[i][3] = (short) MathUtil.randomRange(-90, 0);
                                    this.effectParticles[i][4] = this.effectParticles[i][1];
                                } else {
                                    this.effectParticles[i][3] += this.effectParticles[i][1];
                                    // The counter starts at the size, which is 4 or more, so the
                                    // first frame jitters; after that it jitters every fourth
                                    // frame by up to twice the size.
                                    if (this.effectParticles[i][4] > 2) {
                                        this.effectParticles[i][2] += MathUtil.randomRange(-this.effectParticles[i][1] << 1, this.effectParticles[i][1] << 1);
                                        this.effectParticles[i][4] = 0;
                                    } else {
                                        this.effectParticles[i][4]++;
                                    }
                                    graphics.setColor(0x5555ff);
                                    graphics.fillArc(this.effectParticles[i][2] - (this.effectParticles[i][1] >> 1), this.effectParticles[i][3] - (this.effectParticles[i][1] >> 1), this.effectParticles[i][1], this.effectParticles[i][1], 0, 360);
                                    graphics.setColor(0xffffff);
                                    // The inner white disc has diameter size - 2 - size / 8.
                                    // Example: size 8 gives 5, size 4 gives 2.
                                    this.effectParam = (byte) (this.effectParticles[i][1] - 2 - (this.effectParticles[i][1] >> 3));
                                    graphics.fillArc(this.effectParticles[i][2] - (this.effectParam >> 1), this.effectParticles[i][3] - (this.effectParam >> 1), this.effectParam, this.effectParam, 0, 360);
                                    this.effectParticles[i][0]--;
                                    if (this.effectParticles[i][3] > 360 || this.effectParticles[i][2] < 0 || this.effectParticles[i][2] > 640) {
                                        this.effectParticles[i][0] = 0;
                                    }
                                }
                            }
                            break;

                        // Motes with columns [life, size, x, y, wobble counter] and a life of
                        // 300..500 frames. Each drifts left by size * 3 / 8 and down by size / 2
                        // each frame. Example: size 4 drifts 1 left and 2 down.
                        case 2:
                            for (int i = 0; i < this.effectParticles.length; ++i) {
                                if (this.effectParticles[i][0] == 0) {
                                    this.effectParticles[i][0] = (short) MathUtil.randomRange(300, 500);
                                    this.effectParticles[i][1] = (short) MathUtil.randomRange(1, 5);
                                    this.effectParticles[i][2] = (short) MathUtil.randomRange(0, 1000);
                                    this.effectParticles[i][3] = this.effectParticles[i][2] < 640 ? (short) 0 : (short) (this.effectParticles[i][2] - 640);
                                    this.effectParticles[i][2] = this.effectParticles[i][2] > 640 ? (short) 640 : this.effectParticles[i][2];
                                    this.effectParticles[i][4] = this.effectParticles[i][1];
                                } else {
                                    // Sizes 3..5 jitter from the start; smaller sizes count up to
                                    // 3 first and then jitter every frame, by up to size * 6 / 8
                                    // (3 for size 4).
                                    if (this.effectParticles[i][4] > 2) {
                                        this.effectParticles[i][2] += MathUtil.randomRange(-(this.effectParticles[i][1] * 6 >> 3), this.effectParticles[i][1] * 6 >> 3);
                                    } else {
                                        this.effectParticles[i][4]++;
                                    }
                                    this.effectParticles[i][2] = (short) (this.effectParticles[i][2] - (this.effectParticles[i][1] * 3 >> 3));
                                    this.effectParticles[i][3] += this.effectParticles[i][1] >> 1;
                                    this.effectParticles[i][0]--;
                                    switch (MathUtil.randomRange(0, 2)) {
                                        case 0:
                                            graphics.setColor(0xc178c5);
                                            break;

                                        case 1:
                                            graphics.setColor(0x6b5895);
                                            break;

                                        case 2:
                                            graphics.setColor(0x8965b7);
                                            break;

                                        default:
                                            break;
                                    }
                                    // The two rectangles form a small plus sign; its colour is
                                    // chosen at random from three each frame.
                                    graphics.fillRect(this.effectParticles[i][2] + (this.effectParticles[i][1] >> 2), this.effectParticles[i][3], this.effectParticles[i][1] >> 1, this.effectParticles[i][1]);
                                    graphics.fillRect(this.effectParticles[i][2], this.effectParticles[i][3] + (this.effectParticles[i][1] >> 2), this.effectParticles[i][1], this.effectParticles[i][1] >> 1);
                                    if (this.effectParticles[i][2] < -20 || (this.effectParticles[i][3] > 375)) {
                                        this.effectParticles[i][0] = 0;
                                    }
                                }
                            }
                            break;

                        // Vertical beams with columns [life, x, frame counter]. Each beam's x is
                        // drawn at spawn from a range that depends on its index.
                        case 3:
                            for (int i = 0; i < this.effectParticles.length; i++) {
                                if (this.effectParticles[i][0] == 0) {
                                    this.effectParticles[i][0] = (short) MathUtil.randomRange(i, 5);
                                    this.effectParticles[i][1] = (short) MathUtil.randomRange((i * 320 / this.effectParticles.length) + 160, 480 - ((this.effectParticles.length - i + 1) * 320 / this.effectParticles.length));
                                } else {
                                    // The counter runs 1..4, so the life drops every fourth frame.
                                    if (this.effectParticles[i][2] == 4) {
                                        this.effectParticles[i][0]--;
                                        this.effectParticles[i][2] = 0;
                                    }
                                    this.effectParticles[i][2]++;
                                    // The half-width halves as life drops: life 3 gives 12, life 2
                                    // gives 6, life 1 gives 3; the bars span the full screen
                                    // height.
                                    int width = 12 >> 3 - this.effectParticles[i][0];
                                    for (int j = 0; j < 4; j++) {
                                        graphics.setColor(trailColors[j]);
                                        graphics.fillRect(this.effectParticles[i][1] - (width - j), 0, width - j << 1, 360);
                                    }
                                }
                            }
                            break;

                        // One beam on the hero, vertical when the hero's direction is 0 or 1 and
                        // horizontal otherwise; the direction is read every frame, so the beam
                        // follows a turn.
                        case 4:
                            for (int i = 0; i < this.effectParticles.length; ++i) {
                                if (this.effectParticles[i][0] == 0) {
                                    if (GameState.hero.direction == 0 || GameState.hero.direction == 1) {
                                        this.effectParticles[i][0] = 12;
                                        this.effectParticles[i][1] = (short) (GameState.hero.posX - cameraX);
                                    } else {
                                        this.effectParticles[i][0] = 12;
                                        this.effectParticles[i][1] = (short) (GameState.hero.posY - 12 - cameraY);
                                    }
                                } else {
                                    // The radius starts at 12 and drops every effectParam / 12
                                    // frames. Example: timer 120 drops it every 10 frames,
                                    // reaching 0 as the timer ends; at 0 the beam respawns on the
                                    // hero.
                                    if (this.effectParticles[i][2] == this.effectParam / 12) {
                                        this.effectParticles[i][0]--;
                                        this.effectParticles[i][2] = 0;
                                    }
                                    this.effectParticles[i][2]++;
                                    short radius = this.effectParticles[i][0];
                                    for (int j = 0; j < 4; j++) {
                                        graphics.setColor(trailColors[j]);
                                        if (GameState.hero.direction == 0 || GameState.hero.direction == 1) {
                                            graphics.fillRect(this.effectParticles[i][1] - (radius - j), 0, radius - j << 1, 360);
                                        } else {
                                            graphics.fillRect(0, this.effectParticles[i][1] - (radius - j), 640, radius - j << 1);
                                        }
                                    }
                                }
                            }
                            break;

                        default:
                            break;
                    }
                    // Only a positive timer counts down; at 0 the particles are dropped and later
                    // frames skip the effect.
                    if (this.effectTimer > 0 && --this.effectTimer == 0) {
                        this.effectParticles = null;
                    }
                }
                // Play state draws the HUD; script state 6 draws the script dialog instead.
                switch (state) {
                    case 1:
                        // Example: value 30 of max 60 fills 30 * 606 / 60 = 303 pixels of the bar.
                        if (this.progressVisible) {
                            int fillColor = 0xf23a1f;
                            int fillColorAlt = 0x9d2719;
                            if (this.progressKind == 1) {
                                fillColor = 65280;
                                fillColorAlt = 65280;
                            }
                            graphics.setColor(0);
                            graphics.drawRect(16, 312, 607, 4);
                            graphics.setColor(0x444444);
                            graphics.fillRect(17, 313, 606, 3);
                            graphics.setColor(fillColor);
                            graphics.fillRect(17, 313, this.progressValue * 606 / this.progressMax, 1);
                            graphics.setColor(fillColorAlt);
                            graphics.fillRect(17, 314, this.progressValue * 606 / this.progressMax, 2);
                        }
                        // The combo counter stays on screen while hits are counted; it disappears
                        // once the payout resets comboCount.
                        if (this.comboCount > 0) {
                            GameDataLoader.uiImage.drawPartsAt(graphics, 12, 640, 121);
                            HudRenderer.drawNumber(graphics, this.comboCount, 605, 89, 6, 24);
                        }
                        // slide the status bar out of the way when the hero is near the top
                        if (GameState.hero.posY - cameraY > 80) {
                            // 6 pixels a frame, so the bar needs about nine frames to slide fully
                            // in or out.
                            this.menuY = (short) (this.menuY + 6);
                            this.menuY = this.menuY > 0 ? (short) 0 : this.menuY;
                        } else {
                            this.menuY = (short) (this.menuY - 6);
                            this.menuY = this.menuY < -50 ? (short) -50 : this.menuY;
                        }
                        // Each HUD bar part is drawn through a clip rectangle whose width gives
                        // its fill; the first clip limits drawing to the 45-pixel band of the
                        // status bar.
                        HudRenderer.setClipEnabled(true);
                        HudRenderer.setClipRect(0, this.menuY, 640, 45);
                        if (GameScreen.barGrowing) {
                            GameScreen.bloodEffectImage.drawCycle(graphics, GameScreen.growingBar, 110, GameScreen.growingBar * 6 + 12);
                            if (GameScreen.growingBar == 0 && this.barGrowthStep >= 0) {
                                // While barGrowthStep runs 0..9, the segment for
                                // growingBar is drawn one 20-pixel step short and then grows 2
                                // pixels a frame. Example: upgradeLevels[0] = 3 gives 98 + 2 * value
                                // instead of 118. For values -10..-1 it is drawn at full length.
                                GameDataLoader.uiImage.drawPartsAt(graphics, 10, (GameState.upgradeLevels[0] - 1) * 20 + 58 + (this.barGrowthStep << 1), this.menuY);
                            } else {
                                GameDataLoader.uiImage.drawPartsAt(graphics, 10, GameState.upgradeLevels[0] * 20 + 58, this.menuY);
                            }
                            if (GameScreen.growingBar == 1 && this.barGrowthStep >= 0) {
                                GameDataLoader.uiImage.drawPartsAt(graphics, 11, (GameState.upgradeLevels[1] - 1) * 20 + 58 + (this.barGrowthStep << 1), this.menuY);
                            } else {
                                GameDataLoader.uiImage.drawPartsAt(graphics, 11, GameState.upgradeLevels[1] * 20 + 58, this.menuY);
                            }
                            this.barGrowthStep++;
                            // One full run of the animation is 20 drawn frames, from -10 to 9.
                            // After that the value is reset and GameScreen.barGrowing is cleared.
                            if (this.barGrowthStep >= 10) {
                                this.barGrowthStep = -10;
                                GameScreen.barGrowing = false;
                            }
                        } else {
                            GameDataLoader.uiImage.drawPartsAt(graphics, 10, GameState.upgradeLevels[0] * 20 + 58, this.menuY);
                            GameDataLoader.uiImage.drawPartsAt(graphics, 11, GameState.upgradeLevels[1] * 20 + 58, this.menuY);
                        }
                        // HUD part 0 is drawn at x 118, the left edge shared by the HP, energy and
                        // experience clips below.
                        GameDataLoader.uiImage.drawPartsAt(graphics, 0, 118, this.menuY);
                        HudRenderer.drawNumber(graphics, GameState.level, 76, this.menuY + 17, 1, 17);
                        if (GameScreen.barGrowing) {
                            if (GameScreen.growingBar == 0 && this.barGrowthStep >= 0) {
                                // The HP clip width is the bar length for the current counter
                                // times hp / getStat(7), so getStat(7) must not be 0. Example:
                                // upgradeLevels[0] = 2, hp 50 of 100 gives (40 + 60) * 50 / 100 = 50
                                // pixels.
                                HudRenderer.setClipRect(118, this.menuY + 9, ((GameState.upgradeLevels[0] - 1) * 20 + 60 + (this.barGrowthStep << 1)) * GameState.hero.hp / GameState.hero.getStat((byte) 7), 7);
                                GameDataLoader.uiImage.drawPartsAt(graphics, 1, 118, this.menuY);
                            } else {
                                HudRenderer.setClipRect(118, this.menuY + 9, (GameState.upgradeLevels[0] * 20 + 60) * GameState.hero.hp / GameState.hero.getStat((byte) 7), 7);
                                GameDataLoader.uiImage.drawPartsAt(graphics, 1, 118, this.menuY);
                            }
                            if (GameScreen.growingBar == 1 && this.barGrowthStep >= 0) {
                                // The energy clip uses the same growth offset as HP but a base
                                // length of 39 and energy / maxEnergy, so maxEnergy must not be 0.
                                HudRenderer.setClipRect(118, this.menuY + 9 + 8, ((GameState.upgradeLevels[1] - 1) * 20 + 39 + (this.barGrowthStep << 1)) * GameState.energy / GameState.maxEnergy, 4);
                                GameDataLoader.uiImage.drawPartsAt(graphics, 2, 118, this.menuY);
                            } else {
                                HudRenderer.setClipRect(118, this.menuY + 9 + 8, (GameState.upgradeLevels[1] * 20 + 39) * GameState.energy / GameState.maxEnergy, 4);
                                GameDataLoader.uiImage.drawPartsAt(graphics, 2, 118, this.menuY);
                            }
                        } else {
                            // Without the growth animation both bars use their full length for the
                            // current upgrade level.
                            HudRenderer.setClipRect(118, this.menuY + 9, (GameState.upgradeLevels[0] * 20 + 60) * GameState.hero.hp / GameState.hero.getStat((byte) 7), 7);
                            GameDataLoader.uiImage.drawPartsAt(graphics, 1, 118, this.menuY);
                            HudRenderer.setClipRect(118, this.menuY + 9 + 8, (GameState.upgradeLevels[1] * 20 + 39) * GameState.energy / GameState.maxEnergy, 4);
                            GameDataLoader.uiImage.drawPartsAt(graphics, 2, 118, this.menuY);
                        }
                        // Experience fills 77 pixels at experience == nextLevelCost(); the cost must not
                        // be 0.
                        HudRenderer.setClipRect(118, this.menuY + 9 + 16, GameState.experience * 77 / GameState.nextLevelCost(), 2);
                        GameDataLoader.uiImage.drawPartsAt(graphics, 3, 118, this.menuY);
                        HudRenderer.setClipEnabled(false);
                        // Column 2 of each of the first five slots counts down once per drawn play
                        // frame and stops at 0.
                        for (int i = 0; i < 5; i++) {
                            if (GameState.slots[i][2] > 0) {
                                GameState.slots[i][2]--;
                            }
                        }
                        if (state == 1) {
                            this.monsterSprite.drawFrames(graphics);
                            this.monsterSprite.advanceTick();
                        }
                        // The helper gauge width is 62 plus the right share minus the left share
                        // of 52 pixels, plus up to 3 of jitter. Example: counters 3 and 1 give
                        // shares 39 and 13, width 36. When the total is 0 the division is skipped.
                        if (helperVisible && this.helperSprite != null) {
                            this.helperSprite.drawSequence(graphics, 0, 320, 90);
                            HudRenderer.setClipEnabled(true);
                            int total = GameDataLoader.variables[222] + GameDataLoader.variables[221];
                            int helperLeft = GameDataLoader.variables[221] * 52 * 100;
                            int helperRight = GameDataLoader.variables[222] * 52 * 100;
                            if (total > 0) {
                                helperLeft = helperLeft / total / 100;
                                helperRight = helperRight / total / 100;
                            }
                            HudRenderer.setClipRect(258, 72, helperRight - helperLeft + MathUtil.randomRange(-3, 3) + 62, 16);
                            this.helperSprite.drawSequence(graphics, 1, 320, 90);
                            HudRenderer.setClipEnabled(false);
                        }
                        break;

                    case 6:
                        ScriptRunner2.getInstance().drawDialog(graphics);
                        break;

                    default:
                        break;
                }
                // The pause title, overlay colour, prompt and notice box are drawn in this order
                // over the HUD, so the notice box is on top.
                if (paused) {
                    TextDialog.getInstance().drawTitle(graphics);
                }
                if (overlayVisible) {
                    HudRenderer.drawColorRect(graphics, this.overlayColor, 0, 0, 640, 360);
                }
                if (this.tipPending) {
                    drawTips(graphics);
                }
                if (this.queueHead != this.queueTail) {
                    GameScreen.getInstance().drawStyledBox(graphics, 28, 260, 304, 120, 20, true);
                    // Column 0 of the head record picks the layout: kinds 0-3, 6 and 7 draw a
                    // fixed text, kind 4 an item name and a count, and kind 5 a number.
                    switch (this.effectQueue[this.queueHead][0]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                            HudRenderer.drawGlyphRow(graphics, GameScreen.texts[13][this.effectQueue[this.queueHead][0]], 0, 320, 314, 2);
                            break;

                        case 4:
                            HudRenderer.drawGlyphRow(graphics, GameScreen.texts[13][4], 0, 270, 314, 1);
                            GameScreen.getInstance();
                            GameScreen.drawItemName(graphics, this.effectQueue[this.queueHead][1], this.effectQueue[this.queueHead][2], 306, 314, 1);
                            // The count is placed right after the item name, at 12 pixels per
                            // character of the name.
                            HudRenderer.drawGlyphAligned(graphics, 3, GameData.itemNames[this.effectQueue[this.queueHead][1]][this.effectQueue[this.queueHead][2]].length * 12 + 306, 314, 1, 6);
                            HudRenderer.drawNumber(graphics, this.effectQueue[this.queueHead][3], GameData.itemNames[this.effectQueue[this.queueHead][1]][this.effectQueue[this.queueHead][2]].length * 12 + 313, 314, 1, 6);
                            break;

                        case 5:
                            HudRenderer.drawGlyphRow(graphics, GameScreen.texts[13][5], 0, 270, 314, 1);
                            HudRenderer.drawNumber(graphics, this.effectQueue[this.queueHead][1], 330, 314, 1, 6);
                            break;

                        default:
                            break;
                    }
                    // Number of waiting records, with wrap-around; when tail is behind head the
                    // array length is added.
                    if (this.queueTail > this.queueHead) {
                        this.queueCount = this.queueTail - this.queueHead;
                    } else {
                        this.queueCount = this.queueTail + this.effectQueue.length - this.queueHead;
                    }
                    // the more entries are waiting, the faster the current one is dismissed
                    this.queueTimer = (byte) (this.queueTimer - (this.queueCount > 25 ? 25 : this.queueCount));
                    if (this.queueTimer < 0) {
                        // The head wraps to 0 after the last of the 40 slots.
                        this.queueHead = (byte) (++this.queueHead < this.effectQueue.length ? this.queueHead : 0);
                        this.queueTimer = 25;
                    }
                }
                break;

            // Screen state 2 shows the frozen world once, then GameScreen paints over it every
            // frame.
            case 2:
                if (needsRedraw) {
                    drawWorld(graphics);
                    needsRedraw = false;
                }
                GameScreen.getInstance().paint(graphics);
                break;

            // Prompt state 3 keeps the frozen world and draws the purchase or other prompt; any
            // message or popup is drawn after the switch.
            case 3:
                if (needsRedraw) {
                    drawWorld(graphics);
                    needsRedraw = false;
                }
                if (this.tipPending) {
                    drawTips(graphics);
                }
                break;

            case 4:
                if (needsRedraw) {
                    drawWorld(graphics);
                    needsRedraw = false;
                }
                break;

            case 7:
                if (needsRedraw) {
                    drawWorld(graphics);
                    needsRedraw = false;
                }
                GameScreen.getInstance().paintSystemMenu(graphics);
                break;

            default:
                break;
        }
        // These overlays run after the state switch, so they appear over every state, including
        // loading.
        if (messageOpen) {
            TextDialog.getInstance().render(graphics);
        }
        if (popupOpen) {
            GameMenu.getInstance().render(graphics);
        }
    }

    // Wraps the text into lines of at most 152 pixels and opens a two-choice prompt.
    public final void showMessage(String text, String yesLabel, String noLabel) {
        // A line ends before the character that pushes its width past 152, and that character
        // starts the next line. Example: 20-pixel characters give seven per line, since the eighth
        // would make 160. Empty text leaves tipLineCount at 0.
        char[] chars = text.toCharArray();
        this.tipLineCount = 0;
        for (int lineStart = 0, lineWidth = 0, i = 0; i < chars.length; i++) {
            lineWidth += KeyMap.font.charWidth(chars[i]);
            if (lineWidth > 152) {
                this.tipLines[this.tipLineCount] = new char[i - lineStart];
                for (int k = 0; k < this.tipLines[this.tipLineCount].length; k++) {
                    this.tipLines[this.tipLineCount][k] = chars[lineStart + k];
                }
                lineWidth = KeyMap.font.charWidth(chars[i]);
                lineStart = i;
                this.tipLineCount++;
            }
            // The last character always closes the final line, including a line begun by a wrap at
            // that same character.
            if (i == chars.length - 1) {
                this.tipLines[this.tipLineCount] = new char[i - lineStart + 1];
                for (int k = 0; k < this.tipLines[this.tipLineCount].length; k++) {
                    this.tipLines[this.tipLineCount][k] = chars[lineStart + k];
                }
                this.tipLineCount++;
            }
        }
        // The first choice is preselected, and tipPending makes draw show the prompt until
        // pollMenuChoice confirms or the caller clears it.
        this.menuLabels[0] = yesLabel;
        this.menuLabels[1] = noLabel;
        this.menuChoice = 0;
        this.tipPending = true;
    }

    /**
     * Appends a notice record by reference at the tail. With 39 records waiting the new one is
     * dropped. An empty queue computes as 40 here, which is not 39, so it accepts the record.
     */
    public final void queueAction(short[] actions) {
        if (this.queueTail > this.queueHead) {
            this.queueCount = this.queueTail - this.queueHead;
        } else {
            this.queueCount = this.queueTail + this.effectQueue.length - this.queueHead;
        }
        if (this.queueCount != this.effectQueue.length - 1) {
            this.effectQueue[this.queueTail] = actions;
            this.queueTail = (byte) (++this.queueTail < this.effectQueue.length ? this.queueTail : 0);
        }
    }

    /**
     * Every path clears keyState before storing the new state, so a key pressed in the old state
     * is not seen by the new one.
     */
    public final void changeState(int newState) {
        switch (newState) {
            case 0:
                // Entering loading clears the hero's status, restarts the phase counter, picks a
                // random tip and loads the loading sprite.
                GameState.hero.clearStatus();
                this.phase = (byte) 0;
                tipIndex = (byte) MathUtil.randomRange(0, tips.length - 1);
                GameScreen.loadingSprite = ByteSprite.loadFromFile("/u/loading");
                break;

            case 2:
                GameScreen.getInstance().reset();
                break;

            case 6:
                // Entering script state 6 while GameState is in state 1 or 3 first resets
                // GameState to 0.
                switch (GameState.state) {
                    case 1:
                    case 3:
                        GameState.getInstance().setState((byte) 0);
                        GameCanvas.keyState = 0;
                        state = (byte) newState;
                        return;

                    default:
                        break;
                }
                GameCanvas.keyState = 0;
                state = (byte) newState;
                return;

            default:
                break;
        }
        GameCanvas.keyState = 0;
        state = (byte) newState;
    }

    /**
     * Value is capped at 99999. The first free row (life 0 or less) is used. If all are busy the
     * table grows by five, keeping the old row arrays, and the first new row is used. Example: ten
     * busy rows grow to fifteen and row 10 takes the text.
     */
    public final void addFloatingText(int life, int kind, int value, int x, int y, int vx, int vy) {
        this.hasFloatingText = true;
        if (value > 99999) {
            value = 99999;
        }
        for (int i = 0; i < this.floatingTexts.length; i++) {
            if (this.floatingTexts[i][0] > 0) {
                if (i == this.floatingTexts.length - 1) {
                    // all entries busy: grow the table and use the first new entry
                    int[][] temp = new int[this.floatingTexts.length + 5][7];
                    for (int j = 0; j < this.floatingTexts.length; j++) {
                        temp[j] = this.floatingTexts[j];
                    }
                    this.floatingTexts = temp;
                    this.floatingTexts[i + 1][0] = life;
                    this.floatingTexts[i + 1][1] = kind;
                    this.floatingTexts[i + 1][2] = value;
                    this.floatingTexts[i + 1][3] = x;
                    this.floatingTexts[i + 1][4] = y;
                    this.floatingTexts[i + 1][5] = vx;
                    this.floatingTexts[i + 1][6] = vy;
                    break;
                }
            } else {
                this.floatingTexts[i][0] = life;
                this.floatingTexts[i][1] = kind;
                this.floatingTexts[i][2] = value;
                this.floatingTexts[i][3] = x;
                this.floatingTexts[i][4] = y;
                this.floatingTexts[i][5] = vx;
                this.floatingTexts[i][6] = vy;
                break;
            }
        }
    }

    /**
     * Shows the progress bar from the next draw in state 1; progressDirty also makes the next
     * combo payout four times larger.
     */
    public final void setProgress(int value, int kind, int max) {
        this.progressValue = value;
        this.progressMax = max;
        this.progressKind = kind;
        this.progressVisible = true;
        this.progressDirty = true;
    }

    /**
     * An item is first removed from items, with the tail shifted down one place. It is then
     * removed from units, released, and the unit lists are rebuilt at once. A sprite not found in
     * units leaves the order lists untouched.
     */
    public final void removeUnit(Sprite unit) {
        short i;
        if (unit.isItem) {
            for (i = 0; i < itemCount; ++i) {
                if (items[i] == unit) {
                    // Example: removing index 2 of 5 moves entries 3 and 4 to 2 and 3, nulls slot
                    // 4 and leaves itemCount at 4.
                    System.arraycopy(items, i + 1, items, i, itemCount - i - 1);
                    items[--itemCount] = null;
                    break;
                }
            }
        }
        for (i = 0; i < unitCount; ++i) {
            if (unit == units[i]) {
                unit.release();
                System.arraycopy(units, i + 1, units, i, unitCount - i - 1);
                units[--unitCount] = null;
                // Removing a unit shifts every later unit down one index, so the order table is
                // reset to identity over the new count. The call below re-sorts and refilters it
                // on any frame, so no visible id is left past the new counts.
                for (i = 0; i < unitCount; ++i) {
                    // With unitRemoved set, the call below re-sorts and refilters even on an even
                    // frame.
                    this.unitOrder[i] = i;
                }
                this.unitRemoved = true;
                sortAndFilterUnits();
                return;
            }
        }
    }

    /**
     * Releases the overlay buffer, the stage data and the tile map; a later onEnter reallocates
     * the buffer and reloads through state 0.
     */
    @Override
    public final void onExit() {
        this.overlayPixels = null;
        GameDataLoader.getInstance().releaseStage();
        TileMap.getInstance().release();
    }

    /**
     * Advances one frame of logic for the current state. Loading walks phases 0 to 10, one per
     * frame. Play ticks the game, camera, scripts, combo payout and projectiles. The prompt and
     * game-over states react to keys, and the script state runs the script and animates every
     * unit.
     */
    @Override
    public final void nextFrame() {
        int i = 0;
        switch (state) {
            case 0:
                // stage loading runs one step per frame
                switch (this.phase) {
                    case 0:
                        // Phase 0 lifts the frame limit and stops effects, music and camera shake
                        // before the old stage is released.
                        GameCanvas.setFrameUnlimited(true);
                        setEffectMode((byte) -1, 0);
                        BgmPlayer.stop();
                        GameDataLoader.clearCache();
                        this.dataLoader.releaseStage();
                        GameCanvas.keyState = 0;
                        this.shakeTimer = 0;
                        break;

                    case 1:
                        GameCanvas.getInstance().resetMemory();
                        break;

                    case 2:
                        // Phase 2 loads the data of GameDataLoader.curLevel and resets key
                        // mapping, step size and background colour.
                        GameDataLoader.setCurrentStage(GameDataLoader.curLevel);
                        this.dataLoader.loadAllData();
                        KeyMap.reset();
                        Sprite.defaultStep = 8;
                        this.backgroundColor = -1;
                        break;

                    case 3:
                        this.dataLoader.loadWorld(GameDataLoader.curLevel);
                        break;

                    case 4:
                        GameDataLoader.setPlayerState(GameDataLoader.curLevel);
                        // The order lists are sized from units, so units must already hold the
                        // stage's sprites loaded in phase 3; unitOrder starts as the identity.
                        visibleUnitCount = unitCount;
                        this.unitOrder = new short[units.length];
                        this.visibleUnitIds = new short[units.length];
                        for (short idx = 0; idx < unitCount; ++idx) {
                            this.unitOrder[idx] = idx;
                        }
                        GameDataLoader.loadEffect();
                        GameDataLoader.loadUi();
                        break;

                    case 5:
                        GameState.hero.setPosition((int) GameDataLoader.startX, (int) GameDataLoader.startY);
                        GameState.hero.setDirection((byte) GameDataLoader.startDirection);
                        GameState.hero.setAnimation(GameState.hero.computeDirection(0));
                        // The hero is placed and the camera is clamped on the start point before
                        // phase 7 builds the tile buffer from the camera position.
                        clampCamera((int) GameDataLoader.startX, (int) GameDataLoader.startY);
                        GameState.hero.refreshStats();
                        break;

                    case 6:
                        ScriptRunner2.getInstance().checkTrigger();
                        break;

                    case 7:
                        TileMap.getInstance().clearBuffer();
                        TileMap.getInstance().rebuildAt(cameraX, cameraY);
                        break;

                    case 8:
                        GameState.getInstance().loadTask();
                        ProjectilePool.getInstance().reset();
                        // The monster sprite is loaded once and kept across stages.
                        if (this.monsterSprite == null) {
                            this.monsterSprite = ByteSprite.loadFromFile("/u/mon");
                            this.monsterSprite.setPosition(628, 348);
                        }
                        break;

                    case 9:
                        this.hasFloatingText = false;
                        for (int idx = 0; idx < this.floatingTexts.length; ++idx) {
                            this.floatingTexts[idx][0] = 0;
                        }
                        this.comboCount = 0;
                        GameCanvas.getInstance().resetMemory();
                        GameState.state = 0;
                        break;

                    case 10:
                        // The last phase restores the frame limit, starts the stage music, shows
                        // the stage name, enters script state 6 and runs the script once. The
                        // return skips the phase increment so the next loading starts at 0.
                        GameCanvas.setFrameUnlimited(false);
                        BgmPlayer.play(GameDataLoader.musicId);
                        this.phase = 0;
                        TextDialog.getInstance().showTitle(GameDataLoader.name, 40);
                        changeState(6);
                        ScriptRunner2.getInstance().run();
                        sortAndFilterUnits();
                        this.phase = 0;
                        return;

                    default:
                        break;
                }
                this.phase = (byte) (this.phase + 1);
                break;

            case 1:
                GameState.getInstance().tick();
                // The camera follows the hero after the game tick, so this frame's draw uses the
                // hero's new position.
                clampCamera(GameState.hero.posX, GameState.hero.posY);
                if (ScriptRunner2.flagSet) {
                    ScriptRunner2.getInstance().run();
                }
                // Each frame without a hit counts the window down; once it reaches 0 the count is
                // paid out as energy and reset every frame. Example: 5 hits with progressDirty set
                // pay 5 << 2 = 20.
                if (this.comboTimer > 0) {
                    this.comboTimer--;
                } else {
                    GameState.addEnergy(this.progressDirty ? comboCount << 2 : comboCount);
                    this.comboCount = 0;
                }
                this.progressDirty = false;
                ProjectilePool proj = ProjectilePool.getInstance();
                int idx = 0;
                // A projectile whose tick returns false is reset and removed by shifting the later
                // indices down; idx is stepped back so the shifted-in entry is ticked in this same
                // pass.
                while (idx < proj.activeCount) {
                    if (!proj.pool[proj.activeIndices[idx]].tick()) {
                        proj.pool[proj.activeIndices[idx]].reset();
                        for (int p = idx; p < proj.activeCount - 1; ++p) {
                            proj.activeIndices[p] = proj.activeIndices[p + 1];
                        }
                        --idx;
                        --proj.activeCount;
                    }
                    ++idx;
                }
                // On odd frames the active list is insertion-sorted by posY + rate, the key
                // drawWorld's merge compares against.
                if ((GameCanvas.frameCount & 1) != 0) {
                    for (i = 0; i < proj.activeCount - 1; ++i) {
                        if (proj.pool[proj.activeIndices[i]].posY + proj.pool[proj.activeIndices[i]].rate > proj.pool[proj.activeIndices[i + 1]].posY + proj.pool[proj.activeIndices[i + 1]].rate) {
                            short v = proj.activeIndices[i + 1];
                            for (int p = i; p >= 0; --p) {
                                if (proj.pool[v].posY + proj.pool[v].rate >= proj.pool[proj.activeIndices[p]].posY + proj.pool[proj.activeIndices[p]].rate) {
                                    for (int q = i + 1; q > p + 1; --q) {
                                        proj.activeIndices[q] = proj.activeIndices[q - 1];
                                    }
                                    short[] s = proj.activeIndices;
                                    int n = p + 1;
                                    s[n] = v;
                                    break;
                                }
                                if (p == 0) {
                                    for (int q = i + 1; q > p; --q) {
                                        proj.activeIndices[q] = proj.activeIndices[q - 1];
                                    }
                                    proj.activeIndices[p] = v;
                                }
                            }
                        }
                    }
                }
                // Projectiles are updated and the units are sorted and filtered last, so the next
                // draw sees this frame's positions.
                ProjectilePool.getInstance().updateAll();
                sortAndFilterUnits();
                break;

            case 2:
                GameScreen.getInstance().update();
                break;

            case 3:
                // An open popup takes all input; when it closes, item 3 with the hero at 0 HP or
                // less shows the game-over message and enters state 4, and any other case returns
                // to play.
                if (popupOpen) {
                    if (!GameMenu.getInstance().update()) {
                        popupOpen = false;
                        GameMenu.getInstance();
                        switch (GameMenu.currentItemId()) {
                            case 3:
                                if (GameState.hero.hp <= 0) {
                                    needsRedraw = true;
                                    TextDialog.getInstance().configure(1, "游戏结束!".toCharArray());
                                    changeState(4);
                                } else {
                                    changeState(1);
                                }
                                break;

                            default:
                                changeState(1);
                                break;
                        }
                    }
                } else if (this.purchasePending) {
                    // Once a message is open, key 12304 closes it and ends the purchase. With gold
                    // still short and cannotAfford set, the GameMenu popup opens and state 3
                    // stays; otherwise play resumes.
                    if (messageOpen) {
                        if (GameCanvas.consumeKey(12304)) {
                            this.purchasePending = false;
                            messageOpen = false;
                            this.tipPending = false;
                            if (GameState.gold < this.purchaseCost) {
                                if (this.cannotAfford) {
                                    GameMenu.getInstance().open(GameMenu.singleOrder, 2);
                                    popupOpen = true;
                                } else {
                                    changeState(1);
                                }
                            } else {
                                changeState(1);
                            }
                        }
                    } else if (GameCanvas.consumeKey(8192)) {
                        changeState(1);
                        this.purchasePending = false;
                        this.tipPending = false;
                    } else {
                        switch (pollMenuChoice()) {
                            case 0:
                                // A purchase deducts the cost, spawns the chest contents, counts
                                // it and sets the sprite's flag. With too little gold a message is
                                // shown and purchasePending stays set, so later frames take the
                                // message branch.
                                if (GameState.gold >= this.purchaseCost) {
                                    GameState.getInstance();
                                    GameState.addGold(-this.purchaseCost);
                                    GameData.spawnEffects(this.pendingPurchase.variant, this.pendingPurchase);
                                    GameScreen.addCounter(0);
                                    GameDataLoader.flags[this.pendingPurchase.flagIndex] = true;
                                    changeState(1);
                                    this.purchasePending = false;
                                } else {
                                    TextDialog.getInstance().configure(5, "金钱不足!".toCharArray());
                                    this.cannotAfford = true;
                                }
                                break;

                            case 1:
                                this.purchasePending = false;
                                this.cannotAfford = false;
                                this.tipPending = false;
                                changeState(1);
                                break;

                            default:
                                break;
                        }
                    }
                } else if (messageOpen) {
                    // A plain message is advanced each frame, and play resumes once it has cleared
                    // messageOpen.
                    TextDialog.getInstance().advance();
                    if (!messageOpen) {
                        changeState(1);
                    }
                }
                break;

            case 4:
                // The game-over message waits for key 12304; on the following frame the title
                // screen is scheduled with its intro skipped.
                if (messageOpen) {
                    if (GameCanvas.consumeKey(12304)) {
                        messageOpen = false;
                    }
                } else {
                    GameCanvas.getInstance().setNextScreen(TitleScreen.getInstance());
                    TitleScreen.skipIntro = true;
                    TitleScreen.getInstance().pendingRefresh = true;
                    TitleScreen.getInstance().changeState(1);
                }
                break;

            case 6:
                // The script runs every frame in this state, and every unit is animated, not just
                // the visible ones.
                ScriptRunner2.getInstance().run();
                GameScreen.getInstance();
                if (messageOpen) {
                    TextDialog.getInstance().advance();
                }
                ScriptRunner2.getInstance().checkKeyInput();
                ProjectilePool.getInstance().updateAll();
                sortAndFilterUnits();
                for (i = 0; i < unitCount; ++i) {
                    units[i].advanceTick();
                }
                break;

            case 7:
                GameScreen.getInstance().updateSystemMenu();
                break;

            default:
                break;
        }
    }

    /**
     * Each hit extends the payout window to 38 frames, so a chain pays out only 38 frames after
     * its last hit.
     */
    public final void onComboHit() {
        this.comboCount++;
        this.comboTimer = 38;
    }

    /**
     * Allocates the 576-entry overlay buffer filled with one constant value, then enters loading
     * state 0.
     */
    public final void onEnter() {
        this.overlayPixels = new int[576];
        for (int i = 0; i < this.overlayPixels.length; i++) {
            this.overlayPixels[i] = -1728053248;
        }
        changeState(0);
    }

}

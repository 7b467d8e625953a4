/*
 * Interprets a per-stage script held as byte rows: the first byte of each row picks an operation
 * and the remaining bytes are its operands. These operations drive the camera, units, dialogs,
 * items and game variables. loadScript fills the row table and the string table. checkTrigger,
 * triggerPair, triggerFlag, resumeOnTag and jumpToLabel choose a row by setting pc. Each call to
 * run executes rows through executeOp until one starts waiting, and updateActive then ticks that
 * waiting row, using the ten regs as its scratch state, until it advances. A parallel block copies
 * the registers of each waiting op inside it into saved frames, and run ticks those frames
 * alongside the main line.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.enhance.MIDPHelper;

/**
 * Singleton: getInstance builds the one runner lazily, so the script, registers and flags below
 * are shared by every caller.
 */
public final class ScriptRunner2 {

    // Static fields
    private static ScriptRunner2 instance = null;
    /**
     * Set to true by op 13 after its jump; nothing in this class clears it.
     */
    public static boolean flagSet = false;
    /**
     * Op 2 sets it before a move, and the first tick of a timed move or the end of op 20 clears
     * it; while it is true, op 2's tick does not pass the lead unit's position to
     * GameScene.clampCamera.
     */
    private static boolean firstStep = true;

    // Quest script data
    private byte[][] script;
    /**
     * Index of the current row in script; an op that waits leaves it on its own row, and advance
     * moves it one row on.
     */
    private int pc;
    /**
     * Stage string table; text operands are two-byte indices into it, and op 8 sub-code 0 reads
     * three consecutive entries.
     */
    private String[] strings;

    // Execution registers (10 slots)
    private int[] regs = new int[10];

    // State flags
    private boolean waiting = false;
    /**
     * True from a parallel block's closing marker until run finds every saved frame idle, op 9
     * sub-code 3 runs or reset is called; while it is set, run ticks the saved frames after the
     * main loop stops.
     */
    private boolean inCall = false;
    /**
     * Keeps the loop in run executing rows; startWaiting, stopWaiting and finish clear it, and
     * advance sets it.
     */
    private boolean running = true;
    /**
     * Set only while run ticks saved frames; it turns advance, startWaiting and stopWaiting into
     * no-ops, so a frame's op cannot move the main pc or flags.
     */
    private boolean nested = false;
    /**
     * Taken from the closing marker's sub-code minus one: sub-code 1 gives 0 and sub-code 2 gives
     * 1.
     */
    private byte callMode = 0; // 0 = block, 1 = non-blocking

    // Dual-slot dialog text
    private String[] dialogText = new String[2];
    /**
     * Op 37 shows slot 0 or 1 and op 38 hides it; dialogFlags holds the label that checkKeyInput
     * jumps to when that slot's key is pressed.
     */
    private boolean[] dialogShown = new boolean[2];
    private byte[] dialogFlags = new byte[2];

    // Parallel execution frames
    private int[][] savedFrames;
    /**
     * The pc of the op each saved frame belongs to, at the same index as its registers in
     * savedFrames; op 9 sub-code 0 creates both arrays with 20 entries.
     */
    private short[] savedStack;
    /**
     * One past the highest frame slot in use, so run only looks at slots below it.
     */
    private int savedCount;
    /**
     * Row just after the opening marker; once all frames are idle, run scans from here for the
     * closing marker.
     */
    private int resumePoint;

    // Pending experience / level-up messages (kind, value)
    private int[][] rewardLog;

    private GameDataLoader state;

    private ScriptRunner2() {
        this.state = GameDataLoader.getInstance();
    }

    /**
     * The first call creates the runner; later calls return the same object.
     */
    public static ScriptRunner2 getInstance() {
        if (instance == null) {
            instance = new ScriptRunner2();
        }
        return instance;
    }

    /**
     * Finds the first op-24 label row whose byte 1 equals label and lands pc on the row after it
     * through advance. With no such row pc keeps its value, so advance just moves on to the next
     * row.
     */
    public final void jumpToLabel(int label) {
        for (int i = 0; i < script.length; i++) {
            if (script[i][0] == 24 && script[i][1] == label) {
                pc = i;
                break;
            }
        }
        advance();
    }

    /**
     * Starts at the first op-10 row whose conditions all hold. Byte 1 gives the condition count,
     * and each condition is a triple from byte 2 on: two bytes name a variable and one holds the
     * value it must equal. With two conditions the triples sit at bytes 2 to 4 and 5 to 7. A match
     * sets pc to the row after it and lets run execute; with no match, finish ends the script.
     */
    public final void checkTrigger() {
        for (int i = 0; i < script.length; i++) {
            if (script[i][0] != 10) {
                continue;
            }

            // A count of 0 skips the inner loop, so such a row always matches.
            boolean allMatch = true;
            for (int j = 0; j < script[i][1]; j++) {
                if (GameDataLoader.variables[MathUtil.combine(script[i][j * 3 + 2], script[i][j * 3 + 3])] != script[i][j * 3 + 4]) {
                    allMatch = false;
                    break;
                }
            }

            if (allMatch) {
                pc = i;
                waiting = false;
                running = true;
                pc++;
                return;
            }
        }
        finish();
    }

    /**
     * Serves op 16. branchLabel is the level to load or -1 for none, and each pair is a variable
     * index with its required value. The first pair that holds decides: with a level, pc skips
     * ahead; with -1, finish ends the script. When no pair holds, -1 simply moves on, while a
     * level sets the start position, direction and level, starts a transition and waits;
     * updateActive's op-16 case then completes the switch.
     */
    private void checkConditions(byte branchLabel, short[][] pairs, int targetX, int targetY, byte mapType) {
        for (int i = 0; i < pairs.length; i++) {
            if (GameDataLoader.variables[pairs[i][0]] != pairs[i][1]) {
                continue;
            }

            if (branchLabel != -1) {
                // pc moves ahead by twice the pair index and advance adds one more: pair 1 matched
                // at pc 40 lands on row 43.
                pc = (i << 1) + pc;
                advance();
            } else {
                finish();
            }
            return;
        }

        if (branchLabel == -1) {
            advance();
        } else {
            GameDataLoader.startX = targetX;
            GameDataLoader.startY = targetY;
            GameDataLoader.startDirection = mapType;
            GameDataLoader.curLevel = branchLabel;
            GameScene.getInstance().setEffectMode((byte) -1, 0);
            GameCanvas.getInstance().startTransition(-1);
            startWaiting();
        }
    }

    /**
     * Ticks the op at pc once if it is waiting, using the registers that executeOp left for it;
     * each case either keeps waiting or calls advance. Inside a parallel block, run points pc and
     * regs at a saved frame first, so the same code ticks those frames.
     */
    private void updateActive() {
        if (!waiting) {
            return;
        }

        switch (script[pc][0]) {
            case 1: {
                // Mode 1 has no case here: it keeps the fixed per-tick steps that executeOp stored
                // in regs[5] and regs[6].
                switch (regs[1]) {
                    case 0:
                        // Mode 0: regs[2] and regs[3] hold the target camera corner and regs[0]
                        // the ticks left, so each step is an equal share of what remains. Target
                        // 400 from 100 over 3 ticks steps (400-100)/3 = 100, then (400-200)/2 =
                        // 100, then (400-300)/1 = 100.
                        regs[5] = (regs[2] - GameScene.cameraX) / regs[0];
                        regs[6] = (regs[3] - GameScene.cameraY) / regs[0];
                        break;

                    case 2: {
                        // Mode 2 follows unit regs[4] live, aiming the corner 320 and 180 pixels
                        // up and left of the unit, half of the 640 by 360 area the clamping below
                        // uses; an offset of exactly 8 on an axis gives no step on that axis.
                        int centerDx = GameScene.units[regs[4]].posX - 320 - GameScene.cameraX;
                        int centerDy = GameScene.units[regs[4]].posY - 180 - GameScene.cameraY;

                        if (centerDx - 8 == 0) {
                            regs[5] = 0;
                        } else {
                            regs[5] = centerDx / regs[0];
                        }

                        if (centerDy - 8 == 0) {
                            regs[6] = 0;
                        } else {
                            regs[6] = centerDy / regs[0];
                        }
                        break;
                    }
                }

                GameScene.cameraX += regs[5];
                GameScene.cameraY += regs[6];

                // Keeps the camera between 0 and the level size minus 640 across (360 down), and
                // at 0 when the level is smaller than that; a level 1000 pixels wide caps cameraX
                // at 360.
                if (GameScene.cameraX < 0) {
                    GameScene.cameraX = 0;
                } else if (GameScene.cameraX > TileMap.getInstance().levelPixelWidth - 640) {
                    GameScene.cameraX = TileMap.getInstance().levelPixelWidth - 640 > 0
                        ? TileMap.getInstance().levelPixelWidth - 640 : 0;
                }

                if (GameScene.cameraY < 0) {
                    GameScene.cameraY = 0;
                } else if (GameScene.cameraY > TileMap.getInstance().levelPixelHeight - 360) {
                    GameScene.cameraY = TileMap.getInstance().levelPixelHeight - 360 > 0
                        ? TileMap.getInstance().levelPixelHeight - 360 : 0;
                }

                // The op ends once regs[0] ticks have passed; a starting count of 0 or less still
                // runs one step before advancing.
                --regs[0];
                if (regs[0] <= 0) {
                    advance();
                }
                break;
            }

            case 2: {
                // Matching units are looked up again on each tick. Each mode sets a step in
                // regs[6] and regs[7]: 0 shares the remaining distance to regs[3], regs[4] over
                // the ticks left, 1 uses those registers as a fixed step, 2 heads for unit
                // regs[8], and 3 heads for the point regs[8], regs[9] measured from the camera
                // corner.
                int[] indices = findSpriteIndices(script[pc][2], script[pc][3]);

                for (int j = 0; j < indices.length; j++) {
                    switch (regs[1]) {
                        case 0:
                            // From x 0 toward 90 over 3 ticks the steps are (90-0)/3, (90-30)/2
                            // and (90-60)/1, all 30, when each move shifts the unit by its step.
                            regs[6] = (regs[3] - GameScene.units[indices[j]].posX) / regs[0];
                            regs[7] = (regs[4] - GameScene.units[indices[j]].posY) / regs[0];
                            break;

                        case 1:
                            regs[6] = regs[3];
                            regs[7] = regs[4];
                            break;

                        case 2:
                            regs[6] = (GameScene.units[regs[8]].posX - GameScene.units[indices[j]].posX) / regs[0];
                            regs[7] = (GameScene.units[regs[8]].posY - GameScene.units[indices[j]].posY) / regs[0];
                            break;

                        case 3:
                            regs[6] = (GameScene.cameraX + regs[8] - GameScene.units[indices[j]].posX) / regs[0];
                            regs[7] = (GameScene.cameraY + regs[9] - GameScene.units[indices[j]].posY) / regs[0];
                            break;
                    }

                    GameScene.units[indices[j]].move(regs[6], regs[7]);
                }

                // clampCamera is given the lead unit regs[2] only for modes other than 3, with
                // screen cell regs[5] at 0, and not on the first tick after op 2 set firstStep.
                if (regs[1] != 3 && regs[5] == 0 && !firstStep) {
                    GameScene.clampCamera(GameScene.units[regs[2]].posX, GameScene.units[regs[2]].posY);
                }

                firstStep = false;
                --regs[0];
                if (regs[0] <= 0) {
                    advance();
                }
                break;
            }

            // Plain countdown, loaded by op 3 sub-code 2 from the face effect's sequence length.
            case 3:
                --regs[0];
                if (regs[0] <= 0) {
                    advance();
                }
                break;

            case 4: {
                // Only sub-code 2, the experience log, waits here: regs[0] is the next entry and
                // regs[2] the entry count. An entry is shown each time GameScene.messageOpen is
                // clear, so a gain followed by two level-ups takes three messages before the op
                // advances.
                if (regs[1] == 2) {
                    if (GameScene.messageOpen) {
                        break;
                    }

                    if (regs[0] < regs[2]) {
                        switch (rewardLog[regs[0]][0]) {
                            // Entry kind 0 is the experience change, shown under the loss label
                            // with its absolute value when negative; kind 1 carries the new level.
                            case 0:
                                TextDialog.getInstance().configureDual(GameDataLoader.heroNames[GameState.hero.stageIndex].toCharArray(),
                                    rewardLog[regs[0]][1] < 0
                                        ? ("失去经验:" + -rewardLog[regs[0]][1]).toCharArray()
                                        : ("获得经验:" + rewardLog[regs[0]][1]).toCharArray());
                                break;

                            case 1:
                                TextDialog.getInstance().configureDual(GameDataLoader.heroNames[GameState.hero.stageIndex].toCharArray(),
                                    ("升级到:" + rewardLog[regs[0]][1] + "级！").toCharArray());
                                break;
                        }

                        ++regs[0];
                    } else {
                        rewardLog = null;
                        // Inside a parallel block advance does nothing, so zeroing the frame's
                        // first register is what makes run stop ticking it.
                        if (inCall) {
                            regs[0] = 0;
                        }
                        advance();
                    }
                }
                break;
            }

            case 5:
                // Only op 5 sub-code 0, which set regs[1] to 0, waits here until the reward
                // message closes.
                if (regs[1] == 0) {
                    if (GameScene.messageOpen) {
                        break;
                    }
                    advance();
                }
                break;

            case 6:
                // Sub-code 0 waits for the screen transition to end; sub-code 1 counts down the
                // same tick count that was handed to GameScene.shakeTimer.
                switch (regs[1]) {
                    case 0:
                        if (!GameCanvas.getInstance().transitioning) {
                            advance();
                        }
                        break;

                    case 1:
                        --regs[0];
                        if (regs[0] <= 0) {
                            advance();
                        }
                        break;
                }
                break;

            case 8: {
                switch (regs[1]) {
                    case 0: {
                        // A choice of 0 or 1 is written to the variable named by bytes 2 and 3;
                        // any other poll result keeps the op waiting another tick.
                        int choice = GameScene.getInstance().pollMenuChoice();
                        int varIdx;

                        switch (choice) {
                            case 0:
                                varIdx = MathUtil.combine(script[pc][2], script[pc][3]);
                                GameDataLoader.variables[varIdx] = 0;
                                advance();
                                break;

                            case 1:
                                varIdx = MathUtil.combine(script[pc][2], script[pc][3]);
                                GameDataLoader.variables[varIdx] = 1;
                                advance();
                                break;
                        }
                        break;
                    }

                    case 1:
                        // The menu keeps the op waiting while GameMenu.update returns true.
                        if (GameMenu.getInstance().update()) {
                            break;
                        }
                        GameScene.popupOpen = false;
                        advance();
                        break;

                    case 2:
                        // The shop is updated for as long as GameScene.showingTip stays set.
                        if (!GameScene.showingTip) {
                            advance();
                            break;
                        }
                        GameScreen.getInstance().updateShop();
                        break;

                    // Sub-codes 3 to 7 call run right after advance, so the rows after the screen
                    // op execute in this same tick; that run ends by calling updateActive again
                    // for whatever op it stops on.
                    case 3:
                        if (GameScreen.storyActive) {
                            GameScreen.getInstance().updateStory();
                            break;
                        }
                        advance();
                        run();
                        break;

                    case 4:
                        // Sub-code 4 has no setup in executeOp, so it only waits one tick before
                        // running on.
                        advance();
                        run();
                        break;

                    case 5:
                        // Sub-codes 5 and 6 wait until the screen is back in state 0, then clear
                        // the dialogOpen flag that sub-code 5 set when it opened.
                        if (GameScreen.getInstance().state == 0) {
                            advance();
                            run();
                            GameScene.dialogOpen = false;
                            break;
                        }
                        GameScreen.getInstance().update();
                        break;

                    case 6:
                        if (GameScreen.getInstance().state == 0) {
                            advance();
                            run();
                            GameScene.dialogOpen = false;
                            break;
                        }
                        GameScreen.getInstance().update();
                        break;

                    case 7:
                        GameScreen gameScreen = GameScreen.getInstance();
                        // Waits while the screen still has a pending scene.
                        if (gameScreen.pendingScene) {
                            GameScreen.getInstance().updateActionViewer();
                            break;
                        }
                        advance();
                        run();
                        break;
                }
                break;
            }

            // Wait of regs[0] ticks, loaded from op 11's two-byte operand.
            case 11:
                --regs[0];
                if (regs[0] <= 0) {
                    advance();
                }
                break;

            case 16:
                // Once the level transition ends, the scene goes to state 0, pc returns to row 0
                // and stopWaiting halts the run loop.
                if (!GameCanvas.getInstance().transitioning) {
                    GameScene.getInstance().changeState(0);
                    pc = 0;
                    stopWaiting();
                }
                break;

            case 20:
                // Waits for the dialog box opened by op 20 to close.
                if (GameScene.messageOpen) {
                    break;
                }

                firstStep = false;
                // As with the experience log, zeroing regs[0] ends this op's saved frame inside a
                // parallel block.
                if (inCall) {
                    regs[0] = 0;
                }
                advance();
                break;
        }
    }

    /**
     * Runs the row at pc once. Most ops end in one of three ways: advance moves on and keeps run
     * looping, startWaiting leaves pc here with state in regs for updateActive, and finish or
     * stopWaiting halt the loop. A few paths, such as an unknown camera mode or op 5 sub-code,
     * return without any of these and leave the flags as they were.
     */
    private void executeOp() {
        switch (script[pc][0]) {
            case 9: {
                // Op 9 brackets a parallel block: sub-code 0 opens it, 1 or 2 closes it and picks
                // the call mode, and 3 discards the saved frames.
                switch (script[pc][1]) {
                    case 0: {
                        if (savedFrames == null) {
                            // The frames last until run finds all of them idle, op 9 sub-code 3
                            // runs or reset is called; a block holds at most 20 waiting ops, and
                            // later ones get no frame.
                            savedFrames = new int[20][10];
                            savedStack = new short[20];
                        }

                        // mark walks the rows inside the block independently of pc, so an op that
                        // jumps or advances does not change which row runs next.
                        int mark = pc + 1;
                        resumePoint = mark;

                        // Run every op up to the closing marker, saving the registers of each one that waits
                        while (script[mark][0] != 9 || script[mark][1] != 1 && script[mark][1] != 2) {
                            pc = mark;
                            executeOp();

                            // The first slot whose first register is 0 counts as free and gets a
                            // copy of all ten registers and this op's pc; an op that waits with
                            // regs[0] at 0 or less is stored but never ticked by run.
                            if (waiting) {
                                for (byte i = 0; i < savedFrames.length; i++) {
                                    if (savedFrames[i][0] == 0) {
                                        savedStack[i] = (short) pc;
                                        for (byte r = 0; r < 10; r++) {
                                            savedFrames[i][r] = regs[r];
                                        }
                                        break;
                                    }
                                }
                            }
                            mark++;
                        }

                        // savedCount is one past the highest used slot: with slots 0 and 2 used,
                        // it is 3.
                        for (byte i = (byte) (savedFrames.length - 1); i >= 0; i--) {
                            if (savedFrames[i][0] != 0) {
                                savedCount = i + 1;
                                break;
                            }
                        }

                        // Reaching mark through advance leaves pc on the closing marker with
                        // running set, so the run loop executes that marker next.
                        pc = mark - 1;
                        advance();
                        break;
                    }

                    case 1:
                    case 2:
                        // Mode 0 clears running, so the main line stops at the marker until run
                        // sees every frame idle; mode 1 keeps the main line executing past the
                        // marker while the frames are ticked. pc is stepped directly, leaving the
                        // waiting flag untouched.
                        callMode = (byte) (script[pc][1] - 1);
                        inCall = true;
                        this.pc++;
                        switch (callMode) {
                            case 0:
                                running = false;
                                break;
                            case 1:
                                running = true;
                                break;
                        }
                        break;

                    case 3:
                        savedFrames = null;
                        savedCount = 0;
                        savedStack = null;
                        inCall = false;
                        advance();
                        break;
                }
                break;
            }

            case 41:
                // Bytes 1 to 3 pass through as they are, and bytes 4-5 and 6-7 each form a
                // two-byte value.
                GameScene.updateBonusSlots(script[pc][1], script[pc][2], script[pc][3],
                    MathUtil.combine(script[pc][4], script[pc][5]),
                    MathUtil.combine(script[pc][6], script[pc][7]));
                advance();
                break;

            case 42:
                GameState.hero.loadSprite(script[pc][1]);
                advance();
                break;

            case 43:
                GameScene.setScrollOrigin((int) script[pc][1], (int) script[pc][2]);
                advance();
                break;

            // Op 4 changes the hero's level and experience; only sub-code 2 waits, and the other
            // sub-codes advance at once.
            case 4: {
                switch (script[pc][1]) {
                    case 0: {
                        // Sub-code 0 sets the level directly, applies levelUp(0) and restarts
                        // experience at 0.
                        GameState.level = script[pc][2];
                        GameState.levelUp(0);
                        GameState.experience = 0;
                        break;
                    }

                    case 1:
                        GameState.hero.stageIndex = script[pc][2];
                        break;

                    case 2: {
                        // The gain is an unsigned 24-bit number, bytes 2 to 4 from high to low:
                        // bytes 0x00, 0x01, 0x2C give 300.
                        int baseGain = (script[pc][2] & 255) << 16 | (script[pc][3] & 255) << 8 | script[pc][4] & 255;
                        // Room for the gain entry plus a level-up to each level up to 100.
                        rewardLog = new int[101][2];

                        // regs[1] = 2 selects the log display in updateActive, regs[2] counts log
                        // entries and regs[0], set below, is the display position.
                        regs[1] = 2;
                        regs[2] = 0;

                        GameState.experience += baseGain;
                        // Experience is floored at 0 after the addition.
                        if (GameState.experience < 0) {
                            GameState.experience = 0;
                        }

                        // Entry 0 is always the gain itself, so the log holds one more entry than
                        // the number of level-ups.
                        rewardLog[regs[2]][0] = 0;
                        rewardLog[regs[2]][1] = baseGain;
                        regs[2]++;

                        // Each level costs nextLevelCost(), and any remainder stays in experience.
                        // Experience 250 with a steady cost of 100 gives two level-ups and leaves 50.
                        // As in GameState.gainExperience, levels stop at 100.
                        while (GameState.level < 100) {
                            int cost = GameState.nextLevelCost();
                            if (GameState.experience < cost) {
                                break;
                            }
                            GameState.experience -= cost;
                            GameState.levelUp(1);

                            rewardLog[regs[2]][0] = 1;
                            rewardLog[regs[2]][1] = GameState.level;
                            regs[2]++;
                        }

                        regs[0] = 0;
                        // The op waits here; updateActive shows the log and then advances.
                        startWaiting();
                        return;
                    }

                    case 3:
                        GameState.levelUp(0);
                        break;

                    case 5:
                        // Sub-code 5 sets the default step shared by all Sprite objects.
                        Sprite.defaultStep = script[pc][2];
                        break;
                }
                advance();
                break;
            }

            case 44:
                // Byte 1 of 1 shows the helper and loads its sprite only if none is held; any
                // other value hides it and drops the sprite, so the next show loads it again.
                if (script[pc][1] == 1) {
                    GameScene.getInstance();
                    GameScene.helperVisible = true;
                    if (GameScene.getInstance().helperSprite == null) {
                        GameScene.getInstance().helperSprite = ByteSprite.loadFromFile("/u/PK");
                    }
                } else {
                    GameScene.getInstance();
                    GameScene.helperVisible = false;
                    GameScene.getInstance().helperSprite = null;
                }
                advance();
                break;

            case 8: {
                // regs[1] keeps the sub-code so updateActive knows which screen it is waiting on;
                // every sub-code waits, including ones with no setup here.
                regs[1] = script[pc][1];
                switch (regs[1]) {
                    case 0:
                        // Three consecutive strings from the two-byte index in bytes 4-5 fill the
                        // message; bytes 2-3 name the variable that updateActive writes the answer
                        // to.
                        regs[2] = MathUtil.combine(script[pc][4], script[pc][5]);
                        GameScene.getInstance().showMessage(strings[regs[2]],
                            strings[regs[2] + 1], strings[regs[2] + 2]);
                        break;

                    case 1:
                        GameScene.popupOpen = true;
                        GameMenu.getInstance().open(
                            new byte[]{script[pc][2]}, 2);
                        break;

                    case 2:
                        GameScreen.getInstance().openShop(
                            script[pc][2], script[pc][3]);
                        break;

                    case 3:
                        GameScreen.getInstance().startStory(
                            script[pc][2], script[pc][3]);
                        break;

                    case 5: {
                        GameScreen.getInstance().reset();
                        GameScreen.getInstance().page = script[pc][2];
                        GameScreen.getInstance().preparePage(script[pc][2] + 1);
                        GameScreen.getInstance().setState(script[pc][2] + 1);
                        GameScreen.getInstance().index = script[pc][3];
                        // The scroll offset keeps the selected row visible: with visibleRows 5 and
                        // index 7 it is 3, so rows 3 to 7 show, and an index below visibleRows
                        // gives 0.
                        GameScreen.setScrollOffset(GameScreen.getInstance().index >= GameScreen.visibleRows
                            ? GameScreen.getInstance().index - GameScreen.visibleRows + 1 : 0);

                        // Only page 4 computes a rank for the selected index.
                        if (GameScreen.getInstance().page + 1 == 5) {
                            GameScreen.computeRank(GameScreen.getInstance().index);
                        }

                        GameScene.dialogOpen = true;
                        break;
                    }

                    case 7:
                        GameScreen.getInstance().resetFlags();
                        break;
                }
                startWaiting();
                break;
            }

            case 27:
                advance();
                break;

            case 11: {
                // The wait length is the two-byte value in bytes 1-2, counted down by
                // updateActive.
                regs[0] = MathUtil.combine(script[pc][1], script[pc][2]);
                startWaiting();
                break;
            }

            case 12:
                finish();
                break;

            // Op 13 switches the scene to state 1 and op 14 to state 6 before jumping to the label
            // in byte 1; only op 13 raises flagSet, and only after the jump.
            case 13:
                GameScene.getInstance().changeState(1);
                jumpToLabel(script[pc][1]);
                flagSet = true;
                break;

            case 14:
                GameScene.getInstance().changeState(6);
                jumpToLabel(script[pc][1]);
                break;

            // Switches the scene to state 1 and starts the battle named by byte 1, then continues
            // with the next row.
            case 15:
                GameScene.getInstance().changeState(1);
                GameState.getInstance().startBattle(script[pc][1]);
                advance();
                break;

            // Hands the canvas to the title screen and stops the run loop without advancing.
            case 17:
                GameCanvas.getInstance().setNextScreen(
                    TitleScreen.getInstance());
                GameScene.state = 1;
                stopWaiting();
                break;

            // Layout: byte 2 is the level to load or -1, byte 3 the condition count N, then N
            // triples from byte 4, then x in two bytes, y in two bytes and a direction byte. With
            // N = 2 the triples fill bytes 4 to 9, x is bytes 10-11, y is 12-13 and the direction
            // is byte 14.
            case 16: {
                short[][] conditions = new short[script[pc][3]][2];
                for (int j = 0; j < script[pc][3]; j++) {
                    conditions[j][0] = (short) MathUtil.combine(script[pc][j * 3 + 4], script[pc][j * 3 + 5]);
                    conditions[j][1] = (short) script[pc][j * 3 + 6];
                }

                checkConditions(script[pc][2], conditions,
                    MathUtil.combine(script[pc][script[pc][3] * 3 + 4],
                        script[pc][script[pc][3] * 3 + 5]),
                    MathUtil.combine(script[pc][script[pc][3] * 3 + 6],
                        script[pc][script[pc][3] * 3 + 7]),
                    script[pc][script[pc][3] * 3 + 8]);
                break;
            }

            // Byte 1, byte 2 and byte 3 together pick the effect colour, bytes 1 and 2 the
            // speaker's name, and bytes 5-6 index the line of text.
            case 20: {
                byte newState = script[pc][1];
                byte spriteType = script[pc][2];
                byte spriteIdx = script[pc][3];
                byte effectId = script[pc][4];
                int textIdx = MathUtil.combine(script[pc][5], script[pc][6]);

                String text = strings[textIdx];
                TextDialog.getInstance();
                byte colorIdx = TextDialog.lookupEffect(newState, spriteType, spriteIdx);
                TextDialog.getInstance().configureWithCaption(
                    colorIdx, text.toCharArray(),
                    Sprite.getName(newState, spriteType));

                // When byte 1 is not 0 or 6, the face is loaded and effect 8 starts on the
                // matching unit; regs[0] = 13 also makes this op's saved frame count as live
                // inside a parallel block.
                if (newState != 6 && newState != 0) {
                    GameDataLoader.loadFace();
                    regs[0] = 13;
                    regs[1] = findSpriteIndex(newState, spriteType);
                    GameScene.units[regs[1]].startEffect(8, 0);
                    startWaiting();
                    break;
                }
                startWaiting();
                break;
            }

            // Turns the unit named by byte 1 and bytes 2-3 toward the unit named by byte 4 and
            // bytes 5-6, using the angle of their position difference, then refreshes its
            // direction and animation.
            case 21:
                regs[1] = findSpriteIndex(script[pc][1],
                    MathUtil.combine(script[pc][2], script[pc][3]));
                regs[2] = findSpriteIndex(script[pc][4],
                    MathUtil.combine(script[pc][5], script[pc][6]));

                GameScene.units[regs[1]].setAngle(MathUtil.angleOf(
                    GameScene.units[regs[2]].posX - GameScene.units[regs[1]].posX,
                    GameScene.units[regs[2]].posY - GameScene.units[regs[1]].posY));
                GameScene.units[regs[1]].updateDirection();
                GameScene.units[regs[1]].setAnimation(GameScene.units[regs[1]].direction);
                advance();
                break;

            case 22:
                ProjectilePool.getInstance().reset();
                advance();
                break;

            case 23: {
                // saveSlotIndex 0 writes slot "gw_1", and any other value writes "gw_2".
                String slotName = GameDataLoader.saveSlotIndex == 0 ? "gw_1" : "gw_2";
                GameDataLoader.getInstance().saveRecord(slotName);
                advance();
                break;
            }

            // Label rows do nothing when reached; the jump ops search for them by byte 1.
            case 24:
                advance();
                break;

            case 25: {
                // Jump to the label in byte 1, where byte 2 picks the search: 0 searches forward
                // from the next row, 1 backward from the previous row, 2 from the top. advance
                // then lands on the row after the label, and with no label found execution simply
                // goes on to the next row.
                switch (script[pc][2]) {
                    case 0:
                        for (int j = pc + 1; j < script.length; j++) {
                            if (script[j][0] == 24 && script[j][1] == script[pc][1]) {
                                pc = j;
                                break;
                            }
                        }
                        break;

                    case 1:
                        if (pc > 0) {
                            for (int j = pc - 1; j >= 0; j--) {
                                if (script[j][0] == 24 && script[j][1] == script[pc][1]) {
                                    pc = j;
                                    break;
                                }
                            }
                        }
                        break;

                    case 2:
                        for (int j = 0; j < script.length; j++) {
                            if (script[j][0] == 24 && script[j][1] == script[pc][1]) {
                                pc = j;
                                break;
                            }
                        }
                        break;
                }
                advance();
                break;
            }

            case 26: {
                int argIdx = MathUtil.combine(script[pc][1], script[pc][2]);
                byte imm = script[pc][4];

                // Byte 3 picks the operation on the variable in bytes 1-2 using the signed byte 4:
                // -1 subtracts, 0 assigns and 1 adds.
                switch (script[pc][3]) {
                    case -1:
                        GameDataLoader.variables[argIdx] -= imm;
                        break;

                    case 0:
                        // Assignment leaves a variable below index 50 unchanged while it holds -1.
                        if (GameDataLoader.variables[argIdx] == -1 && argIdx < 50) {
                            break;
                        }
                        GameDataLoader.variables[argIdx] = imm;
                        break;

                    case 1:
                        GameDataLoader.variables[argIdx] += imm;
                        break;
                }
                advance();
                break;
            }

            case 28:
                // Sets the unlocked entry named by byte 1 and moves on.
                GameDataLoader.unlocked[script[pc][1]] = true;
                advance();
                break;

            case 29: {
                // Op 29 opens a condition block with id byte 1: byte 2 is the count and triples
                // start at byte 3. If any condition fails, pc moves to the first op 30 or 31 with
                // the same id, and advance continues after it.
                boolean satisfied = true;
                for (int j = 0; j < script[pc][2]; j++) {
                    if (GameDataLoader.variables[MathUtil.combine(script[pc][j * 3 + 3], script[pc][j * 3 + 4])] != script[pc][j * 3 + 5]) {
                        satisfied = false;
                        break;
                    }
                }

                if (!satisfied) {
                    // Starting the search at pc cannot match this row, because this row is op 29.
                    for (int j = pc; j < script.length; j++) {
                        if ((script[j][0] == 30 || script[j][0] == 31)
                            && script[j][1] == script[pc][1]) {
                            pc = j;
                            break;
                        }
                    }
                }

                advance();
                break;
            }

            case 30:
                // Reaching op 30 means the block's conditions held and their rows ran, so
                // execution skips ahead to the matching op 31.
                for (int j = pc; j < script.length; j++) {
                    if (script[j][0] == 31 && script[j][1] == script[pc][1]) {
                        pc = j;
                        break;
                    }
                }
                advance();
                break;

            case 31:
                advance();
                break;

            case 32: {
                // Op 32 switches on the variable in bytes 2-3 with id byte 1. It jumps to the
                // first later op 33 with that id whose byte 2 equals the value, or else to the op
                // 36 with that id, and advance continues after it; with neither, execution goes to
                // the next row. regs[0] records whether a case matched. Case values are signed
                // bytes, so a variable outside -128 to 127 can only reach op 36.
                regs[0] = 0;
                regs[1] = MathUtil.combine(script[pc][2], script[pc][3]);

                for (int j = pc + 1; j < script.length; j++) {
                    if (script[j][0] == 33 && script[j][1] == script[pc][1]
                        && script[j][2] == GameDataLoader.variables[regs[1]]) {
                        regs[0] = 1;
                        pc = j;
                        break;
                    }
                }

                if (regs[0] == 0) {
                    for (int j = pc + 1; j < script.length; j++) {
                        if (script[j][0] == 36 && script[j][1] == script[pc][1]) {
                            pc = j;
                            break;
                        }
                    }
                }

                advance();
                break;
            }

            case 33:
                advance();
                break;

            case 34: {
                // Op 34 leaves a case by jumping past the later op 35 with its id; when no such
                // row follows, pc and the flags stay as they are.
                for (int j = pc + 1; j < script.length; j++) {
                    if (script[j][0] == 35 && script[j][1] == script[pc][1]) {
                        pc = j;
                        advance();
                        break;
                    }
                }
                break;
            }

            case 35:
                advance();
                break;

            case 36:
                advance();
                break;

            case 37: {
                // Shows the string at bytes 1-2 in dialog slot byte 3; byte 4 is the label that
                // checkKeyInput jumps to for that slot.
                byte slotIdx = script[pc][3];
                int textIdx = MathUtil.combine(script[pc][1], script[pc][2]);
                String text = strings[textIdx];
                byte topicIdx = script[pc][4];

                dialogShown[slotIdx] = true;
                dialogText[slotIdx] = text;
                dialogFlags[slotIdx] = topicIdx;
                advance();
                break;
            }

            case 38: {
                // Hides dialog slot byte 1 and drops its text.
                byte slotIdx = script[pc][1];
                dialogShown[slotIdx] = false;
                dialogText[slotIdx] = null;
                advance();
                break;
            }

            case 3: {
                // Op 3 changes every object whose type is byte 2 and, unless byte 3 is -1, whose
                // flagIndex is byte 3. Byte 1 of 4 or 5 acts on GameScene.items, and any other
                // value acts on GameScene.units.
                byte targetState = script[pc][1];
                byte subCmd = script[pc][2];
                byte newState = script[pc][3];
                byte extra = script[pc][4];

                switch (targetState) {
                    case 4:
                    case 5:
                        for (int j = 0; j < GameScene.itemCount; j++) {
                            if (GameScene.items[j].type != subCmd) {
                                continue;
                            }
                            if (newState != -1 && GameScene.items[j].flagIndex != newState) {
                                continue;
                            }

                            switch (targetState) {
                                case 4:
                                    GameScene.items[j].canAct = extra;
                                    break;

                                case 5:
                                    // The angle comes from byte 3, the same byte used as the
                                    // flagIndex filter: 0 gives 270, 1 gives 90, 2 gives 180 and 3
                                    // gives 0, and any other value keeps whatever regs[1] holds.
                                    switch (script[pc][3]) {
                                        case 0:
                                            regs[1] = 270;
                                            break;
                                        case 1:
                                            regs[1] = 90;
                                            break;
                                        case 2:
                                            regs[1] = 180;
                                            break;
                                        case 3:
                                            regs[1] = 0;
                                            break;
                                    }
                                    GameScene.items[j].direction = extra;
                                    GameScene.items[j].setAngle(regs[1]);
                                    break;
                            }
                        }
                        break;

                    default:
                        for (int j = 0; j < GameScene.unitCount; j++) {
                            if (GameScene.units[j].type != subCmd) {
                                continue;
                            }
                            if (newState != -1 && GameScene.units[j].flagIndex != newState) {
                                continue;
                            }

                            switch (targetState) {
                                case 0:
                                    GameScene.units[j].setAnimation(extra);
                                    break;

                                case 1:
                                    GameScene.units[j].setActive(extra == 1);
                                    break;

                                // Only the first matching unit gets the face effect, since the op
                                // returns at once to wait. The wait is (sequence length + 1) × 2 +
                                // 1 ticks, so length 4 waits 11 ticks.
                                case 2:
                                    GameDataLoader.loadFace();
                                    regs[0] = (GameDataLoader.faceImage.sequenceTable[extra].length + 1) * 2 + 1;
                                    regs[1] = findSpriteIndex(subCmd, GameScene.units[j].flagIndex);
                                    GameScene.units[j].startEffect(extra, 0);
                                    startWaiting();
                                    return;

                                case 3:
                                    GameScene.units[j].drawLayer = extra;
                                    break;
                            }
                        }
                        break;
                }
                advance();
                break;
            }

            case 2: {
                // Op 2 moves units: byte 1 is the mode, bytes 2 and 3 the type and flag of the
                // units, bytes 4-5 and 6-7 the destination, bytes 8-9 the duration in ticks, byte
                // 10 a facing (-1 keeps the current one) and byte 11 the screen cell.
                byte moveType = script[pc][1];
                byte targetType = script[pc][2];
                byte flagIdx = script[pc][3];
                int destX = MathUtil.combine(script[pc][4], script[pc][5]);
                int destY = MathUtil.combine(script[pc][6], script[pc][7]);
                int moveDuration = MathUtil.combine(script[pc][8], script[pc][9]);
                byte facing = script[pc][10];
                byte sdType = script[pc][11];

                firstStep = true;

                regs[2] = findSpriteIndex(targetType, flagIdx);
                int[] indices = findSpriteIndices(targetType, flagIdx);
                // Every matching unit is activated and turned, but an instant move only places the
                // first match, regs[2].
                for (int j = 0; j < indices.length; j++) {
                    GameScene.units[indices[j]].setActive(true);
                    if (facing != -1) {
                        GameScene.units[indices[j]].setAnimation(facing);
                    }
                }

                if (moveDuration == 0) {
                    switch (moveType) {
                        case 0:
                            GameScene.units[regs[2]].setPosition(destX, destY);
                            break;

                        // Mode 2 reads the destination bytes as the type and flag of a unit to
                        // move onto.
                        case 2:
                            regs[3] = findSpriteIndex(destX, destY);
                            GameScene.units[regs[2]].setPosition(
                                GameScene.units[regs[3]].posX,
                                GameScene.units[regs[3]].posY);
                            break;

                        // Mode 3 places the unit in a 3-column grid of 320 by 180 cells relative
                        // to the camera; cell 4 is column 1, row 1, so it adds 320 and 180.
                        case 3:
                            GameScene.units[regs[2]].setPosition(
                                sdType % 3 * 320 + destX + GameScene.cameraX,
                                sdType / 3 * 180 + destY + GameScene.cameraY);
                            break;
                    }

                    // Mode 1 has no instant case and leaves the position unchanged; clampCamera
                    // gets the placed unit only when the mode is not 3 and byte 11 is 0.
                    if (moveType != 3 && sdType == 0) {
                        GameScene.clampCamera(GameScene.units[regs[2]].posX, GameScene.units[regs[2]].posY);
                    }

                    advance();
                    break;
                }

                // A timed move hands its state to updateActive in regs: 0 holds the ticks left, 1
                // the mode, 2 the lead unit, 3-4 the destination or fixed step, 5 the screen cell,
                // and 8-9 the target unit or screen point.
                regs[0] = moveDuration;
                regs[1] = moveType;
                regs[3] = destX;
                regs[4] = destY;
                regs[5] = sdType;

                switch (moveType) {
                    case 2:
                        regs[8] = findSpriteIndex(destX, destY);
                        break;

                    case 3:
                        regs[8] = sdType % 3 * 320 + destX;
                        regs[9] = sdType / 3 * 180 + destY;
                        break;
                }

                startWaiting();
                break;
            }

            // Op 1 moves the camera: mode 0 moves it to a point, 1 by a fixed step per tick, and 2
            // to a unit named by the destination bytes; any other mode returns without advancing
            // or waiting.
            case 1: {
                byte moveType = script[pc][1];
                int destX = MathUtil.combine(script[pc][2], script[pc][3]);
                int destY = MathUtil.combine(script[pc][4], script[pc][5]);
                int moveDuration = MathUtil.combine(script[pc][6], script[pc][7]);

                switch (moveType) {
                    case 0:
                        break;

                    case 1:
                        // Fixed per-tick camera step
                        regs[1] = moveType;
                        regs[5] = destX;
                        regs[6] = destY;
                        regs[0] = moveDuration;
                        startWaiting();
                        return;

                    case 2:
                        regs[4] = findSpriteIndex(destX, destY);
                        destX = GameScene.units[regs[4]].posX;
                        destY = GameScene.units[regs[4]].posY;
                        break;

                    default:
                        return;
                }

                if (moveDuration == 0) {
                    // A duration of 0 puts the point at the centre at once by subtracting 320 and
                    // 180, then clamps: dest x 900 in a level 1000 wide gives 580, cut to 360.
                    GameScene.cameraX = destX - 320;
                    GameScene.cameraY = destY - 180;

                    if (GameScene.cameraX < 0) {
                        GameScene.cameraX = 0;
                    } else if (GameScene.cameraX > TileMap.getInstance().levelPixelWidth - 640
                        && TileMap.getInstance().levelPixelWidth - 640 >= 0) {
                        GameScene.cameraX = TileMap.getInstance().levelPixelWidth - 640;
                    }

                    if (GameScene.cameraY < 0) {
                        GameScene.cameraY = 0;
                    } else if (GameScene.cameraY > TileMap.getInstance().levelPixelHeight - 360
                        && TileMap.getInstance().levelPixelHeight - 360 >= 0) {
                        GameScene.cameraY = TileMap.getInstance().levelPixelHeight - 360;
                    }

                    advance();
                    break;
                }

                regs[1] = moveType;
                // updateActive mode 0 steers toward regs[2] and regs[3]; mode 2 ignores them and
                // follows the unit live.
                regs[2] = destX - 320;
                regs[3] = destY - 180;
                regs[0] = moveDuration;
                startWaiting();
                break;
            }

            case 5: {
                switch (script[pc][1]) {
                    case 0: {
                        byte rewardType = script[pc][2];
                        byte rewardIdx = script[pc][3];
                        int amount = MathUtil.combine(script[pc][4], script[pc][5]);

                        // regs[1] = 0 makes updateActive's op-5 case wait for the reward message
                        // to close.
                        regs[1] = 0;

                        // Type 9 is money, paid as amount × 100. Type 10 unlocks a skill bit by
                        // shifting by the negated table value, so -3 sets bit 3 (value 8). Other
                        // types become an item event shown with the amount.
                        if (rewardType == 9) {
                            GameState.getInstance().addGold(amount * 100);
                            TextDialog.getInstance().configureDual("获得金钱:".toCharArray(),
                                ("" + amount * 100).toCharArray());
                        } else if (rewardType == 10) {
                            GameState.skillUnlockBits |= 1 << -GameDataLoader.hsThird[rewardIdx][1];
                            TextDialog.getInstance().configureIcons("习得技能".toCharArray(),
                                GameDataLoader.hsFirst[rewardIdx], 16711680);
                        } else {
                            GameState.getInstance().applyEvent(GameData.createEvent(rewardType, rewardIdx, amount));
                            TextDialog.getInstance().configureIconsText("获得".toCharArray(),
                                GameData.itemNames[rewardType][rewardIdx],
                                ("x" + amount).toCharArray(),
                                GameData.getColor(rewardType, rewardIdx));
                        }
                        startWaiting();
                        return;
                    }

                    case 1: {
                        byte lootType = script[pc][2];
                        byte lootIdx = script[pc][3];
                        int lootAmount = MathUtil.combine(script[pc][4], script[pc][5]);

                        // Sub-code 1 removes the amount in bytes 4-5 of item byte 3 of type byte
                        // 2.
                        GameState.getInstance().consumeItem(lootType, lootIdx, lootAmount);
                        break;
                    }

                    case 2: {
                        switch (script[pc][2]) {
                            // Type 10 fills a slot directly using byte 4; other types create a
                            // single-item event, add it and equip it.
                            case 10:
                                GameState.getInstance().setSlot(
                                    script[pc][4], script[pc][2], script[pc][3]);
                                break;

                            default: {
                                short[] evt = GameData.createEvent(script[pc][2], script[pc][3], 1);
                                GameState.getInstance().applyEvent(evt);
                                GameState.getInstance().equipItem(evt);
                                break;
                            }
                        }
                        break;
                    }

                    default:
                        return;
                }
                advance();
                break;
            }

            case 6:
                switch (script[pc][1]) {
                    case -4:
                        GameScene.overlayVisible = false;
                        advance();
                        break;

                    case -3:
                        GameScene.getInstance().backgroundColor = -1;
                        advance();
                        break;

                    case 0:
                        // Sub-code 0 starts a transition with byte 2 and waits for it to end;
                        // sub-code 1 shakes for the two-byte tick count and waits the same number
                        // of ticks.
                        regs[1] = 0;
                        GameCanvas.getInstance().startTransition(script[pc][2]);
                        GameCanvas.getInstance().fadingIn = true;
                        startWaiting();
                        break;

                    case 1:
                        regs[1] = 1;
                        regs[0] = MathUtil.combine(script[pc][2], script[pc][3]);
                        GameScene.getInstance().shakeTimer = regs[0];
                        startWaiting();
                        break;

                    case 2:
                        GameScene.getInstance().setEffectMode(script[pc][2], -1);
                        advance();
                        break;

                    // Masking each byte with 255 stops negative bytes from spreading sign bits:
                    // bytes -1, -128, 0 give 0xFF8000.
                    case 3:
                        // 24-bit value from three script bytes
                        regs[1] = (script[pc][2] & 255) << 16 | (script[pc][3] & 255) << 8
                            | script[pc][4] & 255;
                        GameScene.getInstance().backgroundColor = regs[1];
                        advance();
                        break;

                    case 4:
                        regs[1] = (script[pc][2] & 255) << 16 | (script[pc][3] & 255) << 8
                            | script[pc][4] & 255;
                        // Sub-code 4 builds its colour the same way and shows the overlay, which
                        // sub-code -4 hides again.
                        GameScene.getInstance().overlayColor = regs[1];
                        GameScene.overlayVisible = true;
                        advance();
                        break;
                }
                break;

            case 7: {
                // Op 7 stores a test result in the variable named by bytes 2-3.
                switch (script[pc][1]) {
                    case 0: {
                        // Sub-code 0 compares the variables in bytes 4-5 and 6-7: a smaller first
                        // value gives -1, a larger one gives 0 and equal values give 1, so 3
                        // against 5 gives -1.
                        regs[2] = GameDataLoader.variables[MathUtil.combine(script[pc][4], script[pc][5])]
                            - GameDataLoader.variables[MathUtil.combine(script[pc][6], script[pc][7])];
                        regs[3] = MathUtil.combine(script[pc][2], script[pc][3]);

                        if (regs[2] < 0) {
                            GameDataLoader.variables[regs[3]] = -1;
                        } else if (regs[2] > 0) {
                            GameDataLoader.variables[regs[3]] = 0;
                        } else {
                            GameDataLoader.variables[regs[3]] = 1;
                        }
                        break;
                    }

                    case 1: {
                        // Sub-code 1 stores 1 when purchase state byte 4 is negative, else 0;
                        // sub-code 2 stores 1 when hasItem holds for bytes 4, 5 and the two-byte
                        // value in 6-7, else 0.
                        if (GameMenu.purchaseStates[script[pc][4]] < 0) {
                            GameDataLoader.variables[MathUtil.combine(script[pc][2], script[pc][3])] = 1;
                        } else {
                            GameDataLoader.variables[MathUtil.combine(script[pc][2], script[pc][3])] = 0;
                        }
                        break;
                    }

                    case 2: {
                        if (GameState.getInstance().hasItem(script[pc][4], script[pc][5],
                            MathUtil.combine(script[pc][6], script[pc][7]))) {
                            GameDataLoader.variables[MathUtil.combine(script[pc][2], script[pc][3])] = 1;
                        } else {
                            GameDataLoader.variables[MathUtil.combine(script[pc][2], script[pc][3])] = 0;
                        }
                        break;
                    }
                }
                advance();
                break;
            }
        }
    }

    /**
     * Moves to the next row and lets run keep executing; it does nothing while nested, so ops
     * ticked in a saved frame cannot move the main line.
     */
    private void advance() {
        if (!nested) {
            waiting = false;
            running = true;
            pc++;
        }
    }

    /**
     * Ends the script: the scene goes to state 1 and the run loop stops.
     */
    private void finish() {
        GameScene.getInstance().changeState(1);
        stopWaiting();
    }

    /**
     * Stops the run loop with no op left waiting, so updateActive has nothing to tick.
     */
    private void stopWaiting() {
        if (nested) {
            return;
        }
        running = false;
        waiting = false;
    }

    /**
     * Leaves pc on the current row for updateActive to tick and stops the run loop.
     */
    private void startWaiting() {
        if (nested) {
            return;
        }
        waiting = true;
        running = false;
    }

    /**
     * Drops all saved frames and leaves the parallel block; in call mode 0, running is set so the
     * next run executes again. resumePoint and callMode keep their values.
     */
    private void reset() {
        savedFrames = null;
        savedCount = 0;
        savedStack = null;
        inCall = false;

        switch (callMode) {
            case 0:
                running = true;
                break;
        }
    }

    // Type 6 is matched on its type alone
    private static int findSpriteIndex(int type, int flag) {
        // Returns the index of the first matching unit below unitCount; with no match it returns
        // 0, so callers then act on unit 0.
        switch (type) {
            case 6:
                for (int i = 0; i < GameScene.unitCount; i++) {
                    if (GameScene.units[i].type == type) {
                        return i;
                    }
                }
                break;

            default:
                for (int i = 0; i < GameScene.unitCount; i++) {
                    if (GameScene.units[i].type == type && GameScene.units[i].flagIndex == flag) {
                        return i;
                    }
                }
                break;
        }
        return 0;
    }

    /**
     * Collects every match in unit order into a scratch array sized unitCount, then copies them
     * into an array of exactly the match count, which is empty when nothing matches.
     */
    private static int[] findSpriteIndices(int type, int flag) {
        int[] temp = new int[GameScene.unitCount];
        int count = 0;

        switch (type) {
            case 6:
                for (int i = 0; i < GameScene.unitCount; i++) {
                    if (GameScene.units[i].type == type) {
                        temp[count++] = i;
                    }
                }
                break;

            default:
                for (int i = 0; i < GameScene.unitCount; i++) {
                    if (GameScene.units[i].type == type && GameScene.units[i].flagIndex == flag) {
                        temp[count++] = i;
                    }
                }
                break;
        }

        int[] result = new int[count];
        System.arraycopy(temp, 0, result, 0, count);
        return result;
    }

    /**
     * Each shown slot's text is drawn twice, white one pixel down and right and then red on top,
     * giving the red text a white shadow; slot 0 sits near the left edge and slot 1 near the right
     * edge.
     */
    public final void drawDialog(Graphics g) {
        if (dialogShown[0]) {
            HudRenderer.drawLabel(g, dialogText[0], 5, 355, 68, 0xFFFFFF);
            HudRenderer.drawLabel(g, dialogText[0], 4, 354, 68, 0xC10308);
        }
        if (dialogShown[1]) {
            HudRenderer.drawLabel(g, dialogText[1], 635, 355, 72, 0xFFFFFF);
            HudRenderer.drawLabel(g, dialogText[1], 634, 354, 72, 0xC10308);
        }
    }

    /**
     * Reads the stage's string table from /s/d<stageIdx>.hy and its rows from /s/e<stageIdx>.hy,
     * so stage 3 reads d3.hy and e3.hy. A failed read prints the stack trace and leaves that field
     * as it was, while pc is reset to -1 regardless so that the first advance starts at row 0.
     */
    public final void loadScript(int stageIdx) {
        String stage = "d" + stageIdx;
        try {
            DataInputStream stream = new DataInputStream(
                MIDPHelper.getResourceAsStream(this.getClass(),
                    "/s/" + stage + ".hy"));
            strings = MathUtil.readStrings(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        stage = "e" + stageIdx;
        pc = -1;
        try {
            DataInputStream stream = new DataInputStream(
                MIDPHelper.getResourceAsStream(this.getClass(),
                    "/s/" + stage + ".hy"));
            script = MathUtil.readByteTable(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the first op-16 row whose byte 1 equals flagTag, sets hero mode 1, clears keyState and
     * switches the scene to state 6; with no match nothing changes.
     */
    public final void resumeOnTag(byte flagTag) {
        for (int i = 0; i < script.length; i++) {
            if (script[i][0] != 16 || script[i][1] != flagTag) {
                continue;
            }

            // Starting one row early lets advance step onto the op-16 row and set running, so the
            // next run executes that op.
            pc = i - 1;
            GameState.hero.setMode(1);

            GameCanvas.keyState = 0;
            GameScene.getInstance().changeState(6);
            advance();
            break;
        }
    }

    /**
     * Drops both tables; the methods that scan script need loadScript to run again before use.
     */
    public final void unload() {
        strings = null;
        script = null;
    }

    /**
     * Each shown slot listens for its own key, and consuming it abandons any parallel block
     * through reset and jumps to the slot's label. Both slots are checked in one call, so when
     * both keys are consumed, the second jump decides pc.
     */
    public final void checkKeyInput() {
        if (dialogShown[0] && GameCanvas.consumeKey(4096)) {
            reset();
            jumpToLabel(dialogFlags[0]);
        }

        if (dialogShown[1] && GameCanvas.consumeKey(8192)) {
            reset();
            jumpToLabel(dialogFlags[1]);
        }
    }

    /**
     * Works like checkTrigger, but over op-18 rows whose bytes 1 and 2 equal flag and matchVal,
     * with the count in byte 3 and triples from byte 4. A match switches the scene to state 6 and
     * starts at the next row; no match calls finish.
     */
    public final void triggerPair(int flag, int matchVal) {
        for (int i = 0; i < script.length; i++) {
            if (script[i][0] != 18 || script[i][1] != flag || script[i][2] != matchVal) {
                continue;
            }

            boolean allMatch = true;
            for (int j = 0; j < script[i][3]; j++) {
                if (GameDataLoader.variables[MathUtil
                    .combine(script[i][4 + j * 3], script[i][5 + j * 3])] != script[i][6 + j * 3]) {
                    allMatch = false;
                    break;
                }
            }

            if (allMatch) {
                pc = i;
                GameScene.getInstance().changeState(6);
                advance();
                return;
            }
        }

        finish();
    }

    /**
     * Same search over op-19 rows keyed by byte 1, with the count in byte 2 and triples from byte
     * 3; unlike triggerPair, finding no match leaves everything unchanged.
     */
    public final void triggerFlag(int flagIdx) {
        for (int i = 0; i < script.length; i++) {
            if (script[i][0] != 19 || script[i][1] != flagIdx) {
                continue;
            }

            boolean allMatch = true;
            for (int j = 0; j < script[i][2]; j++) {
                if (GameDataLoader.variables[MathUtil
                    .combine(script[i][3 + j * 3], script[i][4 + j * 3])] != script[i][5 + j * 3]) {
                    allMatch = false;
                    break;
                }
            }

            if (allMatch) {
                pc = i;
                GameScene.getInstance().changeState(6);
                advance();
                return;
            }
        }
    }

    /**
     * Runs ops until one waits or stops. Inside a parallel block, each live saved frame is then
     * ticked once with its own pc and registers, and the main line's are put back.
     */
    public final void run() {
        while (running) {
            executeOp();
        }

        if (inCall) {
            nested = true;
            // The main line's pc, regs and waiting flag are set aside because ticking a frame
            // points these fields at that frame; regs is swapped by reference, so a frame's
            // register changes land in savedFrames.
            boolean savedWaiting = waiting;
            boolean allIdle = true;
            int mainPc = pc;
            int[] mainRegs = regs;

            for (int i = 0; i < savedCount; i++) {
                // Only frames whose first register is still above 0 are ticked. allIdle stays
                // false if any frame was ticked in this call, even one that finished during it, so
                // cleanup waits for the next call.
                if (savedFrames[i][0] > 0) {
                    pc = savedStack[i];
                    waiting = true;
                    regs = savedFrames[i];
                    updateActive();
                    allIdle = false;
                }
            }

            waiting = false;
            nested = false;
            pc = mainPc;
            regs = mainRegs;

            // Once no frame is live, the block ends: pc moves past the first sub-code-1 closing
            // marker found from resumePoint, or one row on if there is none, and all block state
            // is cleared.
            if (allIdle) {
                int scanPos = -1;
                for (int j = resumePoint; j < script.length; j++) {
                    if (script[j][0] == 9 && script[j][1] == 1) {
                        scanPos = j;
                        break;
                    }
                }

                if (scanPos >= 0) {
                    pc = scanPos + 1;
                } else {
                    pc++;
                }

                savedFrames = null;
                savedStack = null;
                savedCount = 0;
                resumePoint = 0;
                inCall = false;

                // Mode 0 restarts the run loop that the closing marker stopped.
                switch (callMode) {
                    case 0:
                        running = true;
                        break;
                }
            }

            // In mode 1 the main line's waiting flag comes back, so its waiting op is ticked
            // below; in mode 0 waiting stays cleared.
            if (callMode == 1) {
                waiting = savedWaiting;
            }
        }

        // Ticks the main line's waiting op, if there is one, once per call.
        updateActive();
    }
}

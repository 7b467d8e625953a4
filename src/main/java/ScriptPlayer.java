/*
 * Interprets a table of byte records as a per-unit action script, where each record's first byte
 * selects the operation and the rest are its arguments. jumpToAction places pc just after a label
 * record (opcode 20) with the given id. Each runScript call then executes records in order until
 * one waits or stops. Timed effects go into fifteen slots, and each slot's first column counts
 * down once per call. Waits from opcodes 23 and 26 are checked after that countdown. The script is
 * read once into a static array shared by every instance, while pc, flags, registers and slots
 * belong to one owner unit.
 */
import java.io.DataInputStream;
import java.lang.reflect.Array;

import javax.microedition.enhance.MIDPHelper;

public final class ScriptPlayer
{
    /**
     * One record per entry, loaded on first construction and kept for all instances; bytes are
     * signed, so arguments above 127 read negative unless masked.
     */
    private static byte[][] scriptData;

    private int pc;
    /**
     * Slot picked by the latest allocSlot call; callers fill its timer row right after.
     */
    private byte currentSlot;

    /**
     * running keeps the runScript loop going; waiting means pc sits on a 23 or 26 record whose end
     * is checked after the loop; hasPending asks for a countdown pass over the slots.
     */
    private boolean waiting = false;
    private boolean running = false;
    private boolean hasPending = false;
    /**
     * Set by opcode 31 and cleared by jumpToAction.
     */
    public boolean paused = false;

    /**
     * Scratch values: [0] is the opcode 23 countdown, while [1] and [2] are temporaries reused by
     * several opcodes.
     */
    private int[] registers = new int[10];
    /**
     * Column 0 is the remaining tick count, and 0 means the slot is free; columns 1 to 3 hold
     * opcode-specific arguments read in the countdown pass.
     */
    private int[][] slotTimers;

    /**
     * Opcode that booked each slot, which decides what the countdown pass does with it.
     */
    private byte[] slotOps;
    private BattleUnit owner;

    public ScriptPlayer(BattleUnit owner)
    {
        int[] size = { 15, 4 };

        // Same as new int[15][4], all zeros, so every slot starts free.
        this.slotTimers = ((int[][]) Array.newInstance(Integer.TYPE, size));
        this.slotOps = new byte[15];
        loadScript();
        this.owner = owner;
    }

    private void dispatchCommand(byte animId)
    {
        this.owner.turnTo(animId);
    }

    /**
     * Plays the animation and books a slot that stays busy for the sequence length minus one
     * frame, in ticks. For example, 5 frames at 2 ticks per frame keep it busy for 8 calls, and a
     * later opcode 26 waits for it.
     */
    private void beginAction(byte animId)
    {
        try {
            dispatchCommand(animId);
            allocSlot((byte) 22);
            this.slotTimers[this.currentSlot][0] = ((this.owner.getSequenceLength(this.owner.animIndex) - 1) * this.owner.ticksPerFrame);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Claims the first slot whose timer is 0 and tags it with the opcode. If all fifteen are busy,
     * currentSlot keeps its previous value and the caller writes into that slot.
     */
    private void allocSlot(byte opcode)
    {
        int i = 0;
        while (i < this.slotTimers.length)
        {
            if (this.slotTimers[i][0] == 0)
            {
                this.slotOps[i] = opcode;
                this.currentSlot = (byte) i;
                break;
            }
            i++;
        }
    }

    /**
     * Reads an int record count, then for each record one length byte followed by that many bytes.
     * A negative length byte makes the array allocation throw; the exception is printed and the
     * remaining entries stay null.
     */
    private void loadScript()
    {
        if (scriptData == null)
        {
            DataInputStream dis = new DataInputStream(MIDPHelper.getResourceAsStream(getClass(), "/ai/ac.hy"));
            try {
                scriptData = new byte[dis.readInt()][];
                for (int i = 0; i < scriptData.length; i++) {
                    scriptData[i] = new byte[dis.readByte()];
                    for (int j = 0; j < scriptData[i].length; j = (byte) (j + 1))
                        scriptData[i][j] = dis.readByte();
                }
                dis.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Moves to the next record and keeps the loop going. Called inside the loop, the next record
     * runs in the same call; called after the loop, it runs on the next call.
     */
    private void advanceStep()
    {
        this.waiting = false;
        this.running = true;
        this.pc += 1;
    }

    /**
     * Ends the loop but leaves pc on this record, so the wait check at the end of runScript can
     * see its opcode.
     */
    private void setWaiting()
    {
        this.waiting = true;
        this.running = false;
    }

    /**
     * Requests a countdown pass, then advances, since callers inside the loop always have running
     * set.
     */
    private void resumeOrWait()
    {
        this.hasPending = true;
        if (this.running)
            advanceStep();
        else if (this.waiting)
            setWaiting();
    }

    /**
     * Scans from the start for an opcode 20 record whose bytes 1 and 2 combine to actionId, then
     * starts just after it. With no match, only paused changes. Nothing executes until runScript
     * is called.
     */
    public final void jumpToAction(int actionId)
    {
        this.paused = false;
        int i = 0;
        while (i < scriptData.length)
        {
            if ((scriptData[i][0] == 20) && (MathUtil.combine(scriptData[i][1], scriptData[i][2]) == actionId))
            {
                this.pc = i;
                advanceStep();
                return;
            }
            i += 1;
        }
    }

    /**
     * Drops the per-unit arrays, so runScript and clearSlots must not be called afterwards; the
     * shared scriptData stays for other units.
     */
    public final void release()
    {
        this.registers = null;
        this.slotTimers = null;
        this.slotOps = null;
    }

    /**
     * Each call executes records while running, then ticks every busy slot once, then checks
     * whether a pending 23 or 26 wait has ended.
     */
    public final void runScript()
    {
        while (this.running)
        {
            // opcodes that leave this switch with "break" advance to the next step
            step: switch (scriptData[this.pc][0])
            {
            // Waits until every slot timer has run out; the check is done at the end of runScript.
            case 26:
                setWaiting();
                continue;
            // Scene command chosen by byte 1; each case reads its own arguments, and the step then
            // advances.
            case 27:
                switch (scriptData[this.pc][1])
                {
                case 1:
                    GameScene.getInstance().shakeTimer = MathUtil.combine(scriptData[this.pc][2], scriptData[this.pc][3]);
                    break;
                case 2:
                    GameScene.getInstance().setEffectMode(scriptData[this.pc][2], -1);
                    break;
                case 3:
                    // Three bytes each read as -1 set the background colour to -1; any other bytes
                    // form an unsigned 24-bit value, so 0x12,0x34,0x56 gives 0x123456.
                    if ((scriptData[this.pc][2] == -1) && (scriptData[this.pc][3] == -1) && (scriptData[this.pc][4] == -1))
                        this.registers[1] = -1;
                    else {
                        this.registers[1] = (((scriptData[this.pc][2] & 0xFF) << 16) | ((scriptData[this.pc][3] & 0xFF) << 8) | scriptData[this.pc][4] & 0xFF);
                    }
                    if (this.registers[1] == -1)
                        GameScene.getInstance().backgroundColor = -1;
                    else
                        GameScene.getInstance().backgroundColor = this.registers[1];
                    break;
                case 4:
                    // Three 0xFF bytes hide the overlay; otherwise they are its unsigned 24-bit x.
                    this.registers[1] = (((scriptData[this.pc][2] & 0xFF) << 16) | ((scriptData[this.pc][3] & 0xFF) << 8) | scriptData[this.pc][4] & 0xFF);
                    if (this.registers[1] == 0xFFFFFF)
                        GameScene.overlayVisible = false;
                    else {
                        GameScene.getInstance().overlayColor = this.registers[1];
                        GameScene.overlayVisible = true;
                    }
                    break;
                case 5:
                    GameScene.getInstance().setEffectMode((byte) 3, scriptData[this.pc][2]);
                    break;
                case 6:
                    GameScene.getInstance().setEffectMode((byte) 4, scriptData[this.pc][2]);
                }
                break;
            // Waits for byte 1 calls. A value of 3 drops to 2 in this same call and reaches 0 two
            // calls later, when the step advances; 0 or 1 advances in this call.
            case 23:
                this.registers[0] = scriptData[this.pc][1];
                setWaiting();
                continue;
            // Moves the owner for a number of ticks. Column 1 is a facing, or -2 for move mode 1,
            // and column 2 is the amount passed to moveAlong on each tick.
            case 24:
            {
                byte actionArg = scriptData[this.pc][1];
                byte direction = scriptData[this.pc][2];
                int move = MathUtil.combine(scriptData[this.pc][3], scriptData[this.pc][4]);
                allocSlot((byte) 24);
                this.slotTimers[this.currentSlot][0] = move;
                this.slotTimers[this.currentSlot][1] = actionArg;
                this.slotTimers[this.currentSlot][2] = direction;
                // The step advances at once, and the move runs in the countdown pass of this call
                // and later calls.
                resumeOrWait();
                continue;
            }
            // Changes the owner's animation without booking a slot, so opcode 26 does not wait for
            // it.
            case 21:
                dispatchCommand(scriptData[this.pc][1]);
                break;
            case 22:
                beginAction(scriptData[this.pc][1]);
                resumeOrWait();
                continue;
            // Spawns a projectile from 21 argument bytes: two type bytes, move mode, target type,
            // image and start frame, then 16-bit values for two move parameters, the x and y
            // offsets, a layer byte, direction, duration and speed.
            case 29:
            {
                byte damageType = scriptData[this.pc][1];
                byte type = scriptData[this.pc][2];
                byte moveMode = scriptData[this.pc][3];
                byte targetType = scriptData[this.pc][4];
                byte bulletImg = scriptData[this.pc][5];
                byte startFrame = scriptData[this.pc][6];
                int moveParam = MathUtil.combine(scriptData[this.pc][7], scriptData[this.pc][8]);
                int moveParam2 = MathUtil.combine(scriptData[this.pc][9], scriptData[this.pc][10]);
                int posX = MathUtil.combine(scriptData[this.pc][11], scriptData[this.pc][12]);
                int posY = MathUtil.combine(scriptData[this.pc][13], scriptData[this.pc][14]);
                byte layer = scriptData[this.pc][15];
                int direction = MathUtil.combine(scriptData[this.pc][16], scriptData[this.pc][17]);
                int duration = MathUtil.combine(scriptData[this.pc][18], scriptData[this.pc][19]);
                int speed = MathUtil.combine(scriptData[this.pc][20], scriptData[this.pc][21]);
                Projectile projectile = ProjectilePool.getInstance().acquire();
                // Modes 0 to 2 turn the offset with the owner's facing: facing 0 turns the x
                // offset into a negative y offset, facing 1 into a positive one, and facing 2
                // mirrors x. Mode 5 aims from the spawn point at the hero.
                switch (moveMode)
                {
                default:
                    break;
                case 0:
                case 1:
                case 2:
                    direction += this.owner.angle;
                    switch (this.owner.direction)
                    {
                    case 0:
                        posY -= posX;
                        posX = 0;
                        break;
                    case 1:
                        posY += posX;
                        posX = 0;
                        break;
                    case 2:
                        posX = -posX;
                    }
                    break;
                case 5:
                    direction = MathUtil.angleOf(GameState.hero.posX - (this.owner.posX + posX), GameState.hero.posY - (this.owner.posY + posY));
                }

                // Modes 1 to 3 choose a homing target, and mode 1 also turns toward it. Mode 4
                // instead moves the spawn point onto the target and is then treated as mode 0.
                switch (moveMode)
                {
                default:
                    break;
                case 1:
                case 2:
                case 3:
                    switch (targetType)
                    {
                    case 1:
                        this.registers[1] = GameScene.findNearestItem(this.owner);
                        if (this.registers[1] != -1)
                        {
                            projectile.target = GameScene.items[this.registers[1]];
                            break;
                        }
                        // No unit was found, so the step ends without setting up the acquired
                        // projectile.
                        advanceStep();
                        continue;
                    case 2:
                        projectile.target = this.owner;
                        break;
                    case 3:
                        projectile.target = GameState.hero;
                    }
                    switch (moveMode)
                    {
                    default:
                        break;
                    case 1:
                        direction += MathUtil.angleOf(projectile.target.posX - this.owner.posX, projectile.target.posY - this.owner.posY);
                    }
                    break;
                case 4:
                    switch (targetType)
                    {
                    case 1:
                        this.registers[1] = GameScene.findNearestItem(this.owner);
                        if (this.registers[1] != -1)
                        {
                            posX += GameScene.items[this.registers[1]].posX - this.owner.posX;
                            posY += GameScene.items[this.registers[1]].posY - this.owner.posY;
                            break;
                        }
                        advanceStep();
                        continue;
                    case 3:
                        posX += GameState.hero.posX - this.owner.posX;
                        posY += GameState.hero.posY - this.owner.posY;
                        break;
                    case 4:
                        // Target type 4 uses the point 320,180 past the camera origin.
                        posX += GameScene.cameraX + 320 - this.owner.posX;
                        posY += GameScene.cameraY + 180 - this.owner.posY;
                    }
                    moveMode = 0;
                }

                // Brings the angle into 0..359 for inputs down to -360; -30 gives 330 and 400
                // gives 40.
                direction += 360;
                direction %= 360;
                // Image 6 passes both type bytes unchanged with a zero position. Other images pass
                // them through computeDirection and use an absolute position measured from the
                // owner.
                switch (bulletImg)
                {
                case 6:
                    projectile.setup(this.owner, damageType, type, layer, direction, 0, 0, duration, speed);
                    break;
                default:
                    projectile.setup(this.owner, this.owner.computeDirection((int) damageType), this.owner.computeDirection((int) type), layer, direction, posX + this.owner.posX, posY + this.owner.posY, duration, speed);
                }

                projectile.configure(this.owner.slot, bulletImg, startFrame, moveMode, moveParam, moveParam2);
                // registers[1] is shared scratch, so this test sees either the unit index found
                // above or a value left by an earlier step; only in-range, non-null entries are
                // marked.
                if ((this.registers[1] >= 0) && (this.registers[1] < GameScene.items.length) && (GameScene.items[this.registers[1]] != null) && (this.owner != null))
                    GameScene.items[this.registers[1]].collidedWith = this.owner.slot;
                advanceStep();
                continue;
            }
            // Affects each visible unit that checkCollision accepts, with a separate roll per
            // unit. Byte 3 is a percentage: 30 passes rolls 0 to 29.
            case 30:
            {
                byte goodsType = scriptData[this.pc][1];
                byte mode = scriptData[this.pc][2];
                byte chance = scriptData[this.pc][3];
                byte statusId = scriptData[this.pc][4];
                int param1 = MathUtil.combine(scriptData[this.pc][5], scriptData[this.pc][6]);
                int param2 = MathUtil.combine(scriptData[this.pc][7], scriptData[this.pc][8]);
                BattleUnit[] battleUnits = GameScene.items;
                short[] showedUnits = GameScene.visibleItemIds;
                boolean canBreak = false;
                for (int j = 0; j < GameScene.visibleItemCount; j++)
                {
                    boolean checkCollision = battleUnits[showedUnits[j]].checkCollision(goodsType, this.owner);
                    if (checkCollision)
                    {
                        int randomSeed = MathUtil.randomRange(0, 99);
                        if (randomSeed >= chance)
                            continue;
                        // Mode 0 acts only on units whose canMove is false, so canBreak stays
                        // false when none of them qualify; every other mode sets it on any passed
                        // roll.
                        switch (mode)
                        {
                        case 0:
                            if (!battleUnits[showedUnits[j]].canMove())
                            {
                                if (statusId >= 0)
                                    battleUnits[showedUnits[j]].turnTo(statusId);
                                canBreak = true;
                            }
                            break;
                        default:
                            canBreak = true;
                        }
                        switch (mode)
                        {
                        default:
                            break;
                        // Mode 0 also books a slot that pulls the unit along the owner's facing by
                        // param1 on each tick for param2 ticks, then falls into mode 2's effect.
                        case 0:
                            if (!battleUnits[showedUnits[j]].canMove())
                            {
                                allocSlot((byte) 30);
                                this.slotTimers[this.currentSlot][0] = param2;
                                this.slotTimers[this.currentSlot][1] = showedUnits[j];
                                this.slotTimers[this.currentSlot][2] = mode;
                                this.slotTimers[this.currentSlot][3] = param1;
                            }
                            // falls through
                        case 2:
                            if (!battleUnits[showedUnits[j]].canMove())
                            {
                                // Effect 1 strength is param1 percent of the owner's stat 8; a
                                // stat of 250 at 40 gives 100.
                                battleUnits[showedUnits[j]].applyEffect(1, this.owner.getStat((byte) 8) * param1 / 100, param2);
                                battleUnits[showedUnits[j]].collidedWith = this.owner.slot;
                            }
                            break;
                        case 1:
                            if (!battleUnits[showedUnits[j]].canMove() && !battleUnits[showedUnits[j]].locked)
                            {
                                battleUnits[showedUnits[j]].clearStatus();
                                battleUnits[showedUnits[j]].applyEffect(1, 0, param2);
                                battleUnits[showedUnits[j]].collidedWith = this.owner.slot;
                                battleUnits[showedUnits[j]].onStateChange();
                            }
                            break;
                        case 3:
                            this.registers[2] = this.owner.computeDirection(param1);
                            this.registers[1] = (this.owner.getSequenceLength(this.registers[2]) * this.owner.ticksPerFrame * param2);
                            Projectile projectile = ProjectilePool.getInstance().acquire();
                            projectile.setup(this.owner, this.owner.computeDirection(param1), -1, 0, 0, 0, 0, this.registers[1], 0);
                            projectile.configure(this.owner.slot, 0, -1, 3, 0, 0);
                            projectile.target = battleUnits[showedUnits[j]];
                            break;
                        case 4:
                            // Duration in ticks is the effect sequence length times its ticks per
                            // frame times param2.
                            this.registers[1] = (GameDataLoader.effectImage.sequenceTable[param1].length * GameDataLoader.effectImage.ticksPerFrame * param2);
                            ProjectilePool.getInstance().spawnSized(battleUnits[showedUnits[j]], param1, this.registers[1]);
                            break;
                        }
                    }
                }
                // Every path advances. With mode 0 and a qualifying unit, a countdown pass is also
                // requested so the booked pulls start in this call.
                if (canBreak)
                {
                    switch (mode)
                    {
                    case 0:
                        resumeOrWait();
                        continue;
                    }
                    advanceStep();
                    continue;
                }
                advanceStep();
                continue;
            }
            case 32:
            {
                byte goodsId = scriptData[this.pc][1];
                byte rate = scriptData[this.pc][2];
                int param1 = MathUtil.combine(scriptData[this.pc][3], scriptData[this.pc][4]);
                int param2 = MathUtil.combine(scriptData[this.pc][5], scriptData[this.pc][6]);
                int roll = MathUtil.randomRange(0, 99);
                if (roll < rate)
                    this.owner.applyEffect(goodsId, param1, param2);
                advanceStep();
                continue;
            }
            // Damages each visible unit that checkCollision accepts. Bytes 4-5 scale the damage as
            // a percentage, 6-7 and 8-9 offset where the number appears, byte 10 and bytes 11-12
            // set its drift, and bytes 13-14 go first to addFloatingText.
            case 25:
            {
                byte goodsType = scriptData[this.pc][1];
                byte param3 = scriptData[this.pc][2];
                byte param4 = scriptData[this.pc][3];
                int intensity = MathUtil.combine(scriptData[this.pc][4], scriptData[this.pc][5]);
                int spriteIndex = MathUtil.combine(scriptData[this.pc][6], scriptData[this.pc][7]);
                int ey = MathUtil.combine(scriptData[this.pc][8], scriptData[this.pc][9]);
                byte effectId = scriptData[this.pc][10];
                int offset = MathUtil.combine(scriptData[this.pc][11], scriptData[this.pc][12]);
                int textColor = MathUtil.combine(scriptData[this.pc][13], scriptData[this.pc][14]);
                BattleUnit[] battleUnits = GameScene.items;
                short[] showedUnits = GameScene.visibleItemIds;
                for (int i = 0; i < GameScene.visibleItemCount; i++)
                {
                    // locked is cleared on every visible unit and set again only on hit units of
                    // type 7 or 8; opcode 30 mode 1 skips locked units.
                    battleUnits[showedUnits[i]].locked = false;
                    if (battleUnits[showedUnits[i]].checkCollision(goodsType, this.owner))
                    {
                        // Types 7 and 8 gain 2 health, then lose 1 below if health is positive,
                        // for a net gain of 1, and they are redrawn at once.
                        if ((battleUnits[showedUnits[i]].type == 8) || (battleUnits[showedUnits[i]].type == 7))
                        {
                            battleUnits[showedUnits[i]].health += 2;
                            battleUnits[showedUnits[i]].locked = true;
                            int k = 0;
                            while (k < GameScene.unitCount)
                            {
                                if ((battleUnits[showedUnits[i]].type != 6) && (battleUnits[showedUnits[i]].health > 0))
                                {
                                    battleUnits[showedUnits[i]].health -= 1;
                                    battleUnits[showedUnits[i]].onUpdate();
                                    ((UnitSprite) battleUnits[showedUnits[i]]).animator.resolveLink(12);
                                    ((UnitSprite) battleUnits[showedUnits[i]]).animator.update();
                                    battleUnits[showedUnits[i]].drawWithCamera(GameCanvas.graphics);
                                    // Once per hit: the other count stays for the unit's own
                                    // condition 12.
                                    break;
                                }
                                k += 1;
                            }
                        }
                        BattleUnit defender = battleUnits[showedUnits[i]];
                        int[] resultTemp = new int[2];
                        int atk = this.owner.getStat((byte) 8);
                        int ccr = this.owner.getStat((byte) 2) + this.owner.getStat((byte) 10) / 50;
                        int tdf = defender.getStat((byte) 11);
                        int tdc = defender.getStat((byte) 1) + defender.getStat((byte) 10) / 75;
                        // Defence share in percent: with tdf 10 and owner level 2, 5000/620 is 8,
                        // so realDef is 87. Large tdf values are clamped to 0.
                        int realDef = 100 - tdf * 5 * 100 / (tdf * 5 + this.owner.level * 85 + 400) - 5;
                        if (realDef < 0)
                            realDef = 0;
                        // Base damage: realDef 87 and atk 100 give 87*105/100 + 20 = 111.
                        resultTemp[1] = ((realDef * atk / 100 * 105 / 100) + 20);
                        // Byte 2 equal to 0 first rolls against tdc (result 3, no damage), then
                        // against ccr (result 1, base times 85..115 over 50, roughly double), and
                        // otherwise gives result 0 at 85..115 percent. Any other value gives
                        // result 0 at exactly the base.
                        switch (param3)
                        {
                        case 0:
                            if (MathUtil.randomRange(0, 99) < tdc)
                            {
                                resultTemp[0] = 3;
                                resultTemp[1] = 0;
                            }
                            else if (MathUtil.randomRange(0, 99) < ccr)
                            {
                                resultTemp[0] = 1;
                                resultTemp[1] = (resultTemp[1] * MathUtil.randomRange(85, 115) / 50);
                            }
                            else
                            {
                                resultTemp[0] = 0;
                                resultTemp[1] = (resultTemp[1] * MathUtil.randomRange(85, 115) / 100);
                            }
                            if (resultTemp[1] <= 0)
                                break;
                            // Each status roll compares the owner's stats 3 to 6 with half of the
                            // defender's stats 12 to 14, or a quarter of stat 15. A passed roll
                            // applies effect 5, 3, 4 or 6; the last three use a quarter of the
                            // damage.
                            if ((this.owner.getStat((byte) 3) > 0) && (MathUtil.randomRange(0, 99) < this.owner.getStat((byte) 3) - (defender.getStat((byte) 12) >> 1)))
                            {
                                defender.applyEffect(5, 0, 70);
                            }
                            if ((this.owner.getStat((byte) 4) > 0) && (MathUtil.randomRange(0, 99) < this.owner.getStat((byte) 4) - (defender.getStat((byte) 13) >> 1)))
                            {
                                defender.applyEffect(3, resultTemp[1] >> 2, 75);
                            }
                            if ((this.owner.getStat((byte) 5) > 0) && (MathUtil.randomRange(0, 99) < this.owner.getStat((byte) 5) - (defender.getStat((byte) 14) >> 1)))
                            {
                                defender.applyEffect(4, resultTemp[1] >> 2, 240);
                            }
                            if ((this.owner.getStat((byte) 6) <= 0) || (MathUtil.randomRange(0, 99) >= this.owner.getStat((byte) 6) - (defender.getStat((byte) 15) >> 2)))
                                break;
                            defender.applyEffect(6, resultTemp[1] >> 2, 240);
                            break;
                        default:
                            resultTemp[0] = 0;
                            resultTemp[1] = (((100 - tdf * 5 * 100 / (tdf * 5 + this.owner.level * 85 + 400) - 5) * atk / 100) * 105 / 100 + 20);
                        }

                        int hitState;
                        // A positive byte 3 sets the display state to byte 3 minus 1, but result 3
                        // is kept, so that case still deals no damage.
                        if ((param4 <= 0) || (resultTemp[0] > 2))
                            hitState = resultTemp[0];
                        else
                            hitState = param4 - 1;
                        // Only states 0 and 1 change HP; other states only show the number.
                        // Defenders in group 1 are shown with state 2. Only state 0 drifts, at
                        // byte 10 times the cosine and sine of the angle, shifted down 10 bits.
                        switch (hitState)
                        {
                        default:
                            GameScene.getInstance().addFloatingText(textColor, hitState, resultTemp[1] * intensity / 100, battleUnits[showedUnits[i]].posX + spriteIndex, battleUnits[showedUnits[i]].posY + ey, 0, 0);
                            break;
                        case 1:
                        case 0:
                            if (hitState == 1)
                            {
                                GameScene.getInstance().addFloatingText(textColor, battleUnits[showedUnits[i]].group == 1 ? 2 : hitState, resultTemp[1] * intensity / 100, battleUnits[showedUnits[i]].posX + spriteIndex, battleUnits[showedUnits[i]].posY + ey, 0, 0);
                            }
                            else if (hitState == 0)
                            {
                                GameScene.getInstance().addFloatingText(textColor, battleUnits[showedUnits[i]].group == 1 ? 2 : hitState, resultTemp[1] * intensity / 100, battleUnits[showedUnits[i]].posX + spriteIndex, battleUnits[showedUnits[i]].posY + ey, MathUtil.cos(offset) * effectId >> 10, MathUtil.sin(offset) * effectId >> 10);
                            }
                            // HP drops by the damage scaled by the intensity percentage; 111 at 50
                            // gives 55.
                            battleUnits[showedUnits[i]].changeHp(-resultTemp[1] * intensity / 100);
                            battleUnits[showedUnits[i]].collidedWith = this.owner.slot;
                            // Hits on group 2 while GameState.state is 1 also call the scene's
                            // onComboHit.
                            switch (battleUnits[showedUnits[i]].group)
                            {
                            case 2:
                                switch (GameState.state)
                                {
                                case 1:
                                    GameScene.getInstance().onComboHit();
                                }
                                break;
                            }
                            break;
                        }
                    }
                }
                break;
            }
            // Stops the script: the loop ends, no wait is checked and every slot is freed, so
            // jumpToAction is needed before anything runs again.
            case 31:
                this.running = false;
                this.waiting = false;
                this.hasPending = false;
                this.paused = true;
                clearSlots();
                continue;
            // bfTable row: [0] is the percent chance, [1] the duration given to each effect, [2]
            // the pair count, then effect id and value pairs from [3]. A count of 2 applies
            // [3],[4] and then [5],[6].
            case 33:
            {
                byte goodsType = scriptData[this.pc][1];
                byte buff = scriptData[this.pc][2];
                BattleUnit[] battleUnits = GameScene.items;
                short[] showedUnits = GameScene.visibleItemIds;
                for (int i = 0; i < GameScene.visibleItemCount; i++)
                {
                    if (battleUnits[showedUnits[i]].checkCollision(goodsType, this.owner))
                    {
                        BattleUnit defender = battleUnits[showedUnits[i]];
                        int roll = MathUtil.randomRange(0, 99);
                        if (roll < GameDataLoader.bfTable[buff][0])
                        {
                            int k = 0;
                            while (k < GameDataLoader.bfTable[buff][2])
                            {
                                defender.applyEffect(GameDataLoader.bfTable[buff][(k << 1) + 3], GameDataLoader.bfTable[buff][(k << 1) + 4], GameDataLoader.bfTable[buff][1]);
                                k += 1;
                            }
                        }
                    }
                }
                break;
            }
            // Branches on a skill level. It looks ahead, before the next 37, for an opcode 35
            // record with that level and continues after it. Otherwise it continues after the
            // first 38 or 37 it meets, passing 35 records for other levels.
            case 34:
            {
                this.registers[1] = GameState.skillLevels[scriptData[this.pc][1]];
                this.registers[2] = 0;
                int i = this.pc + 1;
                while (i < scriptData.length)
                {
                    if ((scriptData[i][0] == 35) && (scriptData[i][1] == this.registers[1]))
                    {
                        this.registers[2] = 1;
                        this.pc = i;
                        advanceStep();
                        break;
                    }
                    if (scriptData[i][0] == 37)
                        break;
                    i += 1;
                }
                if (this.registers[2] == 0)
                {
                    i = this.pc + 1;
                    while (i < scriptData.length)
                    {
                        if (scriptData[i][0] == 38)
                        {
                            this.registers[2] = 1;
                            this.pc = i;
                            // pc is left on the 38 or 37, so the advanceStep after the switch
                            // moves past it.
                            break step;
                        }
                        if (scriptData[i][0] == 37)
                        {
                            this.pc = i;
                            break step;
                        }
                        i += 1;
                    }
                }
                continue;
            }
            // These markers are passed over when reached in sequence.
            case 35:
            case 37:
            case 38:
                advanceStep();
                continue;
            // Jumps to the next 37 and continues after it.
            case 36:
            {
                int i = this.pc + 1;
                while (i < scriptData.length)
                {
                    if (scriptData[i][0] == 37)
                    {
                        this.pc = i;
                        break step;
                    }
                    i += 1;
                }
                continue;
            }
            default:
                continue;
            }
            advanceStep();
        }
        // Countdown pass: hasPending stays true only while some slot timer is nonzero, and the
        // opcode 26 check below reads it.
        if (this.hasPending)
        {
            this.hasPending = false;
            for (int i = 0; i < this.slotTimers.length; i++)
            {
                if (this.slotTimers[i][0] != 0)
                {
                    this.hasPending = true;
                    switch (this.slotOps[i])
                    {
                    // Opcode 30 mode 0 pulls the stored unit by column 3 along the owner's current
                    // facing.
                    case 30:
                        switch (this.slotTimers[i][2])
                        {
                        default:
                            break;
                        case 0:
                            GameScene.items[this.slotTimers[i][1]].moveAlong(1, this.owner.direction, this.slotTimers[i][3]);
                        }
                        break;
                    // Animation slots only count down.
                    case 22:
                        this.slotTimers[i][0] -= 1;
                        continue;
                    // A facing of 0 or more also turns the owner, -2 selects move mode 1, and
                    // column 2 is the amount moved per tick.
                    case 24:
                        int mode = 0;
                        if (this.slotTimers[i][1] >= 0)
                            this.owner.direction = ((byte) this.slotTimers[i][1]);
                        else if (this.slotTimers[i][1] == -2)
                            mode = 1;
                        this.owner.moveAlong(mode, this.owner.direction, this.slotTimers[i][2]);
                        break;
                    // Slots tagged with any other opcode are not counted down.
                    default:
                        continue;
                    }
                    this.slotTimers[i][0] -= 1;
                }
            }
        }
        // Opcode 26 advances only on a call whose countdown pass found every timer at 0, which is
        // one call after the last slot ran out.
        if (this.waiting)
            switch (scriptData[this.pc][0])
            {
            case 26:
                if (!this.hasPending)
                    advanceStep();
                break;
            case 23:
                this.registers[0] -= 1;
                if (this.registers[0] <= 0)
                {
                    this.registers[0] = 0;
                    advanceStep();
                }
                break;
            }
    }

    /**
     * Frees every slot by zeroing its timer; the other columns and slotOps stay as they are.
     */
    public final void clearSlots()
    {
        for (int i = 0; i < this.slotTimers.length; i++)
            this.slotTimers[i][0] = 0;
    }
}

/**
 * An abstract sprite that holds combat state: a group bitmask, a slot id, hp, 17 base stats and 28
 * timed status effects, each stored as a [remaining ticks, value] pair. Movement goes through
 * moveAlong. It steps at most one tile width at a time and calls moveOrAttack after each step to
 * push or hurt GameState.hero, then snaps back out of blocking tiles (isBlockedAt) and blocking
 * units (findBlockingTarget). In mode 1, a blocked unit searches sideways for a gap. getStat
 * builds a stat from baseStats, type-6 bonuses read from GameState, and then status modifiers;
 * changeHp clamps hp against stat 7. Effects count down only when tickStatus is called, and
 * changeHp hands zero hp to the subclass through onReset.
 */
public abstract class BattleUnit extends Sprite {
    /**
     * Bitmask checked by canCollide. Units whose groups share any bit never collide, and group 7
     * follows its own slot-link rule.
     */
    public byte group;
    /**
     * Identifier that other units store in collidedWith, and that canCollide compares against.
     */
    public int slot;
    public int level;
    private Sprite target;
    /**
     * Slot of the last unit this one hit through checkCollision, or -1 for none. canCollide resets
     * it for group 7, and changeHp reads it as an index into GameScene.items.
     */
    public int collidedWith = -1;
    /**
     * Must be nonzero for canMove to return true.
     */
    public byte canAct = 0;
    public int hp = 50000;
    /**
     * Row i is effect i: [0] is the ticks left and [1] is the magnitude. Indices used here: 0
     * blocks canMove, 2 stuns, 3 and 26 deal periodic damage, 4 and 6 shrink stats, 7 to 21 modify
     * stats, 23 stops movement, and 24 and 25 shorten or lengthen moves.
     */
    public short[][] statusEffects = new short[28][2];
    /**
     * Indexed by stat id 0..16 in getStat. Stat 7 is also the hp cap used by changeHp.
     */
    public int[] baseStats = new int[17];
    /**
     * Incremented on each hit that checkCollision records.
     */
    private short hitCount = 0;
    /**
     * Set by moveAlong whenever a step had to be pushed back out of a tile or a unit. It is
     * cleared again after each mode-1 slide.
     */
    private boolean wasBlocked = false;
    /**
     * Width in pixels of the sideways gap search in moveAlong mode 1, scanned in 6-pixel
     * increments.
     */
    private short scanRange = 20;
    /**
     * Used twice in the mode-1 gap search: as the largest sideways slide per blocked step, and as
     * how far ahead a gap must be clear.
     */
    public int clearance = 4;

    public BattleUnit() {
        isItem = true;
    }

    /**
     * Passes the image and the module, frame, animation and box tables to Sprite, then resets the
     * movement and status defaults and marks the unit with isItem.
     */
    public BattleUnit(final javax.microedition.lcdui.Image canvas, final byte[][] moduleData, final byte[][][] frameData, final byte[][] animationData, final short[][] boxData) {
        super(canvas, moduleData, frameData, animationData, boxData);
        this.statusEffects = new short[28][2];
        this.baseStats = new int[17];
        this.hitCount = 0;
        this.wasBlocked = false;
        this.scanRange = 20;
        this.clearance = 4;
        this.isItem = true;
    }

    /**
     * Rules are read from unit's side. If unit is group 7, it collides only with the unit whose
     * slot it holds in collidedWith, and that link is dropped once other is more than 80 Manhattan
     * pixels away or off screen. Otherwise the two collide only when their group bitmasks share no
     * bit: groups 1 and 2 collide, but 1 and 3 do not.
     */
    public static final boolean canCollide(final BattleUnit unit, final BattleUnit other) {
        boolean result = true;
        if (unit.group == 7) {
            if (other.distanceTo(unit) > 80 || !other.isOnScreen()) {
                unit.collidedWith = -1;
            }
            if (unit.collidedWith != other.slot) {
                result = false;
            }
        }
        else if ((unit.group & other.group) != 0) {
            result = false;
        }
        return result;
    }

    /**
     * Moves the unit by amount along one axis: 0 is +y, 1 is -y, 2 is +x and 3 is -x. For the same
     * value, moveAlong moves the opposite way; for example, dir 0 is -y there. Any other value
     * does nothing.
     */
    private void nudge(final int dir, final int amount) {
        switch (dir) {
            case 0: {
                this.move(0, amount);
                break;
            }
            case 1: {
                this.move(0, -amount);
                break;
            }
            case 2: {
                this.move(amount, 0);
                break;
            }
            case 3: {
                this.move(-amount, 0);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Runs after each moveAlong step. dx and dy are the probe offset, one pixel past the step, and
     * x and y are the mover's new position. Whatever dx and dy still hold at the end is added to
     * GameState.hero's position. Branches that should not push the hero zero them first.
     */
    private void moveOrAttack(int dx, int dy, final int x, final int y) {
        GameScene.getInstance();
        switch (this.type) {
            case 6: {
                // Walks the visible items, looking for an always-visible type-8 item that the
                // probe position would overlap.
                for (int k = 0; k < GameScene.visibleItemCount; k++) {
                    if (GameScene.items[GameScene.visibleItemIds[k]].type == 8 && GameScene.items[GameScene.visibleItemIds[k]].alwaysVisible && this.collidesWithEntity(x + dx, y + dy, GameScene.items[GameScene.visibleItemIds[k]])) {
                        // The hero is shifted by the probe offset here, and the return skips the
                        // shift at the end so it is not applied twice.
                        GameState.hero.posX += dx;
                        GameState.hero.posY += dy;
                        return;
                    }
                }
                dy = 0;
                dx = 0;
                break;
            }
            case 8: {
                // A type-8 unit only reacts when it is always visible and the probe position
                // overlaps the hero.
                if (this.alwaysVisible && this.collidesWithEntity(x + dx, y + dy, GameState.hero)) {
                    // The special handling runs only when the hero could not itself move by the
                    // same offset, because of a tile or a unit. In both cases the break keeps dx
                    // and dy, so the hero is still shifted by the probe offset at the end.
                    if (((BattleUnit) GameState.hero).isBlocked(GameState.hero.posX + dx, GameState.hero.posY + dy)) {
                        if (Sprite.defaultStep == 6) {
                            // Both sprites are separated by a third of their Manhattan distance,
                            // using this unit's direction. A hero 30 pixels right and 15 below
                            // gives (30 + 15) / 3 = 15 pixels each.
                            final int distance = (Math.abs(GameState.hero.posX - this.posX) + Math.abs(GameState.hero.posY - this.posY)) / 3;
                            this.nudge(this.direction, distance);
                            ((BattleUnit) GameState.hero).nudge(this.direction, distance);
                        }
                        else if (GameDataLoader.curLevel == 2) {
                            // On level 2, the hero gets 1 hp, the failure text is shown, and the
                            // scene switches to state 4.
                            GameState.hero.changeHp(1);
                            TextDialog.getInstance().configure(1, "挑战失败!".toCharArray());
                            GameScene.getInstance().changeState(4);
                        }
                        else {
                            // Otherwise the hero loses hp equal to this unit's stat 7.
                            GameState.hero.changeHp(-this.getStat((byte) 7));
                        }
                    }
                    break;
                }
                // not touching the hero: no push
            }
            default: {
                dy = 0;
                dx = 0;
                break;
            }
        }
        GameState.hero.posX += dx;
        GameState.hero.posY += dy;
    }

    /**
     * Finds the first visible unit whose box overlaps this unit placed at (x, y). Types 3 to 5
     * block everything. Types 7 and 8 block only a type-6 mover, and only when they are always
     * visible. The hit is stored in target for moveAlong to snap against. When nothing blocks, the
     * method returns false and target keeps its previous value.
     */
    private boolean findBlockingTarget(final int x, final int y) {
        boolean found = false;
        final GameScene instance = GameScene.getInstance();
        for (int i = 0; i < GameScene.visibleUnitCount; ++i) {
            switch (GameScene.units[instance.visibleUnitIds[i]].type) {
                case 3:
                case 4:
                case 5: {
                    if (this.collidesWithEntity(x, y, GameScene.units[instance.visibleUnitIds[i]])) {
                        this.target = GameScene.units[instance.visibleUnitIds[i]];
                        return true;
                    }
                    break;
                }
                case 7:
                case 8: {
                    if (this.type == 6 && GameScene.units[instance.visibleUnitIds[i]].alwaysVisible && this.collidesWithEntity(x, y, GameScene.units[instance.visibleUnitIds[i]])) {
                        this.target = GameScene.units[instance.visibleUnitIds[i]];
                        return true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return found;
    }

    private boolean isBlocked(final int x, final int y) {
        // Tiles are tested first, and the || stops there when a tile blocks, so target is only
        // refreshed when the tiles are clear.
        return this.isBlockedAt(x, y) || this.findBlockingTarget(x, y);
    }

    public final int distanceTo(final Sprite sprite) {
        // Manhattan distance: sprites at (10, 0) and (40, 20) are 30 + 20 = 50 apart.
        return Math.abs(this.posX - sprite.posX) + Math.abs(this.posY - sprite.posY);
    }

    public final void turnTo(final int heading) {
        // The subclass maps the heading to an animation index.
        this.setAnimation(this.computeDirection(heading));
    }

    /**
     * Returns whether the last stretch of the move was blocked. It returns false when effect 23 is
     * active, and then nothing moves.
     */
    public final boolean moveAlong(final int mode, byte dir, int distance) {
        boolean result = false;
        // A negative distance flips the direction (0 and 1 swap, 2 and 3 swap) and uses the
        // magnitude: distance -20 with dir 0 becomes 20 with dir 1.
        if (distance < 0) {
            switch (dir) {
                case 0: {
                    dir = 1;
                    break;
                }
                case 1: {
                    dir = 0;
                    break;
                }
                case 2: {
                    dir = 3;
                    break;
                }
                case 3: {
                    dir = 2;
                    break;
                }
                default: {
                    break;
                }
            }
            distance = -distance;
        }
        if (this.statusEffects[23][0] <= 0) {
            // Effect 24 shortens the move by its value and takes precedence; effect 25 lengthens
            // it only when 24 is inactive. A result of 0 or less moves nothing.
            if (this.statusEffects[24][0] > 0) {
                distance -= this.statusEffects[24][1];
            }
            else if (this.statusEffects[25][0] > 0) {
                distance += this.statusEffects[25][1];
            }
            // A continue to this label clears wasBlocked and resumes the inner loop with the
            // remaining distance. Only an unlabeled continue keeps the flag.
            stepLoop:
            while (true) {
                this.wasBlocked = false;
                // Distance is consumed in chunks of at most one tile width, so tiles and units are
                // checked after each chunk. With 40 pixels and a tile width of 16, the steps are
                // 16, 16 and 8.
                while (distance > 0) {
                    int step;
                    if (distance < TileMap.tileWidth) {
                        step = distance;
                    }
                    else {
                        step = TileMap.tileWidth;
                    }
                    distance -= step;
                    // The probe reaches one pixel beyond the step, so moveOrAttack reacts to
                    // touching as well as to overlap.
                    final int probe = step + 1;
                    switch (dir) {
                        case 0: {
                            this.move(0, -step);
                            this.moveOrAttack(0, -probe, this.posX, this.posY);
                            // Snaps the box's top edge down to the next 16-pixel row boundary. A
                            // top at 37 gives (37 + 16) % 16 = 5, a move of 11, and a top at 48. A
                            // top already on a boundary moves a full 16.
                            if (this.isBlockedAt(this.posX, this.posY)) {
                                this.move(0, 16 - (this.getCurrentValue(4) + this.posY + 16) % 16);
                                this.wasBlocked = true;
                            }
                            if (this.findBlockingTarget(this.posX, this.posY)) {
                                // Places this box's top edge on the target's bottom edge, using
                                // the same box offsets on both units.
                                this.move(0, this.target.posY + this.target.getCurrentValue(5) - this.posY - this.getCurrentValue(4));
                                this.wasBlocked = true;
                            }
                            break;
                        }
                        case 1: {
                            this.move(0, step);
                            this.moveOrAttack(0, probe, this.posX, this.posY);
                            if (this.isBlockedAt(this.posX, this.posY)) {
                                // Leaves the bottom edge one pixel above the row boundary. A
                                // bottom at 50 gives 50 % 16 = 2, a move of -3, and a bottom at
                                // 47.
                                this.move(0, -(this.posY + this.getCurrentValue(5)) % 16 - 1);
                                this.wasBlocked = true;
                            }
                            if (this.findBlockingTarget(this.posX, this.posY)) {
                                this.move(0, this.target.posY + this.target.getCurrentValue(4) - this.posY - this.getCurrentValue(5));
                                this.wasBlocked = true;
                            }
                            break;
                        }
                        case 2: {
                            this.move(-step, 0);
                            this.moveOrAttack(-probe, 0, this.posX, this.posY);
                            if (this.isBlockedAt(this.posX, this.posY)) {
                                // Same snap as for upward movement, applied to the left edge: a
                                // left edge at 37 moves 11 right to 48.
                                this.move(16 - (this.posX + this.getCurrentValue(6) + 16) % 16, 0);
                                this.wasBlocked = true;
                            }
                            if (this.findBlockingTarget(this.posX, this.posY)) {
                                this.move(this.target.posX + this.target.getCurrentValue(7) - this.posX - this.getCurrentValue(6), 0);
                                this.wasBlocked = true;
                            }
                            break;
                        }
                        case 3: {
                            this.move(step, 0);
                            this.moveOrAttack(probe, 0, this.posX, this.posY);
                            if (this.isBlockedAt(this.posX, this.posY)) {
                                // Leaves the right edge one pixel left of the column boundary: 50
                                // moves to 47.
                                this.move(-(this.posX + this.getCurrentValue(7)) % 16 - 1, 0);
                                this.wasBlocked = true;
                            }
                            if (this.findBlockingTarget(this.posX, this.posY)) {
                                this.move(this.target.posX + this.target.getCurrentValue(6) - this.posX - this.getCurrentValue(7), 0);
                                this.wasBlocked = true;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Only mode 1 tries to slide around obstacles. Every other mode just goes on
                    // stepping.
                    switch (mode) {
                        case 1: {
                            if (this.wasBlocked) {
                                // blocked: look sideways for a gap and slide toward it
                                switch (this.direction) {
                                    case 0: {
                                        int checkNegative = 1;
                                        int checkPositive = 1;
                                        for (int offset = 0; offset < this.scanRange; offset += 6) {
                                            if (checkPositive != 0) {
                                                if (this.isBlocked(this.posX + offset, this.posY)) {
                                                    checkPositive = 0;
                                                }
                                                else if (!this.isBlocked(this.posX + offset, this.posY - this.clearance)) {
                                                    if (offset > this.clearance) {
                                                        offset = this.clearance;
                                                    }
                                                    this.move(offset, 0);
                                                    // This break leaves the scan loop and not the
                                                    // switch. Whether or not a gap was found, control
                                                    // then continues stepLoop.
                                                    break;
                                                }
                                            }
                                            if (checkNegative != 0) {
                                                if (this.isBlocked(this.posX - offset, this.posY)) {
                                                    checkNegative = 0;
                                                }
                                                else if (!this.isBlocked(this.posX - offset, this.posY - this.clearance)) {
                                                    this.move((offset > this.clearance) ? (-this.clearance) : (-offset), 0);
                                                    break;
                                                }
                                            }
                                            // Guarantees that the last offset checked is scanRange
                                            // - 1. With scanRange 20, the offsets are 0, 6, 12 and
                                            // 18; 18 is reset to 13, so 19 is checked next, and
                                            // then 25 ends the loop.
                                            if (offset > this.scanRange - 6 - 1 && offset < this.scanRange - 1) {
                                                offset = this.scanRange - 6 - 1;
                                            }
                                        }
                                        continue stepLoop;
                                    }
                                    case 1: {
                                        int checkNegative = 1;
                                        int checkPositive = 1;
                                        // Same search as for facing 0, but the ahead check looks
                                        // clearance pixels toward +y.
                                        for (int offset = 0; offset < this.scanRange; offset += 6) {
                                            if (checkPositive != 0) {
                                                if (this.isBlocked(this.posX + offset, this.posY)) {
                                                    checkPositive = 0;
                                                }
                                                else if (!this.isBlocked(this.posX + offset, this.posY + this.clearance)) {
                                                    if (offset > this.clearance) {
                                                        offset = this.clearance;
                                                    }
                                                    this.move(offset, 0);
                                                    break;
                                                }
                                            }
                                            if (checkNegative != 0) {
                                                if (this.isBlocked(this.posX - offset, this.posY)) {
                                                    checkNegative = 0;
                                                }
                                                else if (!this.isBlocked(this.posX - offset, this.posY + this.clearance)) {
                                                    this.move((offset > this.clearance) ? (-this.clearance) : (-offset), 0);
                                                    break;
                                                }
                                            }
                                            if (offset > this.scanRange - 6 - 1 && offset < this.scanRange - 1) {
                                                offset = this.scanRange - 6 - 1;
                                            }
                                        }
                                        continue stepLoop;
                                    }
                                    case 2: {
                                        int checkNegative = 1;
                                        int checkPositive = 1;
                                        // Facing 2 slides vertically and checks clearance pixels
                                        // toward -x for a gap.
                                        for (int offset = 0; offset < this.scanRange; offset += 6) {
                                            if (checkPositive != 0) {
                                                if (this.isBlocked(this.posX, this.posY + offset)) {
                                                    checkPositive = 0;
                                                }
                                                else if (!this.isBlocked(this.posX - this.clearance, this.posY + offset)) {
                                                    if (offset > this.clearance) {
                                                        offset = this.clearance;
                                                    }
                                                    this.move(0, offset);
                                                    break;
                                                }
                                            }
                                            if (checkNegative != 0) {
                                                if (this.isBlocked(this.posX, this.posY - offset)) {
                                                    checkNegative = 0;
                                                }
                                                else if (!this.isBlocked(this.posX - this.clearance, this.posY - offset)) {
                                                    this.move(0, (offset > this.clearance) ? (-this.clearance) : (-offset));
                                                    break;
                                                }
                                            }
                                            if (offset > this.scanRange - 6 - 1 && offset < this.scanRange - 1) {
                                                offset = this.scanRange - 6 - 1;
                                            }
                                        }
                                        continue stepLoop;
                                    }
                                    case 3: {
                                        int checkNegative = 1;
                                        int checkPositive = 1;
                                        // Facing 3 slides vertically and checks clearance pixels
                                        // toward +x.
                                        for (int offset = 0; offset < this.scanRange; offset += 6) {
                                            if (checkPositive != 0) {
                                                if (this.isBlocked(this.posX, this.posY + offset)) {
                                                    checkPositive = 0;
                                                }
                                                else if (!this.isBlocked(this.posX + this.clearance, this.posY + offset)) {
                                                    if (offset > this.clearance) {
                                                        offset = this.clearance;
                                                    }
                                                    this.move(0, offset);
                                                    break;
                                                }
                                            }
                                            if (checkNegative != 0) {
                                                if (this.isBlocked(this.posX, this.posY - offset)) {
                                                    checkNegative = 0;
                                                }
                                                else if (!this.isBlocked(this.posX + this.clearance, this.posY - offset)) {
                                                    this.move(0, (offset > this.clearance) ? (-this.clearance) : (-offset));
                                                    break;
                                                }
                                            }
                                            if (offset > this.scanRange - 6 - 1 && offset < this.scanRange - 1) {
                                                offset = this.scanRange - 6 - 1;
                                            }
                                        }
                                        continue stepLoop;
                                    }
                                    // Other facings skip the search but still clear wasBlocked
                                    // through the label.
                                    default: {
                                        continue stepLoop;
                                    }
                                }
                            }
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                }
                // Reached once the distance is used up. The flag covers only the steps after the
                // last slide.
                return this.wasBlocked;
            }
        }
        return result;
    }

    /**
     * The vector is split into (|dx| + |dy|) / step moves, at least one, and one move is taken per
     * axis. dx 30, dy 10 and step 10 give 4 moves, so 7 right, then 2 down. An axis shorter than
     * step is skipped, and a per-axis size below 1 becomes 1. The method always returns false.
     */
    public final boolean moveTowardVector(int mode, int dx, int dy, final int step) {
        // Effect 23 skips all movement, as it does in moveAlong.
        if (this.statusEffects[23][0] <= 0) {
            final int steps = Math.max(1, (Math.abs(dx) + Math.abs(dy)) / step);
            int stepX = dx * 100 / steps / 100;
            final int rawStepY = dy * 100 / steps / 100;
            if (stepX <= 0) {
                stepX = 1;
            }
            final int stepY = (rawStepY > 0) ? rawStepY : 1;
            int dirX;
            // An axis moves only when its magnitude reaches step. Directions use moveAlong's
            // codes: 3 is +x, 2 is -x, 1 is +y and 0 is -y. Both axes move in mode 1, so each can
            // slide around obstacles.
            if (Math.abs(dx) >= step) {
                if (dx > 0) {
                    dirX = 3;
                }
                else if (dx < 0) {
                    dirX = 2;
                }
                else {
                    dirX = -1;
                }
            }
            else {
                dirX = -1;
            }
            int dirY;
            if (Math.abs(dy) >= step) {
                if (dy > 0) {
                    dirY = 1;
                }
                else if (dy < 0) {
                    dirY = 0;
                }
                else {
                    dirY = -1;
                }
            }
            else {
                dirY = -1;
            }
            if (dirX >= 0) {
                this.moveAlong(1, (byte) dirX, stepX);
            }
            if (dirY >= 0) {
                this.moveAlong(1, (byte) dirY, stepY);
            }
        }
        return false;
    }

    /**
     * Returns whether other counts as hit by this unit, and records the hit in hitCount and
     * collidedWith. Mode 2 matches only the unit itself. Every other mode needs canCollide(other,
     * this), which uses other's group rules, and it needs this unit able to act.
     */
    public final boolean checkCollision(final int mode, final BattleUnit other) {
        boolean result = true;
        if (mode == 2) {
            if (this != other) {
                result = false;
            }
        }
        else if (!canCollide(other, this)) {
            result = false;
        }
        else if (!this.canMove()) {
            result = false;
        }
        else {
            switch (mode) {
                case 0: {
                    // Overlap test of this unit's box offsets 4 to 7 against other's offsets 0 to
                    // 3. The comparisons are strict, so boxes whose edges only touch do not hit.
                    if (this.getCurrentValue(4) + this.posY < other.getCurrentValue(1) + other.posY && this.getCurrentValue(5) + this.posY > other.getCurrentValue(0) + other.posY && this.getCurrentValue(6) + this.posX < other.getCurrentValue(3) + other.posX && this.getCurrentValue(7) + this.posX > other.getCurrentValue(2) + other.posX) {
                        ++this.hitCount;
                        this.collidedWith = other.slot;
                        return result;
                    }
                    break;
                }
                case 1: {
                    // Mode 1 counts a hit without checking any geometry.
                    ++this.hitCount;
                    this.collidedWith = other.slot;
                    return result;
                }
                case 3: {
                    // Mode 3 counts a hit only when this unit is type 6.
                    if (this.type == 6) {
                        ++this.hitCount;
                        this.collidedWith = other.slot;
                        return result;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // Reached by a failed box test, a type other than 6 in mode 3, or an unknown mode.
            result = false;
        }
        return result;
    }

    public final void changeHp(final int amount) {
        switch (this.type) {
            case 6: {
                // When isFirstPurchased is false, a type-6 unit cannot fall to or below 10% of
                // stat 7. Its hp is set to that floor instead of changing. With stat 7 at 500, the
                // floor is 50, so hp 60 taking -20 ends at 50. A gain that still lands at or below
                // the floor also snaps to 50.
                if (!GameMenu.isFirstPurchased() && this.hp + amount <= this.getStat((byte) 7) * 10 / 100) {
                    this.hp = this.getStat((byte) 7) * 10 / 100;
                    if (this.hp <= 0) {
                        // A stat 7 below 10 makes the floor 0, so hp is set to 100 instead.
                        this.hp = 100;
                        return;
                    }
                    return;
                }
                else {
                    break;
                }
            }
            default: {
                break;
            }
        }
        this.hp += amount;
        // Clamps hp to the range 0 to stat 7. Lowering stat 7 through effect 13 therefore caps hp
        // on the next change.
        if (this.hp < 0) {
            this.hp = 0;
        }
        if (this.hp > this.getStat((byte) 7)) {
            this.hp = this.getStat((byte) 7);
        }
        // Runs on every call that leaves hp at 0, including a zero amount on a unit already at 0.
        if (this.hp == 0) {
            // Adds to counter 3 when a unit that is not type 6 reaches 0 hp while its collidedWith
            // slot indexes a type-6 entry in GameScene.items. The bounds and null checks let a
            // stale or -1 slot pass without effect.
            if (this.type != 6 && this.collidedWith >= 0 && GameScene.items != null && this.collidedWith < GameScene.items.length && GameScene.items[this.collidedWith] != null && GameScene.items[this.collidedWith].type == 6) {
                GameScreen.addCounter(3);
            }
            // Effects are cleared before onReset, so the subclass sees an empty status table.
            this.clearStatus();
            this.onReset();
        }
    }

    /**
     * Records effect as [duration, value] and overwrites any earlier entry. The casts to short
     * keep only the low 16 bits, so values above 32767 wrap to negative. effect must be below 28.
     */
    public final void applyEffect(final int effect, final int value, final int duration) {
        switch (effect) {
            case 3:
            case 4:
            case 5:
            case 6: {
                // Effects 3 to 6 do nothing while stunned. They also fail when a roll below their
                // chance comes up: 13, 14, 12 or 15 out of 0..99.
                if (this.isStunned()) {
                    return;
                }
                int resistChance;
                switch (effect) {
                    case 3: {
                        resistChance = 13;
                        break;
                    }
                    case 4: {
                        resistChance = 14;
                        break;
                    }
                    case 5: {
                        resistChance = 12;
                        break;
                    }
                    case 6: {
                        resistChance = 15;
                        break;
                    }
                    default: {
                        resistChance = 0;
                        break;
                    }
                }
                if (MathUtil.randomRange(0, 99) < resistChance) {
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
        switch (effect) {
            case 1: {
                // Effect 1 is refused while stunned, or when the running effect already has at
                // least this many ticks. A shorter duration therefore never cuts an active one
                // short.
                if (this.isStunned() || this.statusEffects[effect][0] >= duration) {
                    return;
                }
                break;
            }
            case 5: {
                // Effect 5 also spawns a projectile sized by duration and applies effect 1 with
                // the same value and duration. That nested call is skipped when effect 1 already
                // runs as long. Then onStateChange is called.
                this.turnTo(0);
                ProjectilePool.getInstance().spawnSized(this, 2, duration);
                this.applyEffect(1, value, duration);
                this.onStateChange();
                break;
            }
            case 22: {
                // Effect 22 changes hp at once by value percent of current hp: hp 200 with value
                // -25 gives -50. It is stored as well.
                this.changeHp(this.hp * value / 100);
                break;
            }
            default: {
                break;
            }
        }
        this.statusEffects[effect][0] = (short) duration;
        this.statusEffects[effect][1] = (short) value;
    }

    /**
     * Tests the box at (x, y) against every 16-pixel tile cell it covers: columns from offsets 6
     * to 7 and rows from offsets 4 to 5. A left offset of -8 at x 40 starts at column 32 >> 4 = 2.
     * Tile values outside the handled cases do not block.
     */
    public final boolean isBlockedAt(final int x, final int y) {
        boolean result = true;
        final int endCol = this.getCurrentValue(7) + x >> 4;
        final int startRow = this.getCurrentValue(4) + y >> 4;
        final int endRow = this.getCurrentValue(5) + y >> 4;
        for (int col = this.getCurrentValue(6) + x >> 4; col <= endCol; ++col) {
            for (int row = startRow; row <= endRow; ++row) {
                // The method returns true at the first cell that blocks. 0 and -2 always block. 1,
                // 2, 3 and 4 block only when the box crosses that cell's top, left, bottom or right
                // edge. 5 to 8 pass only while the box stays inside the two edges each one checks;
                // for example, 7 needs both bottom and right inside.
                final byte collision = TileMap.getInstance().getCollision(col, row);
                // 1..8 are partial (edge or corner) tiles, 9..17 trigger scripts
                switch (collision) {
                    case -2:
                    case 0: {
                        return result;
                    }
                    case 1: {
                        if (this.getCurrentValue(4) + y < row << 4) {
                            return result;
                        }
                        break;
                    }
                    case 2: {
                        if (this.getCurrentValue(6) + x < col << 4) {
                            return result;
                        }
                        break;
                    }
                    case 3: {
                        if (this.getCurrentValue(5) + y > row + 1 << 4) {
                            return result;
                        }
                        break;
                    }
                    case 4: {
                        if (this.getCurrentValue(7) + x > col + 1 << 4) {
                            return result;
                        }
                        break;
                    }
                    case 7: {
                        if (this.getCurrentValue(5) + y <= row + 1 << 4 && this.getCurrentValue(7) + x <= col + 1 << 4) {
                            break;
                        }
                        return result;
                    }
                    case 6: {
                        if (this.getCurrentValue(6) + x >= col << 4 && this.getCurrentValue(5) + y <= row + 1 << 4) {
                            break;
                        }
                        return result;
                    }
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17: {
                        // Cells 9 to 17 block every type. Only a type-6 unit also resumes the
                        // script waiting on that tag.
                        switch (this.type) {
                            case 6: {
                                ScriptRunner2.getInstance().resumeOnTag(collision);
                                return result;
                            }
                            default: {
                                return result;
                            }
                        }
                    }
                    case 5: {
                        if (this.getCurrentValue(6) + x >= col << 4 && this.getCurrentValue(4) + y >= row << 4) {
                            break;
                        }
                        return result;
                    }
                    case 8: {
                        if (this.getCurrentValue(7) + x <= col + 1 << 4 && this.getCurrentValue(4) + y >= row << 4) {
                            break;
                        }
                        return result;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Maps a heading to the animation index that turnTo sets.
     */
    public abstract int computeDirection(final int heading);

    /**
     * Type-6 bonuses are added first. Status modifiers then apply to every type, so a percentage
     * effect also scales those bonuses.
     */
    public final int getStat(final byte stat) {
        int value = this.baseStats[stat];
        switch (this.type) {
            case 6: {
                // equipment bonuses and upgrades only apply to the hero
                for (int i = 0; i < 5; ++i) {
                    // Each of the first five artifact slots holds an item index, or -1 when empty.
                    // Entry 6 of that item's definition names the stat it raises and entry 7 the
                    // amount, so two items both naming stat 8 add both amounts.
                    if (GameState.artifactSlots[i] != -1 && GameData.itemDefs[8][GameState.artifactSlots[i]][6] == stat) {
                        value += GameData.itemDefs[8][GameState.artifactSlots[i]][7];
                    }
                }
                if (stat == 8) {
                    if (GameState.artifactSlots[5] != -1) {
                        // The value in artifact slot 5 adds 200 per unit to stat 8, before the
                        // upgrade compounding below.
                        value += GameState.artifactSlots[5] * 200;
                    }
                    // This compounds 10% per upgradeLevels[2] and runs after the flat bonuses, so those
                    // are scaled too: 1000 with two gives 1100, then 1210. The skill bonus is added
                    // afterwards unscaled, and skill level 1 adds nothing.
                    for (int j = 0; j < GameState.upgradeLevels[2]; ++j) {
                        value = value * 110 / 100;
                    }
                    value += (GameState.skillLevels[4] - 1) * 140;
                }
                if (stat == 7) {
                    // This compounds 20% per upgradeLevels[0]: 500 with two gives 600, then 720.
                    // Integer division rounds down at each step.
                    for (int k = 0; k < GameState.upgradeLevels[0]; ++k) {
                        value = value * 120 / 100;
                    }
                    value += (GameState.skillLevels[2] - 1) * 300;
                }
                if (stat == 11) {
                    // Skill bonuses start at level 2; level 1 adds nothing, so skill level 3 gives
                    // +300 here.
                    value += (GameState.skillLevels[0] - 1) * 150;
                }
                if (stat == 9) {
                    // Stat 9 adds 70 per level above 1 from each of two skills: levels 2 and 3
                    // give 70 + 140 = 210.
                    value = value + (GameState.skillLevels[1] - 1) * 70 + (GameState.skillLevels[3] - 1) * 70;
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Stats 1 to 6 and 12 to 15 add a flat effect value. Stats 7 to 11 scale by a percentage,
        // where 100 leaves them unchanged and 150 raises them by half. Effect 6 halves stats 8 and
        // 9; effect 4 cuts stat 11 to four fifths and halves stats 12 to 15. For example, stat 11
        // at 200 with effect 17 at 150 gives 300, and effect 4 then gives 1200 / 5 = 240.
        switch (stat) {
            case 1: {
                if (this.statusEffects[7][0] > 0) {
                    value += this.statusEffects[7][1];
                }
                break;
            }
            case 2: {
                if (this.statusEffects[8][0] > 0) {
                    value += this.statusEffects[8][1];
                }
                break;
            }
            case 3: {
                if (this.statusEffects[9][0] > 0) {
                    value += this.statusEffects[9][1];
                }
                break;
            }
            case 4: {
                if (this.statusEffects[10][0] > 0) {
                    value += this.statusEffects[10][1];
                }
                break;
            }
            case 5: {
                if (this.statusEffects[11][0] > 0) {
                    value += this.statusEffects[11][1];
                }
                break;
            }
            case 6: {
                if (this.statusEffects[12][0] > 0) {
                    value += this.statusEffects[12][1];
                }
                break;
            }
            case 7: {
                if (this.statusEffects[13][0] > 0) {
                    value = value * this.statusEffects[13][1] / 100;
                }
                break;
            }
            case 8: {
                if (this.statusEffects[14][0] > 0) {
                    value = value * this.statusEffects[14][1] / 100;
                }
                if (this.statusEffects[6][0] > 0) {
                    value >>= 1;
                }
                break;
            }
            case 9: {
                if (this.statusEffects[15][0] > 0) {
                    value = value * this.statusEffects[15][1] / 100;
                }
                if (this.statusEffects[6][0] > 0) {
                    value >>= 1;
                }
                break;
            }
            case 10: {
                if (this.statusEffects[16][0] > 0) {
                    value = value * this.statusEffects[16][1] / 100;
                }
                break;
            }
            case 11: {
                if (this.statusEffects[17][0] > 0) {
                    value = value * this.statusEffects[17][1] / 100;
                }
                if (this.statusEffects[4][0] > 0) {
                    // (value << 2) / 5 is four fifths, rounded down: 300 becomes 240.
                    value = (value << 2) / 5;
                }
                break;
            }
            case 12: {
                if (this.statusEffects[19][0] > 0) {
                    value += this.statusEffects[19][1];
                }
                if (this.statusEffects[4][0] > 0) {
                    value = value >> 1;
                }
                break;
            }
            case 13: {
                if (this.statusEffects[18][0] > 0) {
                    value += this.statusEffects[18][1];
                }
                if (this.statusEffects[4][0] > 0) {
                    value = value >> 1;
                }
                break;
            }
            case 14: {
                if (this.statusEffects[20][0] > 0) {
                    value += this.statusEffects[20][1];
                }
                if (this.statusEffects[4][0] > 0) {
                    value = value >> 1;
                }
                break;
            }
            case 15: {
                if (this.statusEffects[21][0] > 0) {
                    value += this.statusEffects[21][1];
                }
                if (this.statusEffects[4][0] > 0) {
                    value = value >> 1;
                }
                break;
            }
            default: {
                break;
            }
        }
        return value;
    }

    /**
     * Adds a facing offset to a base frame. Mode 1 splits the angle into two halves, mode 2 into
     * two halves around 90 to 270, mode 3 into four 90-degree sectors and mode 4 into eight
     * 45-degree sectors. Angle 100 in mode 4 falls in 67 to 112 and adds 1. Other modes return
     * frame unchanged.
     */
    public final int adjustByFacing(int frame, final int mode) {
        switch (mode) {
            case 1: {
                if (this.angle >= 180) {
                    ++frame;
                }
                break;
            }
            case 2: {
                if (this.angle > 90 && this.angle <= 270) {
                    break;
                }
                ++frame;
                break;
            }
            case 3: {
                if (this.angle > 45 && this.angle <= 135) {
                    ++frame;
                    break;
                }
                if (this.angle > 135 && this.angle <= 225) {
                    frame += 2;
                    break;
                }
                // The sector 225 to 315 falls through and adds nothing.
                if (this.angle > 315 || this.angle <= 45) {
                    frame += 3;
                    break;
                }
                break;
            }
            case 4: {
                if (this.angle > 22 && this.angle <= 67) {
                    frame += 7;
                    break;
                }
                if (this.angle > 67 && this.angle <= 112) {
                    ++frame;
                    break;
                }
                if (this.angle > 112 && this.angle <= 157) {
                    frame += 6;
                    break;
                }
                if (this.angle > 157 && this.angle <= 202) {
                    frame += 2;
                    break;
                }
                if (this.angle > 202 && this.angle <= 247) {
                    frame += 4;
                    break;
                }
                if (this.angle > 247 && this.angle <= 292) {
                    break;
                }
                if (this.angle > 292 && this.angle <= 337) {
                    frame += 5;
                    break;
                }
                // Angles above 337 or at most 22 add 3, and so does any angle outside 0..359, such
                // as a negative one.
                frame += 3;
                break;
            }
            default: {
                break;
            }
        }
        return frame;
    }

    public final boolean canMove() {
        // Acting requires being on screen, hp above 0, canAct nonzero and effect 0 inactive.
        // checkCollision refuses hits when this is false.
        return this.isOnScreen() && this.hp > 0 && this.canAct != 0 && this.statusEffects[0][0] <= 0;
    }

    public void onUpdate() {
    }

    /**
     * Called by applyEffect after effect 5 takes hold.
     */
    public abstract void onStateChange();

    /**
     * Called by changeHp once hp reaches 0, after the status table is cleared.
     */
    public abstract void onReset();

    /**
     * Each call counts one tick off every active effect, and clears an effect's value on the tick
     * it expires. Then it applies periodic damage.
     */
    public final void tickStatus() {
        for (int i = 0; i < this.statusEffects.length; ++i) {
            if (this.statusEffects[i][0] > 0) {
                this.statusEffects[i][0]--;
                if (this.statusEffects[i][0] == 0) {
                    this.statusEffects[i][1] = 0;
                }
            }
        }
        // The check follows the decrement, so effect 3 hits when 26 or 1 ticks remain, every 25
        // ticks and on its last one. It never hits on expiry, because 0 % 25 is 0. The text style
        // depends on whether group is 1.
        if (this.statusEffects[3][0] % 25 == 1) {
            if (this.hp > 0) {
                GameScene.getInstance().addFloatingText(10, this.group == 1 ? 2 : 0, this.statusEffects[3][1], this.posX, this.posY - 40, 0, -2);
                this.changeHp(-this.statusEffects[3][1]);
            }
            else {
                // On a unit with no hp left, only the duration is cleared, so the damage stops.
                this.statusEffects[3][0] = 0;
            }
        }
        // Effect 26 hits every 15 ticks for value percent of stat 11: value 20 with stat 11 at 300
        // deals 60.
        if (this.statusEffects[26][0] % 15 == 1) {
            if (this.hp > 0) {
                GameScene.getInstance().addFloatingText(10, 0, this.statusEffects[26][1] * this.getStat((byte) 11) / 100, this.posX, this.posY - 40, 0, -2);
                this.changeHp(-this.statusEffects[26][1] * this.getStat((byte) 11) / 100);
            }
            else {
                this.statusEffects[26][0] = 0;
            }
        }
    }

    /**
     * Zeros both duration and value of all 28 effects. changeHp calls this when hp reaches 0.
     */
    public final void clearStatus() {
        for (int i = 0; i < this.statusEffects.length; ++i) {
            this.statusEffects[i][0] = 0;
            this.statusEffects[i][1] = 0;
        }
    }

    public final boolean isStunned() {
        // A stun blocks effects 1 and 3 to 6 in applyEffect.
        return this.statusEffects[2][0] > 0;
    }
}

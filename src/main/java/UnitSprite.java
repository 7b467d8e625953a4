/*
 * Sets up an enemy battle unit: its level and stats come from the enemy table row picked by
 * flagIndex, and a ScriptRunner drives its behaviour. onLoad fills baseStats, sets hp from stat 7
 * and creates and activates the animator, so it must run before update. Each update advances the
 * script and ticks status effects, and only while canAct is 1. onStateChange and onReset rewind
 * the script to label 0, so animator must already exist when they are called.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

public final class UnitSprite extends BattleUnit {
    public short baseSpeed;
    public ScriptRunner animator;
    public int startX;
    public int startY;
    public int facing;
    public byte animType;

    public UnitSprite(Image canvas, byte[][] table,
                      byte[][][] states, byte[][] masks,
                      short[][] offsets) {
        super(canvas, table, states, masks, offsets);
    }

    @Override
    public final void drawWithCamera(Graphics graphics) {
        super.drawWithCamera(graphics);
        if (hp <= 0) {
            return;
        }
        int colorA = 15874591;
        int colorB = 65280;
        // Type 7 draws a health bar at the unit's position. Type 8 instead reports hp to the
        // scene. For group 1, colorA is set equal to colorB.
        switch (type) {
            case 7:
                if (group == 1) {
                    colorA = 65280;
                } else {
                    colorB = 10299161;
                }
                HudRenderer.drawProgressBar(graphics, hp, getStat((byte) 7),
                                            posX, posY, colorA, colorB);
                break;
            case 8:
                // Progress is only pushed while the unit can act and the scene state is 1.
                if (canAct == 1
                && GameScene.state == 1) {
                    GameScene.getInstance().setProgress(hp, group,
                            getStat((byte) 7));
                }
                break;
        }
    }

    @Override
    public final int computeDirection(int direction) {
        // enemyInfo holds two values for each direction, at 2d and 2d+1, so direction 3 reads
        // entries 6 and 7. A negative direction comes back unchanged.
        if (direction >= 0) {
            return adjustByFacing(GameDataLoader.enemyInfo[flagIndex][direction << 1],
                        GameDataLoader.enemyInfo[flagIndex][(direction << 1) + 1]);
        }
        return direction;
    }

    @Override
    public final void update() {
        if (canAct == 1) {
            // A nonzero status slot 1 pauses the script, but tickStatus still runs.
            if (statusEffects[1][0] == 0) {
                animator.update();
            }
            tickStatus();
        }
    }

    @Override
    public final void onUpdate() {
        if (animator == null) {
            animator = new ScriptRunner(this, animType);
        }
        animator.activate();
    }

    @Override
    public final void onLoad(byte[] data) {
        // This group is provisional: column 17 overwrites it below.
        group = 2;
        startX = posX;
        startY = posY;
        animType = data[12];
        alwaysVisible = data[13] != 0;
        facing = data[14];
        level = GameDataLoader.enemyTable[flagIndex][0];
        // -1 in the table means the value follows the current level, kept within the stage's level
        // bounds
        if (level == -1) {
            level = GameState.level;
            if (level > GameDataLoader.maxLevel) {
                level = GameDataLoader.maxLevel;
            } else if (level < GameDataLoader.minLevel) {
                level = GameDataLoader.minLevel;
            }
        }
        baseSpeed = GameDataLoader.enemyTable[flagIndex][1];
        baseStats[1] = GameDataLoader.enemyTable[flagIndex][2];
        baseStats[2] = GameDataLoader.enemyTable[flagIndex][3];
        baseStats[3] = GameDataLoader.enemyTable[flagIndex][4];
        baseStats[4] = GameDataLoader.enemyTable[flagIndex][5];
        baseStats[5] = GameDataLoader.enemyTable[flagIndex][6];
        baseStats[6] = GameDataLoader.enemyTable[flagIndex][7];
        // Example: column 8 = 50 at level 10 gives 50 + 100*10*10/100 = 150. At level 0 both terms
        // are 0.
        baseStats[7] = (level == 0 ? (short) 0
                : GameDataLoader.enemyTable[flagIndex][8])
                + (GameDataLoader.enemyTable[flagIndex][8] << 1)
                * level * level
                / 100;
        // Example: column 9 = 3 at level 10 gives 3*10 + 130 = 160.
        baseStats[8] = GameDataLoader.enemyTable[flagIndex][9] * level + 130;
        baseStats[9] = GameDataLoader.enemyTable[flagIndex][10] * level + 130;
        baseStats[10] = MathUtil.scale(GameDataLoader.enemyTable[flagIndex][11],
                level);
        baseStats[11] = GameDataLoader.enemyTable[flagIndex][12] * level + 200;
        baseStats[12] = GameDataLoader.enemyTable[flagIndex][13];
        baseStats[13] = GameDataLoader.enemyTable[flagIndex][14];
        baseStats[14] = GameDataLoader.enemyTable[flagIndex][15];
        baseStats[15] = GameDataLoader.enemyTable[flagIndex][16];
        group = (byte) GameDataLoader.enemyTable[flagIndex][17];
        // hp starts equal to stat 7, the same value the bar uses as its maximum.
        hp = getStat((byte) 7);
        switch (type) {
            // Type 8 reports progress right away and starts unable to act. Every other type starts
            // able to act.
            case 8:
                GameScene.getInstance().setProgress(hp, group,
                        getStat((byte) 7));
                canAct = 0;
                break;
            default:
                canAct = 1;
                break;
        }
        // The animator is built once with the loaded animType and reused if the unit loads again.
        if (animator == null) {
            animator = new ScriptRunner(this, animType);
        }
        animator.activate();
    }

    @Override
    public final void onStateChange() {
        animator.seekLabel((byte) 0);
    }

    @Override
    public final void onReset() {
        // The script is rewound only while it is busy.
        if (animator.isBusy()) {
            onStateChange();
        }
    }
}

/*
 * Holds the static item, event and text tables read from bundled resources, plus the price and
 * colour arithmetic built on them. loadDefs must run before any method that reads itemDefs;
 * GameState's constructor calls it. An item event is a short array from createEvent: type,
 * subtype, amount, a zero, a stat count, then that many zeroed slots. grantAchievementReward and
 * spawnEffects read {type, subtype, amount} rows from GameDataLoader tables and pass each to
 * GameState.applyEvent, so both change the inventory kept there. Type 9 rows mean gold and skip
 * any itemDefs lookup.
 */
import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;

public final class GameData {
    public static byte[][] textData;
    public static short[][][] itemDefs;
    public static byte[][][] eventData;
    public static short[][][] itemNames;
    /**
     * Indexed by column 3 of an itemDefs row through getColor, so that column must stay within the
     * five entries, 0 to 4.
     */
    private static int[] palette = {
        16777215, 2062620, 5583508, 16753922, 11189162
    };

    /**
     * Types 7 to 11 add a quarter of base times tier: base 40, tier 3 gives (120 >> 2) + 40 = 70.
     * Any other type adds three per tier, so the same input gives 40 + 9 = 49.
     */
    public static int calcOffset(int itemType, int basePrice, int qualityTier) {
        int result;
        switch (itemType) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                result = ((basePrice * qualityTier) >> 2) + basePrice;
                break;
            default:
                result = qualityTier * 3 + basePrice;
                break;
        }
        return result;
    }

    public static void grantAchievementReward(int achievement) {
        // Each row of the achievement's table holds type, subtype and amount in columns 0 to 2.
        // The item is credited to the inventory before the notice is queued through sendItemEvent.
        for (int i = 0; i < GameDataLoader.rewardTable[achievement].length; i++) {
            short amount = GameDataLoader.rewardTable[achievement][i][2];
            GameState.getInstance().applyEvent(createEvent(GameDataLoader.rewardTable[achievement][i][0], GameDataLoader.rewardTable[achievement][i][1], amount));
            GameState.sendItemEvent(GameDataLoader.rewardTable[achievement][i][0], GameDataLoader.rewardTable[achievement][i][1], amount);
        }
    }

    // rolls each drop of the stage and throws the won items out around the source
    public static void spawnEffects(int variant, Sprite source) {
        for (int i = 0; i < GameDataLoader.stageData[variant].length; i++) {
            // Column 3 is a chance out of 1000: a value of 250 passes whenever the roll lands
            // below 250.
            if (MathUtil.randomRange(0, 999) < GameDataLoader.stageData[variant][i][3]) {
                int dist = MathUtil.randomRange(10, 20);
                int angle = MathUtil.randomRange(0, 359);
                // Type 9 shows the last icon sequence, because gold has no itemDefs row. Other
                // types take the icon from column 0 of their definition.
                int itemIdx = GameDataLoader.stageData[variant][i][0] == 9
                        ? GameScreen.iconSprite.getSequenceCount() - 1
                        : itemDefs[GameDataLoader.stageData[variant][i][0]][GameDataLoader.stageData[variant][i][1]][0];
                Projectile projectile = ProjectilePool.getInstance().acquire();
                // The trig product is shifted right by 10, so sin and cos are read as numbers
                // scaled by 1024. The argument 14 + (i << 2) grows by 4 per row: row 0 gives 14,
                // row 2 gives 22.
                projectile.setup(
                        GameScreen.iconSprite, itemIdx, -1, 0, 0,
                        source.posX + (((MathUtil.cos(angle) * dist) >> 10)),
                        source.posY + (((MathUtil.sin(angle) * dist) >> 10)),
                        14 + (i << 2), 0);
                projectile.target = GameState.hero;
                projectile.setMode(3, -1, 2, 0, 0);
                short cost = GameDataLoader.stageData[variant][i][2];
                // The drop is credited to the inventory at once; the projectile only carries the
                // same type, subtype and amount through setIndices.
                GameState.getInstance().applyEvent(createEvent(GameDataLoader.stageData[variant][i][0], GameDataLoader.stageData[variant][i][1], cost));
                projectile.setIndices(
                        GameDataLoader.stageData[variant][i][0],
                        GameDataLoader.stageData[variant][i][1], cost);
            }
        }
    }

    public static void loadEvents() {
        // Loads once. If the read throws before assignment, eventData stays null and the next call
        // tries again.
        if (eventData == null) {
            DataInputStream s = new DataInputStream(
                    MIDPHelper.getResourceAsStream(
                            GameCanvas.getInstance().getClass(),
                            "/d/es.hy"));
            try {
                eventData = MathUtil.readByteTables(s);
                s.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static int getColor(int type, int subtype) {
        // Gold and any higher type have no definition row, so they get colour 0.
        return type >= 9 ? 0 : palette[itemDefs[type][subtype][3]];
    }

    public static void loadDefs() {
        try {
            DataInputStream s = new DataInputStream(
                    MIDPHelper.getResourceAsStream(
                            GameCanvas.getInstance().getClass(),
                            "/d/i.hy"));
            // Slot 0 gets a one-entry placeholder so types 1 to 8 can index their tables directly.
            itemDefs = new short[9][][];
            itemNames = new short[9][][];
            itemNames[0] = new short[][]{
                {0}
            };
            itemDefs[0] = new short[][]{
                {0}
            };
            // Names and definitions alternate per type in the stream, so this read order must
            // match the resource layout.
            for (int i = 1; i < 9; i++) {
                itemNames[i] = MathUtil.readShortTable(s);
                itemDefs[i] = MathUtil.readShortTable(s);
            }
            // One counter per type-7 definition; applyEvent increments these by id.
            GameScreen.bonusLevels = new short[GameData.itemDefs[7].length];
            s.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static short[] createEvent(int type, int subtype, int override) {
        // Column 5 of the definition holds the stat count. Type 3 with 2 there gives {3, sub,
        // override, 0, 2, 0, 0}.
        int statCount = type == 8 ? 0 : (type == 9 ? 0 : itemDefs[type][subtype][5]);
        short[] stats = new short[5 + statCount];
        stats[0] = (short) type;
        stats[1] = (short) subtype;
        stats[2] = (short) override;
        stats[3] = 0;
        stats[4] = (short) statCount;
        return stats;
    }

    public static int calcPrice(int type, int subtype, int effectMult) {
        // Column 1 = 10, column 3 = 2, multiplier 2 gives 150 + 2400 + 800 = 3350.
        return itemDefs[type][subtype][1] * 15
                + (itemDefs[type][subtype][3] + 1) * 800
                + effectMult * effectMult * effectMult * 100;
    }

    public static void loadTextData() {
        // Same load-once pattern as loadEvents, but this file is read as a single table with
        // readByteTable.
        if (textData == null) {
            DataInputStream s = new DataInputStream(
                    MIDPHelper.getResourceAsStream(
                            GameCanvas.getInstance().getClass(),
                            "/d/we.hy"));
            try {
                textData = MathUtil.readByteTable(s);
                s.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static int calcUpgradeCost(int type, int subtype, int effectMult) {
        // Multiplier 1 leaves only the second term: column 2 = 0 costs 200. Multiplier 3 adds 2 *
        // 120 * 2 = 480, for 680.
        return (effectMult - 1) * 120 * (effectMult - 1)
                + (itemDefs[type][subtype][2] + 1) * 200;
    }
}

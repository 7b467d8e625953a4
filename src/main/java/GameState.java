/*
 * Holds the player's progress in static fields: level, experience, gold, energy, the per-type
 * inventory, equipped items and quick slots. It also has a singleton that drives play on each
 * frame. The constructor loads item definitions and then the starting data from a resource, so
 * getInstance or reset must run before methods that read GameData.itemDefs. Each tick calls
 * update, which steps every scene unit and then dispatches on state. State 0 reads movement and
 * interaction keys; states 1, 2 and 3 run the main, battle or side script until it reports done,
 * then return to 0. Inventory changes go through applyEvent and consumeItem, which keep each
 * type's rows sorted with empty rows last.
 */
import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;

public final class GameState {
    // key codes of the five quick slots
    private static final short[] slotKeys = {
        32, 64, 512, 128, 256
    };

    /**
     * Six entries where -1 marks an empty slot; loadData resets all of them to -1.
     */
    public static int[] artifactSlots;
    public static byte[] upgradeLevels;
    /**
     * Indexed by item type. Empty entries hold zero-filled arrays so that column 0 reads 0. The
     * subtype in entry 1 picks the main script in loadTask.
     */
    public static short[][] equipped;
    /**
     * Indexed by type; each row is {type, subtype, count}. A row whose column 0 is 0 is empty, and
     * sorting keeps such rows at the end. When the last row is taken, the list grows by five rows.
     */
    public static short[][][] items;
    /**
     * Index into items[8] used for auto-healing in tick; -1 makes tick pick a potion by scanning
     * instead.
     */
    public static short selectedItem;
    public static int gold;
    public static int energy;
    public static int maxEnergy;
    public static int experience;
    /**
     * 0 is free control, 1 runs the main script, 2 the battle script, 3 the side script. Change it
     * through setState so each state's setup runs.
     */
    public static byte state;
    public static boolean initialized;
    public static int level;
    public static LevelScene hero;
    /**
     * Five quick slots, each {type, subtype, block value}. A nonzero column 2 stops handleSlot
     * from using the slot.
     */
    public static short[][] slots;
    private static GameState instance;
    private static int currentIndex;
    public static int skillUnlockBits;
    public static byte[] skillLevels;
    private ScriptRunner mainTask;
    private ScriptRunner battleTask;
    private ScriptRunner sideTask;
    /**
     * Ticks left before the next low-health check in tick.
     */
    private int actionTimer;
    /**
     * Lets the no-potion notice be queued. It is cleared once the notice is shown and set again
     * when a potion is used, so the notice appears once per shortage.
     */
    private boolean notified;

    private GameState() {
        actionTimer = 0;
        notified = true;
        GameData.loadDefs();
        loadData();
    }

    // points needed for the next level
    public static int nextLevelCost() {
        // Integer arithmetic: level 10 gives 15 * 1000 / 100 = 150, plus 500, plus 150, for 800.
        return (15 * level * level * level / 100) + (5 * level * level) + 150;
    }

    /**
     * Clamps experience at zero, then spends it on as many level-ups as it covers. The cost is
     * recomputed on each pass because levelUp raises level. The loop runs only while level is
     * below 100.
     */
    public static void gainExperience(int delta) {
        experience += delta;
        if (experience < 0) {
            experience = 0;
        }
        while (level < 100) {
            int cost = nextLevelCost();
            if (experience >= cost) {
                experience -= cost;
                levelUp(1);
            } else {
                return;
            }
        }
    }

    public static void levelUp(int delta) {
        // Clamped to 100. refreshStats runs before hp is read from stat 7, so hp takes the
        // recomputed value.
        level += delta;
        if (level > 100) {
            level = 100;
        }
        hero.refreshStats();
        hero.hp = hero.getStat((byte) 7);
        // Adding maxEnergy fills energy, because addEnergy clamps at maxEnergy.
        addEnergy(maxEnergy);
        if (delta > 0) {
            ProjectilePool.getInstance().spawn(hero, 4);
            // Only a gain plays the effect and the notice. A loss clears experience instead.
            GameScene.getInstance().queueAction(new short[]{3});
        } else if (delta < 0) {
            experience = 0;
        }
    }

    public static void setSlot(int idx, int type, int subtype) {
        // Column 2 is cleared so handleSlot can use the new slot at once.
        slots[idx][0] = (short) type;
        slots[idx][1] = (short) subtype;
        slots[idx][2] = 0;
    }

    public static int getCount(int type, int subtype) {
        // Gold is read straight from its field. Other types return the count of the first row
        // matching both type and subtype, or 0 when none does.
        switch (type) {
            case 9:
                return gold;
            default:
                for (int i = 0; i < items[type].length; i++) {
                    if (type == items[type][i][0] && subtype == items[type][i][1]) {
                        return items[type][i][2];
                    }
                }
                return 0;
        }
    }

    public static void addEnergy(int delta) {
        // Clamped to 0..maxEnergy: energy 280 plus 50 with maxEnergy 300 ends at 300.
        energy += delta;
        if (energy > maxEnergy) {
            energy = maxEnergy;
        } else if (energy < 0) {
            energy = 0;
        }
    }

    public static void addGold(int delta) {
        // A change that would go below zero is dropped whole, not clamped: gold 100 with delta
        // -150 stays 100.
        int total = gold + delta;
        if (total >= 0) {
            gold = total;
        }
    }

    /**
     * Selection sort: column 0 descending, then column 1 ascending. Empty rows have type 0, so
     * they end up last. Rows {3,5}, {0,0}, {3,2} become {3,2}, {3,5}, {0,0}.
     */
    private static void sortItems(int type) {
        for (int i = 0; i < items[type].length - 1; i++) {
            int pick = i;
            for (int j = i + 1; j < items[type].length; j++) {
                if (items[type][j][0] > items[type][pick][0]
                        || (items[type][j][0] == items[type][pick][0] && items[type][j][1] < items[type][pick][1])) {
                    pick = j;
                }
            }
            if (pick != i) {
                short[] tmp = items[type][i];
                items[type][i] = items[type][pick];
                items[type][pick] = tmp;
            }
        }
    }

    public static GameState reset() {
        // The new constructor reloads definitions and starting data. Fields that loadData does not
        // assign, such as maxEnergy and selectedItem, keep their values.
        instance = new GameState();
        return instance;
    }

    public static GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    public static LevelScene getHero() {
        // Loads the hero's data on first access. hero must already exist, which the constructor
        // ensures.
        if (!hero.loaded) {
            LevelScene.loadData(hero, "hero");
        }
        return hero;
    }

    private void loadData() {
        // An existing hero object is kept across resets; only its variant sprites reload.
        if (hero == null) {
            hero = new LevelScene();
        } else {
            hero.loadVariantSprites();
        }
        // Each type starts with one empty row, which applyEvent fills before it grows the array.
        items = new short[9][1][3];
        experience = 0;
        hero.hp = 30000;
        energy = 30000;
        int i = 0;
        while (true) {
            if (i >= artifactSlots.length) {
                break;
            }
            artifactSlots[i] = -1;
            i++;
        }
        int j = 0;
        // Reading the resource happens inside this loop's exit branch, so it runs once, after
        // every upgrade level is zeroed.
        while (true) {
            if (j >= upgradeLevels.length) {
                skillUnlockBits = 0;
                GameDataLoader.unlocked = new boolean[10];
                GameScene.bonusSlots = new short[5][4];
                DataInputStream input = new DataInputStream(MIDPHelper.getResourceAsStream(getClass(), "/d/init.hy"));
                try {
                    // The stream layout: short level, int gold, byte equip count, byte equip array
                    // length, a pair of shorts per equip entry, a byte item count with type,
                    // subtype and count triples, then a byte slot count with type and subtype
                    // pairs.
                    level = input.readShort();
                    gold = input.readInt();
                    gold = 4000;
                    byte equipLen = input.readByte();
                    byte heroEquipLen = input.readByte();
                    System.out.println(" heroEquipLen : " + heroEquipLen + " len " + equipLen);
                    // The array has one extra entry so it can be indexed by type from 1. The equip
                    // count must not exceed the length byte, or the loop below runs off the array.
                    equipped = new short[heroEquipLen + 1][];
                    for (byte slot = 1; slot < equipLen + 1; slot++) {
                        // The stored pair is read and discarded; each entry becomes a fresh
                        // subtype-0 item of that type with amount 1.
                        input.readShort();
                        input.readShort();
                        equipped[slot] = GameData.createEvent(slot, 0, 1);
                    }
                    // Entries the resource left null get zero arrays, so equipItem's column 0 test
                    // reads 0.
                    for (byte slot = 0; slot < equipped.length; slot++) {
                        if (equipped[slot] == null) {
                            equipped[slot] = new short[4];
                        }
                    }
                    byte itemCount = input.readByte();
                    for (byte k = 0; k < itemCount; k++) {
                        // Java evaluates arguments left to right, so the three shorts are read as
                        // type, subtype, count in stream order.
                        applyEvent(GameData.createEvent(input.readShort(), input.readShort(), input.readShort()));
                    }
                    slots = new short[5][3];
                    byte slotCount = input.readByte();
                    // A slot count above 5 would run past the five rows allocated here.
                    for (byte k = 0; k < slotCount; k++) {
                        slots[k][0] = input.readShort();
                        slots[k][1] = input.readShort();
                    }
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // These loaders run even when reading the resource failed.
                GameDataLoader.getInstance().loadHs();
                GameDataLoader.getInstance().loadHkf();
                GameDataLoader.getInstance().loadDorpInfo();
                return;
            }
            upgradeLevels[j] = 0;
            j++;
        }
    }

    public static void sendItemEvent(int type, int subtype, int count) {
        // Gold queues action 5 with the amount; other types queue action 4 with type, subtype and
        // amount.
        switch (type) {
            case 9:
                GameScene.getInstance().queueAction(new short[]{5, (short) count});
                break;
            default:
                GameScene.getInstance().queueAction(new short[]{4, (short) type, (short) subtype, (short) count});
                break;
        }
    }

    /**
     * The first quick-slot key consumed wins, and the slot's own type decides what it does. Slot 2
     * can instead queue action 7 and stop there.
     */
    private void handleSlot() {
        boolean matched = false;
        short idx = 0;
        int i = 0;
        while (i < slotKeys.length) {
            if (GameCanvas.consumeKey(slotKeys[i])) {
                idx = (short) i;
                matched = true;
                break;
            }
            i = (byte) (i + 1);
        }
        // This test comes before the match check, but idx only becomes 2 when a key matched.
        if (idx == 2) {
            GameMenu.getInstance();
            if (GameMenu.purchaseStates[0] > 0 || GameDataLoader.variables[0x93] == 0) {
                GameScene.getInstance().queueAction(new short[]{7});
                return;
            }
        }
        if (!matched) {
            return;
        }
        // Column 2 at 0 means the slot is ready. Any other value lets only type 10 react, by
        // queueing action 1.
        if (slots[idx][2] == 0) {
            switch (slots[idx][0]) {
                case 8:
                    if (getInstance().hasItem(8, slots[idx][1], 1)) {
                        // Heals by column 7 of the potion definition, then takes one from the
                        // stack.
                        hero.changeHp(GameData.itemDefs[8][slots[idx][1]][7]);
                        getInstance().consumeItem(8, slots[idx][1], 1);
                        ProjectilePool.getInstance().spawn(hero, 3);
                        if (getCount(8, slots[idx][1]) == 0) {
                            slots[idx][2] = 0;
                            break;
                        }
                        // Every slot holding a type-8 item gets 50 in column 2, so one use blocks
                        // all potion slots, not just this one.
                        byte k = 0;
                        while (k < slots.length) {
                            if (slots[k][0] == 8) {
                                slots[k][2] = 50;
                            }
                            k = (byte) (k + 1);
                        }
                    }
                    break;
                case 10:
                    // hsThird row columns: 4 is the energy cost, 6 the value written to matching
                    // slots, 0 the script label.
                    if (energy >= GameDataLoader.hsThird[slots[idx][1]][4]) {
                        byte k = 0;
                        while (k < slots.length) {
                            if (slots[k][0] == 10 && slots[k][1] == slots[idx][1]) {
                                slots[k][2] = GameDataLoader.hsThird[slots[idx][1]][6];
                            }
                            k = (byte) (k + 1);
                        }
                        energy -= GameDataLoader.hsThird[slots[idx][1]][4];
                        // setState(3) creates sideTask when it is null, so it must come before
                        // seekLabel.
                        setState((byte) 3);
                        sideTask.seekLabel((byte) GameDataLoader.hsThird[slots[idx][1]][0]);
                        break;
                    }
                    // Too little energy queues action 0 and changes nothing else.
                    GameScene.getInstance().queueAction(new short[]{0});
                    break;
                default:
                    break;
            }
        } else {
            switch (slots[idx][0]) {
                case 10:
                    GameScene.getInstance().queueAction(new short[]{1});
                    break;
                default:
                    break;
            }
        }
    }

    private void update() {
        // Integer math: a stat 7 of 1000 gives a threshold of 150.
        if (hero.hp < hero.getStat((byte) 7) * 150 / 1000) {
            GameDataLoader.variables[0x79] = 1;
        }
        // These two keys switch the scene state and end the frame before any unit updates.
        if (KeyMap.flagTable[KeyMap.toOffset(5) + 1] == -1 && GameCanvas.consumeKey(4096)
                && !GameCanvas.getInstance().transitioning) {
            GameScene.getInstance().changeState(2);
            return;
        } else if (KeyMap.flagTable[KeyMap.toOffset(6) + 1] == -1 && GameCanvas.consumeKey(8192)) {
            GameScreen.getInstance().resetMenu();
            GameScene.getInstance().changeState(7);
            return;
        } else {
            int i = 0;
            while (i < GameScene.unitCount) {
                GameScene.units[i].update();
                GameScene.units[i].advanceTick();
                i++;
            }
            // While this status value is positive, the hero stands idle and no input is read this
            // frame.
            if (hero.statusEffects[1][0] > 0) {
                hero.setAnimationIfChanged(hero.computeDirection(0));
                return;
            }
            switch (state) {
                case 0:
                    currentIndex = KeyMap.keyIndex();
                    int timer = (int) KeyMap.timers[0];
                    boolean keyActive;
                    // A direction index from 1 to 4 whose flag is -1 keeps the hero idle.
                    if (currentIndex <= 4 && currentIndex > 0 && KeyMap.getFlag(currentIndex) == -1) {
                        hero.setAnimationIfChanged(hero.computeDirection(0));
                        keyActive = false;
                    } else if (timer <= 4 && timer > 0 && KeyMap.timers[1] == 0
                            && GameCanvas.isKeyHeld(KeyMap.flagTable[timer << 1]) && KeyMap.getFlag(timer) == 0) {
                        if (KeyMap.timers[1] == 0) {
                            hero.setDirection((byte) (currentIndex - 1));
                            hero.setAnimationIfChanged(hero.computeDirection(1));
                            hero.moveAlong(1, hero.direction, Sprite.defaultStep);
                            keyActive = true;
                        } else {
                            keyActive = false;
                        }
                    } else {
                        // Any other case sets the flag for timers[0] to -1 and shows the idle
                        // animation.
                        KeyMap.setFlag((int) KeyMap.timers[0], -1);
                        hero.setAnimationIfChanged(hero.computeDirection(0));
                        keyActive = false;
                    }
                    // Index 0 interacts with the touched sprite. A type 4 sprite not yet flagged
                    // either starts a purchase in fast mode or spawns its drops. Setting its flag
                    // afterwards stops it from paying out twice. Type 5 triggers a script pair.
                    // Anything else, or nothing touched, starts the main script.
                    if (currentIndex == 0) {
                        boolean exitScene = false;
                        if (hero.touchSprite != null) {
                            switch (hero.touchSprite.type) {
                                case 4:
                                    if (!GameDataLoader.flags[hero.touchSprite.flagIndex]) {
                                        FlaggedSprite fs = (FlaggedSprite) hero.touchSprite;
                                        if (fs.fastMode) {
                                            GameScene.getInstance().beginPurchase(fs);
                                            return;
                                        }
                                        GameData.spawnEffects(fs.variant, fs);
                                        GameDataLoader.flags[fs.flagIndex] = true;
                                        // The counter rises by 2 when the first drop row is gold
                                        // and by 1 otherwise.
                                        if (GameDataLoader.stageData[fs.variant][0][0] == 9) {
                                            GameScreen.addCounter(2);
                                        } else {
                                            GameScreen.addCounter(1);
                                        }
                                    }
                                    break;
                                case 5:
                                    ScriptRunner2.getInstance().triggerPair(hero.touchSprite.type, hero.touchSprite.flagIndex);
                                    break;
                                default:
                                    exitScene = true;
                                    break;
                            }
                        } else {
                            exitScene = true;
                        }
                        if (exitScene) {
                            setState((byte) 1);
                            return;
                        }
                        GameCanvas.consumeKey(16);
                        return;
                    }
                    // A key press that did not move the hero also starts the main script.
                    if (GameCanvas.isAnyKeyPressed() && !keyActive) {
                        setState((byte) 1);
                    }
                    handleSlot();
                    return;
                case 1:
                    // When the script finishes, update runs again in the same frame, so every unit
                    // is stepped a second time before free control resumes.
                    if (!mainTask.update()) {
                        setState((byte) 0);
                        update();
                        return;
                    }
                    return;
                case 2:
                    currentIndex = KeyMap.keyIndex();
                    // Each battle script is released and dropped once finished; startBattle builds
                    // a new one.
                    if (!battleTask.update()) {
                        setState((byte) 0);
                        battleTask.release();
                        battleTask = null;
                        update();
                        return;
                    }
                    return;
                case 3:
                    // sideTask is kept for reuse; stats are refreshed because a side script may
                    // change them.
                    if (!sideTask.update()) {
                        setState((byte) 0);
                        hero.refreshStats();
                        update();
                    }
                    return;
                default:
                    return;
            }
        }
    }

    public final void useItem(int type, int subtype) {
        // Definitions hold (code, value) pairs from column 6: a stat count of 2 reads columns 6
        // and 7, then 8 and 9. Code 16 heals by the value.
        for (int j = 0; j < GameData.itemDefs[type][subtype][5]; j++) {
            switch (GameData.itemDefs[type][subtype][(j << 1) + 6]) {
                case 16:
                    hero.changeHp(GameData.itemDefs[type][subtype][(j << 1) + 7]);
                    break;
            }
        }
        consumeItem(type, subtype, 1);
    }

    public final void applyEvent(short[] event) {
        short type = event[0];
        // Type 7 raises the counter for its id before the event is stored like any other.
        if (type == 7) {
            short id = event[1];
            GameScreen.bonusLevels[id]++;
            // Every time the count reaches a multiple of column 3, the upgrade level rises, so
            // that column must be nonzero. Ids 0 and 1 also raise a pending screen action.
            if (GameScreen.bonusLevels[id] % GameData.itemDefs[type][id][3] == 0) {
                if (id < 2) {
                    GameScreen.barGrowing = true;
                    GameScreen.growingBar = (byte) id;
                }
                upgradeLevels[id]++;
            }
        }
        // Type 8 adds the amount to a matching row and returns; without a match it falls through
        // and takes a new row. Gold only changes the gold field. Every other type gives each event
        // its own row.
        switch (type) {
            case 8:
                for (int i = 0; i < items[type].length; i++) {
                    if (type == items[type][i][0] && event[1] == items[type][i][1]) {
                        items[type][i][2] += event[2];
                        return;
                    }
                }
                break;
            case 9:
                addGold(event[2]);
                return;
        }
        // A used last row means no empty row is left. The list grows by five and the event goes
        // right after the old rows: one full row becomes six rows, with the event at index 1.
        if (items[type][items[type].length - 1][0] != 0) {
            short[][] newItems = new short[items[type].length + 5][3];
            System.arraycopy(items[type], 0, newItems, 0, items[type].length);
            newItems[items[type].length] = event;
            items[type] = newItems;
            sortItems(type);
            return;
        }
        // Sorting keeps empty rows last, so the last row is free here. The sort then moves the
        // event into its place.
        items[type][items[type].length - 1] = event;
        sortItems(type);
    }

    public final void equipItem(short[] event) {
        // The old item goes back to the inventory through applyEvent, unless its column 0 is 0.
        if (equipped[event[0]][0] != 0) {
            applyEvent(equipped[event[0]]);
        }
        equipped[event[0]] = event;
        switch (equipped[event[0]][0]) {
            // Equipping type 1 reloads the hero sprites and rebuilds the main script, whose id
            // depends on equipped[1].
            case 1:
                hero.loadVariantSprites();
                loadTask();
                break;
        }
        short type = event[0];
        for (int i = 0; i < items[type].length; i++) {
            // Arrays compare by reference, so only the exact array that applyEvent stored earlier
            // is removed.
            if (items[type][i].equals(event)) {
                items[type][i] = new short[4];
                sortItems(type);
                break;
            }
        }
        hero.refreshStats();
    }

    public final void setState(byte newState) {
        state = newState;
        // Only states 1 and 3 do setup: 1 restarts the main script at label 0, and 3 creates the
        // side script with id 0xa if needed. State 2 expects startBattle to have built battleTask.
        switch (newState) {
            case 0:
            default:
                return;
            case 1:
                runMainTask();
                return;
            case 2:
                return;
            case 3:
                if (sideTask == null) {
                    sideTask = new ScriptRunner(hero, 0xa);
                    return;
                }
                return;
        }
    }

    public final void tick() {
        update();
        // After a check the timer is 50, so checks fall 51 ticks apart: at tick t, then t + 51.
        if (actionTimer > 0) {
            actionTimer--;
        } else {
            // use the cheapest healing item when health runs low
            if (hero.hp < hero.getStat((byte) 7) * 3 / 10) {
                short[] selectedItemPair = new short[2];
                short attackPotionIdx = -1;
                int attackPotionCost = 300000;
                selectedItemPair[0] = -1;
                selectedItemPair[1] = -1;
                // A selected index that is out of range or points at an empty stack is cleared
                // before use.
                if (selectedItem >= 0) {
                    if (selectedItem >= items[8].length || items[8][selectedItem][2] <= 0) {
                        selectedItem = -1;
                    }
                    if (selectedItem >= 0) {
                        selectedItemPair[0] = items[8][selectedItem][0];
                        selectedItemPair[1] = items[8][selectedItem][1];
                    }
                }
                // A valid selection heals by its column 7 whatever its column 4 holds.
                if (selectedItemPair[0] >= 0) {
                    short type = selectedItemPair[0];
                    short subtype = selectedItemPair[1];
                    attackPotionCost = GameData.itemDefs[type][subtype][7];
                    attackPotionIdx = subtype;
                } else {
                    // The scan stops at the first empty row, which relies on empty rows sorting
                    // last. It keeps the type-8 item with column 4 at 0 and the smallest column 7,
                    // below the starting bound of 300000.
                    int idx = 0;
                    while (idx < items[8].length) {
                        short t = items[8][idx][0];
                        short s = items[8][idx][1];
                        if (t == 0) {
                            break;
                        }
                        if (t == 8 && GameData.itemDefs[t][s][4] == 0 && GameData.itemDefs[t][s][7] < attackPotionCost) {
                            attackPotionIdx = s;
                            attackPotionCost = GameData.itemDefs[t][s][7];
                        }
                        idx++;
                    }
                }
                if (attackPotionIdx != -1) {
                    hero.changeHp(attackPotionCost);
                    consumeItem(8, attackPotionIdx, 1);
                    ProjectilePool.getInstance().spawn(hero, 3);
                    GameScene.getInstance().queueAction(new short[]{2});
                    notified = true;
                } else if (notified) {
                    GameScene.getInstance().queueAction(new short[]{6});
                    notified = false;
                }
            }
            // The timer restarts whether or not health was low.
            actionTimer = 50;
        }
        if (hero.findBlockingTarget(hero.posX, hero.posY)) {
            if (hero.hitSprite != null) {
                ScriptRunner2.getInstance().triggerFlag(hero.hitSprite.flagIndex);
            }
            if (hero.touchSprite != null) {
                // A touched chest shows a title chosen by its mode. Only the locked mode checks
                // the flag, and hides the title once the flag is set.
                if (hero.touchSprite.type == 4) {
                    if (!GameScene.paused) {
                        FlaggedSprite fs = (FlaggedSprite) hero.touchSprite;
                        if (fs.fastMode) {
                            TextDialog.getInstance().showTitle("上锁宝箱", 10);
                        } else if (fs.lockedMode) {
                            if (!GameDataLoader.flags[fs.flagIndex]) {
                                TextDialog.getInstance().showTitle("翡翠", 10);
                            }
                        } else {
                            TextDialog.getInstance().showTitle("宝箱", 10);
                        }
                    }
                } else if (hero.touchSprite.type == 5 && !GameScene.paused) {
                    // Type 5 sprites show their entry in the names table at flagIndex.
                    TextDialog.getInstance().showTitle(GameDataLoader.names[hero.touchSprite.flagIndex], 10);
                }
            }
        }
    }

    public final void startBattle(int id) {
        // The new script seeks label 0 before state 2 is set, so update runs it from the start.
        battleTask = new ScriptRunner(hero, id);
        battleTask.seekLabel((byte) 0);
        setState((byte) 2);
    }

    public final boolean hasItem(int type, int subtype, int needed) {
        // Gold goes through getCount too, so type 9 compares against gold.
        return needed <= getCount(type, subtype);
    }

    public final void loadTask() {
        // Any earlier script is released before a new one is built.
        if (mainTask != null) {
            mainTask.release();
            mainTask = null;
        }
        if (GameData.textData == null) {
            GameData.loadTextData();
        }
        // The script id is column 2 of the text row chosen by the subtype in equipped[1], so that
        // entry must hold a valid item.
        mainTask = new ScriptRunner(hero, GameData.textData[equipped[1][1]][2]);
    }

    public final boolean consumeItem(int type, int subtype, int count) {
        // Gold needs enough on hand. Other types need a single matching row with at least count;
        // amounts are not taken across rows. Returns false when nothing changed.
        boolean result = false;
        switch (type) {
            case 9:
                if (gold >= count) {
                    addGold(-count);
                    result = true;
                }
                break;
            default:
                for (int i = 0; i < items[type].length; i++) {
                    if (type == items[type][i][0] && subtype == items[type][i][1] && count <= items[type][i][2]) {
                        items[type][i][2] -= count;
                        // An emptied row becomes an empty array and is sorted to the end, keeping
                        // rows packed at the front.
                        if (items[type][i][2] == 0) {
                            items[type][i] = new short[4];
                            sortItems(type);
                        }
                        result = true;
                        break;
                    }
                }
                break;
        }
        return result;
    }

    public final void runMainTask() {
        // Built on first use, then restarted at label 0 on every call.
        if (mainTask == null) {
            loadTask();
        }
        mainTask.seekLabel((byte) 0);
    }

    static {
        // Defaults that apply before the constructor. loadData later assigns items, experience,
        // energy, gold, slots and equipped, while maxEnergy stays 300.
        skillLevels = null;
        slots = new short[5][3];
        artifactSlots = new int[]{
            -1, -1, -1, -1, -1, -1
        };
        upgradeLevels = new byte[]{
            0, 0, 0
        };
        equipped = new short[7][];
        items = new short[9][][];
        selectedItem = -1;
        gold = 1000;
        energy = 200;
        maxEnergy = 300;
        experience = 200;
        currentIndex = -1;
    }
}

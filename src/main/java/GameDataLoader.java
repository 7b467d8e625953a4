/*
 * Loads game tables, world layouts and unit sprites from packaged ".hy" resource files, and saves
 * and restores progress in RMS record stores. A lazily created singleton holds one DataInputStream
 * in reader: openStream sets it, the read calls use it, and closeStream drops it, so files are
 * read one at a time. loadWorld reads a world file, loads the tile map, then builds one unit per
 * entry through loadStage, which picks a sprite class from the bit flags in byte 1 of each entry
 * and reuses data from earlier entries. Full saves go to "gw_1" or "gw_2" as one record built from
 * GameState, GameScreen and GameScene statics, and each save also rewrites the "gw_lv" summary
 * record. Most tables are static and load once, with a null field as the guard.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class GameDataLoader {
  private static GameDataLoader instance;
  /**
   * The only open resource stream; if a read throws, closeStream is skipped and the field keeps
   * that stream until the next openStream replaces it.
   */
  private DataInputStream reader;
  /**
   * startX and startY come from a save; loadStage moves the hero to them after the world file has
   * placed it.
   */
  public static int startX;
  public static int startY;
  /**
   * loadSettings resets this to 250 entries, while readSaveData replaces it with an array of
   * whatever length was saved.
   */
  public static boolean[] flags;
  public static byte[] variables;
  /**
   * Selects the "/d/s<n>.hy" file in loadAllData, and is the first short of a save and column 1 of
   * a slot summary.
   */
  public static short currentStage;
  public static short minLevel;
  public static short maxLevel;
  public static int startDirection;
  /**
   * stageIds, stagePos and stageFlags are parallel arrays indexed by world-file entry; loadStage
   * tests the bits in stageFlags[i][1], and linkDerivedStage compares stageFlags[i][12].
   */
  private short[] stageIds;
  private short[][] stagePos;
  private byte[][] stageFlags;
  /**
   * Set from the first byte of "/s/arg.hy" at construction, and set to the saved stage when a save
   * is read.
   */
  public static int curLevel;
  public static String name;
  public static byte musicId;
  public static String[] names;
  /**
   * Null marks the table as not yet loaded; loadAllData reads it only while it is null.
   */
  public static byte[][] underInfo = null;
  /**
   * One row per save slot: a used marker that writeSlotSummary sets to 1, the stage, and the
   * level. A row whose first column is 0 was never written by writeSlotSummary.
   */
  public static short[][] slotSummaries = new short[][] { { 0, 0, 0 }, { 0, 0, 0 } };
  private static short[][] wmTable;
  public static short[][][] stageData;
  public static short[][] enemyTable;
  public static String[] enemyNames;
  public static byte[][] enemyInfo;
  public static short[][] bfTable;
  public static boolean[] unlocked = new boolean[10];

  /**
   * Shared by all load and save methods: each one opens a store, uses record 1, closes it and sets
   * this back to null.
   */
  private static javax.microedition.rms.RecordStore recordStore;
  /**
   * Row of slotSummaries to update: 0 for "gw_1" and 1 for "gw_2".
   */
  private byte saveSlot = 0;
  public static byte saveSlotIndex = -1;
  public static AnimatedSprite uiImage;
  public static ByteSprite effectImage;
  public static ByteSprite faceImage;
  /**
   * Filled by loadUnitImages from "/u/n0" through "/u/n6".
   */
  public static javax.microedition.lcdui.Image[] uiImages = new javax.microedition.lcdui.Image[7];

  public static byte[][][] shopData;
  public static short[][] wnTable;
  public static String[] heroNames;
  public static short[][] heroTable;
  public static short[][] heroExtra;
  public static short[][] tTableA;
  public static short[][] tTableB;
  public static short[][][] rewardTable;
  public static short[][] dorpInfoA;
  public static short[][] dorpInfoB;
  private static short[][] dorpInfoC;
  public static short[][] hkfFirst;
  public static short[][] hkfSecond;
  public static short[][] hkfThird;
  public static short[][] hsFirst;
  public static short[][] hsSecond;
  public static short[][] hsThird;

  /**
   * The int is narrowed to short, so a value outside -32768..32767 wraps.
   */
  public static void setCurrentStage(int stage) {
    currentStage = (short)stage;
  }

  public static void setPlayerState(int index) {
    ScriptRunner2.getInstance().loadScript(index);
  }

  /**
   * The first call runs the constructor, which calls loadSettings and so resets variables and
   * flags.
   */
  public static GameDataLoader getInstance()
  {
    if (instance == null) {
      instance = new GameDataLoader();
    }

    return instance;
  }

  private GameDataLoader() {
    loadSettings();
  }

  private void openStream(String path) {
    reader = new DataInputStream(MIDPHelper.getResourceAsStream(getClass(), path));
  }

  /**
   * Setting reader to null makes any later read without a new openStream fail at once.
   */
  private void closeStream() throws IOException {
    reader.close();
    reader = null;
  }

  /**
   * "/w/<id>.hy" holds a UTF name, a music byte, a map id, and two sheet numbers that get the
   * suffixes "m" and "c", followed by the stage entries. For example, worldId 3 opens "/w/3.hy",
   * and a sheet byte of 5 becomes "5m".
   */
  public final void loadWorld(int worldId) {
    openStream("/w/" + worldId + ".hy");
    try {
      name = reader.readUTF();
      musicId = reader.readByte();

      TileMap.getInstance().mapId = reader.readByte();
      TileMap.getInstance().baseSheetName = (reader.readByte() + "m");
      TileMap.getInstance().overlaySheetName = (reader.readByte() + "c");
      // TileMap.load runs only after mapId and both sheet names are set, because it needs all
      // three.
      TileMap.getInstance().load();

      // The entry count is an unsigned byte, so there are at most 255 entries. Each entry is an id
      // short, x and y shorts, and a byte-counted flag array.
      stageIds = new short[reader.readUnsignedByte()];
      stagePos = new short[stageIds.length][2];
      stageFlags = new byte[stageIds.length][];
      for (int i = 0; i < stageIds.length; i++) {
        stageIds[i] = reader.readShort();

        stagePos[i][0] = reader.readShort();
        stagePos[i][1] = reader.readShort();
        // The flag count is read as a signed byte, so one entry holds at most 127 flag bytes.
        stageFlags[i] = new byte[reader.readByte()];
        for (int j = 0; j < stageFlags[i].length; j++) {
          stageFlags[i][j] = reader.readByte();
        }
      }
      closeStream();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Five slots are spare beyond the loaded entries, and unitCount counts only the entries. For
    // example, 12 entries give an array of length 17 with unitCount 12.
    GameScene.units = new Sprite[stageIds.length + 5];
    GameScene.unitCount = stageIds.length;
    GameScene.itemCount = 0;
    GameScene.visibleItemCount = 0;
    GameScene.getInstance().progressVisible = false;

    // Entries must load in ascending order, because loadStage looks back at lower indices for
    // matching ids, image groups and linked scripts.
    for (int i = 0; i < stageFlags.length; i++) {
      loadStage(i);
      if (GameScene.units[i].isItem) {
        GameScene.itemCount++;
      }
    }
    // items and visibleItemIds have five spare slots past the item count found above.
    GameScene.items = new BattleUnit[GameScene.itemCount + 5];
    GameScene.visibleItemIds = new short[GameScene.itemCount + 5];

    int count = 0;
    for (int i = 0; i < GameScene.unitCount; i = (short)(i + 1))
      if (GameScene.units[i].isItem) {
        // Every unit with isItem set must be an Item, or this cast throws. Items keep the order
        // of their units, and slot records the position in GameScene.items.
        GameScene.items[count] = ((BattleUnit)GameScene.units[i]);
        GameScene.items[count].slot = count;
        count++;
      }
  }

  /**
   * The store is created if it is missing, so an absent save reads as an empty store and the
   * method returns false. True needs a non-empty record 1, and any exception also gives false.
   */
  public final boolean loadRecord(String recordStoreName)
  {
    boolean loaded = false;
    try {
      recordStore = javax.microedition.rms.RecordStore.openRecordStore(recordStoreName, true);
      if (recordStore.getNumRecords() > 0) {
        // Only record id 1 is ever read or written in each store.
        if (recordStore.getRecordSize(1) != 0) {
          byte[] data = recordStore.getRecord(1);
          ByteArrayInputStream in = new ByteArrayInputStream(data);
          DataInputStream input = new DataInputStream(in);
          // The store name picks the layout. "gw_lv" holds the six summary shorts, and any other
          // name holds a full save. readSlotSummaries and readSaveData catch their own IO errors,
          // so short data still returns true.
          if (recordStoreName.equals("gw_lv")) {
            readSlotSummaries(input);
          } else {
            readSaveData(input);
          }
          recordStore.closeRecordStore();
          recordStore = null;

          loaded = true;
        } else {
          recordStore.closeRecordStore();
          recordStore = null;
        }
      }
    }
    catch (Exception e) {
    }
    return loaded;
  }

  /**
   * As an example, saveRecord("gw_2") sets saveSlot to 1, builds the save bytes, and sets
   * slotSummaries[1] to {1, currentStage, level}. It then writes record 1 and calls
   * saveRecord("gw_lv") to write 12 bytes, and the result is the result of that nested call.
   */
  public final boolean saveRecord(String recordStoreName) {
    boolean saved = false;
    try {
      recordStore = javax.microedition.rms.RecordStore.openRecordStore(recordStoreName, true);
      // A new store gets record 1 through addRecord; otherwise record 1 is overwritten in place.
      boolean empty = recordStore.getNumRecords() <= 0;
      byte[] data;
      if (recordStoreName.equals("gw_1")) {
        saveSlot = 0;
        data = writeSaveData();
        // slotSummaries must be updated before the recursive saveRecord("gw_lv") below, because that
        // call writes slotSummaries as it stands. gw_1 uses row 0 and gw_2 uses row 1.
        writeSlotSummary(saveSlot);
      } else if (recordStoreName.equals("gw_2")) {
        saveSlot = 1;
        data = writeSaveData();
        writeSlotSummary(saveSlot);
      } else {
        data = writeSlotSummaries();
      }
      if (empty)
        recordStore.addRecord(data, 0, data.length);
      else {
        recordStore.setRecord(1, data, 0, data.length);
      }
      recordStore.closeRecordStore();
      recordStore = null;
    } catch (Exception e) {
      // Failing here returns false before the gw_lv refresh, so the summary record stays as it
      // was.
      return saved;
    }

    saved = true;
    // Every save slot also refreshes the shared slot summary record
    if ((saved) && (!recordStoreName.equals("gw_lv"))) {
      saved = saveRecord("gw_lv");
    }
    return saved;
  }

  /**
   * Purchase states are kept as raw bytes in record 1 of "gw_s" and are copied into GameMenu with
   * no parsing.
   */
  public static boolean loadArgs()
  {
    boolean loaded = false;
    try {
      recordStore = javax.microedition.rms.RecordStore.openRecordStore("gw_s", true);
      if (recordStore.getNumRecords() > 0) {
        if (recordStore.getRecordSize(1) != 0) {
          GameMenu.purchaseStates = recordStore.getRecord(1);
          recordStore.closeRecordStore();
          recordStore = null;
          loaded = true;
        } else {
          recordStore.closeRecordStore();
          recordStore = null;
        }
      }
    }
    catch (Exception e)
    {
    }
    return loaded;
  }

  /**
   * Writes GameMenu.purchaseStates unchanged as record 1 of "gw_s", adding the record when the
   * store is empty.
   */
  public static boolean saveArgs() {
    boolean saved = false;
    try {
      recordStore = javax.microedition.rms.RecordStore.openRecordStore("gw_s", true);
      boolean empty =   recordStore.getNumRecords() <= 0;
      if (empty)
        recordStore.addRecord(GameMenu.purchaseStates, 0, GameMenu.purchaseStates.length);
      else {
        recordStore.setRecord(1, GameMenu.purchaseStates, 0, GameMenu.purchaseStates.length);
      }
      recordStore.closeRecordStore();
      recordStore = null;
    } catch (Exception e) {
      return saved;
    }

    saved = true;
    return saved;
  }

  /**
   * Allocates fresh variables (256 bytes) and flags (250 booleans), then reads curLevel as one
   * signed byte from "/s/arg.hy".
   */
  public final void loadSettings()
  {
    variables = new byte[256];
    flags = new boolean[250];
    openStream("/s/arg.hy");
    try {
      curLevel = reader.readByte();
      closeStream();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * The level is narrowed to short before it is stored.
   */
  private static void writeSlotSummary(int index) {
    slotSummaries[index][0] = 1;
    slotSummaries[index][1] = currentStage;
    slotSummaries[index][2] = (short)GameState.level;
  }

  /**
   * Reads six shorts into the rows that already exist. If the data ends early, the values read so
   * far are kept and the rest keep their old contents.
   */
  private static void readSlotSummaries(DataInputStream input) {
    try {
      for (int i = 0; i < slotSummaries.length; i = (byte)(i + 1))
        for (int j = 0; j < slotSummaries[i].length; j = (byte)(j + 1))
          slotSummaries[i][j] = input.readShort();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes both rows in row-major order: 2 × 3 shorts, which is 12 bytes. readSlotSummaries must
   * use the same order.
   */
  private static byte[] writeSlotSummaries() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(out);
    byte[] data = null;
    try {
      for (int i = 0; i < slotSummaries.length; i = (byte)(i + 1))
        for (int j = 0; j < slotSummaries[i].length; j = (byte)(j + 1))
          output.writeShort(slotSummaries[i][j]);
      data = out.toByteArray();
      output.close();
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return data;
  }

  /**
   * The write order is the save format. Every MathUtil write here has a matching read at the same
   * position in readSaveData.
   */
  private static byte[] writeSaveData()
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(out);
    byte[] data = null;
    try {
      output.writeShort(currentStage);

      output.writeShort(GameState.hero.posX);
      output.writeShort(GameState.hero.posY);
      output.writeShort(GameState.hero.direction);

      MathUtil.writeBytes(output, variables);
      MathUtil.writeBooleans(output, flags);

      output.writeInt(GameState.experience);
      output.writeShort(GameState.level);
      output.writeShort(GameState.selectedItem);

      output.writeInt(GameState.hero.hp);
      output.writeInt(GameState.gold);

      MathUtil.writeShortTable(output, GameState.slots);

      output.writeInt(GameState.energy);
      // No length is written for artifactSlots, so readSaveData reads as many ints as its own
      // array holds, and that array must have the same length when loading as when saving.
      for (int i = 0; i < GameState.artifactSlots.length; i++) {
        output.writeInt(GameState.artifactSlots[i]);
      }
      // The four counters are stored as shorts, so a count above 32767 wraps.
      output.writeShort(GameScreen.killCount);
      output.writeShort(GameScreen.bossCount);
      output.writeShort(GameScreen.chestCount);
      output.writeShort(GameScreen.trophyCount);

      MathUtil.writeBytes(output, GameState.upgradeLevels);

      MathUtil.writeBytes(output, GameState.skillLevels);

      output.writeInt(GameState.skillUnlockBits);

      MathUtil.writeShortTable(output, GameState.equipped);
      MathUtil.writeShortTables(output, GameState.items);
      MathUtil.writeBooleans(output, unlocked);
      MathUtil.writeShortTable(output, GameScene.bonusSlots);

      data = out.toByteArray();
      output.close();
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return data;
  }

  private static void readSaveData(DataInputStream input) {
    GameState.getInstance();
    try {
      // Keep this read order exactly in step with writeSaveData. The three shorts after the stage
      // are written from GameState.hero's x, y and direction, but they are read back into startX,
      // startY and startDirection. The player unit is later placed at startX and startY when the
      // stage loads.
      curLevel = (currentStage = input.readShort());

      startX = input.readShort();
      startY = input.readShort();
      startDirection = input.readShort();

      // These arrays take the saved lengths and replace the ones sized by loadSettings.
      variables = MathUtil.readBytes(input);
      flags = MathUtil.readBooleans(input);

      GameState.experience = input.readInt();
      GameState.level = input.readShort();
      GameState.selectedItem = input.readShort();

      // The hp value goes into the existing hero object, so GameState.hero must already exist; if
      // it is null, the exception is caught and every later field keeps its old value.
      GameState.hero.hp = input.readInt();
      GameState.gold = input.readInt();

      GameState.slots = MathUtil.readShortTable(input);

      GameState.energy = input.readInt();
      for (int i = 0; i < GameState.artifactSlots.length; i++) {
        GameState.artifactSlots[i] = input.readInt();
      }
      GameScreen.killCount = input.readShort();
      GameScreen.bossCount = input.readShort();
      GameScreen.chestCount = input.readShort();
      GameScreen.trophyCount = input.readShort();
      GameState.upgradeLevels = MathUtil.readBytes(input);
      GameState.skillLevels = MathUtil.readBytes(input);

      GameState.skillUnlockBits = input.readInt();

      GameState.equipped = MathUtil.readShortTable(input);
      GameState.items = MathUtil.readShortTables(input);

      // Sum the amounts of inventory group 7 by their type (0, 1, 2)
      GameScreen.bonusLevels[0] = 0;
      GameScreen.bonusLevels[1] = 0;
      GameScreen.bonusLevels[2] = 0;
      // Column 1 is the type and column 2 the amount. For example, rows {_,0,3}, {_,2,5} and
      // {_,0,1} give bonusLevels {4, 0, 5}, and rows of any other type are skipped.
      for (int i = 0; i < GameState.items[7].length; i++)
        if (GameState.items[7][i][1] == 0)
          GameScreen.bonusLevels[0] += GameState.items[7][i][2];
        else if (GameState.items[7][i][1] == 1)
          GameScreen.bonusLevels[1] += GameState.items[7][i][2];
        else if (GameState.items[7][i][1] == 2) {
          GameScreen.bonusLevels[2] += GameState.items[7][i][2];
        }
      unlocked = MathUtil.readBooleans(input);
      GameScene.bonusSlots = MathUtil.readShortTable(input);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // refreshStats runs even after a failed read, so the stats reflect whichever fields were
    // loaded before the failure.
    if (GameState.hero != null)
      GameState.hero.refreshStats();
  }

  /**
   * Shared tables load once, each guarded by its own null field. The stage table for currentStage
   * and the reward table are read again on every call. For example, currentStage 12 opens
   * "/d/s12.hy".
   */
  public final void loadAllData() {
    if (underInfo == null) {
      try {
        openStream("/d/underinfo.hy");
        underInfo = MathUtil.readByteTable(reader);
        closeStream();
      } catch (Exception e) {
      }
    }
    if (LevelScene.partNames == null) {
      openStream("/d/cellname.hy");
      try {
        LevelScene.partNames = MathUtil.readStrings(reader);
        closeStream();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (LevelScene.partLevels == null) {
      try {
        openStream("/d/cellinfo.hy");
        LevelScene.partLevels = MathUtil.readByteTable(reader);
        closeStream();
      } catch (Exception e) { }
    }
    if (GameData.textData == null) {
      GameData.loadTextData();
    }

    if (wmTable == null) {
      openStream("/s/wm.hy");
      try {
        wmTable = MathUtil.readShortTable(reader);
        closeStream();
      } catch (Exception e) {
      }
    }

    if (bfTable == null) {
      openStream("/d/bf.hy");
      try {
        bfTable = MathUtil.readShortTable(reader);
        closeStream();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Only heroTable is tested, so if the read fails after heroNames, the next call rereads the
    // whole file.
    if (heroTable == null) {
      openStream("/d/hero.hy");
      try {
        heroNames = MathUtil.readStrings(reader);
        heroTable = MathUtil.readShortTable(reader);
        heroExtra = MathUtil.readShortTable(reader);
        closeStream();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (enemyTable == null) {
      openStream("/d/enemy.hy");
      try {
        enemyNames = MathUtil.readStrings(reader);
        enemyTable = MathUtil.readShortTable(reader);
        enemyInfo = MathUtil.readByteTable(reader);
        closeStream();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (GameData.eventData == null) {
      GameData.loadEvents();
    }

    // The guard tests tTableB, the second table in the file, so a failure after tTableA makes the
    // next call retry both tables.
    if (tTableB == null) {
      openStream("/d/t.hy");
      try {
        tTableA = MathUtil.readShortTable(reader);
        tTableB = MathUtil.readShortTable(reader);
        closeStream();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    if (names == null) {
      openStream("/d/" + "n" + ".hy");
      try {
        names = MathUtil.readStrings(reader);
        closeStream();
      } catch (Exception e) {
      }
    }
    if (shopData == null) {
      openStream("/d/shop.hy");
      try {
        shopData = MathUtil.readByteTables(reader);
        closeStream();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // This file is read on every call, whatever is already held in stageData.
    openStream("/d/s" + currentStage + ".hy");
    try {
      minLevel = reader.readShort();
      maxLevel = reader.readShort();
      stageData = MathUtil.readShortTables(reader);
      closeStream();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // s94 shares the stage file layout. Its two leading level shorts are read and dropped.
    openStream("/d/s94.hy");
    try {
      reader.readShort();
      reader.readShort();
      rewardTable = MathUtil.readShortTables(reader);
      closeStream();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Releases each loaded unit and clears the scene arrays, the stage arrays and the script runner;
   * loadWorld must run again before any unit is used.
   */
  public final void releaseStage() {
    if (GameScene.units != null) {
      for (int i = 0; i < GameScene.unitCount; i++) {
        if (GameScene.units[i] != null) {
          GameScene.units[i].release();
          GameScene.units[i] = null;
        }
      }
    }
    GameScene.units = null;
    GameScene.items = null;
    GameScene.getInstance().unitOrder = null;
    GameScene.getInstance().visibleUnitIds = null;
    GameScene.visibleItemIds = null;
    stageIds = null;
    stagePos = null;
    stageFlags = null;
    ScriptRunner2.getInstance().unload();
  }

  /**
   * This has no null guard, so every call rereads "/d/wn.hy".
   */
  public final void loadWorldNames() {
    openStream("/d/wn.hy");
    try {
      wnTable = MathUtil.readShortTable(reader);
      closeStream();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void loadUi() {
    if (uiImage == null)
      uiImage = AnimatedSprite.loadAnimated("/u/ui");
  }

  public static void loadEffect()
  {
    if (effectImage == null)
      effectImage = ByteSprite.loadFromFile("/n/effect");
  }

  /**
   * Only empty slots are loaded, so a repeated call fetches just the images that are still
   * missing.
   */
  public static void loadUnitImages()
  {
    int i = 0;
    for (int count = uiImages.length; i < count; i = (byte)(i + 1))
      if (uiImages[i] == null)
        uiImages[i] = MathUtil.loadImage("/u/n" + i);
  }

  public static void loadFace()
  {
    if (faceImage == null)
      faceImage = ByteSprite.loadFromFile("/n/face");
  }

  /**
   * Tests byte 1 of the entry's flags, and the first match wins. Bit 0x2 makes an IdleSprite with
   * no file read, bit 0x20 uses the hero, and any other entry either copies an earlier entry with
   * the same id or reads "/n/<id>.hy". Each flag array needs at least two bytes.
   */
  private void loadStage(int index)
  {
    if ((stageFlags[index][1] & 0x2) != 0) {
      GameScene.units[index] = new IdleSprite();
      GameScene.units[index].load(stagePos[index], stageFlags[index]);
    } else if ((stageFlags[index][1] & 0x20) != 0) {
      // The hero index is recorded, and setPosition runs after load so that the saved start
      // position overrides the position from the world file.
      GameScene.heroIndex = index;
      GameScene.units[index] = GameState.getInstance().getHero();
      GameScene.units[index].load(stagePos[index], stageFlags[index]);
      GameScene.units[index].setPosition(startX, startY);
    } else {
      int i;
      // Searches downward, so the nearest earlier entry with the same id is the one copied.
      for (i = index - 1; i >= 0; i--) {
        if (stageIds[index] == stageIds[i]) {
          // An earlier stage with the same id is copied through Sprite.create, so no "/n/" file is
          // read. When 0x40 or 0x80 is set, the created unit must be a UnitSprite, because
          // linkDerivedStage casts it.
          GameScene.units[index] = Sprite.create(Sprite.lowestSetBit(stageFlags[index][1]), GameScene.units[i]);
          if (((stageFlags[index][1] & 0x40) != 0) || ((stageFlags[index][1] & 0x80) != 0)) {
            linkDerivedStage(index);
          }
          GameScene.units[index].load(stagePos[index], stageFlags[index]);
          return;
        }
      }

      // Reuse the image of an earlier unit from the same group of ten ids
      javax.microedition.lcdui.Image sprite = null;
      // Integer division by ten forms the groups. For example, ids 41 and 47 both fall in group 4
      // and share one image, which is loaded from "/n/4" if neither entry has it yet.
      for (i = index - 1; i >= 0; i--) {
        if (stageIds[index] / 10 == stageIds[i] / 10) {
          sprite = GameScene.units[i].image;
          break;
        }
      }

      openStream("/n/" + stageIds[index] + ".hy");
      try {
        // Each frame is a fixed 4-byte record, and its count is an unsigned byte.
        byte[][] frame = new byte[reader.readUnsignedByte()][4];
        for (int j = 0; j < frame.length; j++) {
          reader.readFully(frame[j]);
        }

        // The state count is an unsigned byte, and each state holds its own unsigned-byte count of
        // 4-byte records.
        byte[][][] state = new byte[reader.readUnsignedByte()][][];
        for (int j = 0; j < state.length; j++) {
          state[j] = new byte[reader.readUnsignedByte()][4];
          for (int k = 0; k < state[j].length; k++) {
            reader.readFully(state[j][k]);
          }
        }

        // Run-length encoded rows: first half holds the counts, second half the values
        byte[][] data = new byte[reader.readUnsignedByte()][];
        for (int j = 0; j < data.length; j++) {
          // Each encoded row is a byte count followed by that many bytes.
          byte[] temp = new byte[reader.readUnsignedByte()];
          int dataLen = 0;
          for (int k = 0; k < temp.length; k++) {
            temp[k] = reader.readByte();
            // For example, temp {2,3,7,9} gives the counts 2 and 3 with the values 7 and 9, which
            // decode to {7,7,9,9,9}. When the length is odd, the last byte is never used.
            if (k < temp.length >> 1) {
              dataLen += temp[k];
            }
          }
          data[j] = new byte[dataLen];
          int pos = 0;
          for (int k = 0; k < temp.length >> 1; k++) {
            for (int l = 0; l < temp[k]; l++) {
              data[j][pos] = temp[(temp.length >> 1) + k];
              pos++;
            }
          }
        }
        // The script has a short count of rows, and each row has a short count of short values.
        short[][] script = new short[reader.readShort()][];
        for (int j = 0; j < script.length; j++) {
          script[j] = new short[reader.readShort()];
          for (int k = 0; k < script[j].length; k++) {
            script[j][k] = reader.readShort();
          }
        }
        closeStream();
        // A shared image from the same group is used first; the group file "/n/<id/10>" is read
        // only when no earlier entry supplied one.
        if (sprite == null)
          sprite = MathUtil.loadImage("/n/" + stageIds[index] / 10);
        // The class is picked by bit in this order: 0x8, then 0x4, then 0x40 or 0x80, then 0x10.
        if ((stageFlags[index][1] & 0x8) != 0) {
          GameScene.units[index] = new FlaggedSprite(sprite, frame, state, data, script);
        } else if ((stageFlags[index][1] & 0x4) != 0) {
          GameScene.units[index] = new NullSprite(sprite, frame, state, data, script);
        } else if (((stageFlags[index][1] & 0x40) != 0) || ((stageFlags[index][1] & 0x80) != 0)) {
          GameScene.units[index] = new UnitSprite(sprite, frame, state, data, script);
          linkDerivedStage(index);
        } else if ((stageFlags[index][1] & 0x10) != 0) {
          GameScene.units[index] = new PlainSprite(sprite, frame, state, data, script);
        }
        GameScene.units[index].load(stagePos[index], stageFlags[index]);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Finds the nearest earlier entry that has 0x40 or 0x80 set and the same byte at index 12. It
   * copies that entry's animType and builds a new ScriptRunner for this unit over that entry's
   * script frames. Both units' flag arrays need at least 13 bytes, and both units must be
   * UnitSprites.
   */
  private void linkDerivedStage(int index)
  {
    for (int j = index - 1; j >= 0; j--) {
      if (((stageFlags[j][1] & 0x40) != 0) || ((stageFlags[j][1] & 0x80) != 0)) {
        if (stageFlags[index][12] == stageFlags[j][12]) {
          UnitSprite des = ((UnitSprite)GameScene.units[index]);
          byte tmpActionID = ((UnitSprite)GameScene.units[j]).animType;
          byte[][] tmpFrames = ((UnitSprite)GameScene.units[j]).animator.getScript();
          des.animType = tmpActionID;
          des.animator = new ScriptRunner(des, tmpFrames);
          break;
        }
      }
    }
  }

  /**
   * Only hkfFirst and hkfSecond are tested, and hkfThird is read again together with them whenever
   * either one is null.
   */
  public final void loadHkf() {
    if ((hkfFirst == null) || (hkfSecond == null)) {
      openStream("/d/hkf.hy");
      try {
        hkfFirst = MathUtil.readShortTable(reader);
        hkfSecond = MathUtil.readShortTable(reader);
        hkfThird = MathUtil.readShortTable(reader);
        closeStream();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The guard tests dorpInfoA and dorpInfoB, and dorpInfoC is read along with them from the same
   * file.
   */
  public final void loadDorpInfo() {
    if ((dorpInfoA == null) || (dorpInfoB == null)) {
      openStream("/d/dorpinfo.hy");
      try {
        dorpInfoA = MathUtil.readShortTable(reader);
        dorpInfoB = MathUtil.readShortTable(reader);
        dorpInfoC = MathUtil.readShortTable(reader);
        closeStream();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The three tables load once, but skillLevels is rebuilt on every call from hsThird and the
   * current level.
   */
  public final void loadHs() {
    if ((hsFirst == null) || (hsSecond == null) || (hsThird == null)) {
      openStream("/d/hs.hy");
      try {
        hsFirst = MathUtil.readShortTable(reader);
        hsSecond = MathUtil.readShortTable(reader);
        hsThird = MathUtil.readShortTable(reader);
        closeStream();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // This rebuilds skillLevels from scratch, which replaces any value read from a save. A skill
    // is marked 1 once hsThird[i][1] is at or below GameState.level. The byte counter only reaches
    // the end of tables under 128 rows.
    GameState.skillLevels = new byte[hsThird.length];
    for (int i = 0; i < hsThird.length; i = (byte)(i + 1))
      if (hsThird[i][1] <= GameState.level)
        GameState.skillLevels[i] = 1;
  }

  /**
   * Frees both tables between stages; loadAllData reads both again on its next call in any case.
   */
  public static void clearCache()
  {
    stageData = null;

    rewardTable = null;
  }

  /**
   * Loads thresholds, then sets rankIndex and the four counters to zero even if the read failed.
   * Calling this after readSaveData wipes the saved counters.
   */
  public static void loadAcInfo() {
    try {
      DataInputStream input = new DataInputStream(MIDPHelper.getResourceAsStream(GameCanvas.getInstance().getClass(), "/d/acinfo.hy"));
      GameScreen.thresholds = MathUtil.readShortTable(input);
      input.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    for (int i = 0; i < GameScreen.rankIndex.length; i++) {
      GameScreen.rankIndex[i] = 0;
    }
    GameScreen.killCount = GameScreen.bossCount = GameScreen.chestCount = 0; GameScreen.trophyCount = 0;
  }

  /**
   * Reads the file relative to GameCanvas's class with no null guard, so every call replaces
   * statIcons.
   */
  public static void loadAcName() {
    try {
      DataInputStream input = new DataInputStream(MIDPHelper.getResourceAsStream(GameCanvas.getInstance().getClass(), "/d/acname.hy"));
      GameScreen.statIcons = MathUtil.readShortTables(input);
      input.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Every call rereads "/d/wordinfo.hy" and replaces GameScreen.texts; a failed read leaves the
   * old value.
   */
  public static void loadWordInfo() {
    try {
      DataInputStream input = new DataInputStream(MIDPHelper.getResourceAsStream(GameCanvas.getInstance().getClass(), "/d/wordinfo.hy"));
      GameScreen.texts = MathUtil.readShortTables(input);
      input.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Every call rereads "/d/wordinfomenu.hy" into TitleScreen.menuFrames; a failed read is printed
   * and leaves the old value.
   */
  public static void loadWordInfoMenu() {
    try {
      DataInputStream input = new DataInputStream(MIDPHelper.getResourceAsStream(GameCanvas.getInstance().getClass(), "/d/wordinfomenu.hy"));
      TitleScreen.menuFrames = MathUtil.readShortTable(input);
      input.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}

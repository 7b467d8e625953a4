/*
 * Builds and drives a composite sprite from stage data. loadData reads a /n/<name>.hy resource
 * into frame parts, run-length coded frame sets and a value table. loadSprites then fetches a
 * sheet for each part isPartUsed allows at the current level, with parts named w and e left to
 * loadVariantSprites, which picks their sheets from the item in equipped slot 1. refreshStats
 * rebuilds baseStats from the heroTable row for stageIndex, the player level, equipped items and
 * skill levels. findBlockingTarget records which visible unit a move would run into, and update
 * ticks status and adds energy every 25 frames.
 */
import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;

public final class LevelScene extends CompositeSprite {
   /**
    * Sheet name per part index; must be set before loadData, which sizes parts from its length.
    */
   public static String[] partNames = null;
   /**
    * Per part, the levels read by isPartUsed; the table may be null, but each row it holds needs
    * at least one entry because entry 0 is read first.
    */
   public static byte[][] partLevels = null;
   /**
    * Set by findBlockingTarget to the type 4 or 5 unit the last check ran into, else null.
    */
   public Sprite touchSprite;
   /**
    * The type 2 unit the last check ran into; one check sets at most one of these two fields.
    */
   public Sprite hitSprite;
   /**
    * Row of heroTable and heroExtra used by refreshStats and computeDirection.
    */
   public byte stageIndex;
   public boolean loaded;
   /**
    * Variant numbers of the w and e sheets last loaded; the constructor sets -1, so the first
    * loadVariantSprites loads both unless the table value is itself -1.
    */
   private byte lastWIndex;
   private byte lastEIndex;

   /**
    * The three sections are read in fixed order, so the bytes must follow this exact layout. A
    * read failure is only printed; parts, the sprites and loaded are still set afterwards, so a
    * short file can leave the later tables unset.
    */
   public static void loadData(LevelScene scene, String name) {
      DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream(scene.getClass(), "/n/" + name + ".hy"));

      try {
         // Section 1: a short frame count, then per frame a byte part count followed by 4 bytes
         // per part.
         scene.frameParts = new byte[stream.readShort()][][];

         int index;
         for(index = 0; index < scene.frameParts.length; ++index) {
            scene.frameParts[index] = new byte[stream.readByte()][4];

            for(int part = 0; part < scene.frameParts[index].length; ++part) {
               for(byte value = 0; value < 4; ++value) {
                  scene.frameParts[index][part][value] = stream.readByte();
               }
            }
         }

         scene.frameSets = new short[stream.readShort()][];

         for(index = 0; index < scene.frameSets.length; ++index) {
            // first half: repeat counts, second half: the value repeated for each count
            short[] runs = new short[stream.readShort()];
            int total = 0;

            for(int pos = 0; pos < runs.length; ++pos) {
               runs[pos] = stream.readShort();
               if(pos < runs.length >> 1) {
                  total += runs[pos];
               }
            }

            // For example runs {2, 1, 7, 9} gives total 3 and expands to {7, 7, 9}; with an odd
            // length the middle entry is read but not used.
            scene.frameSets[index] = new short[total];
            int out = 0;

            for(int run = 0; run < runs.length >> 1; ++run) {
               for(int repeat = 0; repeat < runs[run]; ++repeat) {
                  scene.frameSets[index][out] = runs[(runs.length >> 1) + run];
                  ++out;
               }
            }
         }

         // Section 3: a short row count, then per row a short length and that many shorts.
         scene.valueTable = new short[stream.readShort()][];

         for(index = 0; index < scene.valueTable.length; ++index) {
            scene.valueTable[index] = new short[stream.readShort()];

            for(int entry = 0; entry < scene.valueTable[index].length; ++entry) {
               scene.valueTable[index][entry] = stream.readShort();
            }
         }

         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      scene.parts = new SpriteSheet[partNames.length];
      scene.loadSprites();
      scene.loaded = true;
   }

   public LevelScene() {
      this.stageIndex = 0;
      this.loaded = false;
      this.lastWIndex = -1;
      this.lastEIndex = -1;
      this.group = 1;
   }

   /**
    * Variant parts go first; the loop then skips names w and e, so the sheets chosen from the
    * equipped item are not replaced by plain directory sheets.
    */
   private void loadSprites() {
      this.loadVariantSprites();

      for(int part = 0; part < partNames.length; ++part) {
         if(isPartUsed(part) && !partNames[part].equals("w") && !partNames[part].equals("e")) {
            this.setPart(part, SpriteSheet.loadSheetFromDir(partNames[part]));
         }
      }

   }

   // false when the current level is listed for this part, true otherwise or when the list starts with -1
   private static boolean isPartUsed(int part) {
      boolean result = true;
      boolean used = false;
      if(partLevels != null) {
         check: {
            // A leading -1 leaves the list unscanned, so {-1, 5} keeps the part at level 5 while
            // {3, 5} drops it there.
            if(partLevels[part][0] != -1) {
               for(int entry = 0; entry < partLevels[part].length; ++entry) {
                  if(GameDataLoader.curLevel == partLevels[part][entry]) {
                     break check;
                  }
               }
            }

            used = true;
         }

         result = used;
      }

      return result;
   }

   @Override
   public final void drawWithCamera(javax.microedition.lcdui.Graphics graphics) {
      // Parts are drawn first so the drawEffect overlay lands on top.
      super.drawWithCamera(graphics);
      this.drawEffect(graphics);
   }

   @Override
   public final int computeDirection(int index) {
      // Negative indices pass through unchanged; otherwise a column pair of the stageIndex row
      // goes to adjustByFacing, e.g. index 2 reads columns 4 and 5.
      return index < 0?index:adjustByFacing(GameDataLoader.heroExtra[this.stageIndex][index << 1], GameDataLoader.heroExtra[this.stageIndex][(index << 1) + 1]);
   }

   /**
    * Tests the move dx, dy against each visible unit in visibleUnitIds order and stops at the
    * first hit, so an earlier unit wins. Type 2 units set hitSprite, types 4 and 5 set
    * touchSprite, and other types never block.
    */
   public final boolean findBlockingTarget(int dx, int dy) {
      GameScene scene = GameScene.getInstance();
      // Both are cleared first so a false result leaves neither set from an earlier call.
      this.touchSprite = null;
      this.hitSprite = null;

      for(int unit = 0; unit < GameScene.visibleUnitCount; ++unit) {
         switch(GameScene.units[scene.visibleUnitIds[unit]].type) {
         case 2:
            if(this.collidesWith(dx, dy, GameScene.units[scene.visibleUnitIds[unit]])) {
               this.hitSprite = GameScene.units[scene.visibleUnitIds[unit]];
               return true;
            }
            break;
         case 4:
         case 5:
            if(this.collidesWith(dx, dy, GameScene.units[scene.visibleUnitIds[unit]])) {
               this.touchSprite = GameScene.units[scene.visibleUnitIds[unit]];
               return true;
            }
         }
      }

      return false;
   }

   @Override
   public final void update() {
      this.tickStatus();
      // Stat 0 is added on frames whose count is a multiple of 25, e.g. 0, 25, 50.
      if(GameCanvas.frameCount % 25 == 0) {
         GameState.addEnergy(getStat((byte)0));
      }

   }

   /**
    * Called when a map tag hands the hero over to the stage script. What the mode meant is not
    * known, so nothing is changed here.
    */
   public final void setMode(int mode) {
   }

   /**
    * Loads only when this scene has no sheet for the part, and the sheet goes to GameState.hero
    * through loadSheet rather than loadSheetFromDir.
    */
   public final void loadSprite(int part) {
      if(this.parts[part] == null) {
         SpriteSheet sheet = SpriteSheet.loadSheet(partNames[part]);
         GameState.hero.setPart(part, sheet);
      }
   }

   @Override
   public final void onLoad(byte[] data) {
      // The data is not read; only canAct is set.
      this.canAct = 1;
   }

   @Override
   public final void onStateChange() {
      GameState.getInstance().runMainTask();
   }

   @Override
   public final void onReset() {
      // Without the first purchase, hp changes by 1, a failure message is queued in the text
      // dialog and the scene moves to state 4; with it, the menu opens at its default item in mode
      // 2, the scene moves to state 3 and popupOpen is set.
      if(!GameMenu.isFirstPurchased()) {
         GameState.hero.changeHp(1);
         TextDialog.getInstance().configure(1, "挑战失败!".toCharArray());
         GameScene.getInstance().changeState(4);
      } else {
         GameMenu.getInstance().open(GameMenu.defaultItem, 2);
         GameScene.getInstance().changeState(3);
         GameScene.popupOpen = true;
      }
   }

   public final void loadVariantSprites() {
      // Nothing happens while slot 1 is empty, so the sheets from the last equipped item stay in
      // place.
      if(GameState.equipped[1][0] != 0) {
         for(int part = 0; part < partNames.length; ++part) {
            if(isPartUsed(part)) {
               // Column 0 of the item's textData row numbers the w sheet and column 1 the e sheet;
               // a sheet loads only when that number differs from the cached one, so a value of 3
               // loads w3 once and later calls with 3 skip it.
               if(partNames[part].equals("w") && GameData.textData[GameState.equipped[1][1]][0] != this.lastWIndex) {
                  this.lastWIndex = GameData.textData[GameState.equipped[1][1]][0];
                  this.setPart(part, SpriteSheet.loadSheetFromDir("w" + this.lastWIndex));
               }

               if(partNames[part].equals("e") && GameData.textData[GameState.equipped[1][1]][1] != this.lastEIndex) {
                  this.lastEIndex = GameData.textData[GameState.equipped[1][1]][1];
                  this.setPart(part, SpriteSheet.loadSheetFromDir("e" + this.lastEIndex));
               }
            }
         }
      }

   }

   /**
    * Every stat index 0-15 is assigned before the bonus loops add to it, so repeated calls do not
    * pile bonuses up on those indices.
    */
   public final void refreshStats() {
      this.baseStats[0] = GameDataLoader.heroTable[this.stageIndex][1];
      this.clearance = GameDataLoader.heroTable[this.stageIndex][2];
      this.baseStats[1] = GameDataLoader.heroTable[this.stageIndex][3];
      this.baseStats[2] = GameDataLoader.heroTable[this.stageIndex][4];
      this.baseStats[3] = GameDataLoader.heroTable[this.stageIndex][5];
      this.baseStats[4] = GameDataLoader.heroTable[this.stageIndex][6];
      this.baseStats[5] = GameDataLoader.heroTable[this.stageIndex][7];
      this.baseStats[6] = GameDataLoader.heroTable[this.stageIndex][8];
      // Integer arithmetic truncates: level 10 gives 140000 / 1000 + 280 = 420, level 3 gives
      // 12600 / 1000 + 280 = 292.
      this.baseStats[7] = GameState.level * 280 * GameState.level * 5 / 1000 + 280;
      // Level 10 gives 450 here and in the next stat.
      this.baseStats[8] = GameState.level * 20 + 250;
      this.baseStats[9] = GameState.level * 20 + 250;
      this.baseStats[10] = MathUtil.scale(GameDataLoader.heroTable[this.stageIndex][12], GameState.level);
      this.baseStats[11] = 0;
      this.baseStats[12] = GameDataLoader.heroTable[this.stageIndex][14];
      this.baseStats[13] = GameDataLoader.heroTable[this.stageIndex][15];
      this.baseStats[14] = GameDataLoader.heroTable[this.stageIndex][16];
      this.baseStats[15] = GameDataLoader.heroTable[this.stageIndex][17];

      for(int slot = 0; slot < GameState.equipped.length; ++slot) {
         short[] item = GameState.equipped[slot];
         if(item[0] != 0) {
            // The definition row holds a bonus count in column 5, then (stat index, value) pairs
            // from column 6, each value passed through calcOffset with item[3]; a count of 2 reads
            // columns 6-7 and 8-9.
            for(int bonus = 0; bonus < GameData.itemDefs[item[0]][item[1]][5]; ++bonus) {
               this.baseStats[GameData.itemDefs[item[0]][item[1]][(bonus << 1) + 5 + 1]] += GameData.calcOffset(GameData.itemDefs[item[0]][item[1]][(bonus << 1) + 5 + 1], GameData.itemDefs[item[0]][item[1]][(bonus << 1) + 5 + 2], item[3]);
            }

            // item[4] sockets are stored from item[5]; each positive entry adds column 7 of its
            // itemDefs[8] row to the stat named in column 6.
            for(int socket = 0; socket < item[4]; ++socket) {
               if(item[socket + 5] > 0) {
                  this.baseStats[GameData.itemDefs[8][item[socket + 5]][6]] += GameData.itemDefs[8][item[socket + 5]][7];
               }
            }
         }
      }

      // skillLevels is indexed by the same entry, so it must be at least as long as hsThird. For
      // example, skill level 3 with columns 3 and 4 equal to 10 and 5 adds 10 + 5 * 2 = 20.
      for(int entry = 0; entry < GameDataLoader.hsThird.length; ++entry) {
         if(GameState.skillLevels[entry] > 0 && GameDataLoader.hsThird[entry][0] == -1) {
            this.baseStats[GameDataLoader.hsThird[entry][2]] += GameDataLoader.hsThird[entry][3] + GameDataLoader.hsThird[entry][4] * (GameState.skillLevels[entry] - 1);
         }
      }

      // Runs once every total is in place.
      this.changeHp(0);
   }
}

/**
 * Base for animated map objects drawn from shared tables: sequenceTable maps an animation and step
 * to a frame id, frameData lists each frame's image pieces with offset and flip mode, imageTable
 * describes each piece, and valueTable holds per-frame values such as collision boxes. tick and
 * advanceFrame move seqIndex, and the draw methods render the chosen frame with or without the
 * camera offset. load sets position, type, bounds and flag from map bytes before calling the
 * subclass's onLoad, and drawEffect overlays an animation from GameDataLoader.faceImage started by
 * startEffect.
 */
public abstract class Sprite {
   public static int defaultStep = 8;
   /**
    * Static and shared by every sprite through drawCycle, so drawCycle calls on different sprites
    * advance one common frame.
    */
   public static int frameIndex = 0;
   /**
    * Counts drawCycle calls; the frame advances when it reaches 2.
    */
   private static int callCounter = 0;
   public int posX;
   public int posY;
   /**
    * Starts at 270, the angle setDirection gives direction 0.
    */
   public int angle = 270;
   public int seqIndex;
   public int animIndex;
   public boolean isItem = false;
   /**
    * Stops drawFrames from drawing; isOnScreen ignores it for type 2 sprites.
    */
   public boolean inactive = false;
   public boolean alwaysVisible = false;
   public int health = 0;
   public boolean locked = false;
   /**
    * Index into GameDataLoader.flags; isOnScreen hides a type 4 sprite while that flag is set.
    */
   public short flagIndex = 0;
   /**
    * Ticks each step is shown by tick; with 2, seqIndex moves every second tick.
    */
   public byte ticksPerFrame = 2;
   public byte tickCounter = 0;
   public byte drawLayer = 0;
   /**
    * When set, advanceFrame and drawCycle hold the last step instead of wrapping to 0.
    */
   public boolean looping = false;
   /**
    * Set by load from the flag byte to 0 or a value from 2 to 8.
    */
   public byte type;
   public byte direction;
   /**
    * Box relative to posX and posY, set by load and read by isOnScreen and by another sprite's
    * collidesWith.
    */
   private short boundMinX;
   private short boundMaxX;
   private short boundMinY;
   private short boundMaxY;
   /**
    * Overlay state for drawEffect: the faceImage animation, its current step and the tick within
    * that step.
    */
   private byte stateIndex = 0;
   private byte effectFrame = 0;
   private boolean playing = false;
   private byte effectTick = 0;
   public javax.microedition.lcdui.Image image;
   /**
    * Entries 2-3 are the first pair passed to drawClippedSprite and entries 1 then 0 the second
    * pair, all read unsigned; entries 0 and 1 also shift the draw point under flips.
    */
   private byte[][] imageTable;
   /**
    * Each frameData part is {image index, flip mode, x offset, y offset}, or 6 bytes with two-byte
    * offsets in drawWithCamera.
    */
   private byte[][][] frameData;
   public byte[][] sequenceTable;
   public short[][] valueTable;
   /**
    * Scratch values overwritten by each draw call.
    */
   private int frameId;
   private int drawX;
   private int drawY;
   private int imageIndex;
   private byte flipMode;
   /**
    * Frame count after which drawEffect stops the overlay.
    */
   private int expireTime;

   public Sprite() {}

   public Sprite(javax.microedition.lcdui.Image image) {
      this.image = image;
   }

   public Sprite(javax.microedition.lcdui.Image image, byte[][] imageTable, byte[][][] frameData, byte[][] sequenceTable, short[][] valueTable) {
      this.image = image;
      this.imageTable = imageTable;
      this.frameData = frameData;
      this.sequenceTable = sequenceTable;
      this.valueTable = valueTable;
   }

   /**
    * The new sprite receives source's table references and gets its own position and state. Kinds
    * 3, 4, 5, 7 and 8 give a subclass, while 6 or any other kind gives null, so callers must check
    * the result.
    */
   public static Sprite create(int kind, Sprite source) {
      Object sprite = null;
      switch(kind) {
      case 3:
         sprite = new NullSprite(source.image, source.imageTable, source.frameData, source.sequenceTable, source.valueTable);
         break;
      case 4:
         sprite = new FlaggedSprite(source.image, source.imageTable, source.frameData, source.sequenceTable, source.valueTable);
         break;
      case 5:
         sprite = new PlainSprite(source.image, source.imageTable, source.frameData, source.sequenceTable, source.valueTable);
         break;
      case 6:
      default:
         break;
      case 7:
      case 8:
         sprite = new UnitSprite(source.image, source.imageTable, source.frameData, source.sequenceTable, source.valueTable);
      }

      return (Sprite)sprite;
   }

   /**
    * Kind 5 reads names, 6 heroNames, and 7 or 8 enemyNames at index; other kinds do no lookup.
    */
   public static String getName(byte kind, byte index) {
      String name = "";
      switch(kind) {
      case 5:
         name = GameDataLoader.names[index];
         break;
      case 6:
         name = GameDataLoader.heroNames[index];
         break;
      case 7:
      case 8:
         name = GameDataLoader.enemyNames[index];
      }

      return name;
   }

   // index + 1 of the lowest set bit above bit 0, or 0 if none
   public static byte lowestSetBit(byte flags) {
      // Bit 0 is skipped because load keeps the inactive flag there; e.g. 6 gives 2, 16 gives 5
      // and 1 gives 0.
      int bits = flags & 255;

      for(byte bit = 1; bit < 8; ++bit) {
         if((1 << bit & bits) != 0) {
            return (byte)(bit + 1);
         }
      }

      return 0;
   }

   public final int getSequenceCount() {
      return this.sequenceTable.length;
   }

   public final void setAngleFromVector(int dx, int dy) {
      this.angle = MathUtil.angleOf(dx, dy);
   }

   /**
    * Draws the current step at posX and posY with no camera shift.
    */
   public void drawFrames(javax.microedition.lcdui.Graphics graphics) {
      if(!this.inactive) {
         this.frameId = this.sequenceTable[this.animIndex][this.seqIndex] & 255;

         for(int part = 0; part < this.frameData[this.frameId].length; ++part) {
            this.flipMode = this.frameData[this.frameId][part][1];
            this.imageIndex = this.frameData[this.frameId][part][0];
            this.drawX = this.posX + this.frameData[this.frameId][part][2];
            this.drawY = this.posY + this.frameData[this.frameId][part][3];
            // Modes above 3 shift x left by entry 0 unless the 2 bit adds it back, and the 1 bit
            // shifts y up by entry 1; modes 0-3 use entry 1 for x and entry 0 for y. Mode 5 moves
            // the point left and up, mode 6 leaves it where it is.
            if(this.flipMode > 3) {
               this.drawX -= this.imageTable[this.imageIndex][0] & 255;
               if((this.flipMode & 2) != 0) {
                  this.drawX += this.imageTable[this.imageIndex][0] & 255;
               }

               if((this.flipMode & 1) != 0) {
                  this.drawY -= this.imageTable[this.imageIndex][1] & 255;
               }
            } else {
               if((this.flipMode & 1) != 0) {
                  this.drawX -= this.imageTable[this.imageIndex][1] & 255;
               }

               if((this.flipMode & 2) != 0) {
                  this.drawY -= this.imageTable[this.imageIndex][0] & 255;
               }
            }

            HudRenderer.drawClippedSprite(graphics, this.image, this.imageTable[this.imageIndex][2] & 255, this.imageTable[this.imageIndex][3] & 255, this.imageTable[this.imageIndex][1] & 255, this.imageTable[this.imageIndex][0] & 255, this.flipMode, this.drawX, this.drawY);
         }
      }

   }

   /**
    * Each step stays for two calls: with a 3-step animation the drawn steps run 0, 1, 1, 2, 2, 0.
    */
   public void drawCycle(javax.microedition.lcdui.Graphics graphics, int anim, int x, int y) {
      ++callCounter;
      // A frameIndex left past this animation's end by a longer one forces an advance on this
      // call, which wraps it to 0 when not looping.
      if(frameIndex + 1 > this.getSequenceLength(anim)) {
         callCounter = 2;
      }

      if(callCounter >= 2) {
         callCounter = 0;
         frameIndex = this.looping && frameIndex >= this.getSequenceLength(anim) - 1?frameIndex:(++frameIndex < this.getSequenceLength(anim)?frameIndex:0);
      }

      this.drawSpriteAt(graphics, anim, frameIndex, x, y);
   }

   public final void setActive(boolean active) {
      this.inactive = !active;
      // Deactivating a type 8 sprite also clears GameScene.progressVisible.
      if(this.type == 8 && this.inactive) {
         GameScene.getInstance().progressVisible = false;
      }

   }

   public final void load(short[] position, byte[] data) {
      this.setPosition(position[0], position[1]);
      // animIndex must be set before the bounds because types 3-5 read them from the current
      // frame's values 0-3.
      this.animIndex = data[0];
      this.inactive = (data[1] & 1) != 0;
      this.type = lowestSetBit(data[1]);
      switch(this.type) {
      case 3:
      case 4:
      case 5:
         this.boundMinY = this.getCurrentValue(0);
         this.boundMaxY = this.getCurrentValue(1);
         this.boundMinX = this.getCurrentValue(2);
         this.boundMaxX = this.getCurrentValue(3);
         // Inverted bounds are zeroed, and the next check replaces them with the default box.
         if(this.boundMinY > this.boundMaxY || this.boundMinX > this.boundMaxX) {
            this.boundMinY = 0;
            this.boundMaxY = 0;
            this.boundMinX = 0;
            this.boundMaxX = 0;
         }
         break;
      default:
         // Other types take four two-byte bounds from data[2..9], so their data needs at least 10
         // bytes.
         this.boundMinY = (short)MathUtil.combine(data[2], data[3]);
         this.boundMaxY = (short)MathUtil.combine(data[4], data[5]);
         this.boundMinX = (short)MathUtil.combine(data[6], data[7]);
         this.boundMaxX = (short)MathUtil.combine(data[8], data[9]);
      }

      // All-zero bounds become x -23..23 and y -35..8 around the position.
      if(this.boundMinY == 0 && this.boundMaxY == 0 && this.boundMinX == 0 && this.boundMaxX == 0) {
         this.boundMaxY = 8;
         this.boundMinX = -23;
         this.boundMaxX = 23;
         this.boundMinY = -35;
      }

      // Data shorter than 12 bytes throws here; the exception is printed and flagIndex keeps its
      // earlier value.
      try {
         this.flagIndex = (short)MathUtil.combine(data[10], data[11]);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Runs last so subclasses see position, type, bounds and flagIndex already set.
      this.onLoad(data);
   }

   /**
    * Compares this sprite's current-frame values 4-7 (y min, y max, x min, x max), shifted by dx
    * and dy, with other's bounds moved to other's position; the tests are strict, so boxes that
    * only touch do not collide.
    */
   public final boolean collidesWith(int dx, int dy, Sprite other) {
      return this.getCurrentValue(4) + dy < other.boundMaxY + other.posY && this.getCurrentValue(5) + dy > other.boundMinY + other.posY && this.getCurrentValue(6) + dx < other.boundMaxX + other.posX && this.getCurrentValue(7) + dx > other.boundMinX + other.posX;
   }

   /**
    * Like getCurrentValue, but for any animation step, resolved through sequenceTable to a frame
    * row.
    */
   public short lookupValue(int anim, int frame, int index) {
      return this.valueTable[this.sequenceTable[anim][frame] & 255][index];
   }

   /**
    * World position minus the camera; this method also accepts 6-byte part and image rows, and it
    * ends with drawEffect so an overlay follows the sprite.
    */
   public void drawWithCamera(javax.microedition.lcdui.Graphics graphics) {
      this.frameId = this.sequenceTable[this.animIndex][this.seqIndex] & 255;

      for(int part = 0; part < this.frameData[this.frameId].length; ++part) {
         byte[] partData = this.frameData[this.frameId][part];
         int[] offset = new int[2];
         if(partData.length == 4) {
            offset[0] = partData[2];
            offset[1] = partData[3];
         } else {
            // Both bytes are read signed and combined as high * 255 + low, e.g. 1 and 10 give 265.
            offset[0] = partData[2] * 255 + partData[3];
            offset[1] = partData[4] * 255 + partData[5];
         }

         this.drawX = this.posX - GameScene.cameraX + offset[0];
         this.drawY = this.posY - GameScene.cameraY + offset[1];
         this.flipMode = this.frameData[this.frameId][part][1];
         this.imageIndex = this.frameData[this.frameId][part][0] & 255;
         byte[] imageData = this.imageTable[this.imageIndex];
         int[] source = new int[2];
         if(imageData.length == 4) {
            for(int pos = 2; pos < 4; ++pos) {
               source[pos - 2] = imageData[pos] & 255;
            }
         } else {
            for(int pos = 0; pos < source.length; ++pos) {
               // (pos + 1) << 1 picks bytes 2-3 for the first value and 4-5 for the second, each
               // combined unsigned as high * 255 + low, e.g. 1 and 4 give 259.
               source[pos] = (imageData[pos + 1 << 1] & 255) * 255 + (imageData[(pos + 1 << 1) + 1] & 255);
            }
         }

         if(this.flipMode > 3) {
            this.drawX -= this.imageTable[this.imageIndex][0] & 255;
            if((this.flipMode & 2) != 0) {
               this.drawX += this.imageTable[this.imageIndex][0] & 255;
            }

            if((this.flipMode & 1) != 0) {
               this.drawY -= this.imageTable[this.imageIndex][1] & 255;
            }
         } else {
            if((this.flipMode & 1) != 0) {
               this.drawX -= this.imageTable[this.imageIndex][1] & 255;
            }

            if((this.flipMode & 2) != 0) {
               this.drawY -= this.imageTable[this.imageIndex][0] & 255;
            }
         }

         // Bytes 1 and 0 are passed as single unsigned bytes in both row forms.
         HudRenderer.drawClippedSprite(graphics, this.image, source[0], source[1], imageData[1] & 255, imageData[0] & 255, this.flipMode, this.drawX, this.drawY);
      }

      this.drawEffect(graphics);
   }

   /**
    * Draws a chosen step at world x, y minus the camera; drawEffect uses it to put faceImage
    * frames over another sprite.
    */
   public void drawFrameAt(javax.microedition.lcdui.Graphics graphics, int anim, int frame, int x, int y) {
      this.frameId = this.sequenceTable[anim][frame] & 255;

      for(int part = 0; part < this.frameData[this.frameId].length; ++part) {
         this.imageIndex = this.frameData[this.frameId][part][0];
         this.flipMode = this.frameData[this.frameId][part][1];
         this.drawX = this.frameData[this.frameId][part][2] + x - GameScene.cameraX;
         this.drawY = this.frameData[this.frameId][part][3] + y - GameScene.cameraY;
         if(this.flipMode > 3) {
            this.drawX -= this.imageTable[this.imageIndex][0] & 255;
            if((this.flipMode & 2) != 0) {
               this.drawX += this.imageTable[this.imageIndex][0] & 255;
            }

            if((this.flipMode & 1) != 0) {
               this.drawY -= this.imageTable[this.imageIndex][1] & 255;
            }
         } else {
            if((this.flipMode & 1) != 0) {
               this.drawX -= this.imageTable[this.imageIndex][1] & 255;
            }

            if((this.flipMode & 2) != 0) {
               this.drawY -= this.imageTable[this.imageIndex][0] & 255;
            }
         }

         HudRenderer.drawClippedSprite(graphics, this.image, this.imageTable[this.imageIndex][2] & 255, this.imageTable[this.imageIndex][3] & 255, this.imageTable[this.imageIndex][1] & 255, this.imageTable[this.imageIndex][0] & 255, this.flipMode, this.drawX, this.drawY);
      }

   }

   public boolean isOnScreen() {
      boolean onScreen = false;
      // Hidden when inactive unless type 2, and for a type 4 sprite whose flag is set.
      if((!this.inactive || this.type == 2) && (this.type != 4 || !GameDataLoader.flags[this.flagIndex])) {
         if(this.alwaysVisible) {
            onScreen = true;
         } else if(this.boundMaxX + this.posX > GameScene.cameraX && this.boundMinX + this.posX < GameScene.cameraX + 640 && this.boundMinY + this.posY < GameScene.cameraY + 360 && this.boundMaxY + this.posY > GameScene.cameraY) {
            onScreen = true;
         }
      }

      return onScreen;
   }

   /**
    * Both boxes come from current-frame values 4-7, so the result follows each sprite's animation
    * rather than the bounds set by load.
    */
   public final boolean collidesWithEntity(int dx, int dy, Sprite other) {
      return this.getCurrentValue(4) + dy < other.getCurrentValue(5) + other.posY && this.getCurrentValue(5) + dy > other.getCurrentValue(4) + other.posY && this.getCurrentValue(6) + dx < other.getCurrentValue(7) + other.posX && this.getCurrentValue(7) + dx > other.getCurrentValue(6) + other.posX;
   }

   public int getSequenceLength(int anim) {
      return this.sequenceTable[anim].length;
   }

   /**
    * Stops once frameCount passes expireTime or the steps run out. effectTick climbs to
    * ticksPerFrame, which advances the step, then wraps to 0 on the next call: with 2 and a
    * starting tick of 0 the step advances after the second draw and then every third.
    */
   public final void drawEffect(javax.microedition.lcdui.Graphics graphics) {
      if(this.playing) {
         if(this.expireTime < GameCanvas.frameCount) {
            this.playing = false;
         } else if(this.effectFrame < GameDataLoader.faceImage.getSequenceLength(this.stateIndex)) {
            // Drawn 63 above posY using stateIndex, not faceImage's own animation.
            GameDataLoader.faceImage.drawFrameAt(graphics, this.stateIndex, this.effectFrame, this.posX, this.posY - 63);
            this.effectTick = ++this.effectTick > GameDataLoader.faceImage.ticksPerFrame?0:this.effectTick;
            if(this.effectTick == GameDataLoader.faceImage.ticksPerFrame) {
               ++this.effectFrame;
            }
         } else {
            this.playing = false;
         }
      }

   }

   /**
    * Takes a frameData index directly, bypassing sequenceTable, and draws at screen x, y with no
    * camera shift.
    */
   public final void drawSequence(javax.microedition.lcdui.Graphics graphics, int frame, int x, int y) {
      for(int part = 0; part < this.frameData[frame].length; ++part) {
         this.drawX = this.frameData[frame][part][2] + x;
         this.drawY = this.frameData[frame][part][3] + y;
         this.flipMode = this.frameData[frame][part][1];
         this.imageIndex = this.frameData[frame][part][0];
         if(this.flipMode > 3) {
            this.drawX -= this.imageTable[this.imageIndex][0] & 255;
            if((this.flipMode & 2) != 0) {
               this.drawX += this.imageTable[this.imageIndex][0] & 255;
            }

            if((this.flipMode & 1) != 0) {
               this.drawY -= this.imageTable[this.imageIndex][1] & 255;
            }
         } else {
            if((this.flipMode & 1) != 0) {
               this.drawX -= this.imageTable[this.imageIndex][1] & 255;
            }

            if((this.flipMode & 2) != 0) {
               this.drawY -= this.imageTable[this.imageIndex][0] & 255;
            }
         }

         HudRenderer.drawClippedSprite(graphics, this.image, this.imageTable[this.imageIndex][2] & 255, this.imageTable[this.imageIndex][3] & 255, this.imageTable[this.imageIndex][1] & 255, this.imageTable[this.imageIndex][0] & 255, this.flipMode, this.drawX, this.drawY);
      }

   }

   /**
    * Resolves anim and frame through sequenceTable and draws at x, y with no camera shift;
    * drawCycle draws through it.
    */
   public void drawSpriteAt(javax.microedition.lcdui.Graphics graphics, int anim, int frame, int x, int y) {
      this.frameId = this.sequenceTable[anim][frame] & 255;

      for(int part = 0; part < this.frameData[this.frameId].length; ++part) {
         this.drawX = this.frameData[this.frameId][part][2] + x;
         this.drawY = this.frameData[this.frameId][part][3] + y;
         this.flipMode = this.frameData[this.frameId][part][1];
         this.imageIndex = this.frameData[this.frameId][part][0];
         if(this.flipMode > 3) {
            this.drawX -= this.imageTable[this.imageIndex][0] & 255;
            if((this.flipMode & 2) != 0) {
               this.drawX += this.imageTable[this.imageIndex][0] & 255;
            }

            if((this.flipMode & 1) != 0) {
               this.drawY -= this.imageTable[this.imageIndex][1] & 255;
            }
         } else {
            if((this.flipMode & 1) != 0) {
               this.drawX -= this.imageTable[this.imageIndex][1] & 255;
            }

            if((this.flipMode & 2) != 0) {
               this.drawY -= this.imageTable[this.imageIndex][0] & 255;
            }
         }

         HudRenderer.drawClippedSprite(graphics, this.image, this.imageTable[this.imageIndex][2] & 255, this.imageTable[this.imageIndex][3] & 255, this.imageTable[this.imageIndex][1] & 255, this.imageTable[this.imageIndex][0] & 255, this.flipMode, this.drawX, this.drawY);
      }

   }

   /**
    * Codes 0-3 give 270, 90, 180 and 0 degrees, and 4-7 give 225, 315, 135 and 45; any other code
    * is stored but keeps the angle. updateDirection maps these angles back to codes 0-3.
    */
   public final void setDirection(byte direction) {
      this.direction = direction;
      switch(direction) {
      case 0:
         this.setAngle(270);
         break;
      case 1:
         this.setAngle(90);
         break;
      case 2:
         this.setAngle(180);
         break;
      case 3:
         this.setAngle(0);
         break;
      case 4:
         this.setAngle(225);
         break;
      case 5:
         this.setAngle(315);
         break;
      case 6:
         this.setAngle(135);
         break;
      case 7:
         this.setAngle(45);
      }

   }

   public abstract void update();

   /**
    * The row is the current frame's id, so the values change as seqIndex moves.
    */
   public short getCurrentValue(int index) {
      return this.valueTable[this.sequenceTable[this.animIndex][this.seqIndex] & 255][index];
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public final void move(int dx, int dy) {
      this.posX += dx;
      this.posY += dy;
   }

   public final void setAngle(int angle) {
      this.angle = angle;
   }

   /**
    * The second argument is not used. faceImage is shared, so its animation is reset for every
    * caller, and effectTick is not reset here. With 4 steps at 2 ticks per step the effect expires
    * 8 frames later.
    */
   public final void startEffect(int state, int unused) {
      this.stateIndex = (byte)state;
      this.effectFrame = 0;
      this.playing = true;
      GameDataLoader.faceImage.setAnimation(state);
      GameDataLoader.faceImage.seqIndex = 0;
      this.expireTime = GameCanvas.frameCount + GameDataLoader.faceImage.getSequenceLength(state) * GameDataLoader.faceImage.ticksPerFrame;
   }

   public final void setAnimation(int anim) {
      this.animIndex = anim;
      this.seqIndex = 0;
      this.tickCounter = 0;
   }

   /**
    * Keeps seqIndex and tickCounter; if seqIndex is past the new animation's end, the next tick
    * wraps it to 0.
    */
   public final void setAnimIndex(int anim) {
      this.animIndex = anim;
   }

   /**
    * Calling this every frame with the same animation does not restart it.
    */
   public final void setAnimationIfChanged(int anim) {
      if(this.animIndex != anim) {
         this.setAnimation(anim);
      }

   }

   /**
    * Measures animation 0 whatever anim is: 5 steps at 2 ticks give 10.
    */
   public final int getTotalTicks(int anim) {
      return this.getSequenceLength(0) * this.ticksPerFrame;
   }

   // with looping set, the last frame is held instead of wrapping to 0
   public void advanceFrame() {
      // Without looping it wraps, so 4 steps at seqIndex 3 go to 0, and an index already past the
      // end also goes to 0.
      this.seqIndex = this.looping && this.seqIndex == this.getSequenceLength(this.animIndex) - 1?this.seqIndex:(++this.seqIndex < this.sequenceTable[this.animIndex].length?this.seqIndex:0);
   }

   /**
    * Only this sprite's references are dropped; sprites built by create from the same tables keep
    * theirs. A later draw or value lookup on this sprite fails on the null tables.
    */
   public void release() {
      this.imageTable = null;
      this.frameData = null;
      this.sequenceTable = null;
      this.valueTable = null;
      this.image = null;
   }

   public void tick() {
      ++this.tickCounter;
      // An out-of-range seqIndex sets the counter to ticksPerFrame, so the step is corrected on
      // this tick instead of waiting.
      if(this.seqIndex >= this.sequenceTable[this.animIndex].length) {
         this.tickCounter = this.ticksPerFrame;
      }

      if(this.tickCounter >= this.ticksPerFrame) {
         this.tickCounter = 0;
         this.advanceFrame();
      }

   }

   public abstract void onLoad(byte[] data);

   public final void updateDirection() {
      // Angles in (45, 135] give 1, (135, 225] give 2 and (225, 315] give 0; anything else,
      // including 0, negatives and values above 315, gives 3.
      if(this.angle > 45 && this.angle <= 135) {
         this.direction = 1;
      } else if(this.angle > 135 && this.angle <= 225) {
         this.direction = 2;
      } else if(this.angle <= 315 && this.angle > 45) {
         this.direction = 0;
      } else {
         this.direction = 3;
      }

   }

   public void advanceTick() {
      // Default per-tick step; IdleSprite replaces it with a no-op.
      this.tick();
   }
}

/*
 * Animates a battle unit built from several SpriteSheet parts. A sequence in frameSets yields a
 * frame id, and frameParts lists for that id which sheet to use, which frame of that sheet and its
 * offset. valueTable rows are picked by the same id. drawWithCamera and drawFrameAt subtract the
 * scene camera, while drawSpriteAt draws in screen space. tick and advanceFrame move seqIndex,
 * holding on the last frame while looping is set.
 */
import javax.microedition.lcdui.Graphics;

public abstract class CompositeSprite extends BattleUnit {
  public short[][] frameSets;
  public SpriteSheet[] parts;

  // frameSets: list of all sequences, eg { {0}, {0, 1, 2}, {1, 2}, {2}, ... }
  // parts: list of all the parts that can be used to animate, eg: { part0, part1, part2 }
  // frameParts: list of parts indices for each frame (ordered)
  public byte[][][] frameParts;

  private int partFrame, drawX, drawY;

  /**
   * The replaced sheet is released, which nulls its tables, so any other slot still holding that
   * same sheet can no longer draw it.
   */
  public final void setPart(int index, SpriteSheet sheet) {
    if (parts[index] != null) {
      parts[index].release();
    }
    parts[index] = sheet;
  }

  @Override
  public final short lookupValue(int sequenceIndex, int frameIndex, int index) {
    // Values are looked up by frame id rather than by position in the sequence, so frames that
    // reuse an id share their values.
    return valueTable[frameSets[sequenceIndex][frameIndex]][index];
  }

  @Override
  public void drawWithCamera(Graphics g) {
    partFrame = frameSets[this.animIndex][seqIndex];
    for (int i = 0; i < frameParts[partFrame].length; i++) {
      drawX = posX + (int) frameParts[partFrame][i][2] - GameScene.cameraX;
      drawY = posY + (int) frameParts[partFrame][i][3] - GameScene.cameraY;
      // Byte [1] is masked to 0-255, so sheet frame numbers above 127 are not read as negative.
      parts[frameParts[partFrame][i][0]].draw(g, frameParts[partFrame][i][1] & 0xFF, drawX, drawY);
    }
  }

  @Override
  public final void drawFrameAt(Graphics g, int sequenceIndex, int frameIndex, int x, int y) {
    partFrame = frameSets[sequenceIndex][frameIndex];
    for (int i = 0; i < frameParts[partFrame].length; i++) {
      drawX = (int) frameParts[partFrame][i][2] + x - GameScene.cameraX;
      drawY = (int) frameParts[partFrame][i][3] + y - GameScene.cameraY;
      parts[frameParts[partFrame][i][0]].draw(g, frameParts[partFrame][i][1] & 0xFF, drawX, drawY);
    }
  }

  @Override
  public final int getSequenceLength(int seqIndex) {
    return frameSets[seqIndex].length;
  }

  @Override
  public final void drawSpriteAt(Graphics g, int sequenceIndex, int frameIndex, int x, int y) {
    partFrame = frameSets[sequenceIndex][frameIndex];
    for (int i = 0; i < frameParts[partFrame].length; i++) {
      drawX = (int) frameParts[partFrame][i][2] + x;
      drawY = (int) frameParts[partFrame][i][3] + y;
      parts[frameParts[partFrame][i][0]].draw(g, frameParts[partFrame][i][1] & 0xFF, drawX, drawY);
    }
  }

  @Override
  public final short getCurrentValue(int index) {
    return valueTable[frameSets[this.animIndex][seqIndex]][index];
  }

  @Override
  public final void advanceFrame() {
    // Unit type 6 also counts keyTriggers[1] up on each advance, unless that entry is negative.
    if (type == 6) {
      if (KeyMap.keyTriggers[1] >= 0)
        KeyMap.keyTriggers[1]++;
    }

    // a looping sequence holds on its last frame
    if (looping == true && seqIndex == frameSets[animIndex].length - 1) {
      this.seqIndex = this.seqIndex;
      return;
    }

    seqIndex++;
    seqIndex = seqIndex >= frameSets[animIndex].length ? 0 : seqIndex;
  }

  @Override
  public final void release() {}

  @Override
  public final void tick() {
    // One advance per ticksPerFrame calls, forced early when seqIndex is already past the sequence
    // end.
    tickCounter++;
    if (seqIndex >= ((LevelScene) this).frameSets[this.animIndex].length)
      tickCounter = ticksPerFrame;
    if (tickCounter >= ticksPerFrame) {
      tickCounter = 0;
      advanceFrame();
    }
  }
}

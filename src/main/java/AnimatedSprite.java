/*
 * Loads a multi-part animated sprite from a binary resource and draws it. loadAnimated reads three
 * tables in order: part rectangles, part sets that say which parts make up a frame and where, and
 * run-length encoded sequences of part-set indices. It then loads the image with the same path.
 * drawCycle and tick move seqIndex through the current sequence, while drawFrames composes that
 * sequence's current part set at posX/posY, shifting each part for its transform code. release
 * nulls every table, so no draw or tick may follow it.
 */
import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Sprite {
  /**
   * Per part, four shorts: [1] and [0] are what getPartWidth and getPartHeight return, and [2] and
   * [3] are passed first to the draw helpers.
   */
  private short[][] partSizes;
  /**
   * Per part set, a list of entries: [0] is an index into partSizes, [1] is a transform code, and
   * [2] and [3] are the x and y offsets from the draw position.
   */
  private short[][][] frameParts;

  private short[][] frameSets;

  /**
   * Scratch values rewritten inside each draw call; they carry nothing between calls.
   */
  private int partSetIndex, drawX, drawY, partIndex;
  private byte flip;

  private AnimatedSprite(Image image, short[][] sizes, short[][][] parts, short[][] sets) {
    super(image);
    this.partSizes = sizes;
    this.frameParts = parts;
    this.frameSets = sets;
    type = 9;
  }

  public static AnimatedSprite loadAnimated(String path) {
    AnimatedSprite ret;
    try {
      DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream(GameCanvas.getInstance().getClass(), path + ".hy"));
      // All counts and values are big-endian signed shorts, read in exactly the order the loops
      // below consume them.
      int tileCount = in.readShort();
      short[][] partSizes = new short[tileCount][4];

      for (int i = 0; i < tileCount; i++) {
        for (int j = 0; j < 4; j++) {
          partSizes[i][j] = in.readShort();
        }
      }

      int partSetCount = in.readShort();
      short[][][] frameParts = new short[partSetCount][][];

      for (int i = 0; i < frameParts.length; i++) {
        int partCount = in.readShort();
        frameParts[i] = new short[partCount][4];

        for (int j = 0; j < partCount; j++) {
          for (int l = 0; l < 4; l++) {
            frameParts[i][j][l] = in.readShort();
          }
        }
      }

      int seqCount = in.readShort();
      short[][] frameSets = new short[seqCount][];

      for (int i = 0; i < seqCount; i++) {
        // first half holds run lengths, second half the run values
        short frameSetLength = (short) in.readShort();
        short[] compressedPart = new short[frameSetLength];
        int k = 0;

        for (int j = 0; j < frameSetLength; j++) {
          compressedPart[j] = in.readShort();
          short part = compressedPart[j];
          // Only the first half, the run lengths, is summed to size the expanded row. For example,
          // length 4 with data {2,1,5,7} gives k = 3 and the row {5,5,7}. With an odd length the
          // final short is read but never used.
          if (j < frameSetLength >> 1)
            k = k + part;
        }

        frameSets[i] = new short[k];
        k = 0;

        int m = 0;
        for (m = 0; m < frameSetLength >> 1; m++) {
          int n;

          for (n = 0; n < compressedPart[m]; n++) {
            frameSets[i][k] = compressedPart[(frameSetLength >> 1) + m];
            k++;
          }
        }
      }

      in.close();
      Image image = MathUtil.loadImage(path);
      ret = new AnimatedSprite(image, partSizes, frameParts, frameSets);
    } catch (Exception ex) {
      ex.printStackTrace();
      ret = null;
    }
    return ret;
  }

  @Override
  public final void drawFrames(Graphics g) {
    if (inactive) {
      return;
    }

    partSetIndex = frameSets[animIndex][seqIndex];
    for (int i = 0; i < frameParts[partSetIndex].length; i++) {
      partIndex = (int) frameParts[partSetIndex][i][0];
      drawX = posX + (int) frameParts[partSetIndex][i][2];
      drawY = posY + (int) frameParts[partSetIndex][i][3];
      // Codes above 3 use [0] for the horizontal shift and [1] for the vertical one, the reverse
      // of codes 0 to 3. Code 5 subtracts [0] from x, since bit 2 is clear, and [1] from y, since
      // bit 1 is set. Code 6 subtracts [0] and adds it back, leaving x unchanged.
      if (frameParts[partSetIndex][i][1] > 3) {
        drawX = drawX - (int) partSizes[partIndex][0];
        if ((frameParts[partSetIndex][i][1] & 2) != 0)
          drawX = drawX + (int) partSizes[partIndex][0];
        if ((frameParts[partSetIndex][i][1] & 1) != 0) {
          drawY = drawY - (int) partSizes[partIndex][1];
        }
      } else {
        if ((frameParts[partSetIndex][i][1] & 1) != 0)
          drawX = drawX - (int) partSizes[partIndex][1];
        if ((frameParts[partSetIndex][i][1] & 2) != 0) {
          drawY = drawY - (int) partSizes[partIndex][0];
        }
      }
      // Every size value is masked to 0-255 before drawing, so a stored dimension above 255 wraps.
      HudRenderer.drawSpriteRegion(g, image, (int) partSizes[partIndex][2] & 0xFF,
          (int) partSizes[partIndex][3] & 0xFF, (int) partSizes[partIndex][1] & 0xFF,
          (int) partSizes[partIndex][0] & 0xFF, frameParts[partSetIndex][i][1] & 0xFF, drawX, drawY);
    }
  }

  @Override
  public final void drawCycle(Graphics g, int x, int y, int sequenceIndex) {
    posX = x;
    posY = y;
    // Switching to another sequence restarts it at frame 0, while redrawing the same sequence
    // keeps its position.
    if (this.animIndex != sequenceIndex) {
      seqIndex = 0;
      this.animIndex = sequenceIndex;
    }
    drawFrames(g);
    advanceFrame();
  }

  public final void drawPart(Graphics g, int partIndex, int x, int y, int alpha) {
    HudRenderer.drawClippedSprite(g, image, (int) partSizes[partIndex][2], (int) partSizes[partIndex][3],
        (int) partSizes[partIndex][1], (int) partSizes[partIndex][0], alpha, x, y);
  }

  /**
   * Like drawFrames, but takes a part-set index directly instead of going through frameSets, draws
   * with drawClippedSprite, and leaves posX, posY and seqIndex alone.
   */
  public final void drawPartsAt(Graphics g, int frameIndex, int x, int y) {
    for (int i = 0; i < frameParts[frameIndex].length; i++) {
      drawX = x + (int) frameParts[frameIndex][i][2];
      drawY = y + (int) frameParts[frameIndex][i][3];
      flip = (byte) (int) frameParts[frameIndex][i][1];
      partIndex = (int) frameParts[frameIndex][i][0];
      if (flip > 3) {
        drawX = drawX - (int) partSizes[partIndex][0];
        if ((flip & 2) != 0)
          drawX = drawX + (int) partSizes[partIndex][0];
        if ((flip & 1) != 0) {
          drawY -= partSizes[partIndex][1];
        }
      } else {
        if ((flip & 1) != 0)
          drawX -= partSizes[partIndex][1];
        if ((flip & 2) != 0) {
          drawY -= partSizes[partIndex][0];
        }
      }
      HudRenderer.drawClippedSprite(g, image, (int) partSizes[partIndex][2] & 0xFF,
          (int) partSizes[partIndex][3] & 0xFF, (int) partSizes[partIndex][1] & 0xFF,
          (int) partSizes[partIndex][0] & 0xFF, (int) flip, drawX, drawY);
    }
  }

  @Override
  public final boolean isOnScreen() {
    return !inactive;
  }

  @Override
  public final int getSequenceLength(int sequenceIndex) {
    return frameSets[sequenceIndex].length;
  }

  public final int getPartWidth(int partIndex) {
    return partSizes[partIndex][1];
  }

  public final int getPartHeight(int partIndex) {
    return partSizes[partIndex][0];
  }

  @Override
  public final void update() {}

  @Override
  public final void advanceFrame() {
    // Wraps to 0 after the last frame, so a 3-frame sequence goes 0, 1, 2, 0.
    seqIndex++;
    seqIndex = seqIndex >= frameSets[animIndex].length ? 0 : seqIndex;
  }

  @Override
  public final void release() {
    partSizes = null;
    frameParts = null;
    frameSets = null;
    image = null;
  }

  @Override
  public final void tick() {
    // With ticksPerFrame 3 the frame advances on every third call. An out-of-range seqIndex forces
    // an immediate advance, which wraps it back to 0.
    tickCounter++;
    if (seqIndex >= frameSets[animIndex].length)
      tickCounter = ticksPerFrame;
    if (tickCounter >= ticksPerFrame) {
      tickCounter = 0;
      advanceFrame();
    }
  }

  @Override
  public final void onLoad(byte[] data) {}
}

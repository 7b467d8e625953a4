/*
 * Loads a sprite whose tables are stored as bytes instead of shorts and hands them to the Sprite
 * base constructor with no value table. The file holds, in order, four-byte entries, per-frame
 * part lists and run-length encoded part-offset rows, and the image with the same path is loaded
 * last. The resource is looked up through Midlet.instance, so the MIDlet must already exist.
 */
import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Image;

public final class ByteSprite extends Sprite {
  private ByteSprite(Image image, byte[][] sequenceTable, byte[][][] frameTable,
      byte[][] partOffsets) {
    super(image, sequenceTable, frameTable, partOffsets, (short[][]) null);
  }

  public static ByteSprite loadFromFile(String path) {
    ByteSprite ret;
    try {
      DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream(Midlet.instance.getClass(), path + ".hy"));
      // Counts are unsigned bytes from 0 to 255, while every stored value is a signed byte.
      byte[][] sequenceTable = new byte[in.readUnsignedByte()][4];
      for (int i = 0; i < sequenceTable.length; i++) {
        for (int j = 0; j < 4; j++) {
          sequenceTable[i][j] = in.readByte();
        }
      }
      byte[][][] frameTable = new byte[in.readUnsignedByte()][][];
      for (int i = 0; i < frameTable.length; i++) {
        int offsetCount = in.readUnsignedByte();
        frameTable[i] = new byte[offsetCount][4];
        for (int j = 0; j < offsetCount; j++) {
          for (int l = 0; l < 4; l++) {
            frameTable[i][j][l] = in.readByte();
          }
        }
      }
      int k;
      int partCount = in.readUnsignedByte();
      byte[][] partOffsets = new byte[partCount][];
      for (int i = 0; i < partCount; i++) {
        // first half holds run lengths, second half the run values
        int rectCount = in.readUnsignedByte();
        byte[] compressedPart = new byte[rectCount];
        k = 0;
        for (int j = 0; j < rectCount; j++) {
          compressedPart[j] = in.readByte();
          // Same run-length scheme as the short-based loader: length 4 with bytes {1,2,4,6}
          // expands to {4,6,6}. Run lengths are signed, so a negative one shrinks k, and if the
          // total goes negative the allocation throws and the method returns null.
          if (j < rectCount >> 1)
            k += compressedPart[j];
        }
        partOffsets[i] = new byte[k];
        k = 0;
        for (int m = 0; m < rectCount >> 1; m++) {
          for (int n = 0; n < compressedPart[m]; n++) {
            partOffsets[i][k] = compressedPart[(rectCount >> 1) + m];
            k++;
          }
        }
      }
      in.close();
      Image image = MathUtil.loadImage(path);
      ret = new ByteSprite(image, sequenceTable, frameTable, partOffsets);
    } catch (Exception ex) {
      ex.printStackTrace();
      ret = null;
    }
    return ret;
  }

  @Override
  public final boolean isOnScreen() {
    return !inactive;
  }

  @Override
  public final void update() {}

  @Override
  public final void onLoad(byte[] data) {}
}

/**
 * A Sprite built on the given sheet tables that keeps the base drawing and ticking but does no
 * work on update or load.
 */
public final class PlainSprite extends Sprite {
   public PlainSprite(javax.microedition.lcdui.Image image, byte[][] imageTable, byte[][][] frameData, byte[][] sequenceTable, short[][] valueTable) {
      super(image, imageTable, frameData, sequenceTable, valueTable);
   }

   @Override
   public final void update() {
   }

   @Override
   public final void onLoad(byte[] data) {
   }
}

/**
 * A Sprite that draws, updates and ticks nothing; onLoad marks it inactive whatever data it gets.
 */
public final class IdleSprite extends Sprite {
   @Override
   public final void drawWithCamera(javax.microedition.lcdui.Graphics graphics) {
   }

   @Override
   public final void update() {
   }

   @Override
   public final void onLoad(byte[] data) {
      this.inactive = true;
   }

   @Override
   public final void advanceTick() {
   }
}

/**
 * Never draws or advances, and loading always marks it inactive.
 */
public final class IdleSprite extends Sprite {
   @Override
   public final void drawWithCamera(com.a.a.bi.o graphics) {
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

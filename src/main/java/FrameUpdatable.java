/**
 * Objects that draw with the sprite graphics type and step their own state.
 */
public interface FrameUpdatable {
   void draw(com.a.a.bi.o graphics);

   void update();

   void nextFrame();

   void tick();
}

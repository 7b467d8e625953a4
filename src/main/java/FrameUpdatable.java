/**
 * Objects that draw with the sprite graphics type and step their own state.
 */
public interface FrameUpdatable {
   void draw(javax.microedition.lcdui.Graphics graphics);

   void update();

   void nextFrame();

   void tick();
}

/**
 * A screen of the game. GameCanvas calls onEnter when it becomes current, nextFrame once a tick,
 * draw on each paint and onExit when the next screen replaces it.
 */
public interface FrameUpdatable {
   void draw(javax.microedition.lcdui.Graphics graphics);

   void onExit();

   void nextFrame();

   void onEnter();
}

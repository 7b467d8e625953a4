/*
 * Walks the hero with the arrows and the touch pad and checks the map's bounds and a collision
 * cell, all in one new game. No method order is fixed, so the checks read the hero's current
 * position and restore the cell they change.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hero walks, and the map's edge and its edge tiles stop it. */
public class MoveTest {

    @BeforeClass
    public static void start() {
        GameDriver.newGame();
    }

    @Test
    public void heldArrowWalksTheHero() {
        GameDriver.walk(GameDriver.RIGHT, () -> GameState.hero.posX >= 200);
        assertTrue(GameState.hero.posX >= 200);
        assertEquals(180, GameState.hero.posY);
    }

    @Test
    public void touchPadWalksTheHero() {
        int x = GameState.hero.posX;
        // A press at (20, 280), on the lower left of the 640 by 360 screen, is held for 12 ticks
        // and must move the hero left.
        GameCanvas.getInstance().pointerPressed(20, 280);
        GameDriver.ticks(12);
        GameCanvas.getInstance().pointerReleased(20, 280);
        assertTrue(GameState.hero.posX < x);
    }

    @Test
    public void mapEdgeStopsTheHero() {
        GameDriver.walk(GameDriver.UP, () -> false);
        // 35 is where the body's top, 35 above the position, rests at y 0.
        assertTrue("stopped at the top edge, at " + GameState.hero.posY, GameState.hero.posY >= 35 && GameState.hero.posY < 60);
    }

    @Test
    public void bottomEdgeTileBlocksOnlyWhenTheBodyCrossesItsBottom() {
        byte[] cells = (byte[]) GameDriver.get(TileMap.getInstance(), "collisionData");
        // Row 6, column 25 of the row-major collision grid; with the 16 px cells the bottom edge
        // at 112 implies, it spans y 96 to 112 and starts at x 400.
        int cell = 6 * (Integer) GameDriver.get(TileMap.getInstance(), "mapWidth") + 25;
        byte old = cells[cell];
        cells[cell] = 3;
        try {
            // the hero's body box runs from 35 above to 8 below its position
            assertFalse("bottom at 108, inside the cell", GameState.hero.isBlockedAt(400, 100));
            assertTrue("bottom at 118, past the cell's bottom edge 112", GameState.hero.isBlockedAt(400, 110));
        } finally {
            // Restored in finally because the grid belongs to the running game for the rest of the
            // class.
            cells[cell] = old;
        }
    }

    @Test
    public void vectorShorterThanAStepTakesNoStep() {
        int x = GameState.hero.posX, y = GameState.hero.posY;
        assertFalse(GameState.hero.moveTowardVector(0, 3, 3, 10));
        assertEquals(x, GameState.hero.posX);
        assertEquals(y, GameState.hero.posY);
    }
}

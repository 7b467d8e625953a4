import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J11: the hero walks, and the map's edge stops it. */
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
        GameCanvas.getInstance().pointerPressed(20, 280);
        GameDriver.ticks(12);
        GameCanvas.getInstance().pointerReleased(20, 280);
        assertTrue(GameState.hero.posX < x);
    }

    @Test
    public void mapEdgeStopsTheHero() {
        GameDriver.walk(GameDriver.UP, () -> false);
        assertTrue("stopped at the top edge, at " + GameState.hero.posY, GameState.hero.posY >= 35 && GameState.hero.posY < 60);
    }
}

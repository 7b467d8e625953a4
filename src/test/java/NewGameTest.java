/*
 * Starts one new game from an empty slot 0 and reads its state: GameScene.state 1 is play, and
 * slot 0's summary keeps a 0 in its first cell because nothing has been saved yet.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new game in an empty slot, and the stage-entry script. */
public class NewGameTest {

    @BeforeClass
    public static void start() {
        GameDriver.newGame();
    }

    @Test
    public void emptySlotStartsANewGameInTheFirstStage() {
        assertEquals(1, GameScene.state);
        assertEquals(4000, GameState.gold);
        assertEquals(1, GameState.level);
        assertEquals(1, GameDataLoader.curLevel);
        assertEquals("nothing is saved", 0, GameDataLoader.slotSummaries[0][0]);
    }

    @Test
    public void entryScriptPlacesTheHeroAndMarksTheGameStarted() {
        assertEquals(160, GameState.hero.posX);
        assertEquals(180, GameState.hero.posY);
        // Variable 100 is set to 1 by the entry script.
        assertEquals(1, GameDataLoader.variables[100]);
    }
}

/*
 * Walks one game through an event zone to stage 2 and back through an exit tile, in name order,
 * each test continuing from where the last stopped. Test a only starts the event; b waits for the
 * stage change the event leads to.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The event zone, and travel to stage 2 and back through an exit tile. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TravelTest {

    @BeforeClass
    public static void start() {
        GameDriver.newGame();
    }

    @Test
    public void a_zoneStartsItsEvent() {
        // From 80,240 a walk down leaves play once the zone is entered, and scene state 6 is
        // expected.
        GameDriver.walkTo(80, 240);
        GameDriver.walk(GameDriver.DOWN, () -> GameScene.state != 1);
        assertEquals(6, GameScene.state);
    }

    @Test
    public void b_eventTravelsToTheSecondStage() {
        GameDriver.waitFor("stage 2", () -> GameDataLoader.curLevel == 2 && GameScene.state == 1);
        assertEquals(2, GameDataLoader.currentStage);
        assertEquals(160, GameState.hero.posX);
        assertEquals(160, GameState.hero.posY);
    }

    @Test
    public void c_exitTileLeadsBack() {
        // Walking left until play stops reaches the exit tile; back on stage 1 the hero stands at
        // 160,180.
        GameDriver.walk(GameDriver.LEFT, () -> GameScene.state != 1);
        GameDriver.waitFor("stage 1", () -> GameDataLoader.curLevel == 1 && GameScene.state == 1);
        assertEquals(160, GameState.hero.posX);
        assertEquals(180, GameState.hero.posY);
        assertEquals("the entry script of a return leaves the new-game mark", 1, GameDataLoader.variables[100]);
    }
}

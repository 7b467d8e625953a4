/*
 * Opens the stage's plain chest and then its locked one, whose price is paid in gold. The three
 * tests share one game and run in name order, and b_ leaves the hero touching the locked chest for
 * c_.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A chest and a locked chest, with their error paths. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChestTest {

    @BeforeClass
    public static void start() {
        GameDriver.newGame();
    }

    @Test
    public void a_chestGivesItsLootOnce() {
        GameDriver.touch(GameDriver.unit(4, 0));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDataLoader.flags[0]);
        assertEquals("100 gold, and 10 for the first gold chest's achievement", 4110, GameState.gold);
        assertEquals(1, GameScreen.chestCount);
        // A second fire on the opened chest, whose flag is now set, must leave gold and the chest
        // count as they were.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4110, GameState.gold);
        assertEquals(1, GameScreen.chestCount);
    }

    @Test
    public void b_lockedChestRefusedWithoutEnoughGold() {
        GameState.gold = 10;
        GameDriver.touch(GameDriver.unit(4, 1));
        GameDriver.press(GameDriver.FIRE);
        // Fire on the locked chest opens state 3, and the second fire answers it.
        assertEquals(3, GameScene.state);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("金钱不足!", GameDriver.message());
        GameDriver.declineGoldPack();
        GameDriver.waitFor("play", () -> GameScene.state == 1);
        assertEquals(10, GameState.gold);
        assertFalse(GameDataLoader.flags[1]);
    }

    @Test
    public void c_lockedChestOpensForGold() {
        GameState.gold = 4000;
        // With 4000 gold the prompt is opened again and answered with UP, then fire, which pays
        // this time.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameScene.state);
        assertTrue(GameDataLoader.flags[1]);
        assertEquals("20 paid, 10 back for the first paid chest's achievement", 3990, GameState.gold);
        assertEquals(4, GameState.getCount(8, 0));
        // Opening the locked chest also counts toward killCount.
        assertEquals(1, GameScreen.killCount);
    }
}

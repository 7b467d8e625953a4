/*
 * Follows the script of the NPC at unit (5, 1), which start() touches once after a new game, in
 * name order: a special item is granted, then a shop opens, then a move viewer. Each test leaves
 * the script where the next picks it up, so order matters. Test b checks that a refused purchase
 * changes nothing before c buys for real.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The second NPC's script: a special item, its shop and its move viewer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecondNpcTest {

    @BeforeClass
    public static void start() {
        GameDriver.newGame();
        GameDriver.touch(GameDriver.unit(5, 1));
    }

    @Test
    public void a_specialItemRaisesTheMaxHpForGood() {
        int maxHp = GameState.hero.getStat((byte) 7);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("获得", GameDriver.message());
        // The item is recorded at level 1 and raises max HP, stat 7, by a fifth in integer math:
        // 100 becomes 100 * 12 / 10 = 120.
        assertEquals(1, GameScreen.bonusLevels[0]);
        assertEquals("column 3 is 1: every item is a step", 1, GameState.upgradeLevels[0]);
        assertEquals(maxHp * 12 / 10, GameState.hero.getStat((byte) 7));
        assertTrue("the HUD bar grows", GameScreen.barGrowing);
        GameDriver.closeMessage();
    }

    @Test
    public void b_shopRefusesWithoutEnoughGold() {
        // The shop tip is still showing after test a closed its message; gold is cut to 10 so the
        // purchase cannot be afforded.
        assertTrue(GameScene.showingTip);
        GameState.gold = 10;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("金钱不足！", GameDriver.message());
        // After the refusal, gold and the potion count of 3 must be unchanged.
        GameDriver.declineGoldPack();
        assertEquals(10, GameState.gold);
        assertEquals(3, GameState.getCount(8, 0));
    }

    @Test
    public void c_shopSellsForGold() {
        GameState.gold = 4000;
        GameDriver.press(GameDriver.FIRE);
        // The RIGHT press is what makes the order two potions: at 20 each, 4000 becomes 3960 and
        // item 8 goes from 3 to 5.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("购买成功！", GameDriver.message());
        assertEquals("two potions at 20 each", 3960, GameState.gold);
        assertEquals(5, GameState.getCount(8, 0));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(GameScene.showingTip);
    }

    @Test
    public void d_moveViewerCyclesUntilClosed() {
        GameDriver.waitFor("the move viewer", () -> GameScreen.pendingScene);
        // The expected (page + 1) % 2 assumes two pages, so RIGHT on page 1 wraps to 0; the right
        // soft key then closes the viewer and play resumes.
        int page = (Integer) GameDriver.get(GameScreen.class, "selectedPage");
        GameDriver.press(GameDriver.RIGHT);
        assertEquals((page + 1) % 2, GameDriver.get(GameScreen.class, "selectedPage"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(GameScreen.pendingScene);
        GameDriver.waitFor("play", () -> GameScene.state == 1);
    }
}

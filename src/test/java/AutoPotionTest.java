/*
 * Drops the hero below a fifth of its full hp and lets the game loop react: a_ waits for one
 * potion to be used, and b_ removes the two potions left and waits for the other notice.
 * NAME_ASCENDING keeps a_ before b_, which relies on that count of two.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Below 30% hp the hero drinks the cheapest potion by itself; without one it says so once. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AutoPotionTest {

    @BeforeClass
    public static void start() {
        GameDriver.newGame();
    }

    @Test
    public void a_lowHpDrinksAPotion() {
        // Stat 7 is used as full hp, so a fifth of it lies under the 30% line.
        int low = GameState.hero.getStat((byte) 7) / 5;
        GameState.hero.hp = low;
        GameDriver.waitFor("the potion", () -> GameState.getCount(8, 0) == 2);
        assertEquals(low + 50, GameState.hero.hp);
        assertArrayEquals(new short[] {2}, GameDriver.lastNotice());
    }

    @Test
    public void b_noPotionIsAnnouncedOnce() {
        GameState.getInstance().consumeItem(8, 0, 2);
        GameState.hero.hp = GameState.hero.getStat((byte) 7) / 5;
        GameDriver.waitFor("the notice", () -> GameDriver.lastNotice()[0] == 6);
        assertEquals(Boolean.FALSE, GameDriver.get(GameState.getInstance(), "notified"));
    }
}

/*
 * Fights the stage's first type-7 unit until it dies and checks its rewards. The tests share one
 * game and one enemy and run in name order, each picking up where the previous one stopped.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Attack, the enemy's death and its rewards, and the first kill's achievement. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    private static BattleUnit enemy;

    @BeforeClass
    public static void start() {
        GameDriver.newGame();
        // unit returns a Sprite, so the cast is needed to read the enemy's stats and hp.
        enemy = (BattleUnit) GameDriver.unit(7, 0);
        // Attacks start only once the enemy is within 40 pixels on both axes, so the fire holds
        // can reach it.
        GameDriver.waitFor("the enemy to come close", () -> Math.abs(enemy.posX - GameState.hero.posX) < 40
                && Math.abs(enemy.posY - GameState.hero.posY) < 40);
    }

    @Test
    public void a_fireHitsTheEnemy() {
        int full = enemy.getStat((byte) 7);
        GameDriver.hold(GameDriver.FIRE, 6);
        assertTrue(enemy.hp < full);
        assertTrue("a hit leaves a count for the enemy's own hit check", enemy.health > 0);
    }

    @Test
    public void b_deadEnemyGivesExperienceAndItsDrop() {
        // Up to twenty six-tick fire holds, stopping as soon as the death script has marked the
        // enemy inactive.
        for (int i = 0; i < 20 && !enemy.inactive; i++) {
            GameDriver.hold(GameDriver.FIRE, 6);
        }
        assertEquals(0, enemy.hp);
        GameDriver.waitFor("the enemy's death script", () -> enemy.inactive);
        assertEquals("(1 * 7 + 20) * 8 = 216 experience is one level", 2, GameState.level);
        // Level 1 takes 155, so 216 leaves 61 carried into level 2.
        assertEquals(216 - 155, GameState.experience);
        assertEquals("the potion drop", 4, GameState.getCount(8, 0));
    }

    @Test
    public void c_firstKillReachesAnAchievement() {
        assertEquals(1, GameScreen.trophyCount);
        assertEquals("the reward row of achievement 6", 4010, GameState.gold);
    }
}

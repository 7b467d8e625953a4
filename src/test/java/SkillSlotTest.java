/*
 * Exercises the quick-slot keys on one shared game, in name order. Key '1' casts slot 0's skill,
 * which is then refused while it cools down and again while energy is short. Key '0' is refused as
 * locked, and key '3' drinks a potion placed in slot 1. Each refusal is checked through the last
 * notice code and an energy value left unchanged.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A quick-slot key casts the slot's skill or drinks its potion; cooldown, energy and the
 * slot-2 lock refuse it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillSlotTest {

    @BeforeClass
    public static void start() {
        GameDriver.newGame();
    }

    @Test
    public void a_quickSlotKeyCastsTheSkill() {
        // Energy starts at 100 so the 10-point cost shows as 90; slot 0 holds id 10, and a
        // positive third column marks its cooldown.
        GameState.energy = 100;
        int hp = GameState.hero.hp;
        GameDriver.press('1');
        assertEquals(90, GameState.energy);
        assertEquals(10, GameState.slots[0][0]);
        assertTrue("cooling down", GameState.slots[0][2] > 0);
        // HP drops only once the skill's script runs, hence the wait; with max HP 200 it falls by
        // 200 / 10 = 20.
        GameDriver.waitFor("the skill script", () -> GameState.hero.hp < hp);
        assertEquals("the skill costs a tenth of the hp", hp - GameState.hero.getStat((byte) 7) / 10, GameState.hero.hp);
    }

    @Test
    public void b_coolingSkillIsRefused() {
        int energy = GameState.energy;
        // A second press during the cooldown gives notice 1 and costs no energy.
        GameDriver.press('1');
        assertArrayEquals(new short[] {1}, GameDriver.lastNotice());
        assertEquals(energy, GameState.energy);
    }

    @Test
    public void c_skillWithoutEnoughEnergyIsRefused() {
        // The cooldown is waited out first, so notice 0 for short energy is the only reason left.
        GameDriver.waitFor("the cooldown", () -> GameState.slots[0][2] == 0);
        GameState.energy = 5;
        GameDriver.press('1');
        assertArrayEquals(new short[] {0}, GameDriver.lastNotice());
        assertEquals(5, GameState.energy);
    }

    @Test
    public void d_slotTwoStaysLockedUntilTheScriptOpensIt() {
        GameState.energy = 100;
        // Key '0' is refused with notice 7 while the slot is locked, and no energy is spent.
        GameDriver.press('0');
        assertArrayEquals(new short[] {7}, GameDriver.lastNotice());
        assertEquals(100, GameState.energy);
    }

    @Test
    public void e_potionSlotDrinksItsPotion() {
        // Slot 1 gets item 8 variant 0, and HP is set to half of max to leave room for the heal:
        // with max HP 200, HP goes from 100 to 150 and one potion is used.
        GameState.setSlot(1, 8, 0);
        int count = GameState.getCount(8, 0);
        GameState.hero.hp = GameState.hero.getStat((byte) 7) / 2;
        int hp = GameState.hero.hp;
        GameDriver.press('3');
        assertEquals(hp + 50, GameState.hero.hp);
        assertEquals(count - 1, GameState.getCount(8, 0));
        assertEquals("the slot keeps its potion", 8, GameState.slots[1][0]);
        assertTrue("cooling down", GameState.slots[1][2] > 0);
    }
}

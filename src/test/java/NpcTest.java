/*
 * Talks to the stage's NPC and follows its script on one game. The tests run in name order, each
 * picking up the screen the previous one left: after the dialogue come a skill, 3875 experience
 * with one message per level, a question, a story page, the world map, a soft-key answer, and a
 * second talk that ends on the title.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The NPC's script, step by step: talk, rewards, a question, a story page, the world map, the
 * soft-key answers, and back to the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcTest {
    private static Sprite npc;

    @BeforeClass
    public static void start() {
        GameDriver.newGame();
        npc = GameDriver.unit(5, 0);
    }

    @Test
    public void a_fireOnTheNpcStartsItsDialogue() {
        GameDriver.touch(npc);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, GameScene.state);
        assertTrue(GameScene.messageOpen);
        // closeMessage pages with fire until this box closes or another text replaces it, so the
        // next test finds the reward message already open.
        assertEquals("d0", GameDriver.message());
        GameDriver.closeMessage();
    }

    @Test
    public void b_rewardTeachesASkill() {
        assertTrue(GameScene.messageOpen);
        assertEquals("习得技能", GameDriver.message());
        assertEquals("skill 0 names unlock bit 1", 2, GameState.skillUnlockBits & 2);
        GameDriver.closeMessage();
    }

    @Test
    public void b_thenExperienceShowsItsGainAndEachLevelUp() {
        GameDriver.waitFor("the experience message", () -> GameScene.messageOpen);
        assertEquals("获得经验:3875", subText());
        // After the experience message comes one box per level reached, 2 through 11, each waited
        // for by its own text.
        for (int level = 2; level <= 11; level++) {
            GameDriver.closeMessage();
            String text = "升级到:" + level + "级！";
            GameDriver.waitFor(text, () -> GameScene.messageOpen && text.equals(subText()));
        }
        GameDriver.closeMessage();
        assertEquals(11, GameState.level);
        GameDriver.waitFor("quest 1 active", () -> GameDataLoader.variables[1] == 1);
    }

    @Test
    public void c_questionTakesEitherAnswer() {
        assertEquals(Boolean.TRUE, GameDriver.get(GameScene.getInstance(), "tipPending"));
        // Set to 5 first, so reading 1 afterwards proves the answer wrote it.
        GameDataLoader.variables[101] = 5;
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(Boolean.FALSE, GameDriver.get(GameScene.getInstance(), "tipPending"));
        assertEquals("the second answer", 1, GameDataLoader.variables[101]);
    }

    @Test
    public void d_storyPageEndsAfterItsLastLine() {
        // No key is pressed: the story page runs to its end by itself before the script opens the
        // world map, state 10.
        GameDriver.waitFor("the world map after the story", () -> GameScreen.getInstance().state == 10);
        assertFalse(GameScreen.storyActive);
    }

    @Test
    public void e_worldMapScrollsWhileAKeyIsHeld() {
        assertTrue(GameScene.dialogOpen);
        int x = (Integer) GameDriver.get(GameScreen.getInstance(), "selX");
        GameDriver.hold(GameDriver.RIGHT, 4);
        // Four ticks of a held RIGHT must move selX by at least 24.
        assertTrue((Integer) GameDriver.get(GameScreen.getInstance(), "selX") >= x + 24);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameScreen.getInstance().state);
        assertFalse(GameScene.dialogOpen);
    }

    @Test
    public void f_leftSoftKeyPicksTheFirstAnswer() {
        assertArrayEquals(new boolean[] {true, true}, (boolean[]) GameDriver.get(ScriptRunner2.getInstance(), "dialogShown"));
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("play", () -> GameScene.state == 1);
        assertSame(GameScene.getInstance(), GameDriver.screen());
    }

    @Test
    public void g_rightSoftKeyEndsTheScriptOnTheTitle() {
        // The hero still touches the NPC, so fire starts its script again, and fire is pressed
        // until the world map is back.
        GameDriver.press(GameDriver.FIRE);
        while (GameScreen.getInstance().state != 10) {
            GameDriver.press(GameDriver.FIRE);
        }
        // The first right soft key closes the world map and the second answers the question, which
        // ends on the title.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the title", () -> GameDriver.screen() == TitleScreen.getInstance());
        assertEquals(0, TitleScreen.getInstance().state);
        // GameScene.state stays at 1 while the title screen is current.
        assertEquals(1, GameScene.state);
    }

    private static String subText() {
        // TextDialog keeps subText as a char array, copied into a String to compare.
        return new String((char[]) GameDriver.get(TextDialog.getInstance(), "subText"));
    }
}

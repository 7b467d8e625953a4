/*
 * Plays from stage 1 into stage 2 with held keys only, then checks the lost challenge's message
 * and that fire returns to the title's slot list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** On stage 2 the boss pushes the hero into a corner, and the challenge is lost. */
public class ChallengeTest {

    @Test
    public void bossPushingTheHeroIntoAWallEndsTheChallenge() {
        GameDriver.newGame();
        GameDriver.walkTo(80, 240);
        GameDriver.walk(GameDriver.DOWN, () -> GameScene.state != 1);
        GameDriver.waitFor("stage 2", () -> GameDataLoader.curLevel == 2 && GameScene.state == 1);
        // The condition never holds, so walk ends once the hero has stood still for ten ticks
        // against the top.
        GameDriver.walk(GameDriver.UP, () -> false);
        GameDriver.walk(GameDriver.RIGHT, () -> GameScene.state != 1);
        GameDriver.waitFor("the lost challenge", () -> GameScene.state == 4);
        assertEquals("挑战失败!", GameDriver.message());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the title", () -> GameDriver.screen() == TitleScreen.getInstance());
        assertEquals("the slot list", 1, TitleScreen.getInstance().state);
    }
}

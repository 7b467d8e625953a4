import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The system menu, its volume, help and SMS shop, and an SMS purchase that stays unpaid. */
public class SystemMenuTest {

    @BeforeClass
    public static void start() {
        GameDriver.newGame();
    }

    @After
    public void backToPlay() {
        GameDriver.closeMessage();
        GameDriver.backToPlay();
    }

    @Test
    public void listWrapsAndBackReturnsToPlay() {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(7, GameScene.state);
        assertEquals(0, GameScreen.getInstance().state);
        // UP from index 0 wraps to the last entry, 4, and DOWN wraps back to 0.
        GameDriver.press(GameDriver.UP);
        assertEquals(4, GameScreen.getInstance().index);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameScreen.getInstance().index);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, GameScene.state);
    }

    @Test
    public void volumeStepsInGame() {
        // Volume starts at the top, 8, so RIGHT shows the bound holding and LEFT steps down to 7.
        BgmPlayer.volume = 8;
        GameDriver.systemEntry(2);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("held at the top", 8, BgmPlayer.volume);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(7, BgmPlayer.volume);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameScreen.getInstance().state);
    }

    @Test
    public void helpScrollsWithinItsLines() {
        GameDriver.systemEntry(3);
        // Twenty presses outrun the help text, so cursorX stops at helpLines.length - 5: with 12
        // lines, at 7.
        for (int i = 0; i < 20; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(GameScreen.getInstance().helpLines.length - 5, GameDriver.get(GameScreen.getInstance(), "cursorX"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameScreen.getInstance().state);
    }

    @Test
    public void smsOrderFailsAndNothingIsPaid() {
        int gold = GameState.gold;
        // Gold and a copy of purchaseStates are saved first, so any change to the live array shows
        // as a mismatch.
        byte[] states = GameMenu.purchaseStates.clone();
        GameDriver.systemEntry(5);
        assertEquals(0, GameMenu.getInstance().screenState);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameMenu.getInstance().screenState);
        // LEFT_SOFT sends the order; screen state 4 is the failed send, after which purchasing
        // must be false again.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the failed send", () -> GameMenu.getInstance().screenState == 4);
        assertFalse(GameMenu.purchasing);
        assertArrayEquals(states, GameMenu.purchaseStates);
        assertEquals(gold, GameState.gold);
        // A second attempt must fail the same way; RIGHT_SOFT then steps back to the list and out
        // to menu state 0.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the failed send again", () -> GameMenu.getInstance().screenState == 4);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("back to the list", 0, GameMenu.getInstance().screenState);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameScreen.getInstance().state);
    }

    @Test
    public void fiveLevelsAreNotOfferedAtTheTopLevel() {
        // At level 100 the third shop entry is refused with a message and the shop stays on its
        // list; level returns to 1 afterwards because backToPlay does not reset it.
        GameState.level = 100;
        GameDriver.systemEntry(5);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("已满级！", GameDriver.message());
        assertEquals(0, GameMenu.getInstance().screenState);
        GameState.level = 1;
    }
}

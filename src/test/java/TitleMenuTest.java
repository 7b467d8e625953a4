/*
 * Runs the title menu's settings, help and about screens from a title reached once in launch().
 * Each test enters by title entry number and leaves with RIGHT_SOFT for title state 0, which is
 * where the next test starts.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Volume, help and about from the title menu. */
public class TitleMenuTest {

    @BeforeClass
    public static void launch() {
        GameDriver.toTitle();
    }

    @Test
    public void settingsStepTheVolumeWithinZeroToEight() {
        // Volume must start at 0: RIGHT gives 1, two LEFTs stop at 0, nine RIGHTs stop at 8, and
        // the last LEFT leaves 7 once the screen closes.
        GameDriver.titleEntry(2);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, BgmPlayer.volume);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, BgmPlayer.volume);
        for (int i = 0; i < 9; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        assertEquals(8, BgmPlayer.volume);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, TitleScreen.getInstance().state);
        assertEquals(7, BgmPlayer.volume);
    }

    @Test
    public void helpScrollsWithinItsLines() {
        GameDriver.titleEntry(3);
        // UP at the top stays at 0; twenty DOWNs stop at helpLines.length - 5, the same limit as
        // the in-game help, read here from selection.
        GameDriver.press(GameDriver.UP);
        assertEquals(0, GameDriver.get(TitleScreen.getInstance(), "selection"));
        for (int i = 0; i < 20; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(GameScreen.getInstance().helpLines.length - 5, GameDriver.get(TitleScreen.getInstance(), "selection"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, TitleScreen.getInstance().state);
    }

    @Test
    public void aboutCallsTheSdkOnceAndScrolls() {
        GameDriver.titleEntry(4);
        // sdkInitPending must already be false on entry; DOWN then scrolls selection to 1.
        assertEquals(Boolean.FALSE, GameDriver.get(TitleScreen.getInstance(), "sdkInitPending"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.get(TitleScreen.getInstance(), "selection"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, TitleScreen.getInstance().state);
    }
}

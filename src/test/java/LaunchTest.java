import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J1 launch, J10 pause and resume. */
public class LaunchTest {

    @BeforeClass
    public static void launch() {
        GameDriver.toTitle();
    }

    @Test
    public void launchPassesTheIntroToTheTitleMenu() {
        assertSame(TitleScreen.getInstance(), GameDriver.screen());
        assertEquals(0, TitleScreen.getInstance().state);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, (byte[]) GameDriver.get(TitleScreen.class, "menuOrder"));
        assertNotNull(TitleScreen.menuFrames);
    }

    @Test
    public void hiddenGameWaitsForAKeyOnThePauseScreen() {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.hideNotify();
        assertEquals(Boolean.TRUE, GameDriver.get(GameCanvas.class, "paused"));
        canvas.showNotify();
        int frame = GameCanvas.frameCount;
        assertEquals(Boolean.TRUE, GameDriver.get(GameCanvas.class, "showPauseScreen"));
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        assertEquals("ticks are held while the pause screen is up", frame, GameCanvas.frameCount);

        GameDriver.press(GameDriver.DOWN);
        assertEquals(Boolean.FALSE, GameDriver.get(GameCanvas.class, "showPauseScreen"));
        assertEquals("the key that ends the pause is swallowed", (byte) 0, GameDriver.get(TitleScreen.getInstance(), "cursor"));
        assertSame(TitleScreen.getInstance(), GameDriver.screen());
    }
}

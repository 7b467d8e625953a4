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
    public void hiddenGameWaitsForAKeyOnThePauseScreen() throws InterruptedException {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.hideNotify();
        assertEquals(Boolean.TRUE, GameDriver.get(GameCanvas.class, "paused"));
        // hidden for a real while, as the device does, before it is shown again
        Thread.sleep(2000);
        canvas.showNotify();
        int frame = GameCanvas.frameCount;
        assertEquals(Boolean.TRUE, GameDriver.get(GameCanvas.class, "showPauseScreen"));
        Thread.sleep(300);
        assertEquals("ticks are held while the pause screen is up", frame, GameCanvas.frameCount);

        GameDriver.press(GameDriver.DOWN);
        assertEquals(Boolean.FALSE, GameDriver.get(GameCanvas.class, "showPauseScreen"));
        assertEquals("the key that ends the pause is swallowed", (byte) 0, GameDriver.get(TitleScreen.getInstance(), "cursor"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals("the next key moves the cursor", (byte) 1, GameDriver.get(TitleScreen.getInstance(), "cursor"));
        assertSame(TitleScreen.getInstance(), GameDriver.screen());
    }
}

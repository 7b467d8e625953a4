import static org.junit.Assert.*;

import org.junit.Test;

/** The music prompt answered yes by touch, then a tap passes the cover. */
public class MusicTest {

    @Test
    public void yesTurnsTheMusicOn() {
        GameDriver.launch();
        GameDriver.tap(20, 330);
        assertEquals(3, IntroScreen.phase);
        assertEquals(2, BgmPlayer.volume);
        assertEquals(1, BgmPlayer.musicId);

        GameDriver.tap(320, 180);
        GameDriver.waitFor("the title", () -> GameDriver.screen() == TitleScreen.getInstance());
    }
}

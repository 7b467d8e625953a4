/*
 * Opens the title's fifth entry and backs out, then opens it again and confirms, expecting the
 * loop to stop and the MIDlet to be destroyed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The title's exit entry stops the loop and destroys the MIDlet. */
public class ExitTest {

    @Test
    public void exitEntryDestroysTheMidlet() {
        GameDriver.toTitle();
        GameDriver.titleEntry(5);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("back goes to the menu", 0, TitleScreen.getInstance().state);
        GameDriver.titleEntry(5);
        // A bare keyPressed, because press would wait for ticks that a stopped loop never runs.
        GameCanvas.getInstance().keyPressed(GameDriver.FIRE);
        GameDriver.waitFor("the MIDlet to end", () -> Midlet.instance == null);
        assertEquals(Boolean.FALSE, GameDriver.get(GameCanvas.getInstance(), "running"));
    }
}

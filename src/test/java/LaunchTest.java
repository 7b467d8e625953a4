/*
 * Launches once to the title menu and makes three checks from there: the menu's state and order,
 * the pause screen that follows hideNotify and showNotify, and two drawing routines run straight
 * on images. No method order is fixed, and only the pause check moves the title cursor.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Launch, pause and resume, and how the engine draws sprite parts. */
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
        // frameCount is sampled after showNotify, so the 300 ms sleep shows whether the loop ticks
        // while the pause screen is up.
        int frame = GameCanvas.frameCount;
        assertEquals(Boolean.TRUE, GameDriver.get(GameCanvas.class, "showPauseScreen"));
        Thread.sleep(300);
        assertEquals("ticks are held while the pause screen is up", frame, GameCanvas.frameCount);

        // press releases the key and waits two more ticks, so the loop has run again before the
        // flag is read.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(Boolean.FALSE, GameDriver.get(GameCanvas.class, "showPauseScreen"));
        assertEquals("the key that ends the pause is swallowed", (byte) 0, GameDriver.get(TitleScreen.getInstance(), "cursor"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals("the next key moves the cursor", (byte) 1, GameDriver.get(TitleScreen.getInstance(), "cursor"));
        assertSame(TitleScreen.getInstance(), GameDriver.screen());
    }

    @Test
    public void drawingKeepsEachPartInItsRegionAndPlace() throws ReflectiveOperationException {
        // A fully red sheet makes every drawn pixel read 0xFF0000, and a new mutable image starts
        // white, so every pixel the draw does not touch reads 0xFFFFFF.
        Image sheet = Image.createImage(256, 256);
        Graphics red = sheet.getGraphics();
        red.setColor(0xFF0000);
        red.fillRect(0, 0, 256, 256);
        Image screen = Image.createImage(64, 64);
        // inside a clip, as the pages draw their window frames, only the requested region is drawn
        HudRenderer.setClipEnabled(true);
        HudRenderer.setClipRect(0, 0, 64, 64);
        // A 4 by 4 region taken at (8, 8) and drawn at (20, 20) with transform 0 covers (21, 21)
        // but stops short of (30, 30).
        HudRenderer.drawSpriteRegion(screen.getGraphics(), sheet, 8, 8, 4, 4, 0, 20, 20);
        HudRenderer.setClipEnabled(false);
        assertEquals(0xFF0000, pixel(screen, 21, 21));
        assertEquals("outside the region", 0xFFFFFF, pixel(screen, 30, 30));

        // a part of a 200 px wide image, flipped back by mode 6, stays where the frame puts it
        Sprite part = new PlainSprite(sheet, new byte[][] {{(byte) 200, 10, 0, 0}}, new byte[][][] {{{0, 6, 0, 0}}},
                new byte[][] {{0}}, null);
        part.posX = 300;
        // drawX is private, so it is read by reflection after drawFrames; it must equal posX 300
        // even though the part is mirrored.
        part.drawFrames(Image.createImage(640, 360).getGraphics());
        Field drawX = Sprite.class.getDeclaredField("drawX");
        drawX.setAccessible(true);
        assertEquals(300, drawX.get(part));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; the mask drops the alpha byte so the value compares with a plain
        // 0xRRGGBB colour.
        return rgb[0] & 0xFFFFFF;
    }
}

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator (headless, records in memory) and plays it as a user would:
 * keys and touches go to GameCanvas as the device gives them, and the game's own loop runs the
 * ticks and the paints. Each test class runs in a JVM of its own (see pom.xml).
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private GameDriver() {
    }

    /** Launches the game and waits for the music prompt of the intro. */
    static void launch() {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "640", "360", "Midlet"});
        waitFor("the music prompt", () -> IntroScreen.phase == 2);
    }

    /** Launches the game, answers the music prompt with no and passes the cover. */
    static void toTitle() {
        launch();
        press(RIGHT_SOFT);
        waitFor("the cover", () -> IntroScreen.phase == 3);
        press('5');
        waitFor("the title", () -> screen() == TitleScreen.getInstance() && TitleScreen.getInstance().state == 0);
    }

    /** From the title: slot 0, new game, then play once the stage-entry script has ended. */
    static void newGame() {
        toTitle();
        press(FIRE);
        waitFor("the slot list", () -> TitleScreen.getInstance().state == 1);
        press(FIRE);
        waitFor("play in stage 1", () -> screen() == GameScene.getInstance() && GameScene.state == 1);
    }

    /** On the title menu, moves the cursor to the entry that opens the given state and opens it. */
    static void titleEntry(int state) {
        while ((Byte) get(TitleScreen.getInstance(), "cursor") != state - 1) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("title state " + state, () -> TitleScreen.getInstance().state == state);
    }

    /** From play: the system menu (right soft key), then the entry that opens the given state. */
    static void systemEntry(int state) {
        press(RIGHT_SOFT);
        waitFor("the system menu", () -> GameScene.state == 7);
        byte[] icons = (byte[]) get(GameScreen.class, "windowIcons");
        while (icons[GameScreen.getInstance().index] != state) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("system menu state " + state, () -> GameScreen.getInstance().state == state);
    }

    /** From play: the page menu (left soft key), then into the given page. */
    static void openPage(int page) {
        press(LEFT_SOFT);
        waitFor("the page menu", () -> GameScene.state == 2);
        while (GameScreen.getInstance().page != page) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("page " + page, () -> GameScreen.getInstance().state == page + 1);
    }

    /** Back out of the pages to play with the right soft key. */
    static void backToPlay() {
        for (int i = 0; i < 6 && GameScene.state != 1; i++) {
            press(RIGHT_SOFT);
        }
        waitFor("play", () -> GameScene.state == 1);
    }

    /** Walks up to the unit from above and stops once the hero touches it. */
    static void touch(Sprite unit) {
        walkTo(unit.posX, unit.posY - 60);
        walk(DOWN, () -> GameState.hero.touchSprite == unit);
    }

    /** The first unit of the stage with this type and flag index. */
    static Sprite unit(int type, int flagIndex) {
        for (int i = 0; i < GameScene.unitCount; i++) {
            if (GameScene.units[i].type == type && GameScene.units[i].flagIndex == flagIndex) {
                return GameScene.units[i];
            }
        }
        throw new AssertionError("no unit of type " + type + " and flag " + flagIndex);
    }

    /** Pages through the open message with fire until it closes or another message replaces it. */
    static void closeMessage() {
        Object text = get(TextDialog.getInstance(), "mainText");
        for (int i = 0; i < 10 && GameScene.messageOpen && text == get(TextDialog.getInstance(), "mainText"); i++) {
            press(FIRE);
        }
    }

    /** After a "not enough gold" message: dismisses it, sees the gold pack offered, and declines. */
    static void declineGoldPack() {
        press(FIRE);
        assertTrue("the gold pack is offered", GameScene.popupOpen);
        press(RIGHT_SOFT);
        assertFalse(GameScene.popupOpen);
    }

    /** The notification queued last on the HUD. */
    static short[] lastNotice() {
        short[][] queue = (short[][]) get(GameScene.getInstance(), "effectQueue");
        return queue[((Byte) get(GameScene.getInstance(), "queueTail") + queue.length - 1) % queue.length];
    }

    /** The text of the message box. */
    static String message() {
        return new String((char[]) get(TextDialog.getInstance(), "mainText"));
    }

    static FrameUpdatable screen() {
        return (FrameUpdatable) get(GameCanvas.getInstance(), "currentScreen");
    }

    static void press(int key) {
        hold(key, 2);
    }

    static void hold(int key, int ticks) {
        GameCanvas.getInstance().keyPressed(key);
        ticks(ticks);
        GameCanvas.getInstance().keyReleased(key);
        ticks(2);
    }

    /** Walks the hero along x, then along y, until it is within a step of the point or stops. */
    static void walkTo(int x, int y) {
        walk(GameState.hero.posX < x ? RIGHT : LEFT, () -> Math.abs(GameState.hero.posX - x) <= 8);
        walk(GameState.hero.posY < y ? DOWN : UP, () -> Math.abs(GameState.hero.posY - y) <= 8);
    }

    /** Holds a direction until the condition holds or the hero has not moved for ten ticks. */
    static void walk(int key, Callable<Boolean> until) {
        GameCanvas.getInstance().keyPressed(key);
        try {
            int stillFor = 0;
            while (!call(until) && stillFor < 10) {
                int x = GameState.hero.posX, y = GameState.hero.posY;
                ticks(1);
                stillFor = x == GameState.hero.posX && y == GameState.hero.posY ? stillFor + 1 : 0;
            }
        } finally {
            GameCanvas.getInstance().keyReleased(key);
        }
        ticks(2);
    }

    private static boolean call(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void tap(int x, int y) {
        GameCanvas.getInstance().pointerPressed(x, y);
        ticks(2);
        GameCanvas.getInstance().pointerReleased(x, y);
        ticks(2);
    }

    /** Waits until the game loop has run n more ticks. */
    static void ticks(int n) {
        final int end = GameCanvas.frameCount + n;
        waitFor(n + " ticks", () -> GameCanvas.frameCount >= end);
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // the game thread may be replacing what the condition reads; look again
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Reads a private field of an object, or a static one when target is a Class. */
    static Object get(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

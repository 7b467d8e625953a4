import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save, back to the title, continue and delete: one slot's life, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @BeforeClass
    public static void start() {
        GameDriver.newGame();
    }

    @Test
    public void a_saveWritesTheChosenSlot() throws Exception {
        // The first FIRE confirms the first slot, whose summary row must then read 1, 1, 1.
        GameDriver.systemEntry(1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("存档成功!", GameDriver.message());
        assertArrayEquals(new short[] {1, 1, 1}, GameDataLoader.slotSummaries[0]);
        // Opening with createIfNecessary false does not create the store, so this throws if the
        // save wrote nothing; exactly one record is expected.
        RecordStore store = RecordStore.openRecordStore("gw_1", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // The second FIRE dismisses the message back to menu state 0; the right soft key then
        // leaves the menu for play, scene state 1.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameScreen.getInstance().state);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, GameScene.state);
    }

    @Test
    public void b_backToTitleLeavesTheGame() {
        // Position and gold are changed after the save, to posX 240 or more and 1234, so test c
        // can tell restored values (160 and 4000) from these unsaved ones.
        GameDriver.walk(GameDriver.RIGHT, () -> GameState.hero.posX >= 240);
        GameState.gold = 1234;
        GameDriver.systemEntry(4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the title", () -> GameDriver.screen() == TitleScreen.getInstance());
        assertEquals(0, TitleScreen.getInstance().state);
    }

    @Test
    public void c_continueRestoresTheSavedGame() {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // Two FIREs reach the first slot; subState 1 is expected because test a filled it.
        assertEquals("a used slot offers continue or delete", (byte) 1, GameDriver.get(TitleScreen.getInstance(), "subState"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("play", () -> GameDriver.screen() == GameScene.getInstance() && GameScene.state == 1);
        // The expected values are those at save time: level 1, hero at 160,180, gold 4000 and 3 of
        // item 8 variant 0, with none of test b's changes.
        assertEquals(1, GameDataLoader.curLevel);
        assertEquals(160, GameState.hero.posX);
        assertEquals(180, GameState.hero.posY);
        assertEquals(4000, GameState.gold);
        assertEquals(3, GameState.getCount(8, 0));
    }

    @Test
    public void d_deleteEmptiesTheSlot() {
        GameDriver.systemEntry(4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the title", () -> GameDriver.screen() == TitleScreen.getInstance());
        // From the title, two FIREs reach the used slot's choices and DOWN moves to delete.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the prompt opens on no", 1, GameDriver.get(TitleScreen.getInstance(), "selection"));
        // The confirmation opens on selection 1, so UP must reach 0 before FIRE deletes; the slot
        // summary's first value then reads 0, and subState and selection reset to 0.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDataLoader.slotSummaries[0][0]);
        assertEquals((byte) 0, GameDriver.get(TitleScreen.getInstance(), "subState"));
        assertEquals(0, GameDriver.get(TitleScreen.getInstance(), "selection"));
    }
}

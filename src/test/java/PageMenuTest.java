/*
 * Works through the page menu from play in one new game: browsing the eight pages, then the bag,
 * skill, move list, achievement, quest, shop and weapon pages, each with a success and the error
 * messages it checks. Tests run in name order and share gold, items and skill levels, and @After
 * closes any message and backs out so each test starts from play. Tests that force gold down to
 * reach an error put it back before they end.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The page menu and its pages, each job with the errors it checks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PageMenuTest {

    @BeforeClass
    public static void start() {
        GameDriver.newGame();
    }

    @After
    public void backToPlay() {
        // closeMessage runs first, then up to six right soft presses until play; waitFor fails the
        // test if play is not reached.
        GameDriver.closeMessage();
        GameDriver.backToPlay();
    }

    private static GameScreen pages() {
        return GameScreen.getInstance();
    }

    /** Opens the bag on the item's category and moves the cursor onto the item. */
    private static short[] openBagAt(int type, int id) {
        GameDriver.openPage(1);
        // Type 2 is the first category and type 8 the one below it; openBagAt handles only these
        // two.
        if (type == 8) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        return pick(type, id);
    }

    /** In the open bag grid, moves the cursor onto the first entry with this id and returns it. */
    private static short[] pick(int type, int id) {
        for (int i = 0; i < GameState.items[type].length; i++) {
            // Each row of items[type] is a record whose first two cells are its type and id; the
            // first match wins, so the extra copies added by d_ resolve to the earliest row.
            if (GameState.items[type][i][0] == type && GameState.items[type][i][1] == id) {
                // cursorY follows the list index and moves one entry per RIGHT or LEFT press.
                while ((Integer) GameDriver.get(pages(), "cursorY") < i) {
                    GameDriver.press(GameDriver.RIGHT);
                }
                while ((Integer) GameDriver.get(pages(), "cursorY") > i) {
                    GameDriver.press(GameDriver.LEFT);
                }
                // The record itself is returned so tests can compare it by identity with
                // GameState.equipped.
                return GameState.items[type][i];
            }
        }
        throw new AssertionError("no item " + type + "/" + id + " in the bag");
    }

    @Test
    public void a_browseCyclesThePagesButTheStatusPageStaysShut() {
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(2, GameScene.state);
        assertEquals(0, pages().page);
        GameDriver.press(GameDriver.FIRE);
        // An opened page would set state to page + 1, as openPage expects; here it stays 0.
        assertEquals(0, pages().state);
        GameDriver.press(GameDriver.LEFT);
        // LEFT from page 0 wraps to page 7, so the menu holds eight pages.
        assertEquals(7, pages().page);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, pages().page);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, GameScene.state);
    }

    @Test
    public void b_bagEquipsOnlyAtTheRequiredLevel() {
        short[] tooHigh = openBagAt(2, 1);
        // Two fires from the bag grid are the path that tries to equip the chosen weapon record.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("等级不足,无法装备！", GameDriver.message());
        // equipped[2] holds the type-2 record itself, so identity shows which record was equipped.
        assertNotSame(tooHigh, GameState.equipped[2]);
        GameDriver.closeMessage();
        short[] record = pick(2, 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("装备成功！", GameDriver.message());
        assertSame(record, GameState.equipped[2]);
    }

    @Test
    public void c_bagPotionHealsOnlyBelowFullHp() {
        openBagAt(8, 0);
        int count = GameState.getCount(8, 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("生命值已满！", GameDriver.message());
        assertEquals(count, GameState.getCount(8, 0));
        GameDriver.closeMessage();
        GameState.hero.hp = GameState.hero.getStat((byte) 7) / 2;
        int hp = GameState.hero.hp;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("物品使用成功！", GameDriver.message());
        assertEquals(hp + 50, GameState.hero.hp);
        assertEquals(count - 1, GameState.getCount(8, 0));
    }

    @Test
    public void d_bagScrollsToTheCursorRow() {
        // Seventeen more records of item 2/0 make the bag grid long enough to scroll.
        for (int i = 0; i < 17; i++) {
            GameState.getInstance().applyEvent(GameData.createEvent(2, 0, 1));
        }
        openBagAt(2, 0);
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        // Three DOWN presses put cursorX at 3, and scrollOffset 1 is the one-row scroll that
        // brings that row into view.
        assertEquals(3, GameDriver.get(pages(), "cursorX"));
        assertEquals("the fourth row is the last one shown", 1, GameDriver.get(GameScreen.class, "scrollOffset"));
    }

    @Test
    public void d_bagSellsAChosenQuantity() {
        openBagAt(8, 0);
        int count = GameState.getCount(8, 0);
        int gold = GameState.gold;
        GameDriver.press(GameDriver.FIRE);
        // DOWN then fire takes the second choice, selling, and RIGHT raises the quantity from 1 to
        // 2 before fire confirms.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("出售成功！", GameDriver.message());
        assertEquals("two at price 1 times 5", gold + 10, GameState.gold);
        assertEquals(count - 2, GameState.getCount(8, 0));
    }

    @Test
    public void e_lockedSkillStaysOffTheListUntilItsBitIsSet() {
        GameDriver.openPage(2);
        // record is the skill page's list of shown skill ids; this class runs in its own JVM and
        // never talks to the NPC, so the unlock bit is still clear.
        assertArrayEquals("skill 0 waits for unlock bit 1", new short[] {1, 2, 3, 4}, (short[]) GameDriver.get(pages(), "record"));
        assertEquals(0, GameState.skillUnlockBits & 2);
    }

    @Test
    public void e_skillGoesOnAQuickSlotButAPassiveOneDoesNot() {
        // skill 0 unlocked, as the NPC's reward does
        GameState.skillUnlockBits |= 2;
        GameDriver.openPage(2);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("设置成功！", GameDriver.message());
        assertArrayEquals(new short[] {10, 0, 0}, GameState.slots[1]);
        GameDriver.closeMessage();
        // DOWN moves to a passive skill, which fire refuses with its own message instead of
        // offering the slots.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("被动技无需设置", GameDriver.message());
    }

    @Test
    public void f_skillUpgradeCostsGoldUpToLevelFive() {
        GameDriver.openPage(2);
        int gold = GameState.gold;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("技能升级成功", GameDriver.message());
        assertEquals("level 1 times 100", gold - 100, GameState.gold);
        assertEquals("the level rises when the message closes", 1, GameState.skillLevels[0]);
        GameDriver.closeMessage();
        assertEquals(2, GameState.skillLevels[0]);

        GameState.gold = 10;
        // At level 2 the upgrade would cost 2 times 100 = 200, more than the 10 gold left.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("金钱不足！", GameDriver.message());
        GameDriver.declineGoldPack();
        assertEquals(2, GameState.skillLevels[0]);
        assertEquals(10, GameState.gold);

        // At level 5 a single fire already brings the top-level message, before any choice.
        GameState.skillLevels[0] = 5;
        GameDriver.press(GameDriver.FIRE);
        assertEquals("该技能已满级", GameDriver.message());
        // Gold goes back for the shop and weapon tests, while skillLevels[0] stays at 5.
        GameState.gold = gold;
    }

    @Test
    public void g_moveListWalksItsRows() {
        GameDriver.openPage(3);
        // The first DOWN enters the list at index 0 and the second moves to 1.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, pages().index);
        GameDriver.press(GameDriver.UP);
        assertEquals(0, pages().index);
        GameDriver.press(GameDriver.UP);
        assertEquals("up from the top goes back to browsing", 0, pages().state);
    }

    @Test
    public void h_achievementPageRanksTheCounters() {
        // One boss kill is set directly, so that achievement row has its first goal reached.
        GameScreen.bossCount = 1;
        GameDriver.openPage(4);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, pages().index);
        assertEquals("the first goal is reached, the second is next", 1, GameScreen.rankIndex[1]);
    }

    @Test
    public void h_achievementScoreCountsEveryGoalPastTheLast() {
        short[][] thresholds = GameScreen.thresholds;
        short kills = GameScreen.killCount;
        // Rows 0 and 5 are replaced for this test only; 25 kills lie above every value in the new
        // row 0.
        GameScreen.thresholds = new short[][] {{1, 10, 20, 5}, thresholds[1], thresholds[2], thresholds[3], thresholds[4], {1, 0, 10, 0}};
        GameScreen.killCount = 25;
        try {
            GameDriver.openPage(4);
            for (int i = 0; i < 5; i++) {
                GameDriver.press(GameDriver.DOWN);
            }
            assertEquals(5, pages().index);
            // boxScoreA is a static short, hence the (short) cast on 15.
            assertEquals("both goals of kills", (short) 15, GameDriver.get(GameScreen.class, "boxScoreA"));
            assertEquals("the overall rank stays on its last pair", 1, GameScreen.rankIndex[5]);
        } finally {
            // Restored in finally so a failed assertion cannot leave the replaced table or kill
            // count for later tests.
            GameScreen.thresholds = thresholds;
            GameScreen.killCount = kills;
        }
    }

    @Test
    public void i_questPageListsActiveThenFinishedQuests() {
        // Variable 1 at -1 marks quest 1 finished and variable 2 at 5 marks quest 2 active, so
        // record lists 2 before 1.
        GameDataLoader.variables[1] = -1;
        GameDataLoader.variables[2] = 5;
        GameDriver.openPage(5);
        assertArrayEquals(new short[] {2, 1}, (short[]) GameDriver.get(pages(), "record"));
    }

    @Test
    public void j_shopSellsForGold() {
        GameDriver.openPage(6);
        int gold = GameState.gold;
        int count = GameState.getCount(8, 0);
        GameDriver.press(GameDriver.FIRE);
        // RIGHT raises the amount to two; 40 gold for two makes the price 20 each.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("购买成功！", GameDriver.message());
        assertEquals(gold - 40, GameState.gold);
        assertEquals(count + 2, GameState.getCount(8, 0));
        GameDriver.closeMessage();

        GameState.gold = 10;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("金钱不足！", GameDriver.message());
        GameDriver.declineGoldPack();
        // The refused purchase leaves the count at the count + 2 from the first purchase.
        assertEquals(count + 2, GameState.getCount(8, 0));
        GameState.gold = gold;
    }

    @Test
    public void k_weaponUpgradesForGoldUpToTheTopLevel() {
        GameDriver.openPage(7);
        int gold = GameState.gold;
        int attack = GameState.hero.getStat((byte) 8);
        // RIGHT moves to the upgrade entry; the entry under the cursor at first is the gem socket
        // l_ uses.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("强化成功！", GameDriver.message());
        assertEquals(gold - 500, GameState.gold);
        assertEquals(1, GameState.artifactSlots[5]);
        assertEquals(attack + 200, GameState.hero.getStat((byte) 8));
        // This fire closes the success message, so the next fire starts a new upgrade.
        GameDriver.press(GameDriver.FIRE);

        GameState.gold = 10;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("金钱不足！", GameDriver.message());
        GameDriver.declineGoldPack();
        assertEquals(1, GameState.artifactSlots[5]);

        int[] costs = (int[]) GameDriver.get(pages(), "upgradeCosts");
        // Gold is still 10 here, so the top-level message shows that this check comes before the
        // gold check.
        GameState.artifactSlots[5] = costs.length - 1;
        GameDriver.press(GameDriver.FIRE);
        assertEquals("已达最好级别！", GameDriver.message());
        // Level and gold go back, so l_ starts from one upgrade and the original gold.
        GameState.artifactSlots[5] = 1;
        GameState.gold = gold;
    }

    @Test
    public void l_gemGoesIntoASocket() {
        GameDriver.openPage(7);
        int attack = GameState.hero.getStat((byte) 8);
        // Three fires with the cursor on the first entry put gem 8/1 into socket 0, leaving none
        // of it in the bag.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("镶嵌成功！", GameDriver.message());
        assertEquals(1, GameState.artifactSlots[0]);
        assertEquals(0, GameState.getCount(8, 1));
        assertEquals("the gem's stat 8 bonus", attack + 10, GameState.hero.getStat((byte) 8));
    }
}

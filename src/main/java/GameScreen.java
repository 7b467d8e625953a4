import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.enhance.MIDPHelper;

/**
 * Holds the menu cursor state in instance fields and the sprites, tables and counters as statics;
 * the constructor is private, so the only instance is the one getInstance creates.
 */
public final class GameScreen {

	/**
	 * Created lazily by getInstance, which also runs init on it.
	 */
	private static GameScreen instance;
	/**
	 * Loaded by init; drawWeaponPage draws its cycle 0 only when the load returned a non-null
	 * sprite.
	 */
	private static ByteSprite swordSprite;
	/**
	 * Loaded by init from /u/keyTile; drawSequencePage draws it with index + 13, so list entry n
	 * uses value n + 13.
	 */
	private static AnimatedSprite keyTiles;
	/**
	 * Item and skill icons: drawItemIcon draws sequence itemDefs[type][id][0] for items and
	 * hsThird[id][5] for type 10, placed at (20, 16) inside a 40-pixel cell.
	 */
	public static ByteSprite iconSprite;
	public static AnimatedSprite secondaryTiles;
	/**
	 * Main tile sheet loaded by init. Part 40 tiles window interiors, parts 48 and 51 go at the
	 * top-left and bottom-right of tall windows, parts 44 to 46 build scroll bars, and most pages
	 * draw part groups from it, so no page can paint before init has run.
	 */
	public static AnimatedSprite uiTiles;
	/**
	 * Rows and columns of the item grid used by the bag and shop. Both start at -1 and are set
	 * through setGrid when preparePage handles pages 2 and 7. Cell n sits at row n / gridColumns
	 * and column n % gridColumns.
	 */
	private static int gridRows = -1;
	private static int gridColumns = -1;
	/**
	 * Number of tabs that keys 2 and 1 cycle through in update state 0; page wraps within 0 to 7,
	 * so page + 1, the value every page switch tests, runs from 1 to 8.
	 */
	private static int pageCount = 8;

	/**
	 * Each entry is both the texts[7] line drawn for a system-menu row and the state
	 * setSystemState enters when that row is chosen. The first row therefore goes to state 5,
	 * which opens GameMenu, and only the entry equal to 5 is drawn in style 0.
	 */
	private static final byte[] windowIcons = { 5, 1, 2, 3, 4 };
	/**
	 * Glyph rows indexed as texts[group][line]; layout kinds 6 and 9 and most page labels read
	 * from it.
	 */
	public static short[][][] texts = null;
	public static boolean barGrowing = false;
	public static byte growingBar = -1;
	/**
	 * Loaded by init from /u/bloodeffect.
	 */
	public static ByteSprite bloodEffectImage = null;
	/**
	 * paint rebuilds the page only while this is true and clears it afterwards. update sets it on
	 * any key state, init and resetFlags set it, and paint sets it again every call on pages 3 and
	 * 8 so their animations keep moving.
	 */
	public static boolean needsRedraw = true;

	/**
	 * Entry count for the list or grid of the current page, written by preparePage and openShop.
	 * paintStory overwrites it with the line position inside the current five-line block, so a
	 * value left here after a story is a block position, not a list size.
	 */
	private static int itemCount = 0;
	/**
	 * First visible list row or grid row. Pages set it while scrolling, drawBagPage recomputes it
	 * from the cursor, and paintStory reuses it as the first line of the current five-line story
	 * block.
	 */
	private static int scrollOffset = 0;
	/**
	 * Number of list rows the current page shows: preparePage sets 5 for skills and sequences, 7
	 * for achievements and 4 for quests.
	 */
	public static int visibleRows = 0;
	/**
	 * Option codes for the bag action popup, one row per value of amount. The popup label for code
	 * c is texts[5][c - 3]. update treats codes 3, 4, 7, 8, 9 and 10 as actions, and any other
	 * code becomes the next bag subState. Example: amount 1 with choiceIndex 1 picks code 5, so
	 * setBagState(5) opens the shortcut-slot picker.
	 */
	private static final byte[][] actionOptions = { { 3, 6 }, { 4, 5, 6 }, { 6 }, { 4, 6 } };
	/**
	 * Sizes passed to HudRenderer.drawNumber by layout kind 3, which uses the row's size field as
	 * the index into this table.
	 */
	private static int[] fontSizes = { 24, 24, 24 };
	private static short cursorBlink = -10;

	/**
	 * RGB colours that layout rows and window arrays refer to by index, never by value.
	 */
	private static int[] windowColors = { 0, 16777215, 4141827, 6378274, 13220750, 16378810, 3286025, 14507009,
			16758590, 14582529, 14115584, 14115584, 3945483, 12030020, 4470789, 11500352, 3680785, 11319422,
			10516502, 11176722, 7204, 3550987, 11176722, 18778, 7204 };

	/**
	 * Screen layout table. Each row starts with the page number it belongs to (0 for rows drawn on
	 * every page), followed by a drawLayout item whose first value is its kind and whose
	 * coordinates are offsets from (320, 180). Example: {1, 5, 19, -3, -134, 0} belongs to page 1
	 * and is a kind 5 item that draws part group 19 at (317, 46).
	 */
	private static short[][] layoutItems = { { 0, 0, -137, -136, 272, 296, 5, 4, 3, 2, 0 },
			{ 0, 5, 0, 0, 0, 0 }, { 1, 5, 19, -3, -134, 0 },
			{ 1, 6, 0, 0, 3, -30, -126, 0 }, { 1, 5, 1, 0, 0, 0 },
			{ 1, 8, -116, 44, 95, 20, 2, 3, 2, 0 }, { 1, 8, 7, 44, 95, 20, 2, 3, 2, 0 },
			{ 2, 8, 13, -100, 110, 120, 2, 3, 2, 0 }, { 2, 5, 24, -3, -134, 0 },
			{ 2, 6, 0, 1, 3, -30, -126, 0 }, { 2, 5, 6, -23, -15, 0 },
			{ 3, 5, 20, -5, -134, 0 }, { 3, 6, 0, 2, 3, -32, -126, 0 },
			{ 4, 5, 43, -5, -134, 0 }, { 4, 6, 0, 6, 3, -32, -126, 0 },
			{ 5, 5, 21, -4, -134, 0 }, { 5, 6, 0, 5, 3, -31, -126, 0 },
			{ 6, 5, 22, 5, -134, 0 }, { 6, 6, 0, 3, 3, -22, -126, 0 },
			{ 7, 5, 26, 5, -134, 0 }, { 7, 6, 0, 4, 3, -22, -126, 0 },
			{ 7, 5, 3, 0, 0, 0 }, { 8, 5, 23, -3, -134, 0 },
			{ 8, 6, 0, 7, 3, -30, -126, 0 } };

	/**
	 * Page-0 rows of layoutItems with their page number stripped, copied once by paint and kept
	 * across frames. It is sized to the whole table, so only its first commonItems entries are
	 * filled.
	 */
	private static short[][] commonLayout = null;
	/**
	 * Counters raised by addCounter kinds 0, 1 and 2; each one is matched against the thresholds
	 * of the same kind.
	 */
	public static short killCount = 0;
	public static short bossCount = 0;
	public static short chestCount = 0;

	/**
	 * Bonus totals for kinds 0, 1 and 2 from computeScores, summed into boxScoreTotal.
	 */
	private static short boxScoreA = 0;
	private static short boxScoreB = 0;
	private static short boxScoreC = 0;
	private static int boxScoreTotal = 0;
	/**
	 * For each achievement kind, the index k of the (threshold, bonus) pair the achievement page
	 * shows, written by computeRank and sumRankBonus; pair k sits at thresholds[kind][2k] and [2k
	 * + 1].
	 */
	public static short[] rankIndex = new short[7];
	/**
	 * Bonus sum for the weapon level (kind 4), from computeUpgradeScore.
	 */
	private static short equipScore = 0;
	/**
	 * For each achievement kind, a flat list of (threshold, bonus) pairs with rising thresholds:
	 * even indices hold the count to reach and odd indices the bonus.
	 */
	public static short[][] thresholds = null;
	/**
	 * For each kind, two glyph rows per pair: index 2k is drawn as the heading and index 2k + 1 as
	 * the glyph text below it.
	 */
	public static short[][][] statIcons = null;
	/**
	 * Three values drawn on achievement row 6.
	 */
	public static short[] bonusLevels = null;

	private static int frameTick = 0;

	/**
	 * Raised by addCounter kind 3 and held at 10001 once it passes 10000. Every reader clamps it
	 * to 10000, so the stored 10001 only marks that the cap was passed.
	 */
	public static int trophyCount = 0;
	/**
	 * Bonus for kind 3 from computeTrophyScore.
	 */
	private static int trophyScore = 0;
	/**
	 * Sum of the box, weapon and trophy bonuses; computeScores ranks it as the value for kind 5,
	 * and the achievement page prints it.
	 */
	private static int achievementScore = 0;

	/**
	 * Colour sets for drawStyledBox, indexed by style. For the nested styles, the first element is
	 * not a colour but the style to draw inside; the remaining elements are colours. Example:
	 * style 4 is {1, 0, 7034414, 0}, so three rings are filled with the last three values and
	 * style 1 is drawn inset by three pixels.
	 */
	private static final int[][] paletteSets;

	/**
	 * drawLoading draws sequence 0 as the bar track, sequence 1 clipped to the progress width, and
	 * cycle 0 at the bar's leading edge.
	 */
	public static ByteSprite loadingSprite = null;
	/**
	 * True from startStory until endStory.
	 */
	public static boolean storyActive = false;
	/**
	 * Set by resetFlags and cleared by updateActionViewer when it consumes key 8192.
	 */
	public static boolean pendingScene = false;

	/**
	 * Row of GameDataLoader.hkfThird whose animation drawSequencePage plays; drawSequencePage
	 * copies index into it, and updateActionViewer steps it with wrap-around.
	 */
	private static int selectedPage = 1;

	/**
	 * Step within the hkfThird row; each step is four shorts, and only the first one, the action,
	 * is drawn.
	 */
	private static int animFrame = 0;

	/**
	 * Payment kind for updateShop: 0 pays gold at 20 times the item's field 2, and 1 pays with
	 * item type 8 id 0 at field 2 itself.
	 */
	private int menuType;
	/**
	 * Row of GameDataLoader.shopData that updateShop sells from.
	 */
	private int shopType;
	/**
	 * Scratch values written while the bag page draws item stats; they carry data only within a
	 * single paint.
	 */
	private int detailValue;
	private int detailId;
	/**
	 * The current working list or item, depending on the page. On the skill page it holds unlocked
	 * skill indices, on the quest page list indices, and on the bag page the GameState item row
	 * being acted on: [0] type, [1] id, [2] count, [3] the value action 8 raises, and [4] the
	 * number of socket entries that follow from [5].
	 */
	private short[] record;
	/**
	 * Positions in GameState.items[8] of entries whose item definition has field 5 equal to 1;
	 * built by bag action 10, with gemCount as its length.
	 */
	private short[] gemIndices;
	/**
	 * Line of storyLines currently being typed out.
	 */
	private byte storyIndex;
	/**
	 * Small counter whose meaning follows the subState: shortcut slot 0 to 3 in bag subState 5,
	 * sell count in bag subState 6, buy count in shop subState 2, and selected gem row in bag
	 * subState 10.
	 */
	private int quantity;
	private int secondQuantity;
	/**
	 * Type and id of the item whose details are drawn on the bag and shop pages; on the map page
	 * they hold the pixel scroll of the map view instead.
	 */
	private int selX;
	/**
	 * Rectangles read from /u/wmi.hy, each row x, y, width, height and a flag. preparePage(10)
	 * indexes it by GameDataLoader.currentStage, and a flag of -1 changes the fill colour on the
	 * map.
	 */
	private short[][] buttonRects;
	/**
	 * Length of gemIndices.
	 */
	private short gemCount;
	/**
	 * Glyph index reached in the current story line; paintStory draws glyphs 0 through textPos.
	 */
	private byte textPos;
	private int selY;
	/**
	 * Field [3] of the item whose stats are drawn, passed to GameData.calcOffset.
	 */
	private int itemLevel;
	/**
	 * Entries of GameState.items[8] whose item definition has field 4 equal to 1, built when a
	 * weapon socket is chosen. It holds references to the same row arrays, so counts read through
	 * it follow GameState.
	 */
	private short[][] equipList;
	/**
	 * In the bag popup, the highlighted option. Elsewhere it records the outcome of a purchase or
	 * upgrade while its message is open: 1 makes the dismissal open the GameMenu popup, and 2
	 * applies the result or resets after success.
	 */
	int choiceIndex;
	/**
	 * Step inside the current page; each page's update and draw code switches on it.
	 */
	private int subState;
	/**
	 * Screen row of the list cursor, kept within 0 to visibleRows - 1.
	 */
	private int cursorRow;
	/**
	 * Grid cursor. On the bag grid cursorX is the row and cursorY the column, so the item is
	 * cursorX * gridColumns + cursorY. On the shop page the roles swap to cursorY * gridColumns +
	 * cursorX. Other states use cursorX alone as a choice or scroll position.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * Holds different things per page: the actionOptions row in the bag, the total price in the
	 * shop, and the confirm choice (0 or 1) in the skill upgrade popup.
	 */
	private int amount;
	/**
	 * Which page update and paint handle: 0 is the tab bar, and setState(page + 1) enters page
	 * page + 1. updateSystemMenu and paintSystemMenu read the same field with their own numbering.
	 */
	public int state;
	/**
	 * Zero-based tab shown in state 0; page + 1 is the page number that paint and preparePage
	 * switch on.
	 */
	public int page;
	/**
	 * Selected entry of the current page: an equipment slot and item category in the bag, a list
	 * row on list pages, and on the weapon page a socket (0 to 4) or the upgrade entry (5).
	 */
	public int index;
	/**
	 * Story text read by startStory, one glyph row per line; null when no story text is loaded.
	 */
	private short[][] storyLines;
	/**
	 * Second table from /u/wmi.hy, drawn on the map as filled link rectangles.
	 */
	private short[][] mapLinks;
	private boolean initialized = false;
	/**
	 * Gold cost of the next weapon upgrade, indexed by GameState.artifactSlots[5], which is read
	 * as 0 when negative. The trailing 0 marks the last level, so levels run from 0 to 11, and the
	 * upgrade code refuses when it reads 0.
	 */
	private int[] upgradeCosts = { 500, 1000, 2500, 5000, 7000, 12000, 20000, 27000, 35000, 40000, 45000, 0 };
	/**
	 * Help text that drawHelp shows five lines at a time; with 21 entries the scroll runs from 0
	 * to 16.
	 */
	public final String[] helpLines = { "<\u64cd\u4f5c", "\u8bf4\u660e>", "", "\u65b9\u5411\u952e\uff1a",
			"\u4e0a\u4e0b\u5de6\u53f3", "\u56fe\u6807", "\u63a7\u5236\u65b9\u5411", "", "\u65a9\u56fe\u6807",
			"\u653b\u51fb/\u5bf9\u8bdd", "\u5f00\u5b9d\u7bb1", "", "\u5feb\u6377\u680f\uff1a",
			"\u70b9\u51fb\u6280\u80fd", "\u56fe\u6807", "\u4f7f\u7528\u6280\u80fd", "", "\u5de6\u8f6f\u952e",
			"\u786e\u5b9a/\u83dc\u5355", "\u53f3\u8f6f\u952e", "\u8fd4\u56de/\u7cfb\u7edf" };
	/**
	 * One-shot flag that lets drawBagPage draw the equipment view once in a subState that
	 * otherwise skips it; drawBagPage clears it when used.
	 */
	private boolean popupClosed = false;
	public boolean shown = false;
	/**
	 * One-shot flag: whichever of drawTabs and drawPopupFrame runs next skips its corner part and
	 * clears the flag, so pages set it just before the call that should leave the corner out.
	 */
	private boolean hideCorners = false;
	/**
	 * Units added to maxGroupSize per story frame; holding key 16 adds four times this amount.
	 */
	private byte textSpeed = 1;
	/**
	 * Story length in counter units: 5 per glyph over all lines, or 60 when startStory gets no
	 * chapter.
	 */
	private short storyLength = 0;
	/**
	 * Story progress counter that updateStory compares with storyLength; startStory sets it to 0.
	 */
	private short maxGroupSize = 0;
	private short[][] slotTable;

	static {
		paletteSets = new int[][] { { 6629906, 9000244, 12424296, 14794634, 15914139 },
				{ 2165765, 2889999, 4008735, 4732969, 5127726 }, { 987146, 1318687, 1783613, 2115154, 2313820 },
				{ 2374725, 3887960, 5993330, 7440772, 8164493 }, { 1, 0, 7034414, 0 }, { 2, 0, 7034414, 0 },
				{ 0, 11510399, 7034414, 0, 2889999, 4008735, 4732969, 5127726 }, { 14, 16777215, 15914139, 0 },
				{ 8939581, 13742458, 16777215 }, { 3823706, 6651771, 14931887 },
				{ 6621456, 15642240, 14507264, 11278080, 6621456 }, { 6621456, 16706433, 16635651, 14507264, 6621456 },
				{ 80480, 8437998, 32989, 89249, 80480 }, { 3, 0, 7034414, 0 },
				{ 5579535, 7683613, 9129767, 9129767, 9852972 }, { 25, 0, 7461, 0 }, { 20, 0, 7034414, 0 },
				{ 27, 0, 7461, 0 }, { 269110, 402499, 602712, 736101, 802924 }, { 24, 0, 0, 0 },
				{ 2374725, 3887960, 5993330, 7440772, 8164493 }, { 1658164, 1598024, 1734491, 2001006, 2266496 },
				{ 21, 0, 8158332, 0 }, { 18, 0, 8158332, 0 }, { 0, 0, 0, 0, 0 }, { 3089920, 12030020, 18778, 7461 },
				{ 25, 0, 8158332, 0 }, { 3089920, 12030020, 18778, 7461 } };
	}

	/**
	 * Sets column 0 of every slotTable row to -1.
	 */
	private GameScreen() {
		slotTable = new short[5][4];
		for (int i = 0; i < slotTable.length; i++) {
			slotTable[i][0] = -1;
		}
	}

	/**
	 * Converts a centre-relative layout value into screen pixels: mode 0 adds 320, mode 1 adds
	 * 180, and any other mode returns the value unchanged. Example: (-137, mode 0) gives 183 and
	 * (-136, mode 1) gives 44.
	 */
	private static int toScreenCoord(final short base, final int mode) {
		int pos = base;
		if (mode == 0) {
			pos += 320;
		} else if (mode == 1) {
			pos += 180;
		}
		return pos;
	}

	/**
	 * Scans the (threshold, bonus) pairs in bonus, whose thresholds rise, for the first threshold
	 * above value. A value equal to a threshold counts as reached. idx ends as the index of the
	 * last reached pair. It is -1 either when the scan runs off the end or when the first
	 * threshold is already above value, and the later value > bonus[0] test tells those two apart:
	 * off the end every pair is summed and the rank stays on the last pair, as in computeRank.
	 * Example: {10,5, 20,7, 50,9} with value 25 stops at 50, so idx is 1, rankIndex[rankSlot]
	 * becomes 2 and the sum is 5 + 7 = 12. Value 5 gives rank 0 and a sum of 0.
	 */
	private static short sumRankBonus(final short[] bonus, final int value,
			final int rankSlot) {
		short total = 0;
		int idx = 0;
		while (true) {
			if (idx >= bonus.length >> 1) {
				idx = -1;
				break;
			}
			if (bonus[idx << 1] > value) {
				idx--;
				break;
			}
			idx++;
		}
		if (value > bonus[0] && idx == -1) {
			idx = (bonus.length >> 1) - 1;
			rankIndex[rankSlot] = (short) idx;
		} else {
			rankIndex[rankSlot] = (short) (idx + 1);
		}
		for (int k = 0; k < idx + 1; k++) {
			total += bonus[(k << 1) + 1];
		}
		return total;
	}

	/**
	 * Draws the name of an item of type 1 to 8 in the colour from GameData.getColor; type 0 and
	 * types 9 and up draw nothing.
	 */
	public static void drawItemName(final Graphics graphics, final int type,
			final int id, final int x, final int y, final int anchor) {
		if (type != 0 && type < 9) {
			graphics.setColor(GameData.getColor(type, id));
			HudRenderer.drawGlyphRow(graphics, GameData.itemNames[type][id], -1, x, y, anchor);
		}
	}

	/**
	 * Fills one rectangle per colour, each inset one pixel on every side from the previous, so the
	 * last colour ends up innermost. Example: three colours on a 10 by 6 box give fills of 10x6,
	 * 8x4 and 6x2.
	 */
	private static void drawFrameRect(final Graphics graphics, final int x, final int y,
			final int w, final int h, final int[] colors) {
		for (int i = 0; i < colors.length; i++) {
			graphics.setColor(colors[i]);
			graphics.fillRect(x + i, y + i, w - (i << 1), h - (i << 1));
		}
	}

	/**
	 * Draws a window from a layout array: [1] and [2] are centre-relative x and y, [3] and [4] the
	 * width and height, [5] the fill mode, and [6] onward the border colour indices, one ring
	 * each. Example: {8, -120, 64, 236, 74, 2, 3, 2, 0} is a 236 by 74 window at (200, 244) with a
	 * tiled inside and rings windowColors[3], [2] and [0].
	 */
	private void drawWindow(final Graphics graphics, final short[] window) {
		int x = toScreenCoord(window[1], 0);
		int y = toScreenCoord(window[2], 1);
		final short w = window[3];
		final short h = window[4];
		final short fill = window[5];
		final int border = window.length - 6;
		final int[] pal = new int[border];

		// fill == 2 tiles the inside with the background tile
		if (fill == 2) {
			// The clip starts inside the border rings, so the tiles, which are laid from the inner
			// corner and may run past the far edge, never cover them.
			HudRenderer.setClipEnabled(true);
			HudRenderer.setClipRect(x + border, y + border, w - (border << 1) + 1, h - (border << 1) + 1);
			final int tileW = uiTiles.getPartWidth(40);
			final int tileH = uiTiles.getPartHeight(40);
			// The counts round up so a partial tile covers the remainder: a width of 236 with a
			// 30-pixel tile gives 7 + 1 = 8 columns.
			final int cols = w / tileW + ((w % tileW > 0) ? 1 : 0);
			final int rows = h / tileH + ((h % tileH > 0) ? 1 : 0);
			for (int i = 0; i < cols; ++i) {
				for (int j = 0; j < rows; ++j) {
					uiTiles.drawPart(graphics, 40, i * tileW + (x + border), j * tileH + (y + border), 0);
				}
			}
			HudRenderer.setClipEnabled(false);
		}

		for (int i = 0; i < border; ++i) {
			pal[i] = windowColors[window[i + 6]];
			// Ring 0 is drawn as two rectangles, one a pixel shorter at top and bottom and one a
			// pixel narrower at each side. The four corner pixels stay unpainted, so the outline
			// looks rounded.
			if (i == 0) {
				graphics.setColor(pal[i]);
				graphics.drawRect(x, y + 1, w, h - 2);
				graphics.drawRect(x + 1, y, w - 2, h);
			} else {
				graphics.setColor(pal[i]);
				graphics.drawRect(x + i, y + i, w - (i << 1), h - (i << 1));
			}
		}

		// Corner parts are added only to windows at least 32 pixels tall.
		if (h >= 32) {
			uiTiles.drawPartsAt(graphics, 48, x, y);
			uiTiles.drawPartsAt(graphics, 51, x + w, y + h);
		}
	}

	/**
	 * Draws the same way as drawWindow, except that the corner parts also need corners to be true;
	 * drawStyledBox style 28 routes here.
	 */
	private void drawBox(final Graphics graphics, final short[] window,
			final boolean corners) {
		final int x = toScreenCoord(window[1], 0);
		final int y = toScreenCoord(window[2], 1);
		final short w = window[3];
		final short h = window[4];
		final short fill = window[5];
		final int border = window.length - 6;
		final int[] pal = new int[border];

		if (fill == 2) {
			HudRenderer.setClipEnabled(true);
			HudRenderer.setClipRect(x + border, y + border, w - (border << 1) + 1, h - (border << 1) + 1);
			final int tileW = uiTiles.getPartWidth(40);
			final int tileH = uiTiles.getPartHeight(40);
			final int cols = w / tileW + ((w % tileW > 0) ? 1 : 0);
			final int rows = h / tileH + ((h % tileH > 0) ? 1 : 0);
			for (int i = 0; i < cols; ++i) {
				for (int j = 0; j < rows; ++j) {
					uiTiles.drawPart(graphics, 40, i * tileW + (x + border), j * tileH + (y + border), 0);
				}
			}
			HudRenderer.setClipEnabled(false);
		}

		for (int i = 0; i < border; ++i) {
			pal[i] = windowColors[window[i + 6]];
			if (i == 0) {
				graphics.setColor(pal[i]);
				graphics.drawRect(x, y + 1, w, h - 2);
				graphics.drawRect(x + 1, y, w - 2, h);
			} else {
				graphics.setColor(pal[i]);
				graphics.drawRect(x + i, y + i, w - (i << 1), h - (i << 1));
			}
		}

		if (corners && h >= 32) {
			uiTiles.drawPartsAt(graphics, 48, x, y);
			uiTiles.drawPartsAt(graphics, 51, x + w, y + h);
		}
	}

	/**
	 * Draws the first count rows of items. Each is a layout row with its page number stripped,
	 * whose [0] is the kind: 0 nested frame, 1 grid of frames, 3 number, 4 single tile part, 5
	 * part group, 6 one text line, 7 line strips, 8 window, and 9 a run of text lines. Other kinds
	 * are skipped, and rows past count are never read.
	 */
	private void drawLayout(final Graphics graphics, final short[][] items, final int count) {
		for (int i = 0; i < count; i++) {
			switch (items[i][0]) {
			case 0: {
				final int x = toScreenCoord(items[i][1], 0);
				final int y = toScreenCoord(items[i][2], 1);
				final short w = items[i][3];
				final short h = items[i][4];
				final int[] colors = new int[items[i].length - 5];
				for (int k = 0; k < colors.length; k++) {
					colors[k] = windowColors[items[i][k + 5]];
				}
				drawFrameRect(graphics, x, y, w, h, colors);
				break;
			}
			case 1: {
				// The grid size is packed as rows * 100 + columns: 203 gives 2 rows of 3 frames,
				// each frame placed w + gapX and h + gapY from its neighbours.
				final int rows = items[i][1] / 100;
				final int cols = items[i][1] % 100;
				final int x = toScreenCoord(items[i][2], 0);
				final int y = toScreenCoord(items[i][3], 1);
				final short w = items[i][4];
				final short h = items[i][5];
				final short gapX = items[i][6];
				final short gapY = items[i][7];
				final int[] colors = new int[items[i].length - 8];
				for (int k = 0; k < colors.length; k++) {
					colors[k] = windowColors[items[i][k + 8]];
				}
				for (int c = 0; c < cols; c++) {
					for (int r = 0; r < rows; r++) {
						drawFrameRect(graphics, x + (w + gapX) * c, y + (h + gapY) * r, w, h, colors);
					}
				}
				break;
			}
			case 3: {
				final short value = items[i][1];
				final int x = toScreenCoord(items[i][2], 0);
				final int y = toScreenCoord(items[i][3], 1);
				final short style = items[i][4];
				final short size = items[i][5];
				// items[i][5] is an index into fontSizes, not a pixel size.
				HudRenderer.drawNumber(graphics, value, x, y, style, fontSizes[size]);
				break;
			}
			case 4: {
				final short frame = items[i][1];
				final int x = toScreenCoord(items[i][2], 0);
				final int y = toScreenCoord(items[i][3], 1);
				final short transform = items[i][4];
				uiTiles.drawPart(graphics, frame, x, y, transform);
				break;
			}
			case 5: {
				final short tile = items[i][1];
				final int x = toScreenCoord(items[i][2], 0);
				final int y = toScreenCoord(items[i][3], 1);
				uiTiles.drawPartsAt(graphics, tile, x, y);
				break;
			}
			case 6: {
				final short group = items[i][1];
				final short line = items[i][2];
				final short style = items[i][3];
				final int x = toScreenCoord(items[i][4], 0);
				final int y = toScreenCoord(items[i][5], 1);
				final short anchor = items[i][6];
				HudRenderer.drawGlyphRow(graphics, texts[group][line], style, x, y, anchor);
				break;
			}
			case 7: {
				// line strips: 0 horizontal, 1 vertical, 2 stacked horizontal lines
				final short[] line = items[i];
				int lineX = 0;
				int lastY = 0;
				final short direction = line[1];
				final int segments = line.length - 4;
				// Direction 2 draws one horizontal line per colour index from [5], each one pixel
				// below the previous, running from x to x + [4].
				if (direction == 2) {
					final int rows = line.length - 5;
					final int x = toScreenCoord(line[2], 0);
					final int y = toScreenCoord(line[3], 1);
					final int endX = x + line[4];
					for (int k = 0; k < rows; k++) {
						graphics.setColor(windowColors[line[k + 5]]);
						graphics.drawLine(x, y + k, endX, y + k);
					}
					break;
				}
				int k = 0;
				// Directions 0 and 1 read segment k from [2k + 2] (position) and [2k + 4]
				// (length), with colour index [2k + 5]. Direction 1 draws vertical lines at x 320
				// when [2] is -1, or else at [2] + 187; each later segment starts from the
				// previous y plus its converted position.
				while (k < segments >> 1) {
					graphics.setColor(windowColors[line[(k << 1) + 4 + 1]]);
					final int x = toScreenCoord(line[(k << 1) + 2], 0);
					int y = toScreenCoord(line[3], 1);
					if (direction == 0) {
						lineX += x;
						graphics.drawLine(lineX, y, line[(k << 1) + 4] + lineX, y);
					} else if (direction == 1) {
						if (k == 0) {
							y += lastY;
						} else {
							y = lastY + x;
						}
						final int endY = y + line[(k << 1) + 4];
						if (line[2] == -1) {
							lineX = 320;
						} else {
							lineX = line[2] + 187;
						}
						graphics.drawLine(lineX, y, lineX, endY);
					} else {
						y = lastY;
					}
					k++;
					lastY = y;
				}
				break;
			}
			case 8:
				drawWindow(graphics, items[i]);
				break;
			case 9: {
				final short group = items[i][1];
				final short first = items[i][2];
				final short lines = items[i][3];
				final short style = items[i][4];
				int x = toScreenCoord(items[i][5], 0);
				int y = toScreenCoord(items[i][6], 1);
				final short vertical = items[i][7];
				final short step = items[i][8];
				final short anchor = items[i][9];
				if (vertical == 0) {
					x -= step;
				} else {
					y -= step;
				}
				for (int k = 0; k < lines; k++) {
					if (vertical == 0) {
						x += step;
					} else {
						y += step;
					}
					HudRenderer.drawGlyphRow(graphics, texts[group][k + first], style, x, y, anchor);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Draws the icon with its count when count is positive. Otherwise it asks drawItemIcon for
	 * type 0, which draws nothing, so an empty stack leaves the cell bare.
	 */
	private void drawItemSlot(final Graphics graphics, final int type,
			final int id, final int count, final int x, final int y) {
		if (count > 0) {
			drawItemIcon(graphics, type, id, x, y);
			HudRenderer.drawNumber(graphics, count, x, y, 5, 0);
		} else {
			drawItemIcon(graphics, 0, 0, x, y);
		}
	}

	/**
	 * Finds the last pair of thresholds[kind] whose threshold the value reaches, using the same
	 * scan as sumRankBonus; stores the pair to show in rankIndex[kind] and returns the pair index
	 * or -1. Kinds 0 to 2 use the counters, 3 the trophy count capped at 10000, 4 the weapon level
	 * read as 0 when negative, and 5 a fixed -1. Any other kind returns 0 and leaves rankIndex
	 * unchanged.
	 */
	public static int computeRank(final int kind) {
		int value = 10000;
		int rank = 0;

		switch (kind) {
		case 0:
			value = killCount;
			break;
		case 1:
			value = bossCount;
			break;
		case 2:
			value = chestCount;
			break;
		case 3:
			if (trophyCount <= 10000) {
				value = trophyCount;
			}
			break;
		case 4:
			if (GameState.artifactSlots[5] < 0) {
				value = 0;
				break;
			}
			value = GameState.artifactSlots[5];
			break;
		case 5:
			value = -1;
			break;
		default:
			return rank;
		}

		rank = 0;
		while (true) {
			if (rank >= thresholds[kind].length >> 1) {
				rank = -1;
				break;
			}
			if (thresholds[kind][rank << 1] > value) {
				rank--;
				break;
			}
			rank++;
		}

		// Running past the last threshold also ends the scan with -1; a value above the first
		// threshold tells that case apart and shows the last pair, while the returned rank stays
		// -1. Example: thresholds {10,1, 20,2} with value 30 return -1 but set rankIndex to 1.
		if (value > thresholds[kind][0] && rank == -1) {
			rankIndex[kind] = (short) ((thresholds[kind].length >> 1) - 1);
		} else {
			rankIndex[kind] = (short) (rank + 1);
		}

		return rank;
	}

	/**
	 * Draws seven tabs centred on current. Indices current - 3 to current + 3 wrap into the
	 * eight-entry tabs table, the current tab is left out, and tabs after the centre shift 30
	 * pixels right to leave its gap. Example: current 1 draws parts 34, 31, 27 at x 200, 230, 260
	 * and parts 28, 47, 29 at x 350, 380, 410.
	 */
	private void drawTabs(final Graphics graphics, final int current) {
		final short[] tabs = { 27, 32, 28, 47, 29, 30, 34, 31 };
		int tab = current - 3;
		for (int i = 0; i < 7; i++) {
			final int tabIndex = tab < 0 ? tabs.length + tab : tab >= tabs.length ? tab - tabs.length : tab;
			int offset;
			if (i > 3) {
				offset = 30;
			} else {
				offset = 0;
			}
			if (current != tab) {
				uiTiles.drawPartsAt(graphics, tabs[tabIndex], offset + 200 + i * 30, 47);
			}
			tab++;
		}

		// Part 55 is skipped for one call when hideCorners is set, and the flag is cleared here.
		if (!hideCorners) {
			uiTiles.drawPartsAt(graphics, 55, 320, 180);
		} else {
			hideCorners = false;
		}

		uiTiles.drawPartsAt(graphics, 56, 320, 180);
	}

	/**
	 * Draws the four shortcut slots from GameState.slots, 32 pixels apart starting at x 262. Empty
	 * (type 0) and skill (type 10) slots show no count; other types show the count from
	 * GameState.getCount. The selected slot gets a double outline.
	 */
	private void drawShortcutBar(final Graphics graphics, final int y, final int selected) {
		drawStyledBox(graphics, 25, 250, y, 138, 100, true);
		drawPopupFrame(graphics, 250, y, 138, 100);
		graphics.setColor(16705972);
		HudRenderer.drawGlyphRow(graphics, texts[3][5], -1, 320, y + 33, 3);
		for (int i = 0; i < 4; i++) {
			switch (GameState.slots[i][0]) {
			case 0:
			case 10:
				drawItemIcon(graphics, GameState.slots[i][0], GameState.slots[i][1], (i << 5) + 262, y + 55);
				break;
			default: {
				final short type = GameState.slots[i][0];
				final short id = GameState.slots[i][1];
				GameState.getInstance();
				drawItemSlot(graphics, type, id,
						GameState.getCount(GameState.slots[i][0], GameState.slots[i][1]),
						(i << 5) + 262, y + 55);
				break;
			}
			}
			if (selected == i) {
				graphics.setColor(16777215);
				graphics.drawRect((i << 5) + 262, y + 53, 21, 21);
				graphics.setColor(15914139);
				graphics.drawRect((i << 5) + 263, y + 54, 20, 20);
			}
		}
	}

	/**
	 * Type 0 draws nothing. Type 10 takes its icon from GameDataLoader.hsThird[id][5] and other
	 * types from GameData.itemDefs[type][id][0]; both get a 40-pixel outline.
	 */
	private static void drawItemIcon(final Graphics graphics, final int type, final int id,
			final int x, final int y) {
		switch (type) {
		case 0:
			break;
		case 10:
			iconSprite.drawSequence(graphics, GameDataLoader.hsThird[id][5], x + 20, y + 16);
			graphics.setColor(6965292);
			graphics.drawRect(x, y, 40, 40);
			break;
		default:
			iconSprite.drawSequence(graphics, GameData.itemDefs[type][id][0], x + 20, y + 16);
			graphics.setColor(6965292);
			graphics.drawRect(x, y, 40, 40);
			break;
		}
	}

	/**
	 * Draws a track of the given height centred on x, end parts 45 and 44, and thumb part 46 at y
	 * - 2 + (height - 25) * pos / max; multiplying by 100 before dividing by max and then by 100
	 * keeps integer precision. Example: height 150, pos 3 and max 9 put the thumb at y + 39. A max
	 * of 0 or less pins the thumb to y.
	 */
	private static void drawScrollBar(final Graphics graphics, final int height, final int pos,
			final int max, final int x, final int y) {
		graphics.setColor(4274735);
		graphics.drawRect(x - 6, y, 12, height);
		graphics.setColor(10851705);
		graphics.drawRect(x - 5, y, 10, height);

		graphics.setColor(723979);
		graphics.fillRect(x - 4, y + 1, 9, height - 1);

		uiTiles.drawPartsAt(graphics, 45, x, y + 13);
		uiTiles.drawPartsAt(graphics, 44, x, y + height - 13);

		if (max > 0) {
			uiTiles.drawPartsAt(graphics, 46, x, y - 2 + (height - 25) * pos * 100 / max / 100);
		} else {
			uiTiles.drawPartsAt(graphics, 46, x, y);
		}
	}

	/**
	 * Clears the screen, prints the current tip wrapped at perRow characters per line, and fills
	 * the bar through a clip of width progress * 18 starting at x 230, so progress 10 fills all
	 * 180 pixels. Example: progress 5 shows 90 pixels, with the moving part drawn at x 320.
	 */
	public static void drawLoading(final Graphics graphics, final int progress) {
		HudRenderer.drawColorRect(graphics, 0, 0, 0, 640, 360);
		HudRenderer.drawLabel(graphics, "\u795e\u4ed9\u4f20-\u706d\u4e16\u72c2\u5200", 320, 5, 17, 16439945);
		graphics.setColor(16777215);
		// Characters per tip line: a 14-pixel font gives 45.
		final byte perRow = (byte) (630 / KeyMap.fontCharWidth);
		for (int i = 0; i < GameScene.tips[GameScene.tipIndex].length; i++, i = (byte) i) {
			graphics.drawChar(GameScene.tips[GameScene.tipIndex][i], KeyMap.fontCharWidth * (i % perRow) + 5,
					KeyMap.fontHeight + 10 + KeyMap.fontHeight * (i / perRow), Graphics.TOP | Graphics.LEFT);
		}
		if (loadingSprite != null) {
			loadingSprite.drawSequence(graphics, 0, 320, 330);
			HudRenderer.setClipEnabled(true);
			HudRenderer.setClipRect(230, 330, progress * 180 * 10 / 100, 30);
			loadingSprite.drawSequence(graphics, 1, 320, 330);
			HudRenderer.setClipEnabled(false);
			loadingSprite.drawCycle(graphics, 0, progress * 180 * 10 / 100 + 230, 330);
		}
	}

	/**
	 * Slots 0 to 4 of GameState.artifactSlots are sockets (-1 empty), and slot 5 is the weapon
	 * level, read as 0 when negative. Index 5 selects the upgrade entry. subState 1 confirms an
	 * upgrade, 2 is the gem picker, and 3 confirms placing a gem.
	 */
	private void drawWeaponPage(final Graphics graphics) {
		drawTabs(graphics, 7);
		for (int i = 0; i < 5; i++) {
			// Socket i sits at y 85 + 42i; style 25 marks the selected socket while the page has
			// focus (state 8).
			drawStyledBox(graphics, state == 8 && index == i ? 25 : 28, 208, i * 42 + 85, 40, 40, false);
			if (GameState.artifactSlots[i] != -1) {
				drawItemIcon(graphics, 8, GameState.artifactSlots[i], 208, i * 42 + 85);
			}
		}
		if (state == 8 && index < 5) {
			graphics.setColor(16711680);
			graphics.drawRect(208, index * 42 + 85, 40, 40);
		}
		drawStyledBox(graphics, 28, 262, 85, 105, 206, true);
		drawStyledBox(graphics, 28, 376, 134, 54, 154, true);
		drawStyledBox(graphics, state == 8 && index == 5 ? 27 : 28, 380, 84, 48, 35, false);
		HudRenderer.drawGlyphRow(graphics, GameData.itemNames[1][0], 3, 386, 150, 0);
		HudRenderer.drawGlyphRow(graphics, texts[12][0], 3, 386, 163, 0);
		// The value shown is field 7 of item type 1 id 0 plus 200 per weapon level. Example: level
		// 3 adds 600.
		HudRenderer.drawNumber(graphics, GameData.itemDefs[1][0][7]
				+ (GameState.artifactSlots[5] < 0 ? 0 : GameState.artifactSlots[5]) * 200, 400, 165, 1, 0);
		int icon = 0;
		for (int i = 0; i < 5; i++) {
			if (GameState.artifactSlots[i] != -1) {
				// The gem's field 6 picks its texts[12] label; a value other than 7, 8, 9 or 11
				// keeps the label of the previous gem.
				switch (GameData.itemDefs[8][GameState.artifactSlots[i]][6]) {
				case 7:
					icon = 2;
					break;
				case 8:
					icon = 0;
					break;
				case 9:
					icon = 3;
					break;
				case 11:
					icon = 1;
					break;
				default:
					break;
				}
				HudRenderer.drawGlyphRow(graphics, texts[12][icon], 3, 386, i * 13 + 185, 0);
				HudRenderer.drawNumber(graphics, GameData.itemDefs[8][GameState.artifactSlots[i]][7], 400, i * 13 + 187, 1, 0);
			} else {
				graphics.setColor(0);
				graphics.fillRect(386, i * 13 + 187, 10, 10);
			}
		}
		uiTiles.drawPartsAt(graphics, 23, 223, 298);
		if (swordSprite != null) {
			swordSprite.drawCycle(graphics, 0, 310, 220);
		}
		graphics.setColor(0);
		graphics.fillRect(260, 300, 160, 10);
		// Eleven 16-pixel segments, one filled per weapon level, matching the eleven nonzero
		// upgrade costs.
		for (int i = 0; i < 11; i++) {
			graphics.setColor(43690);
			graphics.drawRect(i * 16 + 260, 300, 15, 9);
		}
		if (GameState.artifactSlots[5] > 0) {
			for (int i = 0; i < GameState.artifactSlots[5]; i++) {
				graphics.setColor(43690);
				graphics.fillRect(i * 16 + 260, 300, 15, 9);
			}
		}
		HudRenderer.drawGlyphRow(graphics, texts[3][14], state == 8 && index == 5 ? 3 : 0, 392, 96, 0);
		switch (subState) {
		case 1:
			drawStyledBox(graphics, 28, 256, 130, 128, 100, true);
			drawPopupFrame(graphics, 256, 130, 128, 100);
			graphics.setColor(16705972);
			HudRenderer.drawGlyphRow(graphics, texts[3][10], -1, 273, 148, 0);
			HudRenderer.drawNumber(graphics, upgradeCosts[GameState.artifactSlots[5] < 0 ? 0 : GameState.artifactSlots[5]],
					333, 150, 1, 0);
			HudRenderer.drawGlyphRow(graphics, texts[3][13], -1, 290, 165, 0);
			break;
		case 2:
			drawStyledBox(graphics, 28, 230, 105, 180, 150, true);
			drawPopupFrame(graphics, 230, 105, 180, 150);
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 3; j++) {
					drawStyledBox(graphics, 28, i * 41 + 240, j * 41 + 115, 40, 40, false);
				}
			}
			// The picker is a 4 by 3 grid over cursorX 0 to 11, at column cursorX % 4 and row
			// cursorX / 4; cursorX 6 sits at column 2, row 1.
			drawStyledBox(graphics, 25, cursorX % 4 * 41 + 240, cursorX / 4 * 41 + 115, 40, 40, false);
			if (equipList != null) {
				for (int i = 0; i < equipList.length; i++) {
					drawItemIcon(graphics, equipList[i][0], equipList[i][1], i % 4 * 41 + 240, i / 4 * 41 + 115);
					int found = -1;
					// Finds the bag entry with the same id to show its count; the last match wins.
					for (int k = 0; k < GameState.items[equipList[i][0]].length; k++) {
						if (GameState.items[equipList[i][0]][k][1] == equipList[i][1]) {
							found = k;
						}
					}
					if (found >= 0) {
						HudRenderer.drawNumber(graphics, GameState.items[equipList[i][0]][found][2], i % 4 * 41 + 240,
								i / 4 * 41 + 120, 1, 0);
					}
				}
			}
			graphics.setColor(16711680);
			graphics.drawRect(cursorX % 4 * 41 + 240, cursorX / 4 * 41 + 115, 40, 40);
			// The stat line is drawn only when the cursor is on a listed gem.
			if (equipList.length > cursorX) {
				drawStyledBox(graphics, 28, 268, 260, 104, 20, true);
				HudRenderer.drawGlyphRow(graphics,
						texts[2][GameData.itemDefs[equipList[cursorX][0]][equipList[cursorX][1]][6]], 1, 278, 264, 0);
				HudRenderer.drawNumber(graphics, GameData.itemDefs[equipList[cursorX][0]][equipList[cursorX][1]][7], 320, 266,
						1, 0);
			}
			break;
		case 3:
			drawStyledBox(graphics, 28, 256, 130, 128, 100, true);
			drawPopupFrame(graphics, 256, 130, 128, 100);
			graphics.setColor(16705972);
			// A socket that already holds a gem shows a different confirm line.
			if (GameState.artifactSlots[index] != -1) {
				HudRenderer.drawGlyphRow(graphics, texts[3][16], -1, 290, 165, 0);
				break;
			}
			HudRenderer.drawGlyphRow(graphics, texts[3][15], -1, 290, 165, 0);
			break;
		default:
			break;
		}
		drawGold(graphics);
	}

	/**
	 * Negative offsets become 0; there is no upper bound here, so callers clamp.
	 */
	public static void setScrollOffset(final int offset) {
		if (offset < 0) {
			scrollOffset = 0;
		} else {
			scrollOffset = offset;
		}
	}

	private static void setGrid(final int rows, final int columns) {
		gridRows = rows;
		gridColumns = 6;
	}

	/**
	 * Draws the stage rectangles and links shifted by the scroll in selX and selY and clipped to
	 * the 200 by 172 view. Outlines come first, then link fills, then stage fills, and the clip is
	 * reset to a large area afterwards.
	 */
	private void drawMapPage(final Graphics graphics) {
		hideCorners = true;
		drawTabs(graphics, 9);
		drawStyledBox(graphics, 4, 216, 106, 208, 180, true);
		graphics.setClip(220, 110, 200, 172);
		for (int i = 0; i < buttonRects.length; i++) {
			graphics.setColor(14203016);
			graphics.drawRect(buttonRects[i][0] - selX - 1, buttonRects[i][1] - selY - 1, buttonRects[i][2] + 2,
					buttonRects[i][3] + 2);
		}
		for (int i = 0; i < buttonRects.length; i++) {
			graphics.setColor(7353876);
			graphics.drawRect(buttonRects[i][0] - selX, buttonRects[i][1] - selY, buttonRects[i][2], buttonRects[i][3]);
			graphics.setColor(13339725);
			graphics.drawRect(buttonRects[i][0] - selX + 1, buttonRects[i][1] - selY + 1, buttonRects[i][2] - 2,
					buttonRects[i][3] - 2);
		}
		for (int i = 0; i < mapLinks.length; i++) {
			graphics.setColor(13339725);
			graphics.drawRect(mapLinks[i][0] - selX, mapLinks[i][1] - selY, mapLinks[i][2], mapLinks[i][3]);
			graphics.setColor(16310416);
			graphics.fillRect(mapLinks[i][0] - selX + 1, mapLinks[i][1] - selY + 1, mapLinks[i][2] - 1, mapLinks[i][3] - 1);
		}
		for (int i = 0; i < buttonRects.length; i++) {
			// A flag of -1 picks the second fill colour.
			if (buttonRects[i][4] == -1) {
				graphics.setColor(13127728);
			} else {
				graphics.setColor(16310416);
			}
			graphics.fillRect(buttonRects[i][0] - selX + 2, buttonRects[i][1] - selY + 2, buttonRects[i][2] - 3,
					buttonRects[i][3] - 3);
		}
		graphics.setClip(0, 0, 30000, 30000);
	}

	/**
	 * Sets the shop subState. With reset it also moves the cursor to the first cell and reruns
	 * preparePage(7); subState 2 starts the quantity at 1.
	 */
	private void setShopState(final int subState, final boolean reset) {
		this.subState = subState;
		if (reset) {
			cursorX = 0;
			cursorY = 0;
			preparePage(7);
		}
		switch (subState) {
		case 2:
			quantity = 1;
			break;
		default:
			break;
		}
	}

	/**
	 * Always reads GameDataLoader.shopData[0] in a 6-wide grid of 40-pixel cells from (199, 79). The
	 * unit price shown is price column 2 times 20, the same rate update charges.
	 */
	private void drawShopPage(final Graphics graphics) {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 6; j++) {
				drawStyledBox(graphics, 28, j * 40 + 199, i * 40 + 79, 39, 39, false);
			}
		}
		drawStyledBox(graphics, 28, 194, 250, 250, 62, true);
		switch (subState) {
		case 0:
		case 1:
		case 2:
			drawTabs(graphics, 6);
			// The loop walks cells up to itemCount, but icons are drawn only for the first
			// gridRows * gridColumns cells, which is 24 after preparePage(7).
			for (byte b = 0; b < itemCount; b++) {
				if (state == 7 && cursorY * gridColumns + cursorX == b) {
					drawStyledBox(graphics, 27, b % gridColumns * 40 + 199, b / gridColumns * 40 + 79, 40, 40, true);
				}
				if (b < gridRows * gridColumns) {
					drawItemIcon(graphics, GameDataLoader.shopData[0][b][0], GameDataLoader.shopData[0][b][1],
							b % gridColumns * 40 + 199, b / gridColumns * 40 + 79);
				}
			}
			if (state == 7) {
				graphics.setColor(16711680);
				graphics.drawRect((cursorY * gridColumns + cursorX) % gridColumns * 40 + 199,
						(cursorY * gridColumns + cursorX) / gridColumns * 40 + 79, 40, 40);
			}
			if (state == 7) {
				// The selected cell index is cursorY * gridColumns + cursorX: cursorY 1 and
				// cursorX 2 select item 8, drawn at (279, 119).
				selX = GameDataLoader.shopData[0][cursorY * gridColumns + cursorX][0];
				selY = GameDataLoader.shopData[0][cursorY * gridColumns + cursorX][1];
				final short[] item = GameData.itemDefs[selX][selY];
				drawItemName(graphics, selX, selY, 214, 256, 0);
				graphics.setColor(6965292);
				HudRenderer.drawGlyphRow(graphics, texts[1][0], -1, 286, 255, 0);
				HudRenderer.drawNumber(graphics, item[1], 336, 257, 1, 24);
				HudRenderer.drawGlyphRow(graphics, texts[3][8], -1, 211, 275, 0);
				HudRenderer.drawNumber(graphics, item[2] * 20, 236, 277, 1, 20);
				// Field 5 is the stat count, and pairs from field 6 hold a stat text index and a
				// value. Stat b goes (b + 1) / 2 rows of 15 pixels down, with even stats at x 331
				// and odd ones at x 211, so stat 0 is alone and stats 1 and 2 share the next row.
				for (byte b = 0; b < item[5]; b++) {
					graphics.setColor(6965292);
					HudRenderer.drawGlyphRow(graphics, texts[2][item[(b << 1) + 6]], -1, 331 - b % 2 * 120,
							(b + 1) / 2 * 15 + 275, 0);
					HudRenderer.drawNumber(graphics, item[(b << 1) + 7], 361 - b % 2 * 120, (b + 1) / 2 * 15 + 277, 1, 0);
				}
			}
			break;
		default:
			break;
		}
		drawGold(graphics);
		switch (subState) {
		case 2:
			drawStyledBox(graphics, 28, 256, 126, 128, 111, true);
			drawPopupFrame(graphics, 256, 126, 128, 111);
			graphics.setColor(6965292);
			HudRenderer.drawGlyphRow(graphics, texts[3][7], -1, 320, 156, 3);
			drawItemName(graphics, GameDataLoader.shopData[0][cursorY * gridColumns + cursorX][0],
					GameDataLoader.shopData[0][cursorY * gridColumns + cursorX][1], 320, 170, 3);
			graphics.setColor(6965292);
			HudRenderer.drawGlyphRow(graphics, texts[3][3], -1, 282, 176, 0);
			HudRenderer.drawGlyphRow(graphics, texts[3][4], -1, 282, 192, 0);
			graphics.setColor(16711680);
			HudRenderer.drawArrow(graphics, 320, 176, 5, 0);
			HudRenderer.drawArrow(graphics, 365, 176, 5, 1);
			HudRenderer.drawNumber(graphics, quantity, 344, 182, 1, 3);
			HudRenderer.drawNumber(graphics, amount, 354, 197, 1, 3);
			break;
		default:
			break;
		}
		drawGold(graphics);
	}

	/**
	 * Restarts the action-list animation at its first step and first frame; Sprite.frameIndex is
	 * static, so the reset affects every sprite that reads it.
	 */
	private static void resetAnimation() {
		animFrame = 0;
		Sprite.frameIndex = 0;
	}

	private void endStory() {
		storyActive = false;
		storyLines = null;
	}

	/**
	 * Raises one counter and, when the counter lands exactly on a threshold, grants that
	 * achievement reward and spawns projectile 0 at the hero. Rewards are numbered across kinds,
	 * each kind after all pairs of the kinds before it. Example: with 3 pairs for kind 0, the
	 * second boss threshold grants reward 3 + 1 = 4.
	 */
	public static void addCounter(final int kind) {
		switch (kind) {
		case 0:
			killCount++;
			for (int i = 0; i < thresholds[0].length >> 1; i++) {
				if (killCount == thresholds[0][i << 1]) {
					GameData.grantAchievementReward(i);
					ProjectilePool.getInstance().spawn(GameState.hero, 0);
				}
			}
			break;
		case 1:
			bossCount++;
			for (int i = 0; i < thresholds[1].length >> 1; i++) {
				if (bossCount == thresholds[1][i << 1]) {
					GameData.grantAchievementReward((thresholds[0].length >> 1) + i);
					ProjectilePool.getInstance().spawn(GameState.hero, 0);
				}
			}
			break;
		case 2:
			chestCount++;
			for (int i = 0; i < thresholds[2].length >> 1; i++) {
				if (chestCount == thresholds[2][i << 1]) {
					GameData.grantAchievementReward((thresholds[0].length >> 1) + (thresholds[1].length >> 1) + i);
					ProjectilePool.getInstance().spawn(GameState.hero, 0);
				}
			}
			break;
		case 3:
			// The counter stops at 10001, one past the value readers clamp it to.
			if (++trophyCount > 10000) {
				trophyCount = 10001;
			}
			for (int i = 0; i < thresholds[3].length >> 1; i++) {
				if (trophyCount == thresholds[3][i << 1]) {
					GameData.grantAchievementReward((thresholds[0].length >> 1) + (thresholds[1].length >> 1)
							+ (thresholds[2].length >> 1) + i);
					ProjectilePool.getInstance().spawn(GameState.hero, 0);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws visibleRows quest rows from record, starting at scrollOffset. Entries whose variable
	 * is -1 use a second colour, rows past the end show texts[3][12], and with an empty list every
	 * row shows that text at the row's top. The selected entry's description is printed below, 16
	 * glyphs per line.
	 */
	private void drawQuestPage(final Graphics graphics) {
		hideCorners = true;
		drawTabs(graphics, 5);
		for (int i = 0; i < visibleRows; i++) {
			drawStyledBox(graphics, 28, 207, i * 30 + 86, 210, 29, true);
			if (state == 6 && cursorRow == i && itemCount > 0) {
				drawStyledBox(graphics, 27, 207, i * 30 + 86, 210, 29, true);
			}
			if (itemCount > 0) {
				if (scrollOffset + i < itemCount) {
					if (GameDataLoader.variables[record[scrollOffset + i]] == -1) {
						graphics.setColor(6118749);
					} else {
						graphics.setColor(16765491);
					}
					HudRenderer.drawGlyphRow(graphics, GameDataLoader.dorpInfoA[record[scrollOffset + i]], -1, 313, i * 30 + 100, 2);
				} else {
					graphics.setColor(16777215);
					HudRenderer.drawGlyphRow(graphics, texts[3][12], -1, 313, i * 30 + 100, 2);
				}
			} else {
				graphics.setColor(16777215);
				HudRenderer.drawGlyphRow(graphics, texts[3][12], -1, 313, i * 30 + 86, 2);
			}
		}
		drawScrollBar(graphics, 118, index, itemCount, 426, 86);
		drawStyledBox(graphics, 28, 207, 214, 225, 95, true);
		if (state == 6 && index < itemCount) {
			graphics.setColor(65280);
			for (int i = 0; i < GameDataLoader.dorpInfoB[record[index]].length; i++) {
				HudRenderer.drawFontGlyph(graphics, GameDataLoader.dorpInfoB[record[index]][i], -1, i % 16 * 12 + 223,
						i / 16 * 12 + 228);
			}
		}
		drawGold(graphics);
	}

	/**
	 * States 1 to 4 start with cursorX 0; state 5 opens GameMenu with stageOrder immediately.
	 */
	private void setSystemState(final int newState) {
		state = newState;
		switch (newState) {
		case 1:
		case 2:
		case 3:
		case 4:
			cursorX = 0;
			break;
		case 5:
			GameMenu.getInstance().open(GameMenu.stageOrder, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the hero sprite playing the hkfThird row of the selected entry inside a clip beside
	 * the list, and below it the hkfFirst names with scrolling. The animation walks through the
	 * steps of that row: each time the frame counter reaches the last frame of the current action,
	 * it restarts at frame 0 and moves to the next step, wrapping at the end of the row.
	 */
	private void drawSequencePage(final Graphics graphics) {
		hideCorners = true;
		drawTabs(graphics, 3);
		drawWindow(graphics, new short[] { 8, -120, 64, 236, 74, 2, 3, 2, 0 });
		drawWindow(graphics, new short[] { 8, 0, -96, 110, 150, 2, 3, 2, 0 });

		if (index < GameDataLoader.hkfThird.length) {
			HudRenderer.setClipEnabled(true);
			HudRenderer.setClipRect(326, 101, 96, 114);
			selectedPage = index;
			final Sprite sprite = GameScene.units[GameScene.heroIndex];
			// Each step is four shorts; a row of 12 shorts therefore holds 3 steps.
			final short action = GameDataLoader.hkfThird[selectedPage][animFrame << 2];
			if (Sprite.frameIndex >= sprite.getSequenceLength(action) - 1) {
				Sprite.frameIndex = 0;
				if (++animFrame >= GameDataLoader.hkfThird[selectedPage].length >> 2) {
					animFrame = 0;
				}
			}
			sprite.drawCycle(graphics, GameDataLoader.hkfThird[selectedPage][animFrame << 2], 360, 180);
			HudRenderer.setClipEnabled(false);
		}
		drawScrollBar(graphics, 150, index, itemCount - 1, 203, 85);
		for (byte b = 0; b < visibleRows; b++) {
			drawStyledBox(graphics, 28, 210, b * 30 + 85, 107, 29, true);
			if (scrollOffset + b >= itemCount) {
				break;
			}
			if (state == 4 && index == scrollOffset + b) {
				drawStyledBox(graphics, 27, 210, b * 30 + 85, 107, 29, true);
			}
			if (state == 4 && index == scrollOffset + b) {
				graphics.setColor(16705972);
				HudRenderer.drawGlyphRow(graphics, GameDataLoader.hkfFirst[scrollOffset + b], -1, 220, b * 30 + 100, 1);
			} else {
				graphics.setColor(10385735);
				HudRenderer.drawGlyphRow(graphics, GameDataLoader.hkfFirst[scrollOffset + b], 5, 220, b * 30 + 100, 1);
			}
		}
		if (state == 4) {
			graphics.setColor(65280);
			HudRenderer.drawGlyphRow(graphics, GameDataLoader.hkfFirst[index], -1, 213, 257, 0);
			HudRenderer.drawGlyphRow(graphics, GameDataLoader.hkfSecond[index], -1, 213, 305, 0);
			keyTiles.drawCycle(graphics, 275, 297, index + 13);
		}
	}

	/**
	 * Sets the bag subState. Entering the grid moves the cursor back to the first cell if it
	 * points past the items, and an empty grid falls back to subState 0 through the recursive
	 * call. Every change ends with GameState.hero.refreshStats().
	 */
	private void setBagState(final int subState) {
		this.subState = subState;
		switch (subState) {
		case 1:
			if (cursorX * 6 + cursorY >= itemCount) {
				cursorX = 0;
				cursorY = 0;
			}
			if (itemCount <= 0) {
				setBagState(0);
				return;
			}
			break;
		case 2:
			choiceIndex = 0;
			break;
		case 5:
			quantity = 0;
			secondQuantity = 0;
			break;
		case 6:
			quantity = 1;
			break;
		default:
			break;
		}
		GameState.hero.refreshStats();
	}

	/**
	 * Lists visibleRows achievement names from texts[11] with the selected one highlighted, and
	 * draws that entry's current pair from statIcons, thresholds and rankIndex. rankIndex must be
	 * current: update recomputes it on each move, but preparePage(5) only computes kind 0.
	 */
	private void drawAchievementPage(final Graphics graphics) {
		hideCorners = true;
		drawTabs(graphics, 4);
		for (int i = 0; i < visibleRows; i++) {
			drawStyledBox(graphics, 28, 203, i * 30 + 88, 113, 29, false);
			if (state == 5 && index == scrollOffset + i) {
				drawStyledBox(graphics, 27, 203, i * 30 + 88, 113, 30, false);
				graphics.setColor(16705972);
				HudRenderer.drawGlyphRow(graphics, texts[11][index], -1, 258, i * 30 + 103, 2);
			} else {
				graphics.setColor(10385735);
				HudRenderer.drawGlyphRow(graphics, texts[11][scrollOffset + i], 5, 258, i * 30 + 103, 2);
			}
		}
		drawStyledBox(graphics, 28, 319, 88, 113, 210, true);
		if (state == 5) {
			switch (index) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4: {
				graphics.setColor(65280);
				HudRenderer.drawGlyphRow(graphics, statIcons[index][rankIndex[index] << 1], -1, 336, 105, 0);
				graphics.setColor(6965292);
				HudRenderer.drawGlyphRow(graphics, texts[10][0], -1, 336, 120, 0);
				// The target is the threshold of the shown pair, and the reward is its bonus at
				// odd index 2k + 1.
				HudRenderer.drawNumber(graphics, thresholds[index][rankIndex[index] << 1], 400, 122, 1, 20);
				HudRenderer.drawGlyphRow(graphics, texts[1][21], 1, 394, 120, 0);
				int current;
				switch (index) {
				case 0:
					current = killCount;
					break;
				case 1:
					current = bossCount;
					break;
				case 2:
					current = chestCount;
					break;
				case 3:
					current = trophyCount > 10000 ? 10000 : trophyCount;
					break;
				case 4:
					current = GameState.artifactSlots[5] <= 0 ? 0 : GameState.artifactSlots[5];
					break;
				default:
					current = 0;
					break;
				}
				HudRenderer.drawNumber(graphics, current, 393, 122, 1, 24);
				HudRenderer.drawGlyphRow(graphics, texts[10][1], -1, 327, 135, 0);
				HudRenderer.drawNumber(graphics, thresholds[index][(rankIndex[index] << 1) + 1], 392, 150, 1, 20);
				for (int i = 0; i < statIcons[index][(rankIndex[index] << 1) + 1].length; i++) {
					HudRenderer.drawFontGlyph(graphics, statIcons[index][(rankIndex[index] << 1) + 1][i], -1,
							i % 8 * 12 + 327, i / 8 * 15 + 180);
				}
				break;
			}
			// Kind 5 compares against achievementScore, which computeScores fills when the cursor
			// reaches row 5.
			case 5:
				graphics.setColor(65280);
				HudRenderer.drawGlyphRow(graphics, statIcons[index][rankIndex[index] << 1], -1, 336, 105, 0);
				graphics.setColor(6965292);
				HudRenderer.drawGlyphRow(graphics, texts[10][0], -1, 336, 122, 0);
				HudRenderer.drawNumber(graphics, thresholds[index][rankIndex[index] << 1], 398, 137, 1, 20);
				HudRenderer.drawGlyphRow(graphics, texts[1][21], 1, 394, 135, 0);
				HudRenderer.drawNumber(graphics, achievementScore, 394, 137, 1, 24);
				for (int i = 0; i < statIcons[index][(rankIndex[index] << 1) + 1].length; i++) {
					HudRenderer.drawFontGlyph(graphics, statIcons[index][(rankIndex[index] << 1) + 1][i], -1,
							i % 8 * 12 + 327, i / 8 * 15 + 180);
				}
				break;
			case 6:
				graphics.setColor(65280);
				// Row 6 shows three fixed headings and glyph texts from tTableA and tTableB, each
				// followed by a value from bonusLevels and a constant number.
				HudRenderer.drawGlyphRow(graphics, GameDataLoader.tTableA[0], -1, 330, 105, 0);
				HudRenderer.drawGlyphRow(graphics, GameDataLoader.tTableA[1], -1, 330, 147, 0);
				HudRenderer.drawGlyphRow(graphics, GameDataLoader.tTableA[2], -1, 330, 189, 0);
				graphics.setColor(6965292);
				for (int i = 0; i < GameDataLoader.tTableB[0].length; i++) {
					HudRenderer.drawFontGlyph(graphics, GameDataLoader.tTableB[0][i], -1, i % 8 * 12 + 327, i / 8 * 15 + 118);
				}
				HudRenderer.drawNumber(graphics, bonusLevels[0], 373, 134, 1, 24);
				HudRenderer.drawGlyphRow(graphics, texts[1][21], 1, 373, 132, 0);
				HudRenderer.drawNumber(graphics, 9, 383, 134, 1, 20);
				for (int i = 0; i < GameDataLoader.tTableB[1].length; i++) {
					HudRenderer.drawFontGlyph(graphics, GameDataLoader.tTableB[1][i], -1, i % 8 * 12 + 327, i / 8 * 15 + 160);
				}
				HudRenderer.drawNumber(graphics, bonusLevels[1], 373, 176, 1, 24);
				HudRenderer.drawGlyphRow(graphics, texts[1][21], 1, 373, 174, 0);
				HudRenderer.drawNumber(graphics, 9, 383, 176, 1, 20);
				for (int i = 0; i < GameDataLoader.tTableB[2].length; i++) {
					HudRenderer.drawFontGlyph(graphics, GameDataLoader.tTableB[2][i], -1, i % 8 * 12 + 327, i / 8 * 15 + 204);
				}
				HudRenderer.drawNumber(graphics, bonusLevels[2], 377, 220, 1, 24);
				HudRenderer.drawGlyphRow(graphics, texts[1][21], 1, 377, 218, 0);
				HudRenderer.drawNumber(graphics, 13, 383, 220, 1, 20);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Plays a fixed hero action for the selected skill row (rows 0 to 4; any other row plays
	 * action 0) and draws the skill list with level markers. subState 1 adds the shortcut bar and
	 * subState 2 the upgrade cost popup.
	 */
	private void drawSkillPage(final Graphics graphics) {
		drawTabs(graphics, 2);
		drawWindow(graphics, new short[] { 8, 0, -96, 110, 150, 2, 3, 2, 0 });
		if (index < itemCount) {
			HudRenderer.setClipEnabled(true);
			HudRenderer.setClipRect(323, 88, 105, 144);
			if (GameState.hero != null) {
				int action;
				switch (index) {
				case 0:
					action = 65;
					break;
				case 1:
					action = 7;
					break;
				case 2:
					action = 68;
					break;
				case 3:
					action = 78;
					break;
				case 4:
					action = 73;
					break;
				default:
					action = 0;
					break;
				}
				GameState.hero.drawCycle(graphics, action, 377, 212);
			}
			HudRenderer.setClipEnabled(false);
		}
		switch (subState) {
		case 0:
		case 1:
		case 2:
			drawWindow(graphics, new short[] { 8, -120, 64, 236, 74, 2, 3, 2, 0 });
			drawScrollBar(graphics, 150, index, itemCount - 1, 203, 85);
			for (byte b = 0; b < visibleRows; b++) {
				drawStyledBox(graphics, 28, 210, b * 30 + 85, 107, 29, true);
				if (state == 3 && index == scrollOffset + b) {
					drawStyledBox(graphics, 27, 210, b * 30 + 85, 107, 30, true);
				}
				if (state == 3 && index == scrollOffset + b) {
					graphics.setColor(16705972);
					HudRenderer.drawGlyphRow(graphics, GameDataLoader.hsFirst[record[index]], -1, 220, b * 30 + 100, 1);
				} else {
					graphics.setColor(10385735);
					HudRenderer.drawGlyphRow(graphics, GameDataLoader.hsFirst[scrollOffset + b], 5, 220, b * 30 + 100, 1);
				}
				// Part 53 marks skills below level 5, and part 54 marks the capped ones.
				if (GameState.skillLevels[scrollOffset + b] < 5) {
					uiTiles.drawPartsAt(graphics, 53, 285, b * 30 + 90);
				} else {
					uiTiles.drawPartsAt(graphics, 54, 285, b * 30 + 90);
				}
			}
			if (state == 3) {
				graphics.setColor(65280);
				for (int i = 0; i < GameDataLoader.hsSecond[record[index]].length; i++) {
					HudRenderer.drawFontGlyph(graphics, GameDataLoader.hsSecond[record[index]][i], -1, i % 16 * 13 + 213,
							i / 16 * 13 + 257);
				}
			}
			break;
		default:
			break;
		}
		switch (subState) {
		case 1:
			drawShortcutBar(graphics, 110, cursorY);
			break;
		case 2:
			drawStyledBox(graphics, 28, 256, 130, 128, 100, true);
			drawPopupFrame(graphics, 256, 130, 128, 100);
			graphics.setColor(16705972);
			HudRenderer.drawGlyphRow(graphics, texts[3][10], -1, 273, 148, 0);
			// The upgrade cost is the current level times hsThird field 7, the same product update
			// charges. Example: level 2 with a field 7 of 300 costs 600.
			HudRenderer.drawNumber(graphics, GameState.skillLevels[record[index]] * GameDataLoader.hsThird[record[index]][7],
					333, 150, 1, 0);
			HudRenderer.drawGlyphRow(graphics, texts[3][13], -1, 290, 165, 0);
			break;
		default:
			break;
		}
		drawGold(graphics);
	}

	/**
	 * Draws the 6 by 3 bag grid, the equipment slots, the selected item's stats and then the popup
	 * for the current subState. slots holds (x, y) pairs for GameState.equipped[2] to [6]; index 6
	 * selects the centre slot at (243, 123).
	 */
	private void drawBagPage(final Graphics graphics) {
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 3; j++) {
				drawBox(graphics, new short[] { 8, (short) (i * 41 + 190 - 320), (short) (j * 41 + 210 - 180), 40, 40,
						2, 3, 2, 0 }, false);
			}
		}
		drawScrollBar(graphics, 122, index, itemCount, 442, 209);
		final int[] slots = { 243, 81, 201, 123, 285, 123, 209, 165, 276, 165 };
		// the equipment view is skipped for popups 7 and 10 unless one was just closed
		drawContent: {
			// The labelled breaks choose how much gets drawn. subState 0 draws the slot highlight
			// and falls through; 1 skips to the grid highlight; 2 to 6, 8 and 9 skip both
			// highlights; any other subState skips the whole view unless popupClosed was set.
			bagCursor: {
				slotCursor: {
					switch (subState) {
					case 0:
						break;
					case 1:
						break slotCursor;
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 8:
					case 9:
						break bagCursor;
					default:
						if (popupClosed) {
							popupClosed = false;
							break;
						}
						break drawContent;
					}
					if (state != 0) {
						if (index == 6) {
							drawStyledBox(graphics, 27, 243, 123, 40, 40, false);
						} else {
							drawStyledBox(graphics, 27, slots[index << 1], slots[(index << 1) + 1] - 1, 42, 42, false);
						}
					}
				}
				if (subState == 1 && itemCount > 0) {
					// cursorX is capped at gridRows - 1 here because the grid scrolls, and the
					// cursor row is never drawn below the last visible row.
					drawStyledBox(graphics, 27, cursorY * 41 + 190, (cursorX < gridRows ? cursorX : gridRows - 1) * 41 + 210, 42, 42, false);
				}
			}
			drawTabs(graphics, 1);
			for (int i = 0; i < slots.length >> 1; i++, i = (byte) i) {
				final int x = slots[i << 1];
				final int y = slots[(i << 1) + 1];
				drawItemIcon(graphics, GameState.equipped[i + 2][0], GameState.equipped[i + 2][1], x, y);
			}
			uiTiles.drawPartsAt(graphics, 19, 249, 129);
			// The scroll keeps the cursor row as the last visible row once it passes the grid:
			// gridRows 3 and cursorX 5 give scrollOffset 3, showing rows 3 to 5.
			scrollOffset = cursorX >= gridRows ? cursorX - gridRows + 1 : 0;
			for (byte col = 0; col < gridColumns; col++) {
				for (byte row = 0; row < gridRows; row++) {
					final int x = col * 41 + 190;
					final int y = row * 41 + 210;
					// index picks the category, items[index + 2], and the cell is (scrollOffset +
					// row) * gridColumns + col.
					if ((scrollOffset + row) * gridColumns + col < itemCount) {
						drawItemSlot(graphics, GameState.items[index + 2][(scrollOffset + row) * gridColumns + col][0],
								GameState.items[index + 2][(scrollOffset + row) * gridColumns + col][1],
								GameState.items[index + 2][(scrollOffset + row) * gridColumns + col][2], x, y);
					}
				}
			}
			short[] detail = null;
			switch (subState) {
			case 0:
				// Categories 8 and 9 have no single equipped entry, so subState 0 shows no details
				// for them.
				if (index + 2 != 9 && index + 2 != 8) {
					detail = GameState.equipped[index + 2];
				}
				break;
			case 1:
				detail = GameState.items[index + 2][cursorX * gridColumns + cursorY];
				break;
			default:
				detail = record;
				break;
			}
			if (subState == 0 && (index + 2 == 9 || index + 2 == 8)) {
				selX = 0;
				detailValue = 0;
			} else {
				// [0] is the type, [1] the id, [3] the value passed to calcOffset, and [4] the
				// extra value kept in detailValue.
				selX = detail[0];
				selY = detail[1];
				itemLevel = detail[3];
				detailValue = detail[4];
			}
			if (selX != 0 && state != 0) {
				drawItemName(graphics, selX, selY, 363, 98, 0);
				graphics.setColor(6965292);
				// Item field 5 counts the stat pairs from field 6, and calcOffset adjusts each
				// base value by detail[3].
				for (int i = 0; i < GameData.itemDefs[selX][selY][5]; i++) {
					detailId = GameData.itemDefs[selX][selY][(i << 1) + 6];
					HudRenderer.drawGlyphRow(graphics, texts[2][detailId], -1, 353, (i + 2) * 15 + 98, 0);
					HudRenderer.drawNumber(graphics,
							GameData.calcOffset(detailId, GameData.itemDefs[selX][selY][(i << 1) + 7], itemLevel),
							389, (i + 2) * 15 + 100, 1, 0);
				}
				// Field 1 of the item is the value update compares with GameState.level before
				// equipping; type 8 items do not show it.
				if (selX != 8) {
					graphics.setColor(6965292);
					HudRenderer.drawGlyphRow(graphics, texts[1][15], -1, 353, 113, 0);
					HudRenderer.drawNumber(graphics, GameData.itemDefs[selX][selY][1], 408, 115, 1, 0);
				}
			}
			if (subState == 0 && state != 0) {
				if (index == 6) {
					graphics.setColor(16711680);
					graphics.drawRect(243, 123, 40, 40);
				} else {
					graphics.setColor(16711680);
					graphics.drawRect(slots[index << 1], slots[(index << 1) + 1] - 1, 42, 42);
				}
			}
			if (subState == 1) {
				graphics.setColor(16711680);
				graphics.drawRect(cursorY * 41 + 190, cursorX * 41 + 210, 42, 42);
			}
		}
		switch (subState) {
		case 2:
			// The popup grows with the option count n: its top is at 168 - 12n, its height is 24n
			// + 25, and option b is centred at 180 - 12n + 24b + 12. Example: three options give a
			// box 97 pixels tall starting at y 132.
			drawStyledBox(graphics, 28, 256, 168 - actionOptions[amount].length * 12, 128,
					actionOptions[amount].length * 24 + 25, true);
			drawPopupFrame(graphics, 256, 168 - actionOptions[amount].length * 12, 128,
					actionOptions[amount].length * 24 + 25);
			drawStyledBox(graphics, 25, 300, 180 - actionOptions[amount].length * 12 + choiceIndex * 24, 40, 24, true);
			for (byte b = 0; b < actionOptions[amount].length; b++) {
				graphics.setColor(b == choiceIndex ? 16705972 : 10385735);
				HudRenderer.drawGlyphRow(graphics, texts[5][actionOptions[amount][b] - 3], -1, 320,
						180 - actionOptions[amount].length * 12 + b * 24 + 12, 2);
			}
			break;
		case 5:
			drawShortcutBar(graphics, 113, quantity);
			break;
		case 6:
			if (!GameScene.messageOpen) {
				drawStyledBox(graphics, 28, 256, 126, 128, 111, true);
				drawPopupFrame(graphics, 256, 126, 128, 111);
				graphics.setColor(6965292);
				HudRenderer.drawGlyphRow(graphics, texts[3][2], -1, 320, 156, 3);
				drawItemName(graphics, record[0], record[1], 320, 170, 3);
				graphics.setColor(6965292);
				HudRenderer.drawGlyphRow(graphics, texts[3][3], -1, 282, 176, 0);
				HudRenderer.drawGlyphRow(graphics, texts[3][4], -1, 282, 192, 0);
				graphics.setColor(16711680);
				HudRenderer.drawArrow(graphics, 320, 176, 5, 0);
				HudRenderer.drawArrow(graphics, 365, 176, 5, 1);
				HudRenderer.drawNumber(graphics, quantity, 344, 182, 1, 3);
				// The sale price is item field 2 times 5 per unit, the same rate update credits.
				final int unitPrice = GameData.itemDefs[record[0]][record[1]][2] * 5;
				HudRenderer.drawNumber(graphics, quantity * unitPrice, 354, 197, 1, 3);
			}
			break;
		case 8: {
			drawStyledBox(graphics, 25, 216, 56, 208, 248, true);
			drawPopupFrame(graphics, 216, 56, 208, 248);
			uiTiles.drawPartsAt(graphics, 17, 257, 113);
			drawItemIcon(graphics, record[0], record[1], 257, 113);
			drawItemName(graphics, record[0], record[1], 280, 100, 0);
			graphics.setColor(16705972);
			HudRenderer.drawGlyphRow(graphics, texts[6][0], -1, 250, 136, 0);
			// record[3] and record[3] + 1 show the change the upgrade makes, and each stat is
			// printed at both values.
			HudRenderer.drawNumber(graphics, record[3], 310, 138, 1, 0);
			HudRenderer.drawNumber(graphics, record[3] + 1, 334, 138, 1, 0);
			HudRenderer.drawGlyphRow(graphics, texts[6][1], -1, 250, 150, 0);
			HudRenderer.drawNumber(graphics, GameData.calcUpgradeCost(record[0], record[1], record[3] + 1), 310, 152, 1, 0);
			drawStyledBox(graphics, 0, 245, 166, 150, 108, true);
			graphics.setColor(6965292);
			for (byte b = 0; b < GameData.itemDefs[record[0]][record[1]][5]; b++) {
				HudRenderer.drawGlyphRow(graphics, texts[2][GameData.itemDefs[record[0]][record[1]][(b << 1) + 6]], -1, 251,
						b * 14 + 172, 0);
				HudRenderer.drawNumber(graphics,
						GameData.calcOffset(GameData.itemDefs[record[0]][record[1]][(b << 1) + 6],
								GameData.itemDefs[record[0]][record[1]][(b << 1) + 7], record[3]),
						298, b * 14 + 174, 1, 17);
				HudRenderer.drawNumber(graphics,
						GameData.calcOffset(GameData.itemDefs[record[0]][record[1]][(b << 1) + 6],
								GameData.itemDefs[record[0]][record[1]][(b << 1) + 7], record[3] + 1),
						356, b * 14 + 174, 1, 17);
			}
			break;
		}
		case 9: {
			drawStyledBox(graphics, 25, 216, 56, 208, 248, true);
			drawPopupFrame(graphics, 216, 56, 208, 248);
			uiTiles.drawPartsAt(graphics, 17, 257, 113);
			drawItemIcon(graphics, record[0], record[1], 257, 113);
			drawItemName(graphics, record[0], record[1], 280, 100, 0);
			graphics.setColor(16705972);
			HudRenderer.drawGlyphRow(graphics, texts[6][2], -1, 250, 136, 0);
			HudRenderer.drawNumber(graphics, record[4], 310, 138, 1, 0);
			HudRenderer.drawNumber(graphics, record[4] + 1, 334, 138, 1, 0);
			HudRenderer.drawGlyphRow(graphics, texts[6][3], -1, 250, 150, 0);
			// Cost at the next value of record[4], from GameData.calcPrice.
			HudRenderer.drawNumber(graphics, GameData.calcPrice(record[0], record[1], record[4] + 1), 310, 152, 1, 0);
			break;
		}
		case 10: {
			drawStyledBox(graphics, 25, 232, 76, 176, 208, true);
			drawPopupFrame(graphics, 232, 76, 176, 208);
			uiTiles.drawPartsAt(graphics, 17, 257, 113);
			drawItemIcon(graphics, record[0], record[1], 257, 113);
			drawItemName(graphics, record[0], record[1], 280, 100, 0);
			// Keeps the selected gem row visible in a two-row view: the offset is quantity - 1, no
			// lower than 0 and no higher than rows - 2. Example: 10 gems make 3 rows, so selecting
			// row 2 gives offset 1 and shows rows 1 and 2.
			scrollOffset = (scrollOffset = quantity - 1) <= 0 ? 0
					: scrollOffset > (gemCount + 3) / 4 - 2 && (gemCount + 3) / 4 - 2 >= 0 ? (gemCount + 3) / 4 - 2
							: scrollOffset;
			final int current = quantity;
			final int rows = gemCount + 3 >> 2;
			drawStyledBox(graphics, 5, 252, 140, 136, 72, true);
			drawScrollBar(graphics, 66, current, rows, 237, 143);
			for (byte row = 0; row < 2; row++) {
				for (byte col = 0; col < 4; col++) {
					uiTiles.drawPartsAt(graphics, 17, (col << 5) + 272, (row << 5) + 160);
					if ((scrollOffset + row << 2) + col < gemCount) {
						drawItemSlot(graphics, 8, GameState.items[8][gemIndices[(scrollOffset + row << 2) + col]][1],
								GameState.items[8][gemIndices[(scrollOffset + row << 2) + col]][2], (col << 5) + 272,
								(row << 5) + 160);
					}
					if (quantity == scrollOffset + row && col == 0) {
						drawStyledBox(graphics, 100, (col << 5) + 272, (row << 5) + 160, 30, 30, true);
					}
				}
			}
			drawStyledBox(graphics, 0, 252, 213, 136, 42, true);
			// The detail box shows the first gem of the selected row, gemIndices[quantity * 4].
			detailId = GameState.items[8][gemIndices[quantity << 2]][1];
			drawItemName(graphics, 8, detailId, 257, 219, 0);
			graphics.setColor(6965292);
			for (int i = 0; i < GameData.itemDefs[8][detailId][5]; i++) {
				detailValue = GameData.itemDefs[8][detailId][(i << 1) + 6];
				HudRenderer.drawGlyphRow(graphics, texts[2][detailValue], -1, ((i & 1) << 6) + 257, (i >> 1) * 13 + 236, 0);
				HudRenderer.drawNumber(graphics, GameData.itemDefs[8][detailId][(i << 1) + 7], ((i & 1) << 6) + 283,
						(i >> 1) * 13 + 236, 1, 0);
			}
			break;
		}
		default:
			break;
		}
		drawGold(graphics);
	}

	/**
	 * Draws the gold icon and GameState.gold at the bottom of the screen.
	 */
	private static void drawGold(final Graphics graphics) {
		uiTiles.drawCycle(graphics, 300, 330, 0);
		HudRenderer.drawNumber(graphics, GameState.gold, 310, 328, 1, 6);
	}

	/**
	 * Key 1 raises BgmPlayer.volume up to 8 and key 2 lowers it down to 0; each change replays
	 * BgmPlayer.musicId.
	 */
	public static void updateVolume() {
		if (GameCanvas.consumeKey(1)) {
			if (BgmPlayer.volume < 8) {
				++BgmPlayer.volume;
				BgmPlayer.play(BgmPlayer.musicId);
			}
		} else if (GameCanvas.consumeKey(2) && BgmPlayer.volume > 0) {
			--BgmPlayer.volume;
			BgmPlayer.play(BgmPlayer.musicId);
		}
	}

	/**
	 * Draws hero values and three bars whose filled width comes from a clip of value * 104 /
	 * maximum pixels over the full bar part. Example: 30 of 120 hit points show 26 pixels.
	 */
	private void drawStatusPage(final Graphics graphics) {
		hideCorners = true;
		drawTabs(graphics, 0);

		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < texts[1][i + 17].length; ++j) {
				HudRenderer.drawFontGlyph(graphics, texts[1][i + 17][j], 3, j * 5 + 302, i * 38 + 85);
			}
		}

		HudRenderer.drawGlyphRow(graphics, texts[1][4], 3, 220, 229, 0);
		HudRenderer.drawNumber(graphics, GameState.hero.getStat((byte) 8), 283, 231, 1, 24);
		HudRenderer.drawGlyphRow(graphics, texts[1][8], 3, 344, 229, 0);
		HudRenderer.drawNumber(graphics, GameState.hero.getStat((byte) 11), 407, 231, 1, 24);
		HudRenderer.drawNumber(graphics, GameState.level, 362, 89, 1, 24);

		for (int j = 0; j < 3; ++j) {
			HudRenderer.drawGlyphAligned(graphics, 0, 312, j * 25 + 105, 5, 10);
		}

		HudRenderer.setClipEnabled(true);

		HudRenderer.drawGlyphRow(graphics, texts[1][21], 1, 371, 108, 0);
		HudRenderer.drawNumber(graphics, GameState.hero.hp, 369, 114, 5, 10);
		HudRenderer.drawNumber(graphics, GameState.hero.getStat((byte) 7), 377, 114, 5, 6);
		HudRenderer.setClipRect(322, 122, GameState.hero.hp * 104 / GameState.hero.getStat((byte) 7), 14);
		uiTiles.drawPartsAt(graphics, 9, 320, 180);

		HudRenderer.drawGlyphRow(graphics, texts[1][21], 1, 371, 144, 0);
		HudRenderer.drawNumber(graphics, GameState.energy, 369, 150, 5, 10);
		HudRenderer.drawNumber(graphics, GameState.maxEnergy, 377, 150, 5, 6);
		HudRenderer.setClipRect(324, 159, GameState.energy * 104 / GameState.maxEnergy, 14);
		uiTiles.drawPartsAt(graphics, 10, 320, 180);

		HudRenderer.drawGlyphRow(graphics, texts[1][21], 1, 371, 180, 0);
		HudRenderer.drawNumber(graphics, GameState.experience, 369, 186, 5, 10);
		HudRenderer.drawNumber(graphics, GameState.nextLevelCost(), 377, 186, 5, 6);
		HudRenderer.setClipRect(322, 193, GameState.experience * 104 / GameState.nextLevelCost(), 14);
		uiTiles.drawPartsAt(graphics, 11, 320, 180);

		// Skill points are the levels above 1, summed over the first five skills. The bar is 8
		// pixels per point, so 20 points (all five skills at level 5) fill 160 pixels, with
		// dividers every 16 pixels.
		int skillPoints = 0;
		for (int k = 0; k < 5; ++k) {
			skillPoints += GameState.skillLevels[k] - 1;
		}

		HudRenderer.setClipRect(258, 293, skillPoints * 160 / 20, 12);
		uiTiles.drawPartsAt(graphics, 52, 320, 180);

		for (int l = 1; l < 10; ++l) {
			graphics.setColor(4206357);
			graphics.drawLine((l << 4) + 258, 294, (l << 4) + 258, 304);
			graphics.setColor(9733729);
			graphics.drawLine((l << 4) + 257, 294, (l << 4) + 257, 304);
		}

		drawStyledBox(graphics, 28, 205, 250, 229, 30, false);
		HudRenderer.drawGlyphRow(graphics, texts[2][9], 3, 220, 259, 0);
		HudRenderer.drawNumber(graphics, GameState.hero.getStat((byte) 9), 283, 261, 1, 24);
		HudRenderer.setClipEnabled(false);
		drawGold(graphics);
	}

	/**
	 * Creates the single instance on the first call and runs init on it, which loads its tables
	 * and sprites.
	 */
	public static GameScreen getInstance() {
		if (GameScreen.instance == null) {
			(GameScreen.instance = new GameScreen()).init();
		}
		return GameScreen.instance;
	}

	/**
	 * Forces the next paint and marks a scene as pending.
	 */
	public static void resetFlags() {
		needsRedraw = true;
		pendingScene = true;
	}

	/**
	 * Recomputes every achievement bonus: kinds 0 to 2 into the box scores, then trophies and the
	 * weapon level, all summed into achievementScore, which is then ranked against thresholds[5].
	 * Each sumRankBonus call also writes rankIndex for its kind, replacing what computeRank stored
	 * for kinds 0 to 5. Example: a box total of 12, weapon bonus 5 and trophy bonus 3 give 20.
	 */
	private void computeScores() {
		achievementScore = 0;
		boxScoreTotal = 0;
		boxScoreC = (boxScoreB = (boxScoreA = 0));

		boxScoreA = sumRankBonus(thresholds[0], killCount, 0);
		boxScoreB = sumRankBonus(thresholds[1], bossCount, 1);
		boxScoreC = sumRankBonus(thresholds[2], chestCount, 2);
		boxScoreTotal = boxScoreA + boxScoreB + boxScoreC;

		System.out.println(" boxScore : " + boxScoreTotal);
		computeTrophyScore();
		computeUpgradeScore();
		achievementScore = boxScoreTotal + equipScore + trophyScore;

		System.out.println(" ac_Score : " + achievementScore);
		sumRankBonus(thresholds[5], achievementScore, 5);
	}

	/**
	 * Returns to the tab bar on page 0 with every cursor cleared.
	 */
	private void resetCursor() {
		this.state = 0;
		this.subState = 0;
		this.page = 0;
		this.index = 0;
		this.cursorX = 0;
		this.cursorY = 0;
		this.amount = 0;
		this.choiceIndex = 0;
	}

	/**
	 * Clears the cursor and scroll but keeps state and page; used when switching tabs.
	 */
	private void resetSelection() {
		this.subState = 0;
		this.index = 0;
		this.cursorX = 0;
		this.cursorY = 0;
		this.amount = 0;
		this.choiceIndex = 0;
		this.cursorRow = 0;
		scrollOffset = 0;
	}

	/**
	 * The weapon level is read as 0 when it is not positive.
	 */
	private static void computeUpgradeScore() {
		equipScore = 0;
		equipScore = sumRankBonus(thresholds[4], (GameState.artifactSlots[5] > 0) ? GameState.artifactSlots[5]
				: 0, 4);
	}

	private static void computeTrophyScore() {
		trophyScore = 0;
		trophyScore = sumRankBonus(thresholds[3],
				(trophyCount <= 10000) ? trophyCount : 10000, 3);
	}

	/**
	 * Steps selectedPage with key 2 or 1, wrapping over hkfThird, and restarts the animation. Key
	 * 8192 clears pendingScene, but only in a frame where consuming key 4112 failed. Always
	 * returns -1.
	 */
	public final int updateActionViewer() {
		if (GameCanvas.keyState != 0) {
			needsRedraw = true;
		}
		if (GameCanvas.consumeKey(2)) {
			selectedPage = ((--selectedPage < 0) ? (GameDataLoader.hkfThird.length - 1) : selectedPage);
			resetAnimation();
		} else if (GameCanvas.consumeKey(1)) {
			selectedPage = ((++selectedPage < GameDataLoader.hkfThird.length) ? selectedPage : 0);
			resetAnimation();
		} else if (!GameCanvas.consumeKey(4112) && GameCanvas.consumeKey(8192)) {
			pendingScene = false;
		}
		return -1;
	}

	/**
	 * Enters a state with a fresh cursor; the value is narrowed to a byte. State 0 asks the scene
	 * to redraw. State 3 with no skills falls back to 0; otherwise it starts with cursorX 1, the
	 * upgrade choice.
	 */
	public final void setState(final int n) {
		this.state = (byte) n;
		this.subState = 0;
		this.index = 0;
		this.cursorX = 0;
		this.cursorY = 0;
		this.amount = 0;
		this.choiceIndex = 0;
		switch (n) {
		case 0: {
			GameScene.requestRedraw();
			break;
		}
		case 3: {
			if (itemCount == 0) {
				setState(0);
				return;
			}
			this.cursorX = 1;
			break;
		}
		}
		needsRedraw = true;
	}

	/**
	 * type picks the currency (0 gold, 1 items) and list picks the row of GameDataLoader.shopData.
	 */
	public final void openShop(final int type, final int list) {
		menuType = type;
		shopType = list;
		itemCount = GameDataLoader.shopData[list].length;
		resetCursor();
		// showingTip stays true until updateShop's subState 0 consumes key 8192.
		GameScene.showingTip = true;
		subState = 0;
	}

	/**
	 * Draws the system menu for its state: 0 the entry list, 1 and 4 two-choice confirmations with
	 * different titles, 2 the volume bars, 3 the help text, and 5 the GameMenu popup.
	 */
	public final void paintSystemMenu(final Graphics graphics) {
		switch (this.state) {
		case 0: {
			final int selected = this.index;
			drawStyledBox(graphics, 28, 187, 44, 266, 272, true);
			drawPopupFrame(graphics, 187, 44, 266, 272);
			final int length = GameScreen.windowIcons.length;
			for (byte b = 0; b < length; ++b) {
				if (b == selected) {
					// Rows are spread over 171 pixels; with five entries they sit at y 104, 138,
					// 172, 206 and 240.
					uiTiles.drawPartsAt(graphics, 35, 320, b * 171 / GameScreen.windowIcons.length + 104);
				} else {
					uiTiles.drawPartsAt(graphics, 8, 320, b * 171 / GameScreen.windowIcons.length + 104);
				}
				if (GameScreen.windowIcons[b] == 5) {
					HudRenderer.drawGlyphRow(graphics, texts[7][GameScreen.windowIcons[b]], 0, 320,
							b * 171 / GameScreen.windowIcons.length + 105, 2);
				} else {
					HudRenderer.drawGlyphRow(graphics, texts[7][GameScreen.windowIcons[b]], 1, 320,
							b * 171 / GameScreen.windowIcons.length + 105, 2);
				}
			}
			break;
		}
		case 1: {
			final int cursor = this.cursorX;
			drawStyledBox(graphics, 28, 258, 138, 124, 96, true);
			HudRenderer.drawGlyphRow(graphics, texts[7][8], 0, 320, 159, 2);
			// The highlight sits 25 pixels lower for cursorX 1.
			drawStyledBox(graphics, 25, 305, cursor * 25 + 180 - 2, 30, 14, true);
			for (byte b = 0; b < 2; ++b) {
				graphics.setColor(cursor == b ? 16705972 : 10385735);
				HudRenderer.drawGlyphRow(graphics, texts[7][b + 9], -1, 320, b * 25 + 180 + 5, 2);
			}
			break;
		}
		case 2: {
			drawVolume(graphics);
			break;
		}
		case 3: {
			drawHelp(graphics, this.cursorX);
			break;
		}
		case 4: {
			final int cursor = this.cursorX;
			drawStyledBox(graphics, 28, 258, 138, 124, 96, true);
			HudRenderer.drawGlyphRow(graphics, texts[7][12], 0, 320, 159, 2);
			drawStyledBox(graphics, 25, 305, cursor * 25 + 180 - 2, 30, 14, true);
			for (byte b = 0; b < 2; ++b) {
				graphics.setColor(cursor == b ? 16705972 : 10385735);
				HudRenderer.drawGlyphRow(graphics, texts[7][b + 9], -1, 320, b * 25 + 180 + 5, 2);
			}
			break;
		}
		case 5: {
			GameMenu.getInstance().render(graphics);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Scrolls helpLines with scroll as the first line shown. The lines are plain strings, so they
	 * go through drawString in KeyMap.font instead of the glyph renderer.
	 */
	public final void drawHelp(final Graphics graphics, final int scroll) {
		byte b = 0;
		hideCorners = true;
		drawStyledBox(graphics, 28, 232, 76, 176, 208, true);
		drawPopupFrame(graphics, 232, 76, 176, 208);
		drawStyledBox(graphics, 25, 254, 120, 130, 135, true);
		drawScrollBar(graphics, 140, scroll, helpLines.length - 5, 240, 117);
		HudRenderer.drawGlyphRow(graphics, texts[7][7], 1, 307, 100, 0);
		graphics.setColor(16777215);
		for (; b < 5; b++) {
			if (b + scroll < helpLines.length) {
				graphics.setFont(KeyMap.font);
				graphics.drawString(helpLines[b + scroll], 320, b * 25 + 128, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Draws four nested round rectangles, then the two corner parts; part 14 is skipped once when
	 * hideCorners is set, and the flag is cleared.
	 */
	public final void drawPopupFrame(final Graphics graphics, final int x, final int y,
			final int w, final int h) {
		graphics.setColor(16379069);
		graphics.drawRoundRect(x, y, w, h, 2, 2);
		graphics.setColor(13221005);
		graphics.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 2, 2);
		graphics.setColor(6378533);
		graphics.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 2, 2);
		graphics.setColor(4207364);
		graphics.drawRoundRect(x + 3, y + 3, w - 6, h - 6, 2, 2);
		if (!hideCorners) {
			uiTiles.drawPartsAt(graphics, 14, x + 4, y + h - 3);
		} else {
			hideCorners = false;
		}
		uiTiles.drawPartsAt(graphics, 15, x + w - 1 - 2, y + h - 2);
	}

	/**
	 * Draws the name at x 285 and the count 12 pixels after it, counting 12 pixels per glyph: a
	 * 4-glyph name puts the count at x 345.
	 */
	public final void drawItemNameWithCount(final Graphics graphics, final int type,
			final int id, final int x, final int y, final int count, final int anchor) {
		if (type != 0 && type < 9) {
			drawItemName(graphics, type, id, 285, y, 0);
			final int nameEnd = GameData.itemNames[type][id].length * 12 + 285;
			final int numberY = y + 6;
			final int numberX = nameEnd + 12;
			HudRenderer.drawGlyphAligned(graphics, 3, numberX, numberY, 1, 10);
			HudRenderer.drawNumber(graphics, count, numberX, numberY, 1, 6);
		}
	}

	/**
	 * Fills a box in one of the styles kept in paletteSets. Nested styles fill rings and then call
	 * back with the style held in their first element. Every such chain ends at a flat style or at
	 * a number that no case matches and so draws nothing, which keeps the recursion shallow.
	 */
	public final void drawStyledBox(final Graphics graphics, final int style, final int x,
			final int y, final int w, final int h, final boolean corners) {
		switch (style) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 14:
		case 18:
		case 21:
		case 24: {
			// Flat styles draw two 1-pixel lines across the top, then one fill per further colour
			// k, starting k rows down and inset k - 2 pixels at the sides. Example: style 0 has
			// five colours, so after the two lines it fills from y + 2, then from y + 3 inset 1,
			// then from y + 4 inset 2.
			graphics.setColor(GameScreen.paletteSets[style][0]);
			graphics.fillRect(x, y, w, 1);
			graphics.setColor(GameScreen.paletteSets[style][1]);
			graphics.fillRect(x, y + 1, w, 1);
			for (int k = 2; k < GameScreen.paletteSets[style].length; ++k) {
				graphics.setColor(GameScreen.paletteSets[style][k]);
				graphics.fillRect(k - 2 + x, y + k, w - (k - 2) * 2, h - k);
			}
			break;
		}
		case 4:
		case 5:
		case 7:
		case 13:
		case 20:
		case 22:
		case 23:
		case 25: {
			// The rings use colours 1 onward, then the style in element 0 fills the area left
			// inside them.
			for (int l = 0; l < GameScreen.paletteSets[style].length - 1; ++l) {
				graphics.setColor(GameScreen.paletteSets[style][l + 1]);
				graphics.fillRect(x + l, y + l, w - (l << 1), h - (l << 1));
			}
			this.drawStyledBox(graphics, GameScreen.paletteSets[style][0],
					x + (GameScreen.paletteSets[style].length - 1),
					y + (GameScreen.paletteSets[style].length - 1),
					w - (GameScreen.paletteSets[style].length - 1) * 2,
					h - (GameScreen.paletteSets[style].length - 1) * 2, true);
			break;
		}
		case 6: {
			// Style 6 draws a bevel: a base fill, edges along the top and left, edges along the
			// bottom and right, an inner fill with a line under its top, then further insets from
			// colour 5 on.
			graphics.setColor(GameScreen.paletteSets[style][0]);
			graphics.fillRect(x, y, w, h);
			graphics.setColor(GameScreen.paletteSets[style][1]);
			graphics.fillRect(x + 1, y + 1, w - 2, 1);
			graphics.fillRect(x + 1, y + 1, 1, h - 2);
			graphics.setColor(GameScreen.paletteSets[style][2]);
			graphics.fillRect(x + 2, y + h - 2, w - 3, 1);
			graphics.fillRect(x + w - 2, y + 2, 1, h - 3);
			graphics.setColor(GameScreen.paletteSets[style][3]);
			graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
			graphics.setColor(GameScreen.paletteSets[style][4]);
			graphics.fillRect(x + 4, y + 4, w - 8, 1);
			for (int i = 5; i < GameScreen.paletteSets[style].length; ++i) {
				graphics.setColor(GameScreen.paletteSets[style][i]);
				graphics.fillRect(i - 5 + x + 3, y + 3 + (i - 5), w - (i - 5) * 2 - 6, h - 6 - (i - 5));
			}
			break;
		}
		case 8:
		case 9: {
			// One 1-pixel stripe per colour from the top; h is not read, so the box is as tall as
			// its colour count.
			for (int i = 0; i < GameScreen.paletteSets[style].length; ++i) {
				graphics.setColor(GameScreen.paletteSets[style][i]);
				graphics.fillRect(x, y + i, w, 1);
			}
			break;
		}
		case 10:
		case 11:
		case 12: {
			// Each row starts one pixel further left than the row above, giving a slanted band; a
			// width of 0 or less draws nothing.
			if (w > 0) {
				for (int i = 0; i < GameScreen.paletteSets[style].length; ++i) {
					graphics.setColor(GameScreen.paletteSets[style][i]);
					graphics.drawLine(x + 5 - i, y + i, x - i + 4 + w, y + i);
				}
			}
			break;
		}
		case 15:
		case 16:
		case 17:
		case 19: {
			// Same ring-and-recurse as the nested styles, but inside an area that starts 7 pixels
			// lower and is 13 pixels shorter.
			final int innerY = y + 7;
			final int innerH = h - 13;
			for (int i = 0; i < GameScreen.paletteSets[style].length - 1; ++i) {
				graphics.setColor(GameScreen.paletteSets[style][i + 1]);
				graphics.fillRect(x + i, innerY + i, w - (i << 1), innerH - (i << 1));
			}
			this.drawStyledBox(graphics, GameScreen.paletteSets[style][0],
					x + (GameScreen.paletteSets[style].length - 1),
					innerY + (GameScreen.paletteSets[style].length - 1),
					w - (GameScreen.paletteSets[style].length - 1) * 2,
					innerH - (GameScreen.paletteSets[style].length - 1) * 2, true);
			break;
		}
		case 26: {
			this.drawStyledBox(graphics, GameScreen.paletteSets[style][0], x, y, w, h, true);
			break;
		}
		case 27: {
			for (int i = 0; i < GameScreen.paletteSets[style].length - 1; ++i) {
				graphics.setColor(GameScreen.paletteSets[style][i + 1]);
				graphics.fillRect(x + i, y + i, w - (i << 1), h - (i << 1));
			}
			this.drawStyledBox(graphics, GameScreen.paletteSets[style][0],
					x + (GameScreen.paletteSets[style].length - 1),
					y + (GameScreen.paletteSets[style].length - 1),
					w - (GameScreen.paletteSets[style].length - 1) * 2,
					h - (GameScreen.paletteSets[style].length - 1) * 2, true);
			break;
		}
		case 28: {
			// Converts back to centre-relative values because drawBox adds 320 and 180 again: x
			// 208 becomes -112 and comes back as 208. The tiled fill and colour indices 3, 2 and 0
			// are fixed.
			this.drawBox(graphics, new short[] { 8, (short) (x - 320), (short) (y - 180), (short) w, (short) h, 2, 3,
					2, 0 }, corners);
			break;
		}
		case 100: {
			graphics.setColor(16777215);
			// Styles 100 and 101 are outlines centred on (x, y) rather than anchored at the
			// top-left.
			graphics.drawRect(x - (w >> 1), y - (h >> 1), w - 1, h - 1);
			graphics.setColor(15914139);
			graphics.drawRect(x - (w >> 1) + 1, y - (h >> 1) + 1, w - 3, h - 3);
			break;
		}
		case 101: {
			graphics.setColor(38539);
			graphics.drawRect(x - (w >> 1), y - (h >> 1), w - 1, h - 1);
			graphics.setColor(7077876);
			graphics.drawRect(x - (w >> 1) + 1, y - (h >> 1) + 1, w - 3, h - 3);
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Fills the shared list state for page n; it has to run when a page is entered or its category
	 * changes, before the page draws or reads itemCount and record.
	 */
	public final void preparePage(final int n) {
		switch (n) {
		case 2: {
			setGrid(3, 6);
			itemCount = 0;
			// The bag count runs to the last slot of category index + 2 with a nonzero count, so
			// empty slots in the middle stay in the grid. Example: counts 3, 0, 5, 0, 0 give
			// itemCount 3.
			for (int i = GameState.items[this.index + 2].length - 1; i >= 0; --i) {
				if (GameState.items[this.index + 2][i][2] != 0) {
					itemCount = i + 1;
					break;
				}
			}
			scrollOffset = 0;
			this.cursorX = 0;
			this.cursorY = 0;
			break;
		}
		case 3: {
			GameScreen.visibleRows = 5;
			itemCount = 0;
			// Two passes over hsThird: the first counts unlocked skills to size record, and the
			// second stores their indices. A field 1 below 0 names a bit of skillUnlockBits (-2
			// tests bit 2, mask 4); otherwise field 1 is the level the hero must have reached.
			for (short i = 0; i < GameDataLoader.hsThird.length; ++i) {
				if (GameDataLoader.hsThird[i][1] < 0) {
					if ((GameState.skillUnlockBits & 1 << -GameDataLoader.hsThird[i][1]) != 0) {
						++itemCount;
					}
				} else if (GameDataLoader.hsThird[i][1] <= GameState.level) {
					++itemCount;
				}
			}
			this.record = new short[itemCount];
			itemCount = 0;
			for (short i = 0; i < GameDataLoader.hsThird.length; ++i) {
				if (GameDataLoader.hsThird[i][1] < 0) {
					if ((GameState.skillUnlockBits & 1 << -GameDataLoader.hsThird[i][1]) != 0) {
						this.record[itemCount] = i;
						++itemCount;
					}
				} else if (GameDataLoader.hsThird[i][1] <= GameState.level) {
					this.record[itemCount] = i;
					++itemCount;
				}
			}
			this.selX = 0;
			this.selY = 0;
			break;
		}
		case 4: {
			GameScreen.visibleRows = 5;
			itemCount = GameDataLoader.hkfThird.length;
			break;
		}
		case 5: {
			GameScreen.visibleRows = 7;
			itemCount = 7;
			computeRank(0);
			break;
		}
		case 6: {
			GameScreen.visibleRows = 4;
			itemCount = 0;
			// Indices start at 1, so entry 0 is never listed; variable values from 1 to 98 count
			// as active and -1 as finished.
			for (int i = 1; i < GameDataLoader.dorpInfoA.length; i++, i = (byte) i) {
				if ((GameDataLoader.variables[i] > 0 && GameDataLoader.variables[i] < 99) || GameDataLoader.variables[i] == -1) {
					++itemCount;
				}
			}
			this.record = new short[itemCount];
			final byte last = (byte) (GameDataLoader.dorpInfoA.length - 1);
			int filled = 0;
			// active quests first, finished ones after
			for (int i = last; i > 0; i--, i = (byte) i) {
				if (GameDataLoader.variables[i] > 0 && GameDataLoader.variables[i] < 99) {
					this.record[filled] = (short) i;
					filled++;
				}
			}
			// The finished entries follow, again from the highest index down.
			for (int i = (byte) (GameDataLoader.dorpInfoA.length - 1); i > 0; i--, i = (byte) i) {
				if (GameDataLoader.variables[i] == -1) {
					this.record[filled] = (short) i;
					filled++;
				}
			}
			break;
		}
		case 7: {
			setGrid(4, 6);
			itemCount = 0;
			// itemCount ends equal to shopData[0].length.
			for (int i = 0; i < GameDataLoader.shopData[0].length; ++i) {
				++itemCount;
			}
			break;
		}
		case 10: {
			// Scrolls the view so that the point at the stage rectangle plus the hero position
			// times 3/64 lands at (320, 196); posX 640 adds 30.
			this.selX = this.buttonRects[GameDataLoader.currentStage][0] - 320 + (GameState.hero.posX * 3 >> 6);
			this.selY = this.buttonRects[GameDataLoader.currentStage][1] - 196 + (GameState.hero.posY * 3 >> 6);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * While needsRedraw is set, splits layoutItems into rows for every page and rows for page + 1,
	 * draws both, then draws the page body chosen by page + 1 in state 0 or by state otherwise,
	 * and clears the flag.
	 */
	public final void paint(final Graphics graphics) {
		if (needsRedraw) {
			final int length = layoutItems.length;
			// commonLayout rows are copied once and reused; page rows are copied on every redraw
			// because page can change.
			if (commonLayout == null) {
				commonLayout = new short[length][];
			}
			final short[][] pageLayout = new short[length][];
			int pageItems = 0;
			int commonItems = 0;
			for (int i = 0; i < length; ++i) {
				// The copy drops element 0, the page number, so drawLayout sees the kind first.
				if (layoutItems[i][0] == 0) {
					if (commonLayout[commonItems] == null) {
						commonLayout[commonItems] = new short[layoutItems[i].length - 1];
						System.arraycopy(layoutItems[i], 1, commonLayout[commonItems], 0,
								commonLayout[commonItems].length);
					}
					++commonItems;
				} else if (layoutItems[i][0] == this.page + 1) {
					pageLayout[pageItems] = new short[layoutItems[i].length - 1];
					System.arraycopy(layoutItems[i], 1, pageLayout[pageItems], 0, pageLayout[pageItems].length);
					++pageItems;
				}
			}
			drawLayout(graphics, commonLayout, commonItems);
			drawLayout(graphics, pageLayout, pageItems);

			// States entered through setState(page + 1) equal the page number, so both switches
			// lead to the same drawing methods.
			switch (this.state) {
			case 0:
				switch (this.page + 1) {
				case 1:
					drawStatusPage(graphics);
					break;
				case 2:
					drawBagPage(graphics);
					break;
				case 3:
					drawSkillPage(graphics);
					break;
				case 4:
					drawSequencePage(graphics);
					break;
				case 5:
					drawAchievementPage(graphics);
					break;
				case 6:
					drawQuestPage(graphics);
					break;
				case 7:
					drawShopPage(graphics);
					break;
				case 8:
					drawWeaponPage(graphics);
					break;
				case 10:
					drawMapPage(graphics);
					break;
				default:
					break;
				}
				break;
			case 1:
				drawStatusPage(graphics);
				break;
			case 2:
				drawBagPage(graphics);
				break;
			case 3:
				drawSkillPage(graphics);
				break;
			case 4:
				drawSequencePage(graphics);
				break;
			case 5:
				drawAchievementPage(graphics);
				break;
			case 6:
				drawQuestPage(graphics);
				break;
			case 7:
				drawShopPage(graphics);
				break;
			case 8:
				drawWeaponPage(graphics);
				break;
			case 10:
				drawMapPage(graphics);
				break;
			default:
				break;
			}
			needsRedraw = false;
		}
		// This runs outside the redraw block, so page 1's hero preview animates on every call, and
		// pages 3 and 8 set the flag again so they repaint on the next call.
		if (this.page + 1 == 1) {
			drawWindow(graphics, new short[] { 8, -123, -98, 95, 125, 2, 3, 2, 0 });
			GameScene.units[GameScene.heroIndex].drawCycle(graphics, 1, 245, 169);
		} else if (this.page + 1 == 3) {
			needsRedraw = true;
		} else if (this.page + 1 == 8) {
			needsRedraw = true;
		}
	}

	/**
	 * Works like drawHelp, but with TitleScreen.infoLines and the title from menuFrames[4].
	 */
	public final void drawInfo(final Graphics graphics, final int scroll) {
		hideCorners = true;
		drawStyledBox(graphics, 28, 232, 76, 176, 208, true);
		drawPopupFrame(graphics, 232, 76, 176, 208);
		drawStyledBox(graphics, 25, 254, 120, 130, 135, true);
		drawScrollBar(graphics, 140, scroll, TitleScreen.infoLines.length - 5, 240, 117);
		HudRenderer.drawGlyphRow(graphics, TitleScreen.menuFrames[4], 0, 320, 105, 2);

		graphics.setColor(16777215);
		for (int i = 0; i < 5; i++, i = (byte) i) {
			if (i + scroll < TitleScreen.infoLines.length) {
				graphics.drawString(TitleScreen.infoLines[i + scroll], 320, i * 25 + 128, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Mode 0 lists the two save slots, mode 1 a two-choice list from texts[8], and mode 2 a
	 * confirmation with texts[7] choices. A slot whose summary field 0 is 0 shows texts[8][2] and
	 * its number; otherwise it shows the wnTable name picked by field 1 and the number in field 2.
	 */
	public final void drawSaveSlots(final Graphics graphics, final int mode, final int selected) {
		switch (mode) {
		case 0:
			drawStyledBox(graphics, 28, 232, 76, 176, 208, true);
			drawPopupFrame(graphics, 232, 76, 176, 208);
			HudRenderer.drawGlyphRow(graphics, texts[7][1], 0, 320, 112, 3);
			for (byte b = 0; b < 2; ++b) {
				drawStyledBox(graphics, 28, 245, b * 65 + 130, 150, 60, true);
				if (b == selected) {
					drawStyledBox(graphics, 25, 245, b * 65 + 130, 150, 60, true);
					graphics.setColor(16252764);
					graphics.drawRect(244, b * 65 + 129, 151, 61);
				}
				graphics.setColor(selected == b ? 16777215 : 8164493);
				if (GameDataLoader.slotSummaries[b][0] == 0) {
					HudRenderer.drawGlyphRow(graphics, texts[8][2], -1, 320, b * 65 + 158, 2);
					HudRenderer.drawNumber(graphics, b + 1, 340, b * 65 + 158, 1, 6);
				} else {
					HudRenderer.drawGlyphRow(graphics, texts[7][1], -1, 262, b * 65 + 135, 0);
					HudRenderer.drawNumber(graphics, b + 1, 287, b * 65 + 137, 1, 0);
					HudRenderer.drawNumber(graphics, GameDataLoader.slotSummaries[b][2], 365, b * 65 + 161, 1, 10);
					HudRenderer.drawGlyphRow(graphics, texts[1][12], -1, 370, b * 65 + 155, 0);
					HudRenderer.drawGlyphRow(graphics, GameDataLoader.wnTable[GameDataLoader.slotSummaries[b][1]], -1, 280, b * 65 + 155, 0);
				}
			}
			break;
		case 1:
			drawStyledBox(graphics, 28, 270, 138, 100, 96, true);
			drawStyledBox(graphics, 25, 295, selected * 30 + 170 - 7, 50, 14, true);
			for (byte b = 0; b < 2; b++) {
				graphics.setColor(selected == b ? 16705972 : 10385735);
				HudRenderer.drawGlyphRow(graphics, texts[8][b], -1, 320, b * 30 + 170, 2);
			}
			break;
		case 2:
			drawStyledBox(graphics, 28, 270, 138, 100, 96, true);
			HudRenderer.drawGlyphRow(graphics, texts[8][1], 0, 320, 159, 2);
			drawStyledBox(graphics, 25, 308, selected * 20 + 180 - 7, 24, 14, true);
			for (byte b = 0; b < 2; b++) {
				graphics.setColor(selected == b ? 16705972 : 10385735);
				HudRenderer.drawGlyphRow(graphics, texts[7][b + 9], -1, 320, b * 20 + 180, 2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the given chapter from /s/tt<chapter>.hy into storyLines and sets the length to 5
	 * units per glyph; a negative chapter keeps storyLines as it is and uses a length of 60.
	 * Example: two lines of 10 and 6 glyphs give 80.
	 */
	public final void startStory(final byte chapter, final byte unused) {
		storyActive = true;
		if (chapter >= 0) {
			final DataInputStream stream = new DataInputStream(
					MIDPHelper.getResourceAsStream(this.getClass(), "/s/tt" + chapter + ".hy"));
			try {
				this.storyLines = MathUtil.readShortTable(stream);
				stream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			this.storyLength = 0;
			for (int i = 0; i < this.storyLines.length; ++i) {
				this.storyLength += this.storyLines[i].length * 5;
			}
			this.storyIndex = 0;
			this.textPos = 0;
		} else {
			this.storyLength = 60;
		}
		this.maxGroupSize = 0;
	}

	/**
	 * Eight bars of rising height (2, 4 ... 16 pixels) whose bottoms all sit at y 182. Bars below
	 * BgmPlayer.volume take the first colour and the rest take 0.
	 */
	public final void drawVolume(final Graphics graphics) {
		this.hideCorners = true;
		this.drawStyledBox(graphics, 28, 232, 76, 176, 208, true);
		this.drawPopupFrame(graphics, 232, 76, 176, 208);
		HudRenderer.drawGlyphRow(graphics, texts[7][11], 1, 296, 97, 0);
		for (int i = 0; i < 8; i++) {
			HudRenderer.drawColorRect(graphics, i < BgmPlayer.volume ? 16776960 : 0, i * 10 + 280 + 4, (7 - i << 1) + 166,
					9, i + 1 << 1);
		}
	}

	/**
	 * Option markers are spread over 150 pixels from y 112, and count divides that spacing, so it
	 * must be positive. Example: 3 options sit at y 112, 162 and 212.
	 */
	public final void drawOptionList(final Graphics graphics, final int count, final int selected) {
		drawStyledBox(graphics, 28, 232, 76, 176, 208, true);
		drawPopupFrame(graphics, 232, 76, 176, 208);
		for (int i = 0; i < count; i++, i = (byte) i) {
			if (i == selected) {
				uiTiles.drawPartsAt(graphics, 35, 320, i * 150 / count + 112);
			} else {
				uiTiles.drawPartsAt(graphics, 8, 320, i * 150 / count + 112);
			}
		}
	}

	/**
	 * Clears state, index and cursor but keeps page and subState.
	 */
	public final void resetMenu() {
		this.state = 0;
		this.index = 0;
		this.cursorX = 0;
		this.cursorY = 0;
	}

	/**
	 * Loads the map tables once, the layout table only when it is missing, and the sprites on
	 * every call, then asks GameDataLoader for its instance and unit images and resets the cursor.
	 * A failed table read is printed and leaves the field as it was.
	 */
	public final void init() {
		if (this.buttonRects == null) {
			final DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream(this.getClass(), "/u/wmi.hy"));
			try {
				this.buttonRects = MathUtil.readShortTable(stream);
				this.mapLinks = MathUtil.readShortTable(stream);
				stream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		needsRedraw = true;
		uiTiles = AnimatedSprite.loadAnimated("/u/ut");
		keyTiles = AnimatedSprite.loadAnimated("/u/keyTile");
		if (layoutItems == null) {
			try {
				final DataInputStream stream = new DataInputStream(
						MIDPHelper.getResourceAsStream(GameCanvas.getInstance().getClass(), "/d/ml.hy"));
				layoutItems = MathUtil.readShortTable(stream);
				stream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		iconSprite = ByteSprite.loadFromFile("/u/p");
		swordSprite = ByteSprite.loadFromFile("/u/sword");
		loadingSprite = ByteSprite.loadFromFile("/u/loading");
		bloodEffectImage = ByteSprite.loadFromFile("/u/bloodeffect");

		GameDataLoader.getInstance();
		GameDataLoader.loadUnitImages();
		this.resetCursor();
	}

	/**
	 * Handles one step of menu input. Any key state marks a redraw; then the branch for state, and
	 * inside it the branch for subState, consumes keys with GameCanvas.consumeKey. Each else-if
	 * chain stops at the first key it consumes, so a call carries out at most one action per
	 * branch.
	 */
	public final void update() {
		if (GameCanvas.keyState != 0) {
			needsRedraw = true;
		}
		switch (this.state) {
		case 0: {
			if (GameCanvas.consumeKey(2)) {
				// Keys 2 and 1 cycle the tab with wrap-around over pageCount, clear the selection
				// and prepare the new page. Key 8192 leaves the menu through GameScene state 1,
				// and key 4116 enters the page unless it is page 1.
				this.page = ((--this.page < 0) ? (pageCount - 1) : this.page);
				resetSelection();
				preparePage(this.page + 1);
			} else if (GameCanvas.consumeKey(1)) {
				this.page = ((++this.page <= pageCount - 1) ? this.page : 0);
				resetSelection();
				preparePage(this.page + 1);
			} else if (GameCanvas.consumeKey(8192)) {
				resetSelection();
				GameScene.getInstance().changeState(1);
			} else if (GameCanvas.consumeKey(4116) && this.page + 1 != 1) {
				this.setState(this.page + 1);
			}
			break;
		}
		case 2: {
			switch (this.subState) {
			case 0: {
				if (GameScene.messageOpen) {
					if (GameCanvas.consumeKey(12304)) {
						GameScene.messageOpen = false;
					}
				} else if (GameCanvas.consumeKey(2)) {
					// Bag slot navigation is a fixed map over index 0 to 6. Key 2 sends 2 to 6 and
					// 6 to 1, and otherwise steps down to no lower than 0; key 1 sends 6 to 2 and
					// 1 to 6, and otherwise steps up to no higher than 4. Each move reruns
					// preparePage because index selects the item category.
					int next = 0;
					if (this.index == 2) {
						next = 6;
					} else if (this.index == 6) {
						next = 1;
					} else if (--this.index >= 0) {
						next = this.index;
					}
					this.index = next;
					this.preparePage(this.page + 1);
				} else if (GameCanvas.consumeKey(8)) {
					// Key 8: slot 0 leaves the page, 1, 2 and 6 go to 0, and 3 and 4 go back by 2.
					// Key 4 does the reverse: 0 goes to 6, 6 to 3, and 1 and 2 forward by 2.
					if (this.index == 0) {
						this.setState(0);
					} else if (this.index == 1 || this.index == 2 || this.index == 6) {
						this.index = 0;
					} else if (this.index == 3 || this.index == 4) {
						this.index -= 2;
					}
					this.preparePage(this.page + 1);
				} else if (GameCanvas.consumeKey(4)) {
					if (this.index == 6) {
						this.index = 3;
					} else if (this.index == 0) {
						this.index = 6;
					} else if (this.index == 1 || this.index == 2) {
						this.index += 2;
					}
					this.preparePage(this.page + 1);
				} else if (GameCanvas.consumeKey(1)) {
					this.index = ((this.index == 6) ? 2
							: ((this.index == 1) ? 6 : ((++this.index > 4) ? 4 : this.index)));
					this.preparePage(this.page + 1);
				} else if (GameCanvas.consumeKey(8192)) {
					this.setState(0);
					this.preparePage(this.page + 1);
				} else if (GameCanvas.consumeKey(4112)) {
					// Key 4112 enters the item grid; setBagState returns to 0 if the grid is
					// empty.
					this.setBagState(1);
				}
				break;
			}
			case 1: {
				if (GameScene.messageOpen) {
					if (GameCanvas.consumeKey(12304)) {
						GameScene.messageOpen = false;
						this.popupClosed = true;
					}
				} else if (GameCanvas.consumeKey(8)) {
					GameScreen.cursorBlink = -10;
					if (this.cursorX != 0) {
						--this.cursorX;
					}
				} else if (GameCanvas.consumeKey(4)) {
					GameScreen.cursorBlink = -10;
					// The cursor moves down only when the cell below holds an item.
					if ((this.cursorX + 1) * gridColumns + this.cursorY < itemCount) {
						++this.cursorX;
					}
				} else if (GameCanvas.consumeKey(2)) {
					GameScreen.cursorBlink = -10;
					if (this.cursorY == 0) {
						this.setBagState(0);
					} else if (this.cursorY > 0) {
						--this.cursorY;
					}
				} else if (GameCanvas.consumeKey(1)) {
					// It moves right only while a later item exists, and never past the last
					// column.
					if (this.cursorX * gridColumns + this.cursorY < itemCount - 1) {
						this.cursorY = ((++this.cursorY > gridColumns - 1) ? (gridColumns - 1) : this.cursorY);
					}
				} else if (GameCanvas.consumeKey(4112) && this.cursorX * gridColumns + this.cursorY < itemCount) {
					GameScreen.cursorBlink = -10;
					switch (this.index) {
					case 6: {
						// Category index 6 (items[8]) picks its action row from item field 4: 0
						// gives row 3 and 1 gives row 2, and any other value opens no popup. Every
						// other category uses row 0.
						switch (GameData.itemDefs[this.index + 2][GameState.items[this.index + 2][this.cursorX * gridColumns
								+ this.cursorY][1]][4]) {
						case 0: {
							this.amount = 3;
							this.record = GameState.items[this.index + 2][this.cursorX * gridColumns + this.cursorY];
							this.setBagState(2);
							break;
						}
						case 1: {
							this.amount = 2;
							this.record = GameState.items[this.index + 2][this.cursorX * gridColumns + this.cursorY];
							this.setBagState(2);
							break;
						}
						default:
							break;
						}
						this.hideCorners = false;
						break;
					}
					default: {
						this.amount = 0;
						this.record = GameState.items[this.index + 2][this.cursorX * gridColumns + this.cursorY];
						this.setBagState(2);
						this.hideCorners = false;
						break;
					}
					}
				} else if (GameCanvas.consumeKey(8192)) {
					this.setBagState(0);
				}
				break;
			}
			case 2: {
				if (GameScene.messageOpen) {
					if (GameCanvas.consumeKey(12304)) {
						GameScene.messageOpen = false;
						this.popupClosed = true;
					}
				} else if (GameCanvas.consumeKey(8)) {
					// The option cursor wraps at both ends.
					this.choiceIndex = --this.choiceIndex < 0 ? actionOptions[this.amount].length - 1
							: this.choiceIndex;
				} else if (GameCanvas.consumeKey(4)) {
					this.choiceIndex = ++this.choiceIndex < actionOptions[this.amount].length ? this.choiceIndex : 0;
				} else if (GameCanvas.consumeKey(4112)) {
					switch (actionOptions[this.amount][this.choiceIndex]) {
					case 3: {
						// Equips only when item field 1 does not exceed GameState.level; either
						// way the grid returns after the message.
						if (GameData.itemDefs[this.record[0]][this.record[1]][1] <= GameState.level) {
							GameState.getInstance().equipItem(this.record);
							this.preparePage(this.page + 1);
							TextDialog.getInstance().configure(5, "\u88c5\u5907\u6210\u529f\uff01".toCharArray());
						} else {
							TextDialog.getInstance().configure(5,
									"\u7b49\u7ea7\u4e0d\u8db3,\u65e0\u6cd5\u88c5\u5907\uff01".toCharArray());
						}
						this.setBagState(1);
						break;
					}
					case 4: {
						// Uses the item only while hp is below stat 7; the page is prepared again
						// afterwards because the stack count changes.
						if (GameState.hero.hp < GameState.hero.getStat((byte) 7)) {
							GameState.getInstance().useItem(this.record[0], this.record[1]);
							this.preparePage(this.page + 1);
							TextDialog.getInstance().configure(5, "\u7269\u54c1\u4f7f\u7528\u6210\u529f\uff01".toCharArray());
						} else {
							TextDialog.getInstance().configure(5, "\u751f\u547d\u503c\u5df2\u6ee1\uff01".toCharArray());
						}
						this.setBagState(1);
						break;
					}
					case 7: {
						// Stores the grid position, not the item id, in GameState.selectedItem,
						// then returns to the grid, or to the slot view when amount is 0.
						GameState.selectedItem = (short) (this.cursorX * gridColumns + this.cursorY);
						TextDialog.getInstance().configure(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
						this.setBagState((this.amount != 0) ? 1 : 0);
						break;
					}
					case 8: {
						// Action 8 needs record[3] below 3, and action 9 needs record[4] below 6,
						// before their subStates (3 and 4) open.
						if (this.record[3] < 3) {
							this.setBagState(3);
						} else {
							TextDialog.getInstance().configure(5, "\u4e0d\u53ef\u7ee7\u7eed\u5f3a\u5316!".toCharArray());
						}
						break;
					}
					case 9: {
						if (this.record[4] < 6) {
							this.setBagState(4);
						} else {
							TextDialog.getInstance().configure(5, "\u4e0d\u53ef\u7ee7\u7eed\u6253\u5b54!".toCharArray());
						}
						break;
					}
					case 10: {
						boolean hasFreeSocket = false;
						// A socket is free when one of the first record[4] entries starting at
						// record[5] is 0.
						for (byte slot = 0; slot < this.record[4]; ++slot) {
							if (this.record[slot + 5] == 0) {
								hasFreeSocket = true;
								break;
							}
						}
						if (hasFreeSocket) {
							this.gemCount = 0;
							// Two passes over items whose definition has field 5 equal to 1: one
							// to size gemIndices and one to fill it.
							for (short i = 0; i < GameState.items[8].length; ++i) {
								final short type = GameState.items[8][i][0];
								final short id = GameState.items[8][i][1];
								if (type != 0 && GameData.itemDefs[type][id][5] == 1) {
									++this.gemCount;
								}
							}
							this.gemIndices = new short[this.gemCount];
							this.gemCount = 0;
							for (short i = 0; i < GameState.items[8].length; ++i) {
								final short type = GameState.items[8][i][0];
								final short id = GameState.items[8][i][1];
								if (type != 0 && GameData.itemDefs[type][id][5] == 1) {
									this.gemIndices[this.gemCount] = i;
									++this.gemCount;
								}
							}
							if (this.gemCount > 0) {
								this.setBagState(5);
							} else {
								TextDialog.getInstance().configure(5, "\u65e0\u53ef\u7528\u5b9d\u77f3!".toCharArray());
							}
						} else {
							TextDialog.getInstance().configure(5, "\u65e0\u7a7a\u95f2\u51f9\u69fd!".toCharArray());
						}
						break;
					}
					default: {
						this.popupClosed = true;
						// The remaining codes, 5 and 6, become the subState directly.
						this.setBagState(actionOptions[this.amount][this.choiceIndex]);
						break;
					}
					}
				} else if (GameCanvas.consumeKey(8192)) {
					this.setBagState(1);
				}
				break;
			}
			case 5: {
				if (GameScene.messageOpen) {
					if (GameCanvas.consumeKey(12304)) {
						GameScene.messageOpen = false;
						this.setBagState((this.amount != 0) ? 1 : 0);
					}
				} else if (GameCanvas.consumeKey(2)) {
					// Picks shortcut slot 0 to 3 without wrap-around; key 4112 writes the item
					// into that slot.
					this.quantity = --this.quantity >= 0 ? this.quantity : 0;
				} else if (GameCanvas.consumeKey(1)) {
					this.quantity = ++this.quantity > 3 ? 3 : this.quantity;
				} else if (GameCanvas.consumeKey(4112)) {
					GameState.getInstance();
					GameState.setSlot(this.quantity, this.record[0], this.record[1]);
					TextDialog.getInstance().configure(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
				} else if (GameCanvas.consumeKey(8192)) {
					this.popupClosed = true;
					this.setBagState(2);
				}
				break;
			}
			case 6: {
				if (GameScene.messageOpen) {
					if (GameCanvas.consumeKey(12304)) {
						GameScene.messageOpen = false;
						this.preparePage(this.page + 1);
						this.setBagState((this.amount != 0) ? 1 : 0);
					}
				} else if (GameCanvas.consumeKey(2)) {
					// The sell count wraps between 1 and the stack count record[2]: at 1, key 2
					// jumps to the full stack.
					this.quantity = --this.quantity <= 0 ? (int) this.record[2] : this.quantity;
				} else if (GameCanvas.consumeKey(1)) {
					this.quantity = ++this.quantity <= this.record[2] ? this.quantity : 1;
				} else if (GameCanvas.consumeKey(4112)) {
					GameState.getInstance();
					// Credits item field 2 times 5 per unit, then removes the sold units.
					GameState.addGold(GameData.itemDefs[this.record[0]][this.record[1]][2] * this.quantity * 5);
					GameState.getInstance().consumeItem(this.record[0], this.record[1], this.quantity);
					TextDialog.getInstance().configure(5, "\u51fa\u552e\u6210\u529f\uff01".toCharArray());
				} else if (GameCanvas.consumeKey(8192)) {
					this.popupClosed = true;
					this.setBagState(2);
				}
				break;
			}
			case 13:
			case 14:
			case 15: {
				// subStates 13 to 15 wait for the GameMenu popup to finish, then return to
				// subStates 3 to 5.
				if (!GameMenu.getInstance().update()) {
					GameScene.popupOpen = false;
					GameScene.requestRedraw();
					this.setBagState(this.subState - 10);
					this.popupClosed = true;
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		case 3: {
			switch (this.subState) {
			case 0: {
				if (GameScene.messageOpen) {
					if (GameCanvas.consumeKey(12304)) {
						GameScene.messageOpen = false;
					}
				} else if (GameCanvas.consumeKey(8)) {
					if (this.index == 0) {
						this.setState(0);
					} else {
						--this.index;
					}
					this.cursorRow = ((--this.cursorRow <= 0) ? 0 : this.cursorRow);
					if (this.index == 0) {
						setScrollOffset(0);
					} else if (this.index == 5) {
						setScrollOffset(1);
					}
				} else if (GameCanvas.consumeKey(4)) {
					this.index = ((++this.index >= itemCount) ? (itemCount - 1) : this.index);
					this.cursorRow = ((this.index < GameScreen.visibleRows) ? this.index
							: (GameScreen.visibleRows - 1));
					if (this.index == 0) {
						setScrollOffset(0);
					} else if (this.index == 5) {
						setScrollOffset(1);
					}
				} else if (GameCanvas.consumeKey(2)) {
					// cursorX chooses what key 4112 does: 0 assigns the skill to a shortcut and 1
					// upgrades it.
					this.cursorX = 0;
				} else if (GameCanvas.consumeKey(1)) {
					this.cursorX = 1;
				} else if (GameCanvas.consumeKey(4112)) {
					// The selected skill must be within the hero's level, and a passive skill
					// (field 0 of -1) cannot be assigned to a shortcut.
					if (GameDataLoader.hsThird[this.record[this.index]][1] <= GameState.level) {
						switch (this.cursorX) {
						case 0: {
							if (GameDataLoader.hsThird[this.record[this.index]][0] == -1) {
								TextDialog.getInstance().configure(5,
										"\u88ab\u52a8\u6280\u65e0\u9700\u8bbe\u7f6e".toCharArray());
							} else {
								this.subState = 1;
							}
							break;
						}
						case 1: {
							this.hideCorners = false;
							// Level 5 is the cap; the upgrade popup opens on the confirm choice.
							if (GameState.skillLevels[this.record[this.index]] >= 5) {
								TextDialog.getInstance().configure(5, "\u8be5\u6280\u80fd\u5df2\u6ee1\u7ea7".toCharArray());
								break;
							}
							this.subState = 2;
							this.amount = 0;
							break;
						}
						default:
							break;
						}
					} else {
						TextDialog.getInstance().configure(5, "\u672a\u4e60\u5f97\u8be5\u6280\u80fd".toCharArray());
					}
				} else if (GameCanvas.consumeKey(8192)) {
					this.setState(0);
				}
				break;
			}
			case 1: {
				if (GameScene.messageOpen) {
					if (GameCanvas.consumeKey(12304)) {
						GameScene.messageOpen = false;
						this.subState = 0;
					}
				} else if (GameCanvas.consumeKey(2)) {
					this.cursorY = --this.cursorY >= 0 ? this.cursorY : 0;
				} else if (GameCanvas.consumeKey(1)) {
					this.cursorY = ++this.cursorY > 3 ? 3 : this.cursorY;
				} else if (GameCanvas.consumeKey(4112)) {
					GameState.getInstance();
					// Shortcut entries for skills use type 10, with the skill index as the id.
					GameState.setSlot(this.cursorY, 10, this.record[this.index]);
					TextDialog.getInstance().configure(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
				} else if (GameCanvas.consumeKey(8192)) {
					this.subState = 0;
				}
				break;
			}
			case 2: {
				if (GameScene.messageOpen) {
					if (GameCanvas.consumeKey(12304)) {
						GameScene.messageOpen = false;
						this.subState = 0;
						// Runs when the message after a confirm is dismissed: 1 (not enough gold)
						// opens the GameMenu popup in subState 3, and 2 (paid) raises the skill
						// level and refreshes hero stats for passive skills. Gold is taken at
						// confirm time, but the level rises only here.
						switch (this.choiceIndex) {
						case 1: {
							GameMenu.getInstance().open(GameMenu.singleOrder, 2);
							this.subState = 3;
							GameScene.popupOpen = true;
							break;
						}
						case 2: {
							GameState.skillLevels[this.record[this.index]]++;
							if (GameDataLoader.hsThird[this.record[this.index]][0] == -1) {
								GameState.hero.refreshStats();
							}
							break;
						}
						default:
							break;
						}
					}
				} else if (GameCanvas.consumeKey(8)) {
					this.amount = 0;
				} else if (GameCanvas.consumeKey(4)) {
					this.amount = 1;
				} else if (GameCanvas.consumeKey(4112)) {
					switch (this.amount) {
					case 0: {
						// The price is the current level times field 7. Without enough gold
						// choiceIndex becomes 1; otherwise the gold is taken and choiceIndex
						// becomes 2.
						if (GameState.gold < GameState.skillLevels[this.record[this.index]]
								* GameDataLoader.hsThird[this.record[this.index]][7]) {
							TextDialog.getInstance().configure(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
							this.choiceIndex = 1;
						} else {
							GameState.getInstance();
							GameState.addGold(-GameState.skillLevels[this.record[this.index]]
									* GameDataLoader.hsThird[this.record[this.index]][7]);
							TextDialog.getInstance().configure(5, "\u6280\u80fd\u5347\u7ea7\u6210\u529f".toCharArray());
							this.choiceIndex = 2;
						}
						break;
					}
					case 1: {
						this.subState = 0;
						break;
					}
					default:
						break;
					}
				} else if (GameCanvas.consumeKey(8192)) {
					this.subState = 0;
				}
				break;
			}
			case 3: {
				if (!GameMenu.getInstance().update()) {
					GameScene.popupOpen = false;
					GameScene.requestRedraw();
					this.subState = 0;
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		case 4: {
			// Redraws every frame so the action animation plays. Moving up or down restarts the
			// animation and keeps the cursor in view: with 5 rows, moving to index 5 scrolls to
			// offset 1.
			needsRedraw = true;
			if (GameScene.messageOpen) {
				if (GameCanvas.consumeKey(12304)) {
					GameScene.messageOpen = false;
				}
			} else if (GameCanvas.consumeKey(8)) {
				resetAnimation();
				if (this.index == 0) {
					this.setState(0);
				} else {
					--this.index;
				}
				this.cursorRow = ((--this.cursorRow > 0) ? this.cursorRow : 0);
				// Moving up above the top visible row scrolls up by one.
				if (scrollOffset > this.index) {
					setScrollOffset(--scrollOffset);
				}
			} else if (GameCanvas.consumeKey(4)) {
				resetAnimation();
				this.index = ((++this.index >= itemCount) ? (itemCount - 1) : this.index);
				this.cursorRow = ((this.index < GameScreen.visibleRows) ? this.index : (GameScreen.visibleRows - 1));
				if (scrollOffset + GameScreen.visibleRows <= this.index) {
					setScrollOffset(this.index - GameScreen.visibleRows + 1);
				}
			} else if (GameCanvas.consumeKey(8192)) {
				resetAnimation();
				this.setState(0);
			}
			break;
		}
		case 5: {
			if (GameScene.messageOpen) {
				if (GameCanvas.consumeKey(12304)) {
					GameScene.messageOpen = false;
				}
			} else if (GameCanvas.consumeKey(8)) {
				if (this.index == 0) {
					this.setState(0);
				} else {
					--this.index;
				}
				this.cursorRow = ((--this.cursorRow > 0) ? this.cursorRow : 0);
				// rankIndex is recomputed for the new row; at row 5 computeScores follows and
				// replaces rankIndex[5] with the rank of the summed score.
				computeRank(this.index);
				if (this.index == 5) {
					this.computeScores();
				}
				// After preparePage(5), itemCount and visibleRows are both 7, so this bound is 0
				// and the list does not scroll.
				setScrollOffset((this.index <= itemCount - GameScreen.visibleRows) ? this.index
						: (itemCount - GameScreen.visibleRows));
			} else if (GameCanvas.consumeKey(4)) {
				this.index = ((++this.index >= itemCount) ? (itemCount - 1) : this.index);
				this.cursorRow = ((this.index < GameScreen.visibleRows) ? this.index : (GameScreen.visibleRows - 1));
				setScrollOffset((this.index >= GameScreen.visibleRows) ? (this.index - GameScreen.visibleRows + 1) : 0);
				computeRank(this.index);
				if (this.index == 5) {
					this.computeScores();
				}
			} else if (GameCanvas.consumeKey(8192)) {
				this.setState(0);
			}
			break;
		}
		case 6: {
			if (!GameScene.messageOpen) {
				if (GameCanvas.consumeKey(8)) {
					if (this.index <= 0) {
						this.setState(0);
					} else {
						--this.index;
					}
					this.cursorRow = ((--this.cursorRow > 0) ? this.cursorRow : 0);
					setScrollOffset((this.index <= itemCount - GameScreen.visibleRows) ? this.index
							: (itemCount - GameScreen.visibleRows));
				} else if (GameCanvas.consumeKey(4) && itemCount > 0) {
					this.index = ((++this.index > itemCount - 1)
							? ((itemCount - 1 < 0) ? 0 : ((byte) (itemCount - 1)))
							: this.index);
					this.cursorRow = ((this.index < GameScreen.visibleRows) ? this.index
							: (GameScreen.visibleRows - 1));
					setScrollOffset((this.index >= GameScreen.visibleRows)
							? (this.index - GameScreen.visibleRows + 1) : 0);
				} else if (GameCanvas.consumeKey(8192)) {
					this.setState(0);
				}
			} else {
				// While a message is open it is advanced each frame, and the scene is redrawn once
				// it closes.
				TextDialog.getInstance().advance();
				if (!GameScene.messageOpen) {
					GameScene.requestRedraw();
				}
			}
			break;
		}
		case 7: {
			switch (this.subState) {
			case 0: {
				if (GameCanvas.consumeKey(8)) {
					GameScreen.cursorBlink = -10;
					// Here cursorY is the row and cursorX the column.
					if (this.cursorY != 0) {
						--this.cursorY;
					}
				} else if (GameCanvas.consumeKey(4)) {
					GameScreen.cursorBlink = -10;
					if ((this.cursorY + 1) * gridColumns + this.cursorX < itemCount) {
						++this.cursorY;
					}
				} else if (GameCanvas.consumeKey(2)) {
					GameScreen.cursorBlink = -10;
					// Moving left of column 0 resets the shop cursor and recounts its items.
					--this.cursorX;
					if (this.cursorX < 0) {
						this.cursorX = 0;
						this.cursorY = 0;
						this.setShopState(0, true);
					}
				} else if (GameCanvas.consumeKey(1)) {
					GameScreen.cursorBlink = -10;
					// Moving right wraps to column 0 after the last column; otherwise it needs a
					// later item to exist.
					if (this.cursorY * gridColumns + this.cursorX < itemCount - 1
							|| this.cursorX == gridColumns - 1) {
						this.cursorX = ((++this.cursorX <= gridColumns - 1) ? this.cursorX : 0);
					}
				} else if (GameCanvas.consumeKey(4112)) {
					// Opens the buy popup at quantity 1, priced at item field 2 times 20.
					this.amount = GameData.itemDefs[GameDataLoader.shopData[0][this.cursorY * gridColumns
							+ this.cursorX][0]][GameDataLoader.shopData[0][this.cursorY * gridColumns
									+ this.cursorX][1]][2] * 20;
					this.setShopState(2, false);
					this.hideCorners = false;
				} else if (GameCanvas.consumeKey(8192)) {
					this.setState(0);
				}
				break;
			}
			case 2: {
				if (GameScene.messageOpen) {
					if (GameCanvas.consumeKey(12304)) {
						GameScene.messageOpen = false;
						switch (this.choiceIndex) {
						case 1: {
							this.setShopState(0, false);
							GameMenu.getInstance().open(GameMenu.singleOrder, 2);
							GameScene.popupOpen = true;
							this.setShopState(3, false);
							break;
						}
						case 2: {
							this.setShopState(0, true);
							break;
						}
						default:
							break;
						}
					}
				} else if (GameCanvas.consumeKey(2)) {
					// Quantity wraps between 1 and 100, and the price follows it: a field 2 of 15
					// and quantity 3 cost 900.
					this.quantity = --this.quantity <= 0 ? 100 : this.quantity;
					this.amount = GameData.itemDefs[GameDataLoader.shopData[0][this.cursorY * gridColumns
							+ this.cursorX][0]][GameDataLoader.shopData[0][this.cursorY * gridColumns
									+ this.cursorX][1]][2] * this.quantity * 20;
				} else if (GameCanvas.consumeKey(1)) {
					this.quantity = ++this.quantity > 100 ? 1 : this.quantity;
					this.amount = GameData.itemDefs[GameDataLoader.shopData[0][this.cursorY * gridColumns
							+ this.cursorX][0]][GameDataLoader.shopData[0][this.cursorY * gridColumns
									+ this.cursorX][1]][2] * this.quantity * 20;
				} else if (GameCanvas.consumeKey(4112)) {
					// Not enough gold sets choiceIndex 1, so closing the message opens the
					// GameMenu popup in subState 3. A successful purchase takes the gold, adds the
					// items through GameData.createEvent and sets choiceIndex 2, which resets the
					// cursor when the message closes.
					if (GameState.gold < this.amount) {
						TextDialog.getInstance().configure(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
						this.choiceIndex = 1;
					} else {
						TextDialog.getInstance().configure(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
						GameState.getInstance();
						GameState.addGold(-this.amount);
						GameState.getInstance().applyEvent(GameData.createEvent(
								GameDataLoader.shopData[0][this.cursorY * gridColumns + this.cursorX][0],
								GameDataLoader.shopData[0][this.cursorY * gridColumns + this.cursorX][1], this.quantity));
						this.choiceIndex = 2;
					}
				} else if (GameCanvas.consumeKey(8192)) {
					this.subState = 0;
				}
				break;
			}
			case 3: {
				if (!GameMenu.getInstance().update()) {
					GameScene.popupOpen = false;
					GameScene.requestRedraw();
					this.setShopState(0, false);
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		case 8: {
			switch (this.subState) {
			case 0: {
				if (GameScene.messageOpen) {
					if (GameCanvas.consumeKey(16)) {
						GameScene.messageOpen = false;
						this.subState = 0;
					}
				} else if (GameCanvas.consumeKey(2)) {
					// Key 2 moves from the upgrade entry (5) to socket 0, and key 1 moves from any
					// socket to 5; keys 8 and 4 step index within 0 to 4.
					if (this.index == 5) {
						this.index = 0;
					}
				} else if (GameCanvas.consumeKey(1)) {
					if (this.index < 5) {
						this.index = 5;
					}
				} else if (GameCanvas.consumeKey(8)) {
					this.index = --this.index >= 0 ? this.index : 0;
				} else if (GameCanvas.consumeKey(4)) {
					this.index = ++this.index > 4 ? 4 : this.index;
				} else if (GameCanvas.consumeKey(8192)) {
					this.setState(0);
				} else if (GameCanvas.consumeKey(16) || GameCanvas.consumeKey(4096)) {
					if (this.index == 5) {
						// A cost of 0 marks the last level, so only a message is shown.
						if (this.upgradeCosts[GameState.artifactSlots[5] < 0 ? 0 : GameState.artifactSlots[5]] == 0) {
							TextDialog.getInstance().configure(5, "\u5df2\u8fbe\u6700\u597d\u7ea7\u522b\uff01".toCharArray());
							this.choiceIndex = 0;
						} else {
							this.subState = 1;
						}
					} else {
						int count = 0;
						// Otherwise a socket was chosen: the gems (field 4 equal to 1) in items[8]
						// are gathered into equipList and the picker opens.
						for (int i = 0; i < GameState.items[8].length; ++i) {
							if (GameState.items[8][i][0] != 0
									&& GameData.itemDefs[GameState.items[8][i][0]][GameState.items[8][i][1]][4] == 1) {
								++count;
							}
						}
						this.equipList = new short[count][];
						int filled = 0;
						for (int i = 0; i < GameState.items[8].length; ++i) {
							if (GameState.items[8][i][0] != 0
									&& GameData.itemDefs[GameState.items[8][i][0]][GameState.items[8][i][1]][4] == 1) {
								this.equipList[filled] = GameState.items[8][i];
								++filled;
							}
						}
						this.subState = 2;
					}
				}
				break;
			}
			case 1: {
				if (GameScene.messageOpen) {
					if (GameCanvas.consumeKey(16)) {
						GameScene.messageOpen = false;
						this.subState = 0;
						if (this.choiceIndex == 1) {
							GameMenu.getInstance().open(GameMenu.singleOrder, 2);
							GameScene.popupOpen = true;
							this.setShopState(4, false);
						}
					}
				} else if (GameCanvas.consumeKey(16) || GameCanvas.consumeKey(4096)) {
					// Checks the cost again, then the gold, then pays and raises the level; a
					// level of 0 or below becomes 1. Example: level 0 costs 500 and leaves level
					// 1, whose next cost is 1000.
					if (this.upgradeCosts[GameState.artifactSlots[5] < 0 ? 0 : GameState.artifactSlots[5]] == 0) {
						TextDialog.getInstance().configure(5, "\u5df2\u8fbe\u6700\u597d\u7ea7\u522b\uff01".toCharArray());
						this.choiceIndex = 0;
					} else if (GameState.gold < this.upgradeCosts[GameState.artifactSlots[5] < 0 ? 0
							: GameState.artifactSlots[5]]) {
						TextDialog.getInstance().configure(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
						this.choiceIndex = 1;
					} else {
						GameState.gold -= this.upgradeCosts[GameState.artifactSlots[5] < 0 ? 0
								: GameState.artifactSlots[5]];
						if (GameState.artifactSlots[5] <= 0) {
							GameState.artifactSlots[5] = 1;
						} else {
							++GameState.artifactSlots[5];
						}
						TextDialog.getInstance().configure(5, "\u5f3a\u5316\u6210\u529f\uff01".toCharArray());
						this.choiceIndex = 0;
					}
				} else if (GameCanvas.consumeKey(8192)) {
					this.subState = 0;
				}
				break;
			}
			case 2: {
				if (GameCanvas.consumeKey(2)) {
					// cursorX runs from 0 to 11 over the 4 by 3 picker; keys 8 and 4 move a whole
					// row of 4.
					this.cursorX = --this.cursorX >= 0 ? this.cursorX : 0;
				} else if (GameCanvas.consumeKey(1)) {
					this.cursorX = ++this.cursorX > 11 ? 11 : this.cursorX;
				} else if (GameCanvas.consumeKey(8)) {
					if (this.cursorX > 3) {
						this.cursorX -= 4;
					}
				} else if (GameCanvas.consumeKey(4)) {
					if (this.cursorX < 8) {
						this.cursorX += 4;
					}
				} else if (GameCanvas.consumeKey(16)) {
					// Only a cell that holds a gem opens the confirmation.
					if (this.equipList.length > this.cursorX) {
						this.subState = 3;
					}
				} else if (GameCanvas.consumeKey(8192)) {
					this.subState = 0;
				}
				break;
			}
			case 3: {
				if (GameScene.messageOpen) {
					if (GameCanvas.consumeKey(16)) {
						GameScene.messageOpen = false;
						this.subState = 0;
					}
				} else if (GameCanvas.consumeKey(16) || GameCanvas.consumeKey(4096)) {
					// Uses up one of the gem and writes its id into the socket, replacing any id
					// already there.
					GameState.getInstance().useItem(8, this.equipList[this.cursorX][1]);
					GameState.artifactSlots[this.index] = this.equipList[this.cursorX][1];
					TextDialog.getInstance().configure(5, "\u9576\u5d4c\u6210\u529f\uff01".toCharArray());
				} else if (GameCanvas.consumeKey(8192)) {
					this.subState = 2;
				}
				break;
			}
			case 4: {
				if (!GameMenu.getInstance().update()) {
					this.choiceIndex = 0;
					GameScene.popupOpen = false;
					GameScene.requestRedraw();
					this.setShopState(0, false);
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		case 10: {
			// Held keys scroll the map 6 pixels per frame, one direction at a time.
			if (GameCanvas.isKeyHeld(8)) {
				this.selY -= 6;
			} else if (GameCanvas.isKeyHeld(4)) {
				this.selY += 6;
			} else if (GameCanvas.isKeyHeld(2)) {
				this.selX -= 6;
			} else if (GameCanvas.isKeyHeld(1)) {
				this.selX += 6;
			} else if (GameCanvas.consumeKey(8192)) {
				this.setState(0);
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Handles system menu input. State 0 picks an entry with wrap-around and enters the state
	 * windowIcons gives; 1 saves, 2 sets the volume, 3 scrolls the help, 4 confirms the switch to
	 * the title screen, and 5 waits for the GameMenu popup.
	 */
	public final void updateSystemMenu() {
		switch (this.state) {
		case 0: {
			final int length = GameScreen.windowIcons.length;
			if (GameScene.messageOpen) {
				if (GameCanvas.consumeKey(12304)) {
					GameScene.messageOpen = false;
					GameScene.requestRedraw();
				}
			} else if (GameCanvas.consumeKey(8)) {
				this.index = ((--this.index < 0) ? (length - 1) : this.index);
			} else if (GameCanvas.consumeKey(4)) {
				this.index = ((++this.index < length) ? this.index : 0);
			} else if (GameCanvas.consumeKey(4112)) {
				this.setSystemState(GameScreen.windowIcons[this.index]);
			} else if (GameCanvas.consumeKey(8192)) {
				GameScene.getInstance().changeState(1);
			}
			break;
		}
		case 1: {
			if (GameScene.messageOpen) {
				if (GameCanvas.consumeKey(12304)) {
					GameScene.messageOpen = false;
					this.setSystemState(0);
				}
			} else if (GameCanvas.consumeKey(8)) {
				this.cursorX = 0;
			} else if (GameCanvas.consumeKey(4)) {
				this.cursorX = 1;
			} else if (GameCanvas.consumeKey(4112)) {
				switch (this.cursorX) {
				case 0: {
					// The save name depends on GameDataLoader.saveSlotIndex.
					if (GameDataLoader.getInstance().saveRecord((GameDataLoader.saveSlotIndex == 0) ? "gw_1" : "gw_2")) {
						// The result of saveRecord selects which of the two messages is shown.
						TextDialog.getInstance().configure(5, "\u5b58\u6863\u6210\u529f!".toCharArray());
					} else {
						TextDialog.getInstance().configure(5, "\u5b58\u6863\u5931\u8d25!".toCharArray());
					}
					break;
				}
				case 1: {
					this.setSystemState(0);
					break;
				}
				default:
					break;
				}
			} else if (GameCanvas.consumeKey(8192)) {
				this.setSystemState(0);
			}
			break;
		}
		case 2: {
			updateVolume();
			if (GameCanvas.consumeKey(8192)) {
				this.setSystemState(0);
			}
			break;
		}
		case 3: {
			if (GameCanvas.consumeKey(8)) {
				this.cursorX = --this.cursorX >= 0 ? this.cursorX : 0;
			} else if (GameCanvas.consumeKey(4)) {
				// The help scroll stays between 0 and helpLines.length - 5, which is 16 for 21
				// lines.
				this.cursorX = ++this.cursorX >= this.helpLines.length - 5 ? this.helpLines.length - 5 : this.cursorX;
			} else if (GameCanvas.consumeKey(8192)) {
				this.setSystemState(0);
			}
			break;
		}
		case 4: {
			if (GameCanvas.consumeKey(8)) {
				this.cursorX = 0;
			} else if (GameCanvas.consumeKey(4)) {
				this.cursorX = 1;
			} else if (GameCanvas.consumeKey(4112)) {
				switch (this.cursorX) {
				case 0: {
					// Choice 0 switches to the title screen and hides the scene helper.
					GameCanvas.getInstance().setNextScreen(TitleScreen.getInstance());
					GameScene.getInstance();
					GameScene.helperVisible = false;
					GameScene.getInstance().helperSprite = null;
					break;
				}
				case 1: {
					this.setSystemState(0);
					break;
				}
				default:
					break;
				}
			} else if (GameCanvas.consumeKey(8192)) {
				this.setSystemState(0);
			}
			break;
		}
		case 5: {
			if (!GameMenu.getInstance().update()) {
				this.setSystemState(0);
			}
			break;
		}
		default:
			break;
		}
	}

	public final void paintStory(final Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 640, 360);
		if (this.storyLines != null) {
			itemCount = this.storyIndex % 5;
			scrollOffset = this.storyIndex / 5 * 5;
			graphics.setColor(0);
			for (int i = 0; i <= itemCount; ++i) {
				if (i == itemCount) {
					for (int j = 0; j <= this.textPos; ++j) {
						graphics.setColor(16777215);
						// j runs to textPos inclusive, so textPos + 1 glyphs are drawn.
						HudRenderer.drawFontGlyph(graphics, this.storyLines[scrollOffset + i][j], -1,
								320 - this.storyLines[scrollOffset + i].length * 7 + j * 14, i * 20 + 132);
					}
				} else {
					for (int k = 0; k < this.storyLines[scrollOffset + i].length; ++k) {
						graphics.setColor(16777215);
						HudRenderer.drawFontGlyph(graphics, this.storyLines[scrollOffset + i][k], -1,
								320 - this.storyLines[scrollOffset + i].length * 7 + k * 14, i * 20 + 132);
					}
				}
			}
		}
		graphics.setColor(16711680);
		graphics.drawString("\u8df3\u8fc7", 638, 358, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public final void reset() {
		this.resetCursor();
		needsRedraw = true;
	}

	/**
	 * Advances the story. Once maxGroupSize passes storyLength, a story with text ends at once,
	 * and one without text waits for key 4112. Before that, key 8192 ends it; holding key 16 adds
	 * four times textSpeed and one glyph per frame; otherwise textSpeed is added, with a new glyph
	 * each time the counter reaches a multiple of 5.
	 */
	public final void updateStory() {
		if (this.maxGroupSize > this.storyLength) {
			if (this.storyLines == null) {
				if (GameCanvas.consumeKey(4112)) {
					this.endStory();
				}
			} else {
				this.endStory();
			}
		} else {
			if (GameCanvas.consumeKey(8192)) {
				this.endStory();
			} else if (GameCanvas.isKeyHeld(16) && this.storyLines != null) {
				this.maxGroupSize += this.textSpeed << 2;
				++this.textPos;
			} else {
				this.maxGroupSize += this.textSpeed;
				if (this.maxGroupSize % 5 == 0) {
					++this.textPos;
				}
			}
			// At the end of a line the next line starts. After a full block of five or the last
			// line the thread sleeps for one second, and past the last line the story ends.
			if (this.storyLines != null && this.textPos >= this.storyLines[this.storyIndex].length) {
				this.textPos = 0;
				++this.storyIndex;
				if (this.storyIndex % 5 == 0 || this.storyIndex >= this.storyLines.length) {
					if (this.storyIndex >= this.storyLines.length) {
						this.endStory();
					}
					try {
						Thread.sleep(1000L);
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	/**
	 * Input for a shop opened by openShop, over shopData[shopType] in rows of 6: index is the row
	 * and cursorX the column. Once an item is chosen, cursorY holds the quantity from 1 to 100,
	 * and amount holds the price: item field 2 times quantity, times 20 for gold or 1 for item
	 * payment.
	 */
	public final void updateShop() {
		switch (this.subState) {
		case 0: {
			if (GameCanvas.consumeKey(8)) {
				this.index = --this.index >= 0 ? this.index : 0;
			} else if (GameCanvas.consumeKey(4)) {
				// Here index is the row and cursorX the column of a 6-wide grid over
				// GameDataLoader.shopData[shopType].
				if ((this.index + 1) * 6 + this.cursorX < itemCount) {
					++this.index;
				}
			} else if (GameCanvas.consumeKey(2)) {
				--this.cursorX;
				// Moving left of column 0 wraps to column 5 when index * 6 + 5 is below itemCount
				// - 1, and to column 0 otherwise.
				this.cursorX = ((this.cursorX >= 0) ? this.cursorX
						: ((this.index * 6 + 5 < itemCount - 1) ? 5 : 0));
			} else if (GameCanvas.consumeKey(1)) {
				if (this.index * 6 + this.cursorX < itemCount - 1) {
					this.cursorX = ((++this.cursorX <= 5) ? this.cursorX : 0);
				}
			} else if (GameCanvas.consumeKey(4112) && this.index * 6 + this.cursorX < itemCount) {
				this.subState = 1;
				this.cursorY = 1;
				final short basePrice = GameData.itemDefs[GameDataLoader.shopData[shopType][this.index * 6
						+ this.cursorX][0]][GameDataLoader.shopData[shopType][this.index * 6 + this.cursorX][1]][2];
				// Choosing an item starts at quantity 1 with the unit price.
				this.amount = ((menuType == 0) ? 20 : 1) * basePrice;
			} else if (GameCanvas.consumeKey(8192)) {
				// Key 8192 clears GameScene.showingTip, which openShop set.
				GameScene.showingTip = false;
			}
			break;
		}
		case 1: {
			if (GameScene.messageOpen) {
				if (GameCanvas.consumeKey(12304)) {
					GameScene.messageOpen = false;
					// When the message closes, 1 opens the GameMenu popup (subState 2) and 2
					// returns to the grid.
					switch (this.choiceIndex) {
					case 1: {
						this.subState = 0;
						GameMenu.getInstance().open(GameMenu.singleOrder, 2);
						GameScene.popupOpen = true;
						this.subState = 2;
						break;
					}
					case 2: {
						this.subState = 0;
						break;
					}
					default:
						break;
					}
				}
			} else if (GameCanvas.consumeKey(2)) {
				// Quantity wraps between 1 and 100, and the price follows it.
				this.cursorY = --this.cursorY <= 0 ? 100 : this.cursorY;
				this.amount = GameData.itemDefs[GameDataLoader.shopData[shopType][this.index * 6
						+ this.cursorX][0]][GameDataLoader.shopData[shopType][this.index * 6 + this.cursorX][1]][2]
						* this.cursorY * ((menuType == 0) ? 20 : 1);
			} else if (GameCanvas.consumeKey(1)) {
				this.cursorY = ++this.cursorY > 100 ? 1 : this.cursorY;
				this.amount = GameData.itemDefs[GameDataLoader.shopData[shopType][this.index * 6
						+ this.cursorX][0]][GameDataLoader.shopData[shopType][this.index * 6 + this.cursorX][1]][2]
						* this.cursorY * ((menuType == 0) ? 20 : 1);
			} else if (GameCanvas.consumeKey(4112)) {
				// Gold payment returns early with choiceIndex 1 when the gold is short. Item
				// payment needs amount units of item type 8 id 0 and takes them: a field 2 of 4
				// with quantity 3 takes 12. Both paths that reach the end set choiceIndex 2, and
				// an unknown menuType returns without changing it.
				switch (menuType) {
				case 0: {
					if (GameState.gold < this.amount) {
						TextDialog.getInstance().configure(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
						this.choiceIndex = 1;
						return;
					}
					TextDialog.getInstance().configure(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
					GameState.getInstance();
					GameState.addGold(-this.amount);
					GameState.getInstance().applyEvent(GameData.createEvent(
							GameDataLoader.shopData[shopType][this.index * 6 + this.cursorX][0],
							GameDataLoader.shopData[shopType][this.index * 6 + this.cursorX][1], this.cursorY));
					break;
				}
				case 1: {
					if (GameState.getInstance().hasItem(8, 0, this.amount)) {
						TextDialog.getInstance().configure(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
						GameState.getInstance().consumeItem(8, 0, this.amount);
						GameState.getInstance().applyEvent(GameData.createEvent(
								GameDataLoader.shopData[shopType][this.index * 6 + this.cursorX][0],
								GameDataLoader.shopData[shopType][this.index * 6 + this.cursorX][1], this.cursorY));
					} else {
						TextDialog.getInstance().configure(5, "\u7fe1\u7fe0\u4e0d\u8db3\uff01".toCharArray());
					}
					break;
				}
				default: {
					return;
				}
				}
				this.choiceIndex = 2;
			} else if (GameCanvas.consumeKey(8192)) {
				this.subState = 0;
			}
			break;
		}
		case 2: {
			if (!GameMenu.getInstance().update()) {
				GameScene.popupOpen = false;
				GameScene.requestRedraw();
				this.subState = 0;
			}
			break;
		}
		default:
			break;
		}
	}
}

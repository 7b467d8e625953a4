/*
 * Runs a shop menu as a state machine on screenState. open loads a list of item ids, update reads
 * keys each tick and switches states, and render draws the current state. Choosing an item wraps
 * its description into lines and picks its SMS payload. Confirming sends that SMS and, on success,
 * grants the item, marks it in purchaseStates and saves. Items 5 to 9 then check level
 * requirements and either offer to equip the set or store it in the bag. One shared instance is
 * used, and the item ids, selection and wrapped lines live in static fields.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenu {
	
	public static String statusText;
	
	
	private static String smsNumber;
	
	
	/**
	 * Purchase flags indexed by item id. A negative value (-100) marks a one-time item as owned,
	 * and repeatable items are set back to 0 after buying.
	 */
	public static byte[] purchaseStates = new byte[10];
	
	
	
	public static final byte[] singleOrder;
	
	
	public static final byte[] defaultItem;
	
	
	/**
	 * True only while update is sending the purchase SMS.
	 */
	public static boolean purchasing;
	
	
	
	/**
	 * Holds the wrapped description lines filled by splitLines. It has 40 slots, of which
	 * lineCount are used.
	 */
	private static char[][] lineBuffers;
	
	private static byte lineCount;
	
	private static byte visibleLines;
	
	private static short maxLineWidth;
	
	private static byte scrollOffset;
	
	private static GameMenu sharedInstance;
	
	
	public static String pendingText;
	
	private static byte[] itemIds;
	
	private byte itemCount;
	
	private static byte selectedIndex;
	
	/**
	 * 0 when the menu opens as a list. Any other value opens straight on the first item, and
	 * leaving a sub-screen then closes the menu instead of returning to the list.
	 */
	private byte entryMode;
	
	/**
	 * Values used are 0 list, 1 description, 2 already-owned notice, 3 bought, 4 send failed, 5
	 * sending, 7 equip prompt and 8 message over the list; -1 and 6 draw nothing.
	 */
	public byte screenState;

	/**
	 * update sets this every tick and render clears it after drawing the list, so the list is
	 * drawn once per update.
	 */
	private boolean needsRedraw;

	private static String smsContent;

	private GameMenu() {
		this.entryMode = 0;
		this.needsRedraw = true;
	}

	
	public static int currentItemId() {
		return itemIds[selectedIndex];
	}

	/**
	 * States -1, 1 and 2 first prepare the SMS payload and the wrapped description for the
	 * selected item. States 0 and 8 ask the scene to repaint behind the list.
	 */
	private void setState(int state) {
		switch (state) {
		case -1:
		case 1:
			selectSmsCode(itemIds[selectedIndex]);
			showDescription(itemIds[selectedIndex]);
			break;
		case 2:
			selectSmsCode(itemIds[selectedIndex]);
			showDescription(itemIds[selectedIndex]);
			break;
		case 0:
			GameScene.requestRedraw();
			break;
		case 8:
			GameScene.requestRedraw();
			break;
		}
		this.screenState = (byte) state;
	}

	
	// Wraps the text into lines no wider than maxLineWidth.
	private static void splitLines(char[] text) {
		int width = 0;
		int start = 0;
		
		for (int i = 0; i < text.length; i++) {
			width += KeyMap.font.charWidth(text[i]);
			// For example, with 20-pixel characters and a 590 limit, the 30th character raises
			// width to 600. The first 29 characters then become a line, and the 30th starts the
			// next line with width 20.
			if (width > maxLineWidth) {
				
				lineBuffers[lineCount] = new char[i - start];
				
				int j = 0;
				while (j < lineBuffers[lineCount].length) {
					lineBuffers[lineCount][j] = text[start + j];
					j++;
				}
				
				
				width = KeyMap.font.charWidth(text[i]);
				
				start = i;
				
				lineCount = (byte) (lineCount + 1);
			}
			// The last character flushes the remaining characters as a final line, while empty
			// text yields no lines. The text must wrap to no more than the 40 slots in
			// lineBuffers.
			if (i == text.length - 1) {
				
				lineBuffers[lineCount] = new char[i - start + 1];
				
				int j = 0;
				while (j < lineBuffers[lineCount].length) {
					lineBuffers[lineCount][j] = text[start + j];
					j++;
				}
				
				lineCount = (byte) (lineCount + 1);
			}
		}
	}

	
	/**
	 * Each entry of eventData[weaponIdx] names an item definition whose field 1 is compared with
	 * the hero level. If any entry exceeds the level, every entry goes to the bag and a message
	 * shows in state 8. Otherwise state 7 asks whether to equip. Events are loaded on first use.
	 */
	private void tryEquip(int weaponIdx) {
		if (GameData.eventData == null) {
			GameData.loadEvents();
		}
		boolean allReqMet = true;
		int k = 0;
		while (k < GameData.eventData[weaponIdx].length) {
			
			
			
			
			if (GameData.itemDefs[GameData.eventData[weaponIdx][k][0]][GameData.eventData[weaponIdx][k][1]][1] > GameState.level) {
				allReqMet = false;
				break;
			}
			k = (byte) (k + 1);
		}
		if (!allReqMet) {
			int i = 0;
			while (i < GameData.eventData[weaponIdx].length) {
				GameState.getInstance().applyEvent(GameData.createEvent(GameData.eventData[weaponIdx][i][0], GameData.eventData[weaponIdx][i][1], 1));
				i = (byte) (i + 1);
			}
			TextDialog.getInstance().configureDual("等级不足无法装备".toCharArray(), "物品已保存至背包".toCharArray());
			setState(8);
		} else {
			setState(7);
		}
	}

	
	public static boolean isSmsSupported() {
		boolean supported = false;
		try {
			((javax.wireless.messaging.MessageConnection) null).send((javax.wireless.messaging.Message) null);
			supported = true;
		} catch (Exception e) {
		}
		return supported;
	}

	
	/**
	 * Maps item ids 0 to 5 to their SMS payload. Any other id leaves smsContent unchanged.
	 */
	private static void selectSmsCode(byte itemIdx) {
		switch (itemIdx) {
	
		case 0:
			smsContent = "YOUR_PAYCODE_01,1";
			break;
	
		case 1:
			smsContent = "YOUR_PAYCODE_03,1";
			break;
	
		case 2:
			smsContent = "YOUR_PAYCODE_02,1";
			break;
	
		case 3:
			smsContent = "YOUR_PAYCODE_06,1";
			break;
	
		case 4:
			smsContent = "YOUR_PAYCODE_04,1";
			break;
	
		case 5:
			smsContent = "YOUR_PAYCODE_05,1";
			break;
		}
	}

	
	public static void resetState() {
		smsNumber = "10086";
		pendingText = "";
		statusText = "";
		IntroScreen.phase = 1;
	}

	
	private void showDescription(int itemId) {
		// For example, a 24-pixel font gives 12 visible lines in the 300-pixel area.
		byte pages = (byte) (300 / KeyMap.fontHeight);
		lineCount = 0;
		visibleLines = pages;
		maxLineWidth = 590;
		scrollOffset = 0;
		splitLines(new StringBuffer("").append(itemDescriptions[itemId]).toString().toCharArray());
	}

	
	public static GameMenu getInstance() {
		if (sharedInstance == null) {
			sharedInstance = new GameMenu();
		}
		return sharedInstance;
	}

	
	/**
	 * Unbought items show their description, and owned items show the notice. Owned items 5 to 9
	 * retry equipping instead, and item 4 is refused at level 100 or above.
	 */
	private void handleSelect() {
		switch (itemIds[selectedIndex]) {
		default:
			if (purchaseStates[itemIds[selectedIndex]] >= 0) {
				setState(1);
			} else {
				setState(2);
			}
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			if (purchaseStates[itemIds[selectedIndex]] >= 0) {
				setState(1);
			} else {
				tryEquip(itemIds[selectedIndex] - 5);
			}
			break;
		case 4:
			if (GameState.level < 100) {
				setState(1);
			} else {
				TextDialog.getInstance().configure(5, "已满级！".toCharArray());
			}
			break;
		}
	}

	
	// Returns 1 when the message was sent, 0 otherwise.
	private synchronized int sendSms(String number, String text) {
		int success = 0;
		String destination = "sms://" + number;
		String typeClassName = "text";
		javax.wireless.messaging.MessageConnection sender = null;
		try {
			sender = (javax.wireless.messaging.MessageConnection) javax.microedition.io.Connector.open(destination);
			javax.wireless.messaging.TextMessage smsMessage = (javax.wireless.messaging.TextMessage) sender.newMessage(typeClassName);
			smsMessage.setAddress(destination);
			smsMessage.setPayloadText(text);
			sender.send(smsMessage);
			sender.close();
			success = 1;
		} catch (Exception e) {
		}
		return success;
	}

	
	public static boolean isFirstPurchased() {
		return purchaseStates[0] < 0;
	}

	
	public final void render(Graphics g) {
		switch (screenState) {
		case -1:
		case 6:
			break;
	
		case 1:
			HudRenderer.drawColorRect(g, 0, 0, 0, 640, 360);
			g.setColor(16439945);
			int i = 0;
			byte fontHeight = KeyMap.fontHeight;
			byte startX = 0;
			while (i < visibleLines && i < lineCount) {
				g.drawChars(lineBuffers[i + startX], 0, lineBuffers[i + startX].length, 320, fontHeight * i + 30, Graphics.TOP | Graphics.HCENTER);
				i = (byte) (i + 1);
			}
			if (lineCount > visibleLines) {
				g.drawRect(624, 30, 10, fontHeight * visibleLines - 1);
				// The thumb height scales with the visible share. With a 24-pixel font, 12 visible
				// lines and 18 total, it is 24*12*12/18 = 192 pixels.
				g.fillRect(624, 30 + visibleLines * startX / lineCount, 10, fontHeight * visibleLines * visibleLines / lineCount);
			}
			HudRenderer.drawLabel(g, "点播", 0, 354 - fontHeight, 20, 65280);
			HudRenderer.drawLabel(g, "返回", 640, 354 - fontHeight, 24, 65280);
			break;
	
		case 2:
			HudRenderer.drawColorRect(g, 0, 0, 0, 640, 360);
			int noticeIdx = 0;
			while (noticeIdx < notices.length) {
				HudRenderer.drawLabel(g, notices[noticeIdx], 320, noticeIdx * 25 + (180 - KeyMap.halfFontHeight), 65, 16439945);
				noticeIdx = (byte) (noticeIdx + 1);
			}
			HudRenderer.drawLabel(g, "返回", 2, 354 - KeyMap.fontHeight, 20, 65280);
			break;
	
		case 3:
			HudRenderer.drawColorRect(g, 0, 0, 0, 640, 360);
			HudRenderer.drawLabel(g, "购买成功!", 320, 172 - KeyMap.halfFontHeight, 17, 16439945);
			HudRenderer.drawLabel(g, "请注意存盘", 320, 197 - KeyMap.halfFontHeight, 17, 16711680);
			HudRenderer.drawLabel(g, "返回", 2, 354 - KeyMap.fontHeight, 20, 65280);
			break;
	
		case 4:
			HudRenderer.drawColorRect(g, 0, 0, 0, 640, 360);
			HudRenderer.drawLabel(g, "发送失败", 320, 172 - KeyMap.halfFontHeight, 17, 16439945);
			HudRenderer.drawLabel(g, "是否重新发送？", 320, 197 - KeyMap.halfFontHeight, 17, 16711680);
			HudRenderer.drawAnswerLabels(g);
			break;
	
		case 5:
			HudRenderer.drawColorRect(g, 0, 0, 0, 640, 360);
			HudRenderer.drawLabel(g, "发送中", 320, 172 - KeyMap.halfFontHeight, 17, 16439945);
			break;
	
		case 7:
			HudRenderer.drawColorRect(g, 0, 0, 0, 640, 360);
			HudRenderer.drawLabel(g, "购买成功", 320, 172 - KeyMap.halfFontHeight - KeyMap.fontHeight, 17, 16439945);
			HudRenderer.drawLabel(g, "是否立即装备?", 320, 172 - KeyMap.halfFontHeight, 17, 16439945);
			HudRenderer.drawAnswerLabels(g);
			break;
	
		case 8:
			if (entryMode != 0) {
				break;
			}
			// opened from the menu: draw the item list as in state 0
		case 0:
			if (needsRedraw) {
				needsRedraw = false;
				GameScreen.getInstance().drawOptionList(g, itemCount, selectedIndex);
				int itemIdx = 0;
				while (itemIdx < itemCount) {
					String itemText = itemNames[itemIds[itemIdx]];
					int baseY = 114 - KeyMap.halfFontHeight;
					// Rows are spread over 150 pixels; with 4 items, item 2 sits 75 pixels below
					// the first.
					HudRenderer.drawLabel(g, itemText, 320, itemIdx * 150 / itemCount + baseY, 17, 16777215);
					itemIdx = (byte) (itemIdx + 1);
				}
			}
			break;
		}
	}
	
	
	
	private static final String[] itemNames;
	
	
	
	private static final String[] itemDescriptions;
	
	
	private static final String[] notices;
	
	public static int defaultColor;

	/**
	 * Resets the selection to the first entry. Mode 0 shows the list, and any other mode acts on
	 * that entry at once.
	 */
	public final void open(byte[] itemList, int mode) {
		this.entryMode = (byte) mode;
		selectedIndex = 0;
		itemIds = itemList;
		this.itemCount = (byte) itemIds.length;
		this.needsRedraw = true;
		switch (mode) {
		case 0:
			setState(0);
			break;
		default:
			handleSelect();
			break;
		}
	}

	// Returns false when the menu should be closed.
	public final boolean update() {
		boolean active = true;
		this.needsRedraw = true;
		switch (this.screenState) {
		default:
			break;
		case 0:
			if (GameScene.messageOpen) {
				
				if (GameCanvas.consumeKey(12304)) {
					GameScene.messageOpen = false;
				}
				break;
			}
			if (GameCanvas.consumeKey(8)) {
				selectedIndex--;
				// Key 8 moves the selection up and key 4 moves it down, and each wraps around the
				// ends of the list.
				selectedIndex = (byte) (selectedIndex < 0 ? this.itemCount - 1 : selectedIndex);
				break;
			}
	
			if (GameCanvas.consumeKey(4)) {
				selectedIndex++;
				selectedIndex = selectedIndex < this.itemCount ? selectedIndex : 0;
				break;
			}
			if (GameCanvas.consumeKey(4112)) {
				handleSelect();
				// For item 5 already bought, the notice screen replaces whatever state
				// handleSelect chose.
				if (itemIds[selectedIndex] == 5 && purchaseStates[itemIds[selectedIndex]] == -100) {
					setState(2);
				}
				break;
			}
			if (GameCanvas.consumeKey(8192)) {
				return false; 
			}
			break;
	
		case 5:
			// The SMS is sent synchronously inside this tick, and purchasing stays true while it
			// runs.
			purchasing = true;
			purchase: {
				if (sendSms(smsNumber, smsContent) == 1) {
					switch (itemIds[selectedIndex]) {
					
					// Items 0 and 1 become owned for good, while items 2, 3 and 4 go back to 0 so
					// they can be bought again.
					case 0:
						purchaseStates[itemIds[selectedIndex]] = -100;
						GameState.getInstance().addGold(20000);
						break;
		
					case 1:
						purchaseStates[itemIds[selectedIndex]] = -100;
						break;
		
					case 2:
						purchaseStates[itemIds[selectedIndex]] = 0;
						GameState.getInstance().addGold(40000);
						break;
		
					case 3:
						purchaseStates[itemIds[selectedIndex]] = 0;
						GameState.hero.changeHp(99999);
						GameState.levelUp(3);
						GameState.hero.applyEffect(0, 0, 250);
						break;
		
					case 4:
						purchaseStates[itemIds[selectedIndex]] = 0;
						GameState.levelUp(5);
						break;
		
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
						purchaseStates[itemIds[selectedIndex]] = -100;
						tryEquip(itemIds[selectedIndex] - 5);
						GameDataLoader.getInstance().saveArgs();
						// Items 5 to 9 leave the labelled block and skip the record save and the
						// success screen, so the state 7 or 8 set by tryEquip stays.
						break purchase;
					}
					GameDataLoader.getInstance().saveRecord(GameDataLoader.saveSlotIndex == 0 ? "gw_1" : "gw_2");
					setState(3);
					GameDataLoader.getInstance().saveArgs();
				} else {
					setState(4);
				}
			}
	
			purchasing = false;
			// After the send, the track is restarted or its volume is applied again.
			BgmPlayer.play(BgmPlayer.musicId);
			break;
	
		case 1:
			// Key 4096 confirms and moves to state 5, which sends the SMS on the next update.
			if (GameCanvas.consumeKey(4096)) {
				setState(5);
				break;
			}
	
			if (GameCanvas.consumeKey(8192)) {
				if (this.entryMode == 0) {
					setState(0);
				} else {
					return false;
				}
			}
			break;
	
		case 4:
			if (GameCanvas.consumeKey(4096)) {
				setState(5);
				break;
			}
	
			if (GameCanvas.consumeKey(8192)) {
				if (this.entryMode == 0) {
					setState(0);
				} else {
					return false;
				}
			}
			break;
	
		case 3:
			if (GameCanvas.consumeKey(12304)) {
				if (this.entryMode == 0) {
					setState(0);
				} else {
					return false;
				}
			}
			break;
	
		case 2:
			if (GameCanvas.consumeKey(12304)) {
				if (this.entryMode == 0) {
					setState(0);
				} else {
					return false;
				}
			}
			break;
	
		case 7:
			if (GameCanvas.consumeKey(4112)) {
				// Equips each part of set (item id - 5) instead of storing it.
				byte tier = (byte) (itemIds[selectedIndex] - 5);
				int i = 0;
				while (i < GameData.eventData[tier].length) {
					GameState.getInstance().equipItem(GameData.createEvent(GameData.eventData[tier][i][0], GameData.eventData[tier][i][1], 1));
					i = (byte) (i + 1);
				}
				TextDialog.getInstance().configureDual("装备成功".toCharArray(), "请及时存档".toCharArray());
				setState(8);
				break;
			}
			if (GameCanvas.consumeKey(8192)) {
				// Declining stores every part of the set in the bag instead.
				int tier = itemIds[selectedIndex] - 5;
				if (GameData.eventData == null) {
					GameData.loadEvents();
				}
				int i = 0;
				while (i < GameData.eventData[tier].length) {
					GameState.getInstance().applyEvent(GameData.createEvent(GameData.eventData[tier][i][0], GameData.eventData[tier][i][1], 1));
					i = (byte) (i + 1);
				}
				TextDialog.getInstance().configureDual("物品已保存至背包".toCharArray(), "请及时存档".toCharArray());
				setState(8);
			}
			break;
	
		case 8:
			if (GameCanvas.consumeKey(12304)) {
				GameScene.messageOpen = false;
				if (this.entryMode == 0) {
					setState(0);
				} else {
					return false;
				}
			}
			break;
		}
		return active;
	}
	
	/**
	 * Arrays of item ids in listing order; singleOrder and defaultItem each hold one id.
	 */
	public static final byte[] stageOrder;
	static {
		stageOrder = new byte[] { 2, 1, 4, 5 };
		singleOrder = new byte[] { 2 };
		defaultItem = new byte[] { 3 };
		purchasing = false;
	
		itemNames = new String[] { "开启关卡", "双倍经验", "金钱礼包", "复活送等级", "连升五级", "霜寒套装" };
	
		itemDescriptions = new String[] { "分别千年而再次相聚的恋人，终究会有怎样的命运？拿起武器！冲破困境！购买激活正版，并赠送20000金币。只需支付3.99元，请您确认是否购买？",
				"获得双倍经验，使你升级更轻松，更迅速。只需支付3.98元，请您确认是否购买？", "立即购买金钱礼包，获得30000金币，并赠送10000金币。只需支付4.99元，请您确认是否购买？", "满血满状态原地复活,同时连升三级。只需支付1.99元，请您确认是否购买？",
				"购买连升五级，只需支付2.99元，请您确认是否购买？", "购买霜寒套装,体验斩杀的快感。只需支付14.99元，请您确认是否购买？" };
	
		notices = new String[] { "该服务已开启", "无需重复购买" };
	
		defaultColor = 16777215;
	
		// Only the 40 line slots are allocated here; splitLines creates each row.
		lineBuffers = new char[40][];
	
	}
}

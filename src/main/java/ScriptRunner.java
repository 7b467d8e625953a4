import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;

public final class ScriptRunner {

	private int scriptPos; // script position (offset)
	private boolean running; // keeps the update loop executing steps
	private boolean finished; // current step continues over the following updates
	private int[] regs; // general purpose registers
	public short[] shortRegs; // given by script
	private BattleUnit actor; // script holder/ai monster
	private byte[][] script; // script data
	/**
	 * This field is static, so every runner shares the same value.
	 */
	private static long lastTime = 0L; // used to sync timing
	private int targetX, targetY; // script provided target coordinates
	private ScriptPlayer mover; // used for actions executed within script

	public ScriptRunner(BattleUnit unit, int scriptId) {
		scriptPos = 0; // position in script
		running = false;
		finished = false;
		regs = new int[10]; // generic registers
		// The last two slots, 18 and 19, double as the stored x/y used by teleport mode 6.
		shortRegs = new short[20]; // extension registers
		loadScript(scriptId);
		actor = unit;
		mover = new ScriptPlayer(actor);
	}

	public ScriptRunner(BattleUnit unit, byte[][] script) {
		scriptPos = 0;
		running = false;
		finished = false;
		regs = new int[10];
		shortRegs = new short[20];
		this.script = script;
		actor = unit;
		mover = new ScriptPlayer(actor);
	}

	// checks if a position is within area provided (-1 = inside, 1 = outside)
	private int checkRange(int x, int y, int dist) {
		int absX = Math.abs(actor.posX - x);
		int absY = Math.abs(actor.posY - y);
		// Inside means both axis distances are below dist and their sum is below 1.5 * dist. With
		// dist 10, (9, 5) sums to 14 and is inside, while (9, 9) sums to 18 and is outside.
		return absX + absY < dist + (dist >> 1) && absX < dist && absY < dist ? -1 : 1;
	}

	private int checkRangeOf(BattleUnit unit, int i) {
		return checkRange(unit.posX, unit.posY, i);
	}

	// jumps to specified block of script
	private void gotoStep(byte code, int i) {
		// -1 means no index was given and the step is found by searching for a label step (code
		// 23) whose second byte matches.
		if (i == -1) { // no position given, search for the label
			for (i = 0; i < script.length; i++) {
				if (script[i][0] == 23 && script[i][1] == code) {
					scriptPos = i;
					advance();
					break;
				}
			}
		}
		else {
			// An explicit index resumes execution at the step after it, because advance increments
			// the position.
			scriptPos = i;
			advance();
		}
	}

	private void loadScript(int i) { // load all script data for given id
		DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream(getClass(), "/ai/" + i + ".hy"));
		try {
			// The format is an int step count, then for each step a length byte followed by that
			// many bytes. On a read error the stack trace is printed and the script may be left
			// partly filled.
			script = new byte[stream.readInt()][];
			for (int j = 0; j < script.length; j++) {
				script[j] = new byte[stream.readByte()];
				for (byte index = 0; index < script[j].length; index++)
					script[j][index] = stream.readByte();
			}
			stream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private void execAction(Sprite sprite, byte mode, int direction, int argX, int argY, int speed, int duration) {
		// The per-update branch of update() reads this register layout back for steps 46 and 50,
		// so these slots must not change meaning.
		regs[0] = duration;
		regs[1] = mode;
		regs[2] = argX;
		regs[3] = argY;
		regs[4] = direction;
		regs[5] = speed;
		switch (mode) {
		case 1: { // move towards unit (argX = type, argY = flag index)
			int index = 0;
			switch (argX) { // check thru argX
			// Type 6 is matched on type alone and argY is ignored.
			case 6:
				for (index = 0; index < GameScene.unitCount; index++)
					if (GameScene.units[index].type == argX)
						break;
				break;

			default:
				for (index = 0; index < GameScene.unitCount; index++)
					if (GameScene.units[index].type == argX && GameScene.units[index].flagIndex == argY)
						break;
				break;
			}
			if (index >= GameScene.unitCount) // not found, use the first unit
				index = 0;
			regs[8] = index;
			Sprite unitsprite = GameScene.units[regs[8]];
			// With zero duration the per-update branch finds regs[0] == 0 and advances on the
			// first tick.
			if (duration == 0) // without duration jump straight to the unit position
				sprite.setPosition(unitsprite.posX, unitsprite.posY);
			// A negative speed means turn and walk at -speed along the facing. A positive speed
			// means displacement steps of distance / remaining updates.
			if (speed < 0) {
				sprite.updateDirection();
				sprite.setAngleFromVector(unitsprite.posX - sprite.posX, unitsprite.posY - sprite.posY);
				((BattleUnit) sprite).turnTo(1);
			}
			break;
		}
		case 3: // fixed position
			if (speed < 0) {
				sprite.updateDirection();
				sprite.setAngleFromVector(argX - sprite.posX, argY - sprite.posY);
				((BattleUnit) sprite).turnTo(1);
			}
			if (duration == 0)
				sprite.setPosition(argX, argY);
			break;

		case 4: // offset from actor position
			if (duration == 0)
				sprite.setPosition(actor.posX + argX, actor.posY + argY);
			break;
		}
		sprite.setDirection(direction == -1 ? sprite.direction : (byte) direction); // -1 keeps the current direction
		finishStep();
	}

	private int checkPlayerRange(int i) {
		return checkRange(((UnitSprite) actor).startX, ((UnitSprite) actor).startY, i);
	}

	private void advance() { // advance to next step in current script
		finished = false;
		running = true;
		scriptPos++;
	}

	private void finishStep() { // finish current step (continued on next update())
		finished = true;
		running = false; 
	}

	private void clearState() { // clears running and finished states
		running = false;
		finished = false;
	}

	public final void resolveLink(int i) { 
		for (i = 0; i < script.length; i++) {
			if (script[i][0] == 24 && script[i][1] == 12) { // a condition of type 12 exists
				scriptPos = script[i].length != 10 ? -1 : MathUtil.combine(script[i][8],
						script[i][9]);
				advance();
				break;
			}
		}
	}

	public final boolean isBusy() {
		// This is true while steps run or while a continued step is still ticking.
		return running || finished;
	}

	public final void seekLabel(byte label) {
		for (int i = 0; i < script.length; i++) {
			if (script[i][0] == 23 && script[i][1] == label) {
				scriptPos = i;
				advance();
				break;
			}
		}
	}

	public final void activate() { 
		finished = false;
		running = true;
	}

	public final byte[][] getScript() {
		return script;
	}

	public final boolean update() { // returns whether the script is still running or waiting
		boolean result = false;

		lastTime = System.currentTimeMillis();
		// Steps that only call advance keep this loop running within one update. Only finishStep,
		// clearState or the dialogue break end it.
		loop: while (running) { // run loop until script tag demands a break
			lastTime += 80L; // one 80 ms tick per step
			System.currentTimeMillis();
			switch (script[scriptPos][0]) {
			case 46: // move the hero
				execAction(GameState.hero, script[scriptPos][1], script[scriptPos][2],
						MathUtil.combine(script[scriptPos][3], script[scriptPos][4]),
						MathUtil.combine(script[scriptPos][5], script[scriptPos][6]),
						MathUtil.combine(script[scriptPos][7], script[scriptPos][8]),
						MathUtil.combine(script[scriptPos][9], script[scriptPos][10]));
				break;

			case 50: // move the actor
				execAction(actor, script[scriptPos][1], script[scriptPos][2],
						MathUtil.combine(script[scriptPos][3], script[scriptPos][4]),
						MathUtil.combine(script[scriptPos][5], script[scriptPos][6]),
						MathUtil.combine(script[scriptPos][7], script[scriptPos][8]),
						MathUtil.combine(script[scriptPos][9], script[scriptPos][10]));
				break;

			case 20: { // move steps to an angle/position properties
				byte mode = script[scriptPos][1];
				byte turnFlag = script[scriptPos][2];
				byte speed = script[scriptPos][3];
				int steps = MathUtil.combine(script[scriptPos][4], script[scriptPos][5]);
				regs[0] = steps; // duration (steps)
				regs[1] = mode; // mode
				regs[2] = speed; // magnitude
				regs[7] = turnFlag;
				switch (regs[1]) {
				case 0: // random direction
					actor.setDirection((byte) MathUtil.randomRange(0, 3));
					break;

				case 1: // towards nearby entity
					regs[6] = GameScene.findNearestItem(actor);
					// With no item nearby the step is skipped without moving.
					if (regs[6] == -1) {
						advance();
						continue;
					}
					actor.setAngleFromVector(GameScene.items[regs[6]].posX - actor.posX, GameScene.items[regs[6]].posY
							- actor.posY);
					break;

				case 2: // towards original position
					actor.setAngleFromVector(((UnitSprite) actor).startX - actor.posX, ((UnitSprite) actor).startY
							- actor.posY);
					break;

				case 4: // towards player
					actor.setAngleFromVector(GameState.hero.posX - actor.posX, GameState.hero.posY - actor.posY);
					break;

				case 5: // towards target position
					actor.setAngleFromVector(targetX - actor.posX, targetY - actor.posY);
					break;
				}
				// A turn flag of 0 plays the turn and updates the facing. Any other value keeps
				// the current facing.
				if (turnFlag == 0) {
					actor.turnTo(1);
					actor.updateDirection();
				}
				finishStep();
				break;
			}

			case 21: // turn
				actor.turnTo(script[scriptPos][1]);
				advance();
				break;

			case 22: { // teleport relative
				regs[6] = MathUtil.combine(script[scriptPos][4], script[scriptPos][5]);
				// -1 as the angle picks a random direction.
				if (regs[6] == -1)
					regs[6] = MathUtil.randomRange(0, 359);
				regs[7] = MathUtil.combine(script[scriptPos][2], script[scriptPos][3]);
				// Polar offset from angle regs[6] and distance regs[7]. A table value of 512 with
				// distance 100 gives 51200 >> 10 = 50.
				regs[8] = (MathUtil.cos(regs[6]) * regs[7]) >> 10; // >> 10 -> / 1024
				regs[9] = (MathUtil.sin(regs[6]) * regs[7]) >> 10;
				switch (script[scriptPos][1]) {
				case 0: // from player entity
					actor.setPosition(GameState.hero.posX + regs[8], GameState.hero.posY + regs[9]);
					break;

				case 1: // from camera center
					actor.setPosition(GameScene.cameraX + 320 + regs[8], GameScene.cameraY + 180 + regs[9]);
					break;

				case 2: // from original position
					actor.setPosition(((UnitSprite) actor).startX + regs[8], ((UnitSprite) actor).startY + regs[9]);
					break;

				case 3: // from actor position
					actor.setPosition(actor.posX + regs[8], actor.posY + regs[9]);
					break;

				case 4: // from target position
					actor.setPosition(targetX + regs[8], targetY + regs[9]);
					break;

				case 5: // from nearest entity
					regs[1] = GameScene.findNearestItem(actor);
					// With no item nearby the actor stays where it is.
					if (regs[1] >= 0)
						actor.setPosition(GameScene.items[regs[1]].posX + regs[8], GameScene.items[regs[1]].posY + regs[9]);
					break;

				case 6: // from temporary coordinates
					// These are the last two short registers, which only step 40 ops 4 and 5
					// write.
					actor.setPosition(shortRegs[shortRegs.length - 2], shortRegs[shortRegs.length - 1]);
					break;
				}
				advance();
				break;
			}

			case 23: // ignore "label"
				advance();
				break;

			case 24: { // conditional
				byte condition = script[scriptPos][1];
				byte expected = script[scriptPos][2];
				int arg0 = MathUtil.combine(script[scriptPos][3], script[scriptPos][4]);
				int arg1 = MathUtil.combine(script[scriptPos][5], script[scriptPos][6]);
				byte label = script[scriptPos][7];
				// A jump index is present only when the step is exactly 10 bytes long. Otherwise
				// -1 makes gotoStep search by label.
				int target = script[scriptPos].length != 10 ? -1 : MathUtil.combine(script[scriptPos][8],
						script[scriptPos][9]);
				boolean matched = false;
				switch (condition) {
				case -1: // unconditional jump
					matched = true;
					break;

				case 4:
					matched = MathUtil.compareValue(GameDataLoader.variables[arg0], arg1) == expected;
					break;

				case 10: // player in range
					matched = checkRangeOf(GameState.hero, arg0) == expected;
					break;

				case 11: // target position in range
					matched = checkRange(targetX, targetY, arg0) == expected;
					break;

				case 2: { // actor health %
					int maxHp = actor.getStat((byte) 7);
					matched = MathUtil
							.compareValue(maxHp <= 0 ? 0 : (actor.hp * 100) / maxHp, arg0) == expected;
					// counts collided units of type 6 and 7 in flags 222 and 221, their balance goes to flag 223
					if (matched && arg0 == 0 && (expected == 0 || expected == -1) && GameScene.helperVisible && actor.isOnScreen()) {
						if (!(actor != null && (actor.collidedWith == -1)) && (actor != null && (actor.collidedWith >= 0) && (GameScene.items[actor.collidedWith] != null) && (GameScene.items[actor.collidedWith].canAct == 1))) {
							if (GameScene.items[actor.collidedWith].type == 6) {
								// The flags are bytes, so these counters wrap past 127.
								GameDataLoader.variables[222]++;
							}
							else if (GameScene.items[actor.collidedWith].type == 7) {
								GameDataLoader.variables[221]++;
							}
							actor.collidedWith = -1;
						}
						int count = GameDataLoader.variables[222] - GameDataLoader.variables[221];
						GameDataLoader.variables[223] = (count > 0) ? (byte)1 : (count < 0)? (byte) -1 : 0;
					}
					break;
				}

				case 0: { // nearby object/npc in range
					regs[1] = GameScene.findNearestItem(actor);
					matched = regs[1] >= 0 && checkRangeOf(GameScene.items[regs[1]], arg0) == expected;
					break;
				}

				case 1: // original position in range
					matched = checkPlayerRange(arg0) == expected;
					break;

				case 5: // player in angle range of actor angle
					// Adding 360 before the modulo keeps the remainder non-negative while the
					// difference stays above -360.
					int angleDiff = Math.abs((MathUtil.angleOf(GameState.hero.posX - actor.posX,
							GameState.hero.posY - actor.posY) + 360 - actor.angle)
							% 360);
					matched = MathUtil.compareValue(angleDiff, arg0) == expected;
					break;

				case 6: // actor blocked at its position
					// The expected value is not consulted here; blocked alone decides.
					matched = actor.isBlockedAt(actor.posX, actor.posY);
					break;
				case 8:
					matched = (actor.direction == arg0);
					break;

				case 9:
					matched = MathUtil.compareValue(shortRegs[arg0], arg1) == expected;
					break;

				case 7: { // camera in range [distance]
					// This uses the same center offset as teleport mode 1. The margin adds 320 on
					// both axes, and the result is 1 when the actor is outside that window.
					int inView = Math.abs(actor.posX - GameScene.cameraX - 320) >= arg0 + 320
							|| Math.abs(actor.posY - GameScene.cameraY - 180) >= arg0 + 320 ? 1 : -1;
					matched = inView == expected;
					break;
				}

				case 12: { // consume one from the actor's counter
					// Each pass uses up one point, so the condition matches once per remaining
					// point and then fails until health is raised.
					if (actor.health > 0) {
						actor.health--;
						matched = true;
					}
					else {
						matched = false;
					}
					break;
				}
				case 13: // status effect 27 active
					matched = (actor.statusEffects[27][0] > 0);
					break;
				}
				if (matched)
					gotoStep(label, target);
				else
					advance();
				break;
			}

			case 27:
				actor.setDirection(script[scriptPos][1]);
				advance();
				break;

			case 28: // sleep for length of duration
				regs[0] = MathUtil.combine(script[scriptPos][1], script[scriptPos][2]);
				finishStep();
				break;

			case 31: // run sub script
				mover.jumpToAction(MathUtil.combine(script[scriptPos][1], script[scriptPos][2]));
				mover.clearSlots();
				finishStep();
				break;

			case 32: // stop
				// With both states cleared, isBusy and update() return false until activate or
				// seekLabel restarts the script.
				clearState();
				break;

			case 33: { // start dialogue
				byte label = script[scriptPos][1];
				actor.clearStatus();
				GameScene.getInstance().changeState(6);
				ScriptRunner2.getInstance().jumpToLabel(label);
				advance();
				// The loop ends after the state change. Since advance already set running, the
				// next update continues with the following step.
				break loop; // leave the loop for this update
			}

			case 34: // set active
				actor.setActive(script[scriptPos][1] == 1);
				advance();
				break;

			case 35: { // gain experience
				// For example, level 2 and baseSpeed 3 give (14 + 20) * 3 = 102, which is
				// doubled to 204 when purchaseStates[1] is negative.
				int experience = (((UnitSprite) actor).level * 7 + 20) * ((UnitSprite) actor).baseSpeed;
				GameState.gainExperience((GameMenu.purchaseStates[1] < 0 ? 2 : 1) * experience);
				GameData.spawnEffects(((UnitSprite) actor).facing, actor);
				advance();
				break;
			}

			case 36: // set/inc/dec global flag
				// 0 sets, 1 adds and -1 subtracts. Any other op leaves the flag untouched but
				// still advances. Flags are bytes and wrap on overflow.
				switch (script[scriptPos][3]) {
				case 0:
					GameDataLoader.variables[MathUtil.combine(script[scriptPos][1], script[scriptPos][2])] = script[scriptPos][4];
					break;

				case 1:
					GameDataLoader.variables[MathUtil.combine(script[scriptPos][1], script[scriptPos][2])] += script[scriptPos][4];
					break;

				case -1:
					GameDataLoader.variables[MathUtil.combine(script[scriptPos][1], script[scriptPos][2])] -= script[scriptPos][4];
					break;
				}
				advance();
				break;

			case 37: // adjust hp
				// The percentage is taken of stat 7 and truncated toward zero: with a max of 200
				// and -25, the change is -50.
				actor.changeHp(actor.getStat((byte) 7) * script[scriptPos][1] / 100);
				advance();
				break;

			case 39: // blocked check at actor position
				actor.isBlockedAt(actor.posX, actor.posY);
				advance();
				break;

			case 40: { // modify (temporary) short reg.
				byte index = script[scriptPos][1];
				byte op = script[scriptPos][2];
				int value = MathUtil.combine(script[scriptPos][3], script[scriptPos][4]);
				switch (op) {
				case 0: // set value
					// The 16-bit value is truncated to short. The index byte is signed and must be
					// within the 20 registers.
					shortRegs[index] = (short) value;
					break;

				case 1: // add value
					shortRegs[index] += value;
					break;

				case -1: // subtract value
					shortRegs[index] -= value;
					break;

				case 2:
					regs[1] = GameScene.findNearestItem(actor);
					if (regs[1] >= 0) {
						regs[4] = Math.abs(actor.posX - GameScene.items[regs[1]].posX);
						regs[5] = Math.abs(actor.posY - GameScene.items[regs[1]].posY);
						regs[2] = MathUtil.angleOf(regs[4], regs[5]);
						regs[3] = MathUtil.sin(regs[2]);
						if (regs[3] > 0)
							shortRegs[index] = (short) ((regs[5] << 10) / regs[3]);
						else
							shortRegs[index] = (short) regs[4];
					}
					else {
						// 30000 marks that no nearby item was found.
						shortRegs[index] = 30000;
					}
					// falls through to case 3

				case 3: // x distance to nearest item
					regs[1] = GameScene.findNearestItem(actor);
					if (regs[1] >= 0) {
						regs[4] = actor.posX - GameScene.items[regs[1]].posX;
						shortRegs[index] = (short) regs[4];
					}
					else {
						shortRegs[index] = 30000;
					}
					break;

				case 4: // y distance to nearest item, stores actor position
					regs[1] = GameScene.findNearestItem(actor);
					if (regs[1] >= 0) {
						regs[4] = actor.posY - GameScene.items[regs[1]].posY;
						shortRegs[index] = (short) regs[4];
					}
					else {
						shortRegs[index] = 30000;
					}
					// These two slots are shared with script-visible registers 18 and 19, which
					// teleport mode 6 reads.
					shortRegs[shortRegs.length - 2] = (short) actor.posX;
					shortRegs[shortRegs.length - 1] = (short) actor.posY;
					break;

				case 5: // store actor position
					shortRegs[shortRegs.length - 2] = (short) actor.posX;
					shortRegs[shortRegs.length - 1] = (short) actor.posY;
					break;
				}
				advance();
				break;
			}

			case 41: // set secondary/temp. coordinates/target position
				int x = MathUtil.combine(script[scriptPos][1], script[scriptPos][2]);
				int y = MathUtil.combine(script[scriptPos][3], script[scriptPos][4]);
				targetX = x;
				targetY = y;
				advance();
				break;

			case 43: // end action script/chain
				clearState();
				break;

			case 44: // remove entity
				// clearState also leaves finished false, so the per-update branch never touches
				// the released actor.
				GameScene.getInstance().removeUnit(actor);
				actor.release();
				clearState();
				break;

			case 45: // set key flag
				KeyMap.setFlag(script[scriptPos][2], script[scriptPos][3]);
				advance();
				break;

			case 47: // no operation
				advance();
				break;

			case 48: // clear key triggers
				KeyMap.timers[0] = -1L;
				KeyMap.timers[1] = -1L;
				KeyMap.timers[2] = -1L;
				advance();
				break;

			case 49: { // key trigger script
				byte mode = script[scriptPos][1];
				byte key = script[scriptPos][2];
				byte flagValue = script[scriptPos][3];
				byte minTime = script[scriptPos][4];
				byte maxTime = script[scriptPos][5];
				byte label = script[scriptPos][6];
				boolean triggered = false;
				switch (mode) {
				case -1: // unconditional jump
					triggered = true;
					break;

				case 1: { // key trigger in range (of total key duration)
					// The trigger value is doubled before it is compared with the byte bounds. A
					// match consumes the trigger so it cannot fire twice.
					long time = KeyMap.triggerValue(key, 1) << 1;
					if (time > -1L && time >= minTime && time <= maxTime) {
						KeyMap.setTrigger(key, 0);
						KeyMap.keyTriggers[3] = -KeyMap.keyTriggers[3];
						triggered = true;
					}
					break;
				}
				case 0: // key held with matching key flag
				case 2:
					triggered = GameCanvas.isKeyHeld(KeyMap.flagTable[(key) << 1]) && KeyMap.getFlag(key) == flagValue;
					break;

				case 3: // single down press (consume)
					if (KeyMap.keyTriggers[0] == key && KeyMap.keyTriggers[1] >= 0) {
						KeyMap.setTrigger(key, 0); // consume
						KeyMap.keyTriggers[3] = -KeyMap.keyTriggers[3];
						triggered = true;
					}
					break;
				}
				if (triggered)
					gotoStep(label, -1);
				else
					advance();
				break;
			}
			}
		}
		// A step that called finishStep gets its first per-update tick in the same update() call,
		// right after the loop has stopped.
		if (finished) {
			switch (script[scriptPos][0]) {
			case 46:
				switch (regs[1]) {
				case 1: // follow specific item/entity
					if (regs[0] > 0 && regs[5] > 0) {
						// Each update recomputes the step from the current distance and the
						// remaining updates, so the path follows a moving unit: 90 left over 3
						// updates gives 30.
						regs[6] = (GameScene.units[regs[8]].posX - GameState.hero.posX) / regs[0];
						regs[7] = (GameScene.units[regs[8]].posY - GameState.hero.posY) / regs[0];
					}
					break;

				case 2: // fixed step per update
					regs[6] = regs[2];
					regs[7] = regs[3];
					break;

				case 3: // move to absolute position in regs[0] steps
					// A zero step count skips the division. Mode 4's destination is the actor
					// position plus the offset, while the hero is what moves.
					if (regs[0] > 0) {
						regs[6] = (regs[2] - GameState.hero.posX) / regs[0];
						regs[7] = (regs[3] - GameState.hero.posY) / regs[0];
					}
					break;

				case 4: // move to relative position from actor in regs[0] steps
					if (regs[0] > 0 && regs[5] > 0) {
						regs[6] = ((actor.posX + regs[2]) - GameState.hero.posX) / regs[0];
						regs[7] = ((actor.posY + regs[3]) - GameState.hero.posY) / regs[0];
					}
					break;
				}
				if (regs[0] > 0 && (regs[1] == 1 || regs[1] == 4 || regs[1] == 3) && regs[5] < 0) { // convert into turning action
					if (regs[1] == 3) // turn towards absolute position
						actor.moveTowardVector(0, regs[2] - actor.posX, regs[3] - actor.posY, -regs[5]);
					else
						actor.moveTowardVector(0, GameScene.units[regs[8]].posX - actor.posX,
								GameScene.units[regs[8]].posY - actor.posY, -regs[5]);
					regs[0]--;
				}
				else if (regs[0] > 0) { // execute move
					if (regs[5] > 0)
						GameState.hero.move(regs[6], regs[7]);
					else
						GameState.hero.moveAlong(1, GameState.hero.direction, -regs[5]);
					regs[0]--;
				}
				else { // finished
					advance();
				}
				break;

			case 20:
				switch (regs[1]) {
				case 1:
					if (regs[6] != -1) {
						// Coming within range 10 of the target zeroes the remaining steps, so the
						// step ends on the next branch below.
						if (checkRangeOf(GameScene.items[regs[6]], 10) == -1) {
							regs[0] = 0;
							if (regs[7] == 0) {
								actor.turnTo(1);
								actor.setAngleFromVector(GameScene.items[regs[6]].posX - actor.posX,
										GameScene.items[regs[6]].posY - actor.posY);
								actor.updateDirection();
							}
							break;
						}
						regs[3] = MathUtil.angleOf(GameScene.items[regs[6]].posX - actor.posX, GameScene.items[regs[6]].posY
								- actor.posY);
						// The absolute difference is folded into 0..180: angles 350 and 10 give
						// 340, folded to 20. The actor is only re-aimed when it has drifted 90
						// degrees or more.
						regs[4] = Math.abs(regs[3] - actor.angle);
						if (regs[4] > 180)
							regs[4] = 360 - regs[4];
						if (regs[4] >= 90 && regs[7] == 0) {
							actor.turnTo(1);
							actor.setAngle(regs[3]);
							actor.updateDirection();
						}
					}
					break;

				case 2:
					if (checkPlayerRange(10) == -1)
						regs[0] = 0;
					break;

				case 4:
					if (checkRangeOf(GameState.hero, 10) == -1) {
						regs[0] = 0;
						if (regs[7] == 0) {
							actor.turnTo(1);
							actor.setAngleFromVector(GameState.hero.posX - actor.posX, GameState.hero.posY - actor.posY);
							actor.updateDirection();
						}
						break;
					}
					regs[3] = MathUtil.angleOf(GameState.hero.posX - actor.posX, GameState.hero.posY - actor.posY);
					regs[4] = Math.abs(regs[3] - actor.angle);
					if (regs[4] > 180)
						regs[4] = 360 - regs[4];
					if (regs[4] >= 90 && regs[7] == 0) {
						actor.turnTo(1);
						actor.setAngle(regs[3]);
						actor.updateDirection();
					}
					break;

				case 5:
					if (checkRange(targetX, targetY, 10) == -1)
						regs[0] = 0;
					break;
				}

				if (regs[0] > 0) { // execute move action
					if (actor.moveAlong(0, actor.direction, regs[2])) { // touched wall, turn if needed
						regs[1] = 0;
						// Adding 270 or 450 and wrapping turns the actor 90 degrees left or right
						// of its heading: angle 0 becomes 270 or 90. Setting regs[1] to 0 stops
						// any further re-aiming at the target for the rest of this step.
						regs[4] = (actor.angle + 270 + MathUtil.randomRange(0, 1) * 180) % 360;
						if (regs[7] == 0) {
							actor.turnTo(1);
							actor.updateDirection();
							actor.setAngle(regs[4]);
						}
					}
					regs[0]--;
				}
				else {
					advance(); // done moving
				}
				break;

			case 28:
				// The counter is decremented in the same call that started the sleep, so a value
				// of 3 advances on the third update and 0 or 1 advances at once.
				if (--regs[0] <= 0)
					advance();
				break;

			case 31: // sub script
				mover.runScript();
				if (mover.paused) {
					advance();
					// The recursive call starts the next step in this same update instead of
					// waiting a frame.
					update();
				}
				break;

			case 50:
				switch (regs[1]) {
				case 1: // follow enemy
					if (checkRangeOf((BattleUnit) GameScene.units[regs[8]], 10) == -1)
						regs[0] = 0;
					if (regs[0] > 0 && regs[5] > 0) {
						regs[6] = (GameScene.units[regs[8]].posX - actor.posX) / regs[0];
						regs[7] = (GameScene.units[regs[8]].posY - actor.posY) / regs[0];
					}
					break;

				case 2: // fixed step per update
					regs[6] = regs[2];
					regs[7] = regs[3];
					break;

				case 3: // to absolute position
					if (checkRange(regs[2], regs[3], 10) == -1)
						regs[0] = 0;
					if (regs[0] > 0) {
						regs[6] = (regs[2] - actor.posX) / regs[0];
						regs[7] = (regs[3] - actor.posY) / regs[0];
					}
					break;

				case 4: // relative position from enemy for n steps
					if (checkRange(GameScene.units[regs[8]].posX + regs[2], GameScene.units[regs[8]].posY + regs[3], 10) == -1)
						regs[0] = 0;
					if (regs[0] > 0 && regs[5] > 0) {
						// This evaluates to regs[2] / regs[0], so the path is split evenly over
						// the remaining updates: an offset of 40 over 8 updates moves 5 per
						// update.
						regs[6] = ((actor.posX + regs[2]) - actor.posX) / regs[0];
						regs[7] = ((actor.posY + regs[3]) - actor.posY) / regs[0];
					}
					break;
				}
				if (regs[0] > 0 && (regs[1] == 1 || regs[1] == 4 || regs[1] == 3) && regs[5] < 0) { // convert into turning action
					if (regs[1] == 3) // turn towards absolute position
						actor.moveTowardVector(0, regs[2] - actor.posX, regs[3] - actor.posY, -regs[5]);
					else if (regs[1] == 1 || regs[1] == 4)
						actor.moveTowardVector(0, GameScene.units[regs[8]].posX - actor.posX,
								GameScene.units[regs[8]].posY - actor.posY, -regs[5]);
					regs[0]--;
				}
				else if (regs[0] > 0) { // execute path loop
					if (regs[5] > 0)
						actor.move(regs[6], regs[7]);
					else
						actor.moveAlong(1, actor.direction, -regs[5]);
					regs[0]--;
				}
				else { // finished
					advance();
				}
				break;
			}
		}
		return running || finished ? true : result;
	}

	public final void release() {
		// After release, update() and the other accessors must not be called.
		script = null;
		regs = null;
		shortRegs = null;
		mover.release();
		mover = null;
	}
}

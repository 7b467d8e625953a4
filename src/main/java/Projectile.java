/*
 * Moves a short-lived projectile or visual effect, tests it against scene units, and applies
 * damage and status effects on contact. setup fixes the sprite, sequence, speed, position and
 * lifetime, then setMode or configure picks the collision mode and movement type. Each update,
 * computeStep moves it and updateFrame animates it. tick counts down the lifetime and runs
 * collisions, returning false once the projectile is finished. A null sprite marks the object as
 * free for ProjectilePool.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile
{
	private int dx; // step per tick
	private int dy;
	private int speed;
	private int angle;
	private int effectId; // type
	private int damagePercent; // damage percent
	private int extra;
	public Sprite sprite;
	private int frameIndex;
	public Sprite target; // target entity
	private int effectFrame; // hit effect sequence index, -1 for none
	private int frame; // current frame
	private int timer; // duration
	public int posY;
	private int posX;
	private byte mode; // control type
	private int tag; // custom tag field
	private byte moveType; // move type
	private byte subTick; // sub-frame tick counter
	public int rate;

	public Projectile()
	{
		this.mode = 0;
		this.tag = 0;
		this.moveType = 0;
		this.subTick = 0;
		this.rate = 0;
	}

	// returns true when the projectile is used up by this hit
	private boolean hitTarget(BattleUnit other)
	{
		boolean hit = false;
		// Overlap test between the target's box and this projectile's box. The target's box is
		// values 4 to 7 of its current frame offset by its position, and this box is values 0 to 3
		// of its own frame. Comparisons are strict, so boxes that only touch do not hit.
		if(other.canMove()
			&& other.getCurrentValue(4) + other.posY < sprite.lookupValue(frameIndex, frame, 1) + this.posY
			&& other.getCurrentValue(5) + other.posY > sprite.lookupValue(frameIndex, frame, 0) + this.posY
			&& other.getCurrentValue(6) + other.posX < sprite.lookupValue(frameIndex, frame, 3) + this.posX
			&& other.getCurrentValue(7) + other.posX > sprite.lookupValue(frameIndex, frame, 2) + this.posX)
		{
			hit = true;
		}

		if(hit)
		{
			switch(this.mode)
			{
			// Mode 4 counts a contact only when subTick is odd, which is every other updateFrame
			// call, and then deals damage like modes 1, 2 and 5.
			case 4:
				if((this.subTick & 1) != 1)
					return false;
				// fall through
			case 1:
			case 2:
			case 5:
			{
				int dmg = 0;
				
				int effLvl = ((BattleUnit)this.sprite).level;
				int atk = ((BattleUnit)this.sprite).getStat((byte)9);
				
				if(((BattleUnit)this.sprite).flagIndex == 24)
				{
					// Flag index 24 gains 70 attack for each step above 1 of skill levels 1
					// and 3.
					atk += (GameState.skillLevels[1] - 1) * 70 + (GameState.skillLevels[3] - 1) * 70;
				}
				dmg = atk;
				
				int dmgPct = 100;
				int tDef = other.getStat((byte)11);
				// Example: defence 20 and level 4 give 100*100/(100+340+400) = 11, so dmgPct = 84.
				// With attack 200 and damagePercent 150, the following steps give 168, 176, 196
				// and finally 294.
				dmgPct = 100 - tDef * 5 * 100 / (tDef * 5 + effLvl * 85 + 400) - 5;
				if(dmgPct < 0)
					dmgPct = 0;
				dmg = dmg * dmgPct / 100;
				dmg = dmg * 105 / 100;
				dmg += 20;
				dmg = dmg * this.damagePercent / 100;
				
				// bfTable row layout as used here: [0] is a chance out of 100, [1] is passed to
				// every applyEffect as its last argument, [2] is the number of pairs, and kind and
				// amount pairs follow from index 3.
				if(this.effectId >= 0 && MathUtil.randomRange(0,99) < GameDataLoader.bfTable[this.effectId][0])
				{
					for(int v = 0; v < GameDataLoader.bfTable[this.effectId][2]; v++)
					{
						switch(GameDataLoader.bfTable[this.effectId][3 + v * 2])
						{
						// Kind 3 treats its amount as a percentage of the damage just computed.
						case 3:
							other.applyEffect(GameDataLoader.bfTable[this.effectId][3 + v * 2], GameDataLoader.bfTable[this.effectId][4 + (v << 1)] * dmg / 100, GameDataLoader.bfTable[this.effectId][1]);
							break;
						default:
							other.applyEffect(GameDataLoader.bfTable[this.effectId][3 + v * 2], GameDataLoader.bfTable[this.effectId][4 + (v << 1)], GameDataLoader.bfTable[this.effectId][1]);
							break;
						}
					}
				}
	
				// show floating number
				GameScene.getInstance().addFloatingText(8, other.group == 1 ? 2 : 0, dmg, other.posX, other.posY - 50, 0, -2);
				other.changeHp(-dmg);
				other.collidedWith = this.tag;
				
				if(this.effectFrame != -1)
				{
					BattleUnit omedym = (BattleUnit)this.sprite;
					byte es = 0;
					byte eang = 0;
					int efram = this.effectFrame;
					double efx = 0;
					double efy = 0;
					// Passed as the new effect's own effectFrame, so the spawned effect never
					// chains another one.
					int edur = -1;
					int delay = 0;
					Projectile eproj;
	
					switch(omedym.type)
					{
					case 6:
						eproj = ProjectilePool.getInstance().acquire();
						eproj.setup(omedym, efram, edur, es, eang, (int)efx, (int)efy, ((LevelScene)omedym).frameSets[efram].length * omedym.ticksPerFrame, delay);
						break;
					default:
						eproj = ProjectilePool.getInstance().acquire();
						eproj.setup(omedym, efram, edur, es, eang, (int)efx, (int)efy, omedym.sequenceTable[efram].length * omedym.ticksPerFrame, delay);
						break;
					}

					// Mode 0 skips collisions, and move type 3 snaps the effect onto the struck
					// unit each step.
					eproj.setMode(0, -1, 3, 0, 0);
					eproj.target = other;
				}
				
				break;
			}
			}

			other.collidedWith = ((BattleUnit)this.sprite).slot;
			switch(this.mode)
			{
			// Mode 4 is never used up by a hit, so it can keep hitting. Modes without a damage
			// case still count as used up.
			case 4:
				return false;
			default:
				return true;
			}
		}

		return false;
	}
	
	public final void draw(Graphics g)
	{
		switch(this.mode)
		{
		case 6:
			GameDataLoader.effectImage.drawFrameAt(g, this.frameIndex, frame, this.posX, this.posY);
			return;
		default:
			this.sprite.drawFrameAt(g, this.frameIndex, frame, this.posX, this.posY);
			return;
		}
	}

	public final void setup(Sprite nmyEntity, int seqIndex, int priority, int speed, int angle, int posX, int posY, int duration, int repeat)
	{
		this.sprite = nmyEntity;
		this.frameIndex = seqIndex;
		this.effectFrame = priority;
		this.speed = speed;
		this.angle = angle;
		// The product is shifted right by 10, which divides by 1024 and rounds toward negative
		// infinity.
		this.dx = speed * MathUtil.cos(angle) >> 10;
		this.dy = speed * MathUtil.sin(angle) >> 10;
		this.posX = posX;
		this.posY = posY;
		this.timer = duration;
		this.rate = repeat;
		this.frame = 0;
		this.subTick = 0;
	}

	public final void setMode(int mode, int param1, int moveType, int type, int percent)
	{
		this.mode = (byte)mode;
		this.moveType = (byte)moveType;
		this.effectId = type;
		this.damagePercent = percent;
	}

	public final boolean tick()
	{
		// A negative timer never decrements and so never expires. A timer of N allows N-1 calls
		// that return true.
		if(this.timer > 0)
		{
			this.timer--;
		}

		if(this.timer == 0)
		{
			return false;
		}

		switch(mode)
		{
			case 0:
			case 6:
				break;
			case 3:
				// Fires once, on the call that leaves one tick remaining, then shows the shared
				// icon effect on the hero.
				if(timer == 1)
				{
					GameState.getInstance().sendItemEvent(effectId, damagePercent, extra); // effectid, damage, param
					Projectile effect = ProjectilePool.getInstance().acquire();
					effect.setup(GameScreen.iconSprite, 0, -1, 0, 0, 0, 0, GameScreen.iconSprite.getTotalTicks(0), 0);
					effect.target = GameState.hero;
					effect.setMode(0, -1, 3, 0, 0);
				}
				break;
			case 5:
				// Mode 5 tests only units in group 2 and skips the canCollide check.
				for(int i = 0; i < GameScene.itemCount; i++)
				{
					if(GameScene.items[i].group == 2 && this.hitTarget(GameScene.items[i]))
					{
						return false;
					}
				}
				break;
			default:
				for(short i = 0; i < GameScene.itemCount; i++)
				{
					if(BattleUnit.canCollide((BattleUnit)this.sprite, GameScene.items[i]) && this.hitTarget(GameScene.items[i]))
					{
						return false;
					}
				}
				break;
		}

		return true;
	}

	public final void setIndices(int idx1, int idx2, int idx3)
	{
		this.effectId = idx1;
		this.damagePercent = idx2;
		this.extra = idx3;
	}

	public final void computeStep()
	{
		switch(moveType)
		{
		case 1:
		case 2:
		case 3:
			// A homing projectile aimed at a unit of type 6, 7, 8 or 10 that has no hp left gets
			// its timer zeroed, so the next tick ends it.
			switch (target.type)
			{
			case 10:
			case 6:
			case 7:
			case 8:
				if(((BattleUnit)target).hp <= 0)
					this.timer = 0;
				break;
			}
			break;
		}

		switch(moveType)
		{
		case 1:
			// straight to destination
			this.angle = MathUtil.angleOf(target.posX - this.posX, target.posY - this.posY);
			this.dx = this.speed * MathUtil.cos(this.angle) >> 10;
			this.dy = this.speed * MathUtil.sin(this.angle) >> 10;
			break;
		case 2:
			// timed move to destination
			this.dx = ( target.posX - this.posX ) / ( this.timer + 1 );
			this.dy = ( target.posY - this.posY ) / ( this.timer + 1 );
			break;
		case 3:
			this.dx = target.posX - this.posX;
			this.dy = target.posY + 1 - this.posY;
			break;
		}
		
		// step
		this.posX += this.dx;
		this.posY += this.dy;
	}

	public final void configure(int tag, int p1, int p2, int p3, int p4, int p5)
	{
		this.tag = tag;
		this.setMode(p1, p2, p3, p4, p5);
	}

	public final void reset()
	{
		this.timer = 0;
		this.frame = 0;
		this.subTick = 0;
		// Clearing sprite is what lets ProjectilePool.acquire hand this slot out again.
		this.sprite = null;
		this.target = null;
	}

	public final void updateFrame()
	{
		this.subTick++;

		switch (mode) {
		case 6:
			if (frame >= GameDataLoader.effectImage.sequenceTable[frameIndex].length)
				subTick = 2;
			break;
		default:
			if (frame >= sprite.getSequenceLength(frameIndex))
				subTick = 2;
			break;
		}

		// Frames advance on every second call, and a frame past the sequence end forces an
		// immediate advance that wraps it to 0.
		if(subTick >= 2)
		{
			subTick = 0;
			switch (mode) {
			case 6:
				frame++;
				frame = (frame < GameDataLoader.effectImage.sequenceTable[frameIndex].length ? frame : 0);
				break;
			default:
				frame++;
				frame = (frame < sprite.getSequenceLength(frameIndex) ? frame : 0);
				break;
			}
		}
	}
}

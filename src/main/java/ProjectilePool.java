/**
 * Keeps a reusable, growable set of Projectile objects behind a lazily created singleton. acquire
 * hands out the first slot with no sprite and records its index in activeIndices. spawn and
 * spawnSized set up target-following effects from the shared effect image. updateAll steps and
 * animates every recorded projectile, and reset clears them all and drops the singleton so the
 * next getInstance builds a fresh pool.
 */
public final class ProjectilePool
{
	private static ProjectilePool instance;
	public Projectile[] pool;
	public short[] activeIndices;
	public int activeCount;

	private ProjectilePool() {
		this.pool = new Projectile[10];
		this.activeIndices = new short[10];
		this.activeCount = 0;
	}

	public static ProjectilePool getInstance()
	{
		if(instance == null)
			instance = new ProjectilePool();

		return instance;
	}

	public final void spawn(Sprite target, int animIndex)
	{
		int duration = GameDataLoader.effectImage.sequenceTable[animIndex].length
				* GameDataLoader.effectImage.ticksPerFrame;
		spawnSized(target, animIndex, duration);
	}

	public final void spawnSized(Sprite target, int animIndex, int duration)
	{
		Projectile effect = acquire();
		effect.setup(GameDataLoader.effectImage, animIndex, -1, 0, 0, 0, 0, duration, 0);
		// Mode 6 draws from the shared effect image and skips collisions, and move type 3 keeps
		// the effect on the target.
		effect.setMode(6, -1, 3, 0, 0);
		effect.target = target;
	}

	public final void reset()
	{
		for(int i = 0; i < this.pool.length; i++)
		{
			if(this.pool[i] != null)
			{
				this.pool[i].reset();
			}
		}

		instance = null;
		this.activeCount = 0;
	}

	public final void updateAll()
	{
		for(int i = 0; i < this.activeCount; i++)
		{
			this.pool[this.activeIndices[i]].computeStep();
			this.pool[this.activeIndices[i]].updateFrame();
		}
	}

	public final Projectile acquire()
	{
		// When full, both arrays grow by five, for example from 10 to 15 slots.
		if(this.activeCount >= this.pool.length)
		{
			Projectile[] newPool = new Projectile[this.pool.length + 5];
			short[] newActive = new short[this.pool.length + 5];
			System.arraycopy(this.pool, 0, newPool, 0, this.pool.length);
			System.arraycopy(this.activeIndices, 0, newActive, 0, this.activeIndices.length);
			this.pool = newPool;
			this.activeIndices = newActive;
		}

		for(short i = 0; i < this.pool.length; i++)
		{
			// A slot stays free until setup gives it a sprite, so setup must run before the next
			// acquire or the same slot is returned twice.
			if(this.pool[i] == null || this.pool[i].sprite == null)
			{
				if(this.pool[i] == null)
				{
					this.pool[i] = new Projectile();
				}

				this.activeIndices[this.activeCount] = i;
				this.activeCount++;
				return this.pool[i];
			}
		}

		return null;
	}
}

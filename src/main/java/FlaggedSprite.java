/*
 * Sprite that shows sequence 1 while its game flag is set and sequence 0 otherwise, and reads two
 * extra bytes from the entity data on load.
 */
import javax.microedition.lcdui.Image;

public final class FlaggedSprite extends Sprite
{
	public int variant; // custom byte at offset 12 of entity data
	public boolean fastMode = false; // custom byte 13 == 1
	public boolean lockedMode = false; // custom byte 13 == 2

	public FlaggedSprite(Image image, byte[][] sequenceTable, byte[][][] frameTable, byte[][] partOffsets, short[][] valueTable)
	{
		super(image, sequenceTable, frameTable, partOffsets, valueTable);
	}

	@Override
	public final void update()
	{
		if(GameDataLoader.flags[flagIndex])
		{
			setAnimIndex(1);
			looping = true;
		}
		else
		{
			setAnimIndex(0);
		}
	}

	@Override
	public final void onLoad(byte data[])
	{
		if(GameDataLoader.flags[flagIndex])
			animIndex = 1;
		else
			animIndex = 0;
		variant = data[12];
		// data must hold at least 14 bytes. Byte 13 values other than 1 or 2 leave both modes off.
		fastMode = data[13] == 1;
		lockedMode = data[13] == 2;
	}
}

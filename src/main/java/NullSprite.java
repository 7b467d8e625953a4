/*
 * Sprite built from given tables whose update and onLoad hooks do nothing, leaving all behaviour
 * to the base class.
 */
import javax.microedition.lcdui.Image;

public final class NullSprite extends Sprite
{
	public NullSprite(Image image, byte[][] sequenceTable, byte[][][] frameTable, byte[][] partOffsets, short[][] valueTable)
	{
		super(image, sequenceTable, frameTable, partOffsets, valueTable);
	}

	@Override
	public final void update()
	{
		return;
	}

	@Override
	public final void onLoad(byte[] data)
	{
		return;
	}
}

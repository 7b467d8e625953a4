/*
 * Loads a sheet of image parts and the part lists that compose each frame, then draws a chosen
 * frame at a given position. The resource holds part rectangles followed by per-frame part lists,
 * with counts as unsigned bytes and values as shorts, and the image of the same name is loaded
 * afterwards. loadSheetFromDir only prefixes the name with /c/. draw only reads the tables, and
 * release drops them and the image, after which the sheet cannot draw.
 */
import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

public final class SpriteSheet
{
	// image: tileset
	// partSizes: sprite tile sizes grid
	// frameParts: frame at pos n is composed of parts
	//                 [n][:][0] part index in sprite sheet
	//                       [1] orientation
	//                       [2][3] xy offset of part region from grid top-left

	private Image image;
	private short[][] partSizes;
	private short[][][] frameParts;
	private short transform;
	/**
	 * Scratch values rewritten for every part that draw handles.
	 */
	private int drawX, drawY, partIndex;

	private SpriteSheet(Image img, short[][] parts, short[][][] frames)
	{
		this.partSizes = parts;
		this.frameParts = frames;
		this.image = img;
	}

	public static SpriteSheet loadSheetFromDir(String name)
	{
		return loadSheet("/c/" + name);
	}

	public static SpriteSheet loadSheet(String name)
	{
		SpriteSheet ss;
		SpriteSheet ret;
		DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream(GameCanvas.getInstance().getClass(), name + ".hy"));
		
		try
		{
			short[][] partSizes = new short[in.readUnsignedByte()][4];

			for(int i = 0; i < partSizes.length; i++)
			{
				for(int j = 0; j < 4; j++)
				{
					partSizes[i][j] = in.readShort();
				}
			}

			short[][][] frameParts = new short[in.readUnsignedByte()][][];

			for(int i = 0; i < frameParts.length; i++)
			{
				int partSetSize = in.readUnsignedByte();
				frameParts[i] = new short[partSetSize][4];
				
				for(int j = 0; j < partSetSize; j++)
				{
					for(int k = 0; k < 4; k++)
					{
						frameParts[i][j][k] = in.readShort();
					}
				}
			}

			in.close();
			Image image = MathUtil.loadImage(name);
			SpriteSheet varB = new SpriteSheet(image, partSizes, frameParts);
			ret = varB;
		}
		catch (Exception e)
		{
			// Read or image failures print the trace and yield null.
			e.printStackTrace();
			ss = null;
			ret = ss;
		}

		return ret;
	}

	public final void draw(Graphics g, int frameIndex, int x, int y)
	{
		for(int i = 0; i < this.frameParts[frameIndex].length; i++)
		{
			this.partIndex = this.frameParts[frameIndex][i][0];
			this.transform = this.frameParts[frameIndex][i][1];

			this.drawX = this.frameParts[frameIndex][i][2] + x;
			this.drawY = this.frameParts[frameIndex][i][3] + y;

			// Codes above 3 swap which size entry shifts x and which shifts y. Code 4 shifts x
			// left by [0] and leaves y alone, while code 1 shifts x left by [1].
			if(this.transform > 3)
			{
				this.drawX -= this.partSizes[this.partIndex][0];
				if((this.transform & 2) != 0)
					this.drawX += this.partSizes[this.partIndex][0];
				if((this.transform & 1) != 0)
					this.drawY -= this.partSizes[this.partIndex][1];
			}
			else
			{
				if((this.transform & 1) != 0)
					this.drawX -= this.partSizes[this.partIndex][1];
				if((this.transform & 2) != 0)
					this.drawY -= this.partSizes[this.partIndex][0];
			}

			// Unlike AnimatedSprite, the sizes are passed here without the 0-255 mask.
			HudRenderer.drawClippedSprite(g, image, partSizes[this.partIndex][2], partSizes[this.partIndex][3], partSizes[this.partIndex][1], partSizes[this.partIndex][0],
				this.transform, this.drawX, this.drawY);
		}
	}

	public final void release()
	{
		this.image = null;
		this.partSizes = null;
		this.frameParts = null;
	}
}

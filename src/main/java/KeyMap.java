/*
 * Maps held keys to slot numbers and back, keeps a short list of recent triggers, and holds small
 * system font metrics. Slot i of flagTable keeps, at offset 2i, the key bit that keyIndex tests
 * for that slot, and at 2i+1 a value that getFlag reads and setFlag writes. toOffset turns a slot
 * into its even offset, and reset restores the defaults. flagToIndex reverses the bit-to-slot
 * order that keyIndex walks. setTrigger pushes pairs onto keyTriggers, and triggerValue reads the
 * newest one.
 */
import javax.microedition.lcdui.Font;

public final class KeyMap
{
    public static long[] timers = new long[3];

    /**
     * Ten ints read as five pairs, newest first, with -1 marking an empty entry; index 0 holds the
     * newest type and index 3 holds the value returned by triggerValue.
     */
    public static int[] keyTriggers = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

    /**
     * Sixteen pairs: each even offset is the bit tested for that slot (slot 0 is 16, slot 15 is
     * 16384), and each odd offset is the per-slot value, -1 by default and 0 for slot 14.
     */
    public static short[] flagTable = { 16, -1, 8, -1, 4, -1, 2, -1, 1, -1, 4096, -1, 8192, -1, 1024, -1, 2048, -1, 512, -1, 32, -1, 64, -1, 128, -1, 256, -1, 16400, 0, 16384, -1 };

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final byte fontHeight = (byte) font.getHeight();
    public static final byte fontCharWidth = (byte) font.charWidth('我');

    public static final byte halfFontHeight = (byte) (fontHeight >> 1);

    /**
     * Returns the first slot, in flagTable order, whose bit GameCanvas.isKeyHeld reports: 0 for
     * 16, 1 for 8, then 2 to 15 down the chain, or -1 when none of them is held.
     */
    public static int keyIndex()
    {
        int ret = 1;
        if (GameCanvas.isKeyHeld(16))
        {
            ret = 0;
        }
        else if (!GameCanvas.isKeyHeld(8))
        {
            if (GameCanvas.isKeyHeld(4))
                ret = 2;
            else if (GameCanvas.isKeyHeld(2))
                ret = 3;
            else if (GameCanvas.isKeyHeld(1))
                ret = 4;
            else if (GameCanvas.isKeyHeld(4096))
                ret = 5;
            else if (GameCanvas.isKeyHeld(8192))
                ret = 6;
            else if (GameCanvas.isKeyHeld(1024))
                ret = 7;
            else if (GameCanvas.isKeyHeld(2048))
                ret = 8;
            else if (GameCanvas.isKeyHeld(512))
                ret = 9;
            else if (GameCanvas.isKeyHeld(32))
                ret = 10;
            else if (GameCanvas.isKeyHeld(64))
                ret = 11;
            else if (GameCanvas.isKeyHeld(128))
                ret = 12;
            else if (GameCanvas.isKeyHeld(256))
                ret = 13;
            else if (GameCanvas.isKeyHeld(16400))
                ret = 14;
            else if (GameCanvas.isKeyHeld(16384))
                ret = 15;
            else {
                ret = -1;
            }

        }

        return ret;
    }

    /**
     * Gives a fixed RGB value for the digits '0' to '7'; any other character returns the caller's
     * fallback unchanged.
     */
    public static final int colorOf(char index, int fallback)
    {
        switch (index) {
        case '0':
            fallback = 16777215;
            break;
        case '1':
            fallback = 16711680;
            break;
        case '2':
            fallback = 16776960;
            break;
        case '3':
            fallback = 1113706;
            break;
        case '4':
            fallback = 11710458;
            break;
        case '5':
            fallback = 65280;
            break;
        case '6':
            fallback = 13138687;
            break;
        case '7':
            fallback = 16770841;
        }

        return fallback;
    }

    public static void setTrigger(int type, int value)
    {
        if (GameScene.state == 1) {
            if ((type == 5) || (type == 6)) return;
            int[] newList = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
            int[] temp;
            // When index 0 already holds a type, older entries move right by one pair into a new
            // array and the last pair drops off; otherwise the array is written in place. Example:
            // [2,0,-1,...] followed by setTrigger(4) gives [4,0,2,0,...].
            if (keyTriggers[0] >= 0) {
                System.arraycopy(keyTriggers, 0, newList, 2, newList.length - 2);
                temp = newList;
            } else {
                temp = keyTriggers;
            }
            temp[0] = type;
            temp[1] = 0;
            keyTriggers = null;
            keyTriggers = temp;
            // Index 3 is 0 only when the previous newest pair was just shifted into the second
            // pair, so the example above becomes [4,0,2,1,...].
            if (temp[3] != 0) return;
            keyTriggers[3] = 1;
        }
    }

    public static int toOffset(int type)
    {
        return type << 1;
    }

    /**
     * A negative slot gives -1; slots above 15 index past the 32-entry table and throw.
     */
    public static int getFlag(int type)
    {
        return type < 0 ? -1 : flagTable[toOffset(type) + 1];
    }

    /**
     * Maps each of the sixteen tested bits to its slot as keyIndex numbers them; any value not
     * listed gives -1.
     */
    public static int flagToIndex(int flag) {
        int index = -1;
        switch (flag) {
        case 1:
            index = 4;
            break;
        case 2:
            index = 3;
            break;
        case 4:
            index = 2;
            break;
        case 8:
            index = 1;
            break;
        case 16:
            index = 0;
            break;
        case 32:
            index = 10;
            break;
        case 64:
            index = 11;
            break;
        case 128:
            index = 12;
            break;
        case 256:
            index = 13;
            break;
        case 512:
            index = 9;
            break;
        case 1024:
            index = 7;
            break;
        case 2048:
            index = 8;
            break;
        case 4096:
            index = 5;
            break;
        case 8192:
            index = 6;
            break;
        case 16384:
            index = 15;
            break;
        case 16400:
            index = 14;
            break;
        }
        return index;
    }

    public static void reset()
    {
        flagTable = null;
        flagTable = new short[] { 16, -1, 8, -1, 4, -1, 2, -1, 1, -1, 4096, -1, 8192, -1, 1024, -1, 2048, -1, 512, -1, 32, -1, 64, -1, 128, -1, 256, -1, 16400, 0, 16384, -1 };
    }

    public static void setFlag(int idx, int flag)
    {
        flagTable[toOffset(idx) + 1] = (short) flag;
    }

    public static long triggerValue(int type, int flag)
    {
        return (keyTriggers[0] != type) || (keyTriggers[3] < 0) ? -1 : keyTriggers[3];
    }
}

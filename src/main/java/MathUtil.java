import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Shared helpers: fixed-point trigonometry (degrees, scaled by 1024, 90 pointing down the screen),
 * random numbers, byte joining, images, and the big-endian table layouts of the data files and
 * saves. Every table count is a short.
 */
public final class MathUtil {
    private static final Random random = new Random();
    private static final int[] sines = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            sines[i] = (int) Math.round(Math.sin(Math.toRadians(i)) * 1024);
        }
    }

    /** Signed big-endian 16-bit value of two script bytes: FF FF gives -1. */
    public static int combine(byte hi, byte lo) {
        return (hi << 8) | (lo & 0xFF);
    }

    /** A uniform value in [min, max], both included; min > max gives values from min upward. */
    public static int randomRange(int min, int max) {
        int span = max - min + 1;
        return span == 0 ? min : min + Math.abs(random.nextInt() % span);
    }

    public static int sin(int degrees) {
        return sines[((degrees % 360) + 360) % 360];
    }

    public static int cos(int degrees) {
        return sin(degrees + 90);
    }

    /** The direction of (dx, dy) in degrees, 0 to 359, in the convention of sin and cos. */
    public static int angleOf(int dx, int dy) {
        return ((int) Math.round(Math.toDegrees(Math.atan2(dy, dx))) + 360) % 360;
    }

    /** -1 when a is less than b, 0 when equal, 1 when greater. */
    public static int compareValue(int a, int b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    /** Stat 10 for a level: the base grows linearly with the level. */
    public static int scale(int base, int level) {
        return base * level;
    }

    /** The image path + ".png", or null when it cannot be loaded. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public static short[][] readShortTable(DataInputStream in) throws IOException {
        short[][] table = new short[in.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[in.readShort()];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = in.readShort();
            }
        }
        return table;
    }

    public static short[][][] readShortTables(DataInputStream in) throws IOException {
        short[][][] tables = new short[in.readShort()][][];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = readShortTable(in);
        }
        return tables;
    }

    public static byte[][] readByteTable(DataInputStream in) throws IOException {
        byte[][] table = new byte[in.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new byte[in.readShort()];
            in.readFully(table[i]);
        }
        return table;
    }

    public static byte[][][] readByteTables(DataInputStream in) throws IOException {
        byte[][][] tables = new byte[in.readShort()][][];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = readByteTable(in);
        }
        return tables;
    }

    public static String[] readStrings(DataInputStream in) throws IOException {
        String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    public static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] values = new byte[in.readShort()];
        in.readFully(values);
        return values;
    }

    public static boolean[] readBooleans(DataInputStream in) throws IOException {
        boolean[] values = new boolean[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readBoolean();
        }
        return values;
    }

    public static void writeBytes(DataOutputStream out, byte[] values) throws IOException {
        out.writeShort(values.length);
        out.write(values);
    }

    public static void writeBooleans(DataOutputStream out, boolean[] values) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeBoolean(values[i]);
        }
    }

    public static void writeShortTable(DataOutputStream out, short[][] table) throws IOException {
        out.writeShort(table.length);
        for (int i = 0; i < table.length; i++) {
            out.writeShort(table[i].length);
            for (int j = 0; j < table[i].length; j++) {
                out.writeShort(table[i][j]);
            }
        }
    }

    public static void writeShortTables(DataOutputStream out, short[][][] tables) throws IOException {
        out.writeShort(tables.length);
        for (int i = 0; i < tables.length; i++) {
            writeShortTable(out, tables[i]);
        }
    }
}

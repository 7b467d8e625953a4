/*
 * Draws a scrolling two-layer tile map through an off-screen ring buffer a little larger than the
 * 640x360 screen. load reads the tile sheets, the optional per-level background and the map file,
 * and marks the buffer for a full redraw. setScrollPosition then either rebuilds the whole buffer
 * through rebuildAt or paints only the map columns and rows that scroll into it. drawBuffer copies
 * the buffer to the screen in up to four pieces to undo the wrap. Each map cell lands in the
 * buffer at its pixel position modulo the buffer size, so a cell always gets the same slot, and
 * getCollision answers lookups from the same loaded map.
 */
import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Shared by all maps. It is loaded from "/un/u" plus the group index when the level group
     * found by findCurrentLevel changes, and it is tiled under empty layer-0 cells.
     */
    private static Image backgroundImage;
    private static TileMap instance;
    public static byte tileWidth;
    private static byte tileHeight;
    /**
     * Index of the group whose background is loaded. -1 means none, and load reloads only when
     * this value changes.
     */
    private static byte currentMapIndex = -1;
    private Image overlaySheet;
    /**
     * Ring buffer of bufferWidth x bufferHeight pixels. load creates it only while it is null, and
     * bufferGraphics draws into it.
     */
    private Image bufferImage;
    /**
     * How far viewX or viewY may run past pixelX or pixelY before a new strip is painted. It is 32
     * pixels, two tiles, which matches the 32 spare pixels of the 672-pixel-wide buffer over the
     * 640-pixel screen, so the screen never shows unpainted slots.
     */
    private int scrollThresholdX;
    private int scrollThresholdY;
    public String overlaySheetName;
    public String baseSheetName;
    private int bufferHeight;
    private int bufferColumns;
    private int bufferRows;
    private Image baseSheet;
    private int viewY;
    private int viewX;
    private int mapHeight;
    private int baseSheetColumns;
    private int overlaySheetColumns;
    /**
     * Map pixel position of the buffer's top-left cell, always a multiple of the tile size. The
     * buffer covers pixelX up to pixelX plus bufferWidth.
     */
    private int pixelX;
    private int pixelY;
    private int screenWidth;
    private int screenHeight;
    private int bufferWidth;
    public int levelPixelWidth;
    public int levelPixelHeight;
    private int mapWidth;
    /**
     * Two bytes per cell in row-major order, layer 0 then layer 1. The low 6 bits hold the tile
     * index, and bits 0x80 and 0x40 pick the flip flags.
     */
    private byte[] tileAttributes;
    /**
     * One byte per cell in row-major order, read by getCollision.
     */
    private byte[] collisionData;
    private Graphics bufferGraphics;
    public byte mapId;
    /**
     * Set by load so the next setScrollPosition repaints the whole buffer.
     */
    private boolean needsFullRedraw = true;

    private TileMap() {
        tileWidth = 16;
        tileHeight = 16;
    }

    private int getColumn() {
        return pixelX / tileWidth;
    }

    /**
     * Paints one layer of one map cell into the buffer at (screenX, screenY). A cell outside the
     * map returns without drawing, so its slot keeps its old pixels. For row 2, col 3 of a map 50
     * cells wide, layer 0 reads attribute byte (50*2+3)*2 = 206 and layer 1 reads byte 207.
     */
    private void drawCell(Graphics g, int layer, int row, int col, int screenX, int screenY) {
        int height;
        int width;
        if (backgroundImage != null) {
            width = backgroundImage.getWidth();
            height = backgroundImage.getHeight();
        } else {
            height = 0;
            width = 0;
        }
        if (row < 0 || row >= mapHeight || col < 0 || col >= mapWidth) {
            return;
        }
        byte raw;
        if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
            switch (layer) {
                case 0: raw = tileAttributes[(mapWidth * row + col) << 1]; break;
                case 1: raw = tileAttributes[((mapWidth * row + col) << 1) + 1]; break;
                default: raw = 0; break;
            }
        } else {
            raw = 0;
        }
        // Tile index 63 is the empty cell. The top two bits go only to getFlipFlags.
        byte tile = (byte) (raw & 0x3F);
        // tile index 63 marks an empty cell
        switch (layer) {
            case 0:
                if (tile == 63) {
                    if (backgroundImage != null) {
                        // The background is tiled by buffer position (screenX modulo its width),
                        // not by map position.
                        HudRenderer.drawSpriteRegion(g, backgroundImage, screenX % width, screenY % height, tileWidth, tileHeight, 0, screenX, screenY);
                    } else {
                        g.setColor(0);
                        HudRenderer.drawColorRect(g, 0, screenX, screenY, tileWidth, tileHeight);
                    }
                } else {
                    // The sheet position comes from the index: with 10 sheet columns, tile 23 is
                    // read from x 3*16 = 48, y 2*16 = 32.
                    HudRenderer.drawSpriteRegion(g, baseSheet, tile % baseSheetColumns * tileWidth, tile / baseSheetColumns * tileHeight, tileWidth, tileHeight, getFlipFlags(raw), screenX, screenY);
                }
                break;
            case 1:
                // An empty layer-1 cell draws nothing, so layer 0 stays visible. Every caller
                // draws layer 0 before layer 1.
                if (tile != 63) {
                    HudRenderer.drawSpriteRegion(g, overlaySheet, tile % overlaySheetColumns * tileWidth, tile / overlaySheetColumns * tileHeight, tileWidth, tileHeight, getFlipFlags(raw), screenX, screenY);
                }
                break;
            default:
                return;
        }
    }

    /**
     * Skips non-positive sizes, which drawBuffer produces when the view's wrap point lies off
     * screen, and clamps the rest to the screen size.
     */
    private void drawClippedImage(Graphics g, Image img, int x, int y, int width, int height, int flags, int dstX, int dstY) {
        if (width <= 0 || height <= 0) {
            return;
        }
        HudRenderer.drawClippedSprite(g, img, x, y, width > screenWidth ? screenWidth : width, height > screenHeight ? screenHeight : height, 0, dstX, dstY);
    }

    /**
     * Paints map column col into buffer x screenX over all bufferRows rows, starting at map row
     * baseRow. The first visibleRows cells run from startY down to the buffer bottom and the rest
     * wrap to y 0. With pixelY 160 the offset is 160 and visibleRows is (400-160)/16 = 15, so
     * cells 15 to 24 land at y 0 to 144.
     */
    private void redrawRow(int col, int baseRow, int visibleRows, int screenX, int startY) {
        for (int k = 0; k < visibleRows; k++) {
            int screenY = startY + tileHeight * k;
            drawCell(bufferGraphics, 0, baseRow + k, col, screenX, screenY);
            drawCell(bufferGraphics, 1, baseRow + k, col, screenX, screenY);
        }
        for (int k = visibleRows; k < bufferRows; k++) {
            int screenY = (k - visibleRows) * tileHeight;
            drawCell(bufferGraphics, 0, baseRow + k, col, screenX, screenY);
            drawCell(bufferGraphics, 1, baseRow + k, col, screenX, screenY);
        }
    }

    /**
     * Bit 0x80 alone gives 1, bit 0x40 alone gives 2, both give 3 and neither gives 0.
     */
    private static int getFlipFlags(int attr) {
        return (attr & 0x80) != 0 ? (attr & 0x40) != 0 ? 3 : 1 : (attr & 0x40) != 0 ? 2 : 0;
    }

    /**
     * Works like redrawRow with the axes swapped. It paints map row row across all bufferColumns
     * columns from baseCol, wrapping to x 0 after visibleCols cells.
     */
    private void redrawColumn(int baseCol, int row, int visibleCols, int startX, int screenY) {
        for (int k = 0; k < visibleCols; k++) {
            int screenX = startX + tileWidth * k;
            drawCell(bufferGraphics, 0, row, baseCol + k, screenX, screenY);
            drawCell(bufferGraphics, 1, row, baseCol + k, screenX, screenY);
        }
        for (int k = visibleCols; k < bufferColumns; k++) {
            int screenX = (k - visibleCols) * tileWidth;
            drawCell(bufferGraphics, 0, row, baseCol + k, screenX, screenY);
            drawCell(bufferGraphics, 1, row, baseCol + k, screenX, screenY);
        }
    }

    private int getRow() {
        return pixelY / tileHeight;
    }

    private int getBufferOffsetX() {
        return pixelX % bufferWidth;
    }

    private int getBufferOffsetY() {
        return pixelY % bufferHeight;
    }

    /**
     * Counts the tile slots from pixelX's buffer offset to the buffer's right edge. This is the
     * point where the paint loops wrap.
     */
    private int getRemainingColumns() {
        return (bufferWidth - pixelX % bufferWidth) / tileWidth;
    }

    private int getRemainingRows() {
        return (bufferHeight - pixelY % bufferHeight) / tileHeight;
    }

    /**
     * Created on the first call. The constructor fixes the static tile size at 16.
     */
    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }

    /**
     * Returns the index of the last row of GameDataLoader.underInfo that contains
     * GameDataLoader.curLevel. Returns -1 when no row does or the table is null.
     */
    private static byte findCurrentLevel() {
        byte level = -1;
        if (GameDataLoader.underInfo != null) {
            level = -1;
            for (int i = 0; i < GameDataLoader.underInfo.length; i++) {
                for (int j = 0; j < GameDataLoader.underInfo[i].length; j++) {
                    level = GameDataLoader.curLevel == GameDataLoader.underInfo[i][j] ? (byte) i : level;
                }
            }
            return level;
        }
        return level;
    }

    /**
     * Moves the view to (newX, newY). A large move rebuilds the whole buffer; otherwise the loops
     * paint strips until the buffer again covers the view.
     */
    public final void setScrollPosition(int newX, int newY) {
        // Rebuilds when |dx|/bufferWidth + |dy|/bufferHeight exceeds 1, cross-multiplied to stay
        // in integers. A jump of 700 pixels right with no vertical move gives 700*400 > 400*672.
        if (Math.abs(newX - viewX) * bufferHeight + Math.abs(newY - viewY) * bufferWidth > bufferHeight * bufferWidth) {
            needsFullRedraw = true;
        }
        if (needsFullRedraw) {
            rebuildAt(newX, newY);
            needsFullRedraw = false;
            return;
        }
        viewX = newX;
        viewY = newY;
        if (newX > pixelX + scrollThresholdX) {
            int row;
            int col;
            while (viewX > pixelX + scrollThresholdX) {
                // The map column just past the buffer's right edge takes the slot the leftmost
                // column leaves. With pixelX 96, column (96+672)/16 = 48 is painted at buffer x
                // 96, the slot column 6 used.
                col = (pixelX + bufferWidth) / tileWidth;
                row = getRow();
                redrawRow(col, row, getRemainingRows(), getBufferOffsetX(), getBufferOffsetY());
                pixelX += tileWidth;
            }
        } else if (newX < pixelX) {
            do {
                int col;
                int row;
                // Moving left, pixelX drops first so the new leftmost column is the one painted.
                // The do-while always paints at least one column.
                pixelX -= tileWidth;
                col = getColumn();
                row = getRow();
                redrawRow(col, row, getRemainingRows(), getBufferOffsetX(), getBufferOffsetY());
            } while (viewX < pixelX);
        }
        if (newY > pixelY + scrollThresholdY) {
            int row;
            int initCol;
            while (viewY > pixelY + scrollThresholdY) {
                // Moving down, the new bottom row (pixelY+bufferHeight)/16 replaces the top row in
                // its slot. This branch returns, so the upward case runs only when the view did
                // not pass the downward threshold.
                row = (pixelY + bufferHeight) / tileHeight;
                initCol = getColumn();
                redrawColumn(initCol, row, getRemainingColumns(), getBufferOffsetX(), getBufferOffsetY());
                pixelY += tileHeight;
            }
            return;
        }
        if (newY < pixelY) {
            int row;
            do {
                pixelY -= tileHeight;
                row = getRow();
                int col = getColumn();
                redrawColumn(col, row, getRemainingColumns(), getBufferOffsetX(), getBufferOffsetY());
            } while (pixelY > viewY);
        }
    }

    /**
     * Returns -2 for any cell outside the map and the stored collision byte otherwise.
     */
    public final byte getCollision(int col, int row) {
        return (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) ? (byte)-2 : collisionData[mapWidth * row + col];
    }

    /**
     * Copies the ring buffer to the screen as up to four pieces split at the view's wrap point.
     * With viewX 100, offX is 100 and rightW is 572: buffer x 100 to 671 goes to screen x 0, and
     * buffer x 0 to 67 goes to screen x 572. With viewX 700, offX is 28 and rightW is 644, so the
     * second width is -4 and that piece is skipped.
     */
    public final void drawBuffer(Graphics g, int unusedX, int unusedY) {
        int offX = viewX % bufferWidth;
        int offY = viewY % bufferHeight;
        int rightW = bufferWidth - offX;
        int bottomH = bufferHeight - offY;
        drawClippedImage(g, bufferImage, offX, offY, rightW, bottomH, 0, 0, 0);
        drawClippedImage(g, bufferImage, 0, offY, screenWidth - rightW, bottomH, 0, rightW + 0, 0);
        drawClippedImage(g, bufferImage, offX, 0, rightW, screenHeight - bottomH, 0, 0, bottomH + 0);
        drawClippedImage(g, bufferImage, 0, 0, screenWidth - rightW, screenHeight - bottomH, 0, rightW + 0, bottomH + 0);
    }

    /**
     * Drops the map data and images. bufferImage becomes null, so the next load creates a new
     * buffer; the static background is kept.
     */
    public final void release() {
        tileAttributes = null;
        collisionData = null;
        baseSheet = null;
        overlaySheet = null;
        bufferImage = null;
        bufferGraphics = null;
    }

    /**
     * Repaints every slot for the view at (newX, newY), placing each cell at its pixel position
     * modulo the buffer size. It then snaps pixelX and pixelY down to the tile grid, so newX 100
     * gives pixelX 96.
     */
    public final void rebuildAt(int newX, int newY) {
        int col;
        int row = newY / tileHeight;
        col = newX / tileWidth;
        int endRow = row + bufferRows;
        int endCol = col + bufferColumns;
        for (; row < endRow; row++) {
            int screenY = tileHeight * row % bufferHeight;
            for (int c = col; c < endCol; c++) {
                int screenX = tileWidth * c % bufferWidth;
                drawCell(bufferGraphics, 0, row, c, screenX, screenY);
                drawCell(bufferGraphics, 1, row, c, screenX, screenY);
            }
        }
        pixelX = newX / tileWidth * tileWidth;
        pixelY = newY / tileHeight * tileHeight;
        viewX = newX;
        viewY = newY;
    }

    /**
     * Load map data
     */
    public final void load() {
        boolean layoutChanged;
        // Sheets are read from /m/ under the names set beforehand, so baseSheetName and
        // overlaySheetName must be assigned before load.
        baseSheet = MathUtil.loadImage("/m/" + baseSheetName);
        overlaySheet = MathUtil.loadImage("/m/" + overlaySheetName);
        try {
            byte level = TileMap.findCurrentLevel();
            layoutChanged = false;
            // The background reloads only when the level group changes, and it is cleared when
            // there is no group.
            if (level >= 0 && TileMap.currentMapIndex != level) {
                TileMap.currentMapIndex = level;
                layoutChanged = true;
            } else if (level == -1) {
                TileMap.currentMapIndex = -1;
                TileMap.backgroundImage = null;
            }
            if (layoutChanged) {
                TileMap.backgroundImage = null;
                TileMap.backgroundImage = MathUtil.loadImage("/un/u" + TileMap.currentMapIndex);
            }
        }
        catch (Exception ex) {
            String exStr = "找不到地图底层图： un/u" + TileMap.currentMapIndex;
        }
        if (bufferImage == null) {
            screenWidth = 640;
            screenHeight = 360;
            // With 16-pixel tiles, 640 and 360 round to 40 and 23 tiles. Two more tiles on each
            // axis give 42x25 tiles, a 672x400 buffer.
            bufferColumns = ((screenWidth + (TileMap.tileWidth >> 1)) / TileMap.tileWidth) + 2;
            bufferRows = ((screenHeight + (TileMap.tileHeight >> 1)) / TileMap.tileHeight) + 2;
            bufferWidth = bufferColumns * TileMap.tileWidth;
            bufferHeight = bufferRows * TileMap.tileHeight;
            scrollThresholdX = TileMap.tileWidth * 2;
            scrollThresholdY = TileMap.tileHeight * 2;
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
        needsFullRedraw = true;
        // Map file layout: a width byte and a height byte read unsigned (0 to 255), then two
        // attribute bytes per cell, then one collision byte per cell.
        String path = "/m/" + mapId + ".hy";
        try {
            DataInputStream dis = new DataInputStream(MIDPHelper.getResourceAsStream(this.getClass(), path));
            mapWidth = dis.readByte() & 0xFF;
            mapHeight = dis.readByte() & 0xFF;
            TileMap.tileWidth = 16;
            TileMap.tileHeight = 16;
            levelPixelWidth = TileMap.tileWidth * mapWidth;
            levelPixelHeight = TileMap.tileHeight * mapHeight;
            tileAttributes = new byte[(mapWidth * mapHeight) << 1];
            collisionData = new byte[mapWidth * mapHeight];
            dis.readFully(tileAttributes);
            dis.readFully(collisionData);
            dis.close();
        } catch (Exception ex) {}
        // Sheet column counts divide each sheet's width by the fixed 16-pixel tile.
        baseSheetColumns = baseSheet.getWidth() / 16;
        overlaySheetColumns = overlaySheet.getWidth() / 16;
    }

    /**
     * Fills the whole buffer with one solid rectangle through HudRenderer.drawColorRect.
     */
    public final void clearBuffer() {
        HudRenderer.drawColorRect(bufferGraphics, 0, 0, 0, bufferWidth, bufferHeight);
    }
}

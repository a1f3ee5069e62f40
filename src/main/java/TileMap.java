import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Tile-based map of 20x20 tiles. The visible part is kept in a 260x340
// offscreen cache holding 13x17 tiles; scrolling by one tile redraws only
// the single column or row that comes into view.
public final class TileMap {
    private static Graphics buffer;        // graphics of the tile cache
    private static Image tileCache;        // the 260x340 tile cache
    private static BinResource atlases;    // tile atlas images
    private static int mode;               // read by load(), otherwise unused
    // per atlas, by tile id: the tiles one can walk on, and those that
    // may take a block or an item
    public static int[] walkableMask, openMask;

    public byte[] tiles;                   // row-major tile array
    int variant;                           // which atlas this map uses
    public int originCol, originRow;       // current scroll origin in tiles
    public int pixelOffsetX, pixelOffsetY; // pixel offset added when drawing
    public int columns, rows;
    private int pixelWidth;
    public int pixelHeight;
    private int tileCount;

    // Static setup: reads the header values, loads the tile atlas and
    // creates the tile cache.
    static void load(DataInputStream in) {
        try {
            // mode is read even though it is unused, so that the ints after it stay aligned.
            mode = in.readUnsignedByte();

            walkableMask = new int[3];
            openMask = new int[3];
            for (int i = 0; i < 3; i++) {
                // The stream interleaves the two masks for each atlas.
                walkableMask[i] = in.readInt();
                openMask[i] = in.readInt();
            }

            atlases = new BinResource('c', 3, 3);
            atlases.close();
            tileCache = Image.createImage(260, 340);
            buffer = tileCache.getGraphics();
        } catch (Throwable t) {
            // This lets checked exceptions such as IOException pass through a method that declares
            // none.
            throw rethrow(t);
        }
    }

    public final void unload() {
        atlases.clearCache(-1);
        this.tiles = null;
    }

    // Per-level instance constructor. Reads the atlas variant, the map
    // dimensions in tiles and then columns * rows tile bytes.
    public TileMap(GameScene ctx, DataInputStream in) throws IOException {
        // Unused table of bit patterns.
        int[] borderPatterns = new int[] { 1, 2, 4, 128, 1, 8, 64, 32, 16 };

        this.variant = in.readUnsignedByte();
        this.columns = in.readUnsignedByte();
        this.rows    = in.readUnsignedByte();

        // Each tile is 20x20 pixels.
        this.pixelWidth  = columns * 20;
        this.pixelHeight = rows * 20;
        this.tileCount   = columns * rows;
        this.tiles = new byte[tileCount];
        in.readFully(tiles);

        this.originCol = 0;
        this.originRow = 0;
        this.pixelOffsetX = 0;
        this.pixelOffsetY = 0;
    }

    // Draw the cached tile window. The window holds 13x17 tiles
    // (260x340 px); the camera origin (originCol/originRow) gets
    // wrapped modulo 13/17 to figure out where to slice. The cache is
    // drawn 4 times (mid, -width, -height, both) to handle the wrapping.
    public final void draw(Graphics g) {
        g.setClip(0, 0, 240, 320);

        int colMod = originCol, rowMod = originRow;
        // Java's % keeps the sign of the dividend, so a negative origin is shifted up first.
        // Example: -3 becomes 10.
        while (colMod < 0) {
            colMod += 13;
        }
        int wrappedCol = colMod % 13;
        while (rowMod < 0) {
            rowMod += 17;
        }
        int wrappedRow = rowMod % 17;

        // Example: with originCol 2, the copy at drawX - 260 = -40 puts cache x 40 (map column 2)
        // at screen x 0. The copy at 220 fills the right edge with cache columns 0 and 1.
        int drawX = 260 - wrappedCol * 20 + this.pixelOffsetX;
        int drawY = 340 - wrappedRow * 20 + this.pixelOffsetY;

        g.drawImage(tileCache, drawX,        drawY,        Graphics.TOP | Graphics.LEFT);
        g.drawImage(tileCache, drawX - 260,  drawY,        Graphics.TOP | Graphics.LEFT);
        g.drawImage(tileCache, drawX,        drawY - 340,  Graphics.TOP | Graphics.LEFT);
        g.drawImage(tileCache, drawX - 260,  drawY - 340,  Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, 240, 320);
    }

    // Scroll by one column: clear the cache column that comes into view
    // and redraw it from the map if it lies inside the map.
    public final void scrollX(int delta) {
        this.originCol += delta;

        // Only the 17 rows from the origin are cached, and fewer if the map is shorter.
        int rowEnd = this.originRow + 17;
        if (rowEnd > this.rows) {
            rowEnd = this.rows;
        }
        int rowStart = this.originRow < 0 ? 0 : this.originRow;

        int damageX = 0, damageY = 0, col;
        if (delta == 1) {
            // A delta of 1 brings in the right edge column, originCol + 12. Any other delta
            // repaints the left edge column.
            col = this.originCol + 13 - 1;
        } else {
            col = this.originCol;
        }

        int cacheCol = col;
        while (cacheCol < 0) {
            cacheCol += 13;
        }
        cacheCol %= 13;
        damageX = cacheCol * 20;

        // The cell is blanked first so that columns outside the map show black.
        buffer.setColor(0);
        buffer.fillRect(damageX, damageY, 20, 340);

        // Columns outside the map stop here, which also keeps a negative col away from drawTile().
        if (col < 0) {
            return;
        }
        if (col >= this.columns) {
            return;
        }

        for (int row = rowStart, colIndex = col; row < rowEnd; row++) {
            this.drawTile(buffer, colIndex, row);
        }
    }

    // Scroll by one row: clear the cache row that comes into view and
    // redraw it from the map if it lies inside the map.
    public final void scrollY(int delta) {
        this.originRow += delta;

        int colEnd = this.originCol + 13;
        if (colEnd > this.columns) {
            colEnd = this.columns;
        }
        int colStart = this.originCol < 0 ? 0 : this.originCol;

        int damageX = 0, damageY = 0, row;
        if (delta == 1) {
            row = this.originRow + 17 - 1;
        } else {
            row = this.originRow;
        }

        int cacheRow = row;
        while (cacheRow < 0) {
            cacheRow += 17;
        }
        cacheRow %= 17;
        damageY = cacheRow * 20;

        buffer.setColor(0);
        buffer.fillRect(damageX, damageY, 260, 20);

        if (row < 0) {
            return;
        }
        if (row >= this.rows) {
            return;
        }

        for (int col = colStart, rowIndex = row; col < colEnd; col++) {
            this.drawTile(buffer, col, rowIndex);
        }
    }

    // Set the scroll origin, kept within the map, and repaint the tile cache.
    public final void setOrigin(int newCol, int newRow) {
        // For a map narrower than 13 columns or lower than 17 rows, the max is negative and
        // clamp() returns it. The origin can then fall below 0, and the loops below start at 0.
        this.originCol = GameCanvas.clamp(newCol, 0, this.columns - 13);
        this.originRow = GameCanvas.clamp(newRow, 0, this.rows - 17);
        this.pixelOffsetX = 0;
        this.pixelOffsetY = 0;

        buffer.setColor(0);
        buffer.fillRect(0, 0, 260, 340);

        int rowEnd = Math.min(this.originRow + 17, this.rows);
        int colEnd = Math.min(this.originCol + 13, this.columns);
        int colStart = Math.max(this.originCol, 0);
        int rowStart;
        for (int row = rowStart = Math.max(this.originRow, 0); row < rowEnd; row++) {
            for (int col = colStart; col < colEnd; col++) {
                this.drawTile(buffer, col, row);
            }
        }
    }

    // Look up the tile bits and copy the atlas region into the cache.
    // Indexing in the cache is in 20-pixel cells (`col % 13`, `row % 17`)
    // so the cache wraps around.
    private void drawTile(Graphics g, int col, int row) {
        // Callers never pass a negative col or row, so % needs no sign fix-up.
        int cellX = col % 13;
        int cellY = row % 17;
        int tileIdx = col + row * this.columns;

        int tileType = 0xff & this.tiles[tileIdx];
        int tilesheet = this.variant;

        // The atlas is 4 tiles wide: the low 2 bits pick the column and the rest pick the row.
        // Example: tile 6 is copied from (40, 20). Anchor 20 is TOP | LEFT.
        g.drawRegion(atlases.getImage(tilesheet),
                (tileType & 3) * 20, (tileType >> 2) * 20, 20, 20, 0,
                cellX * 20, cellY * 20, 20);
    }

    // Rethrows any Throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}

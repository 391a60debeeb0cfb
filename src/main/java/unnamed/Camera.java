/*
 * Loads a tile map from a packed binary file, loads one image per distinct tile id, and draws two
 * tile layers, each with its own transform, at the scroll position held in offsetX and offsetY.
 * load must run before any painting: it fills the static size fields, the two id grids, the flag
 * grid and the tile images, and in buffered mode it builds a wrapping off-screen image. In
 * buffered mode paint redraws only newly exposed columns and rows into that image and then blits
 * it in up to four clipped pieces. Otherwise it draws every visible tile straight to the screen
 * each frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {

    /**
     * Static and set by every constructor, so the most recently built Camera decides the drawing
     * mode for all of them.
     */
    public static boolean useBuffer = true;

    /**
     * Ring buffer of rendered tiles, shared by all instances; load builds it only in buffered
     * mode.
     */
    public static Image mapImage;

    public int viewWidth;
    public int viewHeight;

    /**
     * Map size in tiles and tile size in pixels are static, so loading another map replaces them
     * for every Camera.
     */
    public static int cols;
    public static int rows;
    /**
     * Tile ids per cell, indexed [column][row]; A is the lower layer and B the upper. Negative ids
     * are drawn by their absolute value and zero means no tile.
     */
    public int[][] tileIdsA;
    public int[][] tileIdsB;
    /**
     * Per-cell transforms: bits 0 to 2 for the lower layer, the bits above them (shifted down by
     * 3) for the upper layer.
     */
    public int[][] tileFlags;
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Makes drawMap clear the buffer and fully redraw it on its next call; set by construction and
     * by load.
     */
    public boolean dirty;
    /**
     * lastCamX/lastCamY and prevX2/prevY2 hold the first and last tile column and row now rendered
     * into the buffer, inclusive, in tiles rather than pixels.
     */
    public int lastCamX;
    public int lastCamY;

    /**
     * Raw map file, kept after load because drawTiles and collectTileIds read tile ids straight
     * from it starting at byte 6; pos is the cursor for readShort and readByte.
     */
    public byte data[];
    public int pos;

    /**
     * tiles[i] is the image for tile id tileIndexes[i]; findTileIndex returns i + 1, so 0 can mean
     * no tile.
     */
    public Image[] tiles;
    public short[] tileIndexes;

    /**
     * Scroll offsets in pixels, read but never written in this class; a tile is drawn at its
     * column times tileWidth plus offsetX, so negative values move the map left and up.
     */
    public static int offsetX;
    public static int offsetY;
    public static int visibleCols;
    public static int visibleRows;

    public Graphics bufferGraphics;
    public int imageWidth;
    public int imageHeight;
    public int prevX2;
    public int prevY2;


    public Camera(int viewWidth, int viewHeight, boolean buffered) {
        this.dirty = true;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        useBuffer = buffered;
    }


    /**
     * Buffered mode blits the ring buffer; otherwise both layers are drawn tile by tile.
     */
    public final void paint(Graphics g) {
		if (useBuffer) {
			drawMap(g);
		} else {
			drawTiles(g, true, true);
		}
	}
    
    /**
     * Reads short cols, short rows, byte tileWidth, byte tileHeight (a 6-byte header), then
     * cols*rows cells in row-major order of two shorts each (lower id, upper id), then two flag
     * lists and one discarded byte. Always returns true.
     */
    public final boolean load(String mapFile, String imgFile) {
		// release nulls data, so the null check below always reloads the file.
		release();
		this.dirty = true;
		pos = 0;
		if (this.data == null) {
			this.data = ImagePack.readPackedFile(mapFile);
		}
		cols = readShort();
		rows = readShort();
		// Bytes are signed, so tile sizes above 127 would read as negative.
		tileWidth = readByte();
		tileHeight = readByte();
		tileIdsA = new int[cols][rows];
		tileIdsB = new int[cols][rows];
		readTiles();
		tileFlags = new int[cols][rows];
		
		// low three bits: transform of the lower layer
		short flagCountLow = readShort();
		for (int fi = 0; fi < flagCountLow; fi++) {
			short tID = readShort();
			int tx = tID % cols;
			int ty = tID / cols;
			byte flag = readByte();
			// Each entry names a cell by its row-major index: with cols 20, tID 45 is column 5,
			// row 2. Entries for the same cell add to the value already there.
			tileFlags[tx][ty] += flag;
		}
		// higher bits: transform of the upper layer
		short flagCountHigh = readShort();
		for (int fi = 0; fi < flagCountHigh; fi++) {
			short tID = readShort();
			int tx = tID % cols;
			int ty = tID / cols;
			byte flag = readByte();
			tileFlags[tx][ty] += flag << 3;
		}
		readByte();
		loadImages(imgFile);
		
		// With a 240x320 view and 16x16 tiles, visibleCols is 15 and visibleRows 21, and the
		// buffer below is (15+1)*16 = 256 wide and (21+1-6)*16 = 256 high.
		visibleCols = viewWidth / tileWidth;
		visibleRows = viewHeight / tileHeight + 1;
		
		if (useBuffer) {
			mapImage = Image.createImage((visibleCols + 1) * tileWidth, (visibleRows + 1 - 6) * tileHeight);
			imageWidth = mapImage.getWidth();
			imageHeight = mapImage.getHeight();
			bufferGraphics = mapImage.getGraphics();
			bufferGraphics.setColor(0);
		}
		return true;
	}
    

	/**
	 * Big-endian signed 16-bit read that advances pos by 2; the & 0xff stops the low byte from
	 * sign-extending into the high byte.
	 */
	private short readShort() {
		final int poss = this.pos;
		this.pos += 2;
		return (short) (this.data[poss] << 8 | this.data[poss + 1] & 0xff);
	}
        
    /**
     * Drops the previous map's file and images and requests a collection so they can be reclaimed
     * before the new arrays are allocated.
     */
    private void release() {
        this.data = null;
        this.tiles = null;
        System.gc();
    }

    /**
     * Builds the unique id list from the raw file and loads each id's image from the pack as
     * "/<id>.png", so id 12 becomes "/12.png"; tiles[i] lines up with tileIndexes[i].
     */
    private void loadImages(String imgFile) {
        ImagePack imgPack = null;
        imgPack = new ImagePack(imgFile, true);
        System.gc();
        tileIndexes = collectTileIds();
        tiles = new Image[tileIndexes.length];
        for (int ii = 0; ii < tileIndexes.length; ii++) {
            tiles[ii] = imgPack.getImage(new StringBuffer().append("/").append(tileIndexes[ii]).append(".png").toString());
        }
        
        System.gc();
    }

    /**
     * col1..col2 and row1..row2 are the inclusive tile ranges now on screen; with offsetX -40 and
     * 16-pixel tiles, col1 is 2 and col2 is 2 + visibleCols.
     */
    private void drawMap(Graphics g) {
        int col1 = (-offsetX) / tileWidth;
        int col2 = col1 + visibleCols;
        int row1 = (-offsetY) / tileHeight;
        int row2 = row1 + visibleRows;
        int xStart;
        int xEnd;
        int yStart;
        int yEnd;
        
		// A full redraw clears the buffer to black, renders every visible cell and records the
		// rendered range.
		if (this.dirty) {
			this.dirty = false;
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(0, 0, imageWidth, imageHeight);
            renderRegion(col1, row1, col2, row2);
            this.lastCamX = col1;
            this.prevX2 = col2;
            this.lastCamY = row1;
            this.prevY2 = row2;
        }
        
        // only the newly exposed columns are redrawn into the buffer
        if (this.lastCamX != col1) {
            // Scrolling left draws from the new first column up to just before the old one, capped
            // at col2 when the jump is wider than the view; with lastCamX 5 and col1 3 it draws
            // columns 3 and 4.
            if (col1 < this.lastCamX) {
                xStart = col1;
                if ((xEnd = this.lastCamX - 1) > col2) {
                    xEnd = col2;
                }
            } else {
                // Scrolling right draws from past the old last column up to col2, starting no
                // earlier than col1 after a long jump; with prevX2 20 and col2 22 it draws columns
                // 21 and 22.
                xStart = this.prevX2 + 1;
                xEnd = col2;
                if (xStart < col1) {
                    xStart = col1;
                }
            }
            // Uses the old row range; the row pass below runs after the column range is updated,
            // so it draws the corner that a diagonal scroll exposes.
            renderRegion(xStart, this.lastCamY, xEnd, this.prevY2);
            this.lastCamX = col1;
            this.prevX2 = col2;
        }
        
        // only the newly exposed rows are redrawn into the buffer
        if (this.lastCamY != row1) {
            if (row1 < this.lastCamY) {
                yStart = row1;
                if ((yEnd = this.lastCamY - 1) > row2) {
                    yEnd = row2;
                }
            } else {
                yStart = this.prevY2 + 1;
                yEnd = row2;
                if (yStart < row1) {
                    yStart = row1;
                }
            }
            // Spans the already updated column range, so the new rows are drawn across the whole
            // new width.
            renderRegion(this.lastCamX, yStart, this.prevX2, yEnd);
            this.lastCamY = row1;
            this.prevY2 = row2;
        }
        
        // the buffer wraps around, so it is drawn in up to four pieces
        int tilesSrcX = (-offsetX) % imageWidth;
        int tilesSrcX2 = (-offsetX + viewWidth) % imageWidth;
        int tilesSrcY = (-offsetY) % imageHeight;
        int tilesSrcY2 = (-offsetY + viewHeight) % imageHeight;
        
        if (tilesSrcX2 > tilesSrcX) {
            if (tilesSrcY2 > tilesSrcY) {
                // Neither axis wraps: one draw puts buffer pixel (srcX, srcY) at the view's
                // top-left, shifted down by GameCanvas.cooldown.
                g.drawImage(mapImage, -tilesSrcX, -tilesSrcY + GameCanvas.cooldown, 0);
            } else {
                // Only the vertical edge is crossed: the top piece shows buffer rows from srcY to
                // the bottom and the piece below it shows rows from 0.
                g.setClip(0, 0 + GameCanvas.cooldown, viewWidth, imageHeight - tilesSrcY);
                g.drawImage(mapImage, -tilesSrcX, -tilesSrcY + GameCanvas.cooldown, 0);
                g.setClip(0, imageHeight - tilesSrcY + GameCanvas.cooldown, viewWidth, tilesSrcY2);
                g.drawImage(mapImage, -tilesSrcX, imageHeight - tilesSrcY + GameCanvas.cooldown, 0);
            }
        } else if (tilesSrcY2 > tilesSrcY) {
            // Only the horizontal edge is crossed: a left piece and a right piece.
            g.setClip(0, 0 + GameCanvas.cooldown, imageWidth - tilesSrcX, viewHeight);
            g.drawImage(mapImage, -tilesSrcX, -tilesSrcY + GameCanvas.cooldown, 0);
            g.setClip(imageWidth - tilesSrcX, 0 + GameCanvas.cooldown, tilesSrcX2, viewHeight);
            g.drawImage(mapImage, imageWidth - tilesSrcX, -tilesSrcY + GameCanvas.cooldown, 0);
        } else {
            // Both edges are crossed: four clipped pieces, one per buffer quadrant.
            g.setClip(0, 0 + GameCanvas.cooldown, imageWidth - tilesSrcX, imageHeight - tilesSrcY);
            g.drawImage(mapImage, -tilesSrcX, -tilesSrcY + GameCanvas.cooldown, 0);
            g.setClip(imageWidth - tilesSrcX, 0 + GameCanvas.cooldown, tilesSrcX2, imageHeight - tilesSrcY);
            g.drawImage(mapImage, imageWidth - tilesSrcX, -tilesSrcY + GameCanvas.cooldown, 0);
            g.setClip(0, imageHeight - tilesSrcY + GameCanvas.cooldown, imageWidth - tilesSrcX, tilesSrcY2);
            g.drawImage(mapImage, -tilesSrcX, imageHeight - tilesSrcY + GameCanvas.cooldown, 0);
            g.setClip(imageWidth - tilesSrcX, imageHeight - tilesSrcY + GameCanvas.cooldown, tilesSrcX2, tilesSrcY2);
            g.drawImage(mapImage, imageWidth - tilesSrcX, imageHeight - tilesSrcY + GameCanvas.cooldown, 0);
        }
        // Resets the clip to the whole view, without the cooldown shift.
        g.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * Reads ids from the raw file through getTileValue every frame, so data must still be loaded.
     * Columns run up to lastCol inclusive and rows up to lastRow exclusive, and cells off the map
     * are skipped.
     */
    private void drawTiles(Graphics g, boolean drawLow, boolean drawHigh) {
        int firstTileCol = getFirstCol();
        int firstTileRow = getFirstRow();
        int numCols = getColSpan();
        int numRows = getRowSpan();
        int lastCol = firstTileCol + numCols;
        int lastRow = firstTileRow + numRows;
        
        for (int ty = firstTileRow; ty < lastRow; ty++) {
            for (int tx = firstTileCol; tx <= lastCol; tx++) {
                if (ty < rows && tx < cols && ty >= 0 && tx >= 0) {
                    if (drawLow) {
                        g.setClip(0, 0, viewWidth, viewHeight);
                        int tileIdx;
                        // Positions are 1-based and 0 means no tile or an unknown id, hence
                        // tiles[tileIdx - 1].
                        if ((tileIdx = findTileIndex(Math.abs(getTileValue(tx, ty, 0)))) > 0 && tileIdx <= tiles.length) {
                            CommonUtil.drawRegionRotated(g, tiles[tileIdx - 1], 0, 0, tileWidth, tileHeight, tileFlags[tx][ty] & 7, tx * tileWidth + offsetX, ty * tileHeight + offsetY + GameCanvas.cooldown);
                        }
                    }
                    int tileIdx2;
                    if (drawHigh && (tileIdx2 = findTileIndex(Math.abs(getTileValue(tx, ty, 1)))) > 0 && tileIdx2 <= tiles.length) {
                        CommonUtil.drawRegionRotated(g, tiles[tileIdx2 - 1], 0, 0, tileWidth, tileHeight, tileFlags[tx][ty] >> 3, tx * tileWidth + offsetX, ty * tileHeight + offsetY + GameCanvas.cooldown);
                    }
                }
            }
        }
    }
    /**
     * The last two parameters are the inclusive end column and row, not counts. Each cell goes to
     * a buffer slot given by its index modulo imageWidth >> 4 and imageHeight >> 4: a 256-pixel
     * buffer has 16 slots, so column 17 lands in slot 1 at px 16 for 16-pixel tiles. Each slot is
     * cleared to black before its cell is painted.
     */
    private void renderRegion(int startX, int startY, int endCol, int endRow) {
        this.bufferGraphics.setColor(0);

        for (int tx = startX; tx <= endCol; tx++) {
            if (tx >= 0 && tx < cols) {
                int px = tx % (this.imageWidth >> 4) * tileWidth;
                for (int ty = startY; ty <= endRow; ty++) {
                    if (ty >= 0 && ty < rows) {
                        int py = ty % (this.imageHeight >> 4) * tileHeight;
                        this.bufferGraphics.fillRect(px, py, tileWidth, tileHeight);
                        int tileVal;
                        if ((tileVal = tileIdsA[tx][ty]) < 0) {
                            tileVal *= -1;
                        }
                        int tileIdx;
                        // The lower layer is drawn first with transform bits 0 to 2, then the
                        // upper layer on top with the bits above them.
                        if ((tileIdx = findTileIndex(tileVal)) > 0 && tiles[tileIdx - 1] != null) {
                            CommonUtil.drawRegionRotated(this.bufferGraphics, this.tiles[tileIdx - 1], 0, 0, tileWidth, tileHeight, tileFlags[tx][ty] & 7, px, py);
                        }
                        if ((tileVal = tileIdsB[tx][ty]) < 0) {
                            tileVal *= -1;
                        }
                        int tileIdx2;
                        if ((tileIdx2 = findTileIndex(tileVal)) > 0 && tiles[tileIdx2 - 1] != null) {
                            CommonUtil.drawRegionRotated(this.bufferGraphics, this.tiles[tileIdx2 - 1], 0, 0, tileWidth, tileHeight, tileFlags[tx][ty] >> 3, px, py);
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans both layers of every cell in the raw file, from byte 6 in steps of 2 bytes, and keeps
     * each positive absolute id once in first-seen order, so ids 3, -3, 0, 7 give [3, 7]. The
     * working array is sized for the case where every id differs, then copied down to its used
     * length.
     */
    private short[] collectTileIds() {
        short[] uniqueTiles = new short[cols * rows * 2];
        short unique = 0;
        int step = 2;
        for (int i = 0; i < cols * rows * 2 * step; i += step) {
            boolean isNew = true;
            short tileId = (short) Math.abs((this.data[i + 6] << 8 | this.data[i + 6 + 1] & 0xff));
            for (int j = 0; j < uniqueTiles.length; j++) {
                if (tileId == uniqueTiles[j]) {
                    isNew = false;
                    break;
                }
            }
            if (isNew && tileId > 0) {
                uniqueTiles[unique] = tileId;
                unique++;
            }
        }
        short[] compact = new short[unique];
        for (int k = 0; k < compact.length; k++) {
            compact[k] = uniqueTiles[k];
        }
        return compact;
    }

    /**
     * Maps a tile id to its 1-based position in tileIndexes, or to 0 for ids that are not positive
     * or not listed.
     */
    private int findTileIndex(int tileId) {
        if (tileId <= 0) {
            return 0;
        }
        for (int i = 0; i < tileIndexes.length; i++) {
            if (tileIndexes[i] == tileId) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Before a map sets tileWidth this returns 0 instead of dividing by zero.
     */
    private static int getFirstCol() {
        if (tileWidth <= 0) {
            return 0;
        }
        return Math.abs(offsetX) / tileWidth;
    }

    private static int getFirstRow() {
        if (tileHeight <= 0) {
            return 0;
        }
        return Math.abs(offsetY) / tileHeight;
    }

    /**
     * Two extra columns cover partly visible tiles at the edges, except when the map's right edge
     * meets the view's right edge exactly.
     */
    private final int getColSpan() {
        if (cols * tileWidth + offsetX == viewWidth) {
            return visibleCols;
        }
        return visibleCols + 2;
    }

    private final int getRowSpan() {
        if (rows * tileHeight + offsetY == viewHeight) {
            return visibleRows;
        }
        return visibleRows + 1;
    }
    private byte readByte() {
        final int poss = this.pos;
        ++this.pos;
        return this.data[poss];
    }

    /**
     * Reads cell (x, y) of the given layer, 0 lower and 1 upper, from the raw file.
     */
    private final int getTileValue(int x, int y, int layer) {
        return readShortAt(cols * 2 * y + x * 2, layer);
    }

    /**
     * The byte index works out to 6 + 4*(y*cols + x) + 2*layer, which matches readTiles' layout:
     * with cols 10, cell (3, 2) upper is byte 6 + 92 + 2 = 100. Returns 0 once data is released
     * and -1 past the end of the file.
     */
    private final short readShortAt(int offset, int layer) {
        if (data == null) {
            return (short) 0;
        }
        int idx = offset * 2 + layer * 2 + 6;
        int idx2 = idx + 1;
        if (idx < 0 || idx >= data.length || idx2 < 0 || idx2 >= data.length) {
            return (short) -1;
        }
        return (short) (this.data[idx] << 8 | this.data[idx2] & 0xff);
    }

    /**
     * Fills both grids in the file's row-major order, lower id before upper id in each cell; it
     * must run right after the 6-byte header so that pos lines up.
     */
    private void readTiles() {
        for (int ty = 0; ty < rows; ty++) {
            for (int tx = 0; tx < cols; tx++) {
                tileIdsA[tx][ty] = readShort();
                tileIdsB[tx][ty] = readShort();
            }
        }
    }

}

/*
 * Renders a wrapping tile map through an off-screen ring buffer of 8-pixel cells, and answers
 * collision and terrain queries from the same tile data. load reads the map and its per-type
 * tables, and setViewport sizes the visible ring and sets the scroll limits. createBuffer
 * allocates the shared buffer image, scrollTo repaints only the cells a move exposed, and paint
 * copies the ring to GMIDlet.graphics in up to four clipped pieces. The buffer, its Graphics, the
 * tile images and tilesPerRow are static and shared by every instance, while cell position and
 * ring offsets belong to each instance. setTile edits tiles and redraws their neighbours, and
 * flushPending undoes the recorded edits.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView {

    /**
     * Indexed by resolved tile index; a stored value v selects upper strip v - 1, so 0 means the
     * tile has no strip.
     */
    public static byte[] upperTileTab;
    /**
     * Pixel size of the region set by setViewport: the region width in cells times 8.
     */
    public int offsetX;
    public int offsetY;
    private byte[] tileData; // Tile indices
    public int mapWidth; // Map width in tiles
    public int mapHeight; // Map height in tiles
    private byte[] tileAttr; // Attribute of the tile type
    private byte[] quarterCollision; // Collision of the tile type, 2 bits for each quarter of the tile
    private byte[] tileEvent; // Event assigned to tile type, plus one (or 0)
    private byte[] tileExtra; // Extra records, 3 bytes each

    /**
     * Wrapped map cell of the latest getTerrain lookup that passed the bounds check; also handed
     * to LevelScreen.setSlot.
     */
    public int tileCellX;
    public int tileCellY;
    /**
     * Pixel offset added to horizontal world coordinates before they become cells in scrollTo,
     * paint, getCollision and getTerrain.
     */
    public int shiftX;

    /**
     * Limits for cellX and cellY, set by setViewport; the max values leave room for a full ring of
     * cells before the region's far edge.
     */
    public int minCellX;
    public int minCellY;
    public int maxCellX;
    public int maxCellY;

    /**
     * Maps terrain bytes of 3 and up, at terrain - 3, to a tile index minus 2, as filled by load.
     */
    private int[] extraTileIndex;
    public static Image tileImage;
    private static Image buffer;
    private static Graphics bufferGraphics;
    /**
     * Number of 8x8 tiles in each row of tileImage, used to turn a tile index into source pixels.
     */
    public static int tilesPerRow;

    /**
     * Tile index drawn for terrain byte 0; load sets it to 1.
     */
    private int defaultTile;
    private int viewWidth;
    private int viewHeight;
    /**
     * Map cell of the top-left visible cell; setViewport moves cellX far out of range so the next
     * scrollTo repaints every cell.
     */
    public int cellX;
    public int cellY;
    private static int bufferHeight;
    /**
     * Ring position of the top-left visible cell, in cells; advanced with wrapping when scrollTo
     * steps a single cell.
     */
    private int offsetCellX;
    private int offsetCellY;
    /**
     * Ring buffer size in cells, set by setViewport.
     */
    public int visibleCols;
    public int visibleRows;
    /**
     * When false, drawCell skips the base tile and the strip from the cell below; only
     * redrawAround clears it, and it sets it back afterwards.
     */
    private boolean drawUpper = true;
    public static byte[][] upperTileTables;
    public static Image sprite;
    /**
     * Undo records of three shorts each, pushed as old tile, row, column.
     */
    private short[] tileStack = new short[30];
    private int stackSize = 0;

    /**
     * Sizes the shared ring image from the screen, rounding the same way as setViewport: a width
     * of 176 gives (176 + 5) >> 3 = 22, plus one is 23, rounded up to an even 24 columns, so 192
     * pixels. It must run before any drawing because drawCell writes through bufferGraphics.
     */
    public static final void createBuffer ( int screenWidth, int screenHeight ) {
        int numCols = screenWidth + 4 + 1 >> 3;
        int numRows = screenHeight + 4 + 1 >> 3;
        numCols++;
        numRows++;
        if ( ( numCols & 1 ) != 0 ) {
            numCols++;
        }

        if ( ( numRows & 1 ) != 0 ) {
            numRows++;
        }

        buffer = null;
        bufferGraphics = null;
        bufferHeight = numRows << 3;
        buffer = Image.createImage( numCols << 3, bufferHeight );
        bufferGraphics = buffer.getGraphics();

        // Overlays in drawCell read from this image, and drawUpperCell reads the same
        // GMIDlet.images[8] for its strips.
        sprite = GMIDlet.images[8];
    }

    /**
     * Reduces value into 0..size-1 for a positive size: negative values climb by whole sizes and
     * large ones take the remainder. Example: -3 with size 10 becomes 7, and 23 becomes 3.
     */
    public static final int wrapIndex ( int value, int size ) {
        for(; value < 0; value += size ) {
            ;
        }

        if ( value >= size ) {
            value %= size;
        }

        return value;
    }

    public TileMapView ( int width, int height ) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * Moves the view so its top-left cell is the one under pixel (shiftedX + shiftX, y), clamped
     * to the viewport limits. It returns whether that cell changed, which tells the caller whether
     * the ring was updated. Only the cell matters here; paint applies the sub-cell remainder.
     */
    public final boolean scrollTo ( int shiftedX, int y ) {

        int pixelX = shiftedX + shiftX;
        int oldCellX = this.cellX;
        int oldCellY = this.cellY;

        this.cellX = pixelX >> 3;
        this.cellY = y >> 3;

        if ( this.cellX < minCellX ) {
            this.cellX = minCellX;
        }

        if ( this.cellY < minCellY ) {
            this.cellY = minCellY;
        }

        if ( this.cellX > maxCellX ) {
            this.cellX = maxCellX;
        }

        if ( this.cellY > maxCellY ) {
            this.cellY = maxCellY;
        }

        int deltaX = this.cellX - oldCellX;
        int deltaY = this.cellY - oldCellY;

        // A move within the same cell needs no buffer work.
        if ( deltaX == 0 && deltaY == 0 ) {
            return false;
        }
        int rightBound = this.cellX + visibleCols;
        int bottomBound = this.cellY + visibleRows;

        // A one-cell step only redraws the newly exposed row/column of the ring buffer
        if ( Math.abs( deltaX ) < 2 && Math.abs( deltaY ) < 2 ) {
            // The offsets advance before drawing so drawCell puts each new cell where a cell that
            // scrolled off used to be. Example: with 24 columns and offset 23, a step right gives
            // offset 0, and the new right column lands in ring column 23, which held the old left
            // column.
            this.offsetCellX = wrapIndex( this.offsetCellX + deltaX, visibleCols );
            this.offsetCellY = wrapIndex( this.offsetCellY + deltaY, visibleRows );
            int x;

            if ( deltaY > 0 ) {
                for ( x = this.cellX; x < rightBound; ++x ) {
                    drawCell( x, bottomBound - 1 );
                }
            }

            if ( deltaY < 0 ) {
                for ( x = this.cellX; x < rightBound; ++x ) {
                    drawCell( x, this.cellY );
                }
            }

            int row;

            if ( deltaX > 0 ) {
                for ( row = this.cellY; row < bottomBound; ++row ) {
                    drawCell( rightBound - 1, row );
                }
            }

            if ( deltaX < 0 ) {
                for ( row = this.cellY; row < bottomBound; ++row ) {
                    drawCell( this.cellX, row );
                }
            }
        } else {
            // Jumps of two or more cells, and the first scroll after setViewport, restart the ring
            // at offset 0 and repaint every visible cell.
            this.offsetCellX = 0;
            this.offsetCellY = 0;

            for ( int col = this.cellX; col < rightBound; ++col ) {
                for ( int row = this.cellY; row < bottomBound; ++row ) {
                    drawCell( col, row );
                }
            }
        }

        return true;
    }

    // Draws the wrapped ring buffer to the screen in up to four pieces
    public final void paint ( final int x, final int y ) {
        // Pixel offset of the view origin inside the top-left cell; shiftX + x is the same
        // coordinate that scrollTo converted to cellX.
        int srcX = shiftX + x - ( cellX << 3 );
        int srcY = y - ( cellY << 3 );
        // leftWidth runs from the view origin to the ring seam. Example: visibleCols 24,
        // offsetCellX 20 and srcX 3 give min(viewWidth, 29), and the rest comes from the start of
        // the buffer.
        int leftWidth = Math.min( viewWidth, ( visibleCols - offsetCellX << 3 ) - srcX );
        int topHeight = Math.min( viewHeight, ( visibleRows - offsetCellY << 3 ) - srcY );
        // Whatever the first piece cannot cover wraps around to ring column 0 and row 0, which are
        // drawn starting at the seam.
        int rightWidth = viewWidth - leftWidth;
        int bottomHeight = viewHeight - topHeight;

        if ( leftWidth > 0 && topHeight > 0 ) {
            GMIDlet.graphics.setClip( 0, 0, leftWidth, topHeight );
            // Shifting the buffer by the ring offset plus the sub-cell offset puts the top-left
            // visible pixel at screen (0, 0).
            GMIDlet.graphics.drawImage( buffer, -( srcX + ( offsetCellX << 3 ) ),
                    -( srcY + ( offsetCellY << 3 ) ), Graphics.TOP | Graphics.LEFT );
        }

        if ( rightWidth > 0 && topHeight > 0 ) {
            GMIDlet.graphics.setClip( leftWidth, 0, rightWidth, topHeight );
            GMIDlet.graphics.drawImage( buffer, leftWidth, -( srcY + ( offsetCellY << 3 ) ), Graphics.TOP | Graphics.LEFT );
        }

        if ( leftWidth > 0 && bottomHeight > 0 ) {
            GMIDlet.graphics.setClip( 0, topHeight, leftWidth, bottomHeight );
            GMIDlet.graphics.drawImage( buffer, -( srcX + ( offsetCellX << 3 ) ), topHeight, Graphics.TOP | Graphics.LEFT );
        }

        if ( rightWidth > 0 && bottomHeight > 0 ) {
            GMIDlet.graphics.setClip( leftWidth, topHeight, rightWidth, bottomHeight );
            GMIDlet.graphics.drawImage( buffer, leftWidth, topHeight, Graphics.TOP | Graphics.LEFT );
        }
    }

    /**
     * Returns the upper strip number of the cell under (x, y), or -1 outside the viewport region.
     * A y that is not a multiple of 8 selects the next row down: y = 16 gives row 2, while y = 17
     * gives row 3. The terrain byte resolves to a tile index as in drawCell, and a table entry of
     * 0 also yields -1.
     */
    public final int getUpperTile ( final int x, final int y ) {
        int result = -1;
        int col = x >> 3;
        int row;

        if ( y % 8 == 0 ) {
            row = y >> 3;
        } else {
            row = ( y >> 3 ) + 1;
        }

        // The tile is read before the bounds check, with wrapped coordinates so the index stays
        // inside tileData.
        int terrainIndex = Actor.toUnsigned( this.tileData[wrapIndex( col, mapWidth ) + wrapIndex( row, mapHeight ) * mapWidth] );

        if ( this.isInBounds( col, row ) ) {
            int tileIndex = terrainIndex - 1;

            if ( terrainIndex == 0 ) {
                tileIndex = defaultTile;
            } else if ( terrainIndex > 2 ) {
                tileIndex = extraTileIndex[terrainIndex - 3] + 2;
            }

            result = upperTileTab[tileIndex] - 1;
        }

        return result;
    }

    /**
     * Paints one map cell into its ring slot in this order: the base tile, the upper strip of the
     * cell below over its lower half, the flag-driven overlays, and finally its own upper strip
     * over the lower half of the cell above. Later draws cover earlier ones, so this order decides
     * what shows on top.
     */
    private void drawCell ( int cellX, int cellY ) {
        int terrainIndex = Actor.toUnsigned( this.tileData[wrapIndex( cellX, mapWidth ) + wrapIndex( cellY, mapHeight ) * mapWidth] );
        int bufX = wrapIndex( cellX - this.cellX + this.offsetCellX, visibleCols ) << 3;
        int bufY = wrapIndex( cellY - this.cellY + this.offsetCellY, visibleRows ) << 3;
        int tileIndex = terrainIndex - 1;

        // Terrain 0 uses defaultTile, 1 and 2 are tiles 0 and 1, and higher bytes go through
        // extraTileIndex; for example, terrain 5 reads extraTileIndex[2] and adds 2.
        if ( terrainIndex == 0 ) {
            tileIndex = defaultTile;
        } else if ( terrainIndex <= 2 ) {
            tileIndex = terrainIndex - 1;
        } else {
            tileIndex = 2 + extraTileIndex[terrainIndex - 3];
        }

        // Tile grid position in tileImage: with 16 tiles per row, index 35 gives source (24, 16).
        int srcX = tileIndex % tilesPerRow << 3;
        int srcY = tileIndex / tilesPerRow << 3;
        // Resets the clip left over from the previous cell before the per-cell clips below.
        bufferGraphics.setClip( 0, 0, 1000, 1000 );

        if ( drawUpper ) {
            bufferGraphics.setClip( bufX, bufY, 8, 8 );
            bufferGraphics.drawImage( tileImage, bufX - srcX, bufY - srcY, Graphics.TOP | Graphics.LEFT );

            // The strip of the cell below hangs 4 pixels up into this cell, so it is drawn again
            // after the base tile covers it; this is skipped once cellY reaches maxCellY.
            if ( cellY < maxCellY ) {
                this.drawUpperCell( cellX, cellY + 1, bufX, bufY + 4 );
            }
        }

        short blockInfo;

        // tileFlags is indexed with unwrapped cells and mapCols, not mapWidth. Bit 0 gates
        // every overlay below.
        if ( ( ( blockInfo = LevelScreen.tileFlags[cellY * LevelScreen.mapCols + cellX] ) & 1 ) == 1 ) {
            int overlayY;

            // Overlay from tileImage when bit 9 is set and bit 5 is clear: a value of 0 in bits
            // 1-2 takes the tile at (0, 0), and any other value takes row 1 of this tile's column.
            if ( ( blockInfo & 512 ) >> 9 == 1 && ( blockInfo & 32 ) >> 5 == 0 ) {
                if ( ( blockInfo & 6 ) >> 1 == 0 ) {
                    overlayY = 0;
                    srcX = 0;
                } else {
                    overlayY = 8;
                }

                bufferGraphics.setClip( bufX, bufY, 8, 8 );
                bufferGraphics.drawImage( tileImage, bufX - srcX, bufY - overlayY, Graphics.TOP | Graphics.LEFT );
            }

            // Sprite overlays are drawn at bufX, so they always come from column 0 of sprite, with
            // overlayY picking the row: bits 1-2 give 152 for 0, 168 for 1, and 0 otherwise.
            if ( ( blockInfo & 1024 ) >> 10 == 1 && ( blockInfo & 32 ) >> 5 == 0 ) {
                overlayY = 0;

                switch ( ( blockInfo & 6 ) >> 1 ) {
                case 0:
                    overlayY = 152;
                    break;
                case 1:
                    overlayY = 168;
                    break;
                default:
                    break;
                }

                bufferGraphics.setClip( bufX, bufY, 8, 8 );
                bufferGraphics.drawImage( sprite, bufX, bufY - overlayY, Graphics.TOP | Graphics.LEFT );
            }

            // Bit 12 or bit 13 selects row 96, or 104 when bit 5 is set.
            if ( ( blockInfo & 4096 ) >> 12 == 1 || ( blockInfo & 8192 ) >> 13 == 1 ) {
                overlayY = 96;

                if ( ( blockInfo & 32 ) >> 5 == 1 ) {
                    overlayY = 104;
                }

                bufferGraphics.setClip( bufX, bufY, 8, 8 );
                bufferGraphics.drawImage( sprite, bufX, bufY - overlayY, Graphics.TOP | Graphics.LEFT );
            }

            // For bit 14, a value of 0 in bits 1-2 gives 112, 1 or 3 give 120, and 2 leaves 0; bit
            // 5 overrides all of these with 176.
            if ( ( blockInfo & 16384 ) >> 14 == 1 ) {
                overlayY = 0;

                if ( ( blockInfo & 6 ) >> 1 == 0 ) {
                    overlayY = 112;
                }

                if ( ( blockInfo & 6 ) >> 1 == 1 || ( blockInfo & 6 ) >> 1 == 3 ) {
                    overlayY = 120;
                }

                if ( ( blockInfo & 32 ) >> 5 == 1 ) {
                    overlayY = 176;
                }

                bufferGraphics.setClip( bufX, bufY, 8, 8 );
                bufferGraphics.drawImage( sprite, bufX, bufY - overlayY, Graphics.TOP | Graphics.LEFT );
            }
        }

        // This cell's strip is drawn last so it covers the lower half of the cell above, whose
        // ring slot lies 4 pixels further up.
        this.drawUpperCell( cellX, cellY, bufX, bufY - 4 );
    }

    /**
     * Draws the 8x4 upper strip of a map cell at the given ring position. The top visible row is
     * skipped because its strip would wrap onto the last visible row. Terrain 0 has no strip. The
     * strip number is the upperTileTab entry minus one; when that is negative, flag bits can
     * substitute the strip of upperTileTab[1], or set -2 for the strip at row 164 of sprite.
     */
    private final void drawUpperCell ( int cellX, int cellY, int bufX, int bufY ) {
        short blockInfo;

        if ( cellY == this.cellY ) {
            return;
        }

        blockInfo = LevelScreen.tileFlags[cellY * LevelScreen.mapCols + cellX];
        int terrainIndex = Actor.toUnsigned( this.tileData[wrapIndex( cellX, mapWidth ) + wrapIndex( cellY, mapHeight ) * mapWidth] );
        int tileIndex = terrainIndex - 1;
        int upperTile = 0;

        if ( terrainIndex == 0 ) {
            return;
        }

        int srcOffset;
        if ( terrainIndex <= 2 ) {
            tileIndex = terrainIndex - 1;
        } else {
            tileIndex = 2 + extraTileIndex[terrainIndex - 3];
        }

        if ( tileIndex >= upperTileTab.length ) {
            System.out.println( "index = " + tileIndex + ", upperTileTab.length = " + upperTileTab.length );
        }

        if ( ( upperTile = upperTileTab[tileIndex] - 1 ) < 0 ) {
            if ( ( blockInfo & 512 ) >> 9 == 1 && ( blockInfo & 32 ) >> 5 == 0 && ( blockInfo & 6 ) >> 1 == 1 ) {
                upperTile = upperTileTab[1] - 1;
            }

            if ( ( blockInfo & 1024 ) >> 10 == 1 && ( blockInfo & 32 ) >> 5 == 0 && ( blockInfo & 6 ) >> 1 == 1 ) {
                upperTile = -2;
            }
        }

        // Wrap into the ring buffer vertically
        if ( bufY < 0 ) {
            // Example: with 24 rows, a strip at -4 moves to 188, the lower half of the last ring
            // row.
            bufY += visibleRows << 3;
        }

        if ( bufY > visibleRows << 3 ) {
            bufY -= visibleRows << 3;
        }

        if ( upperTile >= 0 ) {
            // Strips are 4 pixels tall and stacked from y = 208 in GMIDlet.images[8], so strip 3
            // is read from y = 220.
            srcOffset = upperTile << 2;
            bufferGraphics.setClip( bufX, bufY, 8, 4 );
            bufferGraphics.drawImage( GMIDlet.images[8], bufX, bufY - srcOffset - 208, Graphics.TOP | Graphics.LEFT );
        }

        if ( upperTile == -2 ) {
            bufferGraphics.setClip( bufX, bufY, 8, 4 );
            bufferGraphics.drawImage( sprite, bufX, bufY - 164, Graphics.TOP | Graphics.LEFT );
        }
    }

    /**
     * Cells outside the current ring are skipped, because drawCell would wrap them onto a visible
     * slot.
     */
    private void drawCellIfVisible ( int x, int y ) {
        if ( x >= this.cellX && x < this.cellX + visibleCols && y
            >= this.cellY && y < this.cellY + visibleRows ) {
            this.drawCell( x, y );
        }
    }

    /**
     * Repaints an edited cell and its vertical neighbours, since strips reach 4 pixels into the
     * cell above. The cell above is drawn first so the edited cell's strip lands on top of it. The
     * cell below is drawn with drawUpper cleared: it keeps its base pixels and repaints only its
     * overlays and its strip into the edited cell.
     */
    public final void redrawAround ( int x, int y ) {
        this.drawCellIfVisible( x, y - 1 );
        this.drawCellIfVisible( x, y );
        this.drawUpper = false;
        this.drawCellIfVisible( x, y + 1 );
        this.drawUpper = true;
    }

    /**
     * Returns collision bits for pixel (x + shiftX, y), or 0 outside the viewport region. A
     * nonzero quarterCollision entry gives 2 bits for each 4x4 quarter: top-left in bits 0-1,
     * top-right in 2-3, bottom-left in 4-5 and bottom-right in 6-7. Otherwise tileAttr without bit
     * 7 applies to the whole tile. Example: quarterBits 0x24 gives 1 in the top-right quarter, 2
     * in the bottom-left and 0 elsewhere.
     */
    public final int getCollision ( int x, int y ) {
        int result = 0;
        int col = x + shiftX >> 3;
        int row = y >> 3;

        if ( !this.isInBounds( col, row ) ) {
            return 0;
        }

        col = wrapIndex( col, mapWidth );
        row = wrapIndex( row, mapHeight );
        int terrainIndex = Actor.toUnsigned( this.tileData[col + row * mapWidth] );
        int quarterBits;

        // Only one quarter matches a given pixel, so the |= steps return that quarter's 2 bits.
        // The offsets are reduced mod 8 because col and row were already wrapped, which can leave
        // the raw difference off by whole map widths.
        if ( ( quarterBits = this.quarterCollision[terrainIndex] ) != 0 ) {
            // Each quarter of the tile has its own 2 collision bits
            int quarterX = wrapIndex( x + shiftX - ( col << 3 ), 8 );
            int quarterY = wrapIndex( y - ( row << 3 ), 8 );

            if ( quarterX < 4 && quarterY < 4 ) {
                result = quarterBits & 3;
            }

            int bits = quarterBits >> 2;

            if ( quarterX >= 4 && quarterY < 4 ) {
                result |= bits & 3;
            }

            bits = bits >> 2;

            if ( quarterX < 4 && quarterY >= 4 ) {
                result |= bits & 3;
            }

            bits = bits >> 2;

            if ( quarterX >= 4 && quarterY >= 4 ) {
                result |= bits & 3;
            }

            return result;
        }

        return this.tileAttr[terrainIndex] & 127;
    }

    /**
     * Returns the raw tileAttr byte of the cell under (x + shiftX, y), or 0 outside the viewport
     * region. Unlike getCollision it is not masked, so a set bit 7 comes back negative. As side
     * effects it stores the wrapped cell in tileCellX and tileCellY, and for a tile type with an
     * event it passes the event number and that cell to LevelScreen.setSlot.
     */
    public final int getTerrain ( int x, int y ) {
        int col = x + shiftX >> 3;
        int row = y >> 3;

        if ( !this.isInBounds( col, row ) ) {
            return 0;
        }

        this.tileCellX = wrapIndex( col, mapWidth );
        this.tileCellY = wrapIndex( row, mapHeight );
        int terrainIndex = Actor.toUnsigned( this.tileData[this.tileCellY * mapWidth + this.tileCellX] );

        byte terrain = this.tileAttr[terrainIndex];
        int event;

        if ( ( event = this.tileEvent[terrainIndex] ) > 0 ) {
            event--;

            LevelScreen.setSlot( event, new short[] { ( short ) this.tileCellX, ( short ) this.tileCellY } );
        }

        return terrain;
    }

    // Tile map loading routine
    public final void load ( DataInputStream dataStream ) throws IOException {
        // Stream layout begins with width and height as shorts, then width * height tile bytes in
        // row-major order.
        this.mapWidth = dataStream.readShort();
        this.mapHeight = dataStream.readShort();
        this.tileData = new byte[mapWidth * mapHeight];
        dataStream.readFully( this.tileData );

        if ( this.viewWidth > mapWidth * 8 ) {
            // A narrow map shrinks the view. load must run before setViewport, which sizes the ring
            // from viewWidth.
            this.viewWidth = mapWidth * 8;
        }

        if ( this.viewHeight > mapHeight * 8 ) {
            this.viewHeight = mapHeight * 8;
        }

        // A count of extra mappings, then the highest terrain byte minus 3, which sizes every
        // per-type table.
        int numUpperTries = Actor.toUnsigned( dataStream.readByte() );
        int typeCount = Actor.toUnsigned( dataStream.readByte() ) + 1;
        this.defaultTile = 1;
        this.extraTileIndex = new int[typeCount];

        while ( numUpperTries > 0 ) {
            // Each mapping is a short tile number and a terrain byte of 3 or more. The tile is
            // stored as tile - 3 and read back with + 2, so tile number 10 for terrain 5 gives
            // extraTileIndex[2] = 7 and tile index 9.
            int tileIndex = dataStream.readShort() - 3;
            this.extraTileIndex[Actor.toUnsigned( dataStream.readByte() ) - 3] = tileIndex;
            --numUpperTries;
        }

        // Every type starts with defaultAttr, then terrain 0 to 2 are cleared before the sparse
        // overrides are read.
        byte defaultAttr = dataStream.readByte();
        this.tileAttr = new byte[typeCount + 3];
        this.quarterCollision = new byte[typeCount + 3];
        int index = this.tileAttr.length - 1;

        while ( index >= 0 ) {
            this.tileAttr[index--] = defaultAttr;
        }

        this.tileAttr[0] = 0;
        this.tileAttr[1] = 0;
        this.tileAttr[2] = 0;

        // Three sparse tables follow, each a short count of (terrain byte, value) pairs:
        // attributes, quarter collision, then events.
        int count = dataStream.readShort();

        while ( count > 0 ) {
            this.tileAttr[Actor.toUnsigned( dataStream.readByte() )] = dataStream.readByte();
            --count;
        }

        count = dataStream.readShort();

        while ( count > 0 ) {
            this.quarterCollision[Actor.toUnsigned( dataStream.readByte() )] = dataStream.readByte();
            --count;
        }

        this.tileEvent = new byte[typeCount + 3];

        count = dataStream.readShort();

        while ( count > 0 ) {
            int eventTile = Actor.toUnsigned( dataStream.readByte() );
            byte eventValue = dataStream.readByte();
            this.tileEvent[eventTile] = eventValue;
            --count;
        }

        // Extra records are a short count followed by 3 bytes per record.
        short extraCount = dataStream.readShort();
        this.tileExtra = new byte[extraCount * 3];

        if ( extraCount > 0 ) {
            dataStream.readFully( this.tileExtra );
        }
    }

    /**
     * Takes the region edges in whole map repeats, so left 0 and right 2 span twice the map width.
     * It sizes the ring the same way createBuffer does, capped at the region, and sets the scroll
     * limits so the ring never passes the region's far edge. Example: a viewWidth of 176 gives 24
     * columns.
     */
    public final void setViewport ( int left, int top, int right, int bottom ) {

        int cols = ( right - left ) * mapWidth;
        int rows = ( bottom - top ) * mapHeight;
        offsetX = cols * 8;
        offsetY = rows * 8;
        visibleCols = ( viewWidth + 4 + 1 >> 3 ) + 1;
        visibleRows = ( viewHeight + 4 + 1 >> 3 ) + 1;

        if ( ( visibleCols & 1 ) != 0 ) {
            ++visibleCols;
        }

        if ( ( visibleRows & 1 ) != 0 ) {
            ++visibleRows;
        }

        if ( visibleCols > cols ) {
            visibleCols = cols;
        }

        if ( visibleRows > rows ) {
            visibleRows = rows;
        }

        minCellX = left * mapWidth;
        minCellY = top * mapHeight;
        maxCellX = right * mapWidth - visibleCols;
        maxCellY = bottom * mapHeight - visibleRows;
        // Forces the next scrollTo into a full repaint, because the step from this value is far
        // more than one cell.
        cellX = -1073741824;
    }

    /**
     * Accepts cells from left * mapWidth up to, but not including, right * mapWidth, and likewise
     * for rows.
     */
    private boolean isInBounds ( int col, int row ) {
        return col >= minCellX && col < maxCellX + visibleCols
               && row >= minCellY && row < maxCellY + visibleRows;
    }

    // Restores the tiles saved by setTile, newest first
    public final void flushPending() {
        // Java evaluates arguments left to right, so the three pops yield column, row and old
        // tile, matching the order setTile pushed them. Passing false keeps the restore from being
        // recorded again, and going newest first leaves a cell that was edited twice with its
        // earliest value.
        while ( stackSize > 0 ) {
            setTile( tileStack[--stackSize], tileStack[--stackSize], ( byte ) tileStack[--stackSize], false );
        }
    }

    /**
     * Writes one tile byte at map cell (tileX, tileY), which is used unwrapped, and repaints its
     * neighbours. With needShift, the previous byte is pushed first so flushPending can restore
     * it.
     */
    public final void setTile(int tileX, int tileY, byte tileVal, boolean needShift) {
        if(needShift){
            // Grows the stack when fewer than three slots remain, leaving 30 spare beyond the
            // current size.
            if (tileStack.length < stackSize + 3) {
                short[] grown = new short[stackSize + 30];
                System.arraycopy(tileStack, 0, grown, 0, tileStack.length);
                tileStack = grown;
            }
            // The byte widens to a short with its sign, and the cast back to byte in flushPending
            // restores the same value.
            tileStack[this.stackSize++] = tileData[tileX + tileY * mapWidth];
            tileStack[this.stackSize++] = (short) tileY;
            tileStack[this.stackSize++] = (short) tileX;
        }

        this.tileData[tileX + tileY * mapWidth] = tileVal;

        this.redrawAround(tileX, tileY);
    }
}

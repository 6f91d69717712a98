/*
 * Loads a tile scene from the resource named after the static sceneId and draws it. load reads the
 * scene file in a fixed order into a tile grid, sprite slots, actors, triggers, volumes and a
 * script, slices tileset images into 16x8 tiles, and sizes a static off-screen buffer. renderView
 * keeps that buffer as a wraparound window over the map. Each tile always lands at its map pixel
 * position modulo the buffer size, so scrolling only redraws strips that came into view, and the
 * buffer is then copied to the 320x240 screen in pieces split at the wrap seam. The buffer, its
 * cached origin and the wrap sizes are static, so all instances share them and each load resets
 * them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileScene {

    /**
     * Buffer size in tiles and in pixels; load recomputes all four from the created buffer.
     */
    public static int tileCountX = 21;
    public static int tileCountY = 32;
    public static int wrapWidth = tileCountX * 16;
    public static int wrapHeight = tileCountY * 8;
    /**
     * The map tile at the buffer's top-left corner when it was last drawn; -1 forces the next
     * renderView to redraw the whole window.
     */
    public static int cachedRow = -1;
    public static int cachedCol = -1;
    static Image buffer;
    public static Graphics bufferGraphics;
    static final int[] mirrorModes = new int[]{0, 2, 1, 1};
    /**
     * Indexed by bits 12 and 13 of a tile value. Entry 0 is never reached because that case draws
     * the image directly.
     */
    public static final short[] transformModes = new short[]{0, 2, 1, 3};
    public SpriteSlot[] sprites;
    public static int renderMode = 1;  // 0=wrap both ways, 1=horizontal wrap only
    public static int sceneId = 52;
    public short[] staticIds;
    public short[][] staticPositions;
    SpriteSlot[] staticSprites;
    public FrameCondition[] entities;
    public int[] spawnTypeIds;
    public int layerCount;
    public int zoneCount;
    public int paletteId;
    public int[][] triggers;
    public short[] spriteIds;
    public short[][] spritePositions;
    /**
     * One byte per sprite as read from the file, where 1 marks a static sprite. It keeps file
     * order even after partitionStatic rebuilds the sprite arrays.
     */
    public byte[] staticFlags;
    public short columns;
    public Image[] tiles;
    public short pixelHeight;
    public short startX;
    public short farLayerId;
    public String sceneName;
    public short pixelWidth;
    public short rows;
    public byte displayKind;
    public boolean loaded = false;
    /**
     * Indexed [row][column]; each value packs a tile index and transform bits, which drawTile
     * decodes.
     */
    public short[][] tileGrid;
    public short[] tilesetIds;
    public DataPack script;
    private int[][] scratch;
    public Creature[] actors;
    public TileMap farLayer;

    public static Hashtable resourceCache = new Hashtable();

    /**
     * Copies a w by h rectangle of the buffer starting at (x, y) to screen position (offsetX,
     * offsetY) by clipping to the destination and drawing the whole buffer shifted. Anchor 20 is
     * TOP|LEFT, and the clip is reset to the full 320x240 screen afterwards.
     */
    private static final void drawBufferRegion(int x, int y, int w, int h, int offsetX, int offsetY, Graphics g) {
        g.setClip(offsetX, offsetY, w, h);
        g.drawImage(buffer, offsetX - x, offsetY - y, 20);
        g.setClip(0, 0, 320, 240);
    }

    private final void renderView(Graphics g, int x, int y) {
        // Converts the camera pixel position to the top-left map tile; for example, x=100 gives
        // column 6.
        int startCol = x / 16;
        int startRow = y / 8;

        switch (renderMode) {
            case 1:     // horizontal-only wrap (no vertical buffering needed)
                startRow = 0;
                break;
            case 2:     // vertical-only wrap (no horizontal buffering needed)
                startCol = 0;
                break;
        }

        if (cachedRow == -1 || cachedCol == -1) {
            // first run
            drawCells(startCol, startRow, startCol + tileCountX, startRow + tileCountY);
            cachedCol = startCol;
            cachedRow = startRow;
        } else {
            // draw the newly exposed strips
            int curRow = cachedRow;
            int curCol = cachedCol;

            if (startCol != cachedCol) {
                curCol = startCol;
            }

            if (startRow != cachedRow) {
                curRow = startRow;
            }

            // Column strip: moving right from column 5 to 7 with 21 tile columns draws columns 26
            // to 28, just past the old window. Moving left from 7 to 5 draws columns 5 and 6. The
            // strip's rows span the new window.
            if (curCol != cachedCol) {
                int minX;
                int maxX;

                if (curCol < cachedCol) {
                    minX = curCol;
                    maxX = cachedCol;
                } else {
                    minX = cachedCol + tileCountX;
                    maxX = curCol + tileCountX;
                }

                drawCells(minX, curRow, maxX, curRow + tileCountY);
            }

            // The row strip works the same way vertically. Its column range is the overlap of the
            // old and new windows, for example 7 to 26 for a move from 5 to 7, because the column
            // strip already drew the rest.
            if (curRow != cachedRow) {
                int minY;
                int maxY;

                if (curRow < cachedRow) {
                    minY = curRow;
                    maxY = cachedRow;
                } else {
                    minY = cachedRow + tileCountY;
                    maxY = curRow + tileCountY;
                }

                int minX;
                int maxX;

                if (curCol == cachedCol) {
                    minX = cachedCol;
                    maxX = cachedCol + tileCountX;
                } else if (curCol < cachedCol) {
                    minX = cachedCol;
                    maxX = curCol + tileCountX;
                } else {
                    minX = curCol;
                    maxX = cachedCol + tileCountX;
                }

                drawCells(minX, minY, maxX, maxY);
            }

            // Recording the new origin lets the next call draw only the difference.
            cachedRow = curRow;
            cachedCol = curCol;
        }

        // Tiles sit at their map pixel position modulo the buffer size, so the camera x modulo
        // wrapWidth is where the view starts inside the buffer.
        x %= wrapWidth;

        switch (renderMode) {
            case 0: {
                int bufY = y % wrapHeight;
                // Screen split at the wrap seam into four parts. With x=64, seamX=272: buffer
                // 64..336 fills screen 0..272 and buffer 0..48 fills 272..320.
                int seamX = wrapWidth - x;
                int seamY = wrapHeight - bufY;
                drawBufferRegion(x, bufY, seamX, seamY, 0, 0, g);

                drawBufferRegion(0, bufY, 320 - seamX, seamY, seamX, 0, g);
                drawBufferRegion(x, 0, seamX, 240 - seamY, 0, seamY, g);
                drawBufferRegion(0, 0, 320 - seamX, 240 - seamY, seamX, seamY, g);
                break;
            }
            case 1: {
                // In this mode only rows from 0 are buffered, so the whole buffer height is drawn
                // at -y to scroll vertically. The two calls place buffer x..wrapWidth at the left
                // edge and 0..x after the seam.
                int seamX = wrapWidth - x;
                drawBufferRegion(x, 0, seamX, wrapHeight, 0, -y, g);

                drawBufferRegion(0, 0, wrapWidth - seamX, wrapHeight, seamX, -y, g);
                break;
            }
        }

        g.setClip(0, 0, 320, 240);
    }

    /**
     * Paint order is the layering: far layer, then tiles, then static sprites on top.
     */
    public void render(Graphics g, int x, int y) {
        if (farLayer != null) {
            farLayer.paint(g, -y - TileMap.buffer.getHeight());
        }

        renderView(g, x, y);

        if (staticSprites != null) {

            for (int i = 0; i < staticSprites.length; i++) {
                // Culling uses the frame the sprite last showed: b[0] is subtracted from the
                // screen x and b[2] is passed as the width, and the sprite is painted at its
                // camera-relative position only if that span is visible.
                short frame = staticSprites[i].resource.sequenceFrames[staticSprites[i].sprite.animIndex][staticSprites[i].sprite.prevFrame];
                int[] b = staticSprites[i].resource.frameBounds[frame];

                if (isVisible(staticPositions[i][0] - x - b[0], b[2])) {
                    staticSprites[i].sprite.paint(staticPositions[i][0] - x, staticPositions[i][1] - y, g);
                }
            }
        }
    }

    public void renderLayerSprites(Graphics g, int x, int y) {
        if (sprites != null) {
            // Applies the same frame-bounds culling as the static pass in render to the non-static
            // slots left after partitionStatic.
            for (int i = 0; i < sprites.length; i++) {
                short frame = sprites[i].resource.sequenceFrames[sprites[i].sprite.animIndex][sprites[i].sprite.prevFrame];
                int[] b = sprites[i].resource.frameBounds[frame];

                if (isVisible(spritePositions[i][0] - x - b[0], b[2])) {
                    sprites[i].sprite.paint(spritePositions[i][0] - x, spritePositions[i][1] - y, g);
                }
            }
        }
    }

    private boolean isVisible(int x, int w) {
        // The test is inclusive at both ends: x=-10 with w=16 overlaps the screen, and x=321 does
        // not.
        if ((x <= 320) && ((x + w) >= 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads a classpath resource into an exactly sized array, with a leading slash added so the
     * name is absolute.
     */
    public static byte[] readResource(String url) throws IOException {
        byte[] out = new byte[0];
        DataInputStream in = new DataInputStream(out.getClass().getResourceAsStream(new StringBuffer().append("/").append(url).toString()));

        int len = 0;
        int data = 0;
        byte[] buf = new byte[1024];
        // Reads one byte at a time into a 1024-byte array that grows by 1024 whenever it is full;
        // 2500 bytes grow it to 3072, and it is then trimmed to 2500. An empty resource yields a
        // zero-length array.
        while ((data = in.read()) != -1) {
            if (len == buf.length) {
                // grow the buffer by 1024 bytes
                byte[] old = buf;
                buf = new byte[len + 1024];
                System.arraycopy(old, 0, buf, 0, len);
                old = null;
            }
            buf[len++] = (byte) (data & 0xFF);
        }

        if (len < buf.length) {
            byte[] old = buf;
            buf = new byte[len];
            System.arraycopy(old, 0, buf, 0, len);
            old = null;
        }

        in.close();
        return buf;
    }

    /**
     * Moves every slot flagged 1 into the static arrays and keeps the rest in sprites, both in
     * file order. numStatic must equal the number of flagged slots, or an index runs past an array
     * end.
     */
    private void partitionStatic(int numStatic) {
        // allocate cache
        staticIds = new short[numStatic];
        staticPositions = new short[numStatic][];
        staticSprites = new SpriteSlot[numStatic];

        // prepare swap
        short[] oldIds = spriteIds;
        short[][] oldPositions = spritePositions;
        SpriteSlot[] oldSprites = sprites;

        int excess = sprites.length - numStatic;
        spriteIds = new short[excess];
        spritePositions = new short[excess][];
        sprites = new SpriteSlot[excess];

        int staticIndex = 0;
        int excessIndex = 0;

        for (int i = 0; i < oldSprites.length; i++) {
            if (staticFlags[i] == 1) {
                staticIds[staticIndex] = oldIds[i];
                staticPositions[staticIndex] = oldPositions[i];
                staticSprites[staticIndex] = oldSprites[i];
                staticIndex++;
            } else {
                spriteIds[excessIndex] = oldIds[i];
                spritePositions[excessIndex] = oldPositions[i];
                sprites[excessIndex] = oldSprites[i];
                excessIndex++;
            }
        }
    }

    /**
     * Reads the .scn file in its exact field order. On any exception the error is printed, fields
     * read so far remain set, and the far layer is still loaded below.
     */
    public void load() {
        try {
            // The scene is chosen by the static sceneId, so it must be set before calling; the
            // default 52 reads 52.scn.
            byte[] data = readResource(new StringBuffer().append(sceneId).append(".scn").toString());

            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream s = new DataInputStream(in);


            // scene name
            int len = s.read();
            StringBuffer buf = new StringBuffer(len);
            for (int i = 0; i < len; i++) {
                buf.append(s.readChar());
            }
            sceneName = buf.toString();

            startX = s.readShort();

            // far layer id
            farLayerId = (short) (s.readByte() & 0xFF);

            // load tilesets
            int numTilesets = s.readUnsignedByte();

            tilesetIds = new short[numTilesets];


            for (int i = 0; i < numTilesets; i++) {
                tilesetIds[i] = s.readShort();
            }

            // Starts empty; the tiles from each tileset are appended after the stream has been
            // read.
            tiles = new Image[0];

            // map data
            columns = s.readShort();
            rows = s.readShort();

            displayKind = (byte) s.readUnsignedByte();

            // Stored row-major, with one unsigned 16-bit value per cell.
            tileGrid = new short[rows][columns];

            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    tileGrid[i][j] = (short) s.readUnsignedShort();
                }
            }

            switch (sceneId) {
                case 85:
                    // scene 85 uses a fixed column count
                    columns = 132;
                    break;
            }


            // Map size in pixels at 16x8 per tile; 40 columns by 30 rows give 640x240. This caps
            // the buffer size below.
            pixelWidth = (short) (columns * 16);
            pixelHeight = (short) (rows * 8);

            short numSprTypes = (short) s.read();

            AnimationData[] sprTypes = new AnimationData[numSprTypes];

            for (int i = 0; i < numSprTypes; i++) {
                // Each sprite type is a .bs file named by a 16-bit id; a failed load leaves null
                // in its slot.
                sprTypes[i] = loadSprite(new StringBuffer().append(s.readShort()).append(".bs").toString());
            }

            short numSprites = s.readShort();


            // load sprites

            sprites = new SpriteSlot[numSprites];
            spriteIds = new short[numSprites];
            spritePositions = new short[numSprites][2];
            staticFlags = new byte[numSprites];
            int numStatic = 0;

            for (int i = 0; i < numSprites; i++) {

                // Each sprite record holds a type index into sprTypes, an id, x and y as 16-bit
                // values, and a static flag byte, 7 bytes in all.
                int typeId = s.read();

                spriteIds[i] = (short) s.read();

                spritePositions[i][0] = s.readShort();

                spritePositions[i][1] = s.readShort();

                staticFlags[i] = (byte) s.read();

                if (staticFlags[i] == 1) {
                    numStatic++;
                }

                sprites[i] = new SpriteSlot(sprTypes[typeId]);
                sprites[i].sprite.start(spriteIds[i]);
            }

            // The split runs only after all slots exist, because partitionStatic reads the whole
            // sprites array.
            if (numStatic > 0) {
                partitionStatic(numStatic);
            }

            // load characters for scene
            byte chrTypes = s.readByte();

            actors = new Creature[chrTypes];

            for (int i = 0; i < chrTypes; i++) {
                // index holds the load order, which indexOfActor maps back to an array
                // slot.
                actors[i] = new Creature(0x01);
                actors[i].index = i;

                actors[i].loadFrom(s);
            }

            // load spawn type ids
            spawnTypeIds = new int[s.readUnsignedByte()];

            for (int i = 0; i < spawnTypeIds.length; i++) {
                spawnTypeIds[i] = s.readUnsignedShort();
            }

            zoneCount = s.readUnsignedByte();

            layerCount = s.readUnsignedByte();

            paletteId = s.readUnsignedByte();

            // load triggers
            int numTriggers = s.readUnsignedByte();

            triggers = new int[numTriggers][2];

            for (int i = 0; i < numTriggers; i++) {
                triggers[i][0] = s.readUnsignedByte();

                triggers[i][1] = s.readUnsignedShort();
            }

            int numVolumes = s.readUnsignedShort();

            entities = new FrameCondition[numVolumes];

            for (int i = 0; i < numVolumes; i++) {
                entities[i] = new FrameCondition(this, s);
            }

            // The script reads on from the stream after the volumes, under the scene name.
            script = new DataPack(sceneName, s);


            // close stream
            s.close();

            // load tilesets
            for (int i = 0; i < tilesetIds.length; i++) {
                Image img = Image.createImage(new DataInputStream(new ByteArrayInputStream(readResource(new StringBuffer().append(tilesetIds[i]).append(".ts").toString()))));

                // slice new tiles
                Image[] prev = tiles;
                // Each tileset image is a strip of 16x8 tiles in its top row, appended after the
                // tiles already loaded. A 160-pixel first strip gives tiles 0..9 and a 64-pixel
                // second strip gives 10..13, with tile 10 cut at x = 160 - 160 = 0.
                tiles = new Image[prev.length + img.getWidth() / 16];
                System.arraycopy(prev, 0, tiles, 0, prev.length);

                for (int j = prev.length; j < tiles.length; j++) {
                    tiles[j] = Image.createImage(img, (16 * j) - (prev.length * 16), 0, 16, 8, 0);
                }
            }

            // Forces a full redraw on the next renderView, because the old buffer contents belong
            // to the previous scene.
            cachedCol = -1;
            cachedRow = -1;
            buffer = null;

            wrapWidth = 336;
            wrapHeight = 248;

            // The buffer is at most 336x248 but no larger than the map; a 320x200 map gives a
            // 320x200 buffer of 20 by 25 tiles.
            buffer = Image.createImage(Math.min(wrapWidth, pixelWidth), Math.min(wrapHeight, pixelHeight));

            bufferGraphics = buffer.getGraphics();

            tileCountX = (buffer.getWidth() / 16);
            tileCountY = (buffer.getHeight() / 8);

            // Selects how renderView wraps; in mode 1 the buffer is always drawn from row 0.
            if (displayKind < 5) {
                // wraparound both sides
                renderMode = 0;
            } else {
                // wraparound horizontally only
                renderMode = 1;
            }

            wrapWidth = tileCountX * 16;
            wrapHeight = tileCountY * 8;

        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(ex.toString());
        }

        // Runs even if the scene failed to load. TileMap.sceneId is static and must be set before
        // farLayer.load().
        TileMap.buffer = null;
        TileMap.bufferGraphics = null;

        if (farLayerId != 0xFF) {
            farLayer = new TileMap();
            TileMap.sceneId = this.farLayerId;
            farLayer.load();
        }
    }

    /**
     * Reads a 16-bit animation resource id from the .bs file and loads /<id>.a through
     * GraphicsUtil. Returns null on any error.
     */
    public AnimationData loadSprite(String url) {

        try {
            byte[] data = readResource(url);

            DataInputStream s = new DataInputStream(new ByteArrayInputStream(data));

            short resourceId = s.readShort();

            AnimationData metadata = GraphicsUtil.loadResource(null, new StringBuffer().append("/").append(resourceId).append(".a").toString());
            int flags = s.read();

            s.close();

            return metadata;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Draws map tiles in columns minX..maxX-1 and rows minY..maxY-1 into the buffer after clamping
     * to the grid. Each tile goes to its map pixel position modulo the buffer size, so strips
     * drawn at different times line up; column 25 with wrapWidth 336 lands at x = 400 - 336 = 64.
     */
    private final void drawCells(int minX, int minY, int maxX, int maxY) {
        if (maxY > rows) {
            maxY = rows;
        }

        if (maxX > columns) {
            maxX = columns;
        }

        if (minX < 0) {
            minX = 0;
        }

        if (minY < 0) {
            minY = 0;
        }

        int py = (minY * 8) % wrapHeight;
        int initialPX = ((minX * 16) % wrapWidth);
        int absPX = initialPX;
        int absPY = py;

        for (int y = minY; y < maxY; y++) {
            absPX = initialPX;

            for (int x = minX; x < maxX; x++) {
                drawTile(absPX, absPY, tileGrid[y][x], bufferGraphics);
                absPX += 16;
                // Subtracting once is enough because each step adds only one tile width.
                if (absPX >= wrapWidth) {
                    absPX -= wrapWidth;
                }
            }

            absPY += 8;
            if (absPY >= wrapHeight) {
                absPY -= wrapHeight;
            }
        }
    }

    public void drawTile(int x, int y, int tile, Graphics g) {

        // The low 9 bits are the tile index. 511, the all-ones value, marks an empty cell and
        // draws nothing, so the buffer keeps whatever was there.
        short id = (short) (tile & 0x01FF);
        if (id < 511) {
            // Bits 12 and 13 select a transform: 0 draws the tile as is, and other values go
            // through ImageUtils with the matching transformModes entry. For example, 0x1005 draws
            // tile 5 with transformModes[1] = 2.
            switch ((tile >>> 12) & 3) {
                case 0:
                    g.drawImage(tiles[id], x, y, 20);
                    break;
                default:
                    ImageUtils.drawImageRegion(
                            tiles[id],
                            0,
                            0,
                            16,
                            8,
                            transformModes[(tile >>> 12) & 3],
                            x,
                            y,
                            g
                    );
                    break;
            }
        }
    }

    /**
     * Returns the slot whose index matches, or -1 if none does.
     */
    public int indexOfActor(int index) {
        // load gives each slot an index equal to its position, so right after load this returns
        // its argument for any index below actors.length.
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].index == index) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Releases each sprite's animation resource through GraphicsUtil and drops the scene data. The
     * static buffer and cached origin are left as they are, and the next load resets them.
     */
    public void unload() {

        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    GraphicsUtil.release(sprites[i].resource);
                    sprites[i] = null;
                }
            }

            sprites = null;
        }

        if (staticSprites != null) {
            for (int i = 0; i < staticSprites.length; i++) {
                if (staticSprites[i].resource != null) {
                    GraphicsUtil.release(staticSprites[i].resource);
                    staticSprites[i] = null;
                }
            }

            staticSprites = null;
        }

        entities = null;
        staticIds = null;
        triggers = null;
        spriteIds = null;
        spritePositions = null;
        staticFlags = null;
        tiles = null;
        tileGrid = null;
        tilesetIds = null;
        script = null;
        scratch = null;

        actors = null;
    }
}

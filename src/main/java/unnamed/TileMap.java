/*
 * Loads a scene's tile grid, tile images and animated objects, and draws them through a
 * wrap-around offscreen buffer. load reads "<sceneId>.view", slices each tile sheet into 16x8
 * tiles and resizes the shared static buffer, so it must run before paint. paintTiles compares the
 * current tile origin with lastTileX and lastTileY and redraws only newly exposed strips, through
 * drawCells, which keeps every map cell at a fixed position modulo the buffer size. It then copies
 * the buffer to the 320x240 screen in clipped pieces that undo the wrap. paint adds the objects
 * whose flag was 0.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{

    // 视图区域字段
    public int scrollX;                      // 水平滚动偏移
    /**
     * -1 in either lastTile field means the buffer holds nothing yet, so the next paint redraws
     * the whole window.
     */
    public int lastTileY = -1;               // 上一次绘制时的最上方行索引
    public int lastTileX = -1;               // 上一次绘制时的最左方列索引
    /**
     * These view sizes are static and shared by every TileMap. load replaces them to fit the
     * loaded map.
     */
    public static int viewCols = 21;         // 视图列数
    public static int viewRows = 32;         // 视图行数
    public static int viewPxW = viewCols * 16;  // 视图像素宽度
    public static int viewPxH = viewRows * 8;   // 视图像素高度
    public static Image buffer = Image.createImage(viewPxW, viewPxH);  // 双缓冲离屏缓冲图像
    public static Graphics bufferGraphics = buffer.getGraphics();       // 缓冲区Graphics

    // 坐标镜像映射表
    static final int[] rowFlip = { 0, 2, 1, 1 };
    /**
     * Indexed by the two transform bits of a grid cell in drawTile.
     */
    public static final short[] transformModes = { 0, 2, 1, 3 };
    /**
     * Static, so every TileMap sees the objects of the most recent load, which replaces this
     * array.
     */
    static SpriteSlot[] objects;

    // 场景管理字段
    public static int sceneId = 7;           // 当前场景ID
    public short[] keptTypes;                       // 保留精灵的类型列表
    public short[][] spritePos;                                        // 精灵位置列表
    SpriteSlot[] sprites;                           // 精灵槽数组
    public short[] spriteTypes;                  // 精灵类型标识列表
    public short[][] spriteOffsets;             // 精灵坐标列表 [x, y]
    public byte[] spriteFlags;

    // 地图数据字段
    public short[][] tileGrid;                    // 地图瓦片网格
    public short viewportW;                   // 地图像素宽度
    public short mapRows;                     // 地图行数
    public short mapPxH;                     // 地图像素高度
    public short mapCols;                     // 地图宽度
    public Image[] tiles;                     // 瓦片素材图片集

    // 数据加载字段
    public boolean dirty = false;
    public short[] tileSheetIds;             // TileSheet ID列表

    /**
     * <strong><font color="#a52a2a">将图像缓冲区指定区域
     * <br>裁剪渲染到内容画布的指定位置</font></strong>
     * <br><hr>
     */
    // 参数说明
    // srcX - 源图像X坐标
    // srcY - 源图像Y坐标
    // w - 裁剪宽度
    // h - 裁剪高度
    // dstX - 目标X坐标
    // dstY - 目标Y坐标
    // g - 目标图形上下文
    private static final void drawClipped(int srcX, int srcY, int w, int h, int dstX, int dstY, Graphics g)
    {
        // The clip limits output to the destination rectangle. Drawing the whole buffer offset by
        // (dstX - srcX, dstY - srcY) puts buffer point (srcX, srcY) at (dstX, dstY).
        g.setClip(dstX, dstY, w, h);
        g.drawImage(buffer, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 320, 240);
    }

    public static Hashtable cache = new Hashtable();

    // 地图渲染
    private final void paintTiles(Graphics g, int ox, int oy)
    {
        // Tile origin of the camera. With tiles 16 pixels wide and 8 high, ox 400 and oy 100 give
        // column 25 and row 12.
        int tileCol = ox / 16;
        int tileRow = oy / 8;

        // Mode 1 pins the row to 0 and mode 2 pins the column, so that axis never triggers a
        // redraw.
        switch (TileScene.renderMode)
        {
            case 1:
                tileRow = 0;
                break;

            case 2:
                tileCol = 0;
                break;
            default:
                // 保持 tileCol 和 tileRow 不变
                break;
        }

        int newRow, newCol;

        // After the first paint only the strips that entered the window are drawn. The rest of the
        // buffer still holds valid tiles at their wrapped positions.
        if ((this.lastTileY != -1) && (this.lastTileX != -1))
        {
            newRow = this.lastTileY;
            newCol = this.lastTileX;

            if (tileCol != this.lastTileX)
            {
                newCol = tileCol;
            }

            if (tileRow != this.lastTileY)
            {
                newRow = tileRow;
            }

            if (newCol != this.lastTileX)
            {
                int i = 0;
                int c = 0;

                // Scrolling left draws the columns from newCol up to the old left edge. Scrolling
                // right draws from the old right edge to the new one: lastTileX 10, newCol 12 and
                // viewCols 21 draw columns 31 and 32.
                if (newCol < this.lastTileX)
                {
                    i = newCol;
                    c = this.lastTileX;
                }
                else
                {
                    i = this.lastTileX + viewCols;
                    c = newCol + viewCols;
                }

                drawCells(i, newRow, c, newRow + viewRows);
            }

            if (newRow != this.lastTileY)
            {
                int i = 0;
                int r = 0;

                if (newRow < this.lastTileY)
                {
                    i = newRow;
                    r = this.lastTileY;
                }
                else
                {
                    i = this.lastTileY + viewRows;
                    r = newRow + viewRows;
                }

                // 根据变换后的 newRow, newCol 重新计算绘制矩形
                int drawX, drawY, drawRight, drawBottom;
                // The row strip covers only the columns the old and new windows share, because the
                // column strip already drew the rest. lastTileX 10 and newCol 12 with 21 columns
                // give columns 12 to 30.
                if (newCol == this.lastTileX)
                {
                    drawX = this.lastTileX;
                    drawRight = this.lastTileX + viewCols;
                }
                else if (newCol < this.lastTileX)
                {
                    drawX = this.lastTileX;
                    drawRight = newCol + viewCols;
                }
                else
                {
                    drawX = newCol;
                    drawRight = this.lastTileX + viewCols;
                }

                drawY = i;
                drawBottom = r;
                drawCells(drawX, drawY, drawRight, drawBottom);
            }

            // Recorded only now, so both strip calculations above compare against the previous
            // origin.
            this.lastTileY = newRow;
            this.lastTileX = newCol;
        }
        else
        {
            drawCells(tileCol, tileRow, tileCol + viewCols, tileRow + viewRows);
            this.lastTileX = tileCol;
            this.lastTileY = tileRow;
        }

        switch (TileScene.renderMode)
        {
            case 0:
                {
                    // The buffer wraps, so the screen is stitched from four pieces split at the
                    // seam. viewPxW 320 and ox 400 give bufX 80 and seamX 240. Buffer x 80 to 319
                    // then goes to screen x 0 to 239, and buffer x 0 to 79 to screen x 240 to 319.
                    int bufX = ox % viewPxW;
                    int bufY = oy % viewPxH;
                    int seamX = viewPxW - bufX;
                    int seamY = viewPxH - bufY;
                    drawClipped(bufX, bufY, seamX, seamY, 0, 0, g);
                    drawClipped(0, bufY, 320 - seamX, seamY, seamX, 0, g);
                    drawClipped(bufX, 0, seamX, 240 - seamY, 0, seamY, g);
                    drawClipped(0, 0, 320 - seamX, 240 - seamY, seamX, seamY, g);
                }

                break;

            case 1:
                {
                    // Mode 1 stitches only horizontally and places the buffer at screen y equal to
                    // oy, at its full height. Other modes, including 2, blit nothing here.
                    int bufX = ox % viewPxW;
                    int dstY = oy;
                    int seamX = viewPxW - bufX;
                    int h = viewPxH;
                    drawClipped(bufX, 0, seamX, h, 0, dstY, g);
                    drawClipped(0, 0, viewPxW - seamX, h, seamX, dstY, g);
                }
                break;
            default:
                break;
        }
        g.setClip(0, 0, 320, 240);
    }
    /** 绘制地图层(瓦片层) */
    public void paint(Graphics g, int cameraY)
    {
	// cameraY is the vertical offset here and scrollX the horizontal one. Sprites in the sprites
	// array use the same offsets.
	paintTiles(g, this.scrollX, cameraY);
	
	// 绘制精灵对象层
	if (this.sprites != null)
	{
	    // sprites is set only by compactSprites, so it stays null until some loaded object has
	    // flag 0. spritePos matches it in length and order.
	    for (int i = 0; i < this.sprites.length; i++)
	    {
	    	this.sprites[i].sprite.paint(
		    this.spritePos[i][0] - this.scrollX,
		    this.spritePos[i][1] - cameraY, g);
	    }
	}
    }	
    
    /**
     * 从默认MIDlet资源路径读取文件全部内容为byte数组。
     * @param resource 资源相对路径(不含前导'/')
     * @return 文件内容byte数组
     * @throws IOException 读取失败时抛出
     */
    public static byte[] readResource(String resource) throws IOException{

	// The byte[] class only serves to reach getResourceAsStream. The leading slash makes the path
	// absolute from the resource root.
	byte[] buf = new byte[0];
	DataInputStream dis = new DataInputStream(buf.getClass().
		getResourceAsStream("/" + resource));
	int len = 0, data = 0;
	byte[] result = new byte[1024];
	while ((data = dis.read()) != -1) {
	    // The array grows by 1024 bytes each time it fills, so a 2500-byte file passes through
	    // capacities of 1024, 2048 and 3072.
	    if (len == result.length){
	        buf = result;
	        result = new byte[len + 1024];
	        System.arraycopy(buf, 0, result, 0, len);
	        buf = null;
	    }
	    result[len++] = (byte) (data & 0xFF);
	}
	// Trimmed to the exact length, so an empty resource yields a zero-length array.
	if ((len) < result.length) {
	    buf = result;
	    result = new byte[len];
	    System.arraycopy(buf, 0, result, 0, len);
	    buf = null;
	}
	dis.close();
	return result;
    }

    // 按标志拆分对象：标志为0的放入实例精灵数组，其余保留为静态对象
    private void compactSprites(int removeCount)
    {
        // removeCount must equal the number of zero flags. Flag 0 entries move, in order, to
        // keptTypes, spritePos and sprites, which paint draws, while the rest stay in the static
        // arrays.
        keptTypes = new short[removeCount];
        spritePos = new short[removeCount][];
        sprites = new SpriteSlot[removeCount];
        short[] tempType = spriteTypes;
        short[][] tempPoint = spriteOffsets;
        SpriteSlot[] tempObj = TileMap.objects;
        // With flags 0, 1, 0, 0, 1 and removeCount 3, objects 0, 2 and 3 go into sprites, and
        // objects 1 and 4 stay in objects, in that order.
        int stCount = TileMap.objects.length - removeCount;
        spriteTypes = new short[stCount];
        spriteOffsets = new short[stCount][];
        TileMap.objects = new SpriteSlot[stCount];
        int curCount = 0, valueIdx = 0;

        for (int i = 0; i < tempObj.length; i++)
        {
            if (this.spriteFlags[i] == 0)
            {
                keptTypes[curCount] = tempType[i];
                spritePos[curCount] = tempPoint[i];
                sprites[curCount] = tempObj[i];
                curCount++;
            }
            else
            {
                spriteTypes[valueIdx] = tempType[i];
                spriteOffsets[valueIdx] = tempPoint[i];
                TileMap.objects[valueIdx] = tempObj[i];
                valueIdx++;
            }
        }
    }

    public void load()
    {
        try
        {
            // The file holds a byte sheet count and that many shorts of sheet ids, then shorts for
            // columns and rows, then the grid row by row as unsigned shorts.
            String viewFile = (sceneId + ".view");
            byte[] views = readResource(viewFile);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(views));
            int sheetCount = (dis.readUnsignedByte());
            this.tileSheetIds = new short[sheetCount];

            for (int i = 0; i < sheetCount; i++)
            {
                this.tileSheetIds[i] = dis.readShort();
            }

            this.tiles = new Image[0];
            this.mapCols = dis.readShort();
            this.mapRows = dis.readShort();
            // Width is fixed at 320 pixels regardless of mapCols. Only the height comes from the
            // map, at 8 pixels per row.
            this.viewportW = 320;
            this.mapPxH = (short)(this.mapRows * 8);
            AnimationData[] anims = null;
            this.tileGrid = new short[this.mapRows][this.mapCols];

            for (int y = 0; y < this.mapRows; y++)
            {
                for (int x = 0; x < this.mapCols; x++)
                {
                    this.tileGrid[y][x] = (short)dis.readUnsignedShort();
                }
            }

            // Next comes a byte count of animation ids, each loading "<id>.bs" through loadObject.
            // An object's first byte indexes this array.
            int animCount = dis.read();
            anims = new AnimationData[animCount];

            for (int i = 0; i < animCount; i++)
            {
                int animId = dis.readShort();
                {
                    anims[i] = loadObject(animId + ".bs");
                }
            }

            int objectCount = dis.readShort();
            objects = new SpriteSlot[objectCount];
            this.spriteTypes = new short[objectCount];
            this.spriteOffsets = new short[objectCount][2];
            this.spriteFlags = new byte[objectCount];
            int removeCount = 0;

            // Each object takes 7 bytes: animation index and type as bytes, x and y as shorts,
            // then a flag byte.
            for (int i = 0; i < objectCount; i++)
            {
                int animIndex = dis.read();
                this.spriteTypes[i] = (short)dis.read();
                this.spriteOffsets[i][0] = dis.readShort();
                this.spriteOffsets[i][1] = dis.readShort();
                this.spriteFlags[i] = (byte)dis.read();

                if (this.spriteFlags[i] == 0)
                {
                    removeCount++;
                }

                {
                    objects[i] = new SpriteSlot(anims[animIndex]);
                    // The type also serves as the animation the player starts.
                    objects[i].sprite.start(this.spriteTypes[i]);
                }
            }

            // With no flag-0 objects, every object stays in the static arrays and sprites is left
            // as it was.
            if (removeCount > 0)
            {
                compactSprites(removeCount);
            }

            dis.close();

            // Tiles from every sheet are appended in sheet order, so grid indices run across
            // sheets. Sheets 160 and 320 pixels wide give tiles 0 to 9 and 10 to 29.
            for (int tsi = 0; tsi < this.tileSheetIds.length; tsi++)
            {
                Image sheet = Image.createImage(new DataInputStream(new ByteArrayInputStream(readResource((this.tileSheetIds[tsi] + ".ts")))));
                Image[] tiles = this.tiles;
                int sheetTiles = (sheet.getWidth() / 16);
                this.tiles = new Image[tiles.length + sheetTiles];
                System.arraycopy(tiles, 0, this.tiles, 0, tiles.length);

                for (int j = tiles.length; j < this.tiles.length; j++)
                {
                    // Only the top 8-pixel row of each sheet is used, and j minus the old count
                    // picks the 16-pixel column.
                    this.tiles[j] = Image.createImage(sheet, (16 * j - tiles.length * 16), 0, 16, 8, 0);
                }

                sheet = null;
                tiles = null;
            }

            // The buffer is rebuilt at up to 336x248, one tile column and one tile row beyond the
            // 320x240 screen, but never larger than the map. Width min(336, 320) is 320, and a
            // 20-row map gives a height of 160.
            viewPxW = 336;
            viewPxH = 248;
            buffer = null;
            buffer = Image.createImage(Math.min(viewPxW, this.viewportW), Math.min(((this.viewportW > this.mapPxH) ? viewPxH : viewPxH), this.mapPxH));
            bufferGraphics = buffer.getGraphics();
            viewCols = buffer.getWidth() / 16;
            viewRows = buffer.getHeight() / 8;
            this.scrollX = 0;
            // The sizes are recomputed from whole tiles so that the wrap in drawCells matches the
            // buffer exactly.
            viewPxW = viewCols * 16;
            viewPxH = viewRows * 8;
        }
        catch (Exception e)
        {
            // Any failure leaves the map partly loaded, with only the fields set so far.
            e.printStackTrace();
            System.out.println(e.toString());
        }
    }




    public AnimationData loadObject(String f)
    {
        AnimationData ret = null;

        try
        {
            byte[] data = readResource(f);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // A .bs file starts with a short naming the "/<id>.a" resource that becomes the
            // AnimationData. One more byte is read and discarded.
            short id = dis.readShort();
            ret = GraphicsUtil.loadResource(ret, "/" + id + ".a");
            dis.read();
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Returns null on any failure.
            return null;
        }

        return ret;
    }

    // 将指定瓦片范围绘制到循环缓冲区

    private final void drawCells(int x1, int y1, int x2, int y2)
    {
    	// A negative start is replaced by the map size before the loops. The modulo on lookup then
    	// wraps column and row indices past the map edge back to its start.
    	if (x1 < 0) {
            x1 = this.mapCols;
        }

        if (y1 < 0) {
            y1 = this.mapRows;
        }

        int row, col, screenY, screenX;
        int tileIdx;

        // Buffer positions are the map position modulo the buffer size, so a cell always lands in
        // the same slot. With viewPxW 320, column 25 goes to x 80.
        int ystart = (y1 * 8) % viewPxH;
        int xstart = (x1 * 16) % viewPxW;
        screenY = ystart;

        for (row = y1; row < y2; row++)
        {
            screenX = xstart;

            for (col = x1; col < x2; col++)
            {
                tileIdx = this.tileGrid[row % this.mapRows][col % this.mapCols];
                drawTile(screenX, screenY, tileIdx, bufferGraphics);
                screenX = screenX + 16;

                // Wraps at the buffer edge instead of clipping, which matches the seam stitching
                // in paintTiles.
                if (screenX >= viewPxW)
                {
                    screenX -= viewPxW;
                }
            }

            screenY = screenY + 8;

            if (screenY >= viewPxH)
            {
                screenY -= viewPxH;
            }
        }
    }

    public void drawTile(int x, int y, int tileIdx, Graphics g)
    {
        // 低9位为瓦片索引，第12-13位为变换索引
        short tileId = (short)(tileIdx & 0x1FF);

        try
        {
        // The mask caps tileId at 511, and that value gets a solid fill instead of an image.
        if (tileId < 511)
        {
                // For example, tileIdx 0x2005 gives tileId 5 and transform 2, drawn with
                // transformModes[2] = 1.
                int transform = (tileIdx >>> 12) & 0x03;

                // Transform 0 draws the tile directly, while 1 to 3 go through transformModes to
                // ImageUtils.
                if (transform == 0)
                {
                    g.drawImage(this.tiles[tileId], x, y, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    ImageUtils.drawImageRegion(this.tiles[tileId], 0, 0, 16, 8, transformModes[transform], x, y, g);
                }

            }
            else
            {
                g.setColor(0x43C9EC);
                g.fillRect(x, y, 16, 8);
            }
        }
        catch (Exception e)
        {
            // Failures, such as an index past the tiles array, are printed and the cell is left as
            // it was.
            e.printStackTrace();
        }
    }

}

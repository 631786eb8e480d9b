/*
 * Loads a binary map resource and draws its tile layers. load reads the sections in a fixed order:
 * header, tile images with layer grids, terrain grid, NPC records and point lists. Each section
 * follows directly after the previous one in the same stream, so the readers must run in that
 * sequence. Tile images are cut into fixed-size cells whose pixel offsets are precomputed, so
 * drawLayer can draw any visible cell with one region copy. The tile size and the start position
 * found in the terrain are static, shared by every TileMap and overwritten by each load.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap{

	public TileMap(){
			layers = null;
			layerTileSets = null;
			mapWidth = 0;
			mapHeight = 0;
			layerRows = 0;
			layerCols = 0;
			terrain = null;
			terrainRows = 0;
			terrainCols = 0;
			npcTable = null;
			scriptData = null;
			spriteImages = null;
			extraData1 = null;
			extraData2 = null;
			labels = null;
			cameraX = 0;
			cameraY = 0;
			// Default viewport is 240x320. drawLayer tests only flagLayer0.
			viewWidth = 240;
			viewHeight = 320;
			// layerMask starts as 5, with flags 1 and 4 set.
			layerMask = flagLayer0 | flagLayer2;
			mode = 0;
			pendingCount = 0;
			lastIndex = 0;
			pendingFlags = 0;
			frameCount = 0;
			dirty = false;
    }

    public int getMapWidth(){
        return mapWidth;
    }

    public int getMapHeight(){
        return mapHeight;
    }

    /**
     * load must return true before drawLayer is used, since drawing divides by the tile size and
     * indexes the arrays set here. It returns false only when the header check fails. Errors in
     * the tile, terrain and NPC sections propagate, while errors in the last section are printed
     * and ignored.
     */
    public boolean load(String s) throws IOException{
        DataInputStream stream = new DataInputStream(openResource(s));
        if (!readMapHeader(stream)) {
            System.out.println("fuck!!!!!!!!!!");
            return false;
        }
        readTileImages(stream);
        readTerrain(stream);
        readNpcs(stream);
        readScripts(stream);
        stream.close();
        return true;
    }

    private boolean readMapHeader(DataInputStream stream) throws IOException {
        byte magic[] = {
            74, 67, 77, 65, 80
        };
        byte version[] = {
            49, 52, 48
        };
        // The first five bytes must equal magic and the next three version. On the first mismatch
        // the stream is closed and false is returned.
        byte header[] = new byte[8];
        stream.read(header);
        for (int i = 0; i < magic.length; i++)
            if (magic[i] != header[i]) {
                stream.close();
                System.out.println("readMapHead__eror1");
                return false;
            }

        for (int j = 0; j < version.length; j++)
            if (version[j] != header[j + 5]) {
                stream.close();
                System.out.println("readMapHead__eror2");
                return false;
            }

        // An int is skipped before the width and height, which are read as shorts.
        stream.readInt();
        mapWidth = stream.readShort();
        mapHeight = stream.readShort();
        return true;
    }

    private void readTileImages(DataInputStream stream){
        try {
            // Each section starts with a byte and an int that are skipped.
            stream.readByte();
            stream.readInt();
            tileWidth = stream.readByte();
            tileHeight = stream.readByte();
            // Columns are stored before rows.
            layerCols = stream.readShort();
            layerRows = stream.readShort();
            stream.readByte();
            tileImages = new Image[stream.readByte()];
            tileXOffsets = new int[tileImages.length][];
            tileYOffsets = new int[tileImages.length][];
            for (int i = 0; i < tileImages.length; i++) {
                String s = stream.readUTF();
                tileImages[i] = Image.createImage("/" + s);
                // Cells are numbered row by row. For example, tileWidth 16 and an image 64 wide
                // give perRow 4, so cell 5 sits at x 16, y 16. Pixels past the last whole cell are
                // ignored.
                int perRow = tileImages[i].getWidth() / tileWidth;
                int tileCount = perRow * (tileImages[i].getHeight() / tileHeight);
                tileXOffsets[i] = new int[tileCount];
                tileYOffsets[i] = new int[tileCount];
                for (int i1 = 0; i1 < tileCount; i1++) {
                    tileXOffsets[i][i1] = (i1 % perRow) * tileWidth;
                    tileYOffsets[i][i1] = (i1 / perRow) * tileHeight;
                }

            }

            // layers is indexed [layer][row][col]. Each layer is preceded by its tile-set index
            // and a skipped byte, then layerRows rows of layerCols bytes.
            layers = new byte[stream.readByte()][layerRows][layerCols];
            layerTileSets = new int[layers.length];
            for (int k = 0; k < layers.length; k++) {
                layerTileSets[k] = stream.readByte();
                stream.readByte();
                for (int j1 = 0; j1 < layerRows; j1++)
                    stream.readFully(layers[k][j1]);

            }

        }
        catch(Throwable exception) {
            // Rethrows the original exception unchanged even though the method declares none, so
            // an IOException from here reaches the caller of load.
            throw sneakyThrow(exception);
        }
    }

    private void readTerrain(DataInputStream stream) throws IOException {
        stream.readByte();
        stream.readInt();
        name = new byte[stream.readByte()];
        stream.readFully(name);
        blockWidth = stream.readByte();
        blockHeight = stream.readByte();
        terrainCols = stream.readShort();
        terrainRows = stream.readShort();
        terrain = new byte[terrainRows][terrainCols];
        for (int i = 0; i < terrain.length; i++)
            stream.readFully(terrain[i]);

    // The shift keeps the sign, so bytes -64 to -49 give -4. break leaves only the column loop, so
    // the position ends up from the first such cell in the last row that has one. For example,
    // blockHeight 32 at row 3 gives startY = 96 + 32 + 16 - 1 = 143.
    for(int i1 = 0; i1 < terrainRows; i1++) {
        for(int k1 = 0; k1 < terrainCols; k1++)
            if (terrain[i1][k1] >> 4 == -4) {
            	startX = k1 * blockWidth;
            	startY = i1 * blockHeight + blockHeight + blockHeight / 2 - 1;
                break;
            }

    }

        // This loop runs after the one above and replaces its values using 32-pixel cells. For
        // 32-pixel blocks both give the same position, since 32 + 16 - 1 = 47.
        for (int i1 = 0; i1 < terrainRows; i1++) {
            for (int k1 = 0; k1 < terrainCols; k1++)
                if (terrain[i1][k1] >> 4 == -4){
                startX = k1 * 32;
                startY = i1 * 32 + 47;
                break;
            }
        }
    }

    private void readNpcs(DataInputStream stream) throws IOException {
        stream.readByte();
        stream.readInt();
        byte rawCount = stream.readByte();
        // count is stored as an unsigned byte
        int count = rawCount >= 0 ? rawCount : rawCount + 256;
        // npcTable stays null when the count is zero.
        if (count > 0)
            npcTable = new int[count][6];
        for (int j = 0; j < count; j++) {
            // Columns are filled in file order 0, 2, 3, 4, 1, 5 around the name, followed by a
            // byte, a short and an int that are skipped. The name goes to Game.addNpc but is not
            // stored.
            npcTable[j][0] = stream.readByte();
            String npcName = stream.readUTF();
            npcTable[j][2] = stream.readShort();
            npcTable[j][3] = stream.readShort();
            npcTable[j][4] = stream.readByte();
            npcTable[j][1] = stream.readByte();
            npcTable[j][5] = stream.readByte();
            stream.readByte();
            stream.readShort();
            stream.readInt();
            Game.addNpc(npcName, npcTable[j][2], npcTable[j][3], npcTable[j][5]);
        }

    }


    private void readScripts(DataInputStream stream) {
        try{
        stream.readByte();
        stream.readInt();
        // scriptData is indexed [list][point][three shorts]. Any exception is printed and
        // swallowed, so load still returns true with what was read. A count byte of 128 or more is
        // negative, and the array creation then throws.
        scriptData = new short[stream.readByte()][][];
        for (int i = 0; i < scriptData.length; i++) {
            byte pointCount = stream.readByte();
            scriptData[i] = new short[pointCount][3];
            for (int k = 0; k < scriptData[i].length; k++) {
                scriptData[i][k][0] = stream.readShort();
                scriptData[i][k][1] = stream.readShort();
                scriptData[i][k][2] = stream.readShort();
            }

        }

    } catch (Exception exception) {
        exception.printStackTrace();
    }
    }

    public void drawLayer(Graphics g, int camX, int camY, int layer) {
        // Layers beyond those loaded draw nothing, and drawing happens only while flagLayer0 is
        // set in layerMask.
        if (layer >= layers.length)
            return;

        if ((layerMask & flagLayer0) != 0) {
            // Visible rows and columns come from the camera arguments and the view size, plus one
            // extra for a partly visible edge, then are clamped to the grid. For example, camY
            // 100, tileHeight 16 and viewHeight 320 give rows 6 to 26.
            int startRow = camY / tileHeight;
            int endRow = (camY + viewHeight) / tileHeight + 1;
            int startCol = camX / tileWidth;
            int endCol = (camX + viewWidth) / tileWidth + 1;

            if (startRow < 0) startRow = 0;
            if (endRow > layerRows) endRow = layerRows;
            if (startCol < 0) startCol = 0;
            if (endCol > layerCols) endCol = layerCols;

            int setIndex = layerTileSets[layer];
            int[] xTiles = tileXOffsets[setIndex];
            int[] yTiles = tileYOffsets[setIndex];
            byte[][] tileData = layers[layer];

            // Screen position subtracts the cameraX and cameraY fields here and the camX and camY
            // arguments in the draw call.
            int drawY = startRow * tileHeight - cameraY;
            for (int row = startRow; row < endRow; row++) {
                int drawX = startCol * tileWidth - cameraX;
                for (int col = startCol; col < endCol; col++) {
                    byte tileIndex = tileData[row][col];
                    // Negative tile bytes mark empty cells and are skipped.
                    if (tileIndex >= 0)
                        Game.drawRegion(g, tileImages[setIndex], xTiles[tileIndex], yTiles[tileIndex], tileWidth, tileHeight, drawX - camX, drawY - camY);
                    drawX += tileWidth;
                }
                drawY += tileHeight;
            }
        }
    }

    public final InputStream openResource(String s){
        return getClass().getResourceAsStream(s);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    	// The cast to T is erased at run time, so a checked exception passes through without being
    	// wrapped.
    	throw (T)t;
    }
    
    private Image tileImages[];
    /**
     * Pixel offsets of each cell, indexed [tile set][cell].
     */
    private int tileXOffsets[][];
    private int tileYOffsets[][];
    private byte layers[][][];
    private int layerTileSets[];
    public int mapWidth;
    public int mapHeight;
    /**
     * Static, so shared by all instances and overwritten by each load.
     */
    public static int tileWidth = 0;
    public static int tileHeight = 0;
    private int layerRows;
    private int layerCols;
    public byte terrain[][];
    private byte name[];
    private int terrainRows;
    private int terrainCols;
    private short scriptData[][][];
    private Image spriteImages[];
    private int npcTable[][];
    private byte extraData1[];
    private byte extraData2[];
    private String labels[];
    public int cameraX;
    public int cameraY;
    /**
     * Set by readTerrain. It keeps its previous value if no terrain cell matches.
     */
    public static int startX = 0;
    public static int startY = 0;
    private int viewWidth;
    private int viewHeight;
    private int blockWidth;
    private int blockHeight;
    final int flagLayer0 = 1;
    final int flagLayer1 = 2;
    final int flagLayer2 = 4;
    final int flagLayer3 = 8;
    private int layerMask;
    int mode;
    int pendingCount;
    int lastIndex;
    int pendingFlags;
    private static boolean initialized = false;
    int frameCount;
    private boolean dirty;
}

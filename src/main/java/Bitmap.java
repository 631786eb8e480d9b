import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Each animation uses one image, kept in a static cache shared by every instance and drawn through
 * Game.drawFrame.
 */
public class Bitmap {

    public String aniName = "";

    public short[][] sprites = null;

    public byte[][] spriteParts = null;

    public byte[][][] frameSprites = null;

    public byte[][] sequences = null;

    public byte[][][] sequenceFrames = null;

    private int frameIdx = 0;

    private int seqIdx = 0;

    public int boundsX = 0;

    public int boundsY = 0;

    public int offsets[] = new int[4];

    public boolean playing = true;

    public boolean needsRedraw = true;

    public boolean loadFailed;

    int anchor = 0;

    private int width = 0;

    private int height = 0;

    public int drawX = 0;

    public int drawY = 0;

    public static int loadedCount = 0;

    /**
     * Keyed by image name. Removing a name affects every instance that uses it, and their next
     * paint loads the image again.
     */
    public static Hashtable imageCache = new Hashtable();

    public static String lastError = "WELL";

    /**
     * Drops the cached image and all tables. Frames can only be drawn or stepped again after
     * another load.
     */
    public void unload() {
        removeImage(aniName);
        sprites = null;
        spriteParts = null;
        frameSprites = null;
        sequences = null;
        sequenceFrames = null;
    }

    public void release() {
        releaseImage(aniName);
        sprites = null;
        spriteParts = null;
        frameSprites = null;
        sequences = null;
        sequenceFrames = null;
    }

    /**
     * Keeps the tables. The next paint loads the image again and sets needsRedraw back to true.
     */
    public void stop() {
        releaseImage(aniName);
        needsRedraw = false;
    }

    public boolean load(String filename) {
        InputStream is = null;
        try {
            is = "a".getClass().getResourceAsStream("/" + filename + ".ani");

            DataInputStream dis = new DataInputStream(is);
            // A missing resource sets loadFailed and returns false.
            if (is == null) {
                loadFailed = true;
                return false;
            }
            if (dis == null) {
                loadFailed = true;
                return false;
            }

            int j = 0;
            byte magic[] = {
                74, 67, 65, 78, 73
            };
            byte version[] = {
                48, 49, 49
            };
            byte header[] = new byte[8];
            dis.read(header);
            // A header mismatch returns false and leaves loadFailed unchanged.
            for (int i = 0; i < magic.length; i++) {
                if (magic[i] != header[i]) {
                    return false;
                }
            }
            for (int i = 0; i < version.length; i++) {
                if (version[i] != header[i + 5]) {
                    return false;
                }
            }
            aniName = dis.readUTF();
            // Cuts the first character and the last four. For example, "/hero.png" gives "hero",
            // which getImage turns back into "/hero.png".
            aniName = aniName.substring(1, aniName.length() - 4);
            // The image enters the cache before the tables are read.
            getImage(aniName);
            sprites = new short[dis.read()][4];
            for (int i = 0; i < sprites.length; i++) {
                sprites[i][0] = dis.readShort();
                sprites[i][1] = dis.readShort();
                sprites[i][2] = dis.readShort();
                sprites[i][3] = dis.readShort();
            }
            // The size comes from the first rectangle. An empty table throws here, which ends in
            // loadFailed.
            width = sprites[0][2];
            height = sprites[0][3];
            spriteParts = new byte[dis.read()][8];
            frameSprites = new byte[spriteParts.length][][];
            for (int i = 0; i < spriteParts.length; i++) {
                spriteParts[i][0] = dis.readByte();
                spriteParts[i][1] = dis.readByte();
                spriteParts[i][2] = dis.readByte();
                spriteParts[i][3] = dis.readByte();
                spriteParts[i][4] = dis.readByte();
                spriteParts[i][5] = dis.readByte();
                spriteParts[i][6] = dis.readByte();
                spriteParts[i][7] = dis.readByte();
                frameSprites[i] = new byte[dis.read()][4];
                for (j = 0; j < frameSprites[i].length; j++) {
                    frameSprites[i][j][0] = dis.readByte();
                    frameSprites[i][j][1] = dis.readByte();
                    frameSprites[i][j][2] = dis.readByte();
                    frameSprites[i][j][3] = mapRotation(dis.readByte());
                }
            }
            sequences = new byte[dis.read()][4];
            sequenceFrames = new byte[sequences.length][][];
            for (int i = 0; i < sequences.length; i++) {
                sequences[i][0] = dis.readByte();
                sequences[i][1] = dis.readByte();
                sequences[i][2] = dis.readByte();
                sequences[i][3] = dis.readByte();
                sequenceFrames[i] = new byte[dis.read()][2];
                for (j = 0; j < sequenceFrames[i].length; j++) {
                    sequenceFrames[i][j][0] = dis.readByte();
                    sequenceFrames[i][j][1] = dis.readByte();
                }
            }
        } catch (Exception e) {
            loadFailed = true;
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finishLoad();
        return true;
    }

    private void finishLoad() {
        if (loadFailed) {
            return;
        }
    }

    public int nextFrame(int seq_index, int frame_index) {
        return frame_index < sequenceFrames[seq_index].length - 1 ? frame_index + 1 : 0;
    }

    public boolean isLastFrame() {
        return frameIdx == sequenceFrames[seqIdx].length - 1;
    }

    public void paint() {
        if (loadFailed) {
            return;
        }
        if (playing) {
            if (frameIdx > sequenceFrames[seqIdx].length - 1) {
                frameIdx = 0;
            }
            // Part and rectangle indices are unsigned bytes, like the counts that load reads.
            int idx = sequenceFrames[seqIdx][frameIdx][0] & 0xff;
            Image image = getImage(aniName);
            for (int i = 0; i < frameSprites[idx].length; i++) {
                byte bs[] = frameSprites[idx][i];
                short sprite[] = sprites[bs[0] & 0xff];
                int trans = 0;
                // load stores only codes 0 to 3, so cases 4 to 7 matter only for tables filled
                // some other way.
                switch (bs[3]) {
                    case 0:
                        trans = 0;
                        break;

                    case 1:
                        trans = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                        break;

                    case 2:
                        trans = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
                        break;

                    case 3:
                        trans = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                        break;

                    case 4:
                        trans = 0;
                        break;

                    case 5:
                        trans = 0;
                        break;

                    case 6:
                        trans = 0;
                        break;

                    case 7:
                        trans = 0;
                        break;
                }
                // Part offsets are signed bytes, -128 to 127, added to drawX and drawY.
                Game.drawFrame(image, sprite[0], sprite[1], sprite[2], sprite[3], bs[1] + drawX, bs[2] + drawY, trans);
                if (!needsRedraw) {
                    needsRedraw = true;
                }
            }

        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPosition(int i, int j) {
        setPose(i, j, seqIdx);
    }

    public void update() {
        if (loadFailed) {
            return;
        }
        frameIdx = nextFrame(seqIdx, frameIdx);
    }

    /**
     * Unlike setSequence, a sequence change keeps the frame index and advances it. paint restarts
     * it at 0 if it is out of range.
     */
    public void setPose(int i, int j, int k) {
        if (loadFailed) {
            return;
        }
        drawX = i;
        drawY = j;
        seqIdx = k;
        frameIdx = nextFrame(k, frameIdx);
    }

    /**
     * Resets to frame 0 only when the sequence actually changes.
     */
    public void setSequence(int frame) {
        if (seqIdx != frame) {
            frameIdx = 0;
        }
        seqIdx = frame;
    }

    public void restart() {
        frameIdx = 0;
    }

    public void setOffset(int i, int j) {
        drawX = i;
        drawY = j;
    }

    /**
     * Maps stored codes to 0 to 3: 0 and 1 give 0, 2 gives 3, 4 gives 1, and 6 gives 2. Codes 3, 5
     * and any others are printed and give 0.
     */
    private final byte mapRotation(byte b) {
        switch (b) {
            case 0:
                return 0;

            case 1:
                return 0;

            case 2:
                return 3;

            case 4:
                return 1;

            case 6:
                return 2;

            case 3:
            case 5:
            default:
                System.out.println("unsuport rot=" + b);
                break;
        }
        return 0;
    }

    /**
     * Only successful loads are cached and counted. A failed name returns null and is tried again
     * on every call.
     */
    public static Image getImage(String name) {
        Image image = (Image) imageCache.get(name);
        if (image == null) {
            image = loadImage(name);
            if (image != null) {
                imageCache.put(name, image);
                loadedCount++;
            }
        }
        return image;
    }

    /**
     * Failures are caught, the message is kept in lastError, and null is returned.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            lastError = e.toString();
        }
        return null;
    }

    /**
     * Does nothing for a null or uncached name. A garbage collection is requested after removal.
     */
    public static void removeImage(String name) {
        if (null == name) {
            return;
        }
        Image image = (Image) imageCache.get(name);
        if (image == null) {
            return;
        }
        try {
            imageCache.remove(name);
        } catch (RuntimeException exception) {
            exception.printStackTrace();
        }
        System.gc();
    }

    public static void releaseImage(String name) {
        removeImage(name);
    }

    /**
     * Also resets the count of loaded images.
     */
    public static void clearCache() {
        imageCache.clear();
        loadedCount = 0;
        System.gc();
    }
}

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation tables read by load: image rectangles, parts built from those rectangles, and
 * sequences of parts. paint draws the current part of the current sequence.
 */
public class Sprite {

    public Image[] images = null;

    public int imageCount;

    /**
     * Static, so it applies to the next load on any sprite, and load sets it back to false once
     * the images are created.
     */
    public static boolean usePngSuffix = false;

    public short[][] sprites = null;

    public byte[][] spriteParts = null;

    public byte[][][] frameSprites = null;

    public byte[][] sequences = null;

    public byte[][][] sequenceFrames = null;

    public boolean locked = false;

    public byte flags = 0;

    public int frameTime = 0;

    public boolean visible = false;

    public boolean finished = false;

    public int anchorFlag = 0;

    public int tickTotal = 0;

    public int tickDelay = 0;

    public byte rotationCode = 0;

    public byte mirrorX = 0;

    public byte mirrorY = 0;

    public byte alphaCode = 0;

    public byte priority = 0;

    public byte blendCode = 0;

    public int spriteLeft = 0;

    public int spriteTop = 0;

    public int spriteWidth = 0;

    public int spriteHeight = 0;

    public int spriteBase = 0;

    public boolean hasBounds = true;

    public byte frameCode = 0;

    public int cursorX = 0;

    public int cursorY = 0;

    public byte scaleX = 0;

    public byte scaleY = 0;

    public byte skipCount = 0;

    public byte maxFrames = 7;

    public int frameWidth = 0;

    public int frameHeight = 0;

    public boolean looping = false;

    public int baseX = 0;

    public int baseY = 0;

    public int baseZ = 0;

    private boolean animating = true;

    public byte hitCode = 0;

    public byte hitGroup = 0;

    public boolean hitEnabled = false;

    public int hitTime = 0;

    public byte[][] boxes = new byte[20][3];

    public byte attackX = 0;

    public byte attackY = 0;

    public byte attackZ = 0;

    public boolean flipped = false;

    public byte flipCode = 0;

    public byte shiftCode = 0;

    public byte ownerCode = 0;

    public boolean paused = false;

    public int loopCount = 0;

    public int loopLimit = 0;

    public int tickMin = 0;

    public int tickMax = 0;

    public int rangeX = 0;

    public int rangeY = 0;

    public int pivotX = 0;

    public int pivotY = 0;

    public int pivotZ = 0;

    public byte trailCode = 0;

    public byte trailGroup = 0;

    public byte trailLevel = 0;

    public int sizeX = 0;

    public int sizeY = 0;

    public int sizeZ = 0;

    public int weight = 0;

    public int weightMax = 0;

    public byte soundCode = 0;

    public byte soundGroup = 0;

    public int soundTime = 0;

    public int soundLimit = 0;

    public int soundVolume = 0;

    public boolean soundOn = false;

    public boolean effectOn = false;

    public boolean effectLoop = false;

    public int effectTime = 0;

    public boolean effectDone = false;

    public boolean effectLocked = false;

    public int effectX = 0;

    public int effectY = 0;

    public int effectZ = 0;

    public boolean[] hitFlags = new boolean[20];

    public boolean dirty = false;

    public int lastX = 0;

    public int lastY = 0;

    public boolean canPaint = true;

    public boolean canLoop = true;

    public boolean ended = false;

    public byte zOrder = 0;

    public byte alpha = 0;

    public boolean reverse = false;

    public byte blendMode = 0;

    public int startX = 0;

    public int startY = 0;

    private int frameIdx = 0;

    private int prevSeq = 0;

    private int seqIdx = 0;

    public int anchorX = 0;

    public int anchorY = 0;

    public int posX;

    public int posY;

    public int minX = 0;

    public int minY = 0;

    public int maxX = 0;

    public int maxY = 0;

    public Rect bounds;

    private boolean enabled = true;

    public int yOffset = 0;

    public byte flipXCode = 0;

    public byte flipYCode = 0;

    public int speedX = 0;

    public int speedY = 0;

    private byte lastFlipX = 0;

    private byte lastFlipY = 0;

    public int tickCount = 0;

    public int ticks = 0;

    public int maxTicks = 0;

    public byte delay = 0;

    public int hotX = 0;

    public int hotY = 0;

    public int hotW = 0;

    public int hotH = 0;

    public int lastFrame = -1;

    public int lastTime = 0;

    String[] suffixes = {
        "", "_a", "_b"
    };

    /**
     * A clip window shared by every draw. setClipRect intersects each destination rectangle with
     * it, and by default it is 240 by 320 from the origin.
     */
    static int clipX;

    static int clipY;

    static int clipW = 240;

    static int clipH = 320;

    /**
     * With enable false, paint always returns without drawing.
     */
    public Sprite(boolean enable) {
        enabled = enable;
    }

    /**
     * Shares the other sprite's table arrays by reference, while this sprite keeps its own
     * sequence, frame and position. A bounds failure is printed, not thrown.
     */
    public void copyFrom(Sprite sprite) {
        images = sprite.images;
        imageCount = sprite.imageCount;
        sprites = sprite.sprites;
        spriteParts = sprite.spriteParts;
        frameSprites = sprite.frameSprites;
        sequenceFrames = sprite.sequenceFrames;
        sequences = sprite.sequences;
        try {
            computeBounds();
        } catch (RuntimeException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the resource named "/zhou" plus the name. Any error leaves through rethrow unwrapped.
     * A header mismatch returns false before any field changes.
     */
    public boolean load(String filename) {
        InputStream is = null;
        try {
            is = "a".getClass().getResourceAsStream("/zhou" + filename);
            DataInputStream dis = new DataInputStream(is);
            int head = 0;
            int j = 0;
            byte magic[] = {
                74, 67, 65, 78, 73
            };
            byte version[] = {
                48, 50, 48
            };
            byte header[] = new byte[8];
            dis.read(header);
            // The first five header bytes must equal magic, and the next three must equal
            // version.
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
            // Two slots. paint uses slot 1 when bit 0x4000 of a rectangle's first value is set,
            // otherwise slot 0.
            images = new Image[2];
            int size = dis.readByte();
            if (usePngSuffix) {
                for (int i = 0; i < size; i++) {
                    String path = dis.readUTF();
                    // Drops the last four characters of the stored path, then appends the suffix
                    // and ".png". For example, "/x/y.png" becomes "/x/y" plus the suffix plus
                    // ".png".
                    images[i] = Image.createImage((new StringBuffer()).append(path.substring(0, path.length() - 4)).append(suffixes[head])
                            .append(".png").toString());
                }
            } else {
                for (int i = 0; i < size; i++) {
                    images[i] = Image.createImage((new StringBuffer()).append("/zhou").append(dis.readUTF()).toString());
                }

            }
            usePngSuffix = false;
            // Every count is one unsigned byte, 0 to 255. Each rectangle row holds source x (flags
            // in the bits above the low 12), source y, width and height.
            sprites = new short[dis.read()][4];
            for (int i = 0; i < sprites.length; i++) {
                sprites[i][0] = dis.readShort();
                sprites[i][1] = dis.readShort();
                sprites[i][2] = dis.readShort();
                sprites[i][3] = dis.readShort();
            }
            // In each part row, bytes 0 to 3 give left, top, right and bottom for computeBounds.
            // Each part lists entries of rectangle index, x, y and a flag byte.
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
                    frameSprites[i][j][3] = normalizeByte(dis.readByte());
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

            computeBounds();
        } catch (Throwable throwable) {
            // Rethrows the original Throwable, checked or not, without wrapping it.
            throw rethrow(throwable);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception exception) {

            }
        }
        return true;
    }

    /**
     * Whenever bounds are assigned, the origin is (-100, -100) and the size is that of the current
     * frame's part. For example, left 10 and right 30 give a width of 20.
     */
    public void computeBounds() {
        int left = -100;
        if (sequenceFrames == null) {
            left = 100;
        }
        int part = sequenceFrames[seqIdx][frameIdx][0] & 0xff;
        int top = -100;
        int width = spriteParts[part][2] - spriteParts[part][0];
        int height = spriteParts[part][3] - spriteParts[part][1];
        bounds = new Rect(left, top, width, height);
    }

    /**
     * Wraps to 0 after the last frame: with three frames the order is 0, 1, 2, 0.
     */
    public int nextFrame(int i, int j) {
        return j < sequenceFrames[i].length - 1 ? j + 1 : 0;
    }

    public int getFrameIndex() {
        return frameIdx;
    }

    public boolean isLastFrame() {
        return frameIdx == sequenceFrames[seqIdx].length - 1;
    }

    public void paint(Graphics graphics, int frame) {
        if (images == null) {
            return;
        }
        if (!enabled) {
            return;
        }
        // While delay counts down, only even values draw. Starting from 5, the calls see 4 drawn,
        // 3 skipped, 2 drawn, 1 skipped, then 0 and every later call drawn.
        if (delay > 0) {
            delay--;
        }
        if (delay % 2 != 0) {
            return;
        }
        // A paused sprite draws nothing at all, not a frozen frame.
        if (animating) {
            // A frame index past the end, as after a switch to a shorter sequence, restarts at 0.
            if (frameIdx > sequenceFrames[seqIdx].length - 1) {
                frameIdx = 0;
            }
            // Part and rectangle indices are unsigned bytes, like the counts that load reads.
            int idx = sequenceFrames[seqIdx][frameIdx][0] & 0xff;
            for (int i = 0; i < frameSprites[idx].length; i++) {
                byte part[] = frameSprites[idx][i];
                short sprite[] = sprites[part[0] & 0xff];
                int trans = 0;
                // Bits 0x10 and 0x20 shift the x or y offset by 256 toward the other sign: 100
                // becomes -156, and -100 becomes 156.
                int flipX = part[3] & 0x10;
                int flipY = part[3] & 0x20;
                byte x = part[1];
                byte y = part[2];
                int posx = ((flipX == 0) ? x : ((x > 0) ? x - 256 : x + 256)) + posX - anchorX;
                int posy = ((flipY == 0) ? y : ((y > 0) ? y - 256 : y + 256)) + posY - anchorY;
                int image_idx = ((sprite[0] & 0x4000) == 0) ? 0 : 1;
                // Codes 0 to 7 in the low bits, below the offset bits 0x10 and 0x20, become the
                // lcdui game Sprite transform constants for drawRegion. Codes 1 to 3 rotate by 90,
                // 180 and 270. Codes 4 to 7 mirror, then rotate by 0, 90, 180 and 270.
                switch (part[3] & 0xf) {
                    case 0:
                        trans = 0;
                        break;

                    case 1:
                        trans = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
                        break;

                    case 2:
                        trans = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                        break;

                    case 3:
                        trans = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
                        break;

                    case 4:
                        trans = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                        break;

                    case 5:
                        trans = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90;
                        break;

                    case 6:
                        trans = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
                        break;

                    case 7:
                        trans = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
                        break;
                }
                // The mask removes the flag bits from source x. yOffset shifts only the vertical
                // position.
                drawSprite(graphics, images[image_idx], sprite[0] & 0xfff, sprite[1], sprite[2], sprite[3], posx, posy + yOffset, trans);
            }

        }
    }

    /**
     * The clip is set to the destination first, so the untransformed path can draw the whole image
     * shifted by the source corner and still show only that region.
     */
    public static final void drawSprite(Graphics graphics, Image image, int sx, int sy, int w, int h, int posx, int posy, int trans) {
        setClipRect(graphics, posx, posy, w, h);
        if (trans == 0) {
            graphics.drawImage(image, posx - sx, posy - sy, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawRegion(image, sx, sy, w, h, trans, posx, posy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clips to the overlap with the shared window, and no overlap gives a zero size. For example,
     * x 230 and width 20 with the default window give a clip 10 wide from 230. Errors are ignored.
     */
    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        try {
            int x2 = Math.max(x, clipX);
            int y2 = Math.max(y, clipY);
            int w2 = Math.min(x + w, clipX + clipW) - x2;
            int h2 = Math.min(y + h, clipY + clipH) - y2;
            g.setClip(x2, y2, (w2 > 0) ? w2 : 0, (h2 > 0) ? h2 : 0);
        } catch (Exception exception) {

        }
    }

    /**
     * Ignored while locked. Keeps the current sequence and advances one frame.
     */
    public void setPosition(int i, int j) {
        if (!locked) {
            setPoseAt(i, j, seqIdx);
        }
    }

    /**
     * Re-applying the same anchor still advances one frame.
     */
    public void applyPosition() {
        setPosition(anchorX, anchorY);
    }

    /**
     * A new sequence resets to frame 0 and then advances, so it starts at frame 1, or at 0 when it
     * has only one frame.
     */
    public void setPoseAt(int i, int j, int k) {
        if (locked) {
            return;
        }
        anchorX = i;
        anchorY = j;
        prevSeq = seqIdx;
        seqIdx = k;
        if (prevSeq != seqIdx) {
            resetFrame();
        }
        frameIdx = nextFrame(k, frameIdx);
    }

    /**
     * Compares against prevSeq, which only setPoseAt updates. This method does not check locked.
     */
    public void setSequence(int frame) {
        seqIdx = frame;
        if (prevSeq != seqIdx) {
            resetFrame();
        }
    }

    public int getSequence() {
        return seqIdx;
    }

    public void setOffset(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * This is the same offset paint adds to every part position.
     */
    public int getDx() {
        return posX - anchorX;
    }

    public int getDy() {
        return posY - anchorY;
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public void resetFrame() {
        frameIdx = 0;
    }

    public void pause() {
        animating = false;
    }

    public void resume() {
        animating = true;
    }

    private final byte normalizeByte(byte b) {
        return b;
    }

    
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
       throw (T)thrown;
    }
}

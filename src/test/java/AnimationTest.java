import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Map and animation files: TileMap, Bitmap, Sprite, SpriteAnimation, and PngResource's palette. */
@RunWith(Emu.class)
public class AnimationTest {

    static final int RED = 0xff0000;
    static final int BLUE = 0x0000ff;

    static Image img = Image.createImage(240, 320);

    static Graphics clean() {
        Graphics g = img.getGraphics();
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        return g;
    }

    static int at(int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so colours compare as RGB only.
        return px[0] & 0xffffff;
    }

    @Test
    public void tileMapChecksItsHeaderFindsTheStartAndHandsOnNpcs() throws Exception {
        assertFalse(new TileMap().load("/badmagic.map"));
        assertFalse(new TileMap().load("/badver.map"));
        // Loading map0 hands its NPC to Game.npcs, so the list is cleared first to count only that
        // one.
        Game.npcs.clear();
        TileMap map = new TileMap();
        assertTrue(map.load("/map0.map"));
        assertEquals(32, TileMap.startX);
        // The start position is in pixels, not cells.
        assertEquals(79, TileMap.startY);
        assertEquals(1, Game.npcs.size());
        Sprite npc = (Sprite) Game.npcs.get(0);
        assertEquals(256, npc.getX());
        assertEquals(64, npc.getY());
        assertEquals(1, npc.getSequence());

        map.drawLayer(clean(), 80, 100, 1);
        assertEquals(0x787878, at(60, 10));
        assertEquals(0x787878, at(10, 318));
        assertEquals(0, at(100, 10));
    }

    @Test
    public void bitmapLoadsStepsAndPaintsMirrored() {
        Bitmap bad = new Bitmap();
        // A failed load does not set loadFailed.
        assertFalse(bad.load("bad"));
        assertFalse(bad.loadFailed);
        Bitmap b = new Bitmap();
        assertTrue(b.load("mirror"));
        assertEquals(64, b.getWidth());
        b.update();
        assertTrue(b.isLastFrame());
        b.update();
        assertFalse(b.isLastFrame());
        b.setSequence(1);
        assertTrue(b.isLastFrame());
        b.setPose(0, 0, 0);
        assertTrue(b.isLastFrame());

        Game.gfx = clean();
        // Bitmap paints through Game.gfx, which is set just above.
        b.paint();
        assertEquals(BLUE, at(8, 8));
        assertEquals(RED, at(56, 8));
    }

    @Test
    public void spriteLoadsStepsAndPaintsThroughItsTransforms() {
        assertFalse(new Sprite(true).load("/bad"));
        Sprite s = new Sprite(true);
        assertTrue(s.load("/spr"));
        // setPoseAt steps the frame as well as setting the pose, and three calls wrap back to 0.
        s.setPoseAt(0, 0, 0);
        assertEquals(1, s.getFrameIndex());
        s.setPoseAt(0, 0, 0);
        s.setPoseAt(0, 0, 0);
        assertEquals(0, s.getFrameIndex());
        s.setPoseAt(0, 0, 1);
        assertEquals(0, s.getFrameIndex());

        s.paint(clean(), 0);
        assertEquals(BLUE, at(8, 8));
        assertEquals(RED, at(56, 8));
        s.setPoseAt(0, 0, 0);
        s.setPoseAt(0, 0, 0);
        s.paint(clean(), 0);
        assertEquals(2, s.getFrameIndex());
        assertEquals(RED, at(8, 8));
        assertEquals(0, at(24, 8));

        // The x offset bit 0x10 with the mirror code: -128 becomes 128.
        s.setPoseAt(0, 0, 1);
        s.frameSprites[1][0][1] = -128;
        s.frameSprites[1][0][3] = 0x14;
        s.paint(clean(), 0);
        assertEquals(BLUE, at(136, 8));
        assertEquals(RED, at(184, 8));
    }

    /** The table with the given row at index 200, as in a file with more than 128 entries. */
    static <T> T[] widen(T[] table, T[] wide, int row) {
        // Index 200 is -56 as a signed byte, so these lookups work only when the indices are read
        // as unsigned.
        wide[200] = table[row];
        return wide;
    }

    @Test
    public void partAndRectangleIndicesPast127AreUnsigned() {
        Sprite s = new Sprite(true);
        s.load("/spr");
        s.setPoseAt(0, 0, 1);
        s.spriteParts = widen(s.spriteParts, new byte[201][], 1);
        s.frameSprites = widen(s.frameSprites, new byte[201][][], 1);
        s.sprites = widen(s.sprites, new short[201][], 0);
        s.sequenceFrames[1][0][0] = (byte) 200;
        s.frameSprites[200][0][0] = (byte) 200;
        s.computeBounds();
        s.paint(clean(), 0);
        assertEquals(BLUE, at(8, 8));

        SpriteAnimation a = new SpriteAnimation(true, 0);
        a.load("spr");
        a.place(0, 0, 1);
        a.regions = widen(a.regions, new short[201][], 0);
        a.frameParts[1][0][0] = (byte) 200;
        a.draw(clean());
        assertEquals(BLUE, at(8, 8));

        Bitmap b = new Bitmap();
        b.load("mirror");
        b.setPose(0, 0, 1);
        b.frameSprites = widen(b.frameSprites, new byte[201][][], 1);
        b.sprites = widen(b.sprites, new short[201][], 0);
        b.sequenceFrames[1][0][0] = (byte) 200;
        b.frameSprites[200][0][0] = (byte) 200;
        Game.gfx = clean();
        b.paint();
        assertEquals(BLUE, at(8, 8));
    }

    @Test
    public void spriteAnimationLoadsStepsAndDrawsMirrored() throws Exception {
        SpriteAnimation a = new SpriteAnimation(true, 0);
        java.io.DataInputStream in = new java.io.DataInputStream("a".getClass().getResourceAsStream("/zhou/bad"));
        assertFalse(a.readData(in));
        a.load("spr");
        assertEquals(1, a.nextFrame(0, 0));
        assertEquals(0, a.nextFrame(0, 2));
        a.place(0, 0, 1);
        a.draw(clean());
        assertEquals(BLUE, at(8, 8));
        assertEquals(RED, at(56, 8));
    }

    @Test
    public void paletteColourIsReplacedInEveryEntry() {
        PngResource png = new PngResource("/pal.png", (byte) 1);
        // Pixels 0 and 2 both use the red entry and both change, while the green of pixel 1 stays.
        png.replaceColor(new int[] {RED}, new int[] {BLUE});
        int[] px = new int[3];
        png.getImage().getRGB(px, 0, 3, 0, 0, 3, 1);
        assertEquals(BLUE, px[0] & 0xffffff);
        assertEquals(0x00ff00, px[1] & 0xffffff);
        assertEquals(BLUE, px[2] & 0xffffff);
        // Flag 0 loads the file unaltered, so the earlier replacement does not carry over.
        new PngResource("/pal.png", (byte) 0).getImage().getRGB(px, 0, 3, 0, 0, 3, 1);
        assertEquals(RED, px[2] & 0xffffff);
    }
}

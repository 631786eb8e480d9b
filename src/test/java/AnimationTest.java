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
        return px[0] & 0xffffff;
    }

    @Test
    public void tileMapChecksItsHeaderFindsTheStartAndHandsOnNpcs() throws Exception {
        assertFalse(new TileMap().load("/badmagic.map"));
        assertFalse(new TileMap().load("/badver.map"));
        Game.npcs.clear();
        TileMap map = new TileMap();
        assertTrue(map.load("/map0.map"));
        assertEquals(32, TileMap.startX);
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
        b.paint();
        assertEquals(BLUE, at(8, 8));
        assertEquals(RED, at(56, 8));
    }

    @Test
    public void spriteLoadsStepsAndPaintsThroughItsTransforms() {
        assertFalse(new Sprite(true).load("/bad"));
        Sprite s = new Sprite(true);
        assertTrue(s.load("/spr"));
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
        png.replaceColor(new int[] {RED}, new int[] {BLUE});
        int[] px = new int[3];
        png.getImage().getRGB(px, 0, 3, 0, 0, 3, 1);
        assertEquals(BLUE, px[0] & 0xffffff);
        assertEquals(0x00ff00, px[1] & 0xffffff);
        assertEquals(BLUE, px[2] & 0xffffff);
    }
}

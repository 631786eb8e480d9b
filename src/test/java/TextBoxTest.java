import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emu.class)
public class TextBoxTest {

    /** The English entry of wrap.txt in a 120-pixel box, three lines a page. */
    static TextBox wrap(int mode) {
        TextBox box = new TextBox(2, mode);
        box.layoutText("/wrap.txt", 3, 1, Game.font, 0, 120, 3 * Game.font.getHeight());
        return box;
    }

    @Test
    public void wrapModesBreakTheEnglishEntry() {
        TextBox box = wrap(0);
        assertArrayEquals(new String[] {"The quick brown", " fox jumps over ", "the lazy dog ag", "ain and again.",
                "Second line her", "e."}, box.lines);
        assertEquals(2, box.pageCount);
        box = wrap(1);
        assertArrayEquals(new String[] {"The quick brown ", "fox jumps over ", "the lazy dog ", "again and again.", "",
                "Second line ", "here."}, box.lines);
        assertEquals(3, box.pageCount);
        // The last character overflows and begins a line of its own.
        box = new TextBox(2, 0);
        box.layoutText("/wrap.txt", 3, 2, Game.font, 0, 120, 3 * Game.font.getHeight());
        assertArrayEquals(new String[] {"The quick brown", "s"}, box.lines);
    }

    @Test
    public void entriesAreFoundByKeyAndIdAndPagesDrawn() {
        TextBox box = new TextBox(2);
        box.layoutText("/msg0_0.txt", 0, 2, Game.font, 0, 224, 2 * Game.font.getHeight());
        assertArrayEquals(new String[] {"Hint: press OK to go on."}, box.lines);
        box.layoutText("/msg0_0.txt", 3, 5, Game.font, 0, 224, 2 * Game.font.getHeight());
        assertArrayEquals(new String[] {"Keeper: good day."}, box.lines);
        box.layoutText("/msg0_0.txt", 3, 2, Game.font, 0, 224, 2 * Game.font.getHeight());
        assertEquals((box.lines.length + 1) / 2, box.pageCount);

        box.lines = new String[] {"", "", "WWWW", ""};
        assertEquals(0, inked(box, 0));
        assertTrue(inked(box, 1) > 0);
        assertEquals(0, inked(box, 2));
        box.lines = new String[200];
        java.util.Arrays.fill(box.lines, "");
        box.lines[150] = "WWWW";
        assertTrue(inked(box, 75) > 0);
    }

    /** Pixels that drawPage of page inks. */
    static int inked(TextBox box, int page) {
        Image img = Image.createImage(240, 60);
        Graphics g = img.getGraphics();
        g.fillRect(0, 0, 240, 60);
        g.setColor(0xffffff);
        box.drawPage(g, page, 0, 0);
        int[] px = new int[240 * 60];
        img.getRGB(px, 0, 240, 0, 0, 240, 60);
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            n += (px[i] & 0xffffff) != 0xffffff ? 0 : 1;
        }
        return n;
    }
}

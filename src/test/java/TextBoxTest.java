import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emu.class)
public class EventScriptTest {

    @Before
    public void unitOne() {
        Game.units.clear();
        Player p = new Player();
        p.unitId = 1;
        p.startX = 100;
        p.startY = 50;
        Game.units.add(p);
    }

    static ScriptEvent ev(int i) {
        return EventScript.scriptEvents[i - 1];
    }

    @Test
    public void keywordLinesParseTheirArguments() {
        EventScript.loadScript("/parse.txt");
        assertEquals(22, EventScript.scriptEvents.length);
        assertEquals(1, ev(1).type);
        assertEquals(3, ev(1).argK);
        assertEquals(4, ev(1).argL);
        assertEquals(7, ev(2).argI);
        assertEquals(0, ev(2).argK);
        assertEquals(6, ev(3).argL);
        assertEquals(2, ev(4).argO);
        assertEquals(4, ev(4).argQ);
        assertEquals(1, ev(4).condType);
        assertEquals(2, ev(4).compare);
        assertEquals(6, ev(5).argP);
        assertEquals(2, ev(5).condRef2);
        assertEquals(3, ev(6).argW);
        assertEquals(7, ev(6).argP);
        assertEquals(2, ev(6).argZ);
        assertEquals(2, ev(6).refB);
        assertEquals(0, ev(7).argZ);
        assertEquals(3, ev(7).refC);
        assertEquals(12, ev(8).delay);
        assertEquals(3, ev(8).argJ);
        assertEquals(0, ev(9).argI);
        assertNull(ev(9).argC3);
        assertEquals(83, ev(10).argI);
        assertEquals(3, ev(10).argL);
        assertArrayEquals(new int[] {4, 5}, ev(10).argC3);
        assertEquals(4, ev(11).argJ);
        assertEquals(11, ev(12).argV);
        assertEquals(64, ev(13).argK);
        assertEquals(96, ev(13).argL);
        assertEquals(7, ev(13).argC);
        assertEquals(6, ev(13).argD);
        assertEquals(13, ev(14).argP);
        assertEquals(2, ev(15).argD);
        assertEquals(0, ev(16).argQ);
        assertEquals(1, ev(17).argQ);
        assertEquals(92, ev(18).argK);
        assertEquals(50, ev(18).argL);
        assertEquals(5, ev(18).argC);
        assertEquals(2, ev(19).argA);
        assertEquals(14, ev(20).type);
        assertEquals(10, ev(21).type);
        assertEquals(5, ev(22).type);
        assertEquals(5, ev(22).argK);
    }

    @Test
    public void numberListsBracketIdsAndGrids() {
        assertArrayEquals(new int[] {3, -1, 7}, EventScript.parseIntList("3,-1,7".toCharArray()));
        assertArrayEquals(new int[] {0}, EventScript.parseIntList(new char[0]));
        assertEquals(12, EventScript.parseBracketInt("[12]Wait(1)[3]".toCharArray()));
        assertArrayEquals(new char[] {'5', ',', '6'}, EventScript.extractArgs("a(1)(2)(5,6)", 2));
        short[][] grid = EventScript.readShortGrid("/grid.txt");
        assertArrayEquals(new short[] {1, 2, 3}, grid[0]);
        assertArrayEquals(new short[] {4, 5, 6}, grid[1]);
    }

    @Test
    public void triggersFireByTheirConditions() {
        EventScript.loadScript("/triggers.txt");
        EventScript.dispatchEvents();
        assertTrue(ev(1).fired);
        assertTrue(ev(6).done);
        assertFalse(ev(2).fired);
        assertFalse(ev(8).fired);

        Game.state = 0;
        EventScript.completeEvents(9, -1, 5);
        assertFalse(ev(1).done);
        Game.state = 32;
        EventScript.completeEvents(9, -1, 5);
        assertTrue(ev(1).done);
        assertFalse(ev(8).done);
        assertEquals(5, ev(1).result);

        EventScript.dispatchEvents();
        assertTrue(ev(2).done);
        assertFalse(ev(3).fired);
        assertTrue(ev(4).done);
        assertTrue(ev(5).done);
        assertFalse(ev(7).fired);

        EventScript.completeEvents(9, 8, 1);
        assertTrue(ev(8).done);
        assertFalse(ev(8).fired);
        Game.state = 0;
    }
}

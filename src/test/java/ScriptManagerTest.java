import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emu.class)
public class ScriptManagerTest {

    @Before
    public void load() {
        EventScript.dataBytes = new byte[140];
        EventScript.extraBytes = new byte[140];
        ScriptManager.load("/rules.txt");
    }

    static ScriptEvent ob(int id) {
        return ScriptManager.getById(id);
    }

    @Test
    public void premisesGateReadinessAndUnknownCodesStayPending() {
        assertTrue(ob(1).ready);
        assertFalse(ob(2).ready);
        ScriptManager.processAll();
        assertTrue(ob(1).done);
        assertTrue(ob(8).done);
        ScriptManager.processAll();
        assertTrue(ob(6).ready);
        assertFalse(ob(6).done);
        assertFalse(ob(9).ready);
        assertFalse(ob(3).ready);
        assertEquals(0, EventScript.dataBytes[2]);
    }

    @Test
    public void markDoneCompletesALinkedEventOrReArmsWithItsPremises() {
        ScriptManager.processAll();
        assertTrue(ob(4).done);
        assertTrue(ob(5).done);
        assertEquals(1, EventScript.dataBytes[4]);
        assertFalse(ob(7).done);
        assertFalse(ob(2).done);
        EventScript.dataBytes[4] = 0;
        ScriptManager.processAll();
        assertEquals(1, EventScript.dataBytes[4]);
        assertTrue(ob(1).done);
    }

    @Test
    public void resetAllDoneGroupAndValueRules() {
        ScriptManager.processAll();
        ScriptManager.resetObjects(new int[] {109, 1});
        assertFalse(ob(1).done);
        assertFalse(ob(1).ready);
        assertFalse(ScriptManager.allDone(new int[] {8, 1, 4}));
        assertTrue(ScriptManager.allDone(new int[] {8, 4}));
        assertTrue(ScriptManager.allDone(new int[] {8}));
        EventScript.extraBytes[6] = 2;
        assertTrue(ScriptManager.checkGroup(6, 3));
        assertTrue(ScriptManager.checkGroup(6, 2));
        assertFalse(ScriptManager.checkGroup(6, 1));
        EventScript.extraBytes[6] = 0;
        assertFalse(ScriptManager.checkGroup(6, 3));
        assertTrue(ScriptManager.checkValue(1, 0));
        assertFalse(ScriptManager.checkValue(1, 4));
        assertFalse(ScriptManager.checkValue(9, 0));
    }

    @Test
    public void unfilledSlotsAreSkippedAndAnEventWithoutPremisesReArms() {
        ScriptManager.load("/gaps.txt");
        ScriptManager.processAll();
        assertEquals(5, EventScript.dataBytes[1]);
        assertFalse(ob(1).done);
        assertEquals(0, EventScript.dataBytes[2]);
        assertNull(ob(9));
    }

    @Test
    public void addTalkReusesFreeSlots() {
        Player p = new Player();
        p.unitId = 7;
        Game.units.clear();
        Game.addPlayer(p);
        ScriptManager.addTalk(new int[] {107, 7, 0, 0, 3, 1});
        ScriptManager.addTalk(new int[] {107, 7, 1, -1, 0, 0});
        assertEquals(2, p.talkCount);
        assertEquals(1, p.talkIndex);
        ScriptManager.addTalk(new int[] {107, 7, 0, -1, 9, 9});
        assertEquals(2, p.talkCount);
        assertEquals(1, p.talkIndex);
        assertArrayEquals(new int[] {-1, 9, 9}, p.talks[1]);
    }
}

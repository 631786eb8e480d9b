import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Room 0 entered as the game enters it, its intro event, its logic, and the rooms it leads to. */
@RunWith(Emu.class)
public class RoomTest {

    @Before
    public void enterRoomZero() throws Exception {
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
        }
        Game.hero = null;
        Game.boxType = 0;
        Game.waitFrames = 0;
        Game.flashTimer = 0;
        EventScript.explored = new boolean[40][20];
        EventScript.flags = new boolean[540];
        EventScript.dataBytes = new byte[140];
        EventScript.extraBytes = new byte[140];
        Game.onSceneEnter(0);
        Emu.frames(1);
    }

    static ScriptEvent ev(int id) {
        for (int i = 0; i < EventScript.scriptEvents.length; i++) {
            if (EventScript.scriptEvents[i].id == id) {
                return EventScript.scriptEvents[i];
            }
        }
        return null;
    }

    static int key(int action) {
        return EventScript.game.getKeyCode(action);
    }

    /** Frames until event id is done, pressing OK on every third frame while the box is open. */
    static int until(int id) {
        int f = 0;
        for (; f < 300 && !ev(id).done; f++) {
            Emu.frames(1, Game.boxType != 0 && f % 3 == 0 ? -6 : 0);
        }
        return f;
    }

    static int cell(Player p) {
        return p.curY / 32 * 100 + p.curX / 32;
    }

    @Test
    public void introEventsFireAndCompleteInOrder() {
        assertEquals(0, Game.mapX);
        assertTrue(ev(17).done);
        assertFalse(ev(16).fired);
        for (int f = 0; f < 300 && !ev(15).done; f++) {
            Emu.frames(1, Game.boxType != 0 && f % 3 == 0 ? -6 : 0);
            for (int id = 3; id <= 15; id++) {
                assertTrue(!ev(id).fired || ev(id - 1).done);
            }
        }
        assertTrue(ev(15).done);
        assertEquals(2, ev(13).result);
        assertTrue(ev(16).done);
        Emu.frames(1);
        assertFalse(Game.eventActive);
        assertNull(Game.getPlayer(2));
        assertTrue(EventScript.explored[0][0]);
        assertEquals(805, cell(Game.getPlayer(1)));
        assertEquals(2, Game.getPlayer(1).moveDir);
        assertEquals(1, Game.hero.moveDir);
    }

    @Test
    public void cameraJumpsScrollsThenFollows() {
        // jumped to cell (5,8), then one step of the scroll back
        assertEquals(56 - 8, Game.camX);
        assertEquals(112 - 8, Game.camY);
        assertFalse(ev(3).done);
        until(3);
        assertEquals(0, Game.camY);
        until(4);
        EventScript.game.setUnitPos(0, 1, 8, 0);
        Emu.frames(1);
        assertEquals(8 * 32 + 16 - 160, Game.camY);
    }

    @Test
    public void moveGoesRoundTheWallToItsCell() {
        until(6);
        assertEquals(402, cell(Game.hero));
        int frames = 0;
        while (!ev(7).done) {
            Emu.frames(1);
            assertFalse(Game.isBlocked(Game.hero.curX / 32, Game.hero.curY / 32));
            frames++;
        }
        assertEquals(406, cell(Game.hero));
        assertEquals(3, Game.hero.moveDir);
        assertTrue(frames > 4 * 32 / 4);
    }

    @Test
    public void dialogPagesWithOkAndCloses() {
        until(7);
        Emu.frames(1);
        assertEquals(3, Game.boxType);
        assertTrue(Game.sprite.pageCount > 1);
        assertTrue(Game.sprite.lines[0].startsWith("Welcome"));
        Emu.frames(60);
        assertEquals(0, Game.sprite.pageIndex);
        Emu.frames(1, -6);
        assertEquals(1, Game.sprite.pageIndex);
        for (int i = 1; i < Game.sprite.pageCount; i++) {
            Emu.frames(1, key(Canvas.FIRE));
        }
        assertEquals(0, Game.boxType);
        assertTrue(ev(8).done);
        Emu.frames(1);
        assertEquals(13, Game.hero.actionSeq);
    }

    @Test
    public void logicConditionsAndActionsChangeWhatTheyShould() {
        until(15);
        Emu.frames(2);
        assertEquals(2, Game.hero.experience);
        assertEquals(3, EventScript.dataBytes[3]);
        assertEquals(4, EventScript.dataBytes[4]);
        assertEquals(7, EventScript.dataBytes[5]);
        assertEquals(2, EventScript.extraBytes[9]);
        assertTrue(EventScript.flags[9]);
        assertEquals(5, Game.hero.strength);
        assertNotNull(Game.getPlayer(3));
        assertEquals(2, Game.effects.size());
        assertArrayEquals(new int[] {0, 3, 7}, Game.getPlayer(1).talks[1]);
        EventScript.game.setUnitPos(0, 5, 12, 0);
        Emu.frames(3);
        assertEquals(30, Game.hero.gold);
    }

    @Test
    public void heroWalksByKeysStopsAtWallsAndTalks() {
        until(15);
        Emu.frames(2);
        Emu.frames(4, key(Canvas.LEFT));
        assertEquals(405, cell(Game.hero));
        Emu.frames(4, key(Canvas.LEFT));
        assertEquals(405, cell(Game.hero));
        assertEquals(2, Game.hero.moveDir);
        Emu.frames(8, key(Canvas.DOWN));
        Emu.frames(8, key(Canvas.DOWN));
        Emu.frames(8, key(Canvas.DOWN));
        assertEquals(705, cell(Game.hero));
        Emu.frames(1, key(Canvas.FIRE));
        assertEquals(3, Game.boxType);
        assertTrue(Game.sprite.lines[0].startsWith("Keeper: the door"));
    }

    @Test
    public void endChangesRoomAndLoadgameReadsTheSaveBack() {
        until(15);
        Emu.frames(2);
        EventScript.game.setUnitPos(0, 8, 11, 0);
        Emu.frames(2);
        assertEquals(3, Game.mapX);
        assertEquals(2, Game.mapY);
        assertEquals(202, cell(Game.hero));
        assertNotNull(Game.getPlayer(5));
        for (int f = 0; f < 200 && Game.mapX != 12; f++) {
            Emu.frames(1);
        }
        assertEquals(3, Game.mapY);
        assertEquals(302, cell(Game.hero));
        Game.hero.strength = 1;
        EventScript.dataBytes[5] = 0;
        EventScript.game.setUnitPos(0, 4, 4, 0);
        Emu.frames(2);
        assertEquals(5, Game.hero.strength);
        assertEquals(7, EventScript.dataBytes[5]);
        assertEquals(132, Game.mapY * 40 + Game.mapX);
        assertEquals(201, cell(Game.hero));
    }

    static void pixel(int rgb, int x, int y) {
        assertEquals(Integer.toHexString(rgb), Integer.toHexString(Emu.screen()[y * 240 + x] & 0xffffff));
    }

    @Test
    public void screenShowsMapNpcUnitsEffectBoxHintAndFlash() {
        until(10);
        Emu.frames(2);
        assertEquals(80, Game.camX);
        pixel(0x787878, 64, 112);
        pixel(0x286e28, 96, 80);
        pixel(0x2850c8, 8, 240);
        pixel(0xc8a028, 190, 80);
        pixel(0xdc3c3c, 128, 144);
        pixel(0x000080, 4, 310);
        pixel(0xffff00, 112, 150);
        until(13);
        Emu.frames(1);
        pixel(0xff0000, 120, 160);
        until(15);
        while (!ScriptManager.getById(15).done) {
            Emu.frames(1);
        }
        pixel(0xfafa78, 32, 112);
    }
}

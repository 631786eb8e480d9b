import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(Emu.class)
public class MainJletTest {

    @Test
    public void startsOnThePurchasePromptAndBackEndsTheMidlet() throws Exception {
        Emu.frames(1);
        assertSame(EventScript.game, MainJlet.instance.display.getCurrent());
        assertEquals(240, EventScript.game.getWidth());
        assertEquals(320, EventScript.game.getHeight());
        assertEquals(0, Game.state);
        assertEquals(1, PurchaseActivator.state);
        assertEquals("127.0.0.1:18080", PurchaseActivator.proxy);

        MainJlet.instance.pauseApp();
        assertNull(EventScript.game.thread);
        MainJlet.instance.startApp();
        Thread.sleep(100);
        assertTrue(EventScript.game.thread.isAlive());
        Emu.stop();

        Emu.frames(1, -7);
        assertNull(MIDletBridge.getCurrentMIDlet());
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.sun.net.httpserver.HttpServer;

@RunWith(Emu.class)
public class PurchaseTest {

    HttpServer stub;

    /** A fresh start asking the tests' own stand-in, on a free port that the README's run does not use. */
    @Before
    public void freshStart() throws Exception {
        PurchaseActivator.instance = null;
        new Game(MainJlet.instance);
        stub = BillingGateway.start(0);
        PurchaseActivator.proxy = "127.0.0.1:" + stub.getAddress().getPort();
        Emu.frames(1);
    }

    @After
    public void stopStub() {
        BillingGateway.answer("115");
        stub.stop(0);
    }

    /** OK on the prompt, then waits until the purchase check has answered and its thread has ended. */
    static void buy() throws Exception {
        Emu.frames(1, -6);
        for (int i = 0; i < 100 && PurchaseActivator.state == 2; i++) {
            Thread.sleep(50);
        }
        Emu.join("PurchaseActivator");
    }

    static String statusText() throws Exception {
        Field f = PurchaseActivator.class.getDeclaredField("statusLines");
        f.setAccessible(true);
        String[] lines = (String[]) f.get(null);
        return lines[2] + lines[3] + lines[4] + lines[5];
    }

    @Test
    public void unpaidShowsStatus115AndBackReturnsToThePrompt() throws Exception {
        buy();
        assertEquals(4, PurchaseActivator.state);
        assertEquals("您还没有订购本业务，请先订购", statusText());
        Emu.frames(1, -7);
        assertEquals(1, PurchaseActivator.state);
        assertEquals(0, Game.state);
    }

    @Test
    public void paidEntersRoomZeroAndAFreshStartFindsThePurchase() throws Exception {
        try {
            BillingGateway.answer("1300");
            buy();
            assertEquals(3, PurchaseActivator.state);
            Emu.frames(1, -6);
            assertEquals(32, Game.state);
            assertEquals(0, Game.mapX);

            new Game(MainJlet.instance);
            Emu.frames(1);
            assertEquals(32, Game.state);
            assertEquals(0, Game.mapY);
        } finally {
            RecordStore rs = RecordStore.openRecordStore("buyGame1", false);
            rs.setRecord(1, new byte[] {0}, 0, 1);
            rs.closeRecordStore();
        }
    }

    @Test
    public void gatewayDownAsksToCheckTheNetworkSettings() throws Exception {
        stub.stop(0);
        buy();
        assertEquals(4, PurchaseActivator.state);
        assertEquals("请确认您已经正确地配置了手机的上网方式", statusText());
    }

    @Test
    public void eachStatusShowsItsScreen() throws Exception {
        String[][] cases = {{"118", "您已经订购本业务"}, {"139", "您的手机号码无法使用本业务"},
                {"9001", "系统繁忙,请您稍后再试"}, {"777", "错误号:777"}};
        for (int i = 0; i < cases.length; i++) {
            BillingGateway.answer(cases[i][0]);
            buy();
            assertEquals(4, PurchaseActivator.state);
            assertEquals(cases[i][1], statusText());
            Emu.frames(1, -7);
        }
        BillingGateway.answer("1301");
        buy();
        assertEquals(3, PurchaseActivator.state);
        assertFalse(PurchaseActivator.purchaseOk);
    }
}

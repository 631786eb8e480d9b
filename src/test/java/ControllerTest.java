import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emu.class)
public class ControllerTest {

    @Test
    public void growsPastCapacityRemovesAndSwaps() {
        // With capacity 2 the third add has to grow the store, and removeAt keeps the remaining
        // order.
        Controller c = new Controller(2);
        c.add("a");
        c.add("b");
        c.add("c");
        assertEquals(3, c.size());
        assertEquals("c", c.last());
        c.removeAt(0);
        assertEquals(2, c.size());
        assertEquals("b", c.get(0));
        c.swap(0, 1);
        assertEquals("c", c.get(0));
        assertEquals("b", c.last());
    }
}

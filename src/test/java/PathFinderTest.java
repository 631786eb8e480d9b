import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emu.class)
public class PathFinderTest {

    /** A rows x cols room whose cells in walls ({row, col} pairs) are walls. */
    static PathFinder room(int rows, int cols, int[][] walls) {
        Game.map = new TileMap();
        Game.map.terrain = new byte[rows][cols];
        for (int i = 0; i < walls.length; i++) {
            Game.map.terrain[walls[i][0]][walls[i][1]] = 1;
        }
        return new PathFinder(new byte[rows][cols]);
    }

    @Test
    public void pathGoesRoundAWallGoalFirst() {
        PathFinder finder = room(5, 5, new int[][] {{1, 2}, {2, 2}, {3, 2}});
        Controller path = finder.findPath(0, 2, 4, 2, 0);
        int[] goal = (int[]) path.get(0);
        assertEquals(4, goal[0]);
        assertEquals(2, goal[1]);
        int[] prev = {0, 2};
        for (int i = path.size() - 1; i >= 0; i--) {
            int[] c = (int[]) path.get(i);
            assertFalse(Game.isBlocked(c[0], c[1]));
            assertEquals(1, Math.abs(c[0] - prev[0]) + Math.abs(c[1] - prev[1]));
            prev = c;
        }
        assertTrue(path.size() > 4);
    }

    @Test
    public void unreachableGoalGivesNoPath() {
        PathFinder finder = room(5, 5, new int[][] {{0, 3}, {1, 3}, {2, 3}, {3, 3}, {4, 3}});
        assertNull(finder.findPath(0, 2, 4, 2, 0));
        assertEquals(2, finder.findPath(0, 2, 2, 2, 0).size());
    }

    @Test
    public void cappedSearchInARoomGivesAPartialPath() {
        PathFinder finder = room(40, 40, new int[0][]);
        Game.state = 32;
        int[] end = (int[]) finder.findPath(0, 0, 39, 39, 0).get(0);
        Game.state = 0;
        assertTrue(end[0] < 39 || end[1] < 39);
    }

    @Test
    public void flyingPathRunsAlongYThenAlongX() {
        PathFinder finder = room(5, 5, new int[][] {{1, 1}});
        Joint node = finder.search(0, (byte) 1, (byte) 0, (byte) 3, (byte) 2, true);
        String cells = "";
        for (; node != null; node = node.parent) {
            cells = node.originX + "," + node.originY + " " + cells;
        }
        assertEquals("1,0 1,1 1,2 2,2 3,2 ", cells);
    }
}

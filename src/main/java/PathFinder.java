/**
 * Finds a route across a grid of byte flags from a start cell to a goal cell, using a best-first
 * search over a binary min-heap of Joint nodes ordered by their total. search seeds the heap
 * through openNode, repeatedly takes the cheapest node with nextNode, and opens or relaxes that
 * node's four orthogonal neighbours. Cells are marked in cellFlags as opened (bit 128) or closed
 * (bit 64), and live nodes are kept in the nodes table. Both keep state between calls, so reset
 * must run after every search. findPath does this and turns the returned node's parent chain into
 * a Controller.
 */
public class PathFinder
{
	Controller path;
	private Joint[][] nodes;
	/**
	 * Indexed [x][y] with x below rowCount. Bit 0 survives reset, bit 64 marks a closed cell and
	 * bit 128 an opened one.
	 */
	private byte[][] cellFlags;
	private Joint startNode;
	private Joint goalNode;
	private int expandCount;
	byte rowCount;
	byte colCount;
	/**
	 * 1-based heap: slot 0 is unused, the parent of slot j is j >> 1, and each Joint's index field
	 * records its slot so that siftUp can move it later.
	 */
	public Joint[] heap;
	public int heapSize;
	/**
	 * Dimensions are cast to byte, so a side longer than 127 wraps.
	 */
	public PathFinder(byte[][] grid){
		this.rowCount = (byte) grid.length;
		this.colCount = (byte) grid[0].length;
		this.setup(grid);
	}
	void setup(byte[][] cellFlags) {

		startNode = new Joint((byte) 0, (byte) 0, (byte) 0, (byte) 0);

		goalNode = new Joint((byte) 0, (byte) 0, (byte) 0, (byte) 0);

		// One extra slot because slot 0 is never used, so every cell can be in the heap at once.
		heap = new Joint[rowCount * colCount + 1];
		nodes = new Joint[rowCount][colCount];
		// Holds the caller's array itself, so reset clears flag bits in the caller's grid.
		this.cellFlags = cellFlags;
	}
	public void reset(){
		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < colCount; j++) {
				nodes[i][j] = null;
				// Keeps only bit 0 and drops the opened and closed marks.
				cellFlags[i][j] &=1;
			}
		}

		for (int i = 0; i < heap.length; i++) {
			heap[i] = null;

		}
	}
	public Joint search(int unused, byte startX, byte startY, byte goalX, byte goalY,boolean flying) {
		startNode.originY = startY;
		startNode.originX = startX;
		goalNode.originY = goalY;
		goalNode.originX = goalX;
		
		// Builds a chain without searching: it first steps along y at startX, then along x at
		// goalY, and each new Joint's parent is the one before it.
		if (flying) {
			System.out.println("flying");
			Joint p2;
			p2 = startNode;
			if (goalY != startY) {
				int i = (goalY - startY)
						/ Math.abs(goalY - startY);
				for (int yy = startY + i; yy != goalY; yy += i) {
					Joint u = new Joint(
							(byte) startX, (byte) yy, (byte) 0, (byte) 0);
					u.parent = p2;
					p2 = u;
				}

			}
			if (goalX != startX) {
				int i = (goalX - startX)
						/ Math.abs(goalX - startX);
				for (int yy = startX; yy != goalX; yy += i) {
					Joint u = new Joint(
							(byte) yy, goalY, (byte) 0, (byte) 0);
					u.parent = p2;
					p2 = u;
				}

			}
			goalNode.parent = p2;

			return goalNode;
		}
		heapSize = 0;
		openNode(startNode.originX, startNode.originY, (byte) 0, null);
		Joint node = null;
		byte nextX = 0;
		byte x1 = 0;
		byte y1 = 0;
		byte nextY = 0;
		expandCount = 0;
		while (heapSize != 0) {
			node = nextNode();
			if (node.originX == goalNode.originX
					&& node.originY == goalNode.originY) {
				return node;
			}
			x1 = node.originX;
			y1 = node.originY;
			// examine the four orthogonal neighbours
			for (int direction_index = 3; direction_index >= 0; direction_index--) {
				switch (direction_index) {
				case 0:
					nextX = (byte) (x1 - 1);
					if (nextX < 0) {
						continue;
					}
					nextY = y1;
					break;
				case 1:
					nextY = (byte) (y1 - 1);
					if (nextY < 0) {
						continue;
					}
					nextX = x1;
					break;
				case 2:
					nextY = (byte) (y1 + 1);
					if (nextY >= colCount) {
						continue;
					}
					nextX = x1;
					break;
				case 3:
					nextX = (byte) (x1 + 1);
					if (nextX >= rowCount) {
						continue;
					}
					nextY = y1;
					break;
				}

				// Neighbours on blocked or closed cells are skipped. Note that isWalkable receives
				// y first.
				if (isWalkable(nextY, nextX) && (cellFlags[nextX][nextY] & 64) == 0) {
					// Bit 128 is the byte's sign bit, so this test is true only while the cell has
					// never been opened.
					if ((cellFlags[nextX][nextY] & 0xffffff80) == 0) {
						openNode(nextX, nextY, (byte) (node.cost + 1),
								node);
						continue;
					}
					// The cell is already open, so its node gets the cheaper cost and parent and
					// moves up the heap. Costs are bytes and wrap past 127.
					byte newCost = (byte) (node.cost + 1);
					if (nodes[nextX][nextY].cost > newCost) {
						nodes[nextX][nextY].setCost(newCost);
						nodes[nextX][nextY].parent = node;
						siftUp(nodes[nextX][nextY].index);
					}
				}
			}
			// The expanded node is closed only after its neighbours are handled.
			cellFlags[node.originX][node.originY] |= 64;
			// limit the number of expanded nodes per search
			if(Game.state != 32){
				if (expandCount++ > 50) {
					return node;
				}
			}else{
				if (expandCount++ > 30) {
					return node;
				}
			}
			
		}
		return null;
	}
	public static boolean isWalkable(int j, int k) {
		return !Game.isBlocked(j,k);
	}
	/**
	 * Manhattan distance to the goal, e.g. cell (2,3) with goal (5,1) gives 3+2=5.
	 */
	private byte heuristic(byte x, byte y) {
			return (byte) (Math.abs(goalNode.originX - x) + Math
					.abs(goalNode.originY - y));
		

	}
	public void openNode(byte x, byte y, byte cost, Joint parent) {
		// Clamps an out-of-range coordinate to the last row or column rather than failing.
		if(x>=nodes.length){
			x =(byte) (nodes.length-1);
			System.out.println("!!err!!!1!!");
		}
		if(y>=nodes[0].length){
			y=(byte) (nodes[0].length-1);
			System.out.println("!!err!!!2!!");
		}
		
		nodes[x][y] = new Joint(x, y, cost, heuristic(x, y));
		nodes[x][y].parent = parent;
		heapPush(nodes[x][y]);
		cellFlags[x][y] |= 0xffffff80;
	}
	public Joint nextNode() {
		Joint node = extractMin();
		// The cell stays marked opened and its table entry is cleared, so a later relax never
		// looks it up.
		cellFlags[node.originX][node.originY] |=0xffffff80;
		nodes[node.originX][node.originY] = null;
		return node;
	}
	/**
	 * Moves a node toward the root while its total is smaller than its parent's, swapping index
	 * fields along the way.
	 */
	public void siftUp(int j) {
		if (j > heapSize){
			return;
		}
		for (; j > 1; j >>= 1) {
			if (heap[j].total >= heap[j >> 1].total) {
				return;
			}
			Joint tempNode = heap[j];
			heap[j >> 1].index = j;
			heap[j] = heap[j >> 1];
			tempNode.index = j >> 1;
			heap[j >> 1] = tempNode;
		}
	}
	/**
	 * Returns false and adds nothing if the heap is full or the node is null.
	 */
	public boolean heapPush(Joint node) {
		// insert node into a heap whose smallest
		// value is at the root
		if (heapSize == heap.length - 1|| node == null)
			return false;
		heapSize++;
		// Moves larger parents down into the hole instead of swapping, then stores the node once.
		int j = heapSize;
		for (; j > 1
				&& node.total < heap[j >> 1].total; j >>= 1) {
			heap[j >> 1].index = j;
			heap[j] = heap[j >> 1];
		}
		heap[j] = node;
		heap[j].index = j;

		return true;
	}
	public Joint extractMin() {

		// root contains node with smallest value
		Joint node = heap[1];

		// Returns null when the heap is empty. The read of heap[1] above has no effect in that
		// case.
		if (heapSize == 0) {
			return null;
		}
		// move last leaf to root

		heap[heapSize].index = 1;
		heap[1] = heap[heapSize];
		heap[heapSize] = null;
		heapSize--;

		// lower the root to its proper place
		int l;
		// Sifts the root down to the smaller child, e.g. from slot 1 to slot 3 when heap[3].total
		// is below heap[2].total.
		for (int j = 1; (l = j << 1) <= heapSize;) {
			if (l != heapSize
					&& (heap[l].total > heap[l + 1].total)) {
				l++;
			}
			if (heap[j].total <= heap[l].total) {
				break;
			}
			Joint tempNode = heap[j];
			heap[l].index = j;
			heap[j] = heap[l];
			tempNode.index = l;
			heap[l] = tempNode;
			j = l;
		}

		return node;
	}
	/**
	 * Takes y before x and passes them to search as x and y. A null result means the heap emptied
	 * without reaching the goal.
	 */
	public Controller findPath(int startY,int startX,int goalY,int goalX,int unused){
		Joint node = search(unused, (byte) startX, (byte) startY,(byte) goalX, (byte) goalY,false);
		if (node==null){
			reset();
			return null;
		}else{
			path = new Controller();
			// Walks parents from the returned node back to, but not including, the start, so the
			// path is stored from its end toward its beginning as {y, x} pairs.
			for (; node.parent != null;) {
				path.add(new int[]{node.originY, node.originX});
				
				node = node.parent;
			}
			
			reset();
			
			return path;
		}
	}
}

package net.garsavan.dubois.roboforest.map;

/**
 * Geometry of a map of n columns and m rows of flat-topped hexagons; a cell's index is j*n+i.
 * Odd columns sit half a cell lower. A cell's frame is 4c wide and 2h high, and the columns
 * overlap by c.
 * <p>
 * Directions 0 to 5 turn a sixth each: down, down-right, up-right, up, up-left, down-left, so
 * d+3 is the opposite of d.
 */
public class Coord {

	/**
	 * The column step is the same for both parities, but the row step is not, because odd columns
	 * sit half a cell lower. From cell 0, direction 1 goes to cell 1 in the same row.
	 */
	private static final int[] DI = { 0, 1, 1, 0, -1, -1 };
	private static final int[] DJ_EVEN = { 1, 0, -1, -1, -1, 0 };
	private static final int[] DJ_ODD = { 1, 1, 0, -1, 0, 1 };

	public final int n, m;

	/** A quarter of a frame's width, and half of its height */
	public int c, h;

	public Coord(int n, int m) {
		this.n = n;
		this.m = m;
	}

	public int getC() {
		return c;
	}

	public int getH() {
		return h;
	}

	public int getNM() {
		return n * m;
	}

	public int getI(int ndx) {
		return ndx % n;
	}

	public int getJ(int ndx) {
		return ndx / n;
	}

	/** Index of the cell, or -1 off the map */
	public int getIndexIJ(int i, int j) {
		return (i < 0 || i >= n || j < 0 || j >= m) ? -1 : j * n + i;
	}

	/** Left of the cell's frame */
	public int getX(int ndx) {
		return 3 * c * getI(ndx);
	}

	/** Top of the cell's frame */
	public int getY(int ndx) {
		int i = getI(ndx);
		return 2 * h * getJ(ndx) + ((i & 1) != 0 ? h : 0);
	}

	public int getXCenter(int ndx) {
		return getX(ndx) + 2 * c;
	}

	public int getYCenter(int ndx) {
		return getY(ndx) + h;
	}

	public int getXTotalSize() {
		// With n=8 and c=16: 3*16*8+16 = 400, the last column's overhang of c included.
		return 3 * c * n + c;
	}

	public int getYTotalSize() {
		// With m=8 and h=32: 2*32*8+32 = 544; the extra h is the lowered odd columns.
		return 2 * h * m + h;
	}

	/** The cell whose hexagon holds the map pixel x,y, or -1 off the board */
	public int getIndexXY(int x, int y) {
		// The column pitch is 3c and the row pitch is 2h, so this only guesses near the cell. The
		// hexagon may lie one column or row away, so the 3x3 block around it is tested.
		int i0 = x / (3 * c);
		int j0 = y / (2 * h);
		for (int i = i0 - 1; i <= i0 + 1; i++) {
			for (int j = j0 - 1; j <= j0 + 1; j++) {
				int ndx = getIndexIJ(i, j);
				if (ndx != -1) {
					int dx = Math.abs(x - getXCenter(ndx));
					int dy = Math.abs(y - getYCenter(ndx));
					// inside the hexagon: 2c wide at mid-height, c at its top and bottom
					if (dy <= h && dx * h <= 2 * c * h - c * dy) {
						return ndx;
					}
				}
			}
		}
		// A point on an edge shared by two cells goes to the first one tested, in order of i, then
		// j.
		return -1;
	}

	public int nextI(int i, int j, int d) {
		return i + DI[d];
	}

	public int nextJ(int i, int j, int d) {
		// The parity of the source column picks the table, since that column's offset decides
		// which rows are adjacent.
		return j + ((i & 1) == 0 ? DJ_EVEN : DJ_ODD)[d];
	}

	/** Index of the neighbour in direction d, or -1 off the map */
	public int next(int ndx, int d) {
		int i = getI(ndx);
		int j = getJ(ndx);
		return getIndexIJ(nextI(i, j, d), nextJ(i, j, d));
	}
}

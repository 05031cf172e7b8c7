package net.garsavan.dubois.roboforest.map;

import java.util.Arrays;

/**
 * A generic map, which is just an array with size n*m
 */
public class GenericMap {

	/** n and m are the size of the map */
	public final int n, m;

	/* Coord */
	public final Coord coord;

	/**
	 * map of type of terrain. From the 0 to N-1 : Manytree, Twotree, Stone,
	 * Water, Volcano, Storm, Crystal, Path
	 */
	int[] cases;

	/**
	 * The size and coordinates are taken from the given Coord, and the cells start at 0
	 * (MANYTREE).
	 */
	public GenericMap(Coord coord) {
		this.coord = coord;
		this.n = coord.n;
		this.m = coord.m;
		this.cases = new int[coord.getNM()];
	}

	public GenericMap(int n, int m) {
		this.n = n;
		this.m = m;
		coord = new Coord(n, m);
		cases = new int[coord.getNM()];
	}

	/**
	 * Here i is the cell index and j is the terrain value; there is no bounds check beyond that of
	 * the array.
	 */
	public void setCase(int i, int j) {
		cases[i] = j;
	}

	public int getCase(int i) {
		return cases[i];
	}

	public int getN() {
		return n;
	}

	public int getM() {
		return m;
	}

	public void clear() {
		// Resets every cell to 0, which is MANYTREE.
		Arrays.fill(cases, 0);
	}

}

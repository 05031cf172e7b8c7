/*
 * Represents a route across the hexagonal grid of a DefenseMap as the list of cell indices it
 * visits. Each next cell is reached from the one before by coord.next in one of six directions. A
 * path is made from stored cells, from a string of direction digits starting at cell 0, or
 * generated at random from cell 0 toward a target length. doPath paints the route onto a map, and
 * toString encodes it back into the direction digits that the string constructor reads.
 */
package net.garsavan.dubois.roboforest.mission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import net.garsavan.dubois.roboforest.map.DefenseMap;

public class Path {
	/**
	 * Cell indices in travel order; get wraps around past the end.
	 */
	int[] cases;

	public Path(int[] cases) {
		this.cases = cases;
	}

	public Path(DefenseMap defenseMap, int size) {
		// initial Path
		Vector<Integer> dir = new Vector<>();
		int maxH = defenseMap.getN() - 1;
		int maxV = defenseMap.getM() - 1 - maxH / 2;
		int i;
		for (i = 0; i < maxH; i++) {
			dir.add(1);
		}
		for (i = 0; i < maxV; i++) {
			dir.add(0);
		}
		// Shuffles the order of the starting steps, so the seed route differs on each call.
		Collections.shuffle(dir);
		// path alteration
		int cpt = 0;
		// Runs at most 100 rounds, each growing or reshaping the direction list, so the result can
		// stay shorter than size when no edit fits.
		while (dir.size() < size && cpt < 100) {
			cpt++;
			Vector<Edition> possible = new Vector<>();
			for (i = 1; i < dir.size() - 1; i++) {
				int d1 = dir.get(i);
				int d2 = dir.get(i + 1);
				// Two equal neighbouring steps form a straight run, which can bulge left or right
				// by one step. Two unequal steps can take a wider turn that adds two steps. Each
				// candidate is checked on a copy, because apply changes the list it is given.
				if (d1 == d2) {
					Edition e = new Left(i);
					Vector<Integer> test = new Vector<>(dir);
					e.apply(test);
					if (isValid(defenseMap, test)) {
						possible.add(e);
					}
					e = new Right(i);
					test = new Vector<>(dir);
					e.apply(test);
					if (isValid(defenseMap, test)) {
						possible.add(e);
					}
				} else {
					Edition e = new Turn(i);
					Vector<Integer> test = new Vector<>(dir);
					e.apply(test);
					if (isValid(defenseMap, test)) {
						possible.add(e);
					}
				}
			}
			// When no edit is valid, up to 20 random swaps of adjacent steps are tried; these keep
			// the length unchanged.
			if (possible.isEmpty()) {
				boolean valid;
				Vector<Integer> test;
				int j = 0;
				do {
					test = new Vector<>(dir);
					randomSwap(test);
					valid = isValid(defenseMap, test);
					j++;
				} while (!valid && j < 20);
				if (valid) {
					dir = test;
				}
			} else {
				dir = possible.get((int) (Math.random() * possible.size())).result;
			}
		}

		// conversion
		cases = new int[dir.size() + 1];
		cases[0] = 0;
		i = 0;
		int p = 0;
		for (int d : dir) {
			i++;
			p = defenseMap.coord.next(p, d);
			cases[i] = p;
		}

	}

	private void randomSwap(Vector<Integer> test) {
		// Picks i from 1 to size - 3 and swaps entries i and i+1.
		int i = (int) (Math.random() * (test.size() - 3) + 1);
		Integer tmp = test.get(i);
		test.set(i, test.get(i + 1));
		test.set(i + 1, tmp);
	}

	public Path(ArrayList<Integer> cases) {
		this.cases = new int[cases.size()];
		for (int i = 0; i < cases.size(); i++) {
			this.cases[i] = cases.get(i);
		}
	}

	/**
	 * Each character is a direction digit from 0 to 5, followed from cell 0; the string carries no
	 * NxM prefix.
	 */
	public Path(DefenseMap defenseMap, String path) {
		cases = new int[path.length() + 1];
		cases[0] = 0;
		int p = 0;
		for (int i = 0; i < path.length(); i++) {
			p = defenseMap.coord.next(p, path.charAt(i) - '0');
			cases[i + 1] = p;
		}
	}

	/**
	 * Replays dir from cell 0 and rejects a step off the map, where next returns -1, or onto a
	 * visited cell. It then rejects any cell that touches more than two path cells. It also
	 * rejects cell 0 or the last grid cell touching more than one, so the route never runs
	 * alongside itself.
	 */
	boolean isValid(DefenseMap defenseMap, Vector<Integer> dir) {
		Set<Integer> cases = new HashSet<>();
		int i = 0;
		int p = 0;
		cases.add(p);
		// check for case overflow and overlapping
		for (int d : dir) {
			i++;
			p = defenseMap.coord.next(p, d);
			if (p == -1 || cases.contains(p)) {
				return false;
			}
			cases.add(p);
		}
		// check for overlapping path
		for (int position : cases) {
			int cpt = 0;
			for (i = 0; i < 6; i++) {
				p = defenseMap.coord.next(position, i);
				if (p != -1 && cases.contains(p)) {
					cpt++;
				}
			}
			if (cpt > 2) {
				return false;
			}
			if ((position == 0 || position == defenseMap.coord.getNM() - 1) && cpt > 1) {
				return false;
			}
		}
		return true;
	}

	abstract class Edition {
		int position;
		Vector<Integer> result;

		abstract void apply(Vector<Integer> test);
	}

	class Left extends Edition {

		Left(int position) {
			this.position = position;
		}

		@Override
		void apply(Vector<Integer> test) {
			int d1 = test.get(position);
			int delta = 1;
			test.set(position, (d1 + delta + 6) % 6);
			test.add(position + 2, (d1 - delta + 6) % 6);
			result = test;
		}
	}

	class Right extends Edition {

		Right(int position) {
			this.position = position;
		}

		@Override
		void apply(Vector<Integer> test) {
			// On a run of d, d this gives d-1, d, d+1, so 2,2 becomes 1,2,3.
			int d1 = test.get(position);
			int delta = -1;
			test.set(position, (d1 + delta + 6) % 6);
			test.add(position + 2, (d1 - delta + 6) % 6);
			result = test;
		}
	}

	class Turn extends Edition {

		Turn(int position) {
			this.position = position;
		}

		@Override
		void apply(Vector<Integer> test) {
			int d1 = test.get(position);
			int d2 = test.get(position + 1);
			int delta = d2 - d1;
			test.add(position + 2, (d2 + delta + 6) % 6);
			test.add(position, (d1 - delta + 6) % 6);
			result = test;
		}
	}

	/**
	 * Marks path cells as ROAD and empty neighbouring cells as TWOTREE. Path cells are set last,
	 * so they win over border marks from earlier cells.
	 */
	public void doPath(DefenseMap map) {
		for (int c : cases) {
			map.setCase(c, DefenseMap.ROAD);
			for (int dir = 0; dir < 6; dir++) {
				int ndx = map.coord.next(c, dir);
				if (ndx > -1 && map.getCase(ndx) == DefenseMap.MANYTREE) {
					map.setCase(ndx, DefenseMap.TWOTREE);
				}
			}
		}

	}

	/**
	 * The index wraps around, so on 20 cells get(23) returns cases[3].
	 */
	public int get(int i) {
		return cases[i % cases.length];
	}

	public int length() {
		return cases.length;
	}

	/**
	 * For each step, finds the direction whose neighbour is the next cell and appends it as a
	 * digit after the NxM prefix.
	 */
	public String toString(DefenseMap defenseMap) {
		String result = defenseMap.getN() + "x" + defenseMap.getM() + ":";
		int i = 0;
		int pos = cases[i];
		for (i = 1; i < cases.length; i++) {
			int next = cases[i];
			int dir;
			for (dir = 0; dir < 6; dir++) {
				if (defenseMap.coord.next(pos, dir) == next) {
					break;
				}
			}
			pos = next;
			result += (char) (dir + '0');
		}
		return result;
	}
}

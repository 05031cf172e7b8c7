/*
 * Holds one playable map: a Spec of difficulty, size, path length and resource setting, the values
 * derived from it, the path, resource cell positions and an optional Scenario. A mission is
 * rebuilt from a saved Bundle, from a Spec alone, or from a spec plus an encoded path through
 * decode. When built from a Spec alone, the map and path are generated on the first call to
 * getPath, getHexagon or createBitmap. getBundle mirrors the Bundle constructor and toString
 * mirrors decode. The static helpers read and write the preferred spec in the private preferences
 * file named map.
 */
package net.garsavan.dubois.roboforest.mission;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import net.garsavan.dubois.roboforest.R;
import net.garsavan.dubois.roboforest.graphics.SpriteSheet;
import net.garsavan.dubois.roboforest.map.DefenseMap;

/**
 * A specific random map
 */
public class Mission {
	public static final int EASY = 0;
	public static final int NORMAL = 1;
	public static final int HARD = 2;
	public static final int SHORT_PATH = 0;
	public static final int MEDIUM_PATH = 1;
	public static final int LARGE_PATH = 2;
	public static final int SMALL_MAP = 0;
	public static final int MEDIUM_MAP = 1;
	public static final int LARGE_MAP = 2;
	private static final String MAP = "map";

	/**
	 * Stays -1 until Campaign.init numbers the mission.
	 */
	public int id = -1;
	public float damageBonus;
	public int initialMoney;
	public Spec spec;
	public Scenario scenario;
	private DefenseMap defenseMap;
	Path path;
	/**
	 * True for generated missions, where createRandom draws a path if none exists and picks new
	 * resource cells. When false, createRandom redraws the stored resource cells.
	 */
	private boolean isRandom;
	/**
	 * Holds the cell index for each of the five resource types; a value of 0 or below means that
	 * type is not on the map.
	 */
	int[] res;

	public Mission(Bundle bundle, Context context) {
		// Without a spec, the money, bonus and grid values were saved directly. Either branch must
		// set n and m before the DefenseMap below is built.
		Bundle specBundle = bundle.getBundle("spec");
		if (specBundle == null) {
			spec = null;
			initialMoney = bundle.getInt("money");
			damageBonus = bundle.getFloat("damageBonus");
			n = bundle.getInt("n");
			m = bundle.getInt("m");
			length = bundle.getInt("length");
		} else {
			this.spec = new Spec(specBundle);
			applySpec();
		}
		String scenarioString = bundle.getString("scenario");
		if (scenarioString != null) {
			this.scenario = new Scenario(scenarioString);
		}
		this.isRandom = bundle.getBoolean("random");
		int[] pathData = bundle.getIntArray("path");
		if (pathData == null) {
			path = null;
			defenseMap = null;
		} else {
			this.res = bundle.getIntArray("res");
			defenseMap = new DefenseMap(n, m, SpriteSheet.get(context, R.drawable.map));
			path = new Path(pathData);
			path.doPath(defenseMap);
			if (res != null) {
				doRes();
			}
		}
	}

	/**
	 * Builds a random mission with nothing drawn yet; createRandom makes the map later, on first
	 * use.
	 */
	public Mission(Spec spec) {
		this.spec = spec;
		applySpec();
		this.path = null;
		this.defenseMap = null;
		isRandom = true;
	}

	public Mission(Spec spec, String path, Context context) {
		this(spec);
		create(path, context);
	}

	/**
	 * Each entry of res is one decimal cell index per resource type; Integer.parseInt throws
	 * NumberFormatException on any other text.
	 */
	public Mission(Spec spec, String path, String[] res, Scenario scenario, Context context) {
		this(spec, path, context);
		if (res != null) {
			this.res = new int[res.length];
			for (int i = 0; i < res.length; i++) {
				this.res[i] = Integer.parseInt(res[i]);
			}
			doRes();
		} else {
			this.res = null;
		}
		this.scenario = scenario;
		// Marked not random so that later createRandom calls redraw these resource cells instead
		// of drawing new ones.
		isRandom = false;
	}

	private void create(String path, Context context) {
		defenseMap = new DefenseMap(n, m, SpriteSheet.get(context, R.drawable.map));
		this.path = new Path(defenseMap, path);
		this.path.doPath(this.defenseMap);
	}

	public Bundle getBundle() {
		Bundle result = new Bundle();
		result.putBundle("spec", spec == null ? null : spec.getBundle());
		if (spec == null) {
			result.putInt("money", initialMoney);
			result.putFloat("damageBonus", damageBonus);
			result.putInt("n", n);
			result.putInt("m", m);
			result.putInt("length", length);
		}
		result.putBoolean("random", isRandom);
		result.putIntArray("path", path != null ? path.cases : null);
		result.putIntArray("res", res);
		if (scenario != null) {
			result.putString("scenario", scenario.toString());
		}
		return result;
	}

	/**
	 * Returns null until both the map and the path exist. For spec ABB-2 on a 10x10 map the key
	 * starts with "ABB-2:10x10:", followed by one direction digit per step.
	 */
	public String getKey() {
		String result = null;
		if (defenseMap != null && path != null) {
			result = "";
			if (spec != null) {
				result += spec.toString();
			}
			result += ":" + path.toString(defenseMap);
		}
		return result;
	}

	/**
	 * Needs a non-null spec. Money drops by 5 and the bonus by 0.1 per level: EASY gives 40 and
	 * 1.2, NORMAL gives 35 and 1.1, HARD gives 30 and 1.0.
	 */
	public void setDifficulty(int difficulty) {
		spec.difficulty = difficulty;
		initialMoney = 40 - spec.difficulty * 5;
		damageBonus = 1f + (2 - spec.difficulty) * 0.1f;
	}

	/**
	 * Derives the playable values from the spec. Size 0, 1 or 2 gives an 8, 10 or 12 cell square
	 * grid. The target path length is (pathLength*8+20) percent of the cells, so MEDIUM_PATH on
	 * 8x8 gives 28*64/100 = 17. A non-zero res setting allocates the five resource slots.
	 */
	private void applySpec() {
		if (spec.res != 0) {
			res = new int[5];
		}
		initialMoney = 40 - spec.difficulty * 5;
		damageBonus = 1f + (2 - spec.difficulty) * 0.1f;
		n = spec.size * 2 + 8;
		m = spec.size * 2 + 8;
		length = (spec.pathLength * 8 + 20) * n * m / 100;
	}

	/**
	 * Resets the existing map and redraws the path and resources, so defenseMap and path must
	 * already exist.
	 */
	public void clear(Context context) {
		defenseMap.clear();
		path.doPath(defenseMap);
		if (res != null) {
			doRes();
		}
	}

	private void doRes() {
		for (int i = 0; i < res.length; i++) {
			int pos = res[i];
			if (pos > 0) {
				// Resource i is drawn as cell value i + STONE, giving STONE to CRYSTAL; the path
				// uses ROAD and its border TWOTREE.
				defenseMap.setCase(pos, i + DefenseMap.STONE);
			}
		}
	}

	/**
	 * Builds a fresh DefenseMap on every call with the chosen sprite sheet. An existing path is
	 * kept, so the route stays the same across redraws.
	 */
	private void createRandom(Context context, boolean original) {
		defenseMap = new DefenseMap(n, m, SpriteSheet.get(context, original ? R.drawable.map : R.drawable.maps));
		if (isRandom && path == null) {
			path = new Path(defenseMap, length);
		}
		path.doPath(defenseMap);
		// random ressource
		if (isRandom) {
			// A spec.res above zero is a bit mask of resource types, with bit i for type i. Below
			// zero, -k asks for k distinct types drawn at random, so -2 picks two of the five.
			int r = spec.res;
			if (spec.res < 0) {
				r = 0;
				for (int i = 0; i < -spec.res; i++) {
					// p counts among the 5 - i types still free. With r = 0b00100 and p = 2, the
					// free types in order are 0, 1, 3 and 4, so j ends at 3.
					int p = (int) (Math.random() * (5 - i));
					// pick the p-th resource not yet chosen
					int j = 0;
					while ((1 << j & r) != 0) {
						j++;
					}
					while (p > 0) {
						p--;
						j++;
						while ((1 << j & r) != 0) {
							j++;
						}
					}
					r |= 1 << j;
				}
			}
			for (int i = 0; i < 5; i++) {
				if (((r >> i) & 1) != 0) {
					// res exists here because r is non-zero only when spec.res is non-zero, and in
					// that case applySpec allocated the array.
					res[i] = findResPos();
					if (res[i] > 0) {
						defenseMap.setCase(res[i], i + DefenseMap.STONE);
					}
				} else if (res != null) {
					// a resource left out of this draw keeps no cell from an earlier one
					res[i] = 0;
				}
			}
		} else {
			if (res != null) {
				doRes();
			}
		}
	}

	/**
	 * Scans the cells from a random start, wrapping round, for the first empty one (MANYTREE).
	 * Returns -1 when the map is full, and callers skip negative positions.
	 */
	private int findResPos() {
		int start = (int) (Math.random() * defenseMap.coord.getNM());
		for (int cpt = 0; cpt < defenseMap.coord.getNM(); cpt++) {
			if (defenseMap.getCase(start) == DefenseMap.MANYTREE) {
				return start;
			}
			start = (start + 1) % defenseMap.coord.getNM();
		}
		return -1;
	}

	/**
	 * Regenerates the map on every call, so a random mission gets new resource cells each time a
	 * bitmap is made.
	 */
	public Bitmap createBitmap(Context context, int sizeX, int sizeY, boolean original) {
		createRandom(context, original);
		return getHexagon(context).createBitmap(sizeX, sizeY);
	}

	/**
	 * Generates the map with the original sprite sheet on first use.
	 */
	public Path getPath(Context context) {
		if (path == null) {
			createRandom(context, true);
		}
		return path;
	}

	public DefenseMap getHexagon(Context context) {
		if (defenseMap == null) {
			createRandom(context, true);
		}
		return defenseMap;
	}

	/**
	 * Holds the map parameters, written as three letters and the res number; "BCA-2" means
	 * difficulty 1, size 2, path length 0 and res -2.
	 */
	public static class Spec {
		public int difficulty;
		public int size;
		public int pathLength;
		public int res;

		public Spec(int difficulty, int size, int pathLength, int res) {
			this.difficulty = difficulty;
			this.size = size;
			this.pathLength = pathLength;
			this.res = res;
		}

		public Spec(Bundle bundle) {
			// The path length is stored under the key "length", which matches getBundle.
			this(bundle.getInt("difficulty"), bundle.getInt("size"), bundle.getInt("length"), bundle.getInt("res"));
		}

		public Spec(String string) {
			difficulty = string.charAt(0) - 'A';
			size = string.charAt(1) - 'A';
			pathLength = string.charAt(2) - 'A';
			String sRes = string.substring(3);
			if (sRes.length() > 0) {
				res = Integer.parseInt(sRes);
			} else {
				res = 0;
			}
		}

		@Override
		public String toString() {
			return "" + (char) (difficulty + 'A') + (char) (size + 'A') + (char) (pathLength + 'A') + res;
		}

		public Bundle getBundle() {
			Bundle result = new Bundle();
			result.putInt("difficulty", difficulty);
			result.putInt("size", size);
			result.putInt("length", pathLength);
			result.putInt("res", res);
			return result;
		}
	}

	@Override
	public String toString() {
		// Produces the form that decode reads: the spec, then NxM and the direction digits, then
		// the optional comma-joined resource cells, then an optional # and the scenario.
		return spec + ":" + (defenseMap != null && path != null ? path.toString(defenseMap) : "") + (res == null ? "" : ":" + resString()) + (scenario == null ? "" : "#" + scenario);
	}

	private String resString() {
		String result = null;
		for (int i = 0; i < res.length; i++) {
			if (result == null) {
				result = "";
			} else {
				result += ",";
			}
			result += res[i];
		}
		return result;
	}

	int n;
	int m;
	int length;

	/**
	 * Format: spec ":" NxM ":" directions [":" res list] ["#" scenario]. With fewer than three ':'
	 * parts, or an empty spec, the result is null. The NxM part is skipped: the map size comes
	 * from the spec alone.
	 */
	public static Mission decode(Context context, String mission) {
		Mission result = null;
		// Only the text between the first and second # becomes the scenario.
		String[] t = mission.split("#");
		String[] m = t[0].split(":");
		if (m.length >= 3) {
			Spec spec;
			if (m[0].length() > 0) {
				spec = new Spec(m[0]);
			} else {
				spec = null;
			}
			String path = m[2];
			String[] res = null;
			if (m.length >= 4) {
				res = m[3].split(",");
			}
			Scenario scenario = t.length > 1 ? new Scenario(t[1]) : null;
			if (spec != null) {
				result = new Mission(spec, path, res, scenario, context);
			}
		}
		return result;
	}

	/**
	 * The defaults when nothing has been saved are EASY, SMALL_MAP, MEDIUM_PATH and res -2, which
	 * means two resource types chosen at random.
	 */
	public static Spec getPreferedSpec(Context context) {
		SharedPreferences pref = context.getSharedPreferences(MAP, Context.MODE_PRIVATE);
		int difficulty = pref.getInt("difficulty", EASY);
		int size = pref.getInt("size", SMALL_MAP);
		int pathLength = pref.getInt("length", MEDIUM_PATH);
		int res = pref.getInt("res", -2);
		return new Spec(difficulty, size, pathLength, res);
	}

	public static Mission getPreferedMission(Context context) {
		return new Mission(getPreferedSpec(context));
	}

	public static int getRes(Context context) {
		return context.getSharedPreferences(MAP, Context.MODE_PRIVATE).getInt("res", -2);
	}

	public static int getDifficulty(Context context) {
		return context.getSharedPreferences(MAP, Context.MODE_PRIVATE).getInt("difficulty", EASY);
	}

	public static int getMapSize(Context context) {
		return context.getSharedPreferences(MAP, Context.MODE_PRIVATE).getInt("size", SMALL_MAP);
	}

	public static int getPathLength(Context context) {
		return context.getSharedPreferences(MAP, Context.MODE_PRIVATE).getInt("length", MEDIUM_PATH);
	}

	/**
	 * commit writes synchronously, and the keys match those read by getPreferedSpec and the
	 * getters.
	 */
	public static void setDifficulty(Context context, int difficulty) {
		SharedPreferences pref = context.getSharedPreferences(MAP, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("difficulty", difficulty);
		edit.commit();
	}

	public static void setSize(Context context, int size) {
		SharedPreferences pref = context.getSharedPreferences(MAP, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("size", size);
		edit.commit();
	}

	public static void setLength(Context context, int length) {
		SharedPreferences pref = context.getSharedPreferences(MAP, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("length", length);
		edit.commit();
	}

	public static void setRes(Context context, int res) {
		SharedPreferences pref = context.getSharedPreferences(MAP, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("res", res);
		edit.commit();
	}
}

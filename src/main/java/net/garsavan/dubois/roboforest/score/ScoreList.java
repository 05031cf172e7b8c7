/*
 * Keeps the best score for each mission, up to MAX of them, in a private SharedPreferences file,
 * through one lazily created shared instance. map holds one Score per mission, list sorts them by
 * Score's own ordering, and array is a snapshot of list for lookup by position. add replaces a
 * mission's entry only when it is beaten, trims the overflow and rewrites every entry under
 * indexed keys. It also records the newest score's id under "last", and update reloads everything
 * from the stored keys.
 */
package net.garsavan.dubois.roboforest.score;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import net.garsavan.dubois.roboforest.Utils;

public class ScoreList {
	static final int MAX = 20;
	static final String LEVEL = "level";
	static final String NAME = "name";
	static final String SCORE = "Score";
	static final public String MISSION = "mission";
	/**
	 * List of Scores
	 */
	TreeSet<Score> list;
	Map<String, Score> map;
	private SharedPreferences pref;
	Score[] array;

	private static ScoreList scoreList = null;

	public static ScoreList get(Context context) {
		if (scoreList == null)
			scoreList = new ScoreList(context);
		return scoreList;
	}

	private ScoreList(Context context) {
		pref = context.getApplicationContext().getSharedPreferences(
				ScoreList.SCORE, Context.MODE_PRIVATE);
		list = new TreeSet<Score>();
		map = new HashMap<String, Score>();

		update();
	}

	/**
	 * give best score of a player
	 * 
	 * @param player
	 * @return the first score in the list with this player name (0 if not)
	 */
	public int getBestScore(String player) {
		// Iterates in list order, so the result is the first match in Score's ordering, not a
		// maximum computed here.
		int res = 0;
		if (player != null) {
			for (Score s : list) {
				if (player.equals(s.name)) {
					res = s.score;
					break;
				}
			}
		}
		return res;
	}

	Score get(int i) {
		return array[i];
	}

	/**
	 * Missing keys fall back to "Nobody", 0, level 1 and null strings.
	 */
	Score load(int i) {
		return new Score(pref.getString(NAME + " " + i, "Nobody"),
				pref.getInt("score " + i, 0),
				pref.getInt(LEVEL + " " + i, 1),
				pref.getString(MISSION + " " + i, null),
				pref.getString("scoreList" + i, null));
	}

	public void add(Score score) {
		Score s = map.get(score.mission);
		// A lower or equal score for an existing mission changes nothing stored, though it still
		// becomes "last".
		if (s == null || s.score < score.score) {
			map.put(score.mission, score);
			list.clear();
			list.addAll(map.values());
			// Only one entry is dropped: the last in the set's ordering, removed from both the set
			// and the map.
			if (list.size() > MAX)
				map.remove(list.pollLast().mission);
			array = list.toArray(new Score[0]);
			save();
		}
		// Written after save, because save's editor.clear() would otherwise wipe this key.
		Utils.commit(pref.edit().putString("last", score.getId()));
	}

	boolean isLast(Score score) {
		String last = pref.getString("last", null);
		return (last == null) ? false : last.equals(score.getId());
	}

	/**
	 * Returns -1 when nothing was recorded or the last score is not among those kept.
	 */
	int getLastPos() {
		String last = pref.getString("last", null);
		if (last != null) {
			for (int i = 0; i < array.length; i++)
				if (last.equals(array[i].getId()))
					return i;
			return -1;
		}
		return -1;
	}

	void save() {
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		int i = 0;
		// Entries use consecutive indices 0 to size-1 in list order, which is what update and load
		// read back.
		editor.putInt("size", list.size());
		for (Score sc : list) {
			editor.putString(NAME + " " + i, sc.name);
			editor.putInt("score " + i, sc.score);
			editor.putInt(LEVEL + " " + i, sc.level);
			editor.putString(MISSION + " " + i, sc.mission);
			editor.putString("scoreList" + i, sc.scoreList);
			i++;
		}
		Utils.commit(editor);
	}

	public void update() {
		list.clear();
		map.clear();
		try {
			int size = pref.getInt("size", 0);
			for (int i = 0; i < size; i++) {
				Score sc = load(i);
				list.add(sc);
				map.put(sc.mission, sc);
			}
		} catch (Exception ex) {
			// stored scores are unreadable: drop them
			Utils.commit(pref.edit().clear());
		}
		// After a failure, the array holds whatever loaded before the exception.
		array = list.toArray(new Score[0]);
	}

	public void register(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		pref.registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregister(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		pref.unregisterOnSharedPreferenceChangeListener(listener);
	}

}

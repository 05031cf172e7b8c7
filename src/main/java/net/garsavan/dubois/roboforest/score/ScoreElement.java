/*
 * Describes one scoring factor: either an additive bonus worth coeff points per unit, or a
 * multiplier whose excess over 1 is scaled by a count. The static block registers one prototype
 * per three-letter code. The constructors copy a prototype and attach a level, either parsed from
 * a code such as "KIL12" or passed in. computeScore folds the factor into a running total, and
 * getValue and getRate format it for display.
 */
package net.garsavan.dubois.roboforest.score;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import net.garsavan.dubois.roboforest.R;

public class ScoreElement {
	private int name;
	String code;
	public int type;
	static final public int ADD = 0;
	static final public int MUL = 1;
	int id;
	float coeff;
	final static public NumberFormat nf = NumberFormat.getInstance();
	int level;

	/**
	 * Declared before the static block so the map exists when the registrations run.
	 */
	static Map<String, ScoreElement> map = new HashMap<String, ScoreElement>();

	static void add(String code, int type, int name, int id, float coeff) {
		map.put(code, new ScoreElement(code, type, name, id, coeff));
	}

	/**
	 * The first three characters pick the prototype and the rest must parse as an integer; an
	 * unknown prefix yields null, and the copy then throws NullPointerException.
	 */
	public ScoreElement(String code) {
		this(map.get(code.substring(0, 3)));
		level = Integer.parseInt(code.substring(3));
	}

	public ScoreElement(String code, int level) {
		this(map.get(code));
		this.level = level;
	}

	/**
	 * Copies everything but level, which stays 0 until the calling constructor sets it.
	 */
	public ScoreElement(ScoreElement se) {
		name = se.name;
		code = se.code;
		id = se.id;
		type = se.type;
		coeff = se.coeff;
	}

	public ScoreElement(String code, int type, int name, int id, float coeff) {
		this.name = name;
		this.code = code;
		this.type = type;
		this.id = id;
		this.coeff = coeff;
	}

	/**
	 * Example: KIL at level 12 turns 100 into 100 + 5 * 12 = 160, and DIF at level 2 turns 1000
	 * into 1000 * (1 + 0.5 * 2) = 2000; the int cast truncates any fraction.
	 */
	int computeScore(int score) {
		return (int) ((type == ADD ? score
				+ (coeff * level) : score * (1 + (coeff - 1) * level)));
	}

	int getName() {
		return name;
	}

	/**
	 * A MUL factor is shown as its total percentage, so DIF at level 2 gives "+100%".
	 */
	String getValue() {
		return (type == ADD ? nf
				.format(coeff * level) : ("+" + nf
				.format((int) ((coeff - 1) * level * 100)) + "%"));
	}

	/**
	 * Inverse of the single-string constructor: "KIL" with level 12 gives "KIL12".
	 */
	String code() {
		return code + level;
	}

	public String getRate() {
		return (type == ADD) ? nf
				.format(coeff) : ("+" + nf
				.format((int) (100 * (coeff - 1))) + "%");
	}

	public CharSequence getLevel() {
		return nf.format(level);
	}

	static {
		add("KIL", ADD, R.string.score_killed, R.id.lineKilled, 5);
		add("MON", ADD, R.string.score_money, R.id.lineMoney, 15);
		add("LVL", ADD, R.string.score_level, R.id.lineLevel, 100);
		add("TOW", ADD, R.string.score_tower, R.id.lineTower, 50);
		add("NOD", ADD, R.string.score_node, R.id.lineNode, 200);
		add("BO1", ADD, R.string.score_bonus1, R.id.lineTowerBonus1, 50);
		add("BO2", ADD, R.string.score_bonus2, R.id.lineTowerBonus2, 100);
		add("BO3", ADD, R.string.score_bonus3, R.id.lineTowerBonus3, 200);
		add("BO4", ADD, R.string.score_bonus4, R.id.lineTowerBonus4, 500);
		add("BO5", ADD, R.string.score_bonus5, R.id.lineTowerBonus5, 1000);
		add("LN1", ADD, R.string.score_link1, R.id.lineLinkLevel1, 200);
		add("LN2", ADD, R.string.score_link2, R.id.lineLinkLevel2, 500);
		add("LN3", ADD, R.string.score_link3, R.id.lineLinkLevel3, 1000);
		add("DIF", MUL, R.string.score_difficulty, R.id.lineDifficulty, 1.5f);
		add("LGT", MUL, R.string.score_length, R.id.lineLength, 1.1f);
		add("SZE", MUL, R.string.score_size, R.id.lineSize, 1.2f);
		add("RES", MUL, R.string.score_resource, R.id.lineResource, 1.1f);
	}
}

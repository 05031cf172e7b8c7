/*
 * Parses a slash-separated mission string into victory conditions and limits, applies the limits
 * to a GameView, and judges whether the stage is won or lost. Each condition or limit is a nested
 * class chosen by the first character of its comma-separated token, and its toString writes the
 * same token back, so a Scenario's toString can be read again by the constructor. apply pushes the
 * limits into the game, while win and lose only read game state. The one exception is TowerEffect,
 * which caches a lookup table the first time its motif counts are met.
 */
package net.garsavan.dubois.roboforest.mission;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.garsavan.dubois.roboforest.GameView;
import net.garsavan.dubois.roboforest.Motif;
import net.garsavan.dubois.roboforest.MotifList;
import net.garsavan.dubois.roboforest.NodeNetwork;
import net.garsavan.dubois.roboforest.R;
import net.garsavan.dubois.roboforest.Tower;
import net.garsavan.dubois.roboforest.Utils;

/**
 * a scenario is a bunch of limits applied to the roadmap and the
 * players runes, and various conditions to win.
 */

@SuppressLint("StringFormatMatches")
public class Scenario {

	List<VictoryCondition> victory;
	List<Limit> limits;		
	public String name, description;

	/**
	 * 
	 * @param config string containing data passed as config
	 * < name > / < description > / < V > , < W >... / < L > , < M >...
	 */
	Scenario(String config) {
		// Example: "Forest/Hold on/L>10,H>5/G+50" gives victories Level(10) and Heart(5) and one
		// StartingGold(50). String.split drops trailing empty strings, so the "…/" that toString
		// writes with no limits yields three fields and an empty limit list.
		String[] fields = config.split("/");
		name = fields[0];
		description = fields[1];
		String[] victoryFields = fields[2].split(",");
		String[] limitFields = (fields.length >= 4 && fields[3] != null)? fields[3].split(","): new String[] {};
		
		victory = new ArrayList<VictoryCondition>(victoryFields.length);
		limits = new ArrayList<Limit>(limitFields.length);
		    
		for (String victoryField: victoryFields)
			victory.add(loadVictory(victoryField));
				
		for (String limitField: limitFields) 
			limits.add(loadLimit(limitField));				
	}

	public String getVictory(Context context) {
		String result = "";
		for (VictoryCondition v: victory) {				
			result += " - " + v.getDescription(context) + "\n";	
		}
		return result;
	}
	
	public String getSpecial(Context context) {
		String result = "";
		for (Limit l: limits) {
			result += " - " + l.getDescription(context) + "\n";
		}
		return result;
	}
	
	@Override
	public String toString() {
		String result = name+ "/" +description+ "/";
		int written = 0;
		for (VictoryCondition iVictory: victory) {
			// The counter only decides whether a comma goes before the item.
			result += (written == 0 ? "" : ",");
			result += iVictory;
			written++;
		}
		result += "/";
		written = 0;
		for (Limit iLimit: limits) {
			result += (written == 0 ? "" : ",");
			result += iLimit; 
			written++;
		}
		return result;
	}
	
	private Limit loadLimit(String limitField) {
		Limit limit = null;
		// The value starts at index 2, skipping the code letter and one separator such as '+' or
		// '=', so "G+50" parses as 50. An unrecognized letter returns null, and that null is still
		// added to limits.
		switch (limitField.charAt(0)) {
		case 'L':
			limit = new MonsterLevel(Integer.parseInt(limitField.substring(2)));
			break;
		case 'G':
			limit = new StartingGold(Integer.parseInt(limitField.substring(2)));
			break;
		case 'M':
			limit = new MotifEnabled(limitField.substring(2).split(";"));
			break;
		// Any token starting with 'N' lands here, including the whole word that
		// NoTowerCloseToRoad.toString writes.
		case 'N':
			limit = new NoTowerCloseToRoad();
			break;
		}
		return limit;
	}

	private static VictoryCondition loadVictory(String victoryField) {
		VictoryCondition condition = null;

		switch (victoryField.charAt(0)) {
		// In victory tokens 'L' means a level to reach. In limit tokens the same letter sets the
		// robots' starting level.
		case 'L':
			condition = new Level(Integer.parseInt(victoryField.substring(2)));
			break;
		// The token "N:abc>3" takes the key from index 2 up to the first '>' and the count after
		// it, so it requires three nodes of type abc.
		case 'N':
			int pos = victoryField.indexOf(">");
			String key = victoryField.substring(2, pos);
			int val = Integer.parseInt(victoryField.substring(pos+1));
			condition = new NodeCount(key, val);
			break;
		case 'H':
			condition = new Heart(Integer.parseInt(victoryField.substring(2)));
			break;
		case 'T':
			// The token "T:a>2;b>1" becomes {a=2, b=1}. An item without '>' makes kv[1] throw
			// ArrayIndexOutOfBoundsException.
			Map<String, Integer> require = new HashMap<String, Integer>();
			String[] reqList = victoryField.substring(2).split(";");
			for (String item: reqList) {
				String[] kv = item.split(">");
				require.put(kv[0], Integer.valueOf(kv[1]));
			}
			condition = new TowerEffect(require);
			break;
		case 'E':
			pos = victoryField.indexOf(">");
			key = victoryField.substring(2, pos);
			val = Integer.parseInt(victoryField.substring(pos+1));
			condition = new Effect(key, val);
			break;
		}

		return condition;
	}
		
	public void apply(GameView game) {
		if (limits != null)
			for (Limit limit: limits)
				limit.apply(game);
	}

	/**
	 * iterates over victory conditions to check if stage is finished
	 */
	public boolean win(GameView game) {
		// Stops at the first condition that is not yet met.
		boolean won = true;
		for (VictoryCondition condition : victory) {
			if (!condition.check(game)) {
				won = false;
				break;
			}
		}
		return won;
	}

	/**
	 * the stage is lost as soon as one victory condition can no longer be met
	 */
	public boolean lose(GameView game) {
		// Among these conditions only Heart can report unachievable; all others always return
		// false.
		for (VictoryCondition condition : victory) {
			if (condition.unachievable(game))
				return true;
		}
		return false;
	}
	
	public static class NodeCount implements VictoryCondition {

		String key;
		int value;
		
		public NodeCount(String key, int value) {
			this.key = key;
			this.value = value;			
		}

		@Override
		public boolean check(GameView game) {
			return game.network.countNode(key) >= value;
		}

		@Override
		public boolean unachievable(GameView game) {
			return false;
		}

		@Override
		public String getDescription(Context context) {
			// Two lookups: the key becomes an index through typeToId, and the index picks a string
			// resource from the type array.
			return String.format(
					context.getString(R.string.node_count), 
					context.getString(NodeNetwork.type[NodeNetwork.typeToId.get(key)]),
					value
					);
		}
		
		public String toString() {
			return "N:"+key+">"+value;
		}
	}

	public static class Level implements VictoryCondition {

		int level;

		public Level(int level) {
			this.level = level;
		}

		@Override
		public boolean check(GameView game) {
			return game.getLevel() >= level;
		}

		@Override
		public boolean unachievable(GameView game) {
			return false;
		}

		@Override
		public String getDescription(Context context) {
			return String.format(context.getString(R.string.winLevel),
					level);
		}
		
		public String toString() {
			return "L>"+level;
		}
	}

	public static class Heart implements VictoryCondition {

		int lives;

		public Heart(int qty) {
			lives = qty;
		}

		@Override
		public boolean check(GameView game) {
			// check and unachievable are exact complements, so as soon as life falls below the
			// threshold the stage counts as lost, not merely unfinished.
			return game.life >= lives;
		}

		@Override
		public boolean unachievable(GameView game) {
			return game.life < lives;
		}

		@Override
		public String getDescription(Context context) {
			return String.format(
					context.getString(R.string.lives_d),
					lives);
		}
		
		public String toString() {
			return "H>"+lives;
		}

	}

	public static class Effect implements VictoryCondition {
		String key;
		int value;

		public Effect(String key, int val) {
			this.key = key;
			value = val;
		}

		@Override
		public boolean check(final GameView game) {
			// Compares the count that game.tower.motif reports for this key with the threshold;
			// individual towers are not consulted.
			return game.tower.motif.count(key) >= value;
		}

		@Override
		public boolean unachievable(final GameView game) {
			return false;
		}

		@Override
		public String getDescription(Context context) {
			return String.format(
					context.getString(R.string.effect_d),  
					Utils.getStringResourceByName(context, key), 
					value
					);
		}
		
		public String toString() {
			return "E:"+key+">"+value;
		}
	}
	
	public static class TowerEffect implements VictoryCondition {

		Map<String, Integer> require;
		Map<Integer, Integer> bonus;

		public TowerEffect(Map<String, Integer> require) {
			this.require = require;
			bonus = null;
		}

		@Override
		public boolean check(GameView game) {
			// First gate: every required motif key must reach its count before any tower is
			// inspected.
			for (Map.Entry<String, Integer> requirement : require.entrySet()) {
				if (game.tower.motif.count(requirement.getKey()) < requirement.getValue()) 
					return false;
			}

			// lazy initialization
			if (bonus == null) {
				// Translates each required motif key into that motif's name id, which is the id
				// tower effects are looked up by. The table is built once and reused on every
				// later call.
				bonus = new HashMap<Integer, Integer>();

				for (Motif m: game.tower.motif.list) {
					if (require.containsKey(m.key))
						bonus.put(m.name, require.get(m.key));
				}
			}

			// Succeeds when a single tower meets every translated threshold at once. If no motif
			// matched a required key, bonus is empty and any existing tower qualifies.
			for (Tower tower: game.tower.list.values()) {
				boolean touched = true;
				for (Map.Entry<Integer, Integer> effect : bonus.entrySet()) {
					if (tower.status.getCappedEffect(effect.getKey()) < effect.getValue()) {
						touched = false;
						break;
					}
				}
				if (touched)
					return true;
			}
			return false;
		}

		@Override
		public boolean unachievable(GameView game) {
			return false;
		}
		
		@Override
		public String getDescription(Context context) {			
			// Null marks the first item so that separators go only between items. With an empty
			// map the description is the empty string.
			String result = null;
			for (Map.Entry<String, Integer> r: require.entrySet()) {
				result = (result == null ? "" : result + ", ") + Utils.getStringResourceByName(context, r.getKey()) 
						+ context.getString(R.string.greater) + r.getValue();
			}
			
			return (result == null) ? "" : String.format(
					context.getString(R.string.one_tower_has_following_effects_s),  
					result 
					);
		}
		
		public String toString() {	
			// With an empty require map, result stays null and the output is "T:null".
			String result = null;
			for (Map.Entry<String, Integer> r: require.entrySet()) {
				result = (result == null ? "" : result + ";" ) + r.getKey()
						+ ">" + r.getValue();
			}
			return "T:"+result;
		}
	}

	public static class StartingGold implements Limit {
		int gold;

		public StartingGold(int gold) {
			this.gold = gold;
		}

		@Override
		public void apply(GameView game) {
			// Adds to, rather than replaces, the game's current money.
			game.money += gold;
		}
		
		public String getDescription(Context context) {
			return String.format(context.getString(R.string._d_bonus_gold), gold);
		}
		
		public String toString() {
			return "G+"+gold;
		}
	}

	public static class MotifEnabled implements Limit {
		
		Set<String> motifs;
		Set<Motif> authorized;
		
		public MotifEnabled(String[] motives) {
			// Until apply runs, authorized holds a filtered fresh MotifList so that a description
			// is available before a game exists.
			motifs = new HashSet<String>(Arrays.asList(motives)); 
			retains(new MotifList().list);
		}
		
		/**
		 * Removes through the iterator, so the passed set itself shrinks, then keeps that same set
		 * as authorized. Listed keys that match no motif are dropped without notice.
		 */
		public void retains(Set<Motif> list) {
			Iterator<Motif> it = list.iterator();
			while (it.hasNext()) {
				if (!motifs.contains(it.next().key))
					it.remove();
			}
			authorized = list;
		}
		
		@Override
		public void apply(GameView game) {
			// Filtering the game's own motif set makes the restriction take effect in play, and
			// authorized now refers to that set.
			retains(game.tower.motif.list);
		}
		
		@Override
		public String getDescription(Context context) {
			if (!authorized.isEmpty()) {
				String result = null;
				for (Motif motif: authorized) {
					// motif.name is a string resource id, while motif.key is the token that
					// toString writes back.
					String name = context.getResources().getString(motif.name);
					result = result == null ? name: result + ", " + name;
				}
				return String.format(context.getString(R.string.runes_restricted_to_s), result);
			} else 
				return context.getString(R.string.no_runes);
		}	
		
		public String toString() {
			String result = null;
			for (Motif motif: authorized) {
				String name = motif.key;
				result = result == null ? name: result + ";" + name;
			}
			return "M="+result;
		}
	}

	public static class NoTowerCloseToRoad implements Limit {
		@Override
		public void apply(GameView game) {
			game.defenseMap.noTowerCloseToRoad = true;
		}
		@Override
		public String getDescription(Context context) {
			return context.getString(R.string.no_tower_allowed_close_to_road);
		}
		
		public String toString() {
			return "NoTowerCloseToRoad";
		}
	}
	
	public static class MonsterLevel implements Limit {
		
		int level;
		
		public MonsterLevel(int level) {
			this.level = level;
		}
		
		@Override
		public void apply(GameView game) {			
			// Overwrites the wave level, unlike StartingGold, which adds.
			game.wave.level = level;
		}
		
		@Override
		public String getDescription(Context context) {
			return String.format(context.getString(R.string.robots_level_start_at_s), level);
		}	
		
		public String toString() {
			return "L+"+level;
		}
	}
}

/*
 * Keeps each player's mission progress in one private shared-preferences store. loadPref must run
 * once before any other static member touches pref or map. It reads a comma-separated "list" entry
 * into a name-sorted map, and each Player constructor loads its own "name#success" set and
 * "name#last" mission. selectPlayer switches to a player or creates one and saves the user list
 * and "current" name, while setSuccess writes progress back at once. The nextMission methods
 * follow Campaign.next past missions already won.
 */
package net.garsavan.dubois.roboforest.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.garsavan.dubois.roboforest.Utils;
import net.garsavan.dubois.roboforest.mission.Campaign;

public class Player {
	private static final String USER = "Users";	
	public static Player current = null;	
	public static Map<String,Player> map = null;
	static SharedPreferences pref;
	public final String name;
	/**
	 * Makes loadPref a one-time setup; later calls do nothing, even with another Context.
	 */
	private static boolean loaded = false;
	/**
	 * Cached copy of the map's names, built lazily by getPlayerList and reset by selectPlayer when
	 * a player is added.
	 */
	private static String[] list = null;
	
	public static void registerChangeListener(
			SharedPreferences.OnSharedPreferenceChangeListener listener) {
		pref.registerOnSharedPreferenceChangeListener(listener);
	}
	
	public static void unregisterChangeListener(
			SharedPreferences.OnSharedPreferenceChangeListener listener) {
		pref.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	public static void loadPref(Context context) {
		if(!loaded) {
			Campaign.init(context);
			pref = context.getSharedPreferences(USER, Context.MODE_PRIVATE);
			map = new TreeMap<String,Player>();
			// Splitting an empty entry yields one empty string, which the loop skips; "Ann,Bob"
			// yields two players.
			String[] names = pref.getString("list", "").split(",");
			for(String s: names) {
				if(s == null || s.length()<=0) {
					continue;
				}
				Player p = new Player(s);
				map.put(s, p);
			}
			String s = pref.getString("current", null);
			// A stored name with no entry in the map falls through to an anonymous player that is
			// not put in the map.
			current = s==null?null:map.get(s);
			if(current == null) {
				current = getAnonymousPlayer();
			}
			loaded = true;
		}
	}
	
	public static String[] getPlayerList() {
		if(list == null) {
			list = map.keySet().toArray(new String[]{});
		}
		return list;
	}
	
	public static String getPlayerName() {
		return current==null?null:current.name;
	}
	
	Set<Integer> success;
	public int next;
	int last;
	
	Player() {
		name = "Anonymous";
		success = new HashSet<Integer>();
		last = -1;
		nextMission();
	}
	
	Player(String name) {
		this.name = name;
		success = new HashSet<Integer>();
		try {
			String[] missions = pref.getString(name + "#success", "").split(",");
			for(String s: missions) {
				if(s == null || s.length() <=0) {
					continue;
				}
				// Integer.decode also accepts signed or hex text, so "101" and "0x65" load as the
				// same mission.
				success.add(Integer.decode(s));
			}
			last = pref.getInt(name+"#last", -1);
		} catch(Exception e) {
			e.printStackTrace();
			// A stored value that cannot be parsed wipes every profile. The user list is written
			// back as it was stored, since the map may not hold every name yet.
			String users = pref.getString("list", null);
			Utils.commit(pref.edit().clear().putString("list", users));
		}
		nextMission();
	}
	
	public static Player getAnonymousPlayer() {
		return new Player();
	}
	
	public static Player getPlayer(String name) {
		return map.get(name);
	}

	public static Player selectPlayer(String name) {
		Player p;
		if(current != null && name.equals(current.name)) {
			p = current;
		} else {
			p = map.get(name);
			if(p == null) {
				p = new Player(name);
				map.put(name, p);
				saveUserList();
				// Cleared so that the next getPlayerList includes the new name.
				list = null;
			}
			current = p;
			Utils.commit(pref.edit().putString("current", name));
		}
		return p;
	}
	
	private static void saveUserList() {
		String s = null;
		// Names come out in TreeMap order, so the list is stored sorted; with an empty map, s
		// stays null.
		for(String ss : map.keySet()) {
			if(s == null) {
				s = ss;
			} else {
				s += "," + ss;
			}
		}
		Utils.commit(pref.edit().putString("list", s));
	}
	
	public int getLastSuccess() {
		return last;
	}
	
	public boolean isSuccess(int mission) {
		return success.contains(mission);
	}

	public int getSuccessCount() {
		return success.size();
	}

	public void setSuccess(int mission) {
		success.add(mission);
		String s = null;
		// The whole set is rewritten on each success, in HashSet iteration order.
		for(int ss : success) {
			if(s == null) {
				s = ""+ss;
			} else {
				s += "," + ss;
			}
		}
		last = mission;
		Utils.commit(pref.edit().putString(name+"#success", s)
				.putInt(name+"#last", mission));
	}

	public int nextMission() {
		return nextMission(last);
	}
	
	public int nextMission(int mission) {
		next = Campaign.next(mission);
		// Stops at the first mission not yet won, or when Campaign.next returns the mission it was
		// given.
		while(success.contains(next) && next != mission) {
			mission = next;
			next = Campaign.next(mission);
		}
		return next;
	}
	
	public int nextMissionInCampaign(int number) {
		// Missions are numbered in hundreds: next/100-1 is the campaign index, so next=205 belongs
		// to campaign 1.
		if(next/100-1 == number) {
			return next;
		} else {
			// skip already won missions while staying in this campaign
			int mission = (number+1) * 100;
			next = Campaign.next(mission);
			// Also stops once next leaves the campaign; for campaign 2 the walk starts from 300.
			while(success.contains(next) && next != mission && next/100-1 == number) {
				mission = next;
				next = Campaign.next(mission);
			}
			return next;
		}
	}

	public int setMission(int seed) {
		// Keeps the hundreds and replaces the rest with 1+seed: next=205, seed=3 gives
		// 2*100+1+3=204.
		return (next = (next/100) * 100 + 1 + seed);
	}

	public void setSuccess() {
		setSuccess(next);
	}
}

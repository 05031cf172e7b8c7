/*
 * Keeps the towers by tile, the live shots they fire, and the effects watched on tiles. fireList
 * runs one tick in a fixed order. First, expired shots are dropped and the rest advanced. Then
 * towers reload and forget their targets, each tower that is not full considers every monster, and
 * the towers add their new shots. damage lets each live shot act on the monster collection, which
 * it may shrink.
 */
package net.garsavan.dubois.roboforest;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.garsavan.dubois.roboforest.map.DefenseMap;

public class TowerList {

	public Map<Integer, Tower> list;
	public MotifList motif;
	Set<Damage> fire;
	private Set<Damage> toRemove;
	DefenseMap defenseMap;
	Map<Integer, Set<Effect>> watch;
	private static Paint paint;

	public TowerList(DefenseMap defenseMap) {
		this.defenseMap = defenseMap;
		this.motif = new MotifList();
		watch = new HashMap<Integer, Set<Effect>>();
		list = new HashMap<Integer, Tower>();
		fire = new HashSet<Damage>();
		toRemove = new HashSet<Damage>();
	}

	public void addTower(int tile) {
		defenseMap.setCase(tile, DefenseMap.TOWER);
		list.put(tile, new Tower(defenseMap, tile));
		motif.addTower(this, tile);
		Set<Effect> set = watch.get(tile);
		if (set == null) {
			return;
		}
		// A new tower breaks the effects watched on this tile: each one leaves the motif list and
		// is stripped from every tower it lists.
		for(Effect e : set) {
			motif.remove(e);
			for (int t : e.tower) {
				Tower tower = list.get(t);
				if (tower != null) {
					tower.status.removeEffect(e);
				}
			}
		}
	}

	public void fireList(Collection<Monster> monster) {
		toRemove.clear();
		for (Damage d : fire) {
			if (d.doRemove()) {
				toRemove.add(d);
			} else {
				d.act();
			}
		}
		// Removal goes through toRemove because a HashSet cannot be changed while it is being
		// iterated.
		fire.removeAll(toRemove);
		for (Tower tower : list.values()) {
			tower.act();
		}
		for (Monster m : monster) {
			for (Tower tower : list.values()) {
				// isFull is checked for each monster, so the first monsters in collection order
				// fill a tower's target slots.
				if (! tower.isFull()) {
					float distance=distance(m, tower.position);
					tower.considerTarget(distance, m);
				}
			}
		}
		for (Tower tower : list.values()) {
			tower.doFire(fire);
		}
	}

	public void damage(Collection<Monster> monster) {
		for (Damage d : fire) {
			d.doDamage(monster);
		}
	}

	public void paint(Canvas canvas) {
		motif.draw(canvas);
		for (Tower tower : list.values()) {
			tower.status.drawBadge(canvas);
		}
	}

	void drawDamage(Canvas canvas) {
		for (Damage d : fire) {
			d.paint(canvas);
		}
	}

	private float distance(Monster m, int tower) {
		int xTower = defenseMap.coord.getXCenter(tower);
		int yTower = defenseMap.coord.getYCenter(tower);
		float xMonster = m.getX();
		float yMonster = m.getY();
		return (float) (Math.hypot(
				xTower - xMonster,
				yTower - yMonster)  / (2 * defenseMap.coord.getH()));
	}

	public void clear() {
		list.clear();
		fire.clear();
		toRemove.clear();
		motif.clear();
	}

	public void watch(
			Integer key,
			Effect effect) {
		Set<Effect> set = watch.get(key);
		if (set == null) {
			set = new HashSet<Effect>();
		}
		// The set is made the first time a key is used; adding the same effect twice keeps one
		// copy.
		set.add(effect);
		watch.put(key, set);

	}
	static {
		paint = new Paint();
		paint.setColor(0x770077ff);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
	}

}

/*
 * A tower holds its tile, its centre point and a readiness counter. Its Status turns the levels of
 * the effects applied to it into combat stats and badge bitmaps. Each tick, act adds the fire rate
 * to readiness and drops the last tick's targets. Once readiness is at least 1, considerTarget
 * collects monsters in range until maxTarget is reached, and doFire turns each one into a Ray or a
 * Bullet and resets readiness. Changing the effects recomputes the stats and rewrites the tower
 * kind on the map tile.
 */
package net.garsavan.dubois.roboforest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.garsavan.dubois.roboforest.map.DefenseMap;

public class Tower {
	public static final int BASIC = 0;
	public static final int RAY = 1;
	public static final String SPEED = "speed";
	public static final String FIRERATE = "firerate";
	public static final String RADIUS = "radius";
	public static final String RANGE = "range";
	public static final String DAMAGE = "damage";
	public static final String MAX_TARGET = "maxTarget";
	public static final String RETARGET = "retarget";
	public static final String PRECISION = "precision";
	public static final String PRECISION_PENALTY = "precisionPenalty";
	public static final String DAMAGE_PENALTY = "damagePenalty";
	DefenseMap defenseMap;
	float x;
	float y;
	int position;
	private Float readiness;
	Map<Monster, Float> monster;
	private static Paint paint;
	static {
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xffffff00);
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setTextSize(48);
		paint.setTextAlign(Paint.Align.CENTER);
	}
	public class Status {
		float range;
		float firerate;
		float speed;
		float damage;
		int maxTarget;
		float pen;
		public int lvl;
		int type;
		Set<Effect> current;
		ArrayList<Bitmap> badge;
		float precision;
		float precisionPenalty;
		float damagePenalty;
		/**
		 * Effect levels are keyed by the effect's name id; any level above 3 is read as 3.
		 */
		public Map<Integer, Integer> effectLevel;
		
		Status() {
			current = new HashSet<Effect>();
			this.badge = new ArrayList<Bitmap>();
			effectLevel = new HashMap<Integer, Integer>();
			computeAll();
			badge.clear();
		}

		void addEffect(Effect effect) {
			addOneEffect(effect);
			applyAll();
			computeBadge();
		}
		private void addOneEffect(Effect effect) {
			// current holds each effect once, but the level rises on every call; removeEffect
			// rebuilds the levels from current alone.
			current.add(effect);
			Integer effectName = effect.getName();
			Integer level = effectLevel.get(effectName);
			if (level == null) {
				level = 0;
			}
			level = level+1;
			effectLevel.put(effectName, level);
		}
		private void computeBadge() {
			badge.clear();
			for (Map.Entry<Integer, Integer> entry : effectLevel.entrySet()) {
				Bonus.BonusEffect be=Bonus.map.get(entry.getKey());
				Integer level = entry.getValue();
				// Each effect name needs an entry in Bonus.map; an effect whose bitmap at the
				// capped level is null gets no badge.
				Bitmap drawable = be.getBitmap(
						(level > 3)? 3: level);
				if (drawable != null) {
					badge.add(drawable);
				}				
			}
		}
		
		public void drawBadge(Canvas canvas) {
			int x = defenseMap.coord.getX(position);
			int y = defenseMap.coord.getY(position)+defenseMap.coord.getH()/2;
			int i = 0;
			// Badges fill a two-column grid upward: i % 2 picks the column and i / 2 the row. With
			// integer math, badge 0 sits at (x, y + 3·getH()/4), badge 1 at (x + 2·getC(), y +
			// 3·getH()/4), badge 2 at (x, y) and badge 3 at (x + 2·getC(), y).
			for (Bitmap drawable : this.badge) {
				canvas.drawBitmap(drawable, x+ i % 2 * defenseMap.coord.getC() * 2,
						 y+(1-i/2)*3*defenseMap.coord.getH()/4, paint);
				i++;
			}			
		}

		void applyAll() {
			clear();
			computeAll();
			
			if (type == RAY) {
				// The tile value marks the tower kind on the map: RAY for ray towers, TOWER for the
				// others.
				defenseMap.setCase(position, DefenseMap.RAY);
			} else {
				defenseMap.setCase(position, DefenseMap.TOWER);
			}
		}

		private void clear() {
		}

		public void removeEffect(Effect effect) {
			current.remove(effect);
			// Levels are recounted from the effects that remain rather than decremented.
			effectLevel.clear();
			for (Effect e : current) {
				addOneEffect(e);
			}
			applyAll();
			computeBadge();
		}

		public int getCappedEffect(int effectId) {
			int effect = 0;
			Integer result = effectLevel.get(effectId);
			if (result == null) {
				effect = 0;
			} else if (result > 3){
				effect = 3;
			} else {
				effect = result;
			}
			return effect;
		}
		private void computeAll() {
			int ray = getCappedEffect(R.string.ray);
			int range = getCappedEffect(R.string.range);
			int rate = getCappedEffect(R.string.rate);
			int target = getCappedEffect(R.string.target);
			int power = getCappedEffect(R.string.power);
			
			// Each effect kind is capped at 3, so lvl runs from 0 to 15.
			lvl = ray + range + rate + target + power;
			this.type = (ray > 0)? RAY : BASIC;
			// Example with no effects: range 2.25, firerate 0.01, one target, damage 50, precision
			// 0.9, penalties 0.05 and 0.1, pen 0.1 + 2.5 + 0.045 = 2.645. One ray level instead
			// gives a RAY tower with range 2.55, damage 55, precision 0.92 and no distance
			// penalties.
			this.range = 1.5f * ( (range+1.5f) + lvl *0.2f);
			this.firerate = 0.01f * ((rate + 1 + lvl *0.2f));
			this.maxTarget = target+1;
			this.damage = 50 * (power + 1 + lvl * 0.1f);
			this.precision = 0.9f + lvl * 0.02f;
			this.precisionPenalty = (this.type == RAY)? 0 : 0.05f - range *0.01f - lvl * 0.001f ;
			this.damagePenalty =  (this.type == RAY)? 0 : 0.1f - range *0.01f - lvl * 0.001f ;
			this.speed = 0.25f + range *0.05f;
			
			this.pen = ((this.type == RAY)? 0.5f: 0.1f ) + lvl * 0.02f + this.damage * 0.05f + this.range * 0.02f; 
			
		}
	}
	public Status status;
		
	Tower(DefenseMap defenseMap, int position) {
		this.defenseMap = defenseMap;
		x = defenseMap.coord.getXCenter(position);
		y = defenseMap.coord.getYCenter(position);
		this.position = position;
		this.monster = new HashMap<Monster, Float>();
		this.status = new Status();
		// reset starts readiness at 0, so a new tower waits about 1/firerate ticks before its
		// first shot; at firerate 0.01 that is about 100 ticks.
		reset();
	}

	public void reset() {
		this.readiness = 0f;
		this.status.clear();
	}

	public void considerTarget(float d, Monster m) {
		float range = status.range;
		if (d > range) {
			return;
		}
		// d must be in the units of status.range, which TowerList.distance gives as multiples of
		// twice the tile height.
		monster.put(m, d);
	}

	public void act() {
		readiness+= (status.firerate);
		monster.clear();
	}

	public void doFire(Collection<Damage> damage) {
		boolean isRay =  (this.status.type == RAY);
		if ( ! monster.isEmpty()) {
			// Readiness drops only when there is a target, so an idle tower stays loaded.
			readiness = 0f;
		}
		for (Map.Entry<Monster, Float> entry : this.monster.entrySet()) {
			if (isRay) {
				damage.add(new Ray(this, entry.getKey(), entry.getValue()));
			} else {
				damage.add(new Bullet(this, entry.getKey(), entry.getValue()));
			}
		}
	}


	// A tower that is still reloading or already has all its targets takes no new target.
	public boolean isFull() {
		return ((this.readiness < 1f) 
				|| ( this.status.maxTarget != 0f && monster.size() >= this.status.maxTarget));
	}
		
}

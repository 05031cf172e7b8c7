/*
 * Shows one tower shot as a beam from the tower to its target, and lands its damage once. When it
 * is built it copies the tower's position and penetration, and it works out its chance to hit and
 * its damage from the distance. Each act counts persist down. Only the act that runs while persist
 * is 5 sets hit, so a ray with the default life of 5 strikes once. It stays on screen until
 * persist reaches 0, when doRemove lets the list drop it.
 */
package net.garsavan.dubois.roboforest;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;

import java.util.Collection;

public class Ray implements Damage {
	static final String NAME = Ray.class.getName();
	private float x;
	private float y;
	private float pen;
	private float damageChance;
	private float damage;
	private Monster target;
	private boolean hit;
	private int tower;
	private int persist;
	private static Paint paint;
	
	Ray(Tower tower, Monster target, int persist) {
		// This distance is the straight pixel distance from the tower centre to the target.
		this(tower, target, (float) Math.hypot(target.getX() - tower.x, target.getY() - tower.y), persist);
	}

	Ray(Tower tower, Monster target, float distance) {
		this(tower, target, distance, 5);
	}

	Ray(Tower tower, Monster target, float distance, int persist) {
		this.tower = tower.position;
		this.target = target;
		this.x = tower.x;
		this.y = tower.y;
		this.pen = tower.status.pen;
		// Example: precision 0.9, penalty 0.05 and distance 2 give a 0.8 chance; damage 50 with
		// damage penalty 0.1 becomes 50 × (1 − 0.2) = 40.
		this.damageChance = tower.status.precision
				- tower.status.precisionPenalty * distance;
		this.damage = tower.status.damage
				* (1 - tower.status.damagePenalty * distance);
		this.hit = false;
		this.persist = persist;
	}

	@Override
	public void paint(Canvas canvas) {
		// The same paint is drawn wide and then narrow, so the centre of the beam is covered
		// twice.
		paint.setStrokeWidth(16);
		canvas.drawLine(x, y, target.getX(), target.getY(), paint);
		paint.setStrokeWidth(5);
		canvas.drawLine(x, y, target.getX(), target.getY(), paint);
	}

	@Override
	public void act() {
		hit = persist == 5;
		this.persist--;
	}

	@Override
	public boolean doRemove() {
		return persist <= 0;
	}

	@Override
	public void doDamage(Collection<Monster> monster) {
		if (hit) {
			Sound.play(R.raw.zap);
		}
		// When target.hit returns true, the monster is taken out of the shared collection.
		if (hit && Math.random() < damageChance
				&& target.hit((int) Math.ceil(damage), pen)) {
			monster.remove(target);
		}
	}

	@Override
	public Bundle getBundle() {
		Bundle res = null;
		if (target != null) {
			res = new Bundle();
			res.putString("class", NAME);
			res.putInt("tower", tower);
			res.putFloat("monster", target.position);
			res.putFloat("x",x);
			res.putFloat("y", y);
			res.putInt("persist", persist);
		}
		return res;
	}

	static {
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(16);
		paint.setAntiAlias(true);
		paint.setColor(0x3377ddff);
	}

}

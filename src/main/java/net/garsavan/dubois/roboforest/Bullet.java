/*
 * Models a projectile fired from a tower at a monster. The constructors read the tower's stats
 * once, with precision and damage reduced by distance. act moves the bullet toward the target's
 * current position each step, and doDamage then rolls the hit chance and applies damage. doRemove
 * turns true on arrival, and getBundle saves the bullet by tower position and monster position.
 */
package net.garsavan.dubois.roboforest;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;

import java.util.Collection;

import net.garsavan.dubois.roboforest.map.DefenseMap;

public class Bullet implements Damage{
	static final String NAME= Bullet.class.getName();
	DefenseMap defenseMap;
	Monster target;
	float x;
	float y;
	float radius;
	float speed;
	float damageChance;
	float damage;
	boolean hit;
	private int tower;
	private float pen;
	private static Paint paint=new Paint(); 
	static {
	    paint.setStyle(Paint.Style.FILL);
	    paint.setAntiAlias(true);
	    paint.setColor(0xff333333);	
	}
	
	Bullet(Tower tower,Monster target,float dist) {
		this(tower,target,dist,tower.x,tower.y,false);
	}
	@Override
	public void paint(Canvas canvas) {
		canvas.drawCircle(x,y,radius,paint);
	}
	
	Bullet(Tower tower,Monster target,float x,float y,boolean hit) {
		// Distance is measured from the tower to the target, not from the given start point.
		this(tower,target,(float)Math.hypot(target.getX()-tower.x,target.getY()-tower.y),x,y,false);
	}

	Bullet(Tower tower,Monster target,float dist,float x,float y,boolean hit) {
		this.tower=tower.position;
		this.defenseMap=tower.defenseMap;
		this.target=target;

		radius= 0.1f*(defenseMap.coord.getC()*4);
		pen=tower.status.pen;
		speed= defenseMap.coord.getC()*4 * tower.status.speed;
		// Chance and damage both fall linearly with distance; precision 0.9, penalty 0.01 and dist
		// 20 give a 0.7 chance.
		this.damageChance= tower.status.precision-tower.status.precisionPenalty*dist;
		this.damage= tower.status.damage*(1-tower.status.damagePenalty*dist);
		this.x=x;
		this.y=y;
		this.hit=hit;
	}
	
	public void act() {
		// Fraction of the remaining gap covered this step. If the bullet already sits on the
		// target, the division gives infinity, which also counts as arrival.
		float dist=(float)(speed/Math.hypot(target.getX()-x,target.getY()-y));
		
		if (dist>=1) {
			x=target.getX();
			y=target.getY();
			hit=true;
		}
		else {
			// Linear interpolation: dist 0.25 moves a quarter of the way.
			x=x*(1-dist)+target.getX()*dist;
			y=y*(1-dist)+target.getY()*dist;
		}
	}
	@Override
	public boolean doRemove() {
		return hit;
	}
	
	@Override
	public void doDamage(Collection<Monster> monster) {
		if (hit) {
			// A chance of 0 or less never hits, and 1 or more always hits.
			if (Math.random()<damageChance) {
				Sound.play(R.raw.blam);
				// Damage is rounded up, so any positive fraction deals at least 1. A true result
				// removes the target from the given collection.
				if (target.hit((int)Math.ceil(damage), pen))
					monster.remove(target);
			}
		}
	}
	
	@Override
	public Bundle getBundle() {
		Bundle b;
		if (target==null)
			b= null;
		else {
			b= new Bundle();
			b.putString("class",NAME);
	 		b.putInt("tower",tower);
	 		b.putFloat("monster",target.position);
	 		b.putFloat("x",x);
	 		b.putFloat("y",y);
	 		b.putBoolean("hit",hit);
 		}
	 	return b;
	}

}

/*
 * Contract for moving attacks: step, draw, removal check, damage to a monster collection, and
 * saving to a Bundle.
 */
package net.garsavan.dubois.roboforest;

import android.graphics.Canvas;
import android.os.Bundle;

import java.util.Collection;

public interface Damage {
	void act();
	void paint(Canvas canvas);
	boolean doRemove();
	void doDamage(Collection<Monster> monster);
	Bundle getBundle();

}

/*
 * Spawns monsters wave by wave along the path, with a countdown between waves; each new wave is a
 * little larger and denser.
 */
package net.garsavan.dubois.roboforest;

import java.util.Vector;

import net.garsavan.dubois.roboforest.mission.Path;

public class Wave {
	private static final int MAXDELAY = 500;
	int left;
	int delay;
	float min;
	float smin;
	int sleft;
	public int level;
	GameView gameView;
	private Path path;

	Wave(GameView gameView) {
		this.gameView = gameView;
		this.path = gameView.path;
		clear();
		
	}
	public float getDelay() {
		return (left > 0)? 0 : 1f * delay / MAXDELAY;
	}


	void restart() {
		if (left == 0) {
			min = smin;
			left = sleft;
			smin *= 0.94;
			// From clear, wave sizes run 10, 10, 11, 11, 12, because the odd-level bonus is added
			// before truncation; the spacing shrinks 5.5, 5.17 and so on.
			sleft = (int) (sleft * 1.05 + (level & 1));
			delay = MAXDELAY;
			level ++;
			Sound.play(R.raw.alerte);
		}
	}

	void addMonster(Vector<Monster> list) {
		if (left == 0 && list.isEmpty()) {
			delay--;
			if (delay < 0) {
				restart();
			}
		}
		if (left > 0
				&& (list.isEmpty() 
						|| list.lastElement().position > min)) {
			list.add(new Monster(gameView, path, level));
			left--;
		}
	}

	public void clear() {
		sleft = 10;
		smin = 5.5f;
		min = smin;
		left = 0;
		this.level = 0;
		this.path = this.gameView.path;
		delay = MAXDELAY;
	}

}

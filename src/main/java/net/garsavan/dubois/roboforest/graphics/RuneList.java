/*
 * Shows the tower's motif counts as rows of rune icons from the runes sprite sheet, each node name
 * picking a frame through a fixed table. config must run before update, which reads the count map
 * from the stored game.
 */
package net.garsavan.dubois.roboforest.graphics;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

import net.garsavan.dubois.roboforest.GameView;
import net.garsavan.dubois.roboforest.R;

public class RuneList extends IconList<String> {

	/**
	 * Frame order follows DefenseMap.nodeType; an absent name makes get return null, and unboxing
	 * it throws.
	 */
	static Map<String, Integer> ndx = new HashMap<String, Integer>();
	static {
		ndx.put("target", 0);
		ndx.put("ray", 1);
		ndx.put("rate", 2);
		ndx.put("range", 3);
		ndx.put("power", 4);
	}

	public RuneList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RuneList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RuneList(Context context) {
		super(context);
	}

	public class Factory extends SpriteFactory<String> {

		public Factory(SpriteSheet sprite) {
			super(sprite);
		}

		@Override
		protected int keyToInt(String key) {
			return ndx.get(key);
		}

	}

	SpriteSheet sprite;

	GameView game;

	public void config(GameView game) {
		this.game = game;
		this.sprite = SpriteSheet.get(game.getContext(), R.drawable.runes);
		// A max of -1 makes IconList size slots from the counts.
		super.config(new Factory(sprite), -1, game.tower.motif.count);
	}

	@Override
	public void update() {
		value = game.tower.motif.count;
		super.update();
	}

}

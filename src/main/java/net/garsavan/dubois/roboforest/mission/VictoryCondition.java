/*
 * Contract for a mission goal: whether it is met, whether it can no longer be met, and its
 * player-facing text.
 */
package net.garsavan.dubois.roboforest.mission;

import android.content.Context;

import net.garsavan.dubois.roboforest.GameView;

public interface VictoryCondition {
	boolean check(GameView game);
	boolean unachievable(GameView game);
	String getDescription(Context context);
}

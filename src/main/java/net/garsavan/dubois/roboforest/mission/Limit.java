/*
 * Contract for an object that describes itself through a Context and acts on a GameView.
 */
package net.garsavan.dubois.roboforest.mission;

import android.content.Context;

import net.garsavan.dubois.roboforest.GameView;

public interface Limit {
	String getDescription(Context context);
	void apply(GameView gameView);
}

/*
 * Callback through which a ScoreDetailFragment is handed to an implementer.
 */
package net.garsavan.dubois.roboforest.score;

public interface ScoreIdListener {
	void setIdListener(ScoreDetailFragment scoreDetailFragment);
}
